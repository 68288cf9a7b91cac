/*
 * Shows the phone number bound to the current user, masked by StringUtils.asteriskMobile, with a
 * tip the user can dismiss. The reset button opens VerifyOldMobileActivity for a result. When that
 * flow reports result code 10000, this screen passes the same code to its own caller and closes.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;

/**
 * 已绑定手机号
 */
public class SettedMobileActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    TextView mobileTextView;
    Button resetButton;
    ImageButton closeTipViewButton;
    View tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_setted_mobile"));

        // 关闭按钮
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        //重新绑定
        resetButton = ResourceUtils.findView(this, "resetButton");
        resetButton.setOnClickListener(this);

        //手机号
        mobileTextView = ResourceUtils.findView(this, "mobileTextView");

        //关闭提示
        closeTipViewButton = ResourceUtils.findView(this, "closeTipViewButton");
        closeTipViewButton.setOnClickListener(this);

        //提示
        tipView = ResourceUtils.findView(this, "tipView");

        User user = UserManager.getInstance().getUser();
        mobileTextView.setText("已绑定手机号：" + StringUtils.asteriskMobile(user.getMobile()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == backButton.getId()) {
            finish();
        } else if (id == resetButton.getId()) {
            onResetButtonClicked(view);
        } else if (id == closeTipViewButton.getId()) {
            // GONE removes the tip from the layout, so the space it took goes back to the rest of
            // the screen.
            tipView.setVisibility(View.GONE);
        }
    }

    private void onResetButtonClicked(View view) {
        Intent intent = new Intent(this, VerifyOldMobileActivity.class);
        // Request code 10000 pairs with the check in onActivityResult below.
        startActivityForResult(intent, 10000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other pair, such as the user backing out of the child screen, leaves this screen
        // open showing the number read in onCreate.
        if (requestCode == 10000 && resultCode == 10000) {
            // Forwards the success code so the screen that opened this one also learns that
            // rebinding finished.
            setResult(10000);
            finish();
        }
    }
}
