/*
 * Maps a Java Locale to one of the supported app locales and derives from it the notice code
 * (language-COUNTRY) and the help code (language only). Entries can override either code. find
 * resolves any locale, with US as the default fallback.
 */
package com.linecorp.toss.support.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum TossSupportLocale {

    /**
     * Gives the same value as the default help code for Locale.KOREA. It is overridden only to
     * make the code explicit.
     */
    KOREA(Locale.KOREA) {
        @Override
        public String createHelpLanguageCode() {
            return "ko";
        }
    },
    JAPAN(Locale.JAPAN),
    SIMPLIFIED_CHINESE(Locale.SIMPLIFIED_CHINESE) {
        @Override
        public String createHelpLanguageCode() {
            return "zh-hans";
        }
    },
    TRADITIONAL_CHINESE(Locale.TRADITIONAL_CHINESE) {
        @Override
        public String createHelpLanguageCode() {
            return "zh-hant";
        }
    },
    THAILAND(new Locale("th", "TH")) {
        @Override
        public String createNoticeLanguageCode() {
            // Thai falls back to the US notice code
            return Locale.US.getLanguage() + "-" + Locale.US.getCountry();
        }
    },
    US(Locale.US),;

    /**
     * Filled in the static block below. Enum constants are built before this block runs, so
     * values() is complete.
     */
    private static final Map<Locale, TossSupportLocale> CODE_LOOKUP = new HashMap<>();
    static {
        for (final TossSupportLocale each : values()) {
            CODE_LOOKUP.put(each.getLocale(), each);
        }
    }

    private Locale locale;

    private TossSupportLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return this.locale;
    }

    /**
     * For example, JAPAN gives "ja-JP" and SIMPLIFIED_CHINESE (zh_CN) gives "zh-CN".
     */
    public String createNoticeLanguageCode() {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return language.toLowerCase() + "-" + country.toUpperCase();
    }

    public String createHelpLanguageCode() {
        return locale.getLanguage();
    }

    /**
     * A null locale yields US.
     */
    public static TossSupportLocale find(final Locale locale) {
        return find(locale, US);
    }

    public static TossSupportLocale find(final Locale locale, TossSupportLocale defaultTypeCode) {
        if (locale != null) {
            // Any Chinese locale is routed here before the map lookup: zh_CN becomes
            // SIMPLIFIED_CHINESE, and every other country, including none, becomes
            // TRADITIONAL_CHINESE.
            if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
                if (Locale.CHINA.getCountry().equals(locale.getCountry())) {
                    defaultTypeCode = SIMPLIFIED_CHINESE;
                } else {
                    defaultTypeCode = TRADITIONAL_CHINESE;
                }
            } else {
                // default case.
                defaultTypeCode = (TossSupportLocale) CollectionUtils.getObject(CODE_LOOKUP, locale, defaultTypeCode);
            }
        }

        return defaultTypeCode;
    }

}
