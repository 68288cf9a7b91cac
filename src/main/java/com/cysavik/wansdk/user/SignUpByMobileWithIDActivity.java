/*
 * Registers an account from a mobile number, a verification code, a password, a real name and an
 * ID number. onCreate binds the views by resource name and sends clicks from four views to
 * onClick, which dispatches on the view id. The code button asks the server to send a code to the
 * typed number. Only when the reply reports success does it start a 60-step countdown that
 * disables the button. The sign-up button checks every field locally, then calls UserManager on an
 * io thread and handles the result on the main thread. The shared scheduler field is created on
 * the first countdown and stopped in onDestroy.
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
import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class SignUpByMobileWithIDActivity extends Activity implements View.OnClickListener {

    EditText mobileEditText;
    EditText verificationCodeEditText;
    EditText passwordEditText;
    EditText realNameEditText;
    EditText idNumberEditText;
    Button verificationCodeButton;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;
    /**
     * Null until the first successful code request, then reused, so a later countdown runs on the
     * same instance; onDestroy checks for null before stopping it.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view are found by name through ResourceUtils, so each string here
        // must match an id in that layout exactly.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_mobile_with_id"));

        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");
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
        // Compares ids rather than view references; a view that matches no branch is ignored.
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
     * Reads and trims all five fields, then checks them in a fixed order and returns at the first
     * failure, so one tap shows at most one toast. Lengths count chars after trimming: "  abc123
     * " is a 6-char password, and any 11 chars pass the mobile check.
     */
    public void onSignUpButtonClick(View view) {
        String mobile = this.mobileEditText.getText().toString().trim();
        String verificationCode = this.verificationCodeEditText.getText().toString().trim();
        String password = this.passwordEditText.getText().toString().trim();
        String realName = this.realNameEditText.getText().toString().trim();
        String idNumber = this.idNumberEditText.getText().toString().trim();
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }
        // The code must be exactly 4 chars; the server is only reached once this and every later
        // check pass.
        if (verificationCode.length() != 4) {
            Toaster.show(this, "验证码输入有误");
            return;
        }
        // The range is inclusive: 5 chars is rejected, 6 and 14 pass, and 15 is rejected.
        if (password.length() < 6 || password.length() > 14) {
            Toaster.show(this, "密码为 6-14 位数字或字母，区分大小写");
            return;
        }
        if (realName.length() == 0) {
            Toaster.show(this, "请输入真实姓名");
            return;
        }
        // Checking for an empty ID before IDCard.IDCardValidate gives a blank field its own
        // message rather than the invalid-ID one.
        if (idNumber.length() == 0) {
            Toaster.show(this, "请输入身份证号");
            return;
        }
        if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
            return;
        }
        // The dialog stays up until onError or onComplete hides it; both of those paths call hide.
        LoadingDialog.show(this);
        // The request runs on an io thread, and its callbacks run on the main thread, where the
        // toasts, setResult and finish touch the UI.
        UserManager.getInstance()
                .signUpByMobile(mobile, password, verificationCode, realName, idNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The emitted User is not used here; success is handled in onComplete.
                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileWithIDActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileWithIDActivity.this, "注册成功");
                        // Result code 10000 is set before finish so the caller can tell a
                        // completed sign-up from the back button, which finishes with no result
                        // set.
                        setResult(10000);
                        finish();
                    }
                });
    }

    /**
     * Only the 11-char length of the mobile is checked before sending; a failed request or a
     * non-success reply starts no countdown, so the button stays usable for another try.
     */
    public void onVerificationCodeButtonClick(View view) {
        String mobile = this.mobileEditText.getText().toString().trim();
        if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }
        // The capacity of 5 only sizes the map; one key is put.
        HashMap<String, Object> params = new HashMap<>(5);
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
                        if (netData.isSuccess()) {
                            verificationCodeCountdown();
                            Toaster.show(SignUpByMobileWithIDActivity.this, "验证码已发送");
                        } else {
                            // The reply arrived but was not a success, so the server's message is
                            // shown and the button stays enabled.
                            Toaster.show(SignUpByMobileWithIDActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(SignUpByMobileWithIDActivity.this, e.getMessage());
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
     * Each call hands a fresh listener to the same Scheduler. onStart writes "60" as literal text,
     * so it must change together with the 60 passed to start.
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
                // Formats whatever count Scheduler reports; for example, dt 42 gives "42秒后重试".
                verificationCodeButton.setText(String.format("%d秒后重试", dt));
            }

            @Override
            public void onFinish() {
                // Restores the first label and re-enables the button so another code can be
                // requested.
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
