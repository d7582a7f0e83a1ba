/*
 * Holds one key/value pair for a NeoId API request, plus a flag that makes NeoIdApiQueryGenerator
 * put the pair in the headers instead of the query string.
 */
package com.nhn.android.neoid.data;

import java.io.Serializable;

/**
 * NeoId API에 요청할 key/value 쌍으로 이루어진 entry를 정의하는 클래스
 */
public class NeoIdApiRequestData implements Serializable {

    private static final long serialVersionUID = -3494937149672059654L;

    private String mKey = "";
    private String mValue = "";
    private boolean mIsPlacedInHeader = false;

    /**
     * Replaces the empty-string defaults with whatever is passed, including null.
     */
    public NeoIdApiRequestData(String key, String value, boolean isPlacedInHeader) {
        mKey = key;
        mValue = value;
        mIsPlacedInHeader = isPlacedInHeader;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isPlacedInHeader() {
        return mIsPlacedInHeader;
    }
}
