/*
 * Keeps the signed-in user's profile, token, channel ids and a few display settings as separate
 * keys in the private "user_profile" SharedPreferences file, behind a process-wide singleton. init
 * must run first: it opens the file and creates the one shared editor. On its first run per
 * install it also migrates a legacy JSON "user" entry into the per-field keys. Each setter only
 * stages a value on that editor and returns this for chaining, and nothing reaches disk or becomes
 * visible to the getters until save commits it.
 */
package com.cysavik.wansdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.user.User;

public class UserProfile {
    /**
     * Created eagerly when the class loads. getInstance always returns this one object, so all
     * callers share the same editor and its staged changes.
     */
    private static UserProfile ourInstance = new UserProfile();
    public static UserProfile getInstance() {
        return ourInstance;
    }
    private UserProfile() {}

    /**
     * Stays null until init runs, so any getter or setter called before init throws
     * NullPointerException.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused for the life of the object, so changes staged by different callers are
     * all committed together by the next save.
     */
    private SharedPreferences.Editor editor;

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // A profile_version of 1 marks the migration as done. A missing key reads as 0, so the
        // block below runs once on a fresh or legacy file.
        if (getProfileVersion() == 1) {
            return;
        }

        String userString = sharedPreferences.getString("user", "");

        // Only a legacy file holds a non-empty JSON "user" entry; without one, the migration just
        // stamps the version.
        if (!TextUtils.isEmpty(userString)) {

            Gson gson = new Gson();
            User user = gson.fromJson(userString, User.class);

            setUserId(user.getUserId());
            setUsername(user.getUsername());
            setMobile(user.getMobile());
            setAvatar(user.getAvatar());
            setBalance(user.getBalance());
            setIdentityAuthentication(user.getIdentityAuthentication());
            setRealName(user.getRealName());
            setIdNumber(user.getIdNumber());
            // The boolean flag becomes one of the int status constants, because the per-field key
            // stores an int whose unset value is AUTO_LOGIN_STATUS_DEFAULT.
            setAutoLogin(user.isAutoLogin() ? Constants.AUTO_LOGIN_STATUS_TRUE : Constants.AUTO_LOGIN_STATUS_FALSE);

            // The removal is staged on the same editor. The copied fields, the removal and the new
            // version therefore land in the single commit below, taking a legacy file from one
            // JSON entry to per-field keys plus profile_version 1 at once.
            removeUser();
        }

        setProfileVersion(1);
        save();
    }

    /**
     * commit writes synchronously on the calling thread and applies every change staged since the
     * last save.
     */
    public void save() {
        editor.commit();
    }



    public UserProfile setProfileVersion(int version) {
        editor.putInt("profile_version", version);
        return this;
    }

    public int getProfileVersion() {
        return sharedPreferences.getInt("profile_version", 0);
    }

    public UserProfile setUserId(String userId) {
        editor.putString("user_id", userId);
        return this;
    }

    public String getUserId() {
        return sharedPreferences.getString("user_id", null);
    }

    public UserProfile setUsername(String username) {
        editor.putString("username", username);
        return this;
    }

    public String getUsername() {
        return sharedPreferences.getString("username", null);
    }

    public UserProfile setMobile(String mobile) {
        editor.putString("mobile", mobile);
        return this;
    }

    public String getMobile() {
        return sharedPreferences.getString("mobile", null);
    }

    public UserProfile setBalance(long balance) {
        editor.putLong("balance", balance);
        return this;
    }

    /**
     * The stored primitive long is boxed on return; an unset balance reads as 0.
     */
    public Long getBalance() {
        return sharedPreferences.getLong("balance", 0);
    }

    public UserProfile setPassword(String password) {
        editor.putString("password", password);
        return this;
    }

    public String getPassword() {
        return sharedPreferences.getString("password", null);
    }

    public UserProfile setToken(String token) {
        editor.putString("token", token);
        return this;
    }

    public String getToken() {
        return sharedPreferences.getString("token", null);
    }

    public UserProfile setAvatar(String avatar) {
        editor.putString("avatar", avatar);
        return this;
    }

    public String getAvatar() {
        return sharedPreferences.getString("avatar", null);
    }


    public UserProfile setIdentityAuthentication(int identityAuthentication) {
        editor.putInt("identity_auth", identityAuthentication);
        return this;
    }

    public int getIdentityAuthentication() {
        return sharedPreferences.getInt("identity_auth", 0);
    }

    public UserProfile setRealName(String realName) {
        editor.putString("real_name", realName);
        return this;
    }

    public String getRealName() {
        return sharedPreferences.getString("real_name", null);
    }

    public UserProfile setIdNumber(String idNumber) {
        editor.putString("id_number", idNumber);
        return this;
    }

    public String getIdNumber() {
        return sharedPreferences.getString("id_number", null);
    }

    public UserProfile setBirthday(String birthday) {
        editor.putString("birthday", birthday);
        return this;
    }

    public String getBirthday() {
        return sharedPreferences.getString("birthday", null);
    }

    public UserProfile setCustomerServiceTel(String tel) {
        editor.putString("customer_service_tel", tel);
        return this;
    }

    public String getCustomerServiceTel() {
        // The customer service, channel and ad getters default to an empty string when unset. The
        // account fields, such as user_id, token and mobile, default to null instead.
        return sharedPreferences.getString("customer_service_tel", "");
    }

    public UserProfile setCustomerServiceQQ(String qq) {
        editor.putString("customer_service_qq", qq);
        return this;
    }

    public String getCustomerServiceQQ() {
        return sharedPreferences.getString("customer_service_qq", "");
    }

    public UserProfile setChannelId(String channelId) {
        editor.putString("channel_id", channelId);
        return this;
    }

    public String getChannelId() {
        return sharedPreferences.getString("channel_id", "");
    }

    public UserProfile setSubChannelId(String subChannelId) {
        editor.putString("sub_channel_id", subChannelId);
        return this;
    }

    public String getSubChannelId() {
        return sharedPreferences.getString("sub_channel_id", "");
    }

    public UserProfile setTouristId(String id) {
        editor.putString("tourist_id", id);
        return this;
    }

    public String getTouristId() {
        return sharedPreferences.getString("tourist_id", null);
    }

    public UserProfile setSubAccountId(String id) {
        editor.putString("sub_account_id", id);
        return this;
    }

    public String getSubAccountId() {
        return sharedPreferences.getString("sub_account_id", null);
    }

    public UserProfile setAutoLogin(int status) {
        editor.putInt("auto_login", status);
        return this;
    }

    public int getAutoLogin() {
        return sharedPreferences.getInt("auto_login", Constants.AUTO_LOGIN_STATUS_DEFAULT);
    }

    public UserProfile setAdImg(String url) {
        editor.putString("ad_img", url);
        return this;
    }

    public String getAdImg() {
        return sharedPreferences.getString("ad_img", "");
    }

    /**
     * Parses the legacy "user" entry. Once init has migrated and saved, that key is gone and the
     * per-field getters hold the profile.
     */
    public User getUser() {
        String userString = sharedPreferences.getString("user", "");
        return new Gson().fromJson(userString, User.class);
    }

    /**
     * Only stages the removal; it takes effect at the next save.
     */
    public UserProfile removeUser() {
        editor.remove("user");
        return this;
    }
}
