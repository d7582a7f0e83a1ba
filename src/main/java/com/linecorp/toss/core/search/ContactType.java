/*
 * Gives each contact source a fixed int that differs from its ordinal, with LINE_FAVORITES set to
 * -42 and the others numbered 0 through 3.
 */
package com.linecorp.toss.core.search;

/**
 * 컨택을 타입별로 구분합니다.
 *
 */
public enum ContactType {
    LINE_FAVORITES(-42),
    LINE_GROUP(0),
    LINE(1),
    TOSS(2),
    CONTACTS(3),
    ;

    private final int number;

    ContactType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

}
