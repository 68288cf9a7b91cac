/*
 * Drives WanApi.pay through the pay centre, the coin top-up screen, the WeChat web page and
 * FinanceManager itself, against the local gateway server from SdkTest. Each test logs in a new
 * account, sets its balance or cards on the server and opens the pay centre through openPay. From
 * there it taps views, presses the latest AlertDialog and hands results back with returnResult.
 * PayTask.setNextResultStatus picks the Alipay status, and server.notifyPaid marks an order paid
 * before the SDK checks it.
 */
package com.cysavik.wansdk.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.OnPayListener;
import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.mine.ConfirmDialog;
import com.cysavik.wansdk.mine.SetMobileActivity;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.SignUpByTouristActivity;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.cysavik.wansdk.web.WebActivity;

import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pay centre and the coin top-up, from WanApi.pay, against the gateway stand-in. */
public class FinanceTest extends SdkTest {

    /**
     * One day after now in Unix seconds; used as the card expiry so each added card is still
     * valid.
     */
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 86400;

    private String user;
    /**
     * Only onPaySuccess sets this, so a non-null value shows that the success path ran.
     */
    private PayResult result;

    @Test
    public void coinsShortGoesToTopUpAndBackWithoutMobileToBindingThenConfirmedPayLowersTheBalance() {
        // The account has no mobile, so the negative button of the coin confirm dialog leads to
        // binding rather than cancelling.
        user = loginAsNewAccount("");
        server.setBalance(user, 1000);
        // 600 x 3 = 1800 against a balance of 1000 (shown as 10.00), so the coin check fails and
        // the top-up prompt appears.
        PayCenterActivity pay = openPay("c1", 600, 3);
        assertEquals("10.00", text(pay, "wanbiTextView"));
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        assertEquals("玩币余额不足，前去充值", title());
        press(AlertDialog.BUTTON_POSITIVE);
        WanCoinTopUpActivity topUp = next(WanCoinTopUpActivity.class);
        type(topUp, "otherCoinsEditText", "40");
        PayTask.setNextResultStatus("9000");
        // 10.00 plus the typed 40 gives the 50.00 awaited next; the order is marked paid before
        // the SDK checks it.
        server.notifyPaid(newOrder(topUp));
        waitFor(() -> "50.00".equals(text(topUp, "balanceTextView")));
        click(topUp, "backButton");
        returnResult(topUp, pay);
        assertEquals("50.00", text(pay, "wanbiTextView"));
        click(pay, "payButton");
        assertEquals("本次支付将消耗18玩币，确认支付", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        SetMobileActivity bind = next(SetMobileActivity.class);
        String mobile = uniqueMobile();
        type(bind, "mobileEditText", mobile);
        click(bind, "verificationCodeButton");
        waitFor(() -> server.smsCode(mobile) != null);
        type(bind, "verificationCodeEditText", server.smsCode(mobile));
        click(bind, "submitButton");
        waitFor(bind::isFinishing);

        // A mobile is bound now, so this dialog's negative button is the plain cancel and the
        // positive one pays.
        pay = openPay("c3", 600, 3);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        assertEquals("本次支付将消耗18玩币，确认支付", title());
        assertEquals("取消", button(AlertDialog.BUTTON_NEGATIVE));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> result != null);
        assertEquals("支付成功", title());
        assertEquals("c3", result.getOutTradeNo());
        assertTrue(result.getOrderId().startsWith("T"));
        assertEquals(UserManager.getInstance().getUser().getUserId(), result.getUid());
        // 5000 - 1800 = 3200 left on the server, shown as 32.00 by a new pay centre.
        assertEquals(3200, server.balance(user));
        assertEquals("32.00", text(openPay("c4", 600, 3), "wanbiTextView"));
    }

    @Test
    public void cardsListTheUsableOnesWithTheFirstPreselectedAndPayWithTheTappedOne() {
        user = loginAsNewAccount("");
        server.addCard(user, "卡A", 10000, 5000, FUTURE);
        server.addCard(user, "卡B", 10000, 8000, FUTURE);
        server.addCard(user, "小卡", 10000, 100, FUTURE);
        PayCenterActivity pay = openPay("k1", 600, 3);
        // Only cards holding at least the 1800 total count: the 5000 and 8000 cards do and the 100
        // card does not, which gives 2.
        assertEquals("2 张可用", text(pay, "wanCardCountTextView"));
        click(pay, "wanCardCheckBox");
        ListView list = view(pay, "wanCardListView");
        assertEquals("  卡A", cardBox(list, 0).getText().toString());
        assertTrue(cardBox(list, 0).isChecked());

        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(cardBox(list, 1).isChecked());
        assertFalse(cardBox(list, 0).isChecked());
        click(pay, "payButton");
        assertEquals("本次支付将扣除玩币卡余额18元，确认支付", title());
        // The account has no mobile, so the negative text differs from the cancel text seen once a
        // mobile is bound.
        assertEquals("前去绑定", button(AlertDialog.BUTTON_NEGATIVE));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> result != null);
        assertEquals("k1", result.getOutTradeNo());

