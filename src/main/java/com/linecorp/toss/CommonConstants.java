package com.linecorp.toss;

import java.util.Locale;

/**
 * Constants shared across the app.
 */
public class CommonConstants {

    /**
     * Locale used both to format and to parse the "yyyy-MM-dd" section keys of grouped media, so
     * the keys stay ASCII whatever the device locale is.
     */
    public static final Locale SECTION_KEY_LOCALE = Locale.US;

    private CommonConstants() {
    }
}
