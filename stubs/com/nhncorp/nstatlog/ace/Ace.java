/*
 * Stand-in for the Ace click statistics SDK (com.nhncorp.nstatlog.ace), which is not served.
 * It sends nothing: every call is written to the Android log.
 */
package com.nhncorp.nstatlog.ace;

import android.content.Context;
import android.util.Log;

public class Ace {

    private static final String TAG = "Ace";

    private static final Ace CLIENT = new Ace();

    private String packageName;

    private Ace() {
    }

    /**
     * The one process-wide client.
     */
    public static Ace client() {
        return CLIENT;
    }

    /**
     * Remembers the app the clicks belong to; called once at start.
     */
    public void init(Context context) {
        packageName = context.getPackageName();
        Log.i(TAG, "init " + packageName);
    }

    public void nClick(String area, String category, String item, String extra) {
        Log.i(TAG, "nClick " + packageName + " " + area + " " + category + " " + item + " " + extra);
    }

    public void saveLastEventTime() {
        Log.i(TAG, "saveLastEventTime " + System.currentTimeMillis());
    }
}
