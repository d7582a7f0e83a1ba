/*
 * Fetches server settings in a fixed order: GPOP connections first, then Toss service info, then
 * the Google Maps signing key, skipping any step already satisfied. New GpopConfig and TossConfig
 * objects are published on the event bus. callRemoteConfigApi starts a chain on a single worker
 * thread. Each response callback either starts the next request or clears runningTask, which keeps
 * a second chain from starting meanwhile. The producer also answers GpopChangeEvent by switching
 * the current GpopConfig between its primary and fallback addresses and posting it again.
 */
package com.linecorp.toss.core.config;

import android.content.Context;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.GoogleMapBusinessSigningKeyResponse;
import com.linecorp.toss.core.api.GpopChangeEvent;
import com.linecorp.toss.core.api.TossGpopConnectionsResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossServiceInfoResponse;
import com.linecorp.toss.core.google.GoogleMapSigningKeyHolder;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 서버에서 받은 config값을 갖고 있는 RemoteConfig의 producer
 *
 */
public class RemoteConfigProducer {

    /**
     * A single worker thread, so submitted chains start strictly one at a time.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    private RemoteConfig currentRemoteConfig = RemoteConfig.createDefaultConfig();

    private TossHttpsApiClient httpsApiClient = TossApplication.getInstance().getApiClient();

    private GpopConfigApiClient gpopApiClient = new GpopConfigApiClient();

    // config 요청이 진행 중인지 여부
    private volatile boolean runningTask;

    public RemoteConfigProducer() {
        EventBusProvider.getInstance().register(this);
    }

    public RemoteConfig getCurrentRemoteConfig() {
        return currentRemoteConfig;
    }

    /**
     * After shutdownNow the executor rejects new submits, so a later callRemoteConfigApi that
     * passes its checks would fail at submit.
     */
    public void destroy() {
        EventBusProvider.getInstance().unregister(this);
        threadPool.shutdownNow();
    }

