/*
 * Holds the signed-in user's account fields in memory and mirrors them into the UserProfile
 * singleton. The constructor restores stored values, init replaces them from a server response map
 * and saves them in one chain, and each persisted setter updates its field then saves that value.
 * The tourist and auto-login flags live only in memory; while the tourist flag is set, the
 * username, mobile and display-name getters return a fixed tourist label instead of the stored
 * values.
 */
package com.cysavik.wansdk.user;

import android.text.TextUtils;

import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.MapValueHelper;

import java.util.Map;

/**
 * 用户信息
 */
public class User {

    private String userId;
    private String username;
    private String mobile;
    private String password;
    private String token;
    private String avatar;
    private long balance;
    private int identityAuthentication;
    private String realName;
    private String idNumber;
    private boolean isTourist;
    private String birthday;
    private String subAccountId;

    private boolean autoLogin;

    /**
     * Every setter except setTourist and setAutoLogin, plus init and minusBalance, writes through
     * this profile and then calls save.
     */
    private UserProfile userProfile = UserProfile.getInstance();

    /**
     * subAccountId, isTourist and autoLogin are not read back here, so a fresh User starts with
     * subAccountId null and both flags false.
     */
    public User() {
        userId = userProfile.getUserId();
        username = userProfile.getUsername();
        mobile = userProfile.getMobile();
        password = userProfile.getPassword();
        token = userProfile.getToken();
        avatar = userProfile.getAvatar();
        balance = userProfile.getBalance();
        identityAuthentication = userProfile.getIdentityAuthentication();
        realName = userProfile.getRealName();
        idNumber = userProfile.getIdNumber();
        birthday = userProfile.getBirthday();
    }

    /**
     * Maps server keys onto fields, e.g. "coin" to balance, "is_bind" to identityAuthentication
     * and "card_name"/"card_no" to realName/idNumber; password and subAccountId keep their current
     * values and are not in the save chain.
     */
    public void init(Map<String, Object> data) {
        MapValueHelper mapValueHelper = new MapValueHelper(data);

        userId = mapValueHelper.getString("user_id");
        username = mapValueHelper.getString("username");
        mobile = mapValueHelper.getString("mobile");
        avatar = mapValueHelper.getString("avatar");
        balance = mapValueHelper.getInt("coin");
        identityAuthentication = mapValueHelper.getInt("is_bind");
        realName = mapValueHelper.getString("card_name");
        idNumber = mapValueHelper.getString("card_no");
        birthday = mapValueHelper.getString("birthday");
        token = mapValueHelper.getString("token");

        // 保存数据
        userProfile.setUserId(userId)
                .setUsername(username)
                .setMobile(mobile)
                .setAvatar(avatar)
                .setBalance(balance)
                .setIdentityAuthentication(identityAuthentication)
                .setRealName(realName)
                .setIdNumber(idNumber)
                .setBirthday(birthday)
                .setToken(token)
                .save();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;

        userProfile.setUserId(userId).save();
    }

    /**
     * The tourist check masks the stored name without changing it, so clearing the flag shows the
     * real value again.
     */
    public String getUsername() {
        return isTourist ? "游客" : username;
    }

    public void setUsername(String username) {
        this.username = username;

        userProfile.setUsername(username).save();
    }

    public String getMobile() {
        return isTourist ? "游客" : mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;

        userProfile.setMobile(mobile).save();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;

        userProfile.setPassword(password).save();
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;

        userProfile.setAvatar(avatar).save();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;

        userProfile.setToken(token).save();
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;

        userProfile.setBalance(balance).save();
    }

    public int getIdentityAuthentication() {
        return identityAuthentication;
    }

    public void setIdentityAuthentication(int identityAuthentication) {
        this.identityAuthentication = identityAuthentication;

        userProfile.setIdentityAuthentication(identityAuthentication).save();
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;

        userProfile.setRealName(realName).save();
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;

        userProfile.setIdNumber(idNumber).save();
    }

    public boolean isTourist() {
        return isTourist;
    }

    /**
     * Kept in memory only; unlike the persisted setters it does not touch the profile.
     */
    public void setTourist(boolean tourist) {
        isTourist = tourist;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;

        userProfile.setBirthday(birthday).save();
    }

    public String getSubAccountId() {
        return subAccountId;
    }

    public void setSubAccountId(String subAccountId) {
        this.subAccountId = subAccountId;

        userProfile.setSubAccountId(subAccountId).save();
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void minusBalance(long amount) {
        // Subtracts and persists the new balance, e.g. 100 minus 30 leaves 70 both here and in the
        // profile.
        balance -= amount;

        userProfile.setBalance(balance).save();
    }

    public boolean isMobileExist() {
        // Reads the raw mobile field rather than getMobile, so it reports a stored number even
        // while the tourist flag masks it.
        return !TextUtils.isEmpty(mobile);
    }

    public String getDisplayName() {
        // Falls back in order: tourist label, then mobile if non-empty, then username; a
        // non-tourist with mobile null and username "abc" shows "abc".
        if (isTourist) {
            return "游客";
        } else if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        } else {
            return username;
        }
    }
}
