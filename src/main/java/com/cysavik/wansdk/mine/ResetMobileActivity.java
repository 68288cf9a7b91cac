/*
 * Lets a user who already has a bound phone number replace it with a new one. onCreate finds the
 * layout views by resource name and records the number currently on the cached user. The code
 * button asks the server for an SMS code and then locks itself behind a 60-second countdown, while
 * the submit button checks the inputs and calls rebindMobile. Network work runs on the io
 * scheduler and results come back on the main thread. On success the screen updates the cached
 * user, returns result code 10000 to its caller and closes.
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

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * 重新绑定手机号
 */
public class ResetMobileActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    EditText mobileEditText;
    EditText verificationCodeEditText;
    Button verificationCodeButton;
    Button submitButton;
    private Scheduler scheduler;
    /**
     * Number bound before this screen opened, read once in onCreate; submit compares against it to
     * refuse rebinding to the same number.
     */
    private String currentMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_reset_mobile"));

        // 关闭按钮
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        //提交按钮
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);

        //获取验证码
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);

        //验证码
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");

        //手机
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");

        User user = UserManager.getInstance().getUser();
        currentMobile = user.getMobile();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches by comparing the clicked view's id with each stored button's id, so every
        // listener set in onCreate lands here and other ids are ignored.
        if (id == backButton.getId()) {
            finish();
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(view);
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes only when a screen started with request code 10000 reports result code 10000; any
        // other pair leaves this screen open.
        if (requestCode == 10000 && resultCode == 10000) {
            finish();
        }
    }

    private void onSubmitButtonClicked(View view) {
        // trim removes only leading and trailing blanks, so inner spaces count toward the
        // 11-character check: "13800000000" passes, while "138 0000 000" is 12 characters and
        // fails.
        final String mobile = mobileEditText.getText().toString().trim();
        String smsCode = verificationCodeEditText.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            Toaster.show(this, "请输入手机号");
            return;
        }

        if (mobile.length() != 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }

        if (mobile.equals(currentMobile)) {
            Toaster.show(this, "新手机号与原手机号相同");
            return;
        }

        // Only the length of the code is checked here, so any four characters such as "12a4" go on
        // to the server.
        if (TextUtils.isEmpty(smsCode) || smsCode.length() != 4) {
            Toaster.show(this, "请输入 4 位验证码");
            return;
        }

        // The dialog is hidden in onError or onComplete; onNext finishes the activity before
        // onComplete hides it.
        LoadingDialog.show(this);
        UserManager.getInstance().rebindMobile(mobile, smsCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NetData netData) {
                Toaster.show(ResetMobileActivity.this, "绑定手机号成功");

                User user = UserManager.getInstance().getUser();
                // Keeps the in-memory user in step with the server, so later screens read the new
                // number without reloading.
                user.setMobile(mobile);

                // Result code 10000 is the value the onActivityResult handlers in these screens
                // check before closing.
                setResult(10000);

                finish();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                // Shows the exception message as-is and leaves the inputs filled, so the user can
                // correct them and submit again.
                Toaster.show(ResetMobileActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {
                LoadingDialog.hide();
            }
        });

    }

    private void onVerificationCodeButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        if (mobile.length() == 0) {
            Toaster.show(this, "手机号不能为空");
            return;
        } else if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }

        // The request carries only the mobile key; the initial capacity of 5 merely presizes the
        // map.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", mobile);

        OneHttpClient.getInstance().request(params, "sdk/auth/send_code").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NetData netData) {
                // The countdown starts only after the server reports success, so a rejected
                // request leaves the button enabled for an immediate retry.
                if (netData.isSuccess()) {
                    verificationCodeCountdown();
                    Toaster.show(ResetMobileActivity.this, "验证码已发送");
                } else {
                    Toaster.show(ResetMobileActivity.this, netData.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                Toaster.show(ResetMobileActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void verificationCodeCountdown() {
        // One Scheduler is created lazily and reused by later countdowns, so onDestroy has a
        // single instance to stop.
        if (scheduler == null) {
            scheduler = new Scheduler();
        }

        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                // Disabling the button for the whole countdown blocks repeat send-code requests
                // until onFinish re-enables it.
                verificationCodeButton.setText("60秒后重试");
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int dt) {
                // Writes the dt value passed by the scheduler into the label, e.g. 42 gives
                // "42秒后重试".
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
