/*
 * Watches for installed packages that the server lists as cheat tools, and ends the app's process
 * when it finds one. init records the context and the installed packages, fetches the package list
 * and checks it once on arrival, showing a dialog whose button kills the process. It also fetches
 * a list of check intervals in seconds; once these arrive, a main-thread Handler runs doCheck
 * after each interval in turn, cycling through the list. A hit stops the cycle and shows a dialog
 * with a 10-second Scheduler countdown whose onFinish kills the process. The two fetches are
 * independent, so a periodic check can run before the package list arrives.
 */
package com.cysavik.wansdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlugChecker implements Scheduler.OnScheduleListener {

    private static PlugChecker ourInstance = new PlugChecker();

    public static PlugChecker getInstance() {
        return ourInstance;
    }

    private List<String> localPackageNames;
    private String remotePackageNamesStr = "";
    private List<String> remotePackageNames;
    /**
     * Kept from init for building dialogs and for rescanning installed packages in doCheck.
     */
    private Context context;

    /**
     * Delays in seconds, stored as strings; the server's list replaces this empty default.
     */
    private List<String> intervals = new ArrayList<>(5);
    private Scheduler scheduler;
    private TextView countDownTextView;
    private Handler handler;
    private Runnable runnable;
    /**
     * Position in intervals of the next delay; next wraps it back to 0.
     */
    private int intervalIndex = 0;

    /**
     * 初始化
     * 获取checker识别的外挂应用列表
     *
     * @param context context
     */
    public void init(final Context context) {
        this.context = context;
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        // Splitting the empty default gives a one-element list holding an empty string, so
        // remotePackageNames is not null before the server reply arrives.
        remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));

        OneHttpClient.getInstance().request(null, "sdk/check/wg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        remotePackageNamesStr = netData.getString("info");
                        if (TextUtils.isEmpty(remotePackageNamesStr)) return;
                        remotePackageNames = Arrays.asList(remotePackageNamesStr.split(","));

                        // check immediately
                        for (String pkgName : remotePackageNames) {
                            if (localPackageNames.contains(pkgName)) {
                                show();
                                return;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // check interval
        getCheckPlugInterval();

    }

    private void getCheckPlugInterval() {
        OneHttpClient.getInstance().request(null, "sdk/check/twg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        String str = netData.getString("info");
                        if (TextUtils.isEmpty(str)) return;
                        // For example, "30,60" means wait 30 s and check, then 60 s and check,
                        // then 30 s again, and so on.
                        intervals = Arrays.asList(str.split(","));
                        startCheck();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void startCheck() {
        if (intervals == null || intervals.size() == 0) return;
        // The Handler is bound to the main looper, so doCheck and its dialog run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                doCheck();
            }
        };

        next();
    }

    private void next() {
        // Wraps the index: with two entries, it goes 0, 1, then resets to 0. Each entry must parse
        // as an int, or Integer.valueOf throws NumberFormatException.
        if (intervalIndex == intervals.size()) {
            intervalIndex = 0;
        }
        int dt = Integer.valueOf(intervals.get(intervalIndex));
        intervalIndex++;
        // Converts seconds to milliseconds for postDelayed.
        handler.postDelayed(runnable, dt * 1000);
    }

    private void doCheck() {
        // Rescans on every check, so apps installed after init are caught.
        localPackageNames = DeviceUtils.getAllApkPackageName(context);
        if (localPackageNames == null || remotePackageNames == null) return;

        for (String pkgName : remotePackageNames) {
            if (localPackageNames.contains(pkgName)) {
                // alert
                showWithCountDown();
                return;
            }
        }
        // The next check is scheduled only when nothing matched, so a hit ends the cycle.
        next();
    }

    private void show() {

        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setCancelable(false);
        normalDialog.setTitle("注意");
        normalDialog.setMessage("检查到外挂程序，请删除后再进入游戏");
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Process.killProcess(Process.myPid());
            }
        });
        normalDialog.create().show();
    }

    private void showWithCountDown() {
        // The message lives in its own TextView so that onUpdate can rewrite the remaining
        // seconds.
        countDownTextView = new TextView(context);
        countDownTextView.setText("检查到外挂程序，10s后关闭游戏");
        countDownTextView.setTextSize(16);
        countDownTextView.setPadding(32, 32, 32, 32);

        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        normalDialog.setCancelable(false);
        normalDialog.setTitle("注意");
        normalDialog.setView(countDownTextView);
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Process.killProcess(Process.myPid());
            }
        });
        normalDialog.create().show();

        // The Scheduler ticks once a second: onUpdate receives 9 down to 0, then onFinish fires on
        // the eleventh tick, about 11 seconds after the dialog appears. Tapping the button kills
        // the process at once.
        scheduler = new Scheduler();
        scheduler.start(10, this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onUpdate(int dt) {
        // dt is the number of whole seconds left, counting down from 9 to 0.
        countDownTextView.setText("检查到外挂程序，" + dt + "s后关闭游戏");
    }

    @Override
    public void onFinish() {
        // Ends the process when the countdown runs out, even if the button was never tapped.
        Process.killProcess(Process.myPid());
    }

}
