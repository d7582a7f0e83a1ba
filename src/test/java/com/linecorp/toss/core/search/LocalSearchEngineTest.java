/*
 * Calls LocalSearchEngine.find with a search type, the text to search and a query, and compares
 * the list of integers it returns, which is empty when nothing matches. The name cases cover
 * Hangul initial consonants, a syllable whose final consonant is left out, and Latin text in a
 * different case. The phone cases cover a digit run inside a dashed number and a query with no
 * digits.
 */
package com.linecorp.toss.core.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Friend search (job 13) finds names by Korean initial consonants and numbers by digits.
 */
public class LocalSearchEngineTest {

    private final LocalSearchEngine engine = new LocalSearchEngine();

    @Test
    public void namesMatchByInitialConsonantsAndOpenSyllables() {
        // ㄱ and ㅊ are the initial consonants of the first two syllables of 김철수.
        assertEquals(Arrays.asList(0), engine.find(ContactSearchType.NAME, "김철수", "ㄱㅊ"));
        // 기 is 길 without its final ㄹ, so the query matches the second syllable.
        assertEquals(Arrays.asList(1), engine.find(ContactSearchType.NAME, "홍길동", "기"));
        // Lower-case "ki" matches "Kim", so Latin names match without regard to case.
        assertEquals(Arrays.asList(2), engine.find(ContactSearchType.NAME, "Mr Kim", "ki"));
        assertTrue(engine.find(ContactSearchType.NAME, "김철수", "ㅎ").isEmpty());
    }

    @Test
    public void phoneNumbersMatchOnDigitsOnly() {
        assertEquals(Arrays.asList(3), engine.find(ContactSearchType.PHONE, "010-1234-5678", "1234"));
        // A query of only spaces has no digits and matches nothing.
        assertEquals(Collections.emptyList(), engine.find(ContactSearchType.PHONE, "010-1234", "  "));
    }
}
