package com.linecorp.toss.core.geocoding;

import android.text.TextUtils;

import com.linecorp.toss.support.util.StringStripUtils;

import java.util.List;

public class DefaultAddressJoiner implements AddressJoiner {
    private static final String COMMA = ",";

    /**
     * items의 항목을 콤마로 연결시킨다. (korea, japan locale 외에는 전부 이 클래스를 이용해서 연결시킨다.)
     */
    @Override
    public String join(List<String> items, String countryCode) {
        // countryCode is ignored, so the output never depends on the address's country.
        List<String> targetStrings = StringStripUtils.stripNonDigitsAndFullWidthNonDigits(items);
        // No space follows the comma, e.g. ["A","B"] gives "A,B".
        return TextUtils.join(COMMA, targetStrings);
    }
}
