/*
 * Sorts network failures into two cases using the same cause check. A socket or unknown-host cause
 * while the device reports a connection counts as a fail-over error; the same cause while it
 * reports none counts as a no-connection error. Connectivity is read from the application context
 * on each call.
 */
package com.linecorp.toss.support.util;

import android.content.Context;

import com.linecorp.toss.TossApplication;

import java.net.SocketException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

public class NetworkErrorCheckUtils {

    private NetworkErrorCheckUtils() {}

    public static boolean isFailOverError(RetrofitError retrofitError) {
        // Only NETWORK-kind errors are considered, and a null argument throws NullPointerException
        // here.
        return retrofitError.getKind() == RetrofitError.Kind.NETWORK
               ? isRealNetworkError(retrofitError)
               : false;
    }

    /**
     * Inspects the cause of the given error; a null cause gives false.
     */
    private static boolean isRealNetworkError(Throwable error) {
        boolean isError = false;
        if (error != null) {
            Throwable cause = error.getCause();
            // Only the direct cause is inspected, not causes nested deeper.
            if (cause instanceof SocketException || cause instanceof UnknownHostException) {
                isError = NetworkUtils.isAvailableNetwork(getApplicationContext());
            }
        }
        return isError;
    }

    public static boolean isNoConnectNetworkError(Throwable error) {
        boolean isError = false;
        if (error != null) {
            Throwable cause = error.getCause();
            if (cause instanceof SocketException || cause instanceof UnknownHostException) {
                isError = NetworkUtils.isNotAvailableNetwork(getApplicationContext());
            }
        }
        return isError;
    }

    private static Context getApplicationContext() {
        return TossApplication.getInstance().getApplicationContext();
    }
}
