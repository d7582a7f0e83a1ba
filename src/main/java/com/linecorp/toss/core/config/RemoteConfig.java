/*
 * Holds the current GPOP and Toss server settings, with a flag for each that tells whether it came
 * from the server. createDefaultConfig seeds the GPOP addresses from values that
 * RemoteConfigProducer saved earlier, and uses built-in addresses where none were saved. It seeds
 * the Toss settings from built-in defaults. RemoteConfigProducer then replaces parts and sets the
 * flags as its requests succeed.
 */
package com.linecorp.toss.core.config;

import android.content.Context;

import com.linecorp.toss.BuildType;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.support.util.SharedPreferenceUtils;

public class RemoteConfig {

    // 초기 설정으로 주입하게 될 config 값들
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    /**
     * Plain HTTP primary address; the SSL constant below uses the same host over HTTPS, and the
     * fallback pair follows the same pattern.
     */
    private static final String DEFAULT_GPOP_URL = HTTP_SCHEME + "primary-gateway.example";
    private static final String DEFAULT_GPOP_SSL = HTTPS_SCHEME + "primary-gateway.example";

    private static final String DEFAULT_FALLBACK_GPOP_URL = HTTP_SCHEME + "backup-gateway.example";
    private static final String DEFAULT_FALLBACK_GPOP_SSL = HTTPS_SCHEME + "backup-gateway.example";

    private static final String DEFAULT_TOSS_FILE_SERVER_DOMAIN = HTTP_SCHEME + "storage.example";
    private static final String DEFAULT_TOSS_WEB_SERVER_DOMAIN = HTTP_SCHEME + "web-service.example";
    private static final String DEFAULT_TOSS_CDN_DOMAIN = HTTP_SCHEME + "storage.example";
    /**
     * Given in megabytes; TossConfig.getVideoMaxSize turns 500 into 524288000 bytes.
     */
    private static final long DEFAULT_TOSS_VIDEO_UPLOAD_MAX_SIZE = 500L;

    // GPOP 연동 config 값을 가지게 된다.
    private GpopConfig gpopConfig;

    // Toss 서버 관련 config 값을 가지게 된다.
    private TossConfig tossConfig;

    // gpop config를 받아 왔을 경우
    private boolean gpopConfigured;

    // toss config를 받아 왔을 경우
    private boolean tossConfigured;

    /**
     * Each GPOP value is read from its own preference key, so a fresh install gets the built-in
     * addresses while a device that once saved GPOP settings starts with those. Toss settings
     * always start from the defaults and tossConfigured stays false, so the producer still
     * requests service info.
     */
    public static RemoteConfig createDefaultConfig() {
        Context context = TossApplication.getInstance().getApplicationContext();

        String gpopUrl = SharedPreferenceUtils.getPreferenceString(context, "GPOP_URL",
                DEFAULT_GPOP_URL);
        String gpopSsl = SharedPreferenceUtils.getPreferenceString(context, "GPOP_SSL",
                DEFAULT_GPOP_SSL);
        String gpopFallBackUrl = SharedPreferenceUtils.getPreferenceString(context, "GPOP_FALLBACK_URL",
                DEFAULT_FALLBACK_GPOP_URL);
        String gpopFallBackSsl = SharedPreferenceUtils.getPreferenceString(context, "GPOP_FALLBACK_SSL",
                DEFAULT_FALLBACK_GPOP_SSL);

        GpopConfig gpopConfig = new GpopConfig(gpopUrl, gpopSsl, gpopFallBackUrl, gpopFallBackSsl);
        TossConfig tossConfig = new TossConfig(DEFAULT_TOSS_FILE_SERVER_DOMAIN,
                                                DEFAULT_TOSS_WEB_SERVER_DOMAIN,
                                                DEFAULT_TOSS_CDN_DOMAIN,
                                                DEFAULT_TOSS_VIDEO_UPLOAD_MAX_SIZE);

        RemoteConfig remoteConfig = new RemoteConfig();
        remoteConfig.setGpopConfig(gpopConfig);
        remoteConfig.setTossConfig(tossConfig);

        // release 빌드일 때는 gpop config를 받아온 것으로 처리한다.
        if (BuildType.STAGE.getValue().equals("release")) {
            // With the flag already set, RemoteConfigProducer skips the GPOP request and begins
            // with service info; in other stages the flag stays false and GPOP is asked first.
            remoteConfig.setGpopConfigured(true);
        }

        return remoteConfig;
    }

    public GpopConfig getGpopConfig() {
        return gpopConfig;
    }

    public void setGpopConfig(GpopConfig gpopConfig) {
        this.gpopConfig = gpopConfig;
    }

    public TossConfig getTossConfig() {
        return tossConfig;
    }

    public void setTossConfig(TossConfig tossConfig) {
        this.tossConfig = tossConfig;
    }

    /**
     * RemoteConfigProducer reads both flags to decide which request to send next and whether to
     * send any at all.
     */
    public boolean isGpopConfigured() {
        return gpopConfigured;
    }

    public void setGpopConfigured(boolean gpopConfigured) {
        this.gpopConfigured = gpopConfigured;
    }

    public boolean isTossConfigured() {
        return tossConfigured;
    }

    public void setTossConfigured(boolean tossConfigured) {
        this.tossConfigured = tossConfigured;
    }

}
