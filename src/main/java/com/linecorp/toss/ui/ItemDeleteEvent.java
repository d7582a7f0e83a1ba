/*
 * Event carrying the LocalMediaItem that was deleted, so subscribers can drop it.
 */
package com.linecorp.toss.ui;

import com.linecorp.toss.core.localmedia.LocalMediaItem;

public class ItemDeleteEvent {

    private final LocalMediaItem item;

    public ItemDeleteEvent(final LocalMediaItem item) {
        this.item = item;
    }

    public LocalMediaItem getItem() {
        return item;
    }
}
