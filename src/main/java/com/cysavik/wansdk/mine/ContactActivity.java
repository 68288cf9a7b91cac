/*
 * Shows the customer service phone number and QQ contact held by the UserProfile singleton, with a
 * back button that closes the screen. The values are read once in onCreate and are not refreshed
 * while the screen stays open.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.ResourceUtils;

public class ContactActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    TextView telTextView;
    TextView qqTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_contact"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        telTextView = ResourceUtils.findView(this, "telTextView");
        qqTextView = ResourceUtils.findView(this, "qqTextView");

        // Whatever the profile holds at creation time is shown, including empty values if it has
        // not been filled yet.
        UserProfile userProfile = UserProfile.getInstance();
        telTextView.setText(userProfile.getCustomerServiceTel());
        qqTextView.setText(userProfile.getCustomerServiceQQ());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            this.finish();
        }
    }
}
