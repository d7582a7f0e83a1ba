package com.telriza.nswitch.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers the tracking requests are built with.
 */
final class Utils {

    private Utils() {
    }

    /**
     * The current local time in the given SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss".
     */
    static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * UTF-8 form encoding of a query value.
     */
    static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverse of urlEncode. A malformed escape (e.g. a lone "%") leaves the value as given.
     */
    static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * "wifi", "mobile" (with the mobile subtype when known, e.g. "mobile_LTE"), another network's
     * type name in lower case, or "none" when no network is connected.
     */
    @SuppressWarnings("deprecation")
    static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subtype = info.getSubtypeName();
            return (subtype == null || subtype.length() == 0) ? "mobile" : "mobile_" + subtype;
        }
        return info.getTypeName().toLowerCase(Locale.US);
    }

    /**
     * Whether a network is connected, so queued requests can be sent now.
     */
    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
