/*
 * Changes the signed-in user's password. The submit button reads the old and new passwords,
 * rejects empty fields and new passwords outside 6 to 14 characters, then calls modifyPassword on
 * the io scheduler. The reply is handled on the main thread: success closes the screen, and an
 * error shows its message.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 修改密码
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    Button submitButton;
    EditText oldPasswordEditText;
    EditText newPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_set_password"));

        // 关闭按钮
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        // 提交按钮
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);

        //原密码
        oldPasswordEditText = ResourceUtils.findView(this, "oldPasswordEditText");

        //新密码
        newPasswordEditText = ResourceUtils.findView(this, "newPasswordEditText");

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == backButton.getId()) {
            finish();
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(view);
        }
    }

    private void onSubmitButtonClicked(View view) {
        String oldPassword = oldPasswordEditText.getText().toString().trim();
        // Both values are trimmed, so leading and trailing spaces never reach the request.
        final String newPassword = newPasswordEditText.getText().toString().trim();

        if (oldPassword.length() == 0) {
            Toaster.show(this, "请输入原密码");
            return;
        } else if (newPassword.length() == 0) {
            Toaster.show(this, "请输入新密码");
            return;
        } else if (newPassword.length() < 6 || newPassword.length() > 14) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
            return;
        }

        // Hidden by onError or onComplete, whichever ends the request.
        LoadingDialog.show(this);

        UserManager.getInstance().modifyPassword(oldPassword, newPassword).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<User>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(User user) {
                // The returned User is not read; success just closes the screen, and no result
                // code is set for the caller.
                Toaster.show(SetPasswordActivity.this, "修改密码成功");
                finish();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                Toaster.show(SetPasswordActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {
                LoadingDialog.hide();
            }
        });
    }
}
