/*
 * Dialog-style screen for changing a sub-account's remark. The launching Intent supplies the
 * sub-account uid and its current remark, which prefills the input. Confirm checks the new text
 * locally, sends it through UserManager with a loading dialog shown, and on completion returns
 * result code 10000 and closes. Back and cancel close without setting a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cysavik.wansdk.user.SubAccount;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class EditSubAccountRemarkDialog extends Activity implements View.OnClickListener {

    ImageButton backButton;
    Button cancelButton;
    Button confirmButton;
    EditText remarkEditText;

    /**
     * Sub-account id from the Intent, sent unchanged with the edit request.
     */
    String uid;
    /**
     * Starts as the remark passed in, then holds the trimmed text the user submits.
     */
    String remark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_dialog_edit_sub_account_remark"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        confirmButton = ResourceUtils.findView(this, "confirmButton");
        confirmButton.setOnClickListener(this);
        cancelButton = ResourceUtils.findView(this, "cancelButton");
        cancelButton.setOnClickListener(this);
        remarkEditText = ResourceUtils.findView(this, "remarkEditText");

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        remark = intent.getStringExtra("remark");
        if (!TextUtils.isEmpty(remark)) {
            remarkEditText.setText(remark);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId() || id == cancelButton.getId()) {
            finish();
        } else if (id == confirmButton.getId()) {
            editRemark();
        }
    }

    private void editRemark() {
        // The text is trimmed before checking, so "  abc  " is sent as "abc" and input made only
        // of spaces counts as empty.
        remark = remarkEditText.getText().toString().trim();
        if (remark.length() == 0) {
            Toaster.show(this, "请输入备注信息");
            return;
        }
        // The length is counted in Java chars after trimming: ten characters are accepted and
        // eleven are rejected before any request is made.
        if (remark.length() > 10) {
            Toaster.show(this, "请输入不超过 10 个的字备注信息");
            return;
        }
        LoadingDialog.show(this);
        UserManager.getInstance().editSubAccount(uid, remark).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SubAccount>() {
            @Override public void onSubscribe(Disposable d) { }
            // The returned SubAccount is not used; success is signalled only by onComplete.
            @Override public void onNext(SubAccount subAccount) { }
            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                Toaster.show(EditSubAccountRemarkDialog.this, e.getMessage());
            }
            @Override
            public void onComplete() {
                LoadingDialog.hide();
                Toaster.show(EditSubAccountRemarkDialog.this, "编辑成功");
                // The caller must check for 10000 to know the remark changed and refresh its data.
                setResult(10000);
                finish();
            }
        });
    }
}
