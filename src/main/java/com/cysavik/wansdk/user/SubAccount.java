/*
 * Holds one sub-account entry read from a server response map. create copies six keyed values into
 * private fields through MapValueHelper, and the getters return them. setStatus is the one setter,
 * so only status can change after creation.
 */
package com.cysavik.wansdk.user;

import com.cysavik.wansdk.utils.MapValueHelper;

import java.util.Map;

/**
 * 小号
 */
public class SubAccount {

    private String uid;
    private String title;
    private String remark;
    /**
     * 1 为可进入游戏，其他状态显示 statusTitle
     */
    private int status;
    private String statusTitle;
    private String amountTitle;

    public static SubAccount create(Map<String, Object> map) {
        MapValueHelper helper = new MapValueHelper(map);
        SubAccount subAccount = new SubAccount();
        subAccount.uid = helper.getString("uid");
        subAccount.title = helper.getString("title");
        // remark comes from the "name" key, not a "remark" key; renaming either side breaks this
        // mapping.
        subAccount.remark = helper.getString("name");
        // statusTitle and amountTitle are plain text, so the caller shows them as they arrive.
        subAccount.status = helper.getInt("status");
        subAccount.statusTitle = helper.getString("status_title");
        subAccount.amountTitle = helper.getString("amount_title");
        return subAccount;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getRemark() {
        return remark;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Lets a caller change the entry state without rebuilding the object from a map.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public String getAmountTitle() {
        return amountTitle;
    }
}
