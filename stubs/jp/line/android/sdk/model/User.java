/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. A friend: mid, display name and picture URL.
 */
package jp.line.android.sdk.model;

public class User {

    public final String mid;
    public final String displayName;
    public final String pictureUrl;

    public User(String mid, String displayName, String pictureUrl) {
        this.mid = mid;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
    }
}
