package com.linecorp.toss.support.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 문자열에서 불필요한 문자들을  strip 하는 기능을 제공한다.
 */
public class StringStripUtils {

    private StringStripUtils() {}
    /**
     * 문자열에서 숫자만 남겨두고 나머지 문자를 strip 한다.
     * @param string
     * @return
     */
    public static String stripNonDigits(String string) {
        String result = "";
        if (StringUtils.isEmpty(string)) {
        } else {
            StringBuilder buffer = new StringBuilder(string.length());
            for (char ch : string.toCharArray()) {
                if (Character.isDigit(ch)) {
                    buffer.append(ch);
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * 반각 숫자나 전각 숫자로만 이루어진 문자열을 제외하고 나머지 문자열만 남긴다.
     * @param fullNames
     * @return
     */
    public static List<String> stripNonDigitsAndFullWidthNonDigits(List<String> fullNames) {
        List<String> result = Collections.emptyList();
        if (CollectionUtils.isEmpty(fullNames)) {
        } else {
            result = new ArrayList<String>(fullNames.size());
            for (String phone : fullNames) {
                boolean notDigitsAndFullWidthDigits = isNotDigitsAndFullWidthDigits(phone);
                if (notDigitsAndFullWidthDigits) {
                    result.add(phone);
                }
            }
        }
        return result;
    }

    /**
     * 주어진 문자열이 반각 숫자도 전각 숫자도 아닌지 검사한다.
     * 예. 1 --> false   １ --> false
     *
     * @param targetString
     * @return
     */
    private static boolean isNotDigitsAndFullWidthDigits(String targetString) {
        return !NumberUtils.isDigits(targetString) && !isFullWidthDigits(targetString);
    }

    /**
     * 주어진 문자열이 전각 숫자(０１２３４５６７８９) 인지 검사한다.
     * @param str
     * @return
     */
    private static boolean isFullWidthDigits(String str) {
        boolean fullWidthDigits = false;
        if (StringUtils.isEmpty(str)) {
        } else {
            for (char ch : str.toCharArray()) {
                if (ch >= FULL_WIDTH_NUMBER_START && ch <= FULL_WIDTH_NUMBER_END) {
                    fullWidthDigits = true;
                } else {
                    fullWidthDigits = false;
                    break;
                }
            }
        }
        return fullWidthDigits;
    }

    private static final int FULL_WIDTH_NUMBER_START = 65296; // (０)
    private static final int FULL_WIDTH_NUMBER_END = 65305; // (９)

}
