/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Kinds of API failure.
 */
package jp.line.android.sdk.exception;

public enum LineSdkApiError {
    /** The service answered with an error status (see LineSdkApiServerError). */
    SERVER_ERROR,
    /** No one is signed in, so there is no access token to call with. */
    NOT_FOUND_ACCESS_TOKEN
}
