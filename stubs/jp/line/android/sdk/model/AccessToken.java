/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. An access token with the mid (user id) it belongs to.
 */
package jp.line.android.sdk.model;

public class AccessToken {

    public final String mid;
    public final String accessToken;

    public AccessToken(String mid, String accessToken) {
        this.mid = mid;
        this.accessToken = accessToken;
    }
}
