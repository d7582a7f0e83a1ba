/*
 * Holds the reply to a share-creation request: the code and message that TossBaseResponse
 * requires, plus a result with the new share's id, access key, full and short URLs and the file
 * server domain. Both types just keep what their constructors get and return it through getters.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossShareCreateResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossShareCreateItem result;

    public TossShareCreateResponse(String code,
                                   String message,
                                   TossShareCreateItem result){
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

    public TossShareCreateItem getResult() {
        return result;
    }

    /**
     * Static nested, so it can be built without an enclosing response, which lets a result be
     * assembled before the response that wraps it.
     */
    public static class TossShareCreateItem extends ObjectSupport {
        /**
         * Long rather than long, so a missing id stays null.
         */
        private final Long shareId;
        private final String accessKey;
        private final String shareUrl;
        private final String shortUrl;
        private final String fileServerDomain;

        public TossShareCreateItem(Long shareId,
                                   String accessKey,
                                   String shareUrl,
                                   String shortUrl,
                                   String fileServerDomain) {
            this.shareId = shareId;
            this.accessKey = accessKey;
            this.shareUrl = shareUrl;
            this.shortUrl = shortUrl;
            this.fileServerDomain = fileServerDomain;
        }

        public Long getShareId() {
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
