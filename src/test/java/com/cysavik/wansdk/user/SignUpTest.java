/*
 * Covers the sign-up paths opened from the login screen: mobile with an SMS code, username, and
 * the ID-checked versions used when the server asks for ID. It also covers password retrieval, the
 * user agreement, tourist login and turning a tourist into a mobile account. Each sign-up screen
 * finishes with result code 10000. Its result is handed back to the login screen with
 * returnResult, which leads to SubAccountListActivity, where a sub-account is created and entered.
 * SMS codes are read from the shared test server.
 */
package com.cysavik.wansdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.ResourceUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Sign-up, tourist, password retrieval and user agreement, from WanApi.login's login screen. */
public class SignUpTest extends SdkTest {

    @Test
    public void signUpByMobileAndSmsCodeEntersTheGame() {
        LoginActivity login = loginScreen();
        click(login, "SignUpByMobileButton");
        SignUpByMobileActivity signUp = next(SignUpByMobileActivity.class);
        String mobile = uniqueMobile();
        smsCode(signUp, mobile);
        // A five-character password is rejected with a toast, and the screen stays open for the
        // retry below.
        type(signUp, "passwordEditText", "12345");
        click(signUp, "signUpButton");
        assertEquals("密码为 6-14 位数字或字母，区分大小写", toast());
        type(signUp, "passwordEditText", "secret1");
        click(signUp, "signUpButton");
        enterNewSubAccount(login, signUp);
        assertEquals(mobile, player.getNickName());
        assertEquals(2, UserProfile.getInstance().getAutoLogin());
    }

    @Test
    public void signUpByUsernameEntersTheGame() {
        LoginActivity login = loginScreen();
        click(login, "SignUpByUsernameButton");
        SignUpByUsernameActivity signUp = next(SignUpByUsernameActivity.class);
        // Built from a unique mobile so each run signs up a new name; the five-character "abcde"
        // is first rejected against the 6-11 rule.
        String username = "u" + uniqueMobile().substring(4);
        type(signUp, "usernameEditText", "abcde");
        type(signUp, "passwordEditText", "secret1");
        click(signUp, "signUpButton");
        assertEquals("账号为 6-11 位数字或字母，区分大小写", toast());
        type(signUp, "usernameEditText", username);
        click(signUp, "signUpButton");
        enterNewSubAccount(login, signUp);
        assertEquals(username, player.getNickName());
    }

    @Test
    public void whenTheServerAsksForIdBothSignUpsTakeACheckedId() {
        server.needIdForSignUp = true;
        try {
            LoginActivity login = loginScreen();
            // The login screen learns from the server that ID is needed only after it opens, so
            // the test polls the flag before clicking.
            waitFor(needsId(login));
            click(login, "SignUpByMobileButton");
            SignUpByMobileWithIDActivity byMobile = next(SignUpByMobileWithIDActivity.class);
            smsCode(byMobile, uniqueMobile());
            type(byMobile, "passwordEditText", "secret1");
            type(byMobile, "realNameEditText", "张三");
            type(byMobile, "idNumberEditText", "110105194912310021");
            click(byMobile, "signUpButton");
            // The screen's ID check rejects the first number with a toast; the number that differs
            // only in its last character is accepted.
            assertEquals("身份证无效", toast());
            type(byMobile, "idNumberEditText", "11010519491231002X");
            click(byMobile, "signUpButton");
            enterNewSubAccount(login, byMobile);
            // A player signed up with real name and ID is reported as authenticated.
            assertTrue(player.isAuthenticated());

            player = null;
            // Auto-login is reset to 0 so the next WanApi.login shows the login screen instead of
            // logging straight in.
            UserProfile.getInstance().setAutoLogin(0).save();
            login = loginScreen();
            waitFor(needsId(login));
            click(login, "SignUpByUsernameButton");
            SignUpByUsernameWithIDActivity byUsername = next(SignUpByUsernameWithIDActivity.class);
            type(byUsername, "usernameEditText", "i" + uniqueMobile().substring(4));
            type(byUsername, "passwordEditText", "secret1");
            type(byUsername, "realNameEditText", "李四");
            type(byUsername, "idNumberEditText", "440304199001010011");
            type(byUsername, "mobileEditText", uniqueMobile());
            click(byUsername, "signUpButton");
            enterNewSubAccount(login, byUsername);
            assertTrue(player.isAuthenticated());
        } finally {
            server.needIdForSignUp = false;
        }
    }

    @Test
    public void retrievePasswordBySmsCodeThenTheNextLoginAutoLogsInWithTheNewPassword() {
        String username = unique("user");
        String mobile = uniqueMobile();
        // The account is given this mobile so that retrieval by SMS can find it.
        server.addAccount(username, "secret1", mobile);
        LoginActivity login = loginScreen();
        click(login, "ForgetPasswordButton");
        RetrievePasswordActivity retrieve = next(RetrievePasswordActivity.class);
        smsCode(retrieve, mobile);
        type(retrieve, "passwordEditText", "newpass1");
        click(retrieve, "submitButton");
        // Returning the retrieval screen's result leads to the sub-account list; no sub-account is
        // entered, so the listener gets no events.
        waitFor(finishing(retrieve));
        returnResult(retrieve, login);
        next(SubAccountListActivity.class);
        nextLoginAutoLogsIn();
        assertTrue(events.isEmpty());
    }

