package com.linecorp.toss.ui.share;

/**
 * Bus event between the share screen and its friends tabs: reload and refresh requests and loading results.
 */
public class ShareFriendsEvent {

    private EventType eventType;
    /**
     * The type of data depends on eventType, and receivers must cast it themselves.
     */
    private Object data;

    public ShareFriendsEvent(final EventType eventType, final Object data) {
        this.eventType = eventType;
        this.data = data;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Object getData() {
        return data;
    }

    public static enum EventType {
        FRIENDS_ALL_REFRESH,
        RELOAD_FRIENDS,
        RECENT_REFRESH,
        RECENT_LOADED,
        LOAD_COMPLETE,
    }

    /**
     * Names the tab whose loading completed, as the data of LOAD_COMPLETE.
     */
    public static enum FriendFragmentType {
        CONTACTS,
        LINE,
    }
}
