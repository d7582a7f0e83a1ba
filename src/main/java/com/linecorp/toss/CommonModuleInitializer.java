package com.linecorp.toss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.linecorp.toss.core.imageloader.ExtendBaseImageDownloader;
import com.linecorp.toss.core.login.TossNeoIdContentParser;
import com.linecorp.toss.core.login.TossNeoIdErrorCode;
import com.linecorp.toss.core.login.TossNeoIdQueryGenerator;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.naver.api.security.client.MACManager;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import jp.line.android.sdk.LineSdkContextManager;

/**
 * Sets up, once at application start, the modules nothing else sets up: logging and statistics,
 * the NeoId login SDK with the app's query generator, parser and error codes, the messenger SDK,
 * the URL signing key, the image loader, and the network status posted on the event bus.
 */
public class CommonModuleInitializer {

    private static final String LOG_TAG = CommonModuleInitializer.class.getSimpleName();

    /**
     * Key MACManager signs API and NeoId URLs with (msgpad/md).
     */
    private static final String HMAC_KEY = "linetoss-android-hmac";

    private final Context context;

    public CommonModuleInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initialize() {
        initLogAndStats();
        initNeoId();
        LineSdkContextManager.initialize(context);
        initMacManager();
        initImageLoader();
        registerNetworkStatusReceiver();
    }

    private void initLogAndStats() {
        NeloLog.init(context);
        Ace.client().init(context);
    }

    private void initNeoId() {
        NeoIdSdkManager.init(context);
        NeoIdSdkManager.setQueryGenerator(new TossNeoIdQueryGenerator());
        NeoIdSdkManager.setContentParser(new TossNeoIdContentParser());
        NeoIdSdkManager.setErrorCodeMapper(new TossNeoIdErrorCode());
    }

    /**
     * A failure is only logged; getEncryptUrl then throws and callers send the URL unsigned.
     */
    private void initMacManager() {
        try {
            MACManager.initialize(HMAC_KEY);
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "MACManager initialize error", e);
        }
    }

    /**
     * ExtendBaseImageDownloader serves the imagethumb:// and videothumb:// schemes and adds the
     * session cookie to server image requests.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new ExtendBaseImageDownloader(context))
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Posts TossNetworkStatus on the bus each time the network goes from available to unavailable
     * or back; the state at registration is the starting point and is not posted.
     */
    private void registerNetworkStatusReceiver() {
        context.registerReceiver(new NetworkStatusReceiver(NetworkUtils.isAvailableNetwork(context)),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static class NetworkStatusReceiver extends BroadcastReceiver {

        private TossNetworkStatus lastStatus;

        NetworkStatusReceiver(boolean available) {
            lastStatus = available ? TossNetworkStatus.AVAILABLE : TossNetworkStatus.UNAVAILABLE;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TossNetworkStatus status = NetworkUtils.isAvailableNetwork(context)
                    ? TossNetworkStatus.AVAILABLE : TossNetworkStatus.UNAVAILABLE;
            if (status != lastStatus) {
                lastStatus = status;
                TossLog.d(LOG_TAG, "network status : " + status);
                EventBusProvider.getInstance().post(status);
            }
        }
    }
}
