/*
 * Declares the Retrofit endpoints the SDK calls for accounts, sub accounts, phone binding,
 * identity checks, cards, payments, top-ups, update checks and environment checks. Each method is
 * a form-encoded POST whose body is built only from the entries of the params map the caller
 * passes in. Each returns an Observable of the reply parsed into a string-keyed map, so callers
 * read fields by key. All paths start with "/", so Retrofit resolves them against the host root of
 * its base URL and drops any path the base URL carries.
 */
package com.cysavik.wansdk.network;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Some methods share one endpoint. topUpByWechat and topUpByAlipay both post to /mem/buy_coin, and
 * payByWanCard and payByWanCoin both post to /mem/pay, so the server can tell them apart only by
 * the fields in the map. Retrofit's FieldMap rejects a null map, or a null key or value, with
 * IllegalArgumentException when the request is built. It turns each value into text before
 * form-encoding it. Changing a path here changes the request for every caller of that method.
 */
public interface UserService {

    //登录
    @FormUrlEncoded
    @POST("/sdk/auth/login")
    Observable<Map<String, Object>> login(@FieldMap Map<String, Object> params);

    //注册
    @FormUrlEncoded
    @POST("/sdk/auth/regist")
    Observable<Map<String, Object>> signUp(@FieldMap Map<String, Object> params);

    //检测手机号是否存在
    @FormUrlEncoded
    @POST("/sdk/auth/check_mobile")
    Observable<Map<String, Object>> checkMobile(@FieldMap Map<String, Object> params);

    //忘记密码
    @FormUrlEncoded
    @POST("/sdk/auth/forget_password")
    Observable<Map<String, Object>> retrievePassword(@FieldMap Map<String, Object> params);

    //修改密码
    @FormUrlEncoded
    @POST("/sdk/member/edit_password")
    Observable<Map<String, Object>> modifyPassword(@FieldMap Map<String, Object> params);

    //绑定手机号
    @FormUrlEncoded
    @POST("/sdk/member/bind_tel")
    Observable<Map<String, Object>> bindMobile(@FieldMap Map<String, Object> params);

    //更换手机号
    @FormUrlEncoded
    @POST("/sdk/member/replace_tel")
    Observable<Map<String, Object>> rebindMobile(@FieldMap Map<String, Object> params);

    //实名认证
    @FormUrlEncoded
    @POST("/sdk/member/bind_id_card")
    Observable<Map<String, Object>> identityAuthentication(@FieldMap Map<String, Object> params);

    //修改子账号备注
    @FormUrlEncoded
    @POST("/sdk/member/edit_xiaohao_name")
    Observable<Map<String, Object>> modifySubAccountRemark(@FieldMap Map<String, Object> params);

    //客服联系方式
    @FormUrlEncoded
    @POST("/sdk/member/kefu_info")
    Observable<Map<String, Object>> getCustomerServiceContact(@FieldMap Map<String, Object> params);

    //获取用户信息
    @FormUrlEncoded
    @POST("/sdk/member/get_basic_info")
    Observable<Map<String, Object>> getUser(@FieldMap Map<String, Object> params);

    //获取玩卡
    @FormUrlEncoded
    @POST("/sdk/member/card")
    Observable<Map<String, Object>> getWanCards(@FieldMap Map<String, Object> params);

    //获取可用玩卡
    @FormUrlEncoded
    @POST("/sdk/member/pay_card_list")
    Observable<Map<String, Object>> getAvailableWanCards(@FieldMap Map<String, Object> params);

    //获取平台协议
    @FormUrlEncoded
    @POST("/sdk/auth/get_agreement")
    Observable<Map<String, Object>> getUserAgreement(@FieldMap Map<String, Object> params);

    //查询绑定的小号列表
    @FormUrlEncoded
    @POST("/sdk/member/get_xiaohaos")
    Observable<Map<String, Object>> getSubAccounts(@FieldMap Map<String, Object> params);

    //获取消费记录
    @FormUrlEncoded
    @POST("/sdk/member/consume_record")
    Observable<Map<String, Object>> getConsumeRecords(@FieldMap Map<String, Object> params);

