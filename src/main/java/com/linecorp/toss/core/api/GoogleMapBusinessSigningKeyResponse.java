/*
 * Immutable reply to the signing-key request, holding a code, a message and a wrapped key string.
 * Success is judged from the message alone, and isFail is its negation.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class GoogleMapBusinessSigningKeyResponse extends ObjectSupport {
    private final String code;
    private final String message;
    private final GoogleSigningKey result;

    public GoogleMapBusinessSigningKeyResponse(String code, String message, GoogleSigningKey result) {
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

    public GoogleSigningKey getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        // The code field is not consulted, and a null message throws NullPointerException.
        return this.message.equalsIgnoreCase("success");
    }

    public boolean isFail() {
        return !isSuccess();
    }

    public static class GoogleSigningKey extends ObjectSupport {
        private final String key;

        public GoogleSigningKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
