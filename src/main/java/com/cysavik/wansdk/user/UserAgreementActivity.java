/*
 * Loads the user agreement from the server when the screen is created and renders the returned
 * HTML in a WebView; the back button simply finishes the screen. The request's Disposable is
 * collected so onDestroy can cancel it.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class UserAgreementActivity extends Activity implements View.OnClickListener {

    ImageButton backButton;
    WebView webView;
    private final CompositeDisposable disposables = new CompositeDisposable();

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

    @Override
    protected void onDestroy() {
        // The agreement still on its way is dropped with the screen.
        disposables.dispose();
        super.onDestroy();
    }

    private void getUserAgreement() {
        // No parameters are sent; the request runs on the io scheduler and its callbacks return on
        // the main thread, where the WebView may be touched.
        OneHttpClient.getInstance().request(null, "sdk/auth/get_agreement")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here ties this request to the dispose call in onDestroy.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(NetData netData) {
                        // The "content" field is loaded as a complete HTML document in UTF-8; with
                        // a null base URL, relative links in it resolve against about:blank.
                        String content = netData.getString("content");
                        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the WebView stays empty and only the error message is
                        // toasted.
                        Toaster.show(UserAgreementActivity.this, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
