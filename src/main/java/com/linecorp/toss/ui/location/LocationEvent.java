package com.linecorp.toss.ui.location;

/**
 * Bus event for the location screen: a clustered item was picked to open its timeline or map.
 */
public class LocationEvent {

    private EventType eventType;
    /**
     * The type of data depends on eventType, and receivers must cast it themselves.
     */
    private Object data;

    public LocationEvent(final EventType eventType, final Object data) {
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
        MOVE_TO_LOCATION_TIMELINE,
        MOVE_TO_MAP,
    }
}
