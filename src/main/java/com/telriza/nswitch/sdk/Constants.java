/*
 * Holds the SDK's shared settings: log tag and default logging flag, server base URL, session
 * window, HTTP timeout, the referrer broadcast action and the preference keys that other classes
 * read and write.
 */
package com.telriza.nswitch.sdk;

@SuppressWarnings("WeakerAccess")
final class Constants {
    public static final String LOG_TAG = "NSW";
    /**
     * Default for NSWTrackManager.isLoggable until setLoggable changes it.
     */
    public static final boolean IS_LOGGABLE = false;

    public static final String SDK_VERSION = "1.0.5";
    public static final String SDK_PACKAGE_NAME = "com.telriza.nswitch.sdk";

    /**
     * Default upload base; scheduleUpload uses it only when no "NSW_SERVER_URL" preference is
     * stored.
     */
    public static final String SERVER_URL = "https://track.sdk-tracker.example:8018";

    /**
     * In seconds, because renewSessionIfExpired compares it with epoch-second timestamps.
     */
    public static final long SESSION_EXPIRATION = 60;

    /**
     * Used as the Apache HttpClient "http.socket.timeout" value, which is in milliseconds.
     */
    public static final int HTTP_SOCKET_TIMEOUT = 3000;

    public static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

    /**
     * Written by InstallReceiver and read by every track method to fill the referrer parameter.
     */
    public static final String PREFS_INSTALL_REFERRER = "IR_";
    public static final String PREFS_INSTALL_TIME = "IRT_";
    /**
     * Written by AdvertisingIdTask with the "<flag>_<id>" value.
     */
    public static final String PREFS_ADVERTISING_ID = "GLAdvertisingID";
    public static final String PREFS_AGE = "Age";
    public static final String PREFS_GENDER = "Gender";
    public static final String PREFS_SID = "SessionID";

    public static final int INSTALL_CHECK_RETRY = 20;

    public static final int IDX_TRACK_START = 0;
    public static final int IDX_TRACK_EVENT = 1;
    public static final int IDX_TRACK_PURCHASE = 2;
    public static final int IDX_TRACK_GOAL = 3;
    public static final int IDX_TRACK_CONVERSION= 4;
    public static final int IDX_TRACK_MAX = 5;

    private Constants() {
        // Prevent instantiation
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
}
