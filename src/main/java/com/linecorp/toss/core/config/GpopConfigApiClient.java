/*
 * Builds the Retrofit client that RemoteConfigProducer uses to fetch GPOP connection settings. The
 * constructor gathers the carrier code and the stored build date once, then binds the API to the
 * primary HTTPS address. Every request carries a User-Agent header. A fail-over error makes the
 * client call initApi again with the backup address.
 */
package com.linecorp.toss.core.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossGpopConnectionsResponse;
import com.linecorp.toss.support.network.retrofit.RetrofitClientSupport;
import com.linecorp.toss.support.util.AndroidUtils;
import com.linecorp.toss.support.util.NetworkErrorCheckUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.TossUserAgentUtils;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;

/**
 * Gpop API Client
 *
 */
public class GpopConfigApiClient extends RetrofitClientSupport<GpopConfigApi> {

    private static final String HTTPS_SCHEME = "https://";

    private static final String GPOP_SERVICE_ID = "toss";

    private static final String DEFAULT_GPOP_URL = HTTPS_SCHEME + "primary-gateway.example";

    private static final String DEFAULT_FALLBACK_GPOP_URL = HTTPS_SCHEME + "backup-gateway.example";

    private String carrierCode;

    private String appVersion;

    private long buildDate;

    public GpopConfigApiClient() {
        Context context = TossApplication.getInstance().getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        carrierCode = AndroidUtils.getCarrierCode(telephonyManager);
        appVersion = "1.1.3";
        // Build date that RemoteConfigProducer saves after a complete GPOP response; it reads as
        // -1 until one has been stored.
        buildDate = SharedPreferenceUtils.getPreferenceLong(context, "GPOP_BUILD_DATE", -1L);
        initApi(GpopConfigApi.class, DEFAULT_GPOP_URL);
    }

    @Override
    protected ErrorHandler createErrorHandler() {
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                // The error is returned unchanged either way, so the caller's failure callback
                // still runs; only errors that NetworkErrorCheckUtils counts as fail-over lead to
                // the backup address.
                if (NetworkErrorCheckUtils.isFailOverError(cause)) {
                    initApi(GpopConfigApi.class, DEFAULT_FALLBACK_GPOP_URL);
                }

                return cause;
            }
        };
    }

    @Override
    protected RequestInterceptor createRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
            }
        };
    }

    public void requestGpopConnections(Callback<TossGpopConnectionsResponse> callback) {
        // Each request sends the fixed service id with the values captured in the constructor, so
        // a build date saved later is not seen by this instance.
        api.requestGpopConnections(GPOP_SERVICE_ID, carrierCode, appVersion, buildDate, callback);
    }

}
