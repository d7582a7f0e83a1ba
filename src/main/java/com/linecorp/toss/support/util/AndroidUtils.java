/*
 * Reads carrier and locale facts for the device. Each telephony getter returns null when given no
 * TelephonyManager, and the locale getter returns only the default locale's language code.
 */
package com.linecorp.toss.support.util;

import android.telephony.TelephonyManager;

import java.util.Locale;

public class AndroidUtils {

    private AndroidUtils() {}

    public static String getCarrierCode(TelephonyManager tm) {
        return (tm == null) ? null : tm.getNetworkOperator();
    }

    public static String getCountry(final TelephonyManager telephonyManager) {
        return (telephonyManager == null)
                ? null
                : telephonyManager.getNetworkCountryIso();
    }

    public static String getLocale() {
        final Locale systemLocale = Locale.getDefault();
        return systemLocale.getLanguage();
    }
}
