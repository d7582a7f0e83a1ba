package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

/**
 * Response of the calls whose result has no fixed shape. The result is whatever Gson made of it.
 */
public class TossDefaultResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final Object result;

    public TossDefaultResponse(String code, String message, Object result) {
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

    public Object getResult() {
        return this.result;
    }
}
