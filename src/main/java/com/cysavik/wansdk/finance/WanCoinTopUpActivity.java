/*
 * Lets the signed-in user buy coins by picking a preset amount or typing one, then paying with
 * Alipay or WeChat. The chosen amount is kept in currentCoin, which selectButton and the text
 * watcher update, and both payment paths send it as "paid" to sdk/order/buy_coin. On the Alipay
 * path, the returned order string is paid on a worker thread, and the result comes back to the
 * main thread through mHandler. On the WeChat path, the returned url opens in WebActivity; when
 * that activity returns, onActivityResult asks sdk/order/check_order about the stored
 * topUpOrderId. Each confirmed payment calls getBalance, which fetches the user again and redraws
 * the balance.
 */
package com.cysavik.wansdk.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class WanCoinTopUpActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    Button payButton;
    /**
     * Preset amount buttons; onClick maps each one to its fixed value through selectButton.
     */
    Button coinsButton_10, coinsButton_20, coinsButton_50, coinsButton_100, coinsButton_200, coinsButton_500;
    /**
     * The preset button that is currently highlighted. It is set to coinsButton_10 in onCreate
     * before the user can type, because the text watcher dereferences it.
     */
    Button selectedButton;
    EditText otherCoinsEditText;
    TextView usernameTextView, balanceTextView, serviceQQTextView, paidTextView;
    RadioGroup payMethodRadioGroup;
    RadioButton alipayRadioButton, wechatRadioButton;

    /**
     * Amount sent as "paid". It starts at 10 and is overwritten by a preset click or by non-empty
     * typed text. Emptying the field keeps the last typed value until a preset is pressed.
     */
    int currentCoin;

    /**
     * Set only when the WeChat order request succeeds, and read by onActivityResult for the status
     * check; stays null if that request never succeeded.
     */
    String topUpOrderId;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: { // 此Handler执行在主线程, 表示支付宝支付结果
                    @SuppressWarnings("unchecked")
                    AlipayResult alipayResult = new AlipayResult((Map<String, String>) msg.obj);
                    String resultStatus = alipayResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toaster.show(WanCoinTopUpActivity.this, "支付成功");
                        // Refreshes the displayed balance from the server after Alipay reports
                        // success.
                        getBalance();
                    } else {
                        Toaster.show(WanCoinTopUpActivity.this, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_wan_coin_top_up"));

        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars; bars that the user swipes in
        // hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        payButton = ResourceUtils.findView(this, "payButton");
        payButton.setOnClickListener(this);

        coinsButton_10 = ResourceUtils.findView(this, "coinsButton_10");
        coinsButton_10.setOnClickListener(this);
        // Starts highlighted so that it matches selectedButton and currentCoin = 10, which are set
        // further down.
        coinsButton_10.setSelected(true);

        coinsButton_20 = ResourceUtils.findView(this, "coinsButton_20");
        coinsButton_20.setOnClickListener(this);

        coinsButton_50 = ResourceUtils.findView(this, "coinsButton_50");
        coinsButton_50.setOnClickListener(this);

        coinsButton_100 = ResourceUtils.findView(this, "coinsButton_100");
        coinsButton_100.setOnClickListener(this);

        coinsButton_200 = ResourceUtils.findView(this, "coinsButton_200");
        coinsButton_200.setOnClickListener(this);

        coinsButton_500 = ResourceUtils.findView(this, "coinsButton_500");
        coinsButton_500.setOnClickListener(this);

        otherCoinsEditText = ResourceUtils.findView(this, "otherCoinsEditText");
        otherCoinsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // s is the text before the edit, so the preset button is deselected when the
                // field holds text after it.
                if(s.length() - count + after > 0) {
                    // Example: typing "5" into an empty field gives 0 - 0 + 1 = 1, so the
                    // highlight is cleared. Deleting that "5" gives 1 - 1 + 0 = 0, so nothing is
                    // re-highlighted until a preset is pressed.
                    selectedButton.setSelected(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: text "25" shows "25.00" and sets currentCoin to 25. When the field is
                // empty, both the label and currentCoin stay unchanged.
                if(s.length() > 0) {
                    paidTextView.setText(s + ".00");
                    currentCoin = Integer.parseInt(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        balanceTextView = ResourceUtils.findView(this, "balanceTextView");
        serviceQQTextView = ResourceUtils.findView(this, "serviceQQTextView");
        paidTextView = ResourceUtils.findView(this, "paidTextView");

        User user = UserManager.getInstance().getUser();
        usernameTextView.setText(user.getDisplayName());
        serviceQQTextView.setText(UserProfile.getInstance().getCustomerServiceQQ());
        DecimalFormat df = new DecimalFormat("0.00");
        // Balance is held in hundredths; for example, 1234 is formatted as "12.34".
        String strBalance = df.format(user.getBalance() / 100.);
        balanceTextView.setText(strBalance);

        payMethodRadioGroup = ResourceUtils.findView(this, "payMethodRadioGroup");
        alipayRadioButton = ResourceUtils.findView(this, "alipayRadioButton");
        wechatRadioButton = ResourceUtils.findView(this, "wechatRadioButton");

        // These two lines must agree with the button highlighted earlier, so the screen opens with
        // 10 selected and priced.
        selectedButton = coinsButton_10;

        currentCoin = 10;

        // Replaces the locally cached balance shown above with the server's figure.
        getBalance();

        // Result code set up front, so the caller receives 10001 however this screen is closed.
        setResult(10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 20001 is the one toWechat launches WebActivity with; the result code must
        // also be 20001 before the order is checked.
        if(requestCode == 20001 && resultCode == 20001) {

            HashMap<String, Object> params = new HashMap<>();
            // Order id stored by payByWechat before WebActivity was opened.
            params.put("order_id", topUpOrderId);

            OneHttpClient.getInstance()
                    .request(params, "sdk/order/check_order")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NetData>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(NetData netData) {

                            if(!netData.isSuccess()) {
                                Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                                return;
                            }

                            int isPaid = netData.getIntFromObject();
                            // The server reports the order as paid only with 1; any other value is
                            // shown as unpaid.
                            if(isPaid == 1) {
                                Toaster.show(WanCoinTopUpActivity.this, "支付成功");
                                getBalance();
                            } else {
                                Toaster.show(WanCoinTopUpActivity.this, "未支付");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by comparing ids with the fields found in onCreate; an unmatched id
        // does nothing.
        int id = v.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == coinsButton_10.getId()) {
            selectButton(coinsButton_10, 10);
        } else if (id == coinsButton_20.getId()) {
            selectButton(coinsButton_20, 20);
        } else if (id == coinsButton_50.getId()) {
            selectButton(coinsButton_50, 50);
        } else if (id == coinsButton_100.getId()) {
            selectButton(coinsButton_100, 100);
        } else if (id == coinsButton_200.getId()) {
            selectButton(coinsButton_200, 200);
        } else if (id == coinsButton_500.getId()) {
            selectButton(coinsButton_500, 500);
        } else if (id == payButton.getId()) {
            pay();
        }
    }

    /**
     * Sets the amount, empties the typed field, and moves the highlight. Pressing the
     * already-selected button deselects and then reselects it, so it stays highlighted.
     */
    private void selectButton(Button button, int coin) {
        currentCoin = coin;
        otherCoinsEditText.setText("");
        selectedButton.setSelected(false);
        selectedButton = button;
        selectedButton.setSelected(true);
        paidTextView.setText(coin + ".00");
    }

    /**
     * Any checked id other than Alipay, including no selection, takes the WeChat path.
     */
    private void pay() {
        if(payMethodRadioGroup.getCheckedRadioButtonId() == alipayRadioButton.getId()) {
            payByAlipay();
        } else {
            payByWechat();
        }
    }

    /**
     * Uses the same endpoint as WeChat but reads "alipay_str". A failed response only shows its
     * message, and the loading dialog closes on complete or on error.
     */
    private void payByAlipay() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("paid", currentCoin);

        LoadingDialog.show(this);
        OneHttpClient.getInstance()
                .request(params, "sdk/order/buy_coin")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if(netData.isSuccess()) {
                            final String orderInfo = netData.getString("alipay_str");

                            // Starts the worker thread and returns at once, so onComplete hides
                            // the dialog while Alipay is still in progress.
                            toAlipay(orderInfo);
                        } else {
                            Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                    }
                });
    }

    /**
     * Reads "order_id" and "url" from the same buy_coin response; the actual payment happens
     * inside WebActivity.
     */
    private void payByWechat() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("paid", currentCoin);

        LoadingDialog.show(this);
        OneHttpClient.getInstance()
                .request(params, "sdk/order/buy_coin")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if(netData.isSuccess()) {
                            // Stored before the web page opens, so onActivityResult can query this
                            // order when the user comes back.
                            topUpOrderId = netData.getString("order_id");
                            final String url = netData.getString("url");

                            toWechat(url);
                        } else {
                            Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                    }
                });
    }

    /**
     * Message code that links toAlipay's result message to the case in mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    private void toAlipay(final String orderInfo) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(WanCoinTopUpActivity.this);
                // payV2 blocks until the user finishes in Alipay, which is why it runs off the
                // main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The handler belongs to the main thread, so the result is handled there rather
                // than on this worker thread.
                mHandler.sendMessage(msg);
            }
        };

        // 在子线程中调起支付宝支付，结果通过mHandler回到主线程
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void toWechat(String url) {

        WebActivity.isWechatOpened = false;

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "微信支付");
        intent.putExtra("url", url);
        intent.putExtra("wechat", true);
        // The request code here must match the check in onActivityResult.
        startActivityForResult(intent, 20001);
    }

    /**
     * Called on open and after each confirmed payment. Only the balance label changes, and a
     * failure shows the error message.
     */
    private void getBalance() {

        UserManager.getInstance().getRemoteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        // Same hundredths-to-decimal formatting as in onCreate.
                        String strBalance = df.format(user.getBalance() / 100.);
                        balanceTextView.setText(strBalance);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
}
