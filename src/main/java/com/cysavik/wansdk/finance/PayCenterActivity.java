/*
 * Shows a checkout screen for one order described by Intent extras, lets the user pick Alipay,
 * WeChat, 玩币 balance or a 玩币卡 card, runs that payment and reports the outcome to
 * WanApi.onPayListener. onCreate reads the order, computes the total and starts async loads of the
 * balance and the card list. onClick and the card list keep the four checkboxes mutually
 * exclusive, and onPayButtonClick picks a pay path from them. The Alipay and WeChat paths first
 * create a server order whose id is stored in financeManager, and after the external step
 * checkOrder reads that id back to ask the server whether it was paid. The balance and card paths
 * report success from their own request's completion.
 */
package com.cysavik.wansdk.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.mine.ConfirmDialog;
import com.cysavik.wansdk.mine.SetMobileActivity;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so a single onClick serves the close, pay and install
 * buttons and the four method checkboxes by comparing view ids.
 */
public class PayCenterActivity extends Activity implements View.OnClickListener {

    /**
     * Message.what tag set by the Alipay worker thread; mHandler ignores messages with any other
     * tag.
     */
    private static final int SDK_PAY_FLAG = 10000;

    ImageButton closeButton;
    Button payButton;

    /**
     * The four method checkboxes act as a radio group kept by hand: each handler in onClick, and
     * the card list click, checks one and clears the other three.
     */
    CheckBox wanCoinCheckBox;
    TextView wanbiTextView;
    CheckBox alipayCheckBox;
    CheckBox wechatCheckBox;
    CheckBox wanCardCheckBox;
    TextView productTextView;
    TextView totalPriceTextView;
    TextView paidTextView;
    TextView usernameTextView;
    TextView serviceQQTextView;
    /**
     * Label whose text is switched to name the currently selected method.
     */
    TextView wanCoinTitleTextView;
    TextView wanCardCountTextView;
    Button installButton;
    ListView wanCardListView;
    ScrollView scrollView;


    private WanCardAdapter wanCardAdapter;
    /**
     * Backing list shared with wanCardAdapter; getAvailableWanCard refills it in place with clear
     * and addAll so the adapter keeps the same list instance.
     */
    private List<WanCard> listOfWanCards = new ArrayList<>();

    private String outTradeNo;
    private String name;
    /**
     * price and num come from the Intent and default to 0 when absent, which makes paid 0.
     */
    private long price;
    private long num;
    private String serverId;
    private HashMap<String, Object> extra;
    /**
     * Order total in hundredths of the displayed unit: price 600 and num 2 give 1200, shown as
     * 12.00.
     */
    private long paid;
    /**
     * 玩币 balance in the same hundredths as paid; compared with paid in onPayButtonClick.
     */
    private long balance;
    /**
     * Card charged by payByWanCard; set to the first card when the list loads and to whichever row
     * is tapped, and null until a non-empty list arrives.
     */
    private WanCard selectWanCard;
    /**
     * Shared singleton that also holds the pay result and order id between the pay request and
     * checkOrder.
     */
    private FinanceManager financeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and views are looked up by resource name through ResourceUtils, so renaming an id
        // in the layout breaks these lookups at run time.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_pay_center"));

        totalPriceTextView = ResourceUtils.findView(this, "totalPriceTextView");
        paidTextView = ResourceUtils.findView(this, "paidTextView");

        alipayCheckBox = ResourceUtils.findView(this, "alipayCheckBox");
        alipayCheckBox.setOnClickListener(this);
        //默认选择支付宝
        alipayCheckBox.setChecked(true);

        wechatCheckBox = ResourceUtils.findView(this, "wechatCheckBox");
        wechatCheckBox.setOnClickListener(this);

        wanCardCheckBox = ResourceUtils.findView(this, "wanCardCheckBox");
        wanCardCheckBox.setOnClickListener(this);

        wanCoinCheckBox = ResourceUtils.findView(this, "wanCoinCheckBox");
        wanCoinCheckBox.setOnClickListener(this);

        closeButton = ResourceUtils.findView(this, "closeButton");
        closeButton.setOnClickListener(this);

