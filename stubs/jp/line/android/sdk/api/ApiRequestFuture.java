/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. The pending result of an API request. It completes on the main thread, and
 * its listeners are told there, in the order they were added (one added later is told at once).
 */
package jp.line.android.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class ApiRequestFuture<T> {

    public enum FutureStatus {
        PROCESSING,
        SUCCESS,
        FAILED
    }

    private FutureStatus status = FutureStatus.PROCESSING;
    private T responseObject;
    private Throwable cause;
    private final List<ApiRequestFutureListener<T>> listeners = new ArrayList<ApiRequestFutureListener<T>>();

    ApiRequestFuture() {
    }

    public FutureStatus getStatus() {
        return status;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public Throwable getCause() {
        return cause;
    }

    void addFutureListener(ApiRequestFutureListener<T> listener) {
        if (listener == null) {
            return;
        }
        if (status == FutureStatus.PROCESSING) {
            listeners.add(listener);
        } else {
            listener.requestComplete(this);
        }
    }

    void succeed(T response) {
        responseObject = response;
        status = FutureStatus.SUCCESS;
        notifyListeners();
    }

    void fail(Throwable error) {
        cause = error;
        status = FutureStatus.FAILED;
        notifyListeners();
    }

    private void notifyListeners() {
        for (ApiRequestFutureListener<T> listener : listeners) {
            listener.requestComplete(this);
        }
        listeners.clear();
    }
}
