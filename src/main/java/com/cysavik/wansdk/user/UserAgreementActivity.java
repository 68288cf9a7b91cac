package com.cysavik.wansdk.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.ResourceUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class UserAgreementActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_user_agreement"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        webView = ResourceUtils.findView(this, "webView");

        getUserAgreement();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        }
    }

    private void getUserAgreement() {
        OneHttpClient.getInstance().request(null, "sdk/auth/get_agreement")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        String content = netData.getString("content");
                        webView.loadData(content, "text/html", "UTF-8");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
