package com.linecorp.toss.support.util;

import android.net.Uri;

/**
 * Builds the Uris that open an app's page in the store: the store app's market Uri, and the web
 * page for devices without the store app.
 */
public class GooglePlayUriUtils {

    private static final String MARKET_DETAILS_URI = "market://details?id=";
    private static final String WEB_DETAILS_URI = "https://play.google.com/store/apps/details?id=";

    private GooglePlayUriUtils() {
    }

    public static Uri createMarketUri(String packageName) {
        return Uri.parse(MARKET_DETAILS_URI + Uri.encode(packageName));
    }

    public static Uri createWebUri(String packageName) {
        return Uri.parse(WEB_DETAILS_URI + Uri.encode(packageName));
    }
}
