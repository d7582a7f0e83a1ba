/*
 * Reports whether the device has an active network that is connected or still connecting, using
 * the ConnectivityManager system service.
 */
package com.linecorp.toss.support.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isAvailableNetwork(Context context) {
        ConnectivityManager connectivityManager = findConnectivityManager(context);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        if (info == null) {
            return false;
        }
        return info.isConnectedOrConnecting();
    }

    public static boolean isNotAvailableNetwork(Context context) {
        return !isAvailableNetwork(context);
    }

    private static ConnectivityManager findConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
