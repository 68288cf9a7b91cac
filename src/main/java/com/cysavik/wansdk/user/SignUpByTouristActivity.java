/*
 * Completes a registration for a tourist account from a mobile number, a verification code and a
 * password through UserManager.signUpByTourist. The views are bound by name in onCreate, and
 * clicks are routed by view id. A successful code request starts a 60-step countdown on a lazily
 * created Scheduler, which is stopped in onDestroy. After sign-up completes, the stored tourist id
 * and sub-account id are cleared in UserProfile and saved before the screen returns result 10000.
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
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class SignUpByTouristActivity extends Activity implements View.OnClickListener {

    EditText mobileEditText;
    EditText verificationCodeEditText;
    EditText passwordEditText;
    Button verificationCodeButton;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    /**
     * Null until the first successful code request, then reused; onDestroy stops it only if it was
     * created.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each name here must match an id in this layout, because the views are looked up by
        // string rather than by generated constants.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_tourist"));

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

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; clicks from any other view fall through and do nothing.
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

    /**
     * Trims and validates the three fields in order and stops at the first failure. For example,
     * "1380000000" has 10 chars and fails the mobile check before the code is looked at.
     */
    public void onSignUpButtonClick(View view) {
        String mobile = this.mobileEditText.getText().toString().trim();
        String verificationCode = this.verificationCodeEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }
        if (verificationCode.length() != 4) {
            Toaster.show(this, "验证码输入有误");
            return;
        }
        // Inclusive 6..14 after trimming: 6 and 14 chars pass, 5 and 15 are rejected.
        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
            return;
        }
        // Hidden again in both onError and onComplete, so the dialog never outlives a finished
        // request.
        LoadingDialog.show(this);
        UserManager.getInstance()
                .signUpByTourist(mobile, password, verificationCode)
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
                        Toaster.show(SignUpByTouristActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        // The tourist and sub-account ids are set to null and persisted only after
                        // a successful sign-up. On the error path they stay stored, so the tourist
                        // state survives a failed attempt.
                        UserProfile.getInstance()
                                .setTouristId(null)
                                .setSubAccountId(null)
                                .save();
                        Toaster.show(SignUpByTouristActivity.this, "绑定成功");
                        // Result code 10000 marks success for the caller; the back button finishes
                        // without setting any result.
                        setResult(10000);
                        finish();
                    }
                });
    }

    /**
     * Sends a code request for the trimmed mobile after a length-only check; the reply decides
     * whether the countdown starts.
     */
    public void onVerificationCodeButtonClick(View view) {
        String mobile = this.mobileEditText.getText().toString().trim();
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }
        // The map carries one entry, the mobile number, posted to the send_code path.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        OneHttpClient.getInstance()
                .request(params, "sdk/auth/send_code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        // Only a success reply disables the button through the countdown; a
                        // failure message leaves it enabled.
                        if (netData.isSuccess()) {
                            verificationCodeCountdown();
                            Toaster.show(SignUpByTouristActivity.this, "验证码已发送");
                        } else {
                            Toaster.show(SignUpByTouristActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing errors show the exception message and start no
                        // countdown.
                        Toaster.show(SignUpByTouristActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void onUserTermsTextViewClick(View view) {
        Intent intent = new Intent(this, UserAgreementActivity.class);
        startActivity(intent);
    }

    /**
     * Reuses one Scheduler across requests. The "60" in onStart is literal text and must match the
     * 60 passed to start.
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
                // For example, a dt of 15 shows "15秒后重试".
                verificationCodeButton.setText(String.format("%d秒后重试", dt));
            }

            @Override
            public void onFinish() {
                // Puts back the first label and enables the button once the countdown ends.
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
