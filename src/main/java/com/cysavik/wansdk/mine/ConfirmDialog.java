/*
 * A confirm/cancel screen, run as an Activity, that shows a title, a message and an optional
 * confirm label taken from the launching Intent's extras. Its only output is the result code,
 * 20000 for cancel or 20001 for confirm, which the caller reads when the screen finishes.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;

public class ConfirmDialog extends Activity implements View.OnClickListener {

    Button confirmButton;
    Button cancelButton;
    TextView titleTextView;
    TextView msgTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_dialog_confirm"));

        confirmButton = ResourceUtils.findView(this, "confirmButton");
        confirmButton.setOnClickListener(this);
        cancelButton = ResourceUtils.findView(this, "cancelButton");
        cancelButton.setOnClickListener(this);
        titleTextView = ResourceUtils.findView(this, "titleTextView");
        msgTextView = ResourceUtils.findView(this, "msgTextView");

        Intent intent = getIntent();
        titleTextView.setText(intent.getStringExtra("title"));
        msgTextView.setText(intent.getStringExtra("msg"));
        // When the "confirm" extra is null or empty, the button keeps the label from the layout.
        String confirm = intent.getStringExtra("confirm");
        if (!TextUtils.isEmpty(confirm)) {
            confirmButton.setText(confirm);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by comparing ids against the held buttons, so both fields must be set
        // in onCreate before any click arrives.
        int id = v.getId();
        if (id == cancelButton.getId()) {
            setResult(20000);
            finish();
        } else if (id == confirmButton.getId()) {
            setResult(20001);
            finish();
        }
    }
}
