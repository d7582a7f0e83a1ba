/*
 * Retrofit client for OBSApi whose base URL follows TossConfig. Each instance registers on the
 * event bus in its initializer, and every posted TossConfig rebuilds the API against the file
 * server domain through initApi. It supplies its own error handler and a request interceptor that
 * adds a session cookie and a User-Agent header. The two request methods forward straight to the
 * inherited api, the first delivering its result to a callback and the second returning the raw
 * response.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.retrofit.RetrofitClientSupport;
import com.linecorp.toss.support.util.TossUserAgentUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

public class OBSApiClient extends RetrofitClientSupport<OBSApi> {
    private static final String LOG_TAG = OBSApiClient.class.getSimpleName();
    private long fileSize;

    {
        // An instance initializer runs for every constructor, so no instance can miss the
        // registration.
        EventBusProvider.getInstance().register(this);
    }

    @Subscribe
    public void tossConfigChanged(final TossConfig tossConfig) {
        TossLog.d(LOG_TAG, "Toss HttpApi Client Toss ServiceInfo config changed~~~~~");
        // Each posted config replaces the API built for the previous domain.
        initApi(OBSApi.class, tossConfig.getTossFileServerDomain());
    }

    @Override
    protected ErrorHandler createErrorHandler() {
        ErrorHandler errorHandler = new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                Response response = cause.getResponse();
                // Only errors with an HTTP response are inspected; network failures skip straight
                // to the return.
                if (cause.getKind() != RetrofitError.Kind.NETWORK && response != null) {
                    if(response.getStatus() == 401) {
                        new MainThreadExecutor().execute(new Runnable() {
                            @Override public void run() {

                            }
                        });
                    }
                }
                // The original RetrofitError is always passed back unchanged.
                return cause;
            }
        };

        return errorHandler;
    }

    @Override
    protected RequestInterceptor createRequestInterceptor() {
        final long fileSize = this.fileSize;
        final RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // The token is read on every request, so the cookie is sent only while the NeoId
                // state is OK and the token is non-empty; otherwise the request goes without it.
                if (NeoIdSdkManager.getState() == NeoIdTokenState.OK && StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
                    request.addHeader("Cookie", "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"");
                }
                // Added to every request, whether or not the cookie was set.
                request.addHeader("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
            }
        };

        return interceptor;
    }

    public void requestEncodeStatus(String oid, final Callback<TossDefaultResponse> cb) {
        api.requestEncodeStatus(oid, cb);
    }

    public retrofit.client.Response requestSyncEncodeStatus(String oid) {
        // Runs on the calling thread and blocks until the response arrives.
        return api.requestSyncEncodeStatus(oid);
    }
}
