package com.cysavik.wansdk.api;

/**
 * 用户校验码回调
 */
public interface GetUserCheckCodeListener {

    /**
     * @param code 服务器生成的校验码，失败时为 null
     */
    void code(String code);
}
