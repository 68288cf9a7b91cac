/*
 * Singleton whose getInfo fetches customer-service contacts and an ad image from the server and
 * stores them in UserProfile. Both requests start together and run independently on IO threads,
 * with their results handled on the main thread. A failure in one does not stop the other, and
 * errors are only logged.
 */
package com.cysavik.wansdk.base;

import com.orhanobut.logger.Logger;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.MapValueHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class MyApp {
    private static MyApp ourInstance = new MyApp();

    public static MyApp getInstance() {
        return ourInstance;
    }

    private MyApp() {
    }

    public void getInfo() {
        OneHttpClient.getInstance().request(null, "sdk/auth/kefu_info")
                .subscribeOn(Schedulers.io())//子线程访问网络
                .observeOn(AndroidSchedulers.mainThread())//回调到主线程
                .subscribe(new Observer<NetData>() {
                    // The Disposable is not kept, so the request cannot be cancelled from here.
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        List<Object> list = netData.getArrayData();

                        // Only the first entry whose position equals 1 is used; if none matches,
                        // the stored contacts stay unchanged.
                        for (Object object : list) {
                            MapValueHelper helper = new MapValueHelper((Map<String, Object>) object);
                            int position = helper.getInt("position");

                            if (position == 1) {
                                String tel = helper.getString("mobile");
                                String qq = helper.getString("qq");
                                // save is called once, after both values are set on the chained
                                // profile.
                                UserProfile.getInstance().setCustomerServiceTel(tel).setCustomerServiceQQ(qq).save();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取客服信息失败 " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Started right after the first request is subscribed, without waiting for its result.
        OneHttpClient.getInstance().request(null, "sdk/auth/get_ad")
                .subscribeOn(Schedulers.io())//子线程访问网络
                .observeOn(AndroidSchedulers.mainThread())//回调到主线程
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        List<Object> list = netData.getArrayData();

                        // Only the first element's img is kept; an empty list leaves the stored ad
                        // image unchanged.
                        if (list.size() > 0) {
                            MapValueHelper helper = new MapValueHelper((Map<String, Object>) list.get(0));
                            String img = helper.getString("img");

                            UserProfile.getInstance().setAdImg(img).save();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取广告失败 " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
