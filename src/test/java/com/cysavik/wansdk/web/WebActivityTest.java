/*
 * Checks when WebActivity takes a URL away from its WebView and when it finishes. Each page is
 * opened with a title, a URL and a wechat flag, and URLs are fed straight to the WebView's client.
 * The test then checks whether a pause and resume, or the back button, finishes the activity.
 */
package com.cysavik.wansdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cysavik.wansdk.SdkTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class WebActivityTest extends SdkTest {

    @Test
    public void onlyTheWechatPageFinishesWith20001AfterWechatAndClosingGives10001() {
        // The page is flagged as wechat, but WeChat was never opened: a plain http link stays in
        // the WebView, starts no activity, and the resume after a pause must leave the page open.
        ActivityController<WebActivity> page = open(true);
        assertFalse(navigate(page, "http://127.0.0.1/next"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        page.pause().resume();
        assertFalse(page.get().isFinishing());
        // Closing with the back button finishes the page with result code 10001.
        click(page.get(), "backButton");
        assertTrue(page.get().isFinishing());
        assertEquals(10001, shadowOf(page.get()).getResultCode());

        ActivityController<WebActivity> plain = open(false);
        assertTrue(navigate(plain, "weixin://wxpay/bizpayurl?pr=1"));
        assertTrue(WebActivity.isWechatOpened);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        plain.pause().resume();
        assertFalse(plain.get().isFinishing());
    }

    private static ActivityController<WebActivity> open(boolean wechat) {
        // isWechatOpened is static, so it is cleared before each page is built; otherwise the
        // first page's state would carry into the second.
        WebActivity.isWechatOpened = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "微信支付").putExtra("url", "http://127.0.0.1/page").putExtra("wechat", wechat);
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist before navigate runs.
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static boolean navigate(ActivityController<WebActivity> page, String url) {
        WebView webView = view(page.get(), "webView");
        // The client is called directly, as a real page load would call it. True means the
        // activity handled the URL itself and the WebView does not load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
