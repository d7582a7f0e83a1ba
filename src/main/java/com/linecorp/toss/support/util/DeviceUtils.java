/*
 * Builds device and app description strings and reads the default display's size through the
 * application context's WindowManager.
 */
package com.linecorp.toss.support.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

    private DeviceUtils() {}

    public static String createDeviceType() {
        // The result has the form "Android OS <release>; <model>;" and ends with a semicolon.
        return String.format("Android OS %s; %s;", Build.VERSION.RELEASE, Build.MODEL);
    }

    /**
     * Returns a constant string and never reads the context, unlike the overload that queries the
     * package manager.
     */
    public static String createAppVersion(Context context) {
        return "1.1.3";
    }

    public static String createAppVersion(Context context, String packageName) {
        try {
            Context appContext = context.getApplicationContext();
            PackageManager pm = appContext.getPackageManager();
            // Flag 0 requests no extra package details, and only versionName is read from the
            // result.
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // An unknown package name yields the placeholder "x.x" instead of throwing.
            return "x.x";
        }
    }

    public static int getScreenWidth(Context context) {
        // The value is in pixels, as Display.getSize reports for the default display.
        Display display = getDisplay(context);

        Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize.x;
    }

    public static int getScreenHeight(Context context) {
        Display display = getDisplay(context);

        Point screenSize = new Point();
        display.getSize(screenSize);

        return screenSize.y;
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getApplicationContext()
                                    .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
