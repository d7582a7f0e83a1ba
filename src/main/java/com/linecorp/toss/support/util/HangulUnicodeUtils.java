/*
 * Classifies Hangul characters by Unicode block and splits precomposed syllables into their Hangul
 * Jamo parts. A syllable's offset from 0xAC00 equals initial × 588 + medial × 28 + final. The
 * private find*Index methods reverse that formula, and the convert* methods add the resulting
 * index to the start of each Jamo range. Compatibility consonants that can begin a syllable are
 * mapped to initial Jamo through a fixed table.
 */
package com.linecorp.toss.support.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HangulUnicodeUtils {
    /**
     * Bounds within the Hangul Jamo block (0x1100–0x11FF) for the initial, medial and final
     * sub-ranges.
     */
    private static final int CHOSEONG_START = 0x1100;
    private static final int CHOSEONG_END = 0x115E;
    private static final int JUNGSEONG_START = 0x1161;
    private static final int JUNGSEONG_END = 0x11A7;
    private static final int JONGSEONG_START = 0x11A8;
    private static final int JONSEONG_END = 0x11FF;

    private static final char HANGUL_SYLLABLES_START = 0xAC00;

    // 19 * 21 * 28
    private static final int JUNGSEONG_RANGE = 21;
    private static final int JONGSEONG_RANGE = 28;

    /**
     * Maps each of the 19 compatibility consonants that can begin a syllable to its initial Jamo.
     * Compound finals and compatibility vowels have no entry. The table is filled once in the
     * static block and only read afterwards.
     */
    private static final Map<Integer, Integer> COMPATIBILITY_CHOSEONG_MAP = new HashMap<Integer, Integer>();

    static {
        COMPATIBILITY_CHOSEONG_MAP.put(0x3131, 0x1100);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3132, 0x1101);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3134, 0x1102);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3137, 0x1103);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3138, 0x1104);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3139, 0x1105);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3141, 0x1106);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3142, 0x1107);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3143, 0x1108);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3145, 0x1109);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3146, 0x110A);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3147, 0x110B);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3148, 0x110C);
        COMPATIBILITY_CHOSEONG_MAP.put(0x3149, 0x110D);
        COMPATIBILITY_CHOSEONG_MAP.put(0x314A, 0x110E);
        COMPATIBILITY_CHOSEONG_MAP.put(0x314B, 0x110F);
        COMPATIBILITY_CHOSEONG_MAP.put(0x314C, 0x1110);
        COMPATIBILITY_CHOSEONG_MAP.put(0x314D, 0x1111);
        COMPATIBILITY_CHOSEONG_MAP.put(0x314E, 0x1112);
    }

    private HangulUnicodeUtils() {}

    public static boolean isHangulChoseong(char ch) {
        return isHangulJamoChoseong(ch) || isCompatibilityChoseong(ch);
    }

    /**
     * True only for compatibility Jamo with a table entry, for example 0x3131 but not a
     * compatibility vowel.
     */
    public static boolean isCompatibilityChoseong(char ch) {
        boolean result = false;
        if (isHangulCompatibilityJamo(ch)) {
            Integer hangulJamoChoseongCode = COMPATIBILITY_CHOSEONG_MAP.get((int) ch);
            if (hangulJamoChoseongCode != null) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isHangulSyllablesWithNoJongseong(char ch) {
        // Example: 0xD558 has offset 10584 = 18 × 588, so its final index is 0 and the result is
        // true.
        return isHangulSyllables(ch) && findJongseongIndex(ch) == 0;
    }

    public static char convertToSyllablesWithNoJongseong(char ch) {
        // Subtracting the final index removes the final and keeps the initial and medial. For
        // example, 0xD55C has offset 10588 and final index 4, so it becomes 0xD558. Non-syllables
        // are returned unchanged.
        return isHangulSyllables(ch) ? (char) (ch - findJongseongIndex(ch)) : ch;
    }

    public static String convertHangulJamoChoseong(String str) {
        String result;
        // Null and empty input both give "" rather than null.
        if (StringUtils.isEmpty(str)) {
            result = "";
        } else {
            StringBuilder sb = new StringBuilder();
            char[] chars = str.toCharArray();
            // Each char maps to exactly one char, so the output has the same length as the input.
            // Characters that are neither syllables nor mapped compatibility consonants pass
            // through unchanged.
            for (char ch : chars) {
                sb.append(convertHangulJamoChoseong(ch));
            }
            result = sb.toString();
        }
        return result;
    }

    public static char convertHangulJamoChoseong(char ch) {
        // The table is checked first. Compatibility vowels miss the table and, since they are not
        // syllables, are returned unchanged.
        if (isHangulCompatibilityJamo(ch)) {
            Integer hangulJamoChoseongCode = COMPATIBILITY_CHOSEONG_MAP.get((int) ch);
            if (hangulJamoChoseongCode != null) {
                return (char) (int) hangulJamoChoseongCode;
            }
        }
        if (isHangulSyllables(ch)) {
            // Example: 0xD55C has initial index 10588 / 588 = 18, giving 0x1100 + 18 = 0x1112.
            return (char) (CHOSEONG_START + findChoseongIndex(ch));
        }
        return ch;
    }

    public static char convertHangulJamoJungseong(char ch) {
        // Example: for 0xD55C, (10588 % 588) / 28 = 4 / 28 = 0, so the result is 0x1161.
        return isHangulSyllables(ch) ? (char) (JUNGSEONG_START + findJungseongIndex(ch)) : ch;
    }

    public static char convertHangulJamoJongseong(char ch) {
        // The minus one maps final index 1 to 0x11A8, so 0xD55C with index 4 gives 0x11AB. A
        // syllable with no final (index 0) gives 0x11A7, which falls inside the medial range
        // tested by isHangulJamoJungseong.
        return isHangulSyllables(ch) ? (char) (JONGSEONG_START + findJongseongIndex(ch) - 1) : ch;
    }

    private static int findChoseongIndex(char hangulSyllables) {
        // Offsets across the whole syllables block run from 0 to 11183, so results run from 0 to
        // 19. The value 19 occurs only for the block's code points after 0xD7A3.
        return (hangulSyllables - HANGUL_SYLLABLES_START) / (JUNGSEONG_RANGE * JONGSEONG_RANGE);
    }

    private static int findJungseongIndex(char hangulSyllables) {
        return (hangulSyllables - HANGUL_SYLLABLES_START) % (JUNGSEONG_RANGE * JONGSEONG_RANGE) / JONGSEONG_RANGE;
    }

    private static int findJongseongIndex(char hangulSyllables) {
        return (hangulSyllables - HANGUL_SYLLABLES_START) % JONGSEONG_RANGE;
    }

    /**
     * Tests the block only, so the Hangul Jamo Extended blocks and halfwidth forms do not count.
     */
    public static boolean isHangul(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return (Character.UnicodeBlock.HANGUL_SYLLABLES.equals(block))
                || (Character.UnicodeBlock.HANGUL_JAMO.equals(block))
                || (Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(block));
    }

    public static boolean isHangulSyllables(char ch) {
        return Character.UnicodeBlock.HANGUL_SYLLABLES.equals(Character.UnicodeBlock.of(ch));
    }

    public static boolean isHangulJamo(char ch) {
        return Character.UnicodeBlock.HANGUL_JAMO.equals(Character.UnicodeBlock.of(ch));
    }

    public static boolean isHangulCompatibilityJamo(char ch) {
        return Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(Character.UnicodeBlock.of(ch));
    }

    public static boolean isHangulJamoChoseong(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return Character.UnicodeBlock.HANGUL_JAMO.equals(block) && (CHOSEONG_START <= ch && ch <= CHOSEONG_END);
    }

    public static boolean isHangulJamoJungseong(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return Character.UnicodeBlock.HANGUL_JAMO.equals(block) && (JUNGSEONG_START <= ch && ch <= JUNGSEONG_END);
    }

    public static boolean isHangulJamoJongseong(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return Character.UnicodeBlock.HANGUL_JAMO.equals(block) && (JONGSEONG_START <= ch && ch <= JONSEONG_END);
    }
}
