/*
 * Models the service unavailable reply shown in the sample: code, message and a
 * TossServiceNotAvailableItem with start and end times, a title and a message. Unlike the other
 * responses it neither implements TossBaseResponse nor extends ObjectSupport, so it cannot be
 * passed where a TossBaseResponse is expected.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

//sample {
//"code" : "503",
//"message": "off-service",
//"result" : {
//    "startYmdt" : 12345678900,
//        "message " : "Service not available",
//        "title" : "Service Not Available",
//        "endYmdt" : 12345678900
//}
//}
public class TossServiceNotAvailableResponse {

    /**
     * Fields are not final, but this class assigns them only in the constructor.
     */
    private String code;
    private String message;
    private TossServiceNotAvailableItem result;

    public TossServiceNotAvailableResponse(String code, String message, TossServiceNotAvailableItem result) {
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

    public TossServiceNotAvailableItem getResult() {
        return result;
    }

    /**
     * 서비스 불가 상세 정보
     */
    public static class TossServiceNotAvailableItem extends ObjectSupport {
        /**
         * The item is a static nested class, so unlike the items of the other responses it can be
         * created without an enclosing response; start and end times are boxed Long and may be
         * null.
         */
        private Long startYmdt;
        private String message;
        private String title;
        private Long endYmdt;

        public TossServiceNotAvailableItem(Long startYmdt, String message, String title, Long endYmdt) {
            this.startYmdt = startYmdt;
            this.message = message;
            this.title = title;
            this.endYmdt = endYmdt;
        }

        public Long getStartYmdt() {
            return startYmdt;
        }

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }

        public Long getEndYmdt() {
            return endYmdt;
        }
    }
}
