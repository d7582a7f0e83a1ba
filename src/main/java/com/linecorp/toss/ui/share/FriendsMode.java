package com.linecorp.toss.ui.share;

/**
 * Picks which tabs the pager shows. The comments list the tabs in pager order.
 */
public enum FriendsMode {
    FULL, // RECENT, LINE, CONTACT
    GUEST, // RECENT, CONTACT
    NO_LOCAL_CONTACT; // RECENT, LINE
}
