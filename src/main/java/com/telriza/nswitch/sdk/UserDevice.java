package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Identifies the device and describes it in the tracking requests.
 */
final class UserDevice {

    private static final String PREFS_UDID = "UDID";

    private UserDevice() {
    }

    /**
     * The device's ANDROID_ID; where there is none, a random id made once and kept in the
     * tracker's preferences.
     */
    static String getUdid(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (udid != null && udid.length() > 0) {
            return udid;
        }
        udid = PrefsManager.getString(context, PREFS_UDID);
        if (udid == null || udid.length() == 0) {
            udid = UUID.randomUUID().toString();
            PrefsManager.putString(context, PREFS_UDID, udid);
        }
        return udid;
    }

    /**
     * Device part of a tracking request, without a leading "&": OS and version, maker, model,
     * language, country, network operator name, app version and SDK version, each URL-encoded.
     */
    static String getDeviceQuery(Context context) {
        Locale locale = Locale.getDefault();
        String carrier = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getNetworkOperatorName() != null) {
            carrier = telephonyManager.getNetworkOperatorName();
        }
        String appVersion = "";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                appVersion = versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // leave the app version empty
        }

        return "os=android"
                + "&osv=" + Utils.urlEncode(Build.VERSION.RELEASE)
                + "&maker=" + Utils.urlEncode(Build.MANUFACTURER)
                + "&model=" + Utils.urlEncode(Build.MODEL)
                + "&lang=" + Utils.urlEncode(locale.getLanguage())
                + "&country=" + Utils.urlEncode(locale.getCountry())
                + "&carrier=" + Utils.urlEncode(carrier)
                + "&appv=" + Utils.urlEncode(appVersion)
                + "&sdkv=" + Utils.urlEncode(Constants.SDK_VERSION);
    }
}
