/*
 * Splits local media by whether they carry a valid position and feeds the located ones into a
 * distance-based clustering algorithm. Each cluster call turns the algorithm's clusters for a zoom
 * level into LocationClusteredItem objects. Items without a position are kept aside and folded
 * into a single no-location item. Items accumulate across addItems calls until clearItems empties
 * both the algorithm and the side list, so the same list added twice appears twice in
 * noLocationItems.
 */
package com.linecorp.toss.core.clustering;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.Algorithm;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.ClusterUtils;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.location.LocationClusteredItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;

public class SimpleClusterManager {

    /**
     * Sorts newest first by comparing rhs to lhs: end times 100 and 200 come out as 200, then 100.
     */
    private static Comparator<LocationClusteredItem> END_TIME_COMPARATOR = new Comparator<LocationClusteredItem>() {
        @Override
        public int compare(LocationClusteredItem lhs, LocationClusteredItem rhs) {
            return Long.valueOf(rhs.getEndDateTimeInMs()).compareTo(Long.valueOf(lhs.getEndDateTimeInMs()));
        }
    };

    private Algorithm<LocalMediaItem> algorithm;
    private List<LocalMediaItem> noLocationItems;

    public SimpleClusterManager() {
        this.algorithm = new TossDistanceBasedAlgorithm<LocalMediaItem>();
        this.noLocationItems = new ArrayList<LocalMediaItem>();
    }

    /**
     * Items failing ClusterUtils.isValidLocation never reach the algorithm, so they take no part
     * in position clustering.
     */
    public void addItems(List<LocalMediaItem> items) {
        for (LocalMediaItem each : items) {
            if (ClusterUtils.isValidLocation(each.getLatitude(), each.getLongitude())) {
                algorithm.addItem(each);
            } else {
                noLocationItems.add(each);
            }
        }
    }

    public void clearItems() {
        noLocationItems.clear();
        algorithm.clearItems();
    }

    public ClusterResult cluster(float zoomLevel) {
        Set<? extends Cluster<LocalMediaItem>> clusters = algorithm.getClusters(zoomLevel);

        // One timestamp serves both lists, so located and no-location items use the same now when
        // addItems computes their times.
        long nowTimeInMs = new Date().getTime();
        List<LocationClusteredItem> clusteredItems = createClusteredItems(clusters, nowTimeInMs);
        List<LocationClusteredItem> noLocationClusteredItems = createNoLocationClusteredItems(nowTimeInMs);

        return new ClusterResult(clusteredItems, noLocationClusteredItems);
    }

    private List<LocationClusteredItem> createClusteredItems(Set<? extends Cluster<LocalMediaItem>> clusters, long nowTimeInMs) {

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        List<LocationClusteredItem> result = new ArrayList<LocationClusteredItem>();

        for (Cluster<LocalMediaItem> each : clusters) {
            result.add(createClusteredItem(each, nowTimeInMs));
        }

        // Sorting after all clusters are built gives a newest-first order that does not depend on
        // the Set's iteration order, apart from ties.
        Collections.sort(result, END_TIME_COMPARATOR);

        stopWatch.stop();
        TossLog.d("Location", "cluster end time sort time : " + stopWatch.getTime() + "ms");

        return result;
    }

    private List<LocationClusteredItem> createNoLocationClusteredItems(long nowTimeInMs) {
        List<LocationClusteredItem> result;

        // The empty case returns Collections.emptyList, which is immutable; otherwise all
        // no-location items go into one LocationClusteredItem, so the list has at most one
        // element.
        if (CollectionUtils.isEmpty(noLocationItems)) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<LocationClusteredItem>();
            result.add(createNoLocationClusteredItem(noLocationItems, nowTimeInMs));
        }

        return result;
    }

    private LocationClusteredItem createClusteredItem(Cluster<LocalMediaItem> cluster, long nowTimeInMs) {


        // The position comes from the algorithm's cluster; the items' own coordinates are not
        // reread here.
        LocationClusteredItem clusteredItem = new LocationClusteredItem(cluster.getPosition());
        clusteredItem.addItems(cluster.getItems(), nowTimeInMs);
        return clusteredItem;
    }

    private LocationClusteredItem createNoLocationClusteredItem(List<LocalMediaItem> items, long nowTimeInMs) {
        LocationClusteredItem clusteredItem = LocationClusteredItem.valueOfNoLocation();
        clusteredItem.addItems(items, nowTimeInMs);
        return clusteredItem;
    }
}
