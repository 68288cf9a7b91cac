/*
 * Screen that checks the user still controls the bound mobile number before it can be replaced. On
 * creation it reads the number from the shared user and shows it masked. The code button asks the
 * server to text a code to that number and, on success, locks the button for a 60-step countdown.
 * Submitting a four-character code sends it with the same number. Only a completed verification
 * opens ResetMobileActivity, and when that screen returns 10000 this one passes 10000 back to its
 * own caller and closes.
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
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class VerifyOldMobileActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;

    TextView mobileTextView;

    Button verificationCodeButton;

    EditText verificationCodeEditText;

    Button submitButton;

    /**
     * Read once in onCreate and sent as the mobile parameter by both requests, so the code is
     * requested for the same number it is checked against.
     */
    private String currentMobile;

    /**
     * Created on the first successful code request and reused for later countdowns.
     */
    private Scheduler scheduler;

    /**
     * Every view is looked up here before any listener can fire, and onClick relies on these
     * fields being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_verify_old_mobile"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);

        mobileTextView = ResourceUtils.findView(this, "mobileTextView");

        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);

        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");

        // 旧手机号
        User user = UserManager.getInstance().getUser();
        // The shared user must already exist here, since getMobile is called on it directly.
        currentMobile = user.getMobile();
        mobileTextView.setText("已绑定手机号：" + StringUtils.asteriskMobile(currentMobile));
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == backButton.getId()) {
            finish();
        } else if (viewId == submitButton.getId()) {
            onSubmitButtonClicked(view);
        } else if (viewId == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        }
    }

    /**
     * 10000 is both the request code used when opening ResetMobileActivity and the result code it
     * must set; any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 && resultCode == 10000) {
            // 结束当前页面
            setResult(10000);
            finish();
        }
    }

    private void onSubmitButtonClicked(View view) {
        String smsCode = verificationCodeEditText.getText().toString().trim();

        // The code is trimmed and only its length is checked. For example, " 1234 " becomes "1234"
        // and passes, while "123" stops here with a toast and sends no request.
        if (TextUtils.isEmpty(smsCode) || smsCode.length() != 4) {
            Toaster.show(this, "请输入 4 位验证码");
            return;
        }

        // Shown before the request and hidden in both onError and onComplete, so either outcome
        // clears it.
        LoadingDialog.show(this);

        HashMap<String, Object> params = new HashMap<>(5);
        params.put("code", smsCode);
        params.put("mobile", currentMobile);
        // request adds the action name and the common parameters to this same map before sending.
        OneHttpClient.getInstance().request(params, OneHttpClient.VERIFY_SMS_CODE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // Success is handled in onComplete, which request emits only after a
                    // successful response.
                    @Override
                    public void onNext(NetData netData) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        // The message is either the server msg wrapped by request or the message
                        // of the network failure itself.
                        Toaster.show(VerifyOldMobileActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();

                        Intent intent = new Intent(VerifyOldMobileActivity.this, ResetMobileActivity.class);
                        // Opened for result so that onActivityResult can act on the 10000 it
                        // returns.
                        startActivityForResult(intent, 10000);
                    }
                });
    }

    /**
     * Unlike submit, no loading dialog is shown, and the button stays enabled until a success
     * starts the countdown.
     */
    private void onVerificationCodeButtonClick(View view) {
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", currentMobile);
        OneHttpClient.getInstance().request(params, OneHttpClient.SMS_CODE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            // The countdown starts only after the server accepts the send, so a
                            // failed send leaves the button usable for a retry.
                            verificationCodeCountdown();
                            Toaster.show(VerifyOldMobileActivity.this, "验证码已发送");
                        } else {
                            Toaster.show(VerifyOldMobileActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(VerifyOldMobileActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Hands the button to Scheduler with a count of 60, and the listener switches its label and
     * enabled state at start, on each update and at the end.
     */
    private void verificationCodeCountdown() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }

        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                // The fixed 60 here mirrors the argument to start, so both must change together.
                verificationCodeButton.setText("60秒后重试");
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int dt) {
                verificationCodeButton.setText(String.format("%d秒后重试", dt));
            }

            @Override
            public void onFinish() {
                // Restores the original label and re-enables the button so a new code can be
                // requested.
                verificationCodeButton.setText("获取验证码");
                verificationCodeButton.setEnabled(true);
            }
        });
    }

}
