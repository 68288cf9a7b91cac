/*
 * Static entry point for a game SDK. init stores the app id, resolves the channel ids, starts
 * crash reporting and the emulator and plug checks, requests remote info, and builds a hidden
 * global floating button that opens MineActivity. login runs an update check against
 * "sdk/check/app_up" and, unless an update screen is opened, goes on to the auto-login or normal
 * login screen. Most public methods share the static context and ids set by init, and log an error
 * and return if init has not finished. Listeners passed to login, logout and pay replace the ones
 * held in public static fields.
 */
package com.cysavik.wansdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.bugly.crashreport.CrashReport;
import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.base.MyApp;
import com.cysavik.wansdk.finance.PayCenterActivity;
import com.cysavik.wansdk.floatwindow.FloatWindow;
import com.cysavik.wansdk.floatwindow.PermissionListener;
import com.cysavik.wansdk.floatwindow.Screen;
import com.cysavik.wansdk.floatwindow.ViewStateListener;
import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.update.UpdateActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.SignUpByTouristActivity;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.DeviceUtils;
import com.cysavik.wansdk.utils.EmulatorChecker;
import com.cysavik.wansdk.utils.PlugChecker;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.SystemUtils;
import com.cysavik.wansdk.view.Toaster;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

/**
 * 功能说明：Api接口
 */
public class WanApi {

    /**
     * Log tag used by the floating button's click handler and by the permission and view-state
     * listeners below.
     */
    private static final String TAG = "FloatWindow";
    /**
     * Becomes true only at the end of init. Until then the guarded methods return early, and init
     * uses it to add the log adapter only on the first call.
     */
    private static boolean isInited = false;
    /**
     * Read by the log adapter on every log call, so setShowLog takes effect at any time, before or
     * after init. The default of false silences all Logger output.
     */
    private static boolean showLog = false;
    /**
     * The context given to init, which is not required to be an Activity. Every intent started
     * from it carries FLAG_ACTIVITY_NEW_TASK.
     */
    private static Context context;
    private static String appId;
    /**
     * init resets these to "1001" and "0", then initChannel may replace them with stored or asset
     * values.
     */
    private static String channelId;
    private static String subChannelId;
    /**
     * Read once in init. getImei turns a null or empty value into "".
     */
    private static String imei;

