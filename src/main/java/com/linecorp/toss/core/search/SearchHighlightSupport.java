/*
 * Highlights the matches reported by LocalSearchEngine in the text as displayed. Those indexes
 * count only normalized characters, so each is mapped back by listing the display positions of
 * non-whitespace characters, or of numeric ones only for phone searches. The span then covers the
 * mapped start through the mapped position of the keyword's last character.
 */
package com.linecorp.toss.core.search;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchHighlightSupport {

    private final TextAppearanceSpan highlightSpan;

    public SearchHighlightSupport(TextAppearanceSpan highlightSpan) {
        this.highlightSpan = highlightSpan;
    }

    public Spannable createSearchHighlightSpannable(ContactSearchType contactSearchType, String displayData, String keyword, List<Integer> indexes) {

        // Normalized the same way as in LocalSearchEngine, so its length equals the number of
        // field characters the match covers.
        String searchKeyword = stringForSearchKeyword(keyword);
        Spannable result = new SpannableString(displayData);
        for (Integer each : indexes) {
            TextAppearanceSpan what = highlightSpan;
            List<Integer> displayCharacterIndex = new ArrayList<Integer>();
            char[] displayChars = displayData.toCharArray();
            for (int i = 0; i < displayChars.length; i++) {
                char eachDisplay = displayChars[i];
                if (ContactSearchType.PHONE == contactSearchType) {
                    if (!StringUtils.isWhitespace(String.valueOf(eachDisplay)) && StringUtils.isNumeric(String.valueOf(eachDisplay))) {
                        displayCharacterIndex.add(i);
                    }
                } else {
                    if (!StringUtils.isWhitespace(String.valueOf(eachDisplay))) {
                        displayCharacterIndex.add(i);
                    }
                }
            }

            // Example: display "Kim Min", keyword "min", index 3. The kept positions are
            // [0,1,2,4,5,6], so the start maps to 4 and the end index 5 maps to 6.
            int displayCharacterStartIndex = Math.max(0, each);
            int displayCharacterEndIndex = Math.max(0, each + searchKeyword.length() - 1);

            int startIndex = Math.max(0, displayCharacterIndex.get(displayCharacterStartIndex));
            int endIndex = Math.min(displayData.length(), displayCharacterIndex.get(displayCharacterEndIndex));
            // setSpan's end is exclusive, hence the +1; in the example the span runs 4 to 7 over
            // "Min".
            result.setSpan(what, startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;

    }

    private String stringForSearchKeyword(String str) {
        return StringUtils.defaultString(StringUtils.lowerCase(StringUtils.deleteWhitespace(str)));
    }

}
