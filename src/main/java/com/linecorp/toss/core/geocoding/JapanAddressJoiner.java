/*
 * Joins the stripped address parts in reverse order. There is no separator when the country code
 * is "JP" in any letter case, and commas otherwise, so parts A, B give "BA" or "B,A".
 */
package com.linecorp.toss.core.geocoding;

import android.text.TextUtils;

import com.linecorp.toss.support.util.StringStripUtils;

import java.util.Collections;
import java.util.List;

public class JapanAddressJoiner implements AddressJoiner {

    private static final String JAPAN = "JP";

    @Override
    public String join(List<String> items, String countryCode) {
        List<String> targetStrings = StringStripUtils.stripNonDigitsAndFullWidthNonDigits(items);
        Collections.reverse(targetStrings); //거꾸로 뒤집는다.
        // A null country code fails equalsIgnoreCase and takes the comma branch.
        return JAPAN.equalsIgnoreCase(countryCode) ? TextUtils.join("", targetStrings) : TextUtils.join(",", targetStrings);
    }

}
