/*
 * Holds one day's worth of local media for the timeline, keyed by a yyyy-MM-dd string that the
 * constructor parses back into a Date. The clustering code appends items, and fillLocationInfo
 * then sets a flag if any item has a valid position. The display address and reverse-geocoding
 * state are left for callers to set through setters.
 */
package com.linecorp.toss.core.clustering;

import com.linecorp.toss.CommonConstants;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.ObjectSupport;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.ClusterUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeGroupedItem extends ObjectSupport {

    private static final String LOG_TAG = TimeGroupedItem.class.getSimpleName();

    private String displayAddress;
    private boolean reverseGeocoded;
    private boolean locationInfo;

    private final String sectionKey;
    private final Date sectionDate;
    private final List<LocalMediaItem> items;


    public TimeGroupedItem(String sectionKey) {
        this.sectionKey = sectionKey;
        this.items = new ArrayList<LocalMediaItem>();
        // Parsed with the same pattern and locale that LocalMediaTimeCluster formats keys with, so
        // its keys turn back into the start of that day in the default time zone.
        this.sectionDate = convertSectionKeyToDate(this.sectionKey);
    }

    private Date convertSectionKeyToDate(String sectionKey) {
        Date date;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", CommonConstants.SECTION_KEY_LOCALE);
            date = simpleDateFormat.parse(sectionKey);
        } catch (ParseException e) {
            TossLog.e(LOG_TAG, "Section Key : " + sectionKey + " convert Error", e);
            // A key that does not match the pattern falls back to the current time instead of
            // failing construction.
            date = new Date();
        }
        return date;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public List<LocalMediaItem> getItems() {
        return items;
    }

    public Date getSectionDate() {
        return sectionDate;
    }

    public boolean hasLocationInfo() {
        return locationInfo;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public boolean isReverseGeocoded() {
        return reverseGeocoded;
    }

    public void setReverseGeocoded(boolean reverseGeocoded) {
        this.reverseGeocoded = reverseGeocoded;
    }

    public void addItem(LocalMediaItem item) {
        items.add(item);
    }

    public int getItemSize() {
        return items.size();
    }

    public void fillLocationInfo() {
        for (LocalMediaItem each : items) {
            if (ClusterUtils.isValidLocation(each.getLatitude(), each.getLongitude())) {
                // The flag only ever turns on, and items with no valid location leave it
                // unchanged, so one located item among many is enough.
                locationInfo = true;
            }
        }
    }

    public List<Long> findItemIds() {
        List<Long> result = new ArrayList<Long>();

        for (LocalMediaItem each : items) {
            result.add(each.getId());
        }

        return result;
    }

}