        payButton = ResourceUtils.findView(this, "payButton");
        payButton.setOnClickListener(this);

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        serviceQQTextView = ResourceUtils.findView(this, "serviceQQTextView");
        productTextView = ResourceUtils.findView(this, "productTextView");
        wanCardCountTextView = ResourceUtils.findView(this, "wanCardCountTextView");
        wanCoinTitleTextView = ResourceUtils.findView(this, "wanCoinTitleTextView");
        wanbiTextView = ResourceUtils.findView(this, "wanbiTextView");
        wanCardListView = ResourceUtils.findView(this, "wanCardListView");

        installButton = ResourceUtils.findView(this, "installButton");
        installButton.setOnClickListener(this);

        scrollView = ResourceUtils.findView(this, "scrollView");

        // Matches the Alipay checkbox checked by default above.
        wanCoinTitleTextView.setText("支付宝：");

        serviceQQTextView.setText(UserProfile.getInstance().getCustomerServiceQQ());

        User user = UserManager.getInstance().getUser();
        String username;
        // Tourists see a guest label instead of name and id; the cached user is dereferenced here
        // without a null check.
        if (user.isTourist()) {
            username = "游客";
        } else {
            username = "账号：" + user.getDisplayName() + "  ID：" + user.getUserId();
        }
        usernameTextView.setText(username);

        // Used by onPayButtonClick to decide whether 玩币 covers the order. getBalance() refreshes
        // it and the displayed text from the server.
        balance = user.getBalance();

        DecimalFormat df = new DecimalFormat("0.00");
        // Hundredths to display units with two decimals: 12345 becomes 123.45.
        String balanceString = df.format(((double) balance) / 100);
        wanbiTextView.setText(balanceString);

        Intent intent = getIntent();
        outTradeNo = intent.getStringExtra("out_trade_no");
        name = intent.getStringExtra("name");
        price = intent.getLongExtra("price", 0);
        num = intent.getLongExtra("num", 0);
        serverId = intent.getStringExtra("server_id");

