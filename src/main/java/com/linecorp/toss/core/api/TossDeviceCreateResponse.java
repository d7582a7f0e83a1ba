/*
 * Immutable device-registration reply whose result carries the device id, device type and
 * push-message flag. It narrows getResult to the item type so callers need no cast.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossDeviceCreateResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossDeviceCreateItem result;

    public TossDeviceCreateResponse(String code, String message, TossDeviceCreateItem result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Covariant override of getResult, which is declared as Object in TossBaseResponse.
     */
    public TossDeviceCreateItem getResult() {
        return this.result;
    }

    /**
     * The fields are not final, but the shown code sets them only in the constructor.
     */
    public static class TossDeviceCreateItem extends ObjectSupport {
        private String deviceId;
        private String deviceType;
        /**
         * The push flag is kept as the raw string and is not turned into a boolean here.
         */
        private String pushMessageYn;

        public TossDeviceCreateItem(String deviceId, String deviceType, String pushMessageYn) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.pushMessageYn = pushMessageYn;
        }

        public String getPushMessageYn() {
            return pushMessageYn;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceType() {
            return deviceType;
        }
    }
}
