/*
 * Draws map markers for local media items with the Google Maps clustering utility. A lone item
 * gets a thumbnail icon titled with the item's title. A group of two or more gets the thumbnail of
 * its most recently taken item, with the group size on it. Single and cluster icons come from two
 * separate generators built from the same context.
 */
package com.linecorp.toss.ui.location;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.linecorp.toss.core.imageloader.TossThumbnailUtils;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.Collection;

public class LocationClusterRenderer extends DefaultClusterRenderer<LocalMediaItem> {

    /**
     * Width and height passed for every marker thumbnail, single or cluster.
     */
    private static final int THUMBNAIL_WIDTH_HEIGHT = 123;

    private final LocationMapIconGenerator iconGenerator;
    private final LocationMapIconGenerator clusterIconGenerator;

    public LocationClusterRenderer(final Context context, final GoogleMap map,
                                   final ClusterManager<LocalMediaItem> clusterManager) {
        // The base renderer gets the application context, while both icon generators use the
        // context passed in.
        super(context.getApplicationContext(), map, clusterManager);
        iconGenerator = new LocationMapIconGenerator(context);
        clusterIconGenerator = new LocationMapIconGenerator(context);
    }

    @Override
    protected void onBeforeClusterItemRendered(final LocalMediaItem item, final MarkerOptions markerOptions) {
        Bitmap bitmap = iconGenerator.makeIcon(findThumbnail(item), false);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        markerOptions.icon(bitmapDescriptor).title(item.getTitle());
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<LocalMediaItem> cluster, final MarkerOptions markerOptions) {
        Collection<LocalMediaItem> items = cluster.getItems();
        // An empty cluster sets no icon, so its marker keeps the default one.
        if (!CollectionUtils.isEmpty(items)) {
            LocalMediaItem representItem = null;
            // Starting at zero means only items with a positive taken time can be picked; e.g.
            // times 0, 5000 and 3000 pick the 5000 one.
            long recentlyTime = 0;
            for (LocalMediaItem each : items) {
                long takenDateTimeInMs = each.getTakenDateTimeInMs();
                if (recentlyTime < takenDateTimeInMs) {
                    recentlyTime = takenDateTimeInMs;
                    representItem = each;
                }
            }
            // When no item has a positive taken time, the first item from the iterator is used.
            if (representItem == null) {
                representItem = items.iterator().next();
            }

            Bitmap bitmap = clusterIconGenerator.makeIcon(
                    findThumbnail(representItem), String.valueOf(cluster.getSize()));
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            markerOptions.icon(bitmapDescriptor);
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster cluster) {
        // Two items at one spot already form a cluster; only a single item is drawn as its own
        // marker.
        return cluster.getSize() > 1;
    }

    private Bitmap findThumbnail(final LocalMediaItem representItem) {
        return TossThumbnailUtils.findThumbnail(representItem, THUMBNAIL_WIDTH_HEIGHT, THUMBNAIL_WIDTH_HEIGHT);
    }
}
