/*
 * Lists the sub accounts of the current user and lets each one's remark be edited. The list is
 * fetched on an io thread and loaded into the adapter on the main thread. A tap on a row opens the
 * remark editor with that row's uid and remark. When the editor answers 10000, the whole list is
 * fetched again, so the shown remarks come from the server rather than being patched locally.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cysavik.wansdk.base.OnItemClickListener;
import com.cysavik.wansdk.user.SubAccount;
import com.cysavik.wansdk.user.SubAccountAdapter;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 归属账号
 */

public class MySubAccountActivity extends Activity implements View.OnClickListener {
    ListView listView;
    ImageButton backButton;

    private List<SubAccount> listOfSubAccounts = new ArrayList<>();
    private SubAccountAdapter subAccountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtils.getLayoutId(this, "wan_activity_my_sub_account"));

        listView = ResourceUtils.findView(this, "listView");
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        initListView();
        getSubAccounts();
    }

    private void initListView() {
        // The adapter is given listOfSubAccounts itself, which is why later loads refill that list
        // in place and then call notifyDataSetChanged instead of assigning a new list.
        subAccountAdapter = new SubAccountAdapter(this, listOfSubAccounts, 1);
        listView.setAdapter(subAccountAdapter);
        subAccountAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the same list the adapter shows, so a row always maps to
                // the entry currently displayed.
                SubAccount subAccount = listOfSubAccounts.get(position);
                Intent intent = new Intent();
                intent.putExtra("uid", subAccount.getUid());
                intent.putExtra("remark", subAccount.getRemark());
                intent.setClass(MySubAccountActivity.this, EditSubAccountRemarkDialog.class);
                startActivityForResult(intent, 10000);
            }
        });
    }

    /**
     * Each call starts a new request; nothing cancels an earlier one, and whichever response
     * arrives last fills the list.
     */
    private void getSubAccounts() {
        UserManager.getInstance().getSubAccounts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SubAccount>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<SubAccount> subAccounts) {
                        // The contents are replaced wholesale on each response. On an error the
                        // list keeps its previous entries and the message is shown.
                        listOfSubAccounts.clear();
                        listOfSubAccounts.addAll(subAccounts);
                        subAccountAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(MySubAccountActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId()) {
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 10000 answer from the remark editor triggers a reload; closing it any other way
        // keeps the current list.
        if (requestCode == 10000 && resultCode == 10000) {
            // 编辑备注
            getSubAccounts();
        }
    }
}
