/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. A failed login and its kind.
 */
package jp.line.android.sdk.exception;

public class LineSdkLoginException extends Exception {

    public final LineSdkLoginError error;

    public LineSdkLoginException(LineSdkLoginError error) {
        super(String.valueOf(error));
        this.error = error;
    }
}
