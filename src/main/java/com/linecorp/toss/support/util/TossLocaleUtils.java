/*
 * Picks the app's language codes from the device default locale by mapping it to a
 * TossSupportLocale and asking that entry for its notice or help code.
 */
package com.linecorp.toss.support.util;

import java.util.Locale;

public class TossLocaleUtils {

    private TossLocaleUtils() {

    }

    public static String createNoticeLanguageCode() {
        TossSupportLocale tossSupportLocale = TossSupportLocale.find(Locale.getDefault());
        return tossSupportLocale.createNoticeLanguageCode();
    }

    public static String createHelpLanguageCode() {
        TossSupportLocale tossSupportLocale = TossSupportLocale.find(Locale.getDefault());
        return tossSupportLocale.createHelpLanguageCode();
    }

}
