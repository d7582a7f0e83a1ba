package com.linecorp.toss.ui.common;

/**
 * Bus event shared by screens: refreshing My Toss, push arrival, profile update and collage selection.
 */
public class UIEvent {

    private EventType eventType;
    /**
     * The type of data depends on eventType, and receivers must cast it themselves.
     */
    private Object data;

    public UIEvent(final EventType eventType, final Object data) {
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
        MYTOSS_REFRESH,
        MYTOSS_EMPTY_VIEW,
        RECEIVE_PUSH_MESSAGE,
        UPDATE_PROFILE,
        COLLAGE_VIEW_ITEM_SELECTED,
        COLLAGE_VIEW_ALL_UNCHECK,
    }
}
