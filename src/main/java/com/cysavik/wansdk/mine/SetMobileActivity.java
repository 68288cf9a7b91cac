/*
 * Binds a phone number to an account using an SMS code. The code button sends the typed number to
 * sdk/auth/send_code and, on a successful reply, disables itself for a 60-second countdown; the
 * submit button validates the number and code and calls bindMobile. Both requests run on the io
 * scheduler with callbacks on the main thread. A successful bind writes the number into the cached
 * user, returns result code 10000 and closes the screen.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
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
 * 绑定手机号
 */
public class SetMobileActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    EditText mobileEditText;
    EditText verificationCodeEditText;
    Button verificationCodeButton;
    Button submitButton;
    /**
     * Countdown driver, created on the first successful code request and stopped in onDestroy.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_set_mobile"));

        // 关闭按钮
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        //获取验证码
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);

        //提交按钮
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);

        //手机
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");

        //验证码
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Matches the clicked view by id against the three buttons wired in onCreate; other ids
        // are ignored.
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(view);
        }
    }

    private void onSubmitButtonClicked(View view) {
        final String mobile = mobileEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        // Checks run in order and stop at the first failure: empty number, then a length other
        // than 11, then a code length other than 4. An empty code field has length 0 and fails the
        // last check. No comparison with a current number is made here.
        if (mobile.length() == 0) {
            Toaster.show(this, "手机号不能为空");
            return;
        } else if (mobile.length() != 11) {
            Toaster.show(this, "手机号不正确");
            return;
        } else if (verificationCode.length() != 4) {
            Toaster.show(this, "验证码输入不正确");
            return;
        }

        // Stays up until onError or onComplete hides it.
        LoadingDialog.show(this);

        UserManager.getInstance().bindMobile(mobile, verificationCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NetData netData) {
                Toaster.show(SetMobileActivity.this, "绑定手机号成功");

                User user = UserManager.getInstance().getUser();
                // Updates the cached user so screens that read getMobile show the new binding at
                // once.
                user.setMobile(mobile);

                // Tells the launching screen, through result code 10000, that a number is now
                // bound.
                setResult(10000);

                finish();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                Toaster.show(SetMobileActivity.this, e.getMessage());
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
                // A failed reply shows the server's message and leaves the button enabled; only
                // success starts the countdown.
                if (netData.isSuccess()) {
                    verificationCodeCountdown();
                    Toaster.show(SetMobileActivity.this, "验证码已发送");
                } else {
                    Toaster.show(SetMobileActivity.this, netData.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Transport errors skip the countdown, so the user can tap again right away.
                Toaster.show(SetMobileActivity.this, e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void verificationCodeCountdown() {
        // Reuses one Scheduler across countdowns rather than creating one per tap.
        if (scheduler == null) {
            scheduler = new Scheduler();
        }

        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                verificationCodeButton.setText("60秒后重试");
                // Stays disabled until onFinish, which blocks a second code request during the 60
                // seconds.
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int dt) {
                // Shows dt, the value the scheduler passes on each update, in the button label.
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
