package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values the tracker keeps between launches (install referrer and time, advertising id,
 * device id), in its own SharedPreferences file.
 */
final class PrefsManager {

    private static final String PREFS_NAME = "com.telriza.nswitch.sdk.prefs";

    private PrefsManager() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when none was stored.
     */
    static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }
}
