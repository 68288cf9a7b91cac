/*
 * Drives each account-centre screen from WanApi as a logged-in user, against the test server, and
 * checks what each screen shows and which toasts it raises. Helpers log in, open the centre, and
 * find views by resource name. Other helpers pull a list's pull-to-refresh frame up or down, wait
 * for an adapter count, and force one load-more to fail with an expired token. Paging tests rely
 * on pages of 10 rows, so 11 items need one refresh and one load-more. Several tests close a
 * screen with returnResult before checking the one under it.
 */
package com.cysavik.wansdk.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.api.WanLogoutListener;
import com.cysavik.wansdk.base.TabFragmentPagerAdapter;
import com.cysavik.wansdk.finance.FinanceManager;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.SignUpByTouristActivity;
import com.cysavik.wansdk.user.SubAccountListActivity;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account centre (package mine), each job started from WanApi as a logged-in user. */
public class AccountCentreTest extends SdkTest {

    /** Logs in on the login screen, waiting until the logging-in screen has handed back. */
    private void loginWith(String username, String password) {
        WanApi.login(loginListener());
        LoginActivity login = next(LoginActivity.class);
        type(login, "usernameEditText", username);
        type(login, "passwordEditText", password);
        click(login, "loginButton");
        LoginingActivity logining = next(LoginingActivity.class);
        // The logging-in screen shows its logged-in view before it hands back, so the test waits
        // for it and then runs the handover delay with later(1000).
        waitFor(() -> view(logining, "loginedView").getVisibility() == View.VISIBLE);
        later(1000);
        returnResult(logining, login);
    }

    private MineActivity mine() {
        WanApi.showMine();
        return next(MineActivity.class);
    }

