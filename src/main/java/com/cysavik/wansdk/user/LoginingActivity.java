/*
 * Progress screen that runs one of three logins, picked by the login_type extra, and shows the
 * outcome. All three logins end in success() on completion or failure(e) on error; any emitted
 * User is ignored. On success, the screen switches to the logged-in view, sets result 10000 for
 * every login type except automatic login, and closes after one second. On failure, it shows the
 * error, tells WanApi.onLoginListener, and closes at once. For automatic login, onDestroy uses
 * isSuccess to open either the sub-account list or the manual login screen.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LoginingActivity extends Activity {

    TextView usernameTextView;
    ImageView statusImageView;
    View loginingView, loginedView;

    //登录方式：1000 用户名密码，1001 游客，1002 自动登录
    int loginType;
    /**
     * Set by success() or failure() and read in onDestroy to choose the next screen after an
     * automatic login.
     */
    boolean isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_logining"));
        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        statusImageView = ResourceUtils.findView(this, "statusImageView");
        loginingView = ResourceUtils.findView(this, "loginingView");
        loginedView = ResourceUtils.findView(this, "loginedView");

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; a value that matches no case starts no login.
        loginType = intent.getIntExtra("login_type", 0);
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        // For a tourist login this is the label that LoginActivity puts in the extra, not a real
        // username.
        usernameTextView.setText(username);
        switch (loginType) {
            case Constants.LOGIN_TYPE_NORMAL:
                login(username, password);
                break;
            case Constants.LOGIN_TYPE_TOURIST:
                loginByTourist();
                break;
            case Constants.LOGIN_TYPE_AUTO:
                autoLogin();
                break;
        }
    }

    /**
     * Back presses are ignored, so a login in progress can only end through success() or
     * failure().
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    private void autoLogin() {
        // Success is signaled by onComplete, not onNext, so the emitted User is not used here.
        UserManager.getInstance().autoLogin().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        failure(e);
                    }

                    @Override
                    public void onComplete() {
                        success();
                    }
                });
    }

    private void login(String username, String password) {
        UserManager.getInstance().login(username, password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        failure(e);
                    }

                    @Override
                    public void onComplete() {
                        success();
                    }
                });
    }

    public void loginByTourist() {
        UserManager.getInstance().loginByTourist().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        failure(e);
                    }

                    @Override
                    public void onComplete() {
                        success();
                    }
                });
    }

    /**
     * Runs on the main thread through observeOn. The 1000 ms delay keeps the logged-in view on
     * screen before finish() starts onDestroy.
     */
    private void success() {
        isSuccess = true;
        statusImageView.setImageResource(ResourceUtils.getDrawableId(this, "wan_icon_logined"));
        loginingView.setVisibility(View.GONE);
        loginedView.setVisibility(View.VISIBLE);

        //手动登录成功、游客登录成功，通知
        if (loginType != Constants.LOGIN_TYPE_AUTO) {
            // Only the manual and tourist logins report back with result 10000; automatic login
            // instead picks its next screen in onDestroy.
            setResult(10000);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Finishes right away with no result code set, so a caller such as LoginActivity stays open
     * and keeps its screen.
     */
    private void failure(Throwable e) {
        isSuccess = false;
        Toaster.show(this, e.getMessage());
        if (WanApi.onLoginListener != null) {
            WanApi.onLoginListener.onLoginFailure(e);
        }
        finish();
    }

    @Override
    protected void onDestroy() {

        // Only automatic login opens a screen here: success opens the sub-account list, and
        // failure opens LoginActivity in a new task. The other login types rely on the result they
        // set.
        if (isSuccess && loginType == Constants.LOGIN_TYPE_AUTO) {  //自动登录成功之后，进入 子账号列表
            Intent intent = new Intent(this, SubAccountListActivity.class);
            startActivity(intent);
        } else if (loginType == Constants.LOGIN_TYPE_AUTO) {  //如果自动登录失败，则进入手动登录界面
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.onDestroy();
    }
}
