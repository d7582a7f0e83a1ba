/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. A group: mid, name and picture URL.
 */
package jp.line.android.sdk.model;

public class Group {

    public final String mid;
    public final String name;
    public final String pictureUrl;

    public Group(String mid, String name, String pictureUrl) {
        this.mid = mid;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }
}
