/*
 * Mutable holder for the player details given to the game on login success: uid, nickname, avatar,
 * birthday and an authenticated flag. Each getter returns what the matching setter stored. Unset
 * strings are null and authenticated defaults to false. The example game reads only uid and
 * nickname.
 */
package com.cysavik.wansdk.api;

/**
 * 玩家信息，登录成功后交给游戏
 */
public class Player {

    private String uid;
    private String nickName;
    private String avatar;
    private String birthday;
    private boolean authenticated;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
