/*
 * Shows the calls a host game makes into WanApi. onCreate first initializes the SDK with a logout
 * callback. It then builds a vertical column of four buttons that call login, pay, showMine and
 * logout, and each button prints whatever the SDK reports back. init runs before the buttons
 * exist, so no button can call WanApi before it. The onResume, onStop and onDestroy overrides pass
 * each lifecycle step to WanApi after calling super.
 */
package com.cysavik.wansdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cysavik.wansdk.api.OnLoginListener;
import com.cysavik.wansdk.api.OnLogoutListener;
import com.cysavik.wansdk.api.OnPayListener;
import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.api.WanLogoutListener;

/**
 * An example host game: the calls a game makes into the SDK, and nothing more.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Kept as a package-private field so ExampleRun can press it directly.
     */
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK calls this when the account is logged out from its own personal-center screen.
        // This example only prints and returns true.
        WanApi.init(this, "1", new WanLogoutListener() {
            @Override
            public boolean logoutGame() {
                System.out.println("game: logoutGame");
                return true;
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Buttons appear top to bottom in the order they are added. Only the login button's
        // reference is kept.
        loginButton = addButton(layout, "登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WanApi.login(new OnLoginListener() {
                    @Override
                    public void onLoginSuccess(Player player) {
                        System.out.println("game: onLoginSuccess uid=" + player.getUid() + " name=" + player.getNickName());
                    }

                    @Override
                    public void onLoginFailure(Throwable throwable) {
                        System.out.println("game: onLoginFailure " + throwable.getMessage());
                    }
                });
            }
        });
        addButton(layout, "支付 6 元", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id gets the current time in milliseconds appended, so presses at
                // different moments send different ids. The other arguments are passed through as
                // written.
                WanApi.pay("game-order-" + System.currentTimeMillis(), "60 钻石", 600, 1, "1", null, new OnPayListener() {
                    @Override
                    public void onPaySuccess(PayResult result) {
                        System.out.println("game: onPaySuccess order=" + result.getOrderId());
                    }

                    @Override
                    public void onPayFailure(PayResult result, Throwable throwable) {
                        // The throwable is checked for null before its message is read.
                        System.out.println("game: onPayFailure " + (throwable == null ? "" : throwable.getMessage()));
                    }

                    @Override
                    public void onPayCancel() {
                        System.out.println("game: onPayCancel");
                    }
                });
            }
        });
        addButton(layout, "个人中心", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WanApi.showMine();
            }
        });
        addButton(layout, "退出登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WanApi.logout(new OnLogoutListener() {
                    @Override
                    public void onLogoutSuccess() {
                        System.out.println("game: onLogoutSuccess");
                    }

                    @Override
                    public void onLogoutFailure(Throwable throwable) {
                        System.out.println("game: onLogoutFailure " + throwable.getMessage());
                    }
                });
            }
        });
        setContentView(layout);
    }

    /**
     * Sets the text and click listener, appends the button to the end of the layout and returns it
     * so the caller can keep a reference.
     */
    private Button addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WanApi is told after the activity's own resume has finished.
        WanApi.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        WanApi.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, so WanApi sees the activity already torn down.
        WanApi.onDestroy();
    }
}
