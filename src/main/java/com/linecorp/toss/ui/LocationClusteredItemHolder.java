/*
 * One-slot hand-off of a LocationClusteredItem between screens, held in an enum singleton. getData
 * returns the stored item and clears the slot, so a second read gives null. hasData checks without
 * clearing.
 */
package com.linecorp.toss.ui;

import com.linecorp.toss.ui.location.LocationClusteredItem;

public enum LocationClusteredItemHolder {

    INSTANCE;

    private LocationClusteredItem object;

    public static boolean hasData() {
        return INSTANCE.object != null;
    }

    public static void setData(LocationClusteredItem data) {
        INSTANCE.object = data;
    }

    public static LocationClusteredItem getData() {
        LocationClusteredItem data = INSTANCE.object;
        INSTANCE.object = null;

        return data;
    }
}
