/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Told when an API request future completes, on the main thread.
 */
package jp.line.android.sdk.api;

public interface ApiRequestFutureListener<T> {

    void requestComplete(ApiRequestFuture<T> future);
}