    /**
     * synchronized makes the runningTask check-and-set atomic across callers; the flag is cleared
     * later from callbacks, not here. Nothing is sent while a chain is running, or when both flags
     * are set and a non-empty signing key is held.
     */
    public synchronized void callRemoteConfigApi() {
        boolean hasAllData = currentRemoteConfig.isGpopConfigured() &&
                currentRemoteConfig.isTossConfigured() &&
                StringUtils.isNotEmpty(GoogleMapSigningKeyHolder.getInstance().getSigningKey());

        if (!runningTask && !hasAllData) {
            // Set before submitting, so a call that arrives before the worker runs already sees
            // the chain as busy.
            runningTask = true;
            threadPool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // 서버에서 Gpop설정을 받아오지 못했을 경우
                    if (!currentRemoteConfig.isGpopConfigured()) {
                        runningTask = true;
                        // The callback moves on to service info or the signing key only when
                        // doGpopApiWhenSuccess returns false; a true result ends the chain with
                        // nothing stored.
                        gpopApiClient.requestGpopConnections(new Callback<TossGpopConnectionsResponse>() {
                            @Override
                            public void success(TossGpopConnectionsResponse tossGpopConnectionsResponse, Response response) {
                                boolean done = doGpopApiWhenSuccess(tossGpopConnectionsResponse, response);
                                if (done) {
                                    runningTask = false;
                                } else if (!currentRemoteConfig.isTossConfigured()) {
                                    requestServiceInfoApi();
                                } else if (StringUtils.isEmpty(GoogleMapSigningKeyHolder.getInstance().getSigningKey())) {
                                    requestGoogleKeyApi();
                                } else {
                                    // Every step is already satisfied, so the chain ends and
                                    // runningTask is cleared for the next call.
                                    runningTask = false;
                                }
                            }

                            // A first failure triggers exactly one retry on the same client, whose
                            // error handler may already have called initApi with the backup
                            // address; the retry's outcomes are handled like the first attempt's.
                            @Override
                            public void failure(RetrofitError error) {
                                // gpop 요청을 한번 더 시도한다.
                                gpopApiClient.requestGpopConnections(new Callback<TossGpopConnectionsResponse>() {
                                    @Override
                                    public void success(TossGpopConnectionsResponse tossGpopConnectionsResponse, Response response) {
                                        boolean done = doGpopApiWhenSuccess(tossGpopConnectionsResponse, response);
                                        if (done) {
                                            runningTask = false;
                                        } else if (!currentRemoteConfig.isTossConfigured()) {
                                            requestServiceInfoApi();
                                        } else if (StringUtils.isEmpty(GoogleMapSigningKeyHolder.getInstance().getSigningKey())) {
                                            requestGoogleKeyApi();
                                        } else {
                                            runningTask = false;
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A second failure ends the chain without setting
                                        // gpopConfigured, so the next callRemoteConfigApi tries
                                        // GPOP again.
                                        runningTask = false;
                                    }
                                });
                            }
                        });
                    }
                    // toss 관련 설정값을 서버에서 받아오지 못했을 경우
                    else if (!currentRemoteConfig.isTossConfigured()) {
                        runningTask = true;
                        // Reached only when GPOP settings are already marked present, for example
                        // in a release stage where createDefaultConfig sets the flag.
                        requestServiceInfoApi();
                    }
                    // Google Key가 없을 경우
                    else if (StringUtils.isEmpty(GoogleMapSigningKeyHolder.getInstance().getSigningKey())) {
                        runningTask = true;
                        requestGoogleKeyApi();
                    } else {
                        // Clears the flag set by callRemoteConfigApi when the worker finds nothing
                        // left to fetch.
                        runningTask = false;
                    }

                    return null;
                }
            });
        }
    }

    /**
     * 서버에서 받은 GPOP 연동 정보 갖고 있는 GpopConfig 객체를 Bus로 내보낸다.
     */
    @Produce
    public GpopConfig produceGpopConfig() {
        // Otto calls this when a subscriber registers, handing it the current GpopConfig at once.
        return this.currentRemoteConfig.getGpopConfig();
    }

    /**
     * Toss 서버와 관련된 설정 정보를 갖고 있는 TossConfig 객체를 Bus로 내보낸다.
     */
    @Produce
    public TossConfig produceTossConfig() {
        return this.currentRemoteConfig.getTossConfig();
    }

    @Subscribe
    public void gpopChange(GpopChangeEvent event) {
        // Any event other than CHANGE_TO_FALLBACK restores the primary addresses.
        if (GpopChangeEvent.CHANGE_TO_FALLBACK == event) {
            // The switch happens on the shared GpopConfig instance, so any holder of it sees the
            // new linked addresses even before the config is posted again.
            this.currentRemoteConfig.getGpopConfig().changeToFallBack();
        } else {
            this.currentRemoteConfig.getGpopConfig().changeToNormal();
        }

        // 변경된 GpopConfig를 Bus로 알린다.
        EventBusProvider.getInstance().post(this.currentRemoteConfig.getGpopConfig());
    }

    /**
     * Returns true only when the body, its connection or the connection's apis is missing; that
     * ends the chain without marking GPOP as configured. A 204 keeps the current addresses but
     * marks them configured. A full response replaces the config, saves it with its build date and
     * posts it, then returns false so later steps can run.
     */
    private boolean doGpopApiWhenSuccess(TossGpopConnectionsResponse tossGpopConnectionsResponse, Response response) {
        boolean done = false;
        // 204 is checked before the body, since a no-content reply carries no connection data.
        boolean isNoContent = response.getStatus() == 204;

        if (isNoContent) {
            // 204 No Content인 경우 기존 설정을 그대로 사용한다.
            this.currentRemoteConfig.setGpopConfigured(true);
        } else {
            if (tossGpopConnectionsResponse == null) {
                done = true;
            } else {
                TossGpopConnectionsResponse.TossGpopConnection tossGpopConnection = tossGpopConnectionsResponse.getConnection();
                if (tossGpopConnection == null) {
                    done = true;
                } else {
                    TossGpopConnectionsResponse.ConnectionApis connectionApis = tossGpopConnection.getApis();
                    if (connectionApis == null) {
                        done = true;
                    } else {
                        long buildDate = tossGpopConnectionsResponse.getBuildDate();
                        GpopConfig gpopConfig = createGpopConfig(connectionApis);

                        // Saving first means the next createDefaultConfig and the next
                        // GpopConfigApiClient constructor read these values.
                        saveToSharedPreference(gpopConfig, buildDate);
                        this.currentRemoteConfig.setGpopConfig(gpopConfig);
                        this.currentRemoteConfig.setGpopConfigured(true);

                        EventBusProvider.getInstance().post(gpopConfig);
                    }
                }
            }
        }

        return done;
    }

    /**
     * These keys match the ones read by RemoteConfig.createDefaultConfig and, for the build date,
     * by GpopConfigApiClient.
     */
    private void saveToSharedPreference(GpopConfig gpopConfig, long buildDate) {
        Context context = TossApplication.getInstance().getApplicationContext();

        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_URL", gpopConfig.getGpopUrl());
        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_SSL", gpopConfig.getGpopSsl());
        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_FALLBACK_URL", gpopConfig.getGpopFallBackUrl());
        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_FALLBACK_SSL", gpopConfig.getGpopFallBackSsl());
        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_CONFIGURED", true);
        SharedPreferenceUtils.putPreferenceValue(context, "GPOP_BUILD_DATE", buildDate);
    }

    /**
     * A missing body or result, or a failure, clears runningTask without setting tossConfigured,
     * so a later call asks again. On success the new TossConfig is stored and posted, and the
     * chain goes on to the signing key only if no key is held.
     */
    private void requestServiceInfoApi() {
        httpsApiClient.requestServiceInfo(new Callback<TossServiceInfoResponse>() {
            @Override
            public void success(TossServiceInfoResponse tossServiceInfoResponse, Response response) {
                if (tossServiceInfoResponse == null) {
                    runningTask = false;
                } else {
                    TossServiceInfoResponse.TossServiceInfoItem tossServiceInfoItem = tossServiceInfoResponse.getResult();
                    if (tossServiceInfoItem == null) {
                        runningTask = false;
                    } else {
                        TossConfig tossConfig = createTossConfig(tossServiceInfoItem);
                        currentRemoteConfig.setTossConfig(tossConfig);
                        currentRemoteConfig.setTossConfigured(true);

                        EventBusProvider.getInstance().post(tossConfig);

                        if (StringUtils.isEmpty(GoogleMapSigningKeyHolder.getInstance().getSigningKey())) {
                            requestGoogleKeyApi();
                        } else {
                            runningTask = false;
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                runningTask = false;
            }
        });
    }

    /**
     * Final step of the chain: each outcome clears runningTask, and only a response with a result
     * stores its key in GoogleMapSigningKeyHolder.
     */
    private void requestGoogleKeyApi() {
        httpsApiClient.requestGoogleMapBusinessSigningKey(new Callback<GoogleMapBusinessSigningKeyResponse>() {
            @Override
            public void success(GoogleMapBusinessSigningKeyResponse googleMapBusinessSigningKeyResponse, Response response) {
                if (googleMapBusinessSigningKeyResponse == null) {
                    runningTask = false;
                } else {
                    GoogleMapBusinessSigningKeyResponse.GoogleSigningKey googleSigningKey = googleMapBusinessSigningKeyResponse.getResult();
                    if (googleSigningKey == null) {
                        runningTask = false;
                    } else {
                        // The key is stored as given; if it is null or empty, hasAllData in
                        // callRemoteConfigApi still counts it as missing.
                        String key = googleSigningKey.getKey();
                        GoogleMapSigningKeyHolder.getInstance().setSigningKey(key);
                        runningTask = false;
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                runningTask = false;
            }
        });
    }

    /**
     * The fallback addresses stay null when the response has no fallback section; the linked
     * addresses start as the primary pair.
     */
    private GpopConfig createGpopConfig(TossGpopConnectionsResponse.ConnectionApis connectionApis) {
        String gpopUrl = connectionApis.getUrl();
        String gpopSsl = connectionApis.getSsl();
        String gpopFallBackUrl = null;
        String gpopFallBackSsl = null;

        TossGpopConnectionsResponse.ConnectionFallBack connectionFallBack = connectionApis.getFallback();
        if (connectionFallBack != null) {
            gpopFallBackUrl = connectionFallBack.getUrl();
            gpopFallBackSsl = connectionFallBack.getSsl();
        }

        return new GpopConfig(gpopUrl, gpopSsl, gpopFallBackUrl, gpopFallBackSsl);
    }

    /**
     * videoMaxSize stays 0 when the response has no upload section, so getVideoMaxSize then
     * returns 0 bytes.
     */
    private TossConfig createTossConfig(TossServiceInfoResponse.TossServiceInfoItem serviceInfoItem) {
        String tossFileServerDomain = serviceInfoItem.getFileServerDomain();
        String tossWebServerDomain = serviceInfoItem.getWebServerDomain();
        String tossCdnDomain = serviceInfoItem.getCdnDomain();
        long videoMaxSize = 0L;

        TossServiceInfoResponse.TossUploadInfo tossUploadInfo = serviceInfoItem.getUpload();
        if (tossUploadInfo != null) {
            videoMaxSize = tossUploadInfo.getVideoMaxSize();
        }

        return new TossConfig(tossFileServerDomain, tossWebServerDomain, tossCdnDomain, videoMaxSize);
    }

}
