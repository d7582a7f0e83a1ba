package com.linecorp.toss.ui;

/**
 * Bus event for the timeline screen: selection count changes, view mode, camera and the scroll accelerator.
 */
public class TimeLineEvent {

    private EventType eventType;
    /**
     * The type of data depends on eventType, and receivers must cast it themselves.
     */
    private Object data;

    public TimeLineEvent(final EventType eventType, final Object data) {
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
        CHANGE_VIEW_MODE,
        ITEM_SELECT,
        ITEM_UNSELECT,
        TAKE_CAMERA,
        SHOW_SCROLL_ACCELERATOR,
        HIDE_SCROLL_ACCELERATOR,
    }
}
