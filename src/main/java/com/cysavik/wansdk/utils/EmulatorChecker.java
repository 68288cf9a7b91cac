/*
 * Judges whether the device looks like an emulator by comparing installed package names with a
 * comma-separated list fetched from the server. init captures the local package list and starts
 * the fetch on an IO thread, delivering the result on the main thread. isRunningInEmulator answers
 * false until that reply has filled the remote list, and getMsg supplies the text for when it
 * returns true.
 */
package com.cysavik.wansdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmulatorChecker {

    private static EmulatorChecker ourInstance = new EmulatorChecker();

    public static EmulatorChecker getInstance() {
        return ourInstance;
    }

    /**
     * Captured once in init and never refreshed, so apps installed afterwards are not counted.
     */
    private List<String> localPackageNames;
    private String remotePackageNamesStr = "";
    private List<String> remotePackageNames;
    private String msg = "您的游戏环境异常，请换设备登入";

    /**
     * 初始化
     * 获取checker识别的安卓模拟器应用列表
     * @param context context
     */
    public void init(final Context context) {
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        // Starts empty so isRunningInEmulator returns false until the server reply arrives; a
        // failed request is ignored and leaves it empty.
        remotePackageNames = new ArrayList<>();

        OneHttpClient.getInstance().request(null, "sdk/check/simulator")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        // For example, an info value of "a,b,c" becomes [a, b, c]; an empty or
                        // null value leaves the previous list unchanged.
                        remotePackageNamesStr = netData.getString("info");
                        if (TextUtils.isEmpty(remotePackageNamesStr)) return;
                        remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    public boolean isRunningInEmulator(){

        // Both lists are null until init has run.
        if (localPackageNames == null || remotePackageNames == null) return false;
        if (remotePackageNames.size() == 0) return false;


        int count = 0;
        // Duplicates in the server list are each counted: with "a,a" and package a installed,
        // count reaches 2 and the result is true.
        for(String pkgName : remotePackageNames) {
            if (localPackageNames.contains(pkgName)) {
                count++;
            }
        }

        // Two or more of the listed emulator apps installed mean an emulator.
        return count >= 2;
    }

    public String getMsg() {
        return msg;
    }
}
