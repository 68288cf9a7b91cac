/*
 * Registers an account from a username, password, real name, ID number and mobile number, with no
 * verification code step. Views are bound by name in onCreate, and onClick dispatches by id to
 * back, sign-up or the terms screen. onSignUpButtonClick checks all five fields in a fixed order
 * and stops at the first failure. It then calls the five-argument UserManager.signUpByUsername on
 * an io thread, with the loading dialog shown until onError or onComplete runs on the main thread.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SignUpByUsernameWithIDActivity extends Activity implements View.OnClickListener{

    EditText usernameEditText;
    EditText passwordEditText;
    EditText realNameEditText;
    EditText idNumberEditText;
    EditText mobileEditText;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view name below must match an id in this layout, since views are found by string.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_username_with_id"));

        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);
        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Compares ids; a click from a view not listed here does nothing.
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == signUpButton.getId()) {
            onSignUpButtonClick(view);
        } else if (id == userTermsTextView.getId()) {
            onUserTermsTextViewClick(view);
        }
    }

    /**
     * All fields are trimmed before checking. The order is username, password, name, empty ID, ID
     * validity, then mobile, so one tap shows at most one toast.
     */
    public void onSignUpButtonClick(View view) {
        String username = this.usernameEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        String realName = this.realNameEditText.getText().toString().trim();
        String idNumber = this.idNumberEditText.getText().toString().trim();
        String mobile = this.mobileEditText.getText().toString().trim();
        // Inclusive 6..11 chars by length only; for example, a 12-char username is rejected here.
        if (username.length() < 6 || username.length() > 11) {
            Toaster.show(this, "账号为 6-11 位数字或字母，区分大小写");
            return;
        }
        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "密码为 6-14 位数字或字母，区分大小写");
            return;
        }
        if (realName.length() == 0) {
            Toaster.show(this, "请输入真实姓名");
            return;
        }
        // An empty ID gets its own message before IDCard.IDCardValidate is asked about it.
        if (idNumber.length() == 0) {
            Toaster.show(this, "请输入身份证号");
            return;
        }
        if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
            return;
        }
        // The mobile is checked last and by length alone: exactly 11 chars after trimming.
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }
        // Hidden again on both the error and completion paths.
        LoadingDialog.show(this);
        // The arguments go in the order username, password, realName, idNumber, mobile; swapping
        // two String arguments would still compile but send the wrong values.
        UserManager.getInstance()
                .signUpByUsername(username, password, realName, idNumber, mobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The User value is unused; success is handled in onComplete.
                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameWithIDActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameWithIDActivity.this, "注册成功");
                        // Result 10000 tells the caller the sign-up finished; the back button
                        // finishes without setting a result.
                        setResult(10000);
                        finish();
                    }
                });
    }

    public void onUserTermsTextViewClick(View view) {
        Intent intent = new Intent(this, UserAgreementActivity.class);
        startActivity(intent);
    }
}
