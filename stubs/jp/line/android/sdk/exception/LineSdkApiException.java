/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. A failed API call: its kind, HTTP status and the service's error, if any.
 */
package jp.line.android.sdk.exception;

public class LineSdkApiException extends Exception {

    public final LineSdkApiError apiError;
    public final int httpStatusCode;
    public final LineSdkApiServerError serverError;

    public LineSdkApiException(LineSdkApiError apiError, int httpStatusCode, LineSdkApiServerError serverError) {
        super(apiError + " (" + httpStatusCode + ")");
        this.apiError = apiError;
        this.httpStatusCode = httpStatusCode;
        this.serverError = serverError;
    }

    /**
     * True when the service turned down a token it issued: an unauthorized server error.
     */
    public boolean isAccessTokenExpired() {
        return apiError == LineSdkApiError.SERVER_ERROR && httpStatusCode == 401;
    }
}