        // Only the tapped card was charged: 8000 - 1800 leaves 62, and the first card still shows
        // 50, in whole units.
        list = view(openPay("k2", 600, 3), "wanCardListView");
        assertEquals("50", cardText(list, 0, "wanCardBalanceTextView"));
        assertEquals("62", cardText(list, 1, "wanCardBalanceTextView"));
    }

    @Test
    public void alipayUnpaidFailsAndPaidIsCheckedWithTheServer() {
        user = loginAsNewAccount("");
        PayCenterActivity pay = openPay("a1", 600, 1);
        // No 9000 status is set for this order, and the failure the listener gets still carries
        // the order id with isSuccess false.
        String order = newOrder(pay);
        waitFor(() -> events.contains("payFailure " + order + " false"));
        assertEquals("支付失败", toast());

        // With status 9000 set and the order marked paid on the server, success carries the
        // server's order id.
        PayTask.setNextResultStatus("9000");
        server.notifyPaid(newOrder(pay));
        waitFor(() -> result != null);
        assertEquals(server.lastOrderId(), result.getOrderId());
        assertEquals("a1", result.getOutTradeNo());
        assertTrue(result.isSuccess());
        assertEquals("支付成功", title());
    }

    @Test
    public void wechatPageReturningFromWechatChecksTheOrder() {
        user = loginAsNewAccount("");
        PayCenterActivity pay = openPay("w1", 600, 1);
        click(pay, "wechatCheckBox");
        click(pay, "payButton");
        ActivityController<WebActivity> page = openedPage();
        // The page URL ends with the server's order id, which ties the page to that order.
        assertTrue(page.get().getIntent().getStringExtra("url").endsWith(server.lastOrderId()));
        payInWechatAndComeBack(page, pay);
        // Coming back while the order is unpaid gives a failure with the order id and a not-paid
        // toast.
        waitFor(() -> events.contains("payFailure " + server.lastOrderId() + " false"));
        assertEquals("未支付", toast());

        click(pay, "payButton");
        page = openedPage();
        // The order is marked paid before the return, so the check made on return succeeds.
        server.notifyPaid(server.lastOrderId());
        payInWechatAndComeBack(page, pay);
        waitFor(() -> result != null);
        assertEquals(server.lastOrderId(), result.getOrderId());
    }

    @Test
    public void closeReportsCancel() {
        user = loginAsNewAccount("");
        PayCenterActivity pay = openPay("x1", 600, 1);
        click(pay, "closeButton");
        assertTrue(pay.isFinishing());
        // The cancel is the last event, after the login event from loginAsNewAccount.
        assertEquals("payCancel", events.get(events.size() - 1));
    }

    @Test
    public void aTouristIsSentToSignUp() {
        // the game may hand init its Application
        WanApi.init(RuntimeEnvironment.getApplication(), "1", null);
        idle();
        WanApi.login(loginListener());
        click(next(LoginActivity.class), "touristButton");
        next(LoginingActivity.class);
        waitFor(() -> UserManager.getInstance().getUser().isTourist());
        // The listener is null because the test only checks that a tourist is sent to sign-up and
        // not to the pay centre.
        WanApi.pay("t1", "钻石", 600, 1, "s1", null, null);
        next(SignUpByTouristActivity.class);
    }

    @Test
    public void installConfirmOpensTheDownloadPageOrTheInstalledApp() {
        user = loginAsNewAccount("");
        PayCenterActivity pay = openPay("i1", 600, 1);
        // The companion package is not installed yet, so confirm starts a view intent on the
        // download URL.
        assertEquals(SystemUtils.YQWB_DOWNLOAD_URL, install(pay, "confirmButton").getDataString());

        ComponentName main = new ComponentName(SystemUtils.YQWB_PACKAGE_NAME, "yqwb.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity gives the package manager a launch intent for the package.
        shadowOf(pay.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(pay.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertNull(install(pay, "cancelButton"));
        assertEquals(main, install(pay, "confirmButton").getComponent());
    }

    /** onPayButtonClick: the first checked method wins, and for coins the balance comes before the mobile. */
    @Test
    public void payButtonBranchOrder() {
        user = loginAsNewAccount(uniqueMobile());
        server.setBalance(user, 1000);
        // 1850 against a balance of 1000: the balance check fails even though a mobile is bound.
        PayCenterActivity pay = openPay("b1", 1850, 1);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        assertEquals("玩币余额不足，前去充值", title());
        click(pay, "wanCardCheckBox");
        click(pay, "payButton");
        // With no cards added, the card branch ends at a toast rather than a dialog.
        assertEquals("没有玩币卡", toast());

        server.setBalance(user, 2000);
        server.addCard(user, "卡", 5000, 5000, FUTURE);
        pay = openPay("b2", 1850, 1);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        // 2000 now covers 1850; the prompt shows 18, the amount in whole coins.
        assertEquals("本次支付将消耗18玩币，确认支付", title());
        assertEquals("取消", button(AlertDialog.BUTTON_NEGATIVE));
        click(pay, "wanCardCheckBox");
        click(pay, "payButton");
        assertEquals("本次支付将扣除玩币卡余额18元，确认支付", title());
        assertEquals("取消", button(AlertDialog.BUTTON_NEGATIVE));
        click(pay, "wechatCheckBox");
        click(pay, "payButton");
        // WeChat opens the web page with no confirm dialog.
        openedPage();

        // With the token cleared, the same tap ends at a not-logged-in toast.
        UserManager.getInstance().getUser().setToken(null);
        click(pay, "payButton");
        assertEquals("用户没有登录", toast());
    }

    /** The PayResult the game gets: filled from the coin/card answer, or built up for Alipay and WeChat. */
    @Test
    public void financeManagerPayResult() {
        user = loginAsNewAccount("");
        server.setBalance(user, 1000);
        FinanceManager finance = FinanceManager.getInstance();
        String uid = UserManager.getInstance().getUser().getUserId();
        assertTrue(finance.payByWanCoin("f1", "钻石", 300, 2, 600, "", null).toList().blockingGet().isEmpty());
        PayResult paid = finance.getPayResult();
        assertTrue(paid.isSuccess());
        assertEquals("f1", paid.getOutTradeNo());
        assertTrue(paid.getOrderId().startsWith("T"));
        assertEquals(uid, paid.getUid());

        // f1 has already spent part of the 1000 balance, so 600 more is refused; blockingGet on
        // the Completable returns that error.
        Throwable refused = finance.payByWanCoin("f2", "钻石", 600, 1, 600, "", null).ignoreElements().blockingGet();
        assertEquals("玩币余额不足", refused.getMessage());
        assertNull(finance.getPayResult().getOrderId());
        assertFalse(finance.getPayResult().isSuccess());

        // The order data comes back while the PayResult holds outTradeNo and uid but no order id
        // yet.
        NetData order = finance.pay("f3", "钻石", 600, 1, 600, "", null, 4).blockingFirst();
        PayResult pending = finance.getPayResult();
        assertEquals("f3", pending.getOutTradeNo());
        assertEquals(uid, pending.getUid());
        assertNull(pending.getOrderId());
        // After the order id is set, getPayResult(true) returns the same object, now marked
        // successful.
        finance.setPayResultOrderId(order.getString("order_id"));
        assertSame(pending, finance.getPayResult(true));
        assertTrue(pending.isSuccess());
        assertEquals(server.lastOrderId(), pending.getOrderId());
    }

    @Test
    public void topUpByAlipayWithATypedAmountAddsItToTheBalanceWhenPaid() {
        user = loginAsNewAccount("");
        // openTopUp sets the balance to 1000 and reaches top-up through a 100000 order that the
        // balance cannot cover.
        WanCoinTopUpActivity topUp = openTopUp(1000);
        click(topUp, "coinsButton_50");
        assertEquals("50.00", text(topUp, "paidTextView"));
        type(topUp, "otherCoinsEditText", "35");
        assertEquals("35.00", text(topUp, "paidTextView"));
        // This first order has no 9000 status and ends in a failure toast.
        newOrder(topUp);
        waitFor(() -> "支付失败".equals(toast()));

        PayTask.setNextResultStatus("9000");
        server.notifyPaid(newOrder(topUp));
        // 10.00 plus the typed 35 gives 45.00 once the paid order is checked.
        waitFor(() -> "45.00".equals(text(topUp, "balanceTextView")));
        assertEquals("支付成功", toast());
    }

    @Test
    public void topUpByWechatWithAPresetAmountChecksTheOrder() {
        user = loginAsNewAccount("");
        WanCoinTopUpActivity topUp = openTopUp(1000);
        click(topUp, "wechatRadioButton");
        click(topUp, "coinsButton_20");
        click(topUp, "payButton");
        payInWechatAndComeBack(openedPage(), topUp);
        waitFor(() -> "未支付".equals(toast()));

        click(topUp, "payButton");
        ActivityController<WebActivity> page = openedPage();
        server.notifyPaid(server.lastOrderId());
        payInWechatAndComeBack(page, topUp);
        // 10.00 plus the preset 20 gives 30.00.
        waitFor(() -> "30.00".equals(text(topUp, "balanceTextView")));
        assertEquals("支付成功", toast());
    }

    /** WanApi.pay, then waits until the pay centre has the server's balance and cards. */
    private PayCenterActivity openPay(String outTradeNo, long price, long num) {
        // Success is stored in result; failure and cancel go to events with the order id and
        // success flag.
        WanApi.pay(outTradeNo, "钻石", price, num, "s1", null, new OnPayListener() {
            @Override
            public void onPaySuccess(PayResult payResult) {
                result = payResult;
            }

            @Override
            public void onPayFailure(PayResult payResult, Throwable throwable) {
                events.add("payFailure " + payResult.getOrderId() + " " + payResult.isSuccess());
            }

            @Override
            public void onPayCancel() {
                events.add("payCancel");
            }
        });
        PayCenterActivity pay = next(PayCenterActivity.class);
        // Ready once the card count is filled and the balance shows the server value divided by
        // 100 with two decimals, e.g. 1000 as 10.00.
        waitFor(() -> !text(pay, "wanCardCountTextView").isEmpty()
                && text(pay, "wanbiTextView").equals(String.format("%.2f", server.balance(user) / 100.0)));
        return pay;
    }

    /** The top-up screen, as the pay centre's short-balance prompt opens it. */
    private WanCoinTopUpActivity openTopUp(long balance) {
        server.setBalance(user, balance);
        // 100000 exceeds the balance just set, so the coin check fails and the top-up prompt
        // follows.
        PayCenterActivity pay = openPay("u1", 100000, 1);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        press(AlertDialog.BUTTON_POSITIVE);
        WanCoinTopUpActivity topUp = next(WanCoinTopUpActivity.class);
        assertEquals("10.00", text(topUp, "paidTextView"));
        waitFor(() -> String.format("%.2f", balance / 100.0).equals(text(topUp, "balanceTextView")));
        return topUp;
    }

    /** Taps pay and waits, without running the main looper, for the server to make the order. */
    private static String newOrder(Activity screen) {
        // The main looper is not run here, so what the SDK posts to the main thread waits until
        // the caller's next waitFor, which lets the caller mark the order paid on the server
        // first.
        String before = server.lastOrderId();
        view(screen, "payButton").performClick();
        for (int rounds = 0; Objects.equals(server.lastOrderId(), before); rounds++) {
            assertTrue(rounds < 10000);
            LockSupport.parkNanos(1000000);
        }
        return server.lastOrderId();
    }

    private Intent install(PayCenterActivity pay, String button) {
        click(pay, "installButton");
        ConfirmDialog confirm = next(ConfirmDialog.class);
        assertEquals("请先安装一起玩吧APP", text(confirm, "msgTextView"));
        click(confirm, button);
        returnResult(confirm, pay);
        // Null when the chosen button started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<WebActivity> openedPage() {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first started Intent for the checks below.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("wechat", false));
        return Robolectric.buildActivity(WebActivity.class, started[0]).setup();
    }

    /** The page goes to its weixin:// link, WeChat opens, the user comes back to the page and the caller. */
    private static void payInWechatAndComeBack(ActivityController<WebActivity> page, Activity caller) {
        WebView webView = view(page.get(), "webView");
        String link = "weixin://wxpay/bizpayurl?pr=" + server.lastOrderId();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Pause then resume runs onResume with the flag set, so the page finishes with its WeChat
        // result for returnResult.
        page.pause().resume();
        returnResult(page.get(), caller);
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which).getText().toString();
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static CheckBox cardBox(ListView list, int position) {
        // A new row from the adapter takes its checked state from the adapter's data, not from a
        // reused view.
        return row(list, position).findViewById(ResourceUtils.getId(list.getContext(), "titleCheckBox"));
    }

    private static String cardText(ListView list, int position, String id) {
        return ((TextView) row(list, position).findViewById(ResourceUtils.getId(list.getContext(), id)))
                .getText().toString();
    }
}
