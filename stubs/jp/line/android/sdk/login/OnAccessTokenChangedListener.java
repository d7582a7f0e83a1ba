/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Told, on the main thread, when sign-in brings a token other than the one held.
 */
package jp.line.android.sdk.login;

import jp.line.android.sdk.model.AccessToken;

public interface OnAccessTokenChangedListener {

    void onAccessTokenChanged(AccessToken newAccessToken);
}
