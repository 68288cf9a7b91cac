/*
 * Retrofit interface with one endpoint. Each request is a form-encoded POST of the given fields to
 * the base URL itself, and the reply is returned as a map.
 */
package com.cysavik.wansdk.network;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 统一网关：所有请求都以表单提交到同一个地址，接口名放在 action 字段
 */
public interface OneService {

    @FormUrlEncoded
    @POST("./")
    Observable<Map<String, Object>> request(@FieldMap Map<String, Object> params);
}
