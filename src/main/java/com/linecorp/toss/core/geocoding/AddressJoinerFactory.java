/*
 * Holds three shared, stateless joiner instances and hands one out per locale, so callers reuse
 * the same joiner instead of building one on each call.
 */
package com.linecorp.toss.core.geocoding;

import java.util.Locale;

public class AddressJoinerFactory {

    private static AddressJoiner koreaAddressJoiner = new KoreaAddressJoiner();
    private static AddressJoiner japanAddressJoiner = new JapanAddressJoiner();
    private static AddressJoiner defaultAddressJoiner = new DefaultAddressJoiner();

    private AddressJoinerFactory() {
    }

    public static AddressJoiner create(Locale locale) {
        // Locale.equals needs an exact match, so only ko_KR or ja_JP pick the Korean or Japanese
        // joiner; a bare language locale such as "ko", or null, gets the default joiner.
        return Locale.KOREA.equals(locale) ? koreaAddressJoiner : (
                Locale.JAPAN.equals(locale) ? japanAddressJoiner : defaultAddressJoiner);
    }

}
