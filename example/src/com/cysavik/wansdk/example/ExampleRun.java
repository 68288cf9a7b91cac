/*
 * Runs the example game under Robolectric against a local GatewayServer, presses its login button
 * and prints the screen the SDK opened. The test waits until the SDK has asked to start an
 * activity. It then builds that activity from the captured intent and prints every visible text or
 * hint in its view tree. The server is created in a static field when the class loads and is
 * stopped after the printing.
 */
package com.cysavik.wansdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the example game in its host, Robolectric, against the gateway stand-in on this machine,
 * presses its login button and prints the screen the SDK opened. Run it with the command in
 * README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Created during class initialization, so the gateway is listening before the test method
     * starts.
     */
    private static final GatewayServer server = GatewayServer.start(0);

    @Test
    public void pressLogin() throws InterruptedException {
        // The player has allowed the floating button.
        ShadowSettings.setCanDrawOverlays(true);
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        System.out.println("game started, gateway at " + server.baseUrl());

        // Polls at most 500 times with a 10 ms sleep, about five seconds in all. Each pass runs
        // the main looper's pending work and then checks whether an activity start was recorded.
        game.loginButton.performClick();
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("the SDK opened no screen");
        }
        // Robolectric only records the start request, so the screen is built and run through its
        // lifecycle here from the intent's component class.
        Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        System.out.println("the SDK opened " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView(), "  ");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // The class is found by the intent's component name. If it cannot be loaded, the test
        // fails with an AssertionError.
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints the visible texts and hints of a screen, one view a line. */
    private static void print(View view, String indent) {
        // Returning here also skips every child, so a hidden container hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Prefers the text, otherwise shows the hint in parentheses; a view with neither
            // prints nothing. Buttons and edit fields are TextViews, so both are listed.
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() == null ? "" : "(" + textView.getHint() + ")";
            if (text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first with the same indent, so the output is a flat list
            // rather than an indented tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
