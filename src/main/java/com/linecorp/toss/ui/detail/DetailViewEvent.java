/*
 * Value object passed between the detail view and other screens. It carries a caller id from the
 * constants below, an event type, and an untyped payload whose class depends on the event and must
 * be cast by the reader.
 */
package com.linecorp.toss.ui.detail;

/**
 * 디테일 뷰와 다른 Fragment 또는 Activity간 상호 작용에 필요한 이벤트를 담는다.
 */
public class DetailViewEvent {

    /**
     * Values for the callerId field; they are plain ints, so nothing checks that a passed id is
     * one of them.
     */
    public static final int CALLER_ID_DETAIL = 0;
    public static final int CALLER_ID_TIMELINE = 1;
    public static final int CALLER_ID_LOCATION_SUB = 2;
    public static final int CALLER_ID_MY_TOSS_COLLAGE = 3;

    private int callerId;
    private EventType eventType;
    private Object data;

    public DetailViewEvent(final int callerId, final EventType eventType, final Object data) {
        this.callerId = callerId;
        this.eventType = eventType;
        this.data = data;
    }

    public int getCallerId() {
        return callerId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Object getData() {
        return data;
    }

    public static enum EventType {
        CURRENT_POSITION,
        ZOOM_OUT_END_RECT,
        TOGGLE_TOOLBAR,
        SELECTED_ITEM,
        DRAG_ITEM,
        PAGE_SCROLLED,
        STOP_VIDEO,
    }
}
