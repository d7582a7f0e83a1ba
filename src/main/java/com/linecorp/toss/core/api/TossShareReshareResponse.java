/*
 * Holds the reply to a reshare request in the same shape as share creation: a code, a message, and
 * a result with share id, access key, URLs and file server domain. Every value is stored as given
 * and read back through getters.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossShareReshareResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossShareReshareItem result;

    public TossShareReshareResponse(String code,
                                   String message,
                                   TossShareReshareItem result){
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public TossShareReshareItem getResult() {
        return result;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing TossShareReshareResponse to be
     * created.
     */
    public class TossShareReshareItem extends ObjectSupport{
        /**
         * Kept as a String here, while TossShareCreateItem keeps its id as a Long, so code
         * handling both must convert one side before comparing ids.
         */
        private final String shareId;
        private final String accessKey;
        private final String shareUrl;
        private final String shortUrl;
        private final String fileServerDomain;

        public TossShareReshareItem(String shareId,
                                    String accessKey,
                                    String shareUrl,
                                    String shortUrl,
                                    String fileServerDomain){
            this.shareId = shareId;
            this.accessKey = accessKey;
            this.shareUrl = shareUrl;
            this.shortUrl = shortUrl;
            this.fileServerDomain = fileServerDomain;
        }

        public String getShareId() {
            return shareId;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getShortUrl() {
            return shortUrl;
        }

        public String getFileServerDomain() {
            return fileServerDomain;
        }
    }
}
