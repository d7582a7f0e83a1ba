/*
 * Process-wide singleton that owns the shared services and keeps the local media list in step with
 * the device's MediaStore. onCreate builds the executor, config producer, media manager and
 * observer before anything uses them. MediaStore changes only raise a flag. The list is actually
 * reloaded when the app returns to the foreground or when initApiAndMediaItems runs. Reloads run
 * one at a time on a single background thread and post InitialLocalItemEvent when they succeed.
 */
package com.linecorp.toss;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import com.linecorp.toss.core.LocalMediaItemManager;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.core.config.RemoteConfigProducer;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.google.GoogleMapSigningKeyHolder;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.InitialLocalItemEvent;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhn.android.system.AppActiveChecker;
import com.nhncorp.nelo2.annotation.NeloConf;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@NeloConf(serverPort = 10006, collectorUrl = "log-collector.example",
        projectName = "LINETOSS_Android", projectVersion = "1.1.3", enableSendLogCatMain = true)
public class TossApplication extends Application {

    private static final String LOG_TAG = TossApplication.class.getSimpleName();

    /**
     * A single thread, so media refreshes never overlap and run in submission order.
     */
    private ExecutorService threadPool;
    private RemoteConfigProducer remoteConfigProducer;
    private LocalMediaItemManager localMediaItemManager;
    private MediaStoreContentObserver contentObserver;

    /**
     * Volatile because the main-thread observer and the refresh worker thread both write it and
     * loadMediaItems reads it.
     */
    private volatile boolean dataChangeDetected;
    /**
     * Set in the constructor, so getInstance works before onCreate, but the fields it creates are
     * still null until then.
     */
    private static TossApplication instance;

    /**
     * Null until setTossUserInfo is called; access is not synchronized.
     */
    private TossUserInfoResponse.TossUserInfoItem tossUserInfo;

    private TossHttpsApiClient apiClient;

    public TossApplication() {
        super();
        instance = this;
    }

    public static TossApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TossLog.d(LOG_TAG, "Application onCreate!!!");

        AppActiveChecker.init(this);
        AppActiveChecker.registerReceiver(this, appActiveReceiver);

        GoogleMapSigningKeyHolder.getInstance().init(this);

        threadPool = Executors.newSingleThreadExecutor();
        remoteConfigProducer = new RemoteConfigProducer();
        localMediaItemManager = new LocalMediaItemManager();
        contentObserver = new MediaStoreContentObserver(new Handler());

        initCommonModule();

        registerContentObserver();
    }

    public void initApiAndMediaItems() {
        TossLog.d(LOG_TAG, "init api and media items~~");
        callRemoteConfigApi();
        loadMediaItems();
    }

    public void callRemoteConfigApi() {
        remoteConfigProducer.callRemoteConfigApi();
    }

    public TossConfig getCurrentTossConfig() {
        return remoteConfigProducer.getCurrentRemoteConfig().getTossConfig();
    }

    public LocalMediaItemManager getLocalMediaItemManager() {
        return localMediaItemManager;
    }

    @Override
    public void onTerminate() {
        threadPool.shutdownNow();
        remoteConfigProducer.destroy();
        localMediaItemManager.destroy();
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Fires when the app's UI becomes hidden, so the last event time is saved as the app goes
        // to the background.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Ace.client().saveLastEventTime();
        }
    }

    /**
     * Refreshes only on first load or after a detected change. The flag is cleared before
     * submitting, so a MediaStore change during the refresh sets it again and causes another
     * refresh on the next call.
     */
    private void loadMediaItems() {
        if (localMediaItemManager.isInitialized() == false || dataChangeDetected == true) {
            if (dataChangeDetected == true) {
                TossLog.d(LOG_TAG, "Changed Data Apply");
            }
            dataChangeDetected = false;
            threadPool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        localMediaItemManager.refresh();
                    } catch (Exception e) {
                        TossLog.e(LOG_TAG, "Media refresh failed", e);
                        // Let the next load try the refresh again.
                        dataChangeDetected = true;
                        return null;
                    }
                    // Sent only after a successful refresh, so listeners never see a half-loaded
                    // list.
                    EventBusProvider.getInstance().post(new InitialLocalItemEvent());
                    return null;
                }
            });
        }
    }

    private void initCommonModule() {
        CommonModuleInitializer initializer = new CommonModuleInitializer(getApplicationContext());
        initializer.initialize();
    }

    private void registerContentObserver() {
        // Descendant notifications are on, so changes to single image or video rows also set the
        // flag; both tables share one observer.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    private final BroadcastReceiver appActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An active screen-on broadcast is only logged; an active broadcast without screen-on
            // counts as a background-to-foreground return and reloads media. Inactive broadcasts
            // are ignored.
            if (AppActiveChecker.isActive(intent)) {
                if (AppActiveChecker.isScreenOn(intent)) {
                    TossLog.d(LOG_TAG, "Screen On");
                } else {
                    TossLog.d(LOG_TAG, "BG->FG");
                    loadMediaItems();
                }
            }
        }
    };

    private class MediaStoreContentObserver extends ContentObserver {
        public MediaStoreContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Only marks the data as stale; the reload waits for loadMediaItems.
         */
        @Override
        public void onChange(boolean selfChange) {
            TossLog.d(LOG_TAG, "MediaStore changed!!! - selfChange : " + selfChange);
            dataChangeDetected = true;
        }
    }

    // UserInfo
    public TossUserInfoResponse.TossUserInfoItem getTossUserInfo() {
        return this.tossUserInfo;
    }

    public void setTossUserInfo(TossUserInfoResponse.TossUserInfoItem tossUserInfo) {
        this.tossUserInfo = tossUserInfo;
    }

    /**
     * Synchronized lazy creation, so callers on different threads, such as the push service, share
     * one client.
     */
    public synchronized TossHttpsApiClient getApiClient() {
        if (this.apiClient == null) {
            this.apiClient = new TossHttpsApiClient();
        }
        return this.apiClient;
    }



}
