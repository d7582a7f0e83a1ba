/*
 * Holds the server's answer to the push message get and set calls: a code, a message and a
 * PushMessageInfoItem giving the device key and its push Y/N setting, all fixed at construction.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossPushMessageResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final PushMessageInfoItem result;

    public TossPushMessageResponse(String code, String message, PushMessageInfoItem result) {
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

    /**
     * Narrows the TossBaseResponse result type so callers get the item without a cast.
     */
    @Override
    public PushMessageInfoItem getResult() {
        return result;
    }

    //==========================================================================================================
    // push_message_info 상세 정보
    //==========================================================================================================
    public class PushMessageInfoItem extends ObjectSupport {

        private final String deviceUniqueKey;
        private final String pushMessageYn;

        /**
         * PushMessageInfoItem is a non-static inner class, so creating one with new needs an
         * enclosing TossPushMessageResponse instance.
         */
        public PushMessageInfoItem(String deviceUniqueKey, String pushMessageYn) {
            this.deviceUniqueKey = deviceUniqueKey;
            this.pushMessageYn = pushMessageYn;
        }

        public String getDeviceUniqueKey() {
            return deviceUniqueKey;
        }

        public String getPushMessageYn() {
            return pushMessageYn;
        }
    }
}
