package com.nhn.android.neoid.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access token, token type and guest ids in the SDK's own SharedPreferences file.
 * The preferences are opened on each call, so creating an instance costs nothing.
 */
public class NeoIdPreferenceManager {

    private static final String PREF_NAME = "NeoIdPreferenceData";

    private static final String KEY_ACCESS_TOKEN = "NEOID_ACCESS_TOKEN";
    private static final String KEY_TOKEN_TYPE = "NEOID_TOKEN_TYPE";
    private static final String KEY_GUEST_ID = "NEOID_GUEST_ID";
    private static final String KEY_GUEST_ID_NO = "NEOID_GUEST_ID_NO";

    private Context mContext;

    public NeoIdPreferenceManager(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String getValue(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * Writes synchronously and returns whether the write reached storage. A null value is stored
     * as null and read back as null.
     */
    private boolean setValue(String key, String value) {
        return getPreferences().edit().putString(key, value).commit();
    }

    public String getNeoIdAccessToken() {
        return getValue(KEY_ACCESS_TOKEN);
    }

    public boolean setNeoIdAccessToken(String accessToken) {
        return setValue(KEY_ACCESS_TOKEN, accessToken);
    }

    public boolean setTokenType(String tokenType) {
        return setValue(KEY_TOKEN_TYPE, tokenType);
    }

    public String getGuestId() {
        return getValue(KEY_GUEST_ID);
    }

    public boolean setGuestId(String guestId) {
        return setValue(KEY_GUEST_ID, guestId);
    }

    public String getGuestIdNo() {
        return getValue(KEY_GUEST_ID_NO);
    }

    public boolean setGuestIdNo(String guestIdNo) {
        return setValue(KEY_GUEST_ID_NO, guestIdNo);
    }
}
