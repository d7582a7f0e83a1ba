package com.nhn.android.neoid.data;

/**
 * Lets the app replace the code and description of a NeoIdErrorCode. Both methods take the
 * constant's name(); an empty or null result keeps the built-in value.
 */
public interface NeoIdCustomErrorCodeMapper {

    String getCode(String name);

    String getDesc(String name);
}
