/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Holds the process-wide SDK context, made by initialize at start.
 */
package jp.line.android.sdk;

import android.content.Context;

public class LineSdkContextManager {

    private static LineSdkContext sdkContext;

    private LineSdkContextManager() {
    }

    /**
     * Makes the context for this application; called once from the application's start.
     */
    public static synchronized void initialize(Context context) {
        sdkContext = new LineSdkContext(context.getApplicationContext());
    }

    /**
     * Throws IllegalStateException before initialize.
     */
    public static synchronized LineSdkContext getSdkContext() {
        if (sdkContext == null) {
            throw new IllegalStateException("LineSdkContextManager.initialize was not called");
        }
        return sdkContext;
    }
}
