/*
 * Asks the server whether a newer build exists for this app and channel, and if so opens
 * UpdateActivity with the notes, download URL and force flag from the reply. The request runs on
 * an IO thread and the reply is handled on the main thread.
 */
package com.cysavik.wansdk.update;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.utils.SystemUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class UpdateChecker {
    /**
     * The ver field is the third underscore-separated part of the version string from assets, so
     * a_b_17 gives 17. With fewer than three parts, ver falls back to 0.
     */
    public static void check(final Context context, String appId, String channelId, String subChannelId) {
        String apkVersionString = SystemUtils.getVersionFromAssets(context);
        String[] parts = apkVersionString.split("_");

        String versionCode = "0";

        if (parts.length > 2) {
            versionCode = parts[2];
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("ver", versionCode);
        params.put("channel_id", channelId);
        params.put("sub_channel_id", subChannelId);

        OneHttpClient.getInstance().request(params, "sdk/check/app_up")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            int up = netData.getInt("up");
                            int absolute = netData.getInt("absolute");
                            String note = netData.getString("note");
                            String url = netData.getString("url");

                            // Only up equal to 1 opens the update screen. absolute is passed
                            // through unchanged and decides there whether back can dismiss it.
                            if (up == 1) {
                                Intent intent = new Intent(context, UpdateActivity.class);
                                // NEW_TASK is required because context may be an application or
                                // service context rather than an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("absolute", absolute);
                                intent.putExtra("note", note);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }

                        } else if (netData.getRet() == 3738) {
                            // For this one return code, the server's message is shown as a long
                            // toast. Any other failure, and any network error reaching onError,
                            // ends silently with no prompt.
                            Toast.makeText(context, netData.getMsg(), Toast.LENGTH_LONG).show();
                        }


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
