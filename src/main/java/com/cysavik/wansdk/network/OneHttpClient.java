/*
 * Single entry point for calls to the SDK gateway: each request sends one parameter map, and its
 * action entry names the endpoint from the constants below. request stamps that map with the app,
 * channel and device identifiers, plus the shared user's token and id. It then turns each raw
 * response into a NetData and decides whether subscribers see success or an error. A 403 clears
 * the shared user's token, which changes what later requests send.
 */
package com.cysavik.wansdk.network;

import android.text.TextUtils;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.EmulatorChecker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求方法调用
 */
public class OneHttpClient {

    /**
     * Endpoint names, passed to request and sent only as the action parameter.
     */
    public static final String SMS_CODE = "sdk/auth/send_code";

    public static final String LOGIN = "sdk/auth/login";

    public static final String SIGN_UP = "sdk/auth/regist";

    public static final String CHECK_MOBILE = "sdk/auth/check_mobile";

    public static final String RETRIEVE_PASSWORD = "sdk/auth/forget_password";

    public static final String MODIFY_PASSWORD = "sdk/member/edit_password";

    public static final String BIND_MOBILE = "sdk/member/bind_tel";

    public static final String REBIND_MOBILE = "sdk/member/replace_tel";

    public static final String IDENTITY_AUTH = "sdk/member/bind_id_card";

    public static final String EDIT_SUB_ACCOUNT_REMARK = "sdk/member/edit_xiaohao_name";

    public static final String GET_CUSTOMER_SERVICE_CONTACT = "sdk/auth/kefu_info";

    public static final String GET_USER = "sdk/member/get_basic_info";

    public static final String GET_ALL_WAN_CARDS = "sdk/member/card";

    public static final String GET_WAN_CARDS = "sdk/member/card_use";

    public static final String GET_AVAILABLE_WAN_CARDS = "sdk/member/pay_card_list";

    public static final String GET_USER_AGREEMENT = "sdk/auth/get_agreement";

    public static final String GET_SUB_ACCOUNTS = "sdk/member/get_xiaohaos";

    public static final String GET_CONSUME_RECORDS = "sdk/member/consume_record";

    public static final String GET_AD = "sdk/auth/get_ad";

    public static final String CREATE_SUB_ACCOUNT = "sdk/member/create_xiaohao";

    public static final String LOGIN_BY_TOURIST = "sdk/visitor/login";

    public static final String SIGN_UP_BY_TOURIST = "sdk/auth/bind_tel_victor";

    public static final String PAY = "sdk/order/pay_trade";

    public static final String PAY_BY_WAN_COIN = "sdk/order/yqwb_pay";

    public static final String CHECK_UPDATE = "sdk/check/app_up";

    /**
     * 获取防挂插件周期
     */
    public static final String GET_CHECK_PLUG_INTERVAL = "sdk/check/twg";

    /**
     * 获取防挂插件包名
     */
    public static final String GET_PLUG_PACKAGE_NAMES = "sdk/check/wg";

    public static final String GET_PACKAGE_NAMES = "sdk/check/simulator";

    public static final String GET_USER_CHECK_CODE = "sdk/member/create_check_code";

    public static final String CHECK_ORDER = "sdk/order/check_order";

    public static final String NEED_SIGN_UP_WITH_ID = "sdk/auth/agent_info";

    public static final String ENTER_GAME = "sdk/member/enter_game";

    public static final String VERIFY_SMS_CODE = "sdk/auth/check_code";

    public static final String BASE_URL = "https://gateway.example/";

    public static final String TEST_BASE_URL = "https://gateway-test.example/";

    /**
     * Built eagerly. Retrofit is set up once with BASE_URL, or with the system property
     * wansdk.base_url when it is set (a gateway on this machine).
     */
    private static OneHttpClient ourInstance = new OneHttpClient();

    /**
     * Created once in the constructor, and every request goes through it.
     */
    private OneService oneService;

    /**
     * The instance is built during class initialization, so Retrofit is created on first use of
     * the class.
     */
    public static OneHttpClient getInstance() {
        return ourInstance;
    }

    private OneHttpClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("wansdk.base_url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        oneService = retrofit.create(OneService.class);
    }

    /**
     * The caller's map is modified in place, and a null map is replaced with a new one. The keys
     * action, app_id, channel_id, sub_channel_id and imei overwrite any caller values of the same
     * name. The shared user is dereferenced without a null check, so one must exist before any
     * request.
     */
    public Observable<NetData> request(HashMap<String, Object> params, final String api) {
        if (params == null) {
            params = new HashMap<>(5);
        }
        params.put("action", api);

        // 公共参数
        params.put("app_id", WanApi.getAppId());
        params.put("channel_id", WanApi.getChannelId());
        params.put("sub_channel_id", WanApi.getSubChannelId());
        params.put("imei", WanApi.getImei());

        // token
        User user = UserManager.getInstance().getUser();
        String token = user.getToken();
        // token and user_id are sent only when non-empty, so once a 403 has cleared the token,
        // later requests go without it.
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }

        // 用户 ID
        String userId = user.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }

        // Every response becomes exactly one outcome. On ret 0 it emits onNext then onComplete,
        // and so does the update check on ret 3738, whose message its callers show. Otherwise it
        // emits onError carrying the server msg. Other subscribers can therefore treat
        // onComplete as success.
        return oneService.request(params)
                .flatMap(new Function<Map<String, Object>, ObservableSource<NetData>>() {
                    @Override
                    public ObservableSource<NetData> apply(Map<String, Object> result) throws Exception {
                        // A failure of the call itself never reaches this function and arrives at
                        // subscribers as onError with its own exception.
                        final NetData netData = new NetData(result);
                        // The outcome is decided when this inner observable is subscribed, which
                        // flatMap does for each response.
                        return Observable.create(new ObservableOnSubscribe<NetData>() {
                            @Override
                            public void subscribe(ObservableEmitter<NetData> e) throws Exception {
                                // The emulator check runs only when a successful map payload
                                // reports simulator as 0; a missing key reads as -1 and skips it.
                                // For example, {"ret":0,"data":{"simulator":0}} on an emulator
                                // ends in onError with the checker's message, even though ret is
                                // 0.
                                if (netData.isSuccess()
                                        && netData.getInt("simulator", -1) == 0
                                        && EmulatorChecker.getInstance().isRunningInEmulator()) {
                                    e.onError(new Error(EmulatorChecker.getInstance().getMsg()));
                                } else if (netData.isSuccess()
                                        || (netData.getRet() == 3738 && CHECK_UPDATE.equals(api))) {
                                    e.onNext(netData);
                                    e.onComplete();
                                } else if (netData.getRet() == 403) {
                                    // 更新 token 为空
                                    UserManager.getInstance().getUser().setToken(null);
                                    e.onError(new Error(netData.getMsg()));
                                } else {
                                    // A response without msg produces an Error whose message is
                                    // null.
                                    e.onError(new Error(netData.getMsg()));
                                }
                            }
                        });
                    }
                });
    }

}
