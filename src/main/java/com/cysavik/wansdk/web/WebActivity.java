package com.cysavik.wansdk.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;

/**
 * 网页界面。wechat 为真时是微信支付页：页面跳转的 weixin:// 链接交给微信应用，
 * 用户从微信回来后以结果 20001 关闭，调用方据此查询订单；其他方式关闭时结果为 10001。
 */
public class WebActivity extends Activity implements View.OnClickListener {

    /**
     * 本次支付页是否已打开过微信，调用方每次启动前清零
     */
    public static boolean isWechatOpened = false;

    private View backButton;
    private boolean wechat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_web"));

        Intent intent = getIntent();
        wechat = intent.getBooleanExtra("wechat", false);

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        TextView titleTextView = ResourceUtils.findView(this, "titleTextView");
        titleTextView.setText(intent.getStringExtra("title"));

        WebView webView = ResourceUtils.findView(this, "webView");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the link itself; other URLs return
                // false and load in place.
                if (url.startsWith("weixin://")) {
                    // The flag is set before startActivity, so it is already true when this page
                    // resumes after the other app.
                    isWechatOpened = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(intent.getStringExtra("url"));

        setResult(10001);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从微信回来
        if (wechat && isWechatOpened) {
            setResult(20001);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        }
    }
}
