/*
 * Holds the Toss file, web and CDN addresses and the video size limit, and builds file URLs from
 * them. Image URLs pick the CDN or the file-server address for each item, while video and upload
 * URLs always use the file server.
 */
package com.linecorp.toss.core.config;

import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;

import java.util.Locale;

/**
 * toss 서비스 관련 된 config값을 가지게 된다.
 *
 */
public class TossConfig {

    private static final String UPLOAD_URL = "/r/toss/c/reqseq";
    private static final String IMAGE_URL_FORMAT = "/r/toss/c/%s%s?serviceKey=toss&resourcePath=%s";
    private static final String VIDEO_URL_FORMAT = "/r/toss/c/%s/mp4?serviceKey=toss&resourcePath=%s";

    // toss 파일서버 주소
    private final String tossFileServerDomain;
    // toss 웹서버 주소
    private final String tossWebServerDomain;
    // toss CDN주소
    private final String tossCdnDomain;
    // 허용되는 최대 동영상 파일 사이즈 (MB)
    private final long videoMaxSize;

    public TossConfig(String tossFileServerDomain, String tossWebServerDomain, String tossCdnDomain, long videoMaxSize) {
        this.tossFileServerDomain = tossFileServerDomain;
        this.tossWebServerDomain = tossWebServerDomain;
        this.tossCdnDomain = tossCdnDomain;
        this.videoMaxSize = videoMaxSize;
    }

    public String getTossFileServerDomain() {
        return tossFileServerDomain;
    }

    public String getTossWebServerDomain() {
        return tossWebServerDomain;
    }

    public String getTossCdnDomain() {
        return tossCdnDomain;
    }

    // MB 단위를 byte로 변환하여 반환한다.
    public long getVideoMaxSize() {
        // Multiplying by 1024 twice converts megabytes to bytes: 500 becomes 524288000, and a
        // limit of 0 stays 0.
        return this.videoMaxSize * 1024L * 1024L;
    }

    public String getImageDownloadUrl(ImageUrlType imageUrlType, TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem fileListItem) {
        String domain;
        if(fileListItem.getCdn()){
            domain = this.tossCdnDomain;
        } else {
            domain = this.tossFileServerDomain;
        }
        return String.format(Locale.US, domain + IMAGE_URL_FORMAT,
                fileListItem.getOid(), imageUrlType.getType(), fileListItem.getAccessKey());
    }

    public String getVideoDownloadUrl(TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem fileListItem) {
        return String.format(Locale.US, this.tossFileServerDomain + VIDEO_URL_FORMAT,
                fileListItem.getOid(), fileListItem.getAccessKey());
    }

    /**
     * The upload address is the file-server domain with the fixed request path appended.
     */
    public String getUploadUrl() {
        return this.tossFileServerDomain + UPLOAD_URL;
    }

    /**
     * Each constant's string is inserted right after the oid in image URLs.
     */
    public enum ImageUrlType {
        ORIGINAL(""),
        W176("/w176"),
        W352("/w352"),
        MP4("/mp3");

        private final String type;

        ImageUrlType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

}
