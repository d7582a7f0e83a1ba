/*
 * Groups local media into one bucket per calendar day, keyed by a yyyy-MM-dd string formatted with
 * the section-key locale from each item's valid taken time. cluster walks the items once, keeping
 * a map from key to group for lookup and a list that holds groups in the order their first item
 * was seen. The result's constructor then marks each group that contains a located item, and
 * addDummyToday can put a placeholder group for today at the head of the list.
 */
package com.linecorp.toss.core.clustering;

import com.linecorp.toss.CommonConstants;
import com.linecorp.toss.R;
import com.linecorp.toss.core.localmedia.LocalImage;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalMediaTimeCluster {

    private static final String LOG_TAG = LocalMediaTimeCluster.class.getSimpleName();

    public LocalMediaTimeCluster() {
    }

    public TimeClusterResult cluster(List<LocalMediaItem> items) {
        Map<String, TimeGroupedItem> groupedMediaBySectionKey = new HashMap<String, TimeGroupedItem>();
        List<TimeGroupedItem> timeGroupedItems = new ArrayList<TimeGroupedItem>();
        // Taken once, so every item in the pass gets the same reference time from
        // findValidTakenTime.
        Date now = Calendar.getInstance().getTime();

        for (LocalMediaItem each : items) {
            String sectionKey = createSectionKey(each, now);
            TimeGroupedItem timeGroupedItem = groupedMediaBySectionKey.get(sectionKey);

            // The first item for a day creates the group and records it in both the list and the
            // map, and later items for that day only join it. Example: items on day A, day B, day
            // A give two groups, A with two items and then B with one.
            if (timeGroupedItem == null) {
                timeGroupedItem = new TimeGroupedItem(sectionKey);
                timeGroupedItem.addItem(each);
                timeGroupedItems.add(timeGroupedItem);
                groupedMediaBySectionKey.put(sectionKey, timeGroupedItem);
            } else {
                timeGroupedItem.addItem(each);
            }
        }

        TimeClusterResult result = new TimeClusterResult(timeGroupedItems, groupedMediaBySectionKey);
        return result;
    }

    private String createSectionKey(LocalMediaItem item, Date now) {
        // A new formatter per call means no SimpleDateFormat instance is shared between calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", CommonConstants.SECTION_KEY_LOCALE);
        Date validTakenTime = new Date(item.findValidTakenTime(now.getTime()));
        return simpleDateFormat.format(validTakenTime);
    }

    public class TimeClusterResult {
        private final List<TimeGroupedItem> items;
        private final Map<String, TimeGroupedItem> itemBySectionKey;

        public TimeClusterResult(List<TimeGroupedItem> items, Map<String, TimeGroupedItem> itemBySectionKey) {
            this.items = items;
            this.itemBySectionKey = itemBySectionKey;

            // Runs at construction, so groups read through this result already have
            // hasLocationInfo set.
            fillLocationInfo();
        }

        public List<TimeGroupedItem> getItems() {
            return items;
        }

        public Map<String, TimeGroupedItem> getItemBySectionKey() {
            return itemBySectionKey;
        }

        private void fillLocationInfo() {
            for (TimeGroupedItem each : items) {
                each.fillLocationInfo();
            }
        }

        public void addDummyToday(Date now) {
            TimeGroupedItem dummyTodayTimeGroupedItem = createDummyTodayTimeGroupedItem(now);
            // Index 0 puts today ahead of the groups from cluster; the map put replaces any group
            // already stored under the same key, while the list keeps both.
            items.add(0, dummyTodayTimeGroupedItem);
            itemBySectionKey.put(dummyTodayTimeGroupedItem.getSectionKey(), dummyTodayTimeGroupedItem);
        }

        private TimeGroupedItem createDummyTodayTimeGroupedItem(Date now) {
            LocalImage dummyTodayImage = createDummyTodayImage(now.getTime());
            TimeGroupedItem result = new TimeGroupedItem(createSectionKey(dummyTodayImage, now));
            result.addItem(dummyTodayImage);
            return result;
        }

        private LocalImage createDummyTodayImage(long nowInMs) {
            // Placeholder image whose time fields are all now, so its section key is today's; its
            // thumbnail URI points at a bundled drawable wrapped in the image loader's drawable
            // scheme instead of at a media file.
            return new LocalImage(
                    -42L, null, null,
                    nowInMs, nowInMs, nowInMs, 0L, "image/*", 0, 0, 0d, 0d, 0, 0) {
                @Override
                public String createTossThumbnailUri() {
                    return ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.timeline_bg));
                }
            };
        }
    }
}
