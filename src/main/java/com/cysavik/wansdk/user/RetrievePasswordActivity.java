/*
 * Password reset screen for accounts bound to a mobile number. The send-code button posts the
 * number to sdk/auth/send_code; if the server reports success, a 60-step countdown disables the
 * button. Submit checks the number, the code and the new password, then calls
 * UserManager.retrievePassword while a loading dialog is shown. On completion it sets result 10000
 * and finishes. One lazily created Scheduler runs every countdown and is stopped in onDestroy.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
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

public class RetrievePasswordActivity extends Activity implements View.OnClickListener {

    EditText mobileEditText, verificationCodeEditText, passwordEditText;
    Button verificationCodeButton, submitButton;
    ImageButton backButton;
    TextView qqTextView;

    /**
     * Created on the first successful code request and reused by later ones; it stays null if no
     * code was ever sent.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_retrieve_password"));
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        qqTextView = ResourceUtils.findView(this, "qqTextView");

        // Puts the customer-service QQ number into the hint shown to users without a bound phone.
        String qq = UserProfile.getInstance().getCustomerServiceQQ();
        qqTextView.setText(String.format("未绑定手机的用户请联系\n客服QQ:%s，来找回密码。", qq));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        } else if (id == submitButton.getId()) {
            onSubmitButtonClick(view);
        }
    }

    public void onVerificationCodeButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        // The trimmed number must be exactly 11 characters; its content is not checked.
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }

        // The 5 is only the map's starting capacity; a single entry is sent.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", mobile);
        OneHttpClient.getInstance().request(params, "sdk/auth/send_code")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NetData netData) {
                // The countdown starts only when the server marks the reply successful. A server
                // refusal shows the server's message, and a request error shows the exception's
                // message, leaving the button enabled.
                if (netData.isSuccess()) {
                    verificationCodeCountdown();
                    Toaster.show(RetrievePasswordActivity.this, "验证码已发送");
                } else {
                    Toaster.show(RetrievePasswordActivity.this, netData.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                Toaster.show(RetrievePasswordActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void onSubmitButtonClick(View view) {

        String mobile = mobileEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }

        // The code must be exactly 4 characters. The password must be 6 to 14 characters, so both
        // 5 and 15 are rejected.
        if (verificationCode.length() != 4) {
            Toaster.show(this, "验证码输入不正确");
            return;
        }

        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "请输入6位以上密码");
            return;
        }


        // The dialog is hidden again in both onError and onComplete, so each outcome closes it.
        LoadingDialog.show(this);

        UserManager.getInstance().retrievePassword(mobile, password, verificationCode)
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
                        Toaster.show(RetrievePasswordActivity.this, e.getMessage());
                    }

                    // Completion, not onNext, marks success. setResult(10000) runs before finish()
                    // so LoginActivity's onActivityResult gets this code and opens the sub-account
                    // list.
                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        Toaster.show(RetrievePasswordActivity.this, "设置密码成功");
                        //通知
                        setResult(10000);
                        finish();
                    }
                });
    }

    /**
     * The 60 passed to start matches the "60" text set in onStart; after that, onUpdate shows each
     * dt it receives. The button stays disabled until onFinish turns it back on.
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