    @Test
    public void userAgreementShowsTheServersText() {
        LoginActivity login = loginScreen();
        click(login, "SignUpByUsernameButton");
        click(next(SignUpByUsernameActivity.class), "userTermsTextView");
        final WebView webView = view(next(UserAgreementActivity.class), "webView");
        // The agreement is loaded with loadDataWithBaseURL once the server answers, so the test
        // waits for that call.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertEquals(server.agreement, shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void touristLoginEntersAsTouristThenReturningTouristSignsUpKeepingTheSubAccount() {
        LoginActivity login = loginScreen();
        click(login, "touristButton");
        LoginingActivity logining = next(LoginingActivity.class);
        waitFor(succeeded(logining));
        later(1000);
        returnResult(logining, login);
        next(SubAccountListActivity.class);
        // The player is reported without any click on the list, with the nickname 游客 and a saved,
        // non-empty tourist id.
        waitFor(() -> player != null);
        String uid = player.getUid();
        assertEquals("游客", player.getNickName());
        String code = UserProfile.getInstance().getTouristId();
        assertTrue(code.length() > 0);

        // the saved code is sent again and the server gives back the same tourist
        logining = Robolectric.buildActivity(LoginingActivity.class, new Intent()
                .putExtra("login_type", Constants.LOGIN_TYPE_TOURIST)).setup().get();
        // A LoginingActivity built directly with the tourist login type sends the saved code, and
        // the server returns the same tourist: the sub-account id equals the earlier uid and the
        // saved code is unchanged.
        waitFor(succeeded(logining));
        assertEquals(uid, UserProfile.getInstance().getSubAccountId());
        assertEquals(code, UserProfile.getInstance().getTouristId());

        player = null;
        login = loginScreen();
        // With a tourist id saved, the tourist button now opens SignUpByTouristActivity instead of
        // logging in.
        click(login, "touristButton");
        SignUpByTouristActivity signUp = next(SignUpByTouristActivity.class);
        String mobile = uniqueMobile();
        smsCode(signUp, mobile);
        type(signUp, "passwordEditText", "secret1");
        click(signUp, "signUpButton");
        waitFor(finishing(signUp));
        // The tourist sign-up clears the saved tourist id; the sub-account keeps its uid but now
        // carries the mobile as its nickname.
        assertNull(UserProfile.getInstance().getTouristId());
        returnResult(signUp, login);
        enterFirst(next(SubAccountListActivity.class));
        assertEquals(uid, player.getUid());
        assertEquals(mobile, player.getNickName());
        assertFalse(UserManager.getInstance().getUser().isTourist());
        nextLoginAutoLogsIn();
    }

    private LoginActivity loginScreen() {
        WanApi.login(loginListener());
        return next(LoginActivity.class);
    }

    /** The game's next WanApi.login auto-logs in with the typed password, to the sub-account list. */
    private void nextLoginAutoLogsIn() {
        WanApi.login(loginListener());
        ActivityController<LoginingActivity> logining = nextController(LoginingActivity.class);
        // The wait stops on either success or the screen finishing, so a failed auto-login ends
        // the wait instead of hanging; the list screen is still required afterwards.
        waitFor(() -> logining.get().isSuccess || logining.get().isFinishing());
        logining.destroy();
        next(SubAccountListActivity.class);
    }

    /** Asks for an SMS code on the screen and types the one the server sent. */
    private static void smsCode(Activity screen, final String mobile) {
        type(screen, "mobileEditText", mobile);
        click(screen, "verificationCodeButton");
        // The server records the code it sent for each mobile, and polling continues until it
        // exists.
        waitFor(() -> server.smsCode(mobile) != null);
        type(screen, "verificationCodeEditText", server.smsCode(mobile));
    }

    /** After a sign-up: back to the login screen, the sub-account list, a new one, enter game. */
    private void enterNewSubAccount(LoginActivity login, Activity signUp) {
        waitFor(finishing(signUp));
        // Each sign-up screen reports success with result code 10000 before the login screen moves
        // on.
        assertEquals(10000, shadowOf(signUp).getResultCode());
        returnResult(signUp, login);
        SubAccountListActivity list = next(SubAccountListActivity.class);
        // A new account has no sub-accounts, so createButton adds the one row that enterFirst
        // waits for.
        click(list, "createButton");
        SubAccount created = enterFirst(list);
        assertEquals(created.getUid(), player.getUid());
    }

    private SubAccount enterFirst(SubAccountListActivity list) {
        ListView listView = view(list, "listView");
        waitFor(() -> listView.getAdapter().getCount() == 1);
        row(listView, 0).findViewById(ResourceUtils.getId(list, "enterButton")).performClick();
        waitFor(() -> player != null);
        // The entered row's SubAccount is returned so callers can compare its uid with the
        // reported player.
        return (SubAccount) listView.getAdapter().getItem(0);
    }

    private static Callable<Boolean> needsId(final LoginActivity login) {
        // Polls the login screen's flag that is set from the server's answer.
        return () -> login.needSignUpWithID;
    }

    private static Callable<Boolean> succeeded(final LoginingActivity logining) {
        return () -> logining.isSuccess;
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return activity::isFinishing;
    }
}
