/*
 * Korean counterpart of the locale-specific joiners, used only for an exact ko_KR locale. After
 * the strip step, parts A, B come out as "B A" for "KR" and as "B,A" for any other code.
 */
package com.linecorp.toss.core.geocoding;

import android.text.TextUtils;

import com.linecorp.toss.support.util.StringStripUtils;

import java.util.Collections;
import java.util.List;

public class KoreaAddressJoiner implements AddressJoiner {

    private static final String KOREA = "KR";

    /**
     * items의 항목을 리버스해서 countryCode가 KR이면 공백으로, 아니면 콤마로 연결시킨다.
     */
    @Override
    public String join(List<String> items, String countryCode) {
        List<String> targetStrings = StringStripUtils.stripNonDigitsAndFullWidthNonDigits(items);
        Collections.reverse(targetStrings); //거꾸로 뒤집는다.
        // A null country code fails equalsIgnoreCase and takes the comma branch.
        return KOREA.equalsIgnoreCase(countryCode) ? TextUtils.join(" ", targetStrings) : TextUtils.join(",", targetStrings);
    }

}
