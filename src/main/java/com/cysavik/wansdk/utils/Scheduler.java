package com.cysavik.wansdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 用来实现一个倒计时器功能
 * 初始化时传监听器，时间变动会传到监听器，通过监听器的onUpdate接口获取变化
 * 调用stop函数结束倒计时
 */
public class Scheduler {

    private int dt;
    private OnScheduleListener listener;
    private Handler handler;
    private Runnable runnable;

    /**
     * 开始一个倒计时
     * @param dt 倒计时时长
     * @param listener 监听器
     */
    public void start(int dt, OnScheduleListener listener){
        // For example, start(10) calls onUpdate with 9, 8 and so on down to 0, once per second,
        // and calls onFinish on the 11th second.
        this.dt=dt;
        this.listener=listener;
        // Called synchronously before the first tick. The first tick comes 1 s later.
        listener.onStart();
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                update();
                // 倒计时结束后不再继续
                if(Scheduler.this.dt>=0){
                    handler.postDelayed(this,1000);
                }
            }
        };
        handler.postDelayed(runnable,1000);
    }

    /**
     * 停止倒计时
     */
    public void stop(){
        handler.removeCallbacks(runnable);
        // Stopping a running countdown also fires onFinish, so the listener sees the same end
        // event as a countdown that runs out, and only once.
        if(dt>=0){
            dt=-1;
            listener.onFinish();
        }
    }

    private void update(){
        dt--;
        // The countdown ends when dt drops below zero, not at zero, so onUpdate(0) is still
        // delivered.
        if(dt<0){
            handler.removeCallbacks(runnable);
            listener.onFinish();
        }else{
            listener.onUpdate(dt);
        }
    }

    /**
     * 监听器，提供倒计时开始、结束的回调与倒计时变动时的回调
     */
    public interface OnScheduleListener{

        /**
         * 开始倒计时的回调
         */
        void onStart();

        /**
         * 倒计时变化的回调
         * @param dt 剩余时间
         */
        void onUpdate(int dt);

        /**
         * 结束倒计时的回调
         */
        void onFinish();
    }
}
