/*
 * Exercises login through WanApi.login. The login screen validates input and then hands off to
 * LoginingActivity, which calls the test server. On success it closes after a delay and returns
 * its result to the login screen, leading to SubAccountListActivity, where entering a sub-account
 * reports the player to the game's listener. The tests also cover auto-login from the saved
 * profile, where the value 2 follows a password login, and account switching, which clears the
 * password and the auto-login setting. Further tests cover check codes and logout, plus the
 * emulator and cheat-app checks that init runs against package lists served by the server.
 */
package com.cysavik.wansdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.OnLogoutListener;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.EmulatorChecker;
import com.cysavik.wansdk.utils.ResourceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends SdkTest {

    @Test
    public void usernameLoginThenNewSubAccountThenEnterGameReportsThePlayer() {
        String username = loginAsNewAccount();
        // The new account's nickname is its username, and getPlay returns the same player that the
        // listener received.
        assertEquals(username, player.getNickName());
        assertEquals(player.getUid(), WanApi.getPlay().getUid());
        assertTrue(events.get(events.size() - 1).startsWith("loginSuccess "));
        assertEquals(View.VISIBLE, floatButton().getVisibility());
    }

    @Test
    public void loginChecksLengthsAndAWrongPasswordReportsTheServersMessage() {
        String username = unique("user");
        server.addAccount(username, "secret1", "");
        WanApi.login(loginListener());
        LoginActivity login = next(LoginActivity.class);
        // A username under four characters and a five-character password each stop at a toast, and
        // no activity is started.
        type(login, "usernameEditText", " abc ");
        type(login, "passwordEditText", "secret1");
        click(login, "loginButton");
        assertEquals("请输入4位以上用户名或手机号", toast());
        type(login, "usernameEditText", username);
        type(login, "passwordEditText", "12345");
        click(login, "loginButton");
        assertEquals("密码要求6-14位字母或数字，注意区分大小写", toast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // This password passes the length rule, so the failure comes from the server and reaches
        // the listener as a single loginFailure event.
        type(login, "passwordEditText", "wrong12");
        click(login, "loginButton");
        final LoginingActivity logining = next(LoginingActivity.class);
        waitFor(finishing(logining));
        assertEquals(Collections.singletonList("loginFailure 用户名或密码错误"), events);
        assertFalse(UserManager.getInstance().isLogined());
    }

    @Test
    public void autoLoginGoesToTheSubAccountListOrBackToTheLoginScreen() {
        loginAsNewAccount();
        String uid = player.getUid();
        // A successful password login leaves auto-login at 2, which the restart below relies on.
        assertEquals(2, UserProfile.getInstance().getAutoLogin());
        // the game starts again: the profile holds 2 and the saved password
        WanApi.init(host, "1", null);
        player = null;
        WanApi.login(loginListener());
        ActivityController<LoginingActivity> logining = nextController(LoginingActivity.class);
        loggedIn(logining.get());
        logining.destroy();
        SubAccountListActivity list = next(SubAccountListActivity.class);
        enter(list, 0);
        assertEquals(uid, player.getUid());

        // With a wrong saved password, auto-login fails and falls back to the login screen with a
        // loginFailure event.
        UserProfile.getInstance().setPassword("changed").save();
        WanApi.init(host, "1", null);
        WanApi.login(loginListener());
        logining = nextController(LoginingActivity.class);
        waitFor(finishing(logining.get()));
        logining.destroy();
        next(LoginActivity.class);
        assertTrue(events.get(events.size() - 1).startsWith("loginFailure "));
    }

    @Test
    public void switchAccountLogsOutActivelyAndOpensTheLoginScreen() {
        String username = unique("user");
        server.addAccount(username, "secret1", "");
        SubAccountListActivity list = loginToList(username);
        assertEquals(username, SdkTest.<TextView>view(list, "usernameTextView").getText().toString());
        assertEquals(2, UserProfile.getInstance().getAutoLogin());

        // Switching finishes the list, prefills the login screen with the username, clears the
        // saved password, sets auto-login to 0 and sends no event to the game.
        click(list, "switchButton");
        assertTrue(list.isFinishing());
        LoginActivity again = next(LoginActivity.class);
        assertEquals(username, SdkTest.<TextView>view(again, "usernameEditText").getText().toString());
        assertFalse(UserManager.getInstance().isLogined());
        assertNull(UserProfile.getInstance().getPassword());
        assertEquals(0, UserProfile.getInstance().getAutoLogin());
        assertTrue(events.isEmpty());
    }

    @Test
    public void userCheckCodeGetPlayAndLogout() {
        loginAsNewAccount();
        // A one-element array lets the lambda store the code it receives.
        final String[] code = new String[1];
        WanApi.getUserCheckCode(c -> code[0] = c);
        waitFor(() -> code[0] != null);
        // The code must be 32 lowercase hexadecimal characters.
        assertTrue(code[0].matches("[0-9a-f]{32}"));

        WanApi.logout(new OnLogoutListener() {
            @Override
            public void onLogoutSuccess() {
                events.add("logoutSuccess");
            }

            @Override
            public void onLogoutFailure(Throwable throwable) {
                events.add("logoutFailure");
            }
        });
        // This is checked without a wait, so the test expects the listener to be called before
        // logout returns.
        assertEquals("logoutSuccess", events.get(events.size() - 1));
        assertFalse(UserManager.getInstance().isLogined());
        assertEquals(View.GONE, floatButton().getVisibility());
        // a passive logout keeps auto-login
        assertEquals(2, UserProfile.getInstance().getAutoLogin());
        // getPlay still returns the last player after logout.
        assertEquals(player.getUid(), WanApi.getPlay().getUid());

        // logged out, no check code is asked for
        WanApi.getUserCheckCode(c -> events.add("code " + c));
        // After idle only the not-logged-in toast appears, and the callback never adds a code
        // event.
        idle();
        assertEquals("未登录", toast());
        assertEquals("logoutSuccess", events.get(events.size() - 1));
    }

    @Test
    public void aResponseRefusingEmulatorsFailsOnADeviceTheServerListsAsAnEmulator() {
        // With one of the listed packages installed, the device is not reported as an emulator;
        // once a second is installed and init runs again, it is.
        server.emulatorPackages = Arrays.asList("com.emu.store", "com.emu.input", "com.emu.launcher");
        try {
            install("com.emu.store");
            WanApi.init(host, "1", null);
            idle();
            assertFalse(WanApi.isRunningInEmulator());
            install("com.emu.input");
            WanApi.init(host, "1", null);
            waitFor(WanApi::isRunningInEmulator);

            String username = unique("user");
            server.addAccount(username, "secret1", "");
            // A simulator value of 0 makes the login response refuse emulators, so the login fails
            // with EmulatorChecker's message.
            server.simulator = 0;
            typeLogin(username);
            waitFor(finishing(next(LoginingActivity.class)));
            assertEquals("loginFailure " + EmulatorChecker.getInstance().getMsg(),
                    events.get(events.size() - 1));
        } finally {
            server.simulator = null;
            server.emulatorPackages = Collections.emptyList();
        }
    }

    @Test
    public void anInstalledCheatAppBringsUpTheDialog() {
        server.cheatPackages = Collections.singletonList("com.cheat.speed");
        try {
            WanApi.init(host, "1", null);
            idle();
            // Without the listed app installed, init shows no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            install("com.cheat.speed");
            WanApi.init(host, "1", null);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("检查到外挂程序，请删除后再进入游戏", shadowOf(dialog).getMessage().toString());
        } finally {
            server.cheatPackages = Collections.emptyList();
        }
    }

    /**
     * Logs in by typing, waits for the success and delayed close, passes LoginingActivity's result
     * back to the login screen and returns the list that opens.
     */
    private SubAccountListActivity loginToList(String username) {
        LoginActivity login = typeLogin(username);
        returnResult(loggedIn(next(LoginingActivity.class)), login);
        return next(SubAccountListActivity.class);
    }

    private LoginActivity typeLogin(String username) {
        WanApi.login(loginListener());
        LoginActivity login = next(LoginActivity.class);
        type(login, "usernameEditText", username);
        type(login, "passwordEditText", "secret1");
        click(login, "loginButton");
        return login;
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager so the SDK's package checks see
     * the app as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Gives waitFor a condition that turns true once the activity starts finishing.
     */
    private static Callable<Boolean> finishing(final android.app.Activity activity) {
        return activity::isFinishing;
    }

    /** Waits for the logining screen's success, then for its delayed close. */
    private static LoginingActivity loggedIn(final LoginingActivity logining) {
        waitFor(() -> logining.isSuccess);
        // The close follows the success only after a delay, so the test moves on 1000 before
        // checking that the screen is finishing.
        later(1000);
        assertTrue(logining.isFinishing());
        return logining;
    }

    /**
     * Waits until the adapter has a row at the given position, clicks that row's enter button,
     * then waits for the listener to set player.
     */
    private void enter(SubAccountListActivity list, final int position) {
        final ListView listView = view(list, "listView");
        waitFor(() -> listView.getAdapter().getCount() > position);
        row(listView, position).findViewById(ResourceUtils.getId(list, "enterButton")).performClick();
        waitFor(() -> player != null);
    }
}
