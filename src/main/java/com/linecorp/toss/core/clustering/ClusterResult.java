/*
 * Carries the output of one location clustering pass: items grouped by position and items with no
 * usable location, kept in separate lists so callers can test for emptiness or merge them.
 */
package com.linecorp.toss.core.clustering;

import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.location.LocationClusteredItem;

import java.util.ArrayList;
import java.util.List;

public class ClusterResult {
    private List<LocationClusteredItem> clusteredItems;
    private List<LocationClusteredItem> noLocationItems;

    public ClusterResult(List<LocationClusteredItem> clusteredItems, List<LocationClusteredItem> noLocationItems) {
        this.clusteredItems = clusteredItems;
        this.noLocationItems = noLocationItems;
    }

    public List<LocationClusteredItem> getClusteredItems() {
        return clusteredItems;
    }

    public List<LocationClusteredItem> getNoLocationItems() {
        return noLocationItems;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(clusteredItems) && CollectionUtils.isEmpty(noLocationItems);
    }

    public boolean hasOnlyNoLocationItems() {
        return CollectionUtils.isEmpty(clusteredItems) && CollectionUtils.isNotEmpty(noLocationItems);
    }

    public List<LocationClusteredItem> getAllItems() {
        // Copies clusteredItems before appending, so the stored lists stay unchanged; the order is
        // clustered items first, then no-location items, and both lists must be non-null or the
        // copy or addAll throws.
        List<LocationClusteredItem> result = new ArrayList<LocationClusteredItem>(clusteredItems);
        result.addAll(noLocationItems);
        return result;
    }
}
