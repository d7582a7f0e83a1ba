/*
 * Two constants naming a switch to the default or the fallback.
 */
package com.linecorp.toss.core.api;

public enum GpopChangeEvent {
    CHANGE_TO_DEFAULT,
    CHANGE_TO_FALLBACK,
}
