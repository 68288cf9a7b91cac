/*
 * Shows the user's consumption records as a paged list with pull-to-refresh above and pull-up
 * load-more below. The handler's two callbacks both go through loadData, which fetches one page on
 * an IO thread and applies it on the main thread. The fetched records land in one list that is
 * shared with ConsumeRecordAdapter. Page number and in-flight requests are activity state: the
 * page counter moves before each request, and pending subscriptions are disposed when the screen
 * is destroyed.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cysavik.wansdk.finance.FinanceManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import in.srain.cube.views.ptr.PtrClassicDefaultFooter;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ConsumeRecordActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    ListView listView;
    PtrFrameLayout ptrFrameLayout;

    /**
     * Page size sent with every request; a page is assumed to hold at most this many records.
     */
    private final int limit = 10;
    /**
     * One-based number of the last page requested; loadData changes it before each request and
     * onError puts it back.
     */
    private int page = 1;
    /**
     * The same list instance is handed to the adapter, which reads it directly, so it must only be
     * changed in place and followed by notifyDataSetChanged.
     */
    private List<ConsumeRecord> consumeRecords = new ArrayList<>(10);
    private ConsumeRecordAdapter consumeRecordAdapter;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_consume_record"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        listView = ResourceUtils.findView(this, "list_view");
        ptrFrameLayout = ResourceUtils.findView(this, "ptr_frame");
        PtrClassicDefaultHeader ptrClassicDefaultHeader = new PtrClassicDefaultHeader(this);
        ptrFrameLayout.setHeaderView(ptrClassicDefaultHeader);
        PtrClassicDefaultFooter ptrClassicDefaultFooter = new PtrClassicDefaultFooter(this);
        ptrFrameLayout.setFooterView(ptrClassicDefaultFooter);
        // Header and footer are also registered as UI handlers so they follow the pull, loading
        // and complete states of the frame.
        ptrFrameLayout.addPtrUIHandler(ptrClassicDefaultHeader);
        ptrFrameLayout.addPtrUIHandler(ptrClassicDefaultFooter);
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
        // BOTH turns on pull-down refresh and pull-up load-more, which reach onRefreshBegin and
        // onLoadMoreBegin.
        ptrFrameLayout.setMode(PtrFrameLayout.Mode.BOTH);

        consumeRecordAdapter = new ConsumeRecordAdapter(this, consumeRecords);
        listView.setAdapter(consumeRecordAdapter);

        // The first page is loaded straight away as a refresh, so the list is not empty until the
        // user pulls.
        loadData(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A page still on its way is dropped with the screen.
        disposables.dispose();
        super.onDestroy();
    }

    private void loadData(final boolean isRefresh) {
        // Refresh restarts at page 1; load-more asks for the next page, e.g. 1 becomes 2 on the
        // first pull-up. A failed request puts the counter back.
        final int previousPage = page;
        page = isRefresh ? 1 : (page + 1);
        FinanceManager.getInstance().getConsumeRecords(page, limit).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ConsumeRecord>>() {
            // Each subscription is collected so onDestroy can cancel it.
            @Override public void onSubscribe(Disposable d) { disposables.add(d); }
            @Override
            public void onNext(List<ConsumeRecord> list) {
                // A refresh replaces the list, while load-more appends: with 10 records shown, a
                // second page of 10 brings the count to 20.
                if (isRefresh) {
                    consumeRecords.clear();
                }
                consumeRecords.addAll(list);
                consumeRecordAdapter.notifyDataSetChanged();
                // refreshComplete ends the header or footer loading state; it is called on both
                // success and error so the frame is never left stuck loading.
                ptrFrameLayout.refreshComplete();
            }
            @Override
            public void onError(Throwable e) {
                page = previousPage;
                Toaster.show(ConsumeRecordActivity.this, e.getMessage());
                ptrFrameLayout.refreshComplete();
            }
            @Override public void onComplete() { }
        });
    }
}
