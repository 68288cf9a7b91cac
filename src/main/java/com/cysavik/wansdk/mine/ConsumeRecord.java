/*
 * Turns one consumption-record row into a read-only object through MapValueHelper. Along the way
 * the numeric pay_type becomes a display name taken from Constants.PAY_METHODS.
 */
package com.cysavik.wansdk.mine;

import com.cysavik.wansdk.base.Constants;
import com.cysavik.wansdk.utils.MapValueHelper;

import java.util.Map;

/**
 * 消费记录
 */
public class ConsumeRecord {

    /**
     * Unix 时间（秒）
     */
    private long addTime;
    private String amount;
    private String gameName;
    private String productName;
    private String payName;

    public static ConsumeRecord create(Map<String, Object> map) {
        MapValueHelper helper = new MapValueHelper(map);
        ConsumeRecord record = new ConsumeRecord();
        record.addTime = helper.getLong("add_time");
        record.amount = helper.getString("amount");
        record.gameName = helper.getString("game_name");
        record.productName = helper.getString("product_name");
        int payType = helper.getInt("pay_type");
        // Only indexes 1 through length - 1 are looked up; 0, negatives and values past the array
        // give an empty name. With a four-entry array, pay_type 2 picks the third entry and
        // pay_type 4 gives an empty name.
        record.payName = payType > 0 && payType < Constants.PAY_METHODS.length ? Constants.PAY_METHODS[payType] : "";
        return record;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getAmount() {
        return amount;
    }

    public String getGameName() {
        return gameName;
    }

    public String getProductName() {
        return productName;
    }

    public String getPayName() {
        return payName;
    }
}
