/*
 * Registers an account from a username and password alone, with no verification code. onCreate
 * binds three clickable views by name, and onClick dispatches by view id. After both lengths pass,
 * the sign-up runs through UserManager.signUpByUsername on an io thread, with a loading dialog
 * shown until its result arrives on the main thread. On completion the screen sets result 10000
 * and finishes; on error it shows the exception message and stays open.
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

import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SignUpByUsernameActivity extends Activity implements View.OnClickListener {

    EditText usernameEditText;
    EditText passwordEditText;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view names below must match the ids in this layout, since lookup is by string.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_username"));

        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);
        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the back, sign-up and terms views are wired here; any other id falls through.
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
     * Both fields are trimmed first, so surrounding spaces neither count toward nor break the
     * length limits.
     */
    public void onSignUpButtonClick(View view) {
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // Only the length is checked, inclusive 6..11: "abc12" (5) fails, "abc123" (6) and 11
        // chars pass, and 12 chars fail.
        if (username.length() < 6 || username.length() > 11) {
            Toaster.show(this, "账号为 6-11 位数字或字母，区分大小写");
            return;
        }
        // Inclusive 6..14; the password check runs only after the username passes.
        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "密码为 6-14 位数字或字母，区分大小写");
            return;
        }
        // Shown before the request and hidden in both onError and onComplete.
        LoadingDialog.show(this);
        UserManager.getInstance()
                .signUpByUsername(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The returned User is not read here; the screen reacts only in onComplete.
                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameActivity.this, "注册成功");
                        // 10000 is the result code for a finished sign-up; the back button
                        // finishes with no result set.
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
