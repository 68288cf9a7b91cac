/*
 * Holds the one signed-in User for the SDK and turns each account action into a request through
 * OneHttpClient, mapping the NetData reply back onto that same User object. init must run before
 * most methods, because they read or write the user field directly; only getUser falls back to a
 * fresh User. Login, password reset and every sign-up path end in saveUserFromLogin, which fills
 * the user from the reply and may move the stored auto-login flag in UserProfile, and logout
 * undoes part of that. Tourist login, sub-account calls and needSignUpWithID each parse their own
 * reply shape.
 */
package com.cysavik.wansdk.user;

import android.os.Build;
import android.text.TextUtils;

import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same user and player.
     */
    private static UserManager ourInstance = new UserManager();

    /**
     * The single User that every request method mutates; init creates it, and saveUserFromSignUp
     * assigns it the object it already holds.
     */
    private User user;
    /**
     * Built lazily by getPlayer and refreshed from user on each call.
     */
    private Player player;

    public static UserManager getInstance() {
        return ourInstance;
    }

    private UserManager() {
    }

    
    /**
     * 初始化
     * Must invoke if you want to use the user system
     */
    public void init() {
        this.user = new User();
    }

    public User getUser() {
        // Before init this returns a new empty User on every call without storing it, so changes
        // made to that object are not kept.
        if (user == null) {
            return new User();
        } else {
            return user;
        }
    }

    /**
     * @return player info
     */
    public Player getPlayer() {
        // The same Player instance is reused, and each call overwrites its four fields from the
        // current user, so a caller holding an earlier Player also sees the new values.
        if (player == null) {
            player = new Player();
        }
        player.setAvatar(user.getAvatar());
        player.setNickName(user.getUsername());
        player.setBirthday(user.getBirthday());
        // Only a value of exactly 1 counts as authenticated; 0, 2 or any other value gives false.
        player.setAuthenticated(user.getIdentityAuthentication() == 1);
        return player;
    }

    /**
     *
     * @return true if the user has login, either by tourist or not
     */
    public boolean isLogined() {
        // Tourist login also sets a non-null token, so tourists count as logged in; logout sets
        // the token back to null.
        return user.getToken() != null;
    }

    /**
     * 登录成功，保存用户信息
     * @param netData response
     */
    private User saveUserFromLogin(NetData netData) {
        // Copies the reply's map data into the shared user, then clears the tourist flag, so a
        // password reset or sign-up after a tourist session leaves a non-tourist user.
        user.init(netData.getMapData());
        user.setTourist(false);

        UserProfile userProfile=UserProfile.getInstance();
        // Auto-login is moved from DEFAULT to TRUE only. Any other stored value is left as it is, unlike
        // sign-up, which always writes TRUE.
        if(userProfile.getAutoLogin()==Constants.AUTO_LOGIN_STATUS_DEFAULT)
            userProfile.setAutoLogin(Constants.AUTO_LOGIN_STATUS_TRUE).save();

        return user;
    }

    private User saveUserFromSignUp(NetData netData){
        // saveUserFromLogin returns the user field itself, so this assignment keeps the same
        // object.
        user=saveUserFromLogin(netData);
        // Sign-up always forces auto-login to TRUE, whatever was stored before.
        UserProfile.getInstance().setAutoLogin(Constants.AUTO_LOGIN_STATUS_TRUE).save();
        return user;
    }

    /**
     * 以保存的账号密码自动登录
     * Only used when auto login
     */
    Observable<User> autoLogin(){
        // The display name, not the username field, is sent as the login name, together with the
        // stored password.
        String username=user.getDisplayName();
        return login(username,user.getPassword());
    }


    /**
     * 登录，保存token及登录参数
     *
     * @param username username
     * @param password password
     * @return Observable<User>
     */
    Observable<User> login(final String username, final String password) {
        // The credentials are stored on the user before the request runs, so they stay there even
        // if the request fails; autoLogin later reads them back.
        user.setUsername(username);
        user.setPassword(password);

        // Device brand, model and OS release are sent along with the credentials.
        HashMap<String, Object> params = new HashMap<>(10);
        params.put("username", username);
        params.put("password", password);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os", Build.VERSION.RELEASE);

        // The mapping runs only when a NetData is emitted; an error from the request passes down
        // the Observable without touching the user.
        return OneHttpClient.getInstance().request(params, "sdk/auth/login").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromLogin(netData);
            }
        });
    }

    /**
     * 以游客身份登录
     *
     * @return Observable<User>
     */
    public Observable<User> loginByTourist() {
        HashMap<String, Object> params = new HashMap<>(5);
        // A tourist id saved by an earlier call is sent back as vt_code; on a first run nothing is
        // stored and the key is left out.
        String touristId = UserProfile.getInstance().getTouristId();
        if (!TextUtils.isEmpty(touristId)) {
            params.put("vt_code", touristId);
        }

        return OneHttpClient.getInstance().request(params, "sdk/visitor/login").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                // The reply's uid becomes the sub-account id, and the account fields are cleared
                // so nothing from an earlier non-tourist session remains. The token is set to a
                // fixed non-null string so isLogined reports true.
                user.setSubAccountId(netData.getString("uid"));
                user.setUserId(null);
                user.setTourist(true);
                user.setBalance(0L);
                user.setRealName(null);
                user.setIdNumber(null);
                user.setAvatar(null);
                user.setToken("token");

                // Stores the server's vt_code so the next loginByTourist call sends it.
                UserProfile.getInstance()
                        .setTouristId(netData.getString("vt_code"))
                        .save();

                return user;
            }
        });
    }

    /**
     * 忘记密码重置
     *
     * @param mobile mobile
     * @param password password
     * @param code    verification code
     * @return Observable<User>
     */
    public Observable<User> retrievePassword(String mobile, String password, String code) {
        // Only the new password is stored locally before the request; the mobile is not saved on
        // the user.
        user.setPassword(password);

        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);

        return OneHttpClient.getInstance().request(params, "sdk/auth/forget_password").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromLogin(netData);
            }
        });
    }

    /**
     * 以手机注册
     *
     * @param mobile 手机号
     * @param password 密码
     * @param code 验证码
     * @return Observable<User>
     */
    Observable<User> signUpByMobile(final String mobile, String password, String code) {
        // This overload sends the mobile number as the username too, while the real-name overload
        // below sends no username.
        user.setMobile(mobile);
        user.setPassword(password);

        HashMap<String, Object> params = new HashMap<>(10);
        // An is_mobile value of 1 marks the request as a mobile sign-up; it uses the same endpoint
        // as the username sign-ups.
        params.put("is_mobile", 1);
        params.put("username",mobile);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os", Build.VERSION.RELEASE);

        return OneHttpClient.getInstance().request(params, "sdk/auth/regist").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromSignUp(netData);
            }
        });
    }

    /**
     * 以手机注册，需要实名
     *
     * @param mobile 手机号
     * @param password 密码
     * @param code 验证码
     * @param realName 真实姓名
     * @param idNumber 身份证号码
     * @return Observable<User>
     */
    public Observable<User> signUpByMobile(final String mobile, String password, String code,String realName, String idNumber) {
        user.setMobile(mobile);
        user.setPassword(password);

        HashMap<String, Object> params = new HashMap<>(10);
        params.put("is_mobile", 1);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os", Build.VERSION.RELEASE);
        // The real name and ID number go out as card_name and card_no, the same keys identityAuth
        // uses.
        params.put("card_name", realName);
        params.put("card_no", idNumber);

        return OneHttpClient.getInstance().request(params, "sdk/auth/regist").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromSignUp(netData);
            }
        });
    }

    /**
     * 普通注册
     *
     * @param username username
     * @param password password
     * @return Observable<User>
     */
    public Observable<User> signUpByUsername(final String username, String password) {
        user.setUsername(username);
        user.setPassword(password);

        HashMap<String, Object> params = new HashMap<>(10);
        params.put("username", username);
        params.put("password", password);
        params.put("brand",Build.BRAND);
        params.put("model",Build.MODEL);
        params.put("os",Build.VERSION.RELEASE);

        return OneHttpClient.getInstance().request(params,"sdk/auth/regist").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromSignUp(netData);
            }
        });
    }

    /**
     * Username sign-up that also sends real-name details and a mobile number; like the other
     * sign-ups, it forces auto-login to TRUE on success.
     */
    public Observable<User> signUpByUsername(String username,String password,String realName,String idNumber,String mobile){
        user.setUsername(username);
        user.setPassword(password);

        HashMap<String,Object> params=new HashMap<>(10);
        params.put("username",username);
        params.put("password",password);
        params.put("brand",Build.BRAND);
        params.put("model",Build.MODEL);
        params.put("os",Build.VERSION.RELEASE);
        params.put("card_name",realName);
        params.put("card_no",idNumber);
        params.put("mobile",mobile);

        return OneHttpClient.getInstance().request(params,"sdk/auth/regist").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                return saveUserFromSignUp(netData);
            }
        });
    }

    /**
     * 以游客身份绑定手机号码成为普通用户
     */
    public Observable<User> signUpByTourist(String mobile, final String password, String code){
        // Only the password is stored on the user before the request.
        user.setPassword(password);

        HashMap<String,Object> params=new HashMap<>(5);
        params.put("mobile",mobile);
        // The sub-account id is read from UserProfile, not from the user field that loginByTourist
        // sets.
        params.put("uid",UserProfile.getInstance().getSubAccountId());
        params.put("password",password);
        params.put("code",code);

        return OneHttpClient.getInstance().request(params,"sdk/auth/bind_tel_victor").map(
                new Function<NetData, User>() {
                    @Override
                    public User apply(NetData netData) throws Exception {
                        return saveUserFromSignUp(netData);
                    }
                }
        );
    }

    /**
     * Get user info from server
     *
     * @return Observable<User>
     */
    public Observable<User> getRemoteUser() {
        // Sends an empty parameter map; only username, mobile and the coin balance are copied from
        // the reply, and other user fields stay as they were.
        HashMap<String,Object> params=new HashMap<>(5);
        return OneHttpClient.getInstance().request(params,"sdk/member/get_basic_info").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                user.setUsername(netData.getString("username"));
                user.setMobile(netData.getString("mobile"));
                user.setBalance(netData.getLong("coin"));
                return user;
            }
        });
    }

    /**
     * Bind a mobile
     *
     * @return Observable<NetData>
     */
    public Observable<NetData> bindMobile(String mobile, String code) {
        // Returns the raw reply and does not update user; getRemoteUser reads the mobile back from
        // the server.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", mobile);
        params.put("code", code);

        return OneHttpClient.getInstance().request(params, "sdk/member/bind_tel");
    }

    /**
     * Rebind a mobile
     */
    public Observable<NetData> rebindMobile(String mobile, String code) {
        // Same parameters as bindMobile but a different endpoint; the user is not updated here
        // either.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("mobile", mobile);
        params.put("code", code);

        return OneHttpClient.getInstance().request(params, "sdk/member/replace_tel");
    }

    /**
     * 修改密码
     *
     * @param password 旧密码
     * @param newPassword 新密码
     * @return Observable<User>
     */
    public Observable<User> modifyPassword(String password, final String newPassword) {
        // On success the server's new token replaces the old one, and the new password is stored
        // so a later autoLogin uses it.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("password", password);
        params.put("new_password", newPassword);

        return OneHttpClient.getInstance().request(params,"sdk/member/edit_password").map(new Function<NetData, User>() {
            @Override
            public User apply(NetData netData) throws Exception {
                user.setToken(netData.getString("token"));
                user.setPassword(newPassword);

                return user;
            }
        });
    }

    /**
     * Clear info about current user
     *
     * @param active 主动登出为真
     */
    public void logout(boolean active) {
        // The username is reset to the one saved in UserProfile, and the cleared token makes
        // isLogined return false.
        user.setUsername(UserProfile.getInstance().getUsername());
        user.setToken(null);
        user.setTourist(false);

        // Only an active logout clears the password and turns auto-login from TRUE to DEFAULT. A passive
        // logout keeps both so auto-login can run again.
        if (active) {
            user.setPassword(null);
            UserProfile userProfile=UserProfile.getInstance();
            if(userProfile.getAutoLogin()==Constants.AUTO_LOGIN_STATUS_TRUE)
                userProfile.setAutoLogin(Constants.AUTO_LOGIN_STATUS_DEFAULT).save();
        }

        // The float window is turned off on both active and passive logout.
        WanApi.setCanShowFloatWindow(false);
    }

    /**
     * 进行实名
     *
     * @return Observable<NetData>
     */
    public Observable<NetData> identityAuth(String realName, String idNumber) {
        // Returns the raw reply; the user's identity-authentication flag is not updated here.
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("card_name", realName);
        params.put("card_no", idNumber);

        return OneHttpClient.getInstance().request(params, "sdk/member/bind_id_card");
    }

    /**
     * 是否需要身份证进行注册
     *
     *
     * @return Observable<boolean>
     */
    public Observable<Boolean> needSignUpWithID(){
        // The reply's bare object is read as a flag. For example, Number 1 or 1.7 gives 1 and
        // true; String "1" gives true; "yes" throws NumberFormatException, which is caught and
        // gives 0 and false; null or any other type gives false.
        return OneHttpClient.getInstance().request(null,"sdk/auth/agent_info").map(new Function<NetData, Boolean>() {
            @Override
            public Boolean apply(NetData netData) throws Exception {
                Object object=netData.getObject();
                int value=0;
                if(object instanceof Number){
                    value=((Number) object).intValue();
                }
                if(object instanceof String){
                    try{
                    value=Integer.valueOf((String)object);
                    }catch(Exception e){
                        value=0;
                    }
                }

                return value==1;
            }
        });
    }

    /**
     * 获取小号列表
     *
     * @return Observable<List<SubAccount>>
     */
    public Observable<List<SubAccount>> getSubAccounts(){
        return OneHttpClient.getInstance().request(null,"sdk/member/get_xiaohaos").map(new Function<NetData, List<SubAccount>>() {
            @Override
            public List<SubAccount> apply(NetData netData) throws Exception {
                List<SubAccount> accounts=new ArrayList<>();
                // Each array element is cast to Map; a non-map element throws inside apply, and
                // the Observable reports an error instead of a partial list.
                for(Object object:netData.getArrayData()){
                    accounts.add(SubAccount.create((Map) object));
                }

                return accounts;
            }
        });
    }

    /**
     * 生成一个小号
     *
     * @return Observable<SubAccount>
     */
    public Observable<SubAccount> createSubAccount(){
        return OneHttpClient.getInstance().request(null,"sdk/member/create_xiaohao").map(new Function<NetData, SubAccount>() {
            @Override
            public SubAccount apply(NetData netData) throws Exception {
                // The reply's map data describes the newly created sub-account.
                return SubAccount.create(netData.getMapData());
            }
        });
    }

    /**
     * 编辑一个小号的名称
     *
     * @param subAccountId 小号id
     * @param remark 备注
     * @return Observable<SubAccount>
     */
    public Observable<SubAccount> editSubAccount(String subAccountId,String remark){
        HashMap<String, Object> params = new HashMap<>(5);
        // The sub-account id goes out as uid and the remark as name; the reply's map becomes the
        // returned SubAccount.
        params.put("uid", subAccountId);
        params.put("name", remark);

        return OneHttpClient.getInstance().request(params, "sdk/member/edit_xiaohao_name").map(new Function<NetData, SubAccount>() {
            @Override
            public SubAccount apply(NetData netData) throws Exception {
                return SubAccount.create(netData.getMapData());
            }
        });
    }


}
