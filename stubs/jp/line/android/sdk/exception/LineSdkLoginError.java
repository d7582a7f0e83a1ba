/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Kinds of login failure.
 */
package jp.line.android.sdk.exception;

public enum LineSdkLoginError {
    /** The sign-in could not be completed. */
    FAILED
}
