/*
 * A Retrofit client that reads the signing key on every call. When the key is null or empty, it
 * sends the request unchanged through a default OkClient. Otherwise it adds a "client" query
 * parameter, signs the resulting URL with UrlSigner and sends a new request with the same method,
 * headers and body.
 */
package com.linecorp.toss.support.network.retrofit;

import android.net.Uri;

import com.linecorp.toss.core.google.GoogleMapSigningKeyHolder;
import com.linecorp.toss.core.google.UrlSigner;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * Google Maps API 호출 시, signing key가 있으면 client 파라미터를 붙이고 URL을 서명하여 요청합니다.
 * signing key가 없으면 원래 요청을 그대로 전송합니다.
 */

public class GoogleSigningOkClient implements Client {

    private final OkClient okClient = new OkClient();
    private final UrlSigner urlSigner = new UrlSigner();

    @Override
    public Response execute(Request request) throws IOException {

        final String signingKey = GoogleMapSigningKeyHolder.getInstance().getSigningKey();

        Response response;
        if (StringUtils.isEmpty(signingKey)) {
            response = okClient.execute(request);

        } else {
            final Uri baseUri = Uri.parse(request.getUrl());
            Uri.Builder builder = baseUri.buildUpon();
            // The parameter is appended before signing, so the signature covers it.
            builder.appendQueryParameter("client", "gme-YOUR_CLIENT_ID");
            String url = urlSigner.sign(builder.build(), signingKey);
            Request newRequest = new Request(request.getMethod(), url, request.getHeaders(), request.getBody());
            response = okClient.execute(newRequest);
        }

        return response;
    }
}
