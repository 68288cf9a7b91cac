/*
 * Login entry screen that fills in the current user's display name, works out in the background
 * whether sign-up needs an ID, and sends each button to a login, sign-up, password-recovery or
 * tourist flow. Every screen it opens uses request code 10000. When a screen comes back with
 * result code 10000, onActivityResult closes this screen and opens the sub-account list. The
 * needSignUpWithID flag is shared between the background query and onClick, so sign-up picks the
 * plain or ID screen based on whatever the query has delivered by the time of the click.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LoginActivity extends Activity implements View.OnClickListener {

    EditText usernameEditText, passwordEditText;
    Button loginButton;
    TextView signUpByMobileButton, signUpByUsernameButton, forgetPasswordButton;
    TextView touristButton;

    /**
     * Stays false until the needSignUpWithID query emits, so a sign-up click before then always
     * opens the screen without ID.
     */
    boolean needSignUpWithID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view are looked up by resource name through ResourceUtils, so these
        // names must match the layout file.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_login"));
        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");

        touristButton = ResourceUtils.findView(this, "touristButton");
        touristButton.setOnClickListener(this);

        loginButton = ResourceUtils.findView(this, "loginButton");
        loginButton.setOnClickListener(this);


        signUpByMobileButton = ResourceUtils.findView(this, "SignUpByMobileButton");
        signUpByMobileButton.setOnClickListener(this);

        signUpByUsernameButton = ResourceUtils.findView(this, "SignUpByUsernameButton");
        signUpByUsernameButton.setOnClickListener(this);

        forgetPasswordButton = ResourceUtils.findView(this, "ForgetPasswordButton");
        forgetPasswordButton.setOnClickListener(this);

        // The username box is left empty when the current user has no display name.
        User user = UserManager.getInstance().getUser();
        String username = user.getDisplayName();
        if (username != null)
            usernameEditText.setText(username);

        // The query runs on the io scheduler and its value arrives on the main thread, where
        // onClick reads the flag. An error or an empty result leaves the flag unchanged.
        UserManager.getInstance().needSignUpWithID().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean b) {
                needSignUpWithID = b;
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 is both the request code of every screen started here and the result code those
        // screens set on success. Any other result, such as a plain back press, leaves this screen
        // open.
        if (requestCode == 10000) {
            if (resultCode == 10000) {  //登录成功之后，进入 子账号列表
                finish();
                Intent intent = new Intent(this, SubAccountListActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // This activity listens for all five views, so the clicked view's id picks the handler; an
        // id that matches none is ignored.
        int id = view.getId();
        if (id == loginButton.getId()) {
            onLoginButtonClicked(view);
        } else if (id == signUpByMobileButton.getId()) {
            // For example, if the query delivered true, the mobile button opens
            // SignUpByMobileWithIDActivity instead of SignUpByMobileActivity.
            Class<?> activityClass = needSignUpWithID ? SignUpByMobileWithIDActivity.class : SignUpByMobileActivity.class;
            onIntentButtonClick(activityClass);
        } else if (id == signUpByUsernameButton.getId()) {
            Class<?> activityClass = needSignUpWithID ? SignUpByUsernameWithIDActivity.class : SignUpByUsernameActivity.class;
            onIntentButtonClick(activityClass);
        } else if (id == forgetPasswordButton.getId()) {
            onIntentButtonClick(RetrievePasswordActivity.class);
        } else if (id == touristButton.getId()) {
            onLoginByTouristButtonClicked(view);
        }
    }

    /**
     * 游客登录
     */
    public void onLoginByTouristButtonClicked(View view) {
        // A stored, non-empty tourist id leads to the tourist sign-up screen. Without one, a
        // tourist login runs through LoginingActivity.
        String touristId = UserProfile.getInstance().getTouristId();
        //已有游客id，则转跳到游客注册界面
        if (!TextUtils.isEmpty(touristId)) {
            Intent intent = new Intent(this, SignUpByTouristActivity.class);
            startActivityForResult(intent, 10000);
        } else { //游客登录
            Intent intent = new Intent(this, LoginingActivity.class);
            // The label is shown as the username in LoginingActivity.
            intent.putExtra("username", "游客登录");
            intent.putExtra("login_type", Constants.LOGIN_TYPE_TOURIST);
            startActivityForResult(intent, 10000);
        }
    }

    public void onLoginButtonClicked(View view) {
        // Both fields are trimmed before checking. "abc" fails the 4-character minimum, and
        // "12345" fails the 6-character password minimum. This screen sets no upper limit on
        // password length.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        if (username.length() < 4) {
            Toaster.show(this, "请输入4位以上用户名或手机号");
            return;
        }

        if (password.length() < 6) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
            return;
        }

        //登录
        Intent intent = new Intent(this, LoginingActivity.class);
        // LoginingActivity shows this extra as the username and passes it and the password to
        // UserManager.login when login_type is the normal type.
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("login_type", Constants.LOGIN_TYPE_NORMAL);
        startActivityForResult(intent, 10000);
    }

    /**
     * Starts the screen for a result, so a success result of 10000 reaches onActivityResult.
     */
    public void onIntentButtonClick(Class<?> activityClass) {
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        startActivityForResult(intent, 10000);
    }
}
