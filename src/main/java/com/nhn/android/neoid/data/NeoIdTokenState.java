package com.nhn.android.neoid.data;

/**
 * Login state reported by NeoIdSdkManager.getState().
 */
public enum NeoIdTokenState {
    /** NeoIdSdkManager.init() has not been called yet. */
    NEED_INIT,
    /** No access token is stored. */
    NEED_LOGIN,
    /** An access token is stored. */
    OK
}
