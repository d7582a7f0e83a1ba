/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. One page of friends and the total count.
 */
package jp.line.android.sdk.model;

import java.util.List;

public class Users {

    public final List<User> userList;
    public final int total;

    public Users(List<User> userList, int total) {
        this.userList = userList;
        this.total = total;
    }
}
