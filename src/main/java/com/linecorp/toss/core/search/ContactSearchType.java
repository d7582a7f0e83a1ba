/*
 * Lists the contact fields a search can match, each carrying a Korean display label that getName
 * returns.
 */
package com.linecorp.toss.core.search;

public enum ContactSearchType {
    NAME("이름"),
    PHONE("전화번호"),
    EMAIL("메일");

    private final String name;

    ContactSearchType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
