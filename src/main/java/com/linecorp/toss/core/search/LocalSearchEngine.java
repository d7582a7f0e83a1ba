/*
 * Finds where a keyword occurs in one contact field and returns a list holding at most the first
 * match start. Both keyword and field are normalized: whitespace removed and lowercased, and phone
 * fields reduced to digits. The scan follows String.indexOf, but characters are compared by
 * isMatch, which depends on the search type. Phone and email need exact characters, while for
 * names a Hangul keyword character can match by initial consonant or by syllable without final
 * consonant.
 */
package com.linecorp.toss.core.search;

import com.linecorp.toss.support.util.HangulUnicodeUtils;
import com.linecorp.toss.support.util.StringStripUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LocalSearchEngine {

    /**
     * The returned index counts positions in the normalized field, not the original text. Example:
     * NAME, "Kim Min", "min" normalizes the field to "kimmin" and returns [3].
     */
    public List<Integer> find(ContactSearchType contactSearchType, String target, String keyword) {
        List<Integer> indexResult = new ArrayList<Integer>();

        String searchKeyword = stringForSearchKeyword(keyword);
        if (StringUtils.isEmpty(searchKeyword)) {
            // A null, empty or all-whitespace keyword gives an immutable empty list, so callers
            // must not add to the result.
            indexResult = Collections.emptyList();
        } else {
            String searchTarget = stringForSearchTarget(contactSearchType, target);
            int index = findRange(contactSearchType, searchTarget, searchKeyword, 0);
            if (index >= 0) {
                indexResult.add(index);
            }
        }
        return indexResult;

    }

    /**
     * Scans for a character matching the keyword's first character, then compares the rest. max is
     * the last start where the keyword still fits: "kimmin" (6) with "min" (3) gives max 3.
     */
    private int findRange(ContactSearchType contactSearchType, String source, String target, int fromIndex) {

        int sourceCount = source.length();
        int targetCount = target.length();
        // Starting past the end finds only an empty keyword, reported at the source length.
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target.charAt(0);
        int max = (sourceCount - targetCount);

        for (int i = fromIndex; i <= max; i++) {
            if (!isMatch(contactSearchType, source.charAt(i), first)) {
                // Skips ahead to the next position whose character matches the keyword's first
                // character; i may end past max, which the check below catches.
                while (++i <= max && !isMatch(contactSearchType, source.charAt(i), first)) {
                    // EMPTY
                }
            }

            if (i <= max) {
                int j = i + 1;
                // end is one past the last compared position; reaching it means every keyword
                // character matched. With i=3 and "min", end is 6.
                int end = j + targetCount - 1;
                for (int k = 1; j < end && isMatch(contactSearchType, source.charAt(j), target.charAt(k)); j++, k++) {
                    //EMPTY
                }
                if (j == end) {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * The keyword character, not the field character, decides the rule. Only the field character
     * is converted for the syllable case, since the keyword is already a syllable without a final
     * consonant.
     */
    private boolean isMatch(ContactSearchType contactSearchType, char target, char keyword) {
        boolean isMatch = false;
        if (ContactSearchType.PHONE == contactSearchType || ContactSearchType.EMAIL == contactSearchType) {
            isMatch = (target == keyword);
        } else {
            if (HangulUnicodeUtils.isHangulChoseong(keyword)) {
                isMatch = (HangulUnicodeUtils.convertHangulJamoChoseong(target) == HangulUnicodeUtils.convertHangulJamoChoseong(keyword));
            } else if (HangulUnicodeUtils.isHangulSyllablesWithNoJongseong(keyword)) {
                isMatch = (HangulUnicodeUtils.convertToSyllablesWithNoJongseong(target) == keyword);
            } else {
                isMatch = (target == keyword);
            }
        }
        return isMatch;

    }

    private String stringForSearchKeyword(String str) {
        return StringUtils.defaultString(StringUtils.lowerCase(StringUtils.deleteWhitespace(str)));
    }

    private String stringForSearchTarget(ContactSearchType contactSearchType, String str) {
        String temp = str;
        if (ContactSearchType.PHONE == contactSearchType) {
            temp = StringStripUtils.stripNonDigits(temp);
        }
        // Only the field is stripped to digits; the keyword is not, so a keyword like "010-1"
        // keeps its hyphen and never matches a phone field.
        return StringUtils.defaultString(StringUtils.lowerCase(StringUtils.deleteWhitespace(temp)));

    }

}
