/*
 * Shows the account page for the current user. It fills the name line and a balance from the
 * locally held user, and for a logged-in non-tourist it then fetches the remote user to refresh
 * the balance. All clicks go through one onClick. It either opens a screen directly or, through
 * onIntentButtonClick, sends tourists to tourist sign-up instead. Screens started for a result
 * come back to onActivityResult, which pairs the request code (10000 mobile, 20000 logout confirm
 * or tourist sign-up, 30000 install prompt) with the result code to choose the follow-up step.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.network.ImageLoader;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.SignUpByTouristActivity;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;

public class MineActivity extends Activity implements View.OnClickListener {
    TextView usernameTextView;
    TextView balanceTextView;
    ImageButton closeButton;
    View identityButton;
    View myWanCoinCardButton;
    View consumeRecordButton;
    View setMobileButton;
    View setPasswordButton;
    /** 归属主账号 */
    View mySubAccountButton;
    View contactButton;
    Button logoutButton;
    Switch autoLoginSwitch;
    ImageView adImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtils.getLayoutId(this, "wan_activity_mine"));

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        balanceTextView = ResourceUtils.findView(this, "balanceTextView");
        closeButton = ResourceUtils.findView(this, "closeButton");
        closeButton.setOnClickListener(this);
        identityButton = ResourceUtils.findView(this, "identityButton");
        identityButton.setOnClickListener(this);
        myWanCoinCardButton = ResourceUtils.findView(this, "myWanCoinCardButton");
        myWanCoinCardButton.setOnClickListener(this);
        consumeRecordButton = ResourceUtils.findView(this, "consumeRecordButton");
        consumeRecordButton.setOnClickListener(this);
        setMobileButton = ResourceUtils.findView(this, "setMobileButton");
        setMobileButton.setOnClickListener(this);
        setPasswordButton = ResourceUtils.findView(this, "setPasswordButton");
        setPasswordButton.setOnClickListener(this);
        mySubAccountButton = ResourceUtils.findView(this, "mySubAccountButton");
        mySubAccountButton.setOnClickListener(this);
        contactButton = ResourceUtils.findView(this, "contactButton");
        contactButton.setOnClickListener(this);
        logoutButton = ResourceUtils.findView(this, "logoutButton");
        logoutButton.setOnClickListener(this);
        autoLoginSwitch = ResourceUtils.findView(this, "autoLoginSwitch");
        adImageView = ResourceUtils.findView(this, "adImageView");
        adImageView.setOnClickListener(this);

        // The ad image URL comes from the cached UserProfile; the placeholder is passed by
        // resource name, like every other resource lookup here.
        ImageLoader.load(this, UserProfile.getInstance().getAdImg(), adImageView, "wan_ad_placeholder");

        // set the data.
        final User user = UserManager.getInstance().getUser();
        // The listener keeps the user read once above. For a tourist, toggling the switch stores
        // nothing.
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (user.isTourist()) {
                    return;
                }

                // 2 = auto login on, 1 = off
                int autoLoginStatus;
                if (isChecked) {
                    autoLoginStatus = 2;
                } else {
                    autoLoginStatus = 1;
                }
                UserProfile.getInstance().setAutoLogin(autoLoginStatus).save();
            }
        });

        // Tourists get a fixed label; other users get display name and user id on one line, the
        // same format rebuilt after the mobile screen returns.
        String username;
        if (user.isTourist()) {
            username = "游客";
        } else {
            username = "账号：" + user.getDisplayName() + "  ID：" + user.getUserId();
        }
        usernameTextView.setText(username);
        // The listener is already attached, so restoring a stored 2 fires it and writes 2 back for
        // non-tourists. Any other stored value leaves the switch off.
        autoLoginSwitch.setChecked(UserProfile.getInstance().getAutoLogin() == 2);

        // balance
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The balance is held in hundredths and shown with exactly two decimals, e.g. 1234 becomes
        // 12.34 and 5 becomes 0.05.
        String balanceString = decimalFormat.format(user.getBalance()/100.00);
        balanceTextView.setText(balanceString);

        // Without a login, or for a tourist, only the cached balance shown above stays on screen.
        if (!UserManager.getInstance().isLogined()) {
            return;
        }

        if (!user.isTourist()) {
            refreshBalance();
        }
    }

    /**
     * Fetches the user on an io thread and delivers it on the main thread, so the TextView can be
     * set in onNext. Only the balance is updated, not the name line.
     */
    private void refreshBalance() {
        UserManager.getInstance().getRemoteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {
                        // balance
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        String balanceString = decimalFormat.format(user.getBalance()/100.00);
                        balanceTextView.setText(balanceString);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the message is shown and the previously shown balance stays.
                        Toaster.show(MineActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The clicked id is compared against each stored view in turn, and the first match decides
        // the action.
        int id = v.getId();
        if (id == closeButton.getId()) {
            this.finish();
        } else if (id == setMobileButton.getId()) {
            User user = UserManager.getInstance().getUser();
            Class<?> clazz;
            // With no mobile number on record the user is sent to set one; otherwise to the screen
            // for an already set number.
            if (StringUtils.isEmpty(user.getMobile())) {
                clazz = SetMobileActivity.class;
            } else {
                clazz = SettedMobileActivity.class;
            }
            Intent intent = new Intent(this, clazz);
            // Request 10000 makes onActivityResult rebuild the name line when the screen answers
            // 10000.
            startActivityForResult(intent, 10000);
        } else if (id == setPasswordButton.getId()) {
            onIntentButtonClick(SetPasswordActivity.class);
        } else if (id == myWanCoinCardButton.getId()) {
            onIntentButtonClick(MyWanCardActivity.class);
        } else if (id == consumeRecordButton.getId()) {
            onIntentButtonClick(ConsumeRecordActivity.class);
        } else if (id == identityButton.getId()) {
            onIntentButtonClick(IdentityAuthenticationActivity.class);
        } else if (id == mySubAccountButton.getId()) {
            onIntentButtonClick(MySubAccountActivity.class);
        } else if (id == myWanCoinCardButton.getId()) {
            onIntentButtonClick(MyWanCardActivity.class);
        } else if (id == contactButton.getId()) {
            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);
        } else if (id == logoutButton.getId()) {
            // Request 20000 with result 20001 from the dialog starts the logout steps in
            // onActivityResult.
            Intent intent = new Intent(this, ConfirmDialog.class);
            intent.putExtra("title", "退出登录");
            intent.putExtra("msg", "确认退出登录？");
            startActivityForResult(intent, 20000);
        } else if (id == adImageView.getId()) {
            // The ad image does not open the ad; it asks to install the app, and a 20001 answer to
            // request 30000 starts the install.
            Intent intent = new Intent(this, ConfirmDialog.class);
            intent.putExtra("msg", "请先安装一起玩吧APP");
            intent.putExtra("confirm", "马上安装");
            intent.putExtra("title", "安装");
            startActivityForResult(intent, 30000);
        }
    }

    /**
     * Opens WebActivity with the page title and address passed as "title" and "url" extras.
     */
    public void startWebActivity(String title, String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        this.startActivity(intent);
    }

    /**
     * Tourists never reach the target screen; they get tourist sign-up under request 20000, the
     * same code as the logout dialog, so onActivityResult tells the two apart only by result code.
     */
    public void onIntentButtonClick(Class<?> clazz) {
        if (UserManager.getInstance().getUser().isTourist()) {
            Intent intent = new Intent(this, SignUpByTouristActivity.class);
            startActivityForResult(intent, 20000);
        } else {
            Intent intent = new Intent(this, clazz);
            this.startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logout needs a listener set on WanApi by the game. Without one the user is told to quit
        // from inside the game and stays here.
        if (requestCode == 20000 && resultCode == 20001) {
            // 注销账号
            if (WanApi.wanLogoutListener == null) {
                Toaster.show(this, "请从游戏内退出");
                return;
            }
            // The game's answer decides: on true the local user is logged out and this page
            // closes, on false a failure toast is shown.
            if (WanApi.wanLogoutListener.logoutGame()) {
                UserManager.getInstance().logout(true);
                finish();
            } else {
                Toaster.show(this, "退出失败");
            }
        } else if (requestCode == 20000 && resultCode == 10000) {
            // 转为账号
            User user = UserManager.getInstance().getUser();
            // Only the display name is set here, without the "ID" part that the other name updates
            // add.
            usernameTextView.setText(user.getDisplayName());
        } else if (requestCode == 30000 && resultCode == 20001) {
            // 安装一起玩吧
            SystemUtils.installYqwbApp(this);
        } else if (requestCode == 10000 && resultCode == 10000) {
            // 设置手机
            User user = UserManager.getInstance().getUser();
            String username;
            // Re-reads the user so the name line reflects changes made on the mobile screen.
            if (user.isTourist()) {
                username = "游客";
            } else {
                username = "账号：" + user.getDisplayName() + "  ID：" + user.getUserId();
            }
            usernameTextView.setText(username);
        }
    }
}
