/*
 * Stand-in for the Nelo2 crash-log SDK (com.nhncorp.nelo2.android.NeloLog), which is not served.
 * Nothing is sent to a collector: every entry is written to the Android log, tagged with the
 * project named by the Application's @NeloConf and the user id set last.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.util.Log;

import com.nhncorp.nelo2.annotation.NeloConf;

public class NeloLog {

    private static final String TAG = "Nelo";

    private static volatile String project = "";
    private static volatile String userId = "";

    private NeloLog() {
    }

    /**
     * Reads the project name and version from the @NeloConf of the context's Application class.
     */
    public static void init(Context context) {
        NeloConf conf = context.getApplicationContext().getClass().getAnnotation(NeloConf.class);
        if (conf != null) {
            project = conf.projectName() + " " + conf.projectVersion();
        }
        Log.i(TAG, "init " + project);
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void info(String tag, String msg) {
        Log.i(TAG, line(tag, msg));
    }

    public static void info(Throwable ex, String tag, String msg) {
        Log.i(TAG, line(tag, msg), ex);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, line(tag, msg));
    }

    public static void error(Throwable ex, String tag, String msg) {
        Log.e(TAG, line(tag, msg), ex);
    }

    private static String line(String tag, String msg) {
        return "[" + project + "][" + userId + "] " + tag + ": " + msg;
    }
}
