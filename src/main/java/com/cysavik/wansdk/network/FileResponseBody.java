/*
 * Wraps an OkHttp response body so that reading it reports progress. Content type and length come
 * from the wrapped body. source() returns a single buffered source that forwards each read and
 * then calls the callback's onLoading with the content length and the running byte total.
 */
package com.cysavik.wansdk.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 包装下载的响应体，每读到一段数据就把已读字节数报告给 RetrofitCallback.onLoading
 */
public class FileResponseBody<T> extends ResponseBody {

    private final ResponseBody responseBody;
    private final RetrofitCallback<T> callback;
    private BufferedSource bufferedSource;

    public FileResponseBody(ResponseBody responseBody, RetrofitCallback<T> callback) {
        this.responseBody = responseBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so repeated calls share one stream and one running total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream and is not reported. For a 20000-byte body
                    // read in chunks of 8192, the totals reported are 8192, 16384 and 20000.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                        callback.onLoading(contentLength(), totalBytesRead);
                    }
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