    /**
     * Each call to login, logout or pay overwrites the matching field, so only the most recent
     * listener is held.
     */
    public static OnLoginListener onLoginListener;
    public static OnLogoutListener onLogoutListener;
    public static OnPayListener onPayListener;
    public static WanLogoutListener wanLogoutListener;

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context, String appId, WanLogoutListener wanLogoutListener) {

        // logger 打印设置, once: a repeated init keeps the adapter
        if (!isInited) {
            // The anonymous adapter returns the current showLog on each call instead of a fixed
            // value, so logging can be toggled after init.
            Logger.addLogAdapter(new AndroidLogAdapter() {

                @Override
                public boolean isLoggable(int priority, String tag) {
                    return showLog;
                }
            });
        }

        Logger.d("开始初始化...");
        // Every init overwrites context, appId, the channel defaults and the logout listener, even
        // when called again.
        WanApi.context = context;
        WanApi.appId = appId;
        channelId = "1001";
        subChannelId = "0";
        WanApi.wanLogoutListener = wanLogoutListener;
        imei  = DeviceUtils.getImei(context);

        // UserProfile must be initialised before initChannel, because initChannel reads and saves
        // the stored channel ids through it.
        UserProfile.getInstance().init(context);
        UserManager.getInstance().init();
        initChannel();

        // Registers crash reporting with the application context. The third argument turns off the
        // library's debug mode.
        CrashReport.initCrashReport(context.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);


        EmulatorChecker.getInstance().init(context);
        // 请求信息
        MyApp.getInstance().getInfo();

        // The floating button is built only while FloatWindow.get() returns null, so a repeated
        // init reuses the existing window.
        if (FloatWindow.get() == null){
            Logger.d("init FloatWindow");
            // The icon is looked up by resource name at runtime. A tap opens MineActivity through
            // showMine, which needs isInited to be true.
            ImageView img = new ImageView(context);
            img.setImageResource(ResourceUtils.getDrawableId(context, "wan_hover_icon"));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(TAG,"onClick");
                    showMine();
                }
            });
            // The window is created from the application context and with a view-state listener
            // and a permission listener that only log.
            FloatWindow
                    .with(context.getApplicationContext())         // 传入这个view将会创建一个全局的浮窗，即所有界面都会显示，如果想在特定活动层显示，需将View添加到你创建的布局中
                    .setView(img)//设置悬浮按钮
                    .setWidth(144)//设置宽
                    .setHeight(144)//设置高
                    .setX(-48)
                    .setY(Screen.height, 0.5f)
                    .setMoveType(3)//移动方式
                    .setViewStateListener(mViewStateListener)    // 监听浮窗状态
                    .setPermissionListener(mPermissionListener)  // 监听权限申请结果
                    .build();
            // Hidden right after it is built. It appears later through showFloatWindow, or through
            // onResume once a user is logged in.
            FloatWindow.get().hide();
        }

        // Set after every step above, so the other methods' guards pass only once init has run
        // this far without throwing.
        isInited = true;
        Logger.d("完成初始化...");
        PlugChecker.getInstance().init(context);
    }

    /**
     * Stored ids take priority. If either stored id is empty, the asset channel string is split on
     * "_", and it needs at least four parts. For example, "a_b_1002_3" gives channel "1002" and
     * sub-channel "3", and both are saved to the profile. With three or fewer parts, the defaults
     * from init remain and nothing is saved. The local variables shadow the static fields, hence
     * the WanApi prefix on assignments.
     */
    private static void initChannel(){
        UserProfile userProfile = UserProfile.getInstance();
        String channelId = userProfile.getChannelId();
        String subChannelId = userProfile.getSubChannelId();
        if (channelId.equals("") || subChannelId.equals("")){
            String s = SystemUtils.getChannelFromAssets(context);
            String[] split = s.split("_");
            if (split.length > 3){
                WanApi.channelId = split[2];
                WanApi.subChannelId = split[3];
                userProfile.setChannelId(WanApi.channelId).setSubChannelId(WanApi.subChannelId).save();
            }
        }else {
            WanApi.channelId = channelId;
            WanApi.subChannelId = subChannelId;
        }
    }

    /**
     * Takes the third "_"-separated part of the asset version string as the version. For example,
     * "x_y_15" sends ver "15", and fewer than three parts sends "0". Only that value goes into the
     * request body.
     */
    public static void check(final Context context, String appId, String agentId, String agentSubId){
        Logger.d("检查更新");
        String s = SystemUtils.getVersionFromAssets(context);
        String[] split = s.split("_");
        String version = "0";
        if (split.length > 2){
            version = split[2];
        }

        HashMap<String, Object> body = new HashMap<>(5);
        body.put("ver", version);
        // The request runs on the io scheduler and its callbacks run on the main thread, where
        // toasts and activity starts are made.
        OneHttpClient.getInstance().request(body,"sdk/check/app_up")
                .subscribeOn(Schedulers.io())
                .observeOn( AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()){
                            int up = netData.getInt("up");
                            int absolute = netData.getInt("absolute");
                            String note = netData.getString("note");
                            String url = netData.getString("url");
                            // With up == 1, UpdateActivity receives absolute, note and url, and
                            // the return skips doLogin on this path. A successful reply with any
                            // other up value falls through to login.
                            if (up == 1){
                                Intent intent = new Intent(context, UpdateActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("absolute", absolute);
                                intent.putExtra("note", note);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                                return;
                            }
                        }else {
                            // A failed reply with this ret code shows the server message as a long
                            // toast. Other failures are silent, and both cases continue to
                            // doLogin.
                            if (netData.getRet() == 3738){
                                Toast.makeText(context, netData.getMsg(), Toast.LENGTH_LONG).show();
                            }
                        }
                        doLogin();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error does not block login; the update check is simply
                        // skipped.
                        doLogin();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private static void doLogin(){
        Logger.d("登录");
        // A stored AUTO_LOGIN_STATUS_TRUE goes straight to the logging-in screen with the stored
        // user's name. Any other value opens the normal login screen.
        if (UserProfile.getInstance().getAutoLogin() == Constants.AUTO_LOGIN_STATUS_TRUE){
            // CLEAR_TOP with NEW_TASK brings an existing instance of the login screen forward and
            // drops any activities above it in the task.
            Intent intent = new Intent(context, LoginingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            // The stored user's display name is passed so the logging-in screen can show it.
            intent.putExtra("username", UserManager.getInstance().getUser().getDisplayName());
            intent.putExtra("login_type", Constants.LOGIN_TYPE_AUTO);
            context.startActivity(intent);
        }else {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }



    /**
     * 登录
     * @param listener
     */
    public static void login(OnLoginListener listener){
        // Before init, the listener is neither stored nor called, so the caller gets no callback
        // at all.
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        onLoginListener = listener;

        if(context == null) {
            listener.onLoginFailure(new Error("请先初始化init"));
            return;
        }
        // No result is sent to the listener here. It is only held in onLoginListener while check
        // leads into the update or login screens.
        check(context,appId,channelId, subChannelId);


    }

    /**
     * 登出
     * @param listener
     */
    public static void logout(OnLogoutListener listener){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        // The listener always receives success right after UserManager.logout returns, and no path
        // here calls onLogoutFailure.
        onLogoutListener = listener;
        // 清除信息
        UserManager.getInstance().logout(false);
        // The floating button is hidden after logout. onResume shows it again only once a user is
        // logged in.
        listener.onLogoutSuccess();
        if (FloatWindow.get() != null){
            FloatWindow.get().hide();
        }
    }

    /**
     * pay
     * @param out_trade_no 游戏内订单号
     * @param name         游戏内订单名称
     * @param price        价格
     * @param num          折扣券金额
     * @param server_id    服务器id
     * @param extra        透传参数
     * @param listener     支付回调接口
     */
    public static void pay(String out_trade_no, String name, long price,long num , String server_id, HashMap<String, Object> extra, OnPayListener listener){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }

        // The button is hidden before either screen opens. A tourist account is sent to
        // SignUpByTouristActivity, and no payment screen is started and the pay listener is not
        // called on that path.
        onPayListener = listener;
        if(context == null) {
            listener.onPayFailure(null, new Error("请先初始化init"));
        }else {
            if (FloatWindow.get() != null){
                FloatWindow.get().hide();
            }
            UserManager userManager = UserManager.getInstance();
            if(userManager.getUser().isTourist()) {

                Intent intent = new Intent(context, SignUpByTouristActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }else {
                Intent intent = new Intent(context, PayCenterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("out_trade_no", out_trade_no);
                intent.putExtra("name", name);
                intent.putExtra("price", price);
                intent.putExtra("num", num);
                intent.putExtra("server_id", server_id);
                // The extra map is wrapped as a Serializable in a Bundle under "bundle"/"extra",
                // and is omitted when null. Every value in it must itself be serializable for the
                // intent to carry it.
                if(extra != null){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra", extra);
                    intent.putExtra("bundle", bundle);
                }
                context.startActivity(intent);
            }

        }
    }

    /**
     *
     * @return 返回用户相关信息实体类
     */
    public static Player getPlay(){
        // Returns null before init, so callers must check for null.
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return null;
        }
        return UserManager.getInstance().getPlayer();
    }

    /**
     * 设置是否显示悬浮窗按钮，只有显示悬浮窗才会触发悬浮窗点击事件
     *
     * @param canShow 是否显示。true：显示，false：不显示。
     */
    public static void setCanShowFloatWindow(boolean canShow){
        // Does nothing if the floating window was never built.
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        if(FloatWindow.get() != null) {
            FloatWindow.get().setCanShow(canShow);
        }
    }

    /**
     * 展示悬浮按钮
     */

    public static void showFloatWindow(){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        if(FloatWindow.get() != null) {
            FloatWindow.get().show();
        }
    }

    /**
     * 隐藏悬浮按钮
     */

    public static void hideFloatWindow(){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        if(FloatWindow.get() != null) {
            FloatWindow.get().hide();
        }
    }

    /**
     * Shows the button only when init has run and a user is logged in. In every other case it does
     * nothing.
     */
    public static void onResume(){
        if (isInited){
            if (UserManager.getInstance().isLogined()){
                if (FloatWindow.get() != null){
                    FloatWindow.get().show();
                }
            }
        }
    }

    /**
     * Unlike most methods, onStop and onDestroy have no isInited guard; both act only on the
     * floating window.
     */
    public static void onStop(){
        if (FloatWindow.get() != null) {
            FloatWindow.get().hide();
        }
    }

    public static void onDestroy(){
        FloatWindow.destroy();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getSubChannelId() {
        return subChannelId;
    }

    /**
     * SINGLE_TOP reuses MineActivity when it is already on top, so repeated taps on the floating
     * button do not stack copies.
     */
    public static void showMine(){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        Intent intent = new Intent(context, MineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Requires init and a logged-in user, and posts that user's uid. The listener receives the
     * code, or null after a server failure that also shows the server message. A network error
     * only shows a toast and never calls the listener.
     */
    public static void getUserCheckCode(final GetUserCheckCodeListener listener){
        if (!isInited ) {
            Logger.e("wan_sdk", "SDK 未初始化");
            return;
        }
        if (!UserManager.getInstance().isLogined()){
            Toaster.show(context, "未登录");
            return;
        }
        HashMap<String,Object> body = new HashMap<>(5);
        body.put("uid",UserManager.getInstance().getPlayer().getUid());
        OneHttpClient.getInstance().request(body,"sdk/member/create_check_code")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NetData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        String code = null;
                        if(netData.isSuccess()){
                            code = netData.getString("code");
                        }else {
                            Toaster.show(context, netData.getMsg());
                        }
                        listener.code(code);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(context, e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public static boolean isShowLog() {
        return showLog;
    }

    /**
     * Works before init too, because the adapter reads this field on every log call.
     */
    public static void setShowLog(boolean showLog) {
        WanApi.showLog = showLog;
    }

    public static String getImei(){
        return TextUtils.isEmpty(imei) ? "" : imei;
    }

    /**
     * Relies on EmulatorChecker having been initialised by init.
     */
    public static boolean isRunningInEmulator(){
        return EmulatorChecker.getInstance().isRunningInEmulator();
    }


    /**
     * 权限申请回调
     */
    private static PermissionListener mPermissionListener = new PermissionListener() {
        // Both permission results are only logged. A refused permission neither stops init nor
        // changes any SDK state.
        @Override
        public void onSuccess() {
            Logger.d(TAG, "onSuccess");

        }

        @Override
        public void onFail() {
            Logger.d(TAG, "onFail");
        }
    };

    /**
     * 浮窗状态
     */
    private static ViewStateListener mViewStateListener = new ViewStateListener() {
        // Every floating-window state callback only logs with TAG. Visibility is driven by the
        // show and hide calls elsewhere in this class.
        @Override
        public void onPositionUpdate(int x, int y) {
            Logger.d(TAG, "onPositionUpdate: x=" + x + " y=" + y);
        }

        @Override
        public void onShow() {
            Logger.d(TAG, "onShow");
        }

        @Override
        public void onHide() {
            Logger.d(TAG, "onHide");
        }

        @Override
        public void onDismiss() {
            Logger.d(TAG, "onDismiss");
        }

        @Override
        public void onMoveAnimStart() {
            Logger.d(TAG, "onMoveAnimStart");
        }

        @Override
        public void onMoveAnimEnd() {
            Logger.d(TAG, "onMoveAnimEnd");
        }

        @Override
        public void onBackToDesktop() {
            Logger.d(TAG, "onBackToDesktop");

        }
    };
}
