/*
 * Carries the service info answer: code and message as in the other responses, plus a
 * TossServiceInfoItem with the file server, web server and CDN domains and a TossUploadInfo
 * holding the maximum video size. All fields are final and set only by the constructors. Both
 * nested classes are inner classes, so building either with new needs an enclosing response
 * instance.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossServiceInfoResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossServiceInfoItem result;

    public TossServiceInfoResponse(String code, String message, TossServiceInfoItem result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public TossServiceInfoItem getResult() {
        return result;
    }

    //==========================================================================================================
    // service_info 상세 정보
    //==========================================================================================================
    public class TossServiceInfoItem extends ObjectSupport {

        private final String fileServerDomain;
        private final String webServerDomain;
        private final String cdnDomain;
        private final TossUploadInfo upload;

        /**
         * Parameter order differs from field order: the second argument is the CDN domain and the
         * third the web server domain, so positional calls must follow this signature, not the
         * field list.
         */
        public TossServiceInfoItem(String fileServerDomain, String cdnDomain, String webServerDomain, TossUploadInfo upload) {
            this.fileServerDomain = fileServerDomain;
            this.webServerDomain = webServerDomain;
            this.cdnDomain = cdnDomain;
            this.upload = upload;
        }

        public String getFileServerDomain() {
            return fileServerDomain;
        }

        public String getWebServerDomain() {
            return webServerDomain;
        }

        public String getCdnDomain() {
            return cdnDomain;
        }

        public TossUploadInfo getUpload() {
            return upload;
        }
    }

    //==========================================================================================================
    // upload 상세 정보
    //==========================================================================================================
    public class TossUploadInfo extends ObjectSupport {

        private final long videoMaxSize;

        /**
         * Kept as a primitive long, so it can never be null, unlike the boxed fields of several
         * other response items.
         */
        public TossUploadInfo(long videoMaxSize) {
            this.videoMaxSize = videoMaxSize;
        }

        public long getVideoMaxSize() {
            return videoMaxSize;
        }

    }
}
