/*
 * Real-name verification screen that reads the cached User from UserManager to choose between two
 * layouts. An unverified user gets input fields and a submit button, while a verified user sees
 * masked name and ID number and no inputs. Submit checks the fields locally, including an ID card
 * check, then sends them through UserManager with a loading dialog shown. A successful response
 * updates the cached User in memory and closes the screen, so the next opening shows the verified
 * state.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class IdentityAuthenticationActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    Button submitButton;
    EditText realNameEditText;
    EditText idNumberEditText;
    TextView tipTextView;
    TextView realNameTextView;
    TextView idNumberTextView;
    ImageButton closeTipViewButton;
    /**
     * Tip banner that the close button hides; it is not shown again while this screen is open.
     */
    View tipView;

    String realName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_identity_authentication"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");
        tipTextView = ResourceUtils.findView(this, "tipTextView");
        realNameTextView = ResourceUtils.findView(this, "realNameTextView");
        idNumberTextView = ResourceUtils.findView(this, "idNumberTextView");
        closeTipViewButton = ResourceUtils.findView(this, "closeTipViewButton");
        closeTipViewButton.setOnClickListener(this);
        tipView = ResourceUtils.findView(this, "tipView");

        User user = UserManager.getInstance().getUser();
        // Only the value 0 counts as unverified; any other value takes the verified layout.
        if (user.getIdentityAuthentication() == 0) {
            tipTextView.setText("您还未实名认证");
            realNameTextView.setVisibility(View.GONE);
            idNumberTextView.setVisibility(View.GONE);
            realNameEditText.setVisibility(View.VISIBLE);
            idNumberEditText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setText("您已实名认证");
            // Name and ID number are shown only in masked form from StringUtils, never in full.
            realNameTextView.setText(StringUtils.asteriskName(user.getRealName()));
            idNumberTextView.setText(StringUtils.asteriskIDNumber(user.getIdNumber()));
            realNameTextView.setVisibility(View.VISIBLE);
            idNumberTextView.setVisibility(View.VISIBLE);
            realNameEditText.setVisibility(View.GONE);
            idNumberEditText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            this.finish();
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(view);
        } else if (id == closeTipViewButton.getId()) {
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in order and stop at the first failure: empty name, then empty ID number,
     * then IDCard.IDCardValidate, so an invalid ID is reported only once both fields are filled.
     */
    private void onSubmitButtonClicked(View view) {
        // Both values are trimmed before checking and sending, and they are final so the callback
        // can store exactly what was submitted.
        final String realName = realNameEditText.getText().toString().trim();
        final String idNumber = idNumberEditText.getText().toString().trim();
        if (realName.length() == 0) {
            Toaster.show(this, "请输入真实姓名");
            return;
        }
        if (idNumber.length() == 0) {
            Toaster.show(this, "请输入身份证号");
            return;
        }
        if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
            return;
        }
        LoadingDialog.show(this);
        UserManager.getInstance().identityAuth(realName, idNumber).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NetData>() {
            @Override public void onSubscribe(Disposable d) { }
            @Override
            public void onNext(NetData netData) {
                // A response can arrive without error and still report failure through isSuccess,
                // in which case the server message is shown and the user may edit and resubmit.
                if (netData.isSuccess()) {
                    Toaster.show(IdentityAuthenticationActivity.this, "实名认证成功");
                    // The cached User is updated locally rather than fetched again, and the flag
                    // is set to 1 so it no longer reads as unverified.
                    User user = UserManager.getInstance().getUser();
                    user.setRealName(realName);
                    user.setIdNumber(idNumber);
                    user.setIdentityAuthentication(1);
                    IdentityAuthenticationActivity.this.finish();
                } else {
                    Toaster.show(IdentityAuthenticationActivity.this, netData.getMsg());
                }
            }
            @Override
            public void onError(Throwable e) {
                // The loading dialog is hidden in onError and onComplete, which covers both
                // success and server-reported failure.
                LoadingDialog.hide();
                Toaster.show(IdentityAuthenticationActivity.this, e.getMessage());
            }
            @Override
            public void onComplete() {
                LoadingDialog.hide();
            }
        });
    }
}
