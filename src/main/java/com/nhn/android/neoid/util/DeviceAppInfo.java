package com.nhn.android.neoid.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nhn.android.neoid.NeoIdSdkManager;

import java.util.Locale;

/**
 * Device and app facts the SDK sends with its requests: the user agent and the os, lang and mcc
 * query parameters.
 */
public class DeviceAppInfo {

    private static DeviceAppInfo sBaseInstance;

    private DeviceAppInfo() {
    }

    public static synchronized DeviceAppInfo getBaseInstance() {
        if (sBaseInstance == null) {
            sBaseInstance = new DeviceAppInfo();
        }
        return sBaseInstance;
    }

    /**
     * e.g. "NeoIdSDK/0.1.3 (Android 15; Pixel 8) com.example.app/1.0". Appended to the WebView's
     * own user agent, and used alone by the SDK's HTTP client.
     */
    public String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "NeoIdSDK/" + NeoIdSdkManager.getVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
                + packageName + "/" + (versionName == null ? "" : versionName);
    }

    /**
     * "android-" and the OS release, e.g. "android-15".
     */
    public String getOSString(Context context) {
        return "android-" + Build.VERSION.RELEASE;
    }

    /**
     * The locale of the app's resources, e.g. "ko_KR".
     */
    @SuppressWarnings("deprecation")
    public String getLocaleString(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toString();
    }

    /**
     * Mobile country code of the current network (first three digits of the network operator),
     * or "" when there is none (no SIM, Wi-Fi only devices).
     */
    public String getMccString(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        if (operator == null || operator.length() < 3) {
            return "";
        }
        return operator.substring(0, 3);
    }
}
