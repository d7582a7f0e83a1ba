/*
 * Pairs an event type with a payload of no fixed type, so receivers switch on getEventType and
 * cast getData themselves.
 */
package com.linecorp.toss.ui;

/**
 * Bus event for the location timeline screen: selection count changes.
 */
public class LocationTimeViewEvent {

    private EventType eventType;
    private Object data;

    /**
     * Nothing checks that data matches the event type, and either may be null.
     */
    public LocationTimeViewEvent(final EventType eventType, final Object data) {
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
        ITEM_SELECT,
        ITEM_UNSELECT,
    }
}