    private static int id(String name) {
        return ResourceUtils.getId(RuntimeEnvironment.getApplication(), name);
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(id(id))).getText().toString();
    }

    /**
     * Scrolls the list to its top (dp > 0) or end (dp < 0), then drags its pull-to-refresh
     * layout by that many dp: down refreshes, up loads more.
     */
    private static void pull(AbsListView list, int dp) {
        // Selecting the first or last row puts the list at the end the pull needs; without it a
        // pull-up in the middle of a list would not load more.
        list.setSelection(dp > 0 ? 0 : list.getAdapter().getCount() - 1);
        later(100);
        // The pull-to-refresh layout is the list's parent, and the gesture goes to it rather than
        // to the list.
        View frame = (View) list.getParent();
        float y = frame.getHeight() / 2f;
        // The pull converts dp to pixels: at a density of 1.5, 100 dp becomes a 150-pixel move
        // from the frame's middle.
        float dy = dp * frame.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down, move and up are 10 ms apart at the same x, so the gesture is a plain vertical
        // drag.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y + dy, 0));
        idle();
    }

    private static View cell(AbsListView grid, int position) {
        // With no view to reuse, the adapter builds a new row for the position, so rows off screen
        // can be checked too.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void waitForCount(AbsListView list, int count) {
        waitFor(() -> list.getAdapter().getCount() == count);
    }

    /** A pull-up whose request the server refuses, as it does once the session has expired. */
    private static void refusedLoadMore(AbsListView list) {
        User user = UserManager.getInstance().getUser();
        String token = user.getToken();
        // The token is swapped so the server refuses the request, and it is restored after the
        // toast, so the next pull succeeds.
        user.setToken("expired");
        pull(list, -100);
        assertEquals("登录已失效，请重新登录", toast());
        user.setToken(token);
    }

    @Test
    public void centreShowsNameAndRefreshedBalanceSavesAutoLoginLoadsAdAndAsksToInstall() throws Exception {
        // Picasso's one instance lives on from an earlier test, with the loader thread that
        // Robolectric stopped after it: start from a new one.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Clearing the singleton field makes Picasso build a new instance on next use.
        picasso.set(null, null);
        String username = loginAsNewAccount();
        server.setBalance(username, 12345);
        floatButton().performClick();
        MineActivity mine = next(MineActivity.class);
        assertEquals("账号：" + username + "  ID：" + UserManager.getInstance().getUser().getUserId(),
                text(mine, "usernameTextView"));
        // The balance set as 12345 is shown divided by 100, as "123.45", once the refresh returns.
        waitFor(() -> text(mine, "balanceTextView").equals("123.45"));

        Switch autoLogin = view(mine, "autoLoginSwitch");
        // The switch starts checked. Clicks toggle the stored auto-login value to 1 and back to 2.
        assertTrue(autoLogin.isChecked());
        autoLogin.performClick();
        assertEquals(1, UserProfile.getInstance().getAutoLogin());
        autoLogin.performClick();
        assertEquals(2, UserProfile.getInstance().getAutoLogin());

        ImageView ad = view(mine, "adImageView");
        // The server's ad is a 2x2 image.
        waitFor(() -> ad.getDrawable().getIntrinsicWidth() == 2);

        click(mine, "adImageView");
        ConfirmDialog dialog = next(ConfirmDialog.class);
        assertEquals("请先安装一起玩吧APP", text(dialog, "msgTextView"));
        click(dialog, "confirmButton");
        returnResult(dialog, mine);
        // Confirming the install dialog opens the download address as the started activity's data.
        assertEquals(SystemUtils.YQWB_DOWNLOAD_URL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTouristSeesTouristSavesNoSwitchAndIsSentToSignUp() {
        WanApi.login(loginListener());
        LoginActivity login = next(LoginActivity.class);
        click(login, "touristButton");
        LoginingActivity logining = next(LoginingActivity.class);
        waitFor(() -> view(logining, "loginedView").getVisibility() == View.VISIBLE);
        // The value stored before the click; a tourist's click on the switch must leave it
        // unchanged.
        int autoLogin = UserProfile.getInstance().getAutoLogin();
        MineActivity mine = mine();
        assertEquals("游客", text(mine, "usernameTextView"));
        view(mine, "autoLoginSwitch").performClick();
        assertEquals(autoLogin, UserProfile.getInstance().getAutoLogin());
        click(mine, "myWanCoinCardButton");
        next(SignUpByTouristActivity.class);
    }

    @Test
    public void identityIsRefusedOnScreenUntilValidThenShownMasked() {
        loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "identityButton");
        IdentityAuthenticationActivity identity = next(IdentityAuthenticationActivity.class);
        assertEquals("您还未实名认证", text(identity, "tipTextView"));
        click(identity, "submitButton");
        assertEquals("请输入真实姓名", toast());
        type(identity, "realNameEditText", "张三丰");
        click(identity, "submitButton");
        assertEquals("请输入身份证号", toast());
        type(identity, "idNumberEditText", "110105194912310021");
        click(identity, "submitButton");
        // This number and the accepted one differ only in their last character, so the refusal
        // comes from the ID check, not from its length or format.
        assertEquals("身份证无效", toast());
        type(identity, "idNumberEditText", "11010519491231002X");
        click(identity, "submitButton");
        waitFor(identity::isFinishing);
        assertEquals("实名认证成功", toast());

        click(mine, "identityButton");
        identity = next(IdentityAuthenticationActivity.class);
        assertEquals("您已实名认证", text(identity, "tipTextView"));
        // The name keeps only its last character and the ID only its first and last; the other 16
        // of the ID's 18 characters become asterisks.
        assertEquals("**丰", text(identity, "realNameTextView"));
        assertEquals("1****************X", text(identity, "idNumberTextView"));
        assertEquals(View.GONE, view(identity, "submitButton").getVisibility());
    }

    @Test
    public void myCardsListUsableAndAllCardsWithBadgesRefreshLoadMoreAndEmptyView() {
        String username = loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "myWanCoinCardButton");
        ActivityController<MyWanCardActivity> controller = nextController(MyWanCardActivity.class);
        MyWanCardActivity cards = controller.get();
        View usable = page(cards, 0);
        View noData = usable.findViewById(id("view_no_data"));
        AbsListView grid = usable.findViewById(id("gridView"));
        // A new account has no cards, so the usable page first shows its no-data view.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);

        // Deadlines far from any clock the SDK or the server may read: 2001 and 2100.
        long past = 1000000000L;
        long future = 4102444800L;
        // Three cards that cannot be used: one expired, one with no balance left, and one both.
        // Then 11 usable cards, one more than a page.
        server.addCard(username, "过期", 100, 50, past);
        server.addCard(username, "用完", 100, 0, future);
        server.addCard(username, "过期用完", 100, 0, past);
        for (int i = 1; i <= 11; i++) {
            server.addCard(username, "卡" + i, 3100, 2100, future);
        }
        // A pull down refreshes the usable page. The first page holds 10 of the 11 usable cards.
        pull(grid, 100);
        waitForCount(grid, 10);
        assertEquals(View.GONE, noData.getVisibility());
        View row = cell(grid, 0);
        assertEquals("卡1", text(row, "titleTextView"));
        // Amounts are stored in hundredths and shown whole: 3100 shows as "31" and the remaining
        // 2100 as "￥21".
        assertEquals("31", text(row, "amountTextView"));
        assertEquals("￥21", text(row, "balanceTextView"));
        assertEquals(View.GONE, row.findViewById(id("usedImageView")).getVisibility());
        // a refused load-more is asked for again on the next pull
        refusedLoadMore(grid);
        // After the refused load-more, the next pull-up still loads the eleventh card.
        pull(grid, -100);
        waitForCount(grid, 11);

        RadioGroup tabs = view(cards, "radioGroup");
        tabs.getChildAt(1).performClick();
        idle();
        View all = page(cards, 1);
        AbsListView allGrid = all.findViewById(id("gridView"));
        // The all tab also lists the three unusable cards, first and in the order added.
        waitForCount(allGrid, 10);
        assertBadge(cell(allGrid, 0), "过期", "wan_icon_out");
        assertBadge(cell(allGrid, 1), "用完", "wan_icon_used");
        // A card that is both expired and used up gets the expired badge.
        assertBadge(cell(allGrid, 2), "过期用完", "wan_icon_out");
        pull(allGrid, -100);
        // The all tab's load-more brings it to every card: 3 + 11 = 14.
        waitForCount(allGrid, 14);
        // Switching back keeps the usable tab's pages.
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(11, grid.getAdapter().getCount());

        // recreated, say on rotation, it shows one usable page again, not that over the old ones
        cards = controller.recreate().get();
        idle();
        // After recreation the fragment manager holds only the usable page. A new load of 10 rows
        // shows that no fragment was left over from before.
        assertEquals(1, cards.getSupportFragmentManager().getFragments().size());
        waitForCount((AbsListView) page(cards, 0).findViewById(id("gridView")), 10);
    }

    private static View page(MyWanCardActivity cards, int index) {
        for (Fragment fragment : cards.getSupportFragmentManager().getFragments()) {
            // Pages are told apart by the "index" argument the tab adapter sets, not by their
            // order in the fragment manager.
            if (fragment.getArguments().getInt("index") == index) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static void assertBadge(View row, String title, String drawable) {
        assertEquals(title, text(row, "titleTextView"));
        ImageView badge = row.findViewById(id("usedImageView"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge's drawable must have been created from the named resource, looked up by name
        // in the row's context.
        assertEquals(ResourceUtils.getDrawableId(row.getContext(), drawable),
                shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void consumeRecordsArePagedWithPullToRefreshAndLoadMore() {
        String username = loginAsNewAccount();
        server.setBalance(username, 10000);
        for (int i = 1; i <= 11; i++) {
            // Eleven payments of 100 from a balance of 10000; each one shows as "-1.00".
            payWithCoins("商品" + i);
        }
        MineActivity mine = mine();
        click(mine, "consumeRecordButton");
        ConsumeRecordActivity records = next(ConsumeRecordActivity.class);
        ListView list = view(records, "list_view");
        waitForCount(list, 10);
        View row = row(list, 0);
        // Records are newest first, so the first row is the last purchase.
        assertEquals("商品11", text(row, "goodsTextView"));
        assertEquals("-1.00", text(row, "amountTextView"));
        assertEquals("玩币", text(row, "payMethodTextView"));
        assertEquals(server.gameName, text(row, "gameTextView"));

        refusedLoadMore(list);
        pull(list, -100);
        waitForCount(list, 11);
        // The row added by load-more is the oldest purchase, at position 10.
        assertEquals("商品1", text(row(list, 10), "goodsTextView"));

        payWithCoins("商品12");
        pull(list, 100);
        // Refreshing after a twelfth payment goes back to one page of 10, headed by the new
        // record.
        waitFor(() -> list.getAdapter().getCount() == 10
                && text(row(list, 0), "goodsTextView").equals("商品12"));
        // Twelve payments of 100 leave 10000 - 1200 = 8800.
        assertEquals(8800, server.balance(username));
    }

    private static void payWithCoins(String product) {
        FinanceManager.getInstance().payByWanCoin(unique("order"), product, 100, 1, 100, null, null)
                .ignoreElements().blockingAwait();
    }

    @Test
    public void bindMobileThenRebindThroughTheOldNumbersCode() {
        loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "setMobileButton");
        SetMobileActivity set = next(SetMobileActivity.class);
        String mobile = uniqueMobile();
        type(set, "mobileEditText", mobile);
        click(set, "verificationCodeButton");
        waitFor(() -> "验证码已发送".equals(toast()));
        // After a code is sent, the send button stays disabled.
        assertFalse(view(set, "verificationCodeButton").isEnabled());
        type(set, "verificationCodeEditText", code(mobile));
        click(set, "submitButton");
        waitFor(set::isFinishing);
        returnResult(set, mine);
        // Once a mobile is bound, the centre's account line shows it in place of the username.
        assertTrue(text(mine, "usernameTextView").startsWith("账号：" + mobile + "  ID："));

        click(mine, "setMobileButton");
        SettedMobileActivity setted = next(SettedMobileActivity.class);
        // The number keeps its first 3 and last 4 digits, with the middle 4 masked.
        assertEquals("已绑定手机号：" + mobile.substring(0, 3) + "****" + mobile.substring(7),
                text(setted, "mobileTextView"));
        click(setted, "resetButton");
        VerifyOldMobileActivity verify = next(VerifyOldMobileActivity.class);
        click(verify, "verificationCodeButton");
        type(verify, "verificationCodeEditText", "12");
        click(verify, "submitButton");
        // A code of fewer than 4 digits is refused on screen.
        assertEquals("请输入 4 位验证码", toast());
        type(verify, "verificationCodeEditText", code(mobile));
        click(verify, "submitButton");
        ResetMobileActivity reset = next(ResetMobileActivity.class);
        type(reset, "mobileEditText", mobile);
        type(reset, "verificationCodeEditText", "1234");
        click(reset, "submitButton");
        // The new number is compared with the bound one before the code is checked, even with a
        // code that was never sent.
        assertEquals("新手机号与原手机号相同", toast());
        String newMobile = uniqueMobile();
        type(reset, "mobileEditText", newMobile);
        click(reset, "verificationCodeButton");
        type(reset, "verificationCodeEditText", code(newMobile));
        click(reset, "submitButton");
        waitFor(reset::isFinishing);
        returnResult(reset, verify);
        returnResult(verify, setted);
        returnResult(setted, mine);
        assertTrue(text(mine, "usernameTextView").startsWith("账号：" + newMobile + "  ID："));
    }

    /** The SMS code the server sent to this mobile, once it has been sent. */
    private static String code(String mobile) {
        // The code arrives only after the server has handled the send request, so the test waits
        // for it.
        waitFor(() -> server.smsCode(mobile) != null);
        return server.smsCode(mobile);
    }

    @Test
    public void mobileScreensRefuseBadNumbersAndWrongCodes() {
        loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "setMobileButton");
        SetMobileActivity set = next(SetMobileActivity.class);
        click(set, "verificationCodeButton");
        // An empty number and a 10-digit number are both refused before any code is sent, and
        // again on submit.
        assertEquals("手机号不能为空", toast());
        type(set, "mobileEditText", "1390000000");
        click(set, "verificationCodeButton");
        assertEquals("手机号不正确", toast());
        click(set, "submitButton");
        assertEquals("手机号不正确", toast());
        String mobile = uniqueMobile();
        type(set, "mobileEditText", mobile);
        click(set, "verificationCodeButton");
        type(set, "verificationCodeEditText", "123");
        click(set, "submitButton");
        // A 3-digit code is refused on screen without asking the server.
        assertEquals("验证码输入不正确", toast());
        // The wrong code is picked to differ from the real one, so the server's refusal is
        // certain.
        type(set, "verificationCodeEditText", code(mobile).equals("0000") ? "1111" : "0000");
        click(set, "submitButton");
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(set.isFinishing());
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneLogsIn() {
        String username = loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "setPasswordButton");
        SetPasswordActivity set = next(SetPasswordActivity.class);
        type(set, "oldPasswordEditText", "secret1");
        type(set, "newPasswordEditText", "short");
        click(set, "submitButton");
        // A new password of 5 characters breaks the 6–14 rule and is refused on screen, before the
        // old one is checked.
        assertEquals("密码要求6-14位字母或数字，注意区分大小写", toast());
        type(set, "oldPasswordEditText", "wrong1");
        type(set, "newPasswordEditText", "newpass1");
        click(set, "submitButton");
        // A wrong old password is refused by the server, and the screen stays open.
        waitFor(() -> "原密码错误".equals(toast()));
        assertFalse(set.isFinishing());
        type(set, "oldPasswordEditText", "secret1");
        click(set, "submitButton");
        waitFor(set::isFinishing);
        assertEquals("修改密码成功", toast());

        // The auto-login switch is flipped before logging in again with the new password, which
        // must reach the sub-account list.
        view(mine, "autoLoginSwitch").performClick();
        loginWith(username, "newpass1");
        next(SubAccountListActivity.class);
    }

    @Test
    public void subAccountRemarkIsCheckedSavedAndShownAfterReload() {
        loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "mySubAccountButton");
        MySubAccountActivity subAccounts = next(MySubAccountActivity.class);
        ListView list = view(subAccounts, "listView");
        waitForCount(list, 1);
        row(list, 0).findViewById(id("remarkTextView")).performClick();
        EditSubAccountRemarkDialog dialog = next(EditSubAccountRemarkDialog.class);
        click(dialog, "confirmButton");
        // An empty remark and an 11-character one are refused on screen.
        assertEquals("请输入备注信息", toast());
        type(dialog, "remarkEditText", "一二三四五六七八九十一");
        click(dialog, "confirmButton");
        assertEquals("请输入不超过 10 个的字备注信息", toast());
        // Ten characters with surrounding spaces are accepted; after reload the remark shows
        // trimmed, in full-width brackets.
        type(dialog, "remarkEditText", " 一二三四五六七八九十 ");
        click(dialog, "confirmButton");
        waitFor(dialog::isFinishing);
        returnResult(dialog, subAccounts);
        waitFor(() -> text(row(list, 0), "remarkTextView2").equals("（一二三四五六七八九十）"));
    }

    @Test
    public void contactShowsTheServersCustomerServicePhoneAndQQ() {
        loginAsNewAccount();
        MineActivity mine = mine();
        click(mine, "contactButton");
        ContactActivity contact = next(ContactActivity.class);
        assertEquals(server.kefuTel, text(contact, "telTextView"));
        assertEquals(server.kefuQQ, text(contact, "qqTextView"));
    }

    @Test
    public void logoutIsConfirmedThenTheGameDecides() {
        loginAsNewAccount();
        MineActivity mine = mine();
        logout(mine, "cancelButton");
        // Cancelling the dialog never reaches the game's logout.
        assertFalse(events.contains("logoutGame"));

        gameLogsOut = false;
        // When the game's logout fails, the user stays logged in and sees a failure toast.
        logout(mine, "confirmButton");
        assertEquals("logoutGame", events.get(events.size() - 1));
        assertEquals("退出失败", toast());
        assertTrue(UserManager.getInstance().isLogined());

        WanLogoutListener listener = WanApi.wanLogoutListener;
        WanApi.wanLogoutListener = null;
        logout(mine, "confirmButton");
        // The listener is put back right away, so the later steps run with it.
        WanApi.wanLogoutListener = listener;
        assertEquals("请从游戏内退出", toast());
        assertTrue(UserManager.getInstance().isLogined());
        // With no game logout listener, the user is asked to log out from inside the game, and the
        // centre stays open.
        assertFalse(mine.isFinishing());

        gameLogsOut = true;
        logout(mine, "confirmButton");
        assertFalse(UserManager.getInstance().isLogined());
        // Only a logout the game accepts ends the session and closes the centre.
        assertTrue(mine.isFinishing());
    }

    private void logout(MineActivity mine, String button) {
        click(mine, "logoutButton");
        ConfirmDialog dialog = next(ConfirmDialog.class);
        assertEquals("确认退出登录？", text(dialog, "msgTextView"));
        click(dialog, button);
        returnResult(dialog, mine);
    }

    @Test
    public void tabAdapterMakesOneFragmentPerTabWithItsIndex() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> titles = Arrays.asList("可用", "全部");
        TabFragmentPagerAdapter<MyWanCardFragment> byClass = new TabFragmentPagerAdapter<>(
                activity.getSupportFragmentManager(), titles, MyWanCardFragment.class);
        assertEquals(2, byClass.getCount());
        assertEquals("全部", byClass.getPageTitle(1));
        assertTrue(byClass.getItem(1) instanceof MyWanCardFragment);
        // getItem gives each fragment its tab position as the "index" argument, which page and the
        // card screen rely on.
        assertEquals(0, byClass.getItem(0).getArguments().getInt("index"));
        assertEquals(1, byClass.getItem(1).getArguments().getInt("index"));
    }
}
