/*
 * Groups local media items under one representative position for the location list, keeps them
 * sorted newest first, and tracks the time span they cover. Reverse geocoding state and the
 * display address are set from outside after creation. Items with no position go into a group made
 * by valueOfNoLocation, which is marked by its flag and not by its coordinates.
 */
package com.linecorp.toss.ui.location;

import com.google.android.gms.maps.model.LatLng;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.ObjectSupport;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationClusteredItem extends ObjectSupport {

    /**
     * False only for the group from valueOfNoLocation; callers must check hasLocationInfo because
     * that group's coordinates are 0,0.
     */
    private final boolean locationInfo;
    private final LatLng representLatLng;

    private List<LocalMediaItem> items;
    private boolean reverseGeocoded;
    private String displayAddress;
    private long startDateTimeInMs;
    private long endDateTimeInMs;

    private LocationClusteredItem(final LatLng latLng, final boolean locationInfo) {
        this.representLatLng = latLng;
        this.locationInfo = locationInfo;
        items = new ArrayList<>();
    }

    public LocationClusteredItem(final LatLng latLng) {
        this(latLng, true);
    }

    public static LocationClusteredItem valueOfNoLocation() {
        return new LocationClusteredItem(new LatLng(0.0, 0.0), false);
    }

    /**
     * Re-sorts the whole list after each add, descending by findValidTakenTime with the same now
     * value, so the first item is the newest.
     */
    public void addItems(final Collection<LocalMediaItem> newItems, final long nowTimeInMs) {
        items.addAll(newItems);

        Collections.sort(items, new Comparator<LocalMediaItem>() {
            @Override
            public int compare(final LocalMediaItem lhs, final LocalMediaItem rhs) {
                return Long.valueOf(rhs.findValidTakenTime(nowTimeInMs)).compareTo(
                        lhs.findValidTakenTime(nowTimeInMs));
            }
        });

        // Example: times 300, 100, 200 sort to 300, 200, 100, giving end 300 and start 100. With
        // no items, both stay 0.
        if (CollectionUtils.isNotEmpty(items)) {
            LocalMediaItem firstItem = items.get(0);
            LocalMediaItem lastItem = items.get(items.size() - 1);

            endDateTimeInMs = firstItem.findValidTakenTime(nowTimeInMs);
            startDateTimeInMs = lastItem.findValidTakenTime(nowTimeInMs);
        }
    }

    public void addItem(final LocalMediaItem item, final long nowTimeInMs) {
        addItems(Arrays.asList(item), nowTimeInMs);
    }

    public LatLng getRepresentLatLng() {
        return representLatLng;
    }

    /**
     * Returns the live list, so changes made through it skip the sorting and the time-span update.
     */
    public List<LocalMediaItem> getItems() {
        return items;
    }

    public void setDisplayAddress(final String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public void setReverseGeocoded(final boolean reverseGeocoded) {
        this.reverseGeocoded = reverseGeocoded;
    }

    public boolean isReverseGeocoded() {
        return reverseGeocoded;
    }

    public long getStartDateTimeInMs() {
        return startDateTimeInMs;
    }

    public long getEndDateTimeInMs() {
        return endDateTimeInMs;
    }

    public boolean hasLocationInfo() {
        return locationInfo;
    }

    public int findItemCount() {
        return items.size();
    }
}
