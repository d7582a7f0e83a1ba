package com.linecorp.toss.core.config;

/**
 * GPOP 연동 config 값을 가지게 된다.
 *
 */
public class GpopConfig extends RemoteConfig {

    // GPOP API서버 URL
    private final String gpopUrl;
    // GPOP API서버 SSL URL
    private final String gpopSsl;

    // Fail Over API서버 주소: GPOP API서버 접근에 실패할 경우의 API서버 URL
    private final String gpopFallBackUrl;
    // Fail Over SSL API서버 주소: GPOP API서버 접근에 실패할 경우의 API서버 SSL URL
    private final String gpopFallBackSsl;

    // 연결할 서버의 URL
    private String linkedUrl;
    // 연결할 서버의 SSL URL
    private String linkedSsl;

    public GpopConfig(String gpopUrl, String gpopSsl, String gpopFallBackUrl, String gpopFallBackSsl) {
        this.gpopUrl = gpopUrl;
        this.gpopSsl = gpopSsl;
        this.gpopFallBackUrl = gpopFallBackUrl;
        this.gpopFallBackSsl = gpopFallBackSsl;
        this.linkedUrl = gpopUrl;
        this.linkedSsl = gpopSsl;
    }

    public String getGpopUrl() {
        return gpopUrl;
    }

    public String getGpopSsl() {
        return gpopSsl;
    }

    public String getGpopFallBackUrl() {
        return gpopFallBackUrl;
    }

    public String getGpopFallBackSsl() {
        return gpopFallBackSsl;
    }

    public String getLinkedUrl() {
        return linkedUrl;
    }

    public String getLinkedSsl() {
        return linkedSsl;
    }

    /**
     * 주 서버 접근에 실패한 경우 route를 변경한다.
     */
    public void changeToFallBack() {
        this.linkedUrl = this.gpopFallBackUrl;
        this.linkedSsl = this.gpopFallBackSsl;
    }

    /**
     * 주 서버 접근에 성공하면 route를 초기화한다.
     */
    public void changeToNormal() {
        this.linkedUrl = this.gpopUrl;
        this.linkedSsl = this.gpopSsl;
    }

}
