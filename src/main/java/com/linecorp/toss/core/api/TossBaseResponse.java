/*
 * Common code, message and result accessors shared by the API response classes.
 */
package com.linecorp.toss.core.api;

public interface TossBaseResponse {
    String getCode();
    String getMessage();
    Object getResult();
}
