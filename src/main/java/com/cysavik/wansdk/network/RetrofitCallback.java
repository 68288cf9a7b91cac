/*
 * Splits Retrofit's onResponse by HTTP status. 2xx responses go to onSuccess; any other response
 * reaches onFailure as a Throwable carrying the status message. onLoading receives the progress
 * reports made by FileResponseBody.
 */
package com.cysavik.wansdk.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 带下载进度的回调：HTTP 成功时调用 onSuccess，否则 onFailure；进度由 FileResponseBody 报告
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            onFailure(call, new Throwable(response.message()));
        }
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onLoading(long total, long progress);
}
