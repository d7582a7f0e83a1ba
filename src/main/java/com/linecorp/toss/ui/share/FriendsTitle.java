/*
 * Reads the three tab titles from resources once, at construction, for the pager to use as page
 * titles.
 */
package com.linecorp.toss.ui.share;

import android.content.res.Resources;

import com.linecorp.toss.R;

public class FriendsTitle {

    private final String recentTitle;
    private final String lineTitle;
    private final String contactTitle;

    public FriendsTitle(Resources resources) {

        // Null Resources yields null for all three titles.
        if (resources == null) {
            recentTitle = null;
            lineTitle = null;
            contactTitle = null;
        } else {
            recentTitle = resources.getString(R.string.recent_tap);
            lineTitle = resources.getString(R.string.line_tap);
            contactTitle = resources.getString(R.string.contact_tap);
        }
    }

    public String getRecentTitle() {
        return recentTitle;
    }

    public String getLineTitle() {
        return lineTitle;
    }

    public String getContactTitle() {
        return contactTitle;
    }
}
