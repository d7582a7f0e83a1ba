/*
 * Ceiling division: 25 items at 10 per page give 24 / 10 + 1 = 3 pages.
 */
package com.linecorp.toss.support.util;

public class PagingCalculator {

    private PagingCalculator() {}

    public static int calculateTotalPageCount(int totalCount, int countPerPage) {
        return totalCount == 0 ? 0 : ((totalCount - 1) / countPerPage) + 1;
    }

}
