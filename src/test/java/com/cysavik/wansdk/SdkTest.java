package com.cysavik.wansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.wansdk.api.OnLoginListener;
import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.api.WanLogoutListener;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.SubAccountListActivity;
import com.cysavik.wansdk.utils.ResourceUtils;

import gateway.GatewayServer;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Base of the SDK's Robolectric tests: a host Activity that has called WanApi.init, and the
 * gateway stand-in on this machine. The server is started once, before OneHttpClient is built,
 * and kept for the whole run, so each test makes its own accounts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected static final GatewayServer server = GatewayServer.start(0);
    private static int counter;

    protected Activity host;
    /** What the game's listeners heard, in order. */
    protected final List<String> events = new ArrayList<>();
    protected Player player;
    protected boolean gameLogsOut = true;

    @Before
    public void initSdk() {
        ShadowSettings.setCanDrawOverlays(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WanApi.init(host, "1", new WanLogoutListener() {
            @Override
            public boolean logoutGame() {
                events.add("logoutGame");
                return gameLogsOut;
            }
        });
        idle();
    }

    @After
    public void destroySdk() {
        WanApi.onDestroy();
    }

    /** A name no other test has used. */
    protected static String unique(String prefix) {
        return prefix + (++counter) + System.nanoTime() % 100000;
    }

    /** A mobile number no other test has used. */
    protected static String uniqueMobile() {
        return String.format("139%08d", (++counter * 7919 + System.nanoTime()) % 100000000);
    }

    protected OnLoginListener loginListener() {
        return new OnLoginListener() {
            @Override
            public void onLoginSuccess(Player p) {
                player = p;
                events.add("loginSuccess " + p.getUid());
            }

            @Override
            public void onLoginFailure(Throwable throwable) {
                events.add("loginFailure " + throwable.getMessage());
            }
        };
    }

    /** Requests on their way: the SDK sends each on Schedulers.io(), which this counts. */
    private static final AtomicInteger requests = new AtomicInteger();

    static {
        final Scheduler io = Schedulers.io();
        final Scheduler counted = new Scheduler() {
            @Override
            public Worker createWorker() {
                return io.createWorker();
            }

            @Override
            public Disposable scheduleDirect(final Runnable run, long delay, TimeUnit unit) {
                requests.incrementAndGet();
                return io.scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            run.run();
                        } finally {
                            requests.decrementAndGet();
                        }
                    }
                }, delay, unit);
            }
        };
        RxJavaPlugins.setIoSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return counted;
            }
        });
    }

    /** Runs the main looper until every request has been answered and its answer handled. */
    protected static void idle() {
        int rounds = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        } while ((requests.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && ++rounds < 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) {
        try {
            for (int rounds = 0; !condition.call(); rounds++) {
                if (rounds == 1000) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next Activity the SDK starts, checks its class and brings it up. */
    protected <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    /** next(), keeping the controller to take the Activity on, to onDestroy say. */
    protected <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    protected static <T extends View> T view(Activity activity, String id) {
        T view = ResourceUtils.findView(activity, id);
        assertNotNull(id, view);
        return view;
    }

    protected static String text(Activity activity, String id) {
        return SdkTest.<TextView>view(activity, id).getText().toString();
    }

    protected static void type(Activity activity, String id, String text) {
        SdkTest.<TextView>view(activity, id).setText(text);
    }

    protected static void click(Activity activity, String id) {
        view(activity, id).performClick();
        idle();
    }

    /** Runs what the main looper has due within the next given milliseconds. */
    protected static void later(long millis) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Hands the result that a finished Activity set to the Activity that started it. */
    protected static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        idle();
    }

    /** A row of a list screen, as its adapter makes it. */
    protected static View row(ListView listView, int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Logs in through the SDK's own screens as a new account: login screen, logging-in screen,
     * sub-account list, a new sub-account, enter game. Returns the account's username.
     */
    protected String loginAsNewAccount() {
        return loginAsNewAccount("");
    }

    /** loginAsNewAccount() for an account with the given mobile ("" for none). */
    protected String loginAsNewAccount(String mobile) {
        String username = unique("user");
        server.addAccount(username, "secret1", mobile);
        WanApi.login(loginListener());
        LoginActivity login = next(LoginActivity.class);
        type(login, "usernameEditText", username);
        type(login, "passwordEditText", "secret1");
        click(login, "loginButton");
        LoginingActivity logining = next(LoginingActivity.class);
        later(1000);
        returnResult(logining, login);
        final SubAccountListActivity list = next(SubAccountListActivity.class);
        click(list, "createButton");
        final ListView listView = view(list, "listView");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listView.getAdapter().getCount() == 1;
            }
        });
        row(listView, 0).findViewById(ResourceUtils.getId(list, "enterButton")).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player != null;
            }
        });
        return username;
    }

    /** The floating button, as the WindowManager holds it. */
    protected static View floatButton() {
        WindowManagerImpl windowManager = (WindowManagerImpl) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
