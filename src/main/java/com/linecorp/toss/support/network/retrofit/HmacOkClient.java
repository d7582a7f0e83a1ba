/*
 * A Retrofit client that rewrites each request URL through MACManager.getEncryptUrl and sends the
 * result with the same method, headers and body. It uses an OkHttp client configured like the
 * multipart uploader: HTTP/1.1 only, 30-second connect and read timeouts and a pool from
 * ConnectionPoolFactory.
 */
package com.linecorp.toss.support.network.retrofit;

import com.linecorp.toss.support.TossLog;
import com.naver.api.security.client.MACManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * HMAC 보안 강화를 위한 retrofit client 입니다.
 */
public class HmacOkClient implements Client {

    private static final String LOG_TAG = HmacOkClient.class.getSimpleName();

    private final OkClient okClient;

    public HmacOkClient() {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        okHttpClient.setConnectionPool(ConnectionPoolFactory.createConnectionPool());
        okClient = new OkClient(okHttpClient);
    }

    @Override
    public Response execute(Request request) throws IOException {
        // The URL is computed again for every request; nothing is cached between calls.
        final String hmacUrl = createEncryptUrl(request.getUrl());
        final Request hmacRequest = new Request(request.getMethod(), hmacUrl, request.getHeaders(), request.getBody());
        return okClient.execute(hmacRequest);
    }

    /**
     * 축약된 URL을 HMAC처리한 URL로 반환합니다.
     *
     * @param url 축약 URL <br/>
     * ex) abcd/package.hex
     * @return HMAC URL <br/>
     * ex) .../abcd/2D88F0E693E997D7F1402E02EA159BA2065FD22D.hex
     */
    private String createEncryptUrl(String url) {
        // Any exception from MACManager is logged, and the URL is returned as given, so the
        // request is still sent with its plain URL instead of failing.
        try {
            url = MACManager.getEncryptUrl(url);
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "HMAC Encrypt Error", e);
        }
        return url;
    }
}