        // extra is set only when the bundle exists; otherwise it stays null and is passed as null
        // to every pay call.
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            extra = (HashMap<String, Object>) bundle.getSerializable("extra");
        }

        // Computed before the card load because getAvailableWanCard sends paid to the server.
        paid = price * num;

        productTextView.setText("（购买商品：" + name + "）");

        balanceString = df.format(((double) paid) / 100);
        totalPriceTextView.setText(balanceString);
        paidTextView.setText("-￥" + balanceString);

        financeManager = FinanceManager.getInstance();

        // Must run before getAvailableWanCard and before any click, because both the load callback
        // and onClick use wanCardAdapter, which is created here.
        initListView();
        // Both loads are asynchronous and deliver on the main thread later, so until they finish
        // balance holds the cached value and the card list is empty.
        getBalance();
        getAvailableWanCard();

    }

    private void initListView() {

        wanCardAdapter = new WanCardAdapter(this, listOfWanCards);
        wanCardListView.setAdapter(wanCardAdapter);
        wanCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a card both selects it and switches the method to 玩币卡, clearing the
                // other three checkboxes.
                selectWanCard = listOfWanCards.get(position);
                wanCardAdapter.setSelectedIndex(position);
                wanCardAdapter.notifyDataSetChanged();

                alipayCheckBox.setChecked(false);
                wechatCheckBox.setChecked(false);
                wanCoinCheckBox.setChecked(false);
                wanCardCheckBox.setChecked(true);
                wanCoinTitleTextView.setText("玩币卡：");
            }

        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // Closing finishes the screen and reports a cancel; the listener is a static field on
        // WanApi and may be null.
        if (id == closeButton.getId()) {
            finish();
            if (WanApi.onPayListener != null) {
                WanApi.onPayListener.onPayCancel();
            }
        } else if (id == payButton.getId()) {
            onPayButtonClick();
        } else if (id == alipayCheckBox.getId()) {
            alipayCheckBox.setChecked(true);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(false);
            // Index -1 removes the row highlight only; selectWanCard keeps its value.
            wanCardAdapter.setSelectedIndex(-1);
            wanCardAdapter.notifyDataSetChanged();
            wanCoinTitleTextView.setText("支付宝：");
        } else if (id == wechatCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(true);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(false);
            wanCardAdapter.setSelectedIndex(-1);
            wanCardAdapter.notifyDataSetChanged();
            wanCoinTitleTextView.setText("微信：");
        } else if (id == wanCoinCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(true);
            wanCardCheckBox.setChecked(false);
            wanCardAdapter.setSelectedIndex(-1);
            wanCardAdapter.notifyDataSetChanged();
            wanCoinTitleTextView.setText("玩币：");
        } else if (id == wanCardCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(true);
            // Highlights the first row whenever the card method is chosen this way.
            wanCardAdapter.setSelectedIndex(0);
            wanCardAdapter.notifyDataSetChanged();
            wanCoinTitleTextView.setText("玩币卡：");
        } else if (id == installButton.getId()) {
            // Opens ConfirmDialog for result with request 20000; onActivityResult installs the app
            // when it comes back with result 20001.
            Intent intent = new Intent(this, ConfirmDialog.class);
            intent.putExtra("msg", "请先安装一起玩吧APP");
            intent.putExtra("confirm", "马上安装");
            intent.putExtra("title", "安装");
            startActivityForResult(intent, 20000);
        }
    }

    /**
     * Branch order decides the path. With 玩币 checked, balance 500 and paid 1200 give the top-up
     * dialog; balance 1500 with a bound mobile gives confirm type 1; without a mobile the
     * set-mobile dialog type 1. The last three branches run when none of Alipay, WeChat or 玩币 is
     * checked: no cards or no selection shows a toast, otherwise the same mobile split with type
     * 2. Returns early with a toast when no user is logged in.
     */
    public void onPayButtonClick() {

        if (!UserManager.getInstance().isLogined()) {
            Toaster.show(this, "用户没有登录");
            return;
        }

        User user = UserManager.getInstance().getUser();

        if (alipayCheckBox.isChecked()) {
            payByAlipay();
        } else if (wechatCheckBox.isChecked()) {
            payByWechat();
        } else if (wanCoinCheckBox.isChecked() && balance < paid) {
            showConfirmDialog(0, "去充值", "玩币余额不足，前去充值");
        } else if (wanCoinCheckBox.isChecked() && user.isMobileExist()) {
            // paid / 100 is long division, so 1250 is shown as 12.
            showConfirmDialog(1, "确认支付", "本次支付将消耗" + (paid / 100) + "玩币，确认支付");
        } else if (wanCoinCheckBox.isChecked()) {
            showGoToSetMobileDialog(1, "本次支付将消耗" + (paid / 100) + "玩币，确认支付");
        } else if (listOfWanCards.size() == 0 || selectWanCard == null) {
            Toaster.show(this, "没有玩币卡");
        } else if (user.isMobileExist()) {
            showConfirmDialog(2, "确认支付", "本次支付将扣除玩币卡余额" + (paid / 100) + "元，确认支付");
        } else {
            showGoToSetMobileDialog(2, "本次支付将扣除玩币卡余额" + (paid / 100) + "元，确认支付");
        }

    }

    /**
     * 0 -> go to wan coin top up
     * 1 -> pay by wan coin
     * 2 -> pay by wan card
     */
    private void showConfirmDialog(final int type, String positiveButtonTitle, String message) {
        // type selects the positive action: 0 opens top-up, 1 pays from 玩币, 2 pays with the
        // selected card; the negative button only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case 0:
                        Intent intent = new Intent(PayCenterActivity.this, WanCoinTopUpActivity.class);
                        // Top-up comes back through onActivityResult with request 10001, where
                        // result 10001 refreshes the balance.
                        startActivityForResult(intent, 10001);//前去充值
                        break;
                    case 1:
                        payByWanCoin();
                        break;
                    case 2:
                        payByWanCard();
                        break;
                }
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The message is used as the title; the dialog has no body text.
        builder.setTitle(message);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 1 -> pay by wan coin
     * 2 -> pay by wan card
     */
    private void showGoToSetMobileDialog(final int type, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Lets the user pay without binding a mobile number.
        builder.setPositiveButton("确认支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case 1:
                        payByWanCoin();
                        break;
                    case 2:
                        payByWanCard();
                        break;
                }
            }
        });

        // Leaves for SetMobileActivity and finishes this screen without paying and without calling
        // the pay listener.
        builder.setNegativeButton("前去绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PayCenterActivity.this, SetMobileActivity.class);
                startActivity(intent);
                PayCenterActivity.this.finish();
            }
        });

        builder.setTitle(title);
        builder.setMessage("亲，您即将产生付费行为，建议绑定手机号确保账号安全哦");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Built in a field initializer, so it is bound to the main thread's looper and handleMessage
     * may touch views and start checkOrder.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Wraps the result map produced by PayTask.payV2 in toAlipay.
                    AlipayResult alipayResult = new AlipayResult((Map<String, String>) msg.obj);
                    String resultStatus = alipayResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A success status is not reported directly; checkOrder first asks the
                        // server whether the order was paid.
                        checkOrder();
                    } else {
                        Toaster.show(PayCenterActivity.this, "支付失败");

                        if (WanApi.onPayListener != null) {
                            // No throwable exists on this path, so a new Error stands in as the
                            // cause.
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), new Error());
                        }
                    }
                    break;
                }
            }
        }
    };

    private void showPaySuccessDialog() {
        // Confirming the success dialog finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PayCenterActivity.this.finish();
            }
        });

        builder.setTitle("支付成功");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void toAlipay(final String orderInfo) {

        // PayTask blocks, so it runs off the main thread and reports back through mHandler
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayCenterActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                // Hands the result map to mHandler, which runs the result handling on the main
                // thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * Creates the server order with method code 4. On success it stores order_id in
     * financeManager, which checkOrder reads later, and passes alipay_str to toAlipay. A response
     * with isSuccess false only shows its message, with no listener callback. The loading dialog
     * is hidden in onComplete or onError.
     */
    private void payByAlipay() {

        LoadingDialog.show(PayCenterActivity.this);
        financeManager.pay(outTradeNo, name, price, num, paid, serverId, extra, 4)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            // Order string handed unchanged to the Alipay SDK.
                            String payStr = netData.getString("alipay_str");
                            financeManager.setPayResultOrderId(netData.getString("order_id"));
                            toAlipay(payStr);
                        } else {
                            Toaster.show(PayCenterActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                    }
                });

    }


    /**
     * Opens the pay url in WebActivity in WeChat mode with request 10001; a result of 20001 leads
     * to checkOrder in onActivityResult.
     */
    private void toWechat(String url) {
        // Reset before each launch so WebActivity starts this payment with the flag cleared.
        WebActivity.isWechatOpened = false;
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "微信支付");
        intent.putExtra("url", url);
        intent.putExtra("wechat", true);
        startActivityForResult(intent, 10001);
    }

    /**
     * Same flow as payByAlipay with method code 5, reading url instead of alipay_str; server-side
     * failures also only show a toast.
     */
    private void payByWechat() {

        LoadingDialog.show(PayCenterActivity.this);
        financeManager.pay(outTradeNo, name, price, num, paid, serverId, extra, 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            financeManager.setPayResultOrderId(netData.getString("order_id"));
                            String url = netData.getString("url");
                            toWechat(url);

                        } else {
                            Toaster.show(PayCenterActivity.this, netData.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();
                    }
                });

    }


    /**
     * The response body is ignored; success is taken from onComplete, which RxJava calls only when
     * no onError occurred.
     */
    private void payByWanCoin() {

        LoadingDialog.show(PayCenterActivity.this);
        financeManager.payByWanCoin(outTradeNo, name, price, num, paid, serverId, extra)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();

                        User user = UserManager.getInstance().getUser();
                        // Lowers the cached balance locally instead of fetching it again: balance
                        // 1500 and paid 1200 leave 300.
                        user.minusBalance(paid);

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPaySuccess(financeManager.getPayResult());
                        }

                        showPaySuccessDialog();
                    }
                });

    }

    /**
     * selectWanCard is non-null here because onPayButtonClick only offers this path after checking
     * it; unlike payByWanCoin no local balance changes.
     */
    private void payByWanCard() {

        LoadingDialog.show(PayCenterActivity.this);
        financeManager.payByWanCard(outTradeNo, name, price, num, paid, selectWanCard.getId(), serverId, extra)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        LoadingDialog.hide();

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPaySuccess(financeManager.getPayResult());
                        }

                        showPaySuccessDialog();
                    }
                });

    }

    /**
     * Updates balance and wanbiTextView. Errors are shown as a toast and nothing else changes.
     */
    private void getBalance() {

        // The remote user is fetched on the io scheduler and applied on the main thread, since
        // onNext updates a view.
        UserManager.getInstance()
                .getRemoteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(User user) {
                        // Also replaces the balance that onPayButtonClick compares against paid.
                        balance = user.getBalance();
                        DecimalFormat df = new DecimalFormat("0.00");
                        String balanceString = df.format(((double) user.getBalance()) / 100);
                        wanbiTextView.setText(balanceString);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(PayCenterActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends the order total paid and replaces the card list with what the server returns; errors
     * only show a toast and leave the list as it was.
     */
    private void getAvailableWanCard() {

        financeManager.getAvailableWanCard(paid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<WanCard>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<WanCard> list) {
                        listOfWanCards.clear();
                        listOfWanCards.addAll(list);
                        // Preselects the first card; an empty result leaves selectWanCard
                        // unchanged, which is null on the first load.
                        if (listOfWanCards.size() > 0) {
                            selectWanCard = listOfWanCards.get(0);
                        }
                        wanCardCountTextView.setText(listOfWanCards.size() + " 张可用");

                        // The list sits inside a ScrollView, so its height is set to fit every row
                        // before the adapter is notified.
                        setListViewHeightBasedOnItems(wanCardListView);

                        wanCardAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(PayCenterActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sets the ListView height to the sum of all row and divider heights so it shows every row
     * instead of scrolling inside the ScrollView. Three rows of 120 px with a 2 px divider give
     * 360 + 2 × 2 = 364. Returns false and changes nothing when the list has no adapter.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as convertView makes the adapter build a fresh row for each
                // measurement.
                View item = listAdapter.getView(itemPos, null, listView);
                // measure(0, 0) uses UNSPECIFIED in both dimensions, so each row reports its
                // natural height.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            // Scrolls back to the top after the resize.
            scrollView.smoothScrollTo(0, 0);

            return true;

        } else {
            return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10001 is the WebActivity started by toWechat or the WanCoinTopUpActivity started
        // by showConfirmDialog. Result 10001 only refreshes the balance, while result 20001 triggers order verification. Other codes are ignored.
        if (requestCode == 10001 && resultCode == 10001) {
            getBalance();
            return;
        }

        if (requestCode == 10001 && resultCode == 20001) {//微信支付返回通知
            checkOrder();
            return;
        }

        // Result 20001 from the install ConfirmDialog started in onClick installs the app.
        if (requestCode == 20000 && resultCode == 20001) {
            SystemUtils.installYqwbApp(this);
            return;
        }
    }

    /**
     * Asks the server about the order id stored by payByAlipay or payByWechat. A value of 0 from
     * getIntFromObject counts as unpaid and reports failure; any other value reports success and
     * shows the success dialog. A network error also reports failure, and the loading dialog is
     * hidden in onComplete or onError.
     */
    private void checkOrder() {

            LoadingDialog.show(this);

            // If neither payByAlipay nor payByWechat stored an order id, whatever getPayResult
            // holds is sent.
            String orderId = financeManager.getPayResult().getOrderId();
            HashMap<String, Object> params = new HashMap<>();
            params.put("order_id", orderId);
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
                            if (netData.getIntFromObject() == 0) {
                                Toaster.show(PayCenterActivity.this, "未支付");
                                if (WanApi.onPayListener != null) {
                                    WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), new Error());
                                }
                            } else {
                                if (WanApi.onPayListener != null) {
                                    WanApi.onPayListener.onPaySuccess(financeManager.getPayResult(true));
                                }
                                showPaySuccessDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.hide();
                            Toaster.show(PayCenterActivity.this, e.getMessage());

                            if (WanApi.onPayListener != null) {
                                WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), e);
                            }
                        }

                        @Override
                        public void onComplete() {
                            LoadingDialog.hide();
                        }
                    });
    }
}
