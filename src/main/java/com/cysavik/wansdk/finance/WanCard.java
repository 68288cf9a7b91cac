/*
 * Builds card objects from rows of server responses through MapValueHelper. create reads the id,
 * title and balance. createWithFaceValueAndDeadline calls create on the same map and then adds the
 * face value and deadline. Game name and image are never read from the map; callers fill them in
 * afterwards through the setters.
 */
package com.cysavik.wansdk.finance;

import com.cysavik.wansdk.utils.MapValueHelper;

import java.util.Map;

/**
 * 玩币卡
 */
public class WanCard {

    private String id;
    private String title;
    private long balance;
    /**
     * Stays 0, like deadline, for cards made by create alone.
     */
    private long faceValue;
    /**
     * 有效期，Unix 时间（秒）
     */
    private long deadline;
    private String gameName;
    private String gameImg;

    /**
     * sdk/member/pay_card_list 的一行
     */
    public static WanCard create(Map<String, Object> map) {
        MapValueHelper helper = new MapValueHelper(map);
        WanCard wanCard = new WanCard();
        wanCard.id = helper.getString("id");
        wanCard.title = helper.getString("title");
        wanCard.balance = helper.getLong("balance");
        return wanCard;
    }

    /**
     * sdk/member/card 与 sdk/member/card_use 的一行
     */
    public static WanCard createWithFaceValueAndDeadline(Map<String, Object> map) {
        MapValueHelper helper = new MapValueHelper(map);
        // Reuses create for the shared fields, so a change there affects both row kinds. The
        // helper above wraps the same map for the two extra fields.
        WanCard wanCard = create(map);
        wanCard.faceValue = helper.getLong("face_value");
        wanCard.deadline = helper.getLong("deadline");
        return wanCard;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getBalance() {
        return balance;
    }

    public long getFaceValue() {
        return faceValue;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameImg() {
        return gameImg;
    }

    public void setGameImg(String gameImg) {
        this.gameImg = gameImg;
    }
}
