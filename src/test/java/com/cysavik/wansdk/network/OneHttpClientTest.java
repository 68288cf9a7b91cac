/*
 * Tests OneHttpClient.request against the test server that SdkTest provides. A response carrying a
 * failure message ends the observable with an Error whose message is the server's text. The
 * expired-login reply also clears the token held by the current User and by the saved UserProfile.
 * A good reply emits exactly one NetData. The second test installs the packages the server lists
 * for emulators, which makes EmulatorChecker report an emulator, and then checks how the server's
 * simulator field changes the outcome of a login.
 */
package com.cysavik.wansdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.EmulatorChecker;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OneHttpClientTest extends SdkTest {

    @Test
    public void retAndMsgGoToOnErrorAnd403DropsTheToken() {
        User user = UserManager.getInstance().getUser();
        // The token is set first so the test can show that a failed login leaves it in place while
        // the expired-login reply below removes it.
        user.setToken("stale");
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", "nobody");
        params.put("password", "x");
        assertEquals("用户名或密码错误", error(request(params, "sdk/auth/login")));
        assertEquals("stale", user.getToken());

        // This request carries no parameters, and the server answers it with the expired-login
        // message, which must clear the token from both the in-memory user and the stored profile.
        assertEquals("登录已失效，请重新登录", error(request(null, "sdk/member/get_basic_info")));
        assertNull(user.getToken());
        assertNull(UserProfile.getInstance().getToken());

        // The agreement request shows that the client still completes normally after the two
        // errors above.
        TestObserver<NetData> ok = request(null, "sdk/auth/get_agreement");
        ok.assertComplete().assertValueCount(1);
        assertEquals(server.agreement, ok.values().get(0).getString("content"));
    }

    @Test
    public void onAnEmulatorOnlyAResponseWithSimulatorZeroFails() {
        server.emulatorPackages = Arrays.asList("com.emu.store", "com.emu.input");
        try {
            for (String name : server.emulatorPackages) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
            // init is run again after the packages are installed so that the emulator check sees
            // them; the check finishes asynchronously, so waitFor polls until it reports true.
            WanApi.init(host, "1", null);
            waitFor(() -> EmulatorChecker.getInstance().isRunningInEmulator());
            String username = unique("user");
            server.addAccount(username, "secret1", "");
            HashMap<String, Object> params = new HashMap<>();
            params.put("username", username);
            params.put("password", "secret1");
            // With the simulator field left null and then set to 1, the login still completes;
            // only 0 turns it into an error carrying EmulatorChecker's message.
            request(params, "sdk/auth/login").assertComplete();
            server.simulator = 1;
            request(params, "sdk/auth/login").assertComplete();
            server.simulator = 0;
            assertEquals(EmulatorChecker.getInstance().getMsg(), error(request(params, "sdk/auth/login")));
        } finally {
            // The shared server keeps these fields between tests, so they are reset even when an
            // assertion fails.
            server.simulator = null;
            server.emulatorPackages = Arrays.asList();
        }
    }

    /**
     * Subscribes with a TestObserver and waits up to 10 seconds for completion or an error; a
     * timeout fails the test instead of returning an unfinished observer.
     */
    private static TestObserver<NetData> request(HashMap<String, Object> params, String action) {
        TestObserver<NetData> observer = OneHttpClient.getInstance().request(params, action).test();
        assertTrue(observer.awaitTerminalEvent(10, TimeUnit.SECONDS));
        return observer;
    }

    /**
     * Requires that no NetData arrived and that the failure is an Error, then returns its message
     * so callers can compare it with the server's text.
     */
    private static String error(TestObserver<NetData> observer) {
        observer.assertNoValues().assertError(Error.class);
        return observer.errors().get(0).getMessage();
    }
}
