/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. One page of groups and the total count.
 */
package jp.line.android.sdk.model;

import java.util.List;

public class Groups {

    public final List<Group> groupList;
    public final int total;

    public Groups(List<Group> groupList, int total) {
        this.groupList = groupList;
        this.total = total;
    }
}
