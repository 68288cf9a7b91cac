/*
 * Tests the SDK's floating button: it shows only after login, follows the game's foreground and
 * background state, slides to a side edge after a drag, opens the account centre on a tap, and
 * asks for the overlay permission when it is missing. Touches are sent straight to the button's
 * view through touch and drag. The build helper makes a window whose listeners append event names
 * to the heard list. Each test then checks the exact order of those names.
 */
package com.cysavik.wansdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cysavik.wansdk.SdkTest;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.mine.MineActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class FloatWindowTest extends SdkTest {

    /**
     * Event names in the order the listeners of build's window fired them; the tests compare it
     * whole or clear it first.
     */
    private final List<String> heard = new ArrayList<>();

    private static void touch(View view, int action, float x, float y) {
        // Down and event times of 0 and no meta state; the event is recycled once dispatched,
        // since the view does not keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the view by dx and releases it; runs the slide to the edge. Returns its x after. */
    private static int drag(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        // A move halfway before the release, so the button sees motion and treats the gesture as a
        // drag, not a tap.
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 300);
        later(1000);
        // The result is read from the window layout params, because the slide moves the window
        // rather than the view inside it.
        return ((WindowManager.LayoutParams) view.getLayoutParams()).x;
    }

    /** A floating window of this test's own, whose listeners write to {@link #heard}. */
    private void build() {
        // Destroys any window left from an earlier step or test first, so only this one's
        // listeners write to heard.
        FloatWindow.destroy();
        ImageView view = new ImageView(host);
        FloatWindow.with(RuntimeEnvironment.getApplication()).setView(view).setWidth(100).setHeight(100)
                .setMoveType(3).setViewStateListener(new ViewStateListener() {
                    public void onPositionUpdate(int x, int y) {
                    }

                    public void onShow() {
                        heard.add("show");
                    }

                    public void onHide() {
                        heard.add("hide");
                    }

                    public void onDismiss() {
                        heard.add("dismiss");
                    }

                    public void onMoveAnimStart() {
                        heard.add("animStart");
                    }

                    public void onMoveAnimEnd() {
                        heard.add("animEnd");
                    }

                    public void onBackToDesktop() {
                        heard.add("desktop");
                    }
                }).setPermissionListener(new PermissionListener() {
                    public void onSuccess() {
                        heard.add("granted");
                    }

                    public void onFail() {
                        heard.add("refused");
                    }
                }).build();
    }

    @Test
    public void afterLoginTheButtonShowsHidesWithTheGameAndATapOpensTheAccountCentre() {
        // the game may hand init its Application
        WanApi.init(RuntimeEnvironment.getApplication(), "1", null);
        // Lets init finish its queued work before the first onResume.
        idle();
        // not yet logged in: the game's onResume leaves it hidden
        WanApi.onResume();
        assertEquals(View.GONE, floatButton().getVisibility());
        loginAsNewAccount();
        View button = floatButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        WanApi.onStop();
        assertEquals(View.GONE, button.getVisibility());
        WanApi.onResume();
        assertEquals(View.VISIBLE, button.getVisibility());

        // Down and up only one pixel apart on each axis still count as a tap, and the tap opens
        // the account centre.
        touch(button, MotionEvent.ACTION_DOWN, 50, 300);
        touch(button, MotionEvent.ACTION_UP, 51, 301);
        next(MineActivity.class);
    }

    @Test
    public void aDraggedButtonSlidesToTheNearestSideEdge() {
        int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
        WanApi.showFloatWindow();
        idle();
        View button = floatButton();
        assertEquals(144, button.getWidth());
        // Dragging by half the screen from x 100 passes the middle, so the button lands at the
        // right edge: screen width minus its 144-pixel width.
        assertEquals(screenWidth - 144, drag(button, screenWidth / 2f));
        // Dragging back by half the screen lands it at the left edge, x 0.
        assertEquals(0, drag(button, -screenWidth / 2f));
        // a drag is no tap
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        build();
        drag(floatButton(), 50);
        // A drag on build's window reports the slide animation's start and end, in that order and
        // nothing else.
        assertEquals(Arrays.asList("animStart", "animEnd"), heard);
    }

    @Test
    public void aMissingPermissionIsAskedForAndReported() {
        ShadowSettings.setCanDrawOverlays(false);
        build();
        // Without the permission, build adds no button and opens the permission screen instead.
        assertNull(floatButton());
        FloatPermissionActivity ask = next(FloatPermissionActivity.class);
        Intent settings = shadowOf(ask).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(ask).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The user comes back from settings without granting, so only "refused" is reported and no
        // button appears.
        assertEquals(Arrays.asList("refused"), heard);
        assertNull(floatButton());

        build();
        heard.clear();
        ask = next(FloatPermissionActivity.class);
        settings = shadowOf(ask).getNextStartedActivityForResult().intent;
        // The permission is granted before the result arrives. The listener then hears "granted"
        // even though the result code is still RESULT_CANCELED, so the outcome rests on the
        // overlay check, not on the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ask).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("granted"), heard);
        assertNotNull(floatButton());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void goingToTheBackgroundHidesTheButtonAndComingBackShowsItWhenItMayShow() {
        build();
        View button = floatButton();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.stop();
        // Stopping the only started activity counts as going to the desktop, reported before the
        // hide.
        assertEquals(Arrays.asList("desktop", "hide"), heard);
        assertEquals(View.GONE, button.getVisibility());
        screen.start();
        assertEquals(View.VISIBLE, button.getVisibility());

        // hidden before going to the background: stays hidden
        WanApi.hideFloatWindow();
        screen.stop();
        screen.start();
        assertEquals(View.GONE, button.getVisibility());

        // While showing is not allowed, showFloatWindow leaves the button hidden. Allowing it
        // again shows the button that was asked for.
        WanApi.setCanShowFloatWindow(false);
        WanApi.showFloatWindow();
        assertEquals(View.GONE, button.getVisibility());
        WanApi.setCanShowFloatWindow(true);
        assertEquals(View.VISIBLE, button.getVisibility());

        heard.clear();
        FloatWindow.destroy();
        assertNull(FloatWindow.get());
        assertNull(floatButton());
        // Destroying reports only "dismiss", and afterwards get returns null and no button is left
        // on screen.
        assertEquals(Arrays.asList("dismiss"), heard);
    }
}