    //获取广告数据
    @FormUrlEncoded
    @POST("/sdk/member/get_ad")
    Observable<Map<String, Object>> getAd(@FieldMap Map<String, Object> params);

    //申请新的小号
    @FormUrlEncoded
    @POST("/sdk/member/create_xiaohao")
    Observable<Map<String, Object>> createSubAccount(@FieldMap Map<String, Object> params);

    //游客登录
    @FormUrlEncoded
    @POST("/sdk/visitor/login")
    Observable<Map<String, Object>> loginByTourist(@FieldMap Map<String, Object> params);

    //游客升级正式用户
    @FormUrlEncoded
    @POST("/sdk/member/bind_tel_victor")
    Observable<Map<String, Object>> signUpByTourist(@FieldMap Map<String, Object> params);

    //微信充值
    @FormUrlEncoded
    @POST("/mem/buy_coin")
    Observable<Map<String, Object>> topUpByWechat(@FieldMap Map<String, Object> params);

    //支付宝充值
    @FormUrlEncoded
    @POST("/mem/buy_coin")
    Observable<Map<String, Object>> topUpByAlipay(@FieldMap Map<String, Object> params);

    //玩卡购买
    @FormUrlEncoded
    @POST("/mem/pay")
    Observable<Map<String, Object>> payByWanCard(@FieldMap Map<String, Object> params);

    //玩币购买
    @FormUrlEncoded
    @POST("/mem/pay")
    Observable<Map<String, Object>> payByWanCoin(@FieldMap Map<String, Object> params);

    //支付
    @FormUrlEncoded
    @POST("/mem/pay_trade")
    Observable<Map<String, Object>> pay(@FieldMap Map<String, Object> params);

    //订单检查
    @FormUrlEncoded
    @POST("/mem/check_order_dj")
    Observable<Map<String, Object>> checkOrder(@FieldMap Map<String, Object> params);

    //检测充值订单
    @FormUrlEncoded
    @POST("/mem/check_order")
    Observable<Map<String, Object>> checkTopUpOrder(@FieldMap Map<String, Object> params);

    //需要实名认证
    @FormUrlEncoded
    @POST("/mem/ajax_agent_info")
    Observable<Map<String , Object>> needSignUpWithID(@FieldMap Map<String , Object> params);

    //检查更新
    @FormUrlEncoded
    @POST("/mem/app_up")
    Observable<Map<String , Object>> checkUpdate(@FieldMap Map<String , Object> params);

    //检查模拟器包名
    @FormUrlEncoded
    @POST("/mem/simulator")
    Observable<Map<String , Object>> getPackageNames(@FieldMap Map<String , Object> params);

    //获取需要检测的外挂包名
    @FormUrlEncoded
    @POST("/mem/wg")
    Observable<Map<String , Object>> getPlugPackageNames(@FieldMap Map<String , Object> params);

    //获取外挂检测时间间隔
    @FormUrlEncoded
    @POST("/mem/twg")
    Observable<Map<String , Object>> getCheckPlugInterval(@FieldMap Map<String , Object> params);

    //找回密码验证码
    @FormUrlEncoded
    @POST("/mem/send_ma/forget")
    Observable<Map<String, Object>> verificationCodeForRetrievingPassword(
            @FieldMap Map<String, Object> params
    );

    //获取用户校验码
    @FormUrlEncoded
    @POST("/mem/get_code")
    Observable<Map<String, Object>> getUserCheckCode(
            @FieldMap Map<String, Object> params
    );

    //换绑手机号验证码
    @FormUrlEncoded
    @POST("/mem/replace_tel_code")
    Observable<Map<String, Object>> verificationCodeForResettingMobile(
            @FieldMap Map<String, Object> params
    );

    //设置（绑定手机号）验证码
    @FormUrlEncoded
    @POST("/mem/send_ma")
    Observable<Map<String, Object>> verificationCodeForSettingMobile (
            @FieldMap Map<String, Object> params
    );
}
