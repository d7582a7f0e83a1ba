/*
 * Wraps the app's default SharedPreferences so callers read or write one value by key with a
 * single static call. Every getter and setter goes through getPreferences, so all of them share
 * one preferences file. Each put builds, commits and drops its own one-value edit, so several puts
 * are several separate writes.
 */
package com.linecorp.toss.support.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default SharedPreferences.
 */
public class SharedPreferenceUtils {

    private SharedPreferenceUtils() {
    }

    /**
     * The application context gives the same default preferences file whichever Activity or
     * Service context the caller passes.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getPreferenceBoolean(Context context, String key) {
        return getPreferenceBoolean(context, key, false);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type, so a
     * key must be read with the type it was written with.
     */
    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as null.
     */
    public static String getPreferenceString(Context context, String key) {
        return getPreferenceString(context, key, null);
    }

    public static String getPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static long getPreferenceLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    /**
     * commit writes the edit on the calling thread before it returns; its boolean success result
     * is dropped here.
     */
    public static void putPreferenceValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void putPreferenceValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * A value written with this overload must be read back with getPreferenceLong; reading it as a
     * boolean or String throws ClassCastException.
     */
    public static void putPreferenceValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }
}
