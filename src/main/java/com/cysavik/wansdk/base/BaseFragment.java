/*
 * Base for list screens that pair a grid with a pull-to-refresh frame supporting both pull-down
 * refresh and pull-up load-more. Subclasses call the layout-taking onCreateView, which inflates
 * the root, wires the views in initView and starts a first loadData(true). Later gestures call
 * loadData with true for a refresh and false for the next page.
 */
package com.cysavik.wansdk.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cysavik.wansdk.utils.ResourceUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultFooter;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

public abstract class BaseFragment extends Fragment implements OnItemClickListener{

    protected View rootView;
    protected GridView gridView;
    protected PtrFrameLayout ptrFrameLayout;

    /**
     * Not an override: the extra layout argument means subclasses must call it from their own
     * onCreateView. The root view is cached, so setup and the first load run only once per
     * fragment instance. A reused root is detached from its old parent first, because a view that
     * still has a parent cannot be added to another.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        if (rootView == null) {
            rootView = inflater.inflate(layout, container, false);
            initView();
            loadData(true);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    protected void initView() {

        // Both ids are looked up by resource name, so the layout must contain views named gridView
        // and ptr_frame.
        this.gridView = rootView.findViewById(ResourceUtils.getId(getContext(), "gridView"));

        //两种模式都支持的指示器
        ptrFrameLayout = rootView.findViewById(ResourceUtils.getId(getContext(), "ptr_frame"));

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getContext());
        ptrFrameLayout.setHeaderView(header);
        PtrClassicDefaultFooter footer = new PtrClassicDefaultFooter(getContext());
        ptrFrameLayout.setFooterView(footer);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.addPtrUIHandler(footer);

        ptrFrameLayout.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                loadData(false);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData(true);
            }
        });

        //两种模式都支持
        ptrFrameLayout.setMode(PtrFrameLayout.Mode.BOTH);

    }

    protected void loadData(boolean isRefresh) {

    }

    @Override
    public void onItemClick(View view, int position) {

    }
}
