/*
 * Mobile sign-up screen with the same flow as password recovery: request a code from
 * sdk/auth/send_code, start a 60-step button countdown once the server accepts, then submit. The
 * submit calls UserManager.signUpByMobile with the number, password and code, under a loading
 * dialog. On completion it sets result 10000 so LoginActivity moves on to the sub-account list,
 * then finishes; on error it shows the exception's message and stays open. A terms link opens
 * UserAgreementActivity without waiting for a result. The one Scheduler field is shared by every
 * countdown and stopped in onDestroy.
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

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class SignUpByMobileActivity extends Activity implements View.OnClickListener {

    EditText mobileEditText, verificationCodeEditText, passwordEditText;
    Button verificationCodeButton;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    /**
     * Null until the first accepted code request, then reused for each countdown.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_mobile"));
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);
        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);
    }

    public void onClick(View view) {
        // One listener serves all four views, and the clicked view's id picks the handler.
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        } else if (id == signUpButton.getId()) {
            onSignUpButtonClick(view);
        } else if (id == userTermsTextView.getId()) {
            onUserTermsTextViewClick(view);
        }
    }

    public void onSignUpButtonClick(View view) {

        String mobile = mobileEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        // The checks run in order, and the first failure shows its message and returns. For
        // example, a 10-character number stops before the code is looked at, and a 4-character
        // code with a 15-character password fails only on the password.
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }

        if (verificationCode.length() != 4) {
            Toaster.show(this, "验证码输入有误");
            return;
        }

        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "密码为 6-14 位数字或字母，区分大小写");
            return;
        }


        // Shown before the request and hidden in both onError and onComplete, so the dialog never
        // outlives the call's end.
        LoadingDialog.show(this);

        // signUpByMobile is handed the password before the verification code. The io scheduler
        // runs the call, and the callbacks run on the main thread where the dialog and toast are
        // touched.
        UserManager.getInstance().signUpByMobile(mobile, password, verificationCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileActivity.this, "注册成功");
                        //通知
                        setResult(10000);
                        finish();
                    }
                });
    }

    /**
     * The number must be exactly 11 trimmed characters before any request is sent, so a bad number
     * costs no network call.
     */
    public void onVerificationCodeButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        OneHttpClient.getInstance().request(params, "sdk/auth/send_code")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NetData netData) {
                // A successful reply starts the countdown and confirms the send. An unsuccessful
                // reply shows the server's message, and a transport error shows the exception's
                // message; in both cases the button stays usable.
                if (netData.isSuccess()) {
                    verificationCodeCountdown();
                    Toaster.show(SignUpByMobileActivity.this, "验证码已发送");
                } else {
                    Toaster.show(SignUpByMobileActivity.this, netData.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                Toaster.show(SignUpByMobileActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Opened with startActivity, so closing the terms screen returns here and sets no result.
     */
    public void onUserTermsTextViewClick(View view) {
        Intent intent = new Intent(this, UserAgreementActivity.class);
        startActivity(intent);
    }

    /**
     * Calling start again on the same Scheduler reuses the one instance, which onDestroy later
     * stops. The button shows "60" first, then each dt from onUpdate, and is enabled again only in
     * onFinish.
     */
    private void verificationCodeCountdown() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                verificationCodeButton.setText("60秒后重试");
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int dt) {
                verificationCodeButton.setText(String.format("%d秒后重试", dt));
            }

            @Override
            public void onFinish() {
                verificationCodeButton.setText("获取验证码");
                verificationCodeButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A countdown still running ends with the screen, so it no longer holds it.
        if (scheduler != null) {
            scheduler.stop();
        }
        super.onDestroy();
    }
}
