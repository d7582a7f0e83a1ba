package com.linecorp.toss.ui.setting;

/**
 * Bus event between the setting screens: the main menu or the account nickname must show changed values.
 */
public class SettingEvent {

    private EventType eventType;
    /**
     * The type of data depends on eventType, and receivers must cast it themselves.
     */
    private Object data;

    public SettingEvent(final EventType eventType, final Object data) {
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
        REFRESH_MAIN_ALL,
        REFRESH_MAIN_NOTIFICATION,
        REFRESH_MAIN_PHOTO_LOCATIONS,
        REFRESH_MAIN_DISPLAY_CONTACT,
        REFRESH_ACCOUNT_NICKNAME,
    }
}
