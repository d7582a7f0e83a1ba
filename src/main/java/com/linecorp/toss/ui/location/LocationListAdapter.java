/*
 * Backs the location list, where each row is one LocationClusteredItem shown as a static map, a
 * header with address and date range, and up to five thumbnails with a +N count. getView binds
 * these parts in order and attaches tap handlers that post LocationEvents on the event bus. A
 * missing address is looked up on a single background thread and handed back through a main-thread
 * executor. That callback caches the address on the item and sets the row text only if the row
 * still shows the same position and zoom level. changeData cancels pending lookups, swaps the
 * scale and replaces all rows.
 */
package com.linecorp.toss.ui.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.clustering.ClusterResult;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.geocoding.ReverseGeocoder;
import com.linecorp.toss.core.geocoding.ReverseGeocodingResult;
import com.linecorp.toss.core.geocoding.TossAddress;
import com.linecorp.toss.core.google.GoogleStaticMapUriHelper;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TossDateFormatter;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

import retrofit.android.MainThreadExecutor;

public class LocationListAdapter extends ArrayAdapter<LocationClusteredItem> {

    /**
     * Largest number shown after the plus sign; e.g. 150 items leave 145 extra, shown as +99.
     */
    private static final int MAX_MORE_COUNT = 99;
    /**
     * Number of thumbnail slots per row; items beyond it are only counted.
     */
    private static final int DISPLAY_THUMNAIL_ITEM_COUNT = 5;

    private final int resourceId;
    private final Executor mainThreadExecutor;
    /**
     * A single thread, so lookups run one at a time in the order the rows were bound.
     */
    private final ExecutorService threadPool;
    private final ReverseGeocoder reverseGeocoder;
    private final GoogleStaticMapUriHelper uriHelper;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions googleMapDisplayImageOptions;

    /**
     * Futures of submitted lookups, kept so changeData can cancel those not yet done; the list is
     * cleared only there.
     */
    private List<Future<Void>> reverseGeocodingTasks;

    /**
     * Current grouping scale, TOWN until changeData sets it. It picks the map zoom level and the
     * address text, and background lookups read it again when they run.
     */
    private TossScale tossScale;

    public LocationListAdapter(final Context context, final int resource) {
        super(context, resource);
        this.resourceId = resource;

        imageLoader = ImageLoader.getInstance();
        googleMapDisplayImageOptions = createGoogleMapDisplayImageOptions();

        uriHelper = new GoogleStaticMapUriHelper();
        mainThreadExecutor = new MainThreadExecutor();
        threadPool = Executors.newSingleThreadExecutor();
        reverseGeocoder = new ReverseGeocoder(context);
        tossScale = TossScale.TOWN;
        reverseGeocodingTasks = new ArrayList<>();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        LocationViewHolder viewHolder;
        // A recycled row already carries its holder in its tag, so its views are looked up only
        // once per inflated row.
        if (view == null) {
            view = inflateView();
            viewHolder = LocationViewHolder.valueOf(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LocationViewHolder) view.getTag();
        }
        LocationClusteredItem clusteredItem = getItem(position);

        // Every part of the row is rebound, since a recycled view still shows the previous item.
        displayStaticMap(viewHolder, clusteredItem);
        displayHeader(viewHolder, clusteredItem, position);
        displayGridViewImage(viewHolder, clusteredItem);

        bindEvent(viewHolder, clusteredItem);
        return view;
    }

    public void changeData(final TossScale tossScale, final ClusterResult clusterResult) {
        // cancel undone tasks(reverse geocoding)
        for (Future<Void> task : reverseGeocodingTasks) {
            // Running lookups are interrupted by cancel(true); finished ones are skipped.
            if (!task.isDone()) {
                task.cancel(true);
            }
        }
        reverseGeocodingTasks.clear();

        // change state
        this.tossScale = tossScale;

        // change data(clear and add all)
        setNotifyOnChange(false);
        // Notifying was switched off just above, so clear and addAll do not each refresh the list.
        // The single notifyDataSetChanged afterwards refreshes once and, as ArrayAdapter does,
        // switches notifying back on.
        clear();
        addAll(clusterResult.getAllItems());
        notifyDataSetChanged();
    }

    private View inflateView() {
        LayoutInflater li = LayoutInflater.from(getContext());
        return li.inflate(resourceId, null);
    }

    private void displayStaticMap(final LocationViewHolder viewHolder, final LocationClusteredItem clusteredItem) {
        if (clusteredItem.hasLocationInfo()) { // check exists location info
            viewHolder.map.setVisibility(View.VISIBLE);

            // The URL is built from the representative position, the item and the current scale,
            // so it depends on the scale set by changeData.
            String url = uriHelper.createGoogleStaticMapUri(
                    clusteredItem.getRepresentLatLng(), clusteredItem, tossScale);
            imageLoader.displayImage(url, viewHolder.map, googleMapDisplayImageOptions);
        } else {
            // Rows without a position hide the map entirely, collapsing its space.
            viewHolder.map.setVisibility(View.GONE);
        }
    }

    /**
     * GridView와 유사하게 자신이 가진 LocalMediaItem를 이용하여 배치된 이미지를 보여줄 수 있도록 처리함.
     * 최대 5장까지 보여주고, 나머지 개수는 최대 99까지 표시함.
     */
    private void displayGridViewImage(final LocationViewHolder viewHolder, final LocationClusteredItem clusteredItem) {
        final List<LocalMediaItem> items = clusteredItem.getItems();

        int size = items.size();
        // Each branch shows the first size items and hides the remaining slots, since a recycled
        // row may still show images from its previous item.
        if (size == 1) {
            displayImage(items.get(0), viewHolder.gridItemTemplate1);
            viewHolder.gridItemTemplate2.hideAll();
            viewHolder.gridItemTemplate3.hideAll();
            viewHolder.gridItemTemplate4.hideAll();
            viewHolder.gridItemTemplate5.hideAll();
            viewHolder.imageMoreCountView.setVisibility(View.GONE);

        } else if (size == 2) {
            displayImage(items.get(0), viewHolder.gridItemTemplate1);
            displayImage(items.get(1), viewHolder.gridItemTemplate2);
            viewHolder.gridItemTemplate3.hideAll();
            viewHolder.gridItemTemplate4.hideAll();
            viewHolder.gridItemTemplate5.hideAll();
            viewHolder.imageMoreCountView.setVisibility(View.GONE);

        } else if (size == 3) {
            displayImage(items.get(0), viewHolder.gridItemTemplate1);
            displayImage(items.get(1), viewHolder.gridItemTemplate2);
            displayImage(items.get(2), viewHolder.gridItemTemplate3);
            viewHolder.gridItemTemplate4.hideAll();
            viewHolder.gridItemTemplate5.hideAll();
            viewHolder.imageMoreCountView.setVisibility(View.GONE);

        } else if (size == 4) {
            displayImage(items.get(0), viewHolder.gridItemTemplate1);
            displayImage(items.get(1), viewHolder.gridItemTemplate2);
            displayImage(items.get(2), viewHolder.gridItemTemplate3);
            displayImage(items.get(3), viewHolder.gridItemTemplate4);
            viewHolder.gridItemTemplate5.hideAll();
            viewHolder.imageMoreCountView.setVisibility(View.GONE);

        } else if (size >= 5) {
            displayImage(items.get(0), viewHolder.gridItemTemplate1);
            displayImage(items.get(1), viewHolder.gridItemTemplate2);
            displayImage(items.get(2), viewHolder.gridItemTemplate3);
            displayImage(items.get(3), viewHolder.gridItemTemplate4);
            displayImage(items.get(4), viewHolder.gridItemTemplate5);
            // Exactly five fills every slot with nothing left to count; e.g. seven items show five
            // thumbnails and +2.
            if (size == 5) {
                viewHolder.imageMoreCountView.setVisibility(View.GONE);
            } else {
                String count = "+" + Math.min(size - DISPLAY_THUMNAIL_ITEM_COUNT, MAX_MORE_COUNT);
                viewHolder.imageMoreCountView.setText(count);
                viewHolder.imageMoreCountView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void displayImage(final LocalMediaItem item, final LocationViewHolder.GridItemTemplate template) {
        // The slot is made visible again because hideAll may have hidden it on an earlier bind.
        template.showImage();
        imageLoader.displayImage(item.createTossThumbnailUri(), template.getImage());

        // The overlay is set in both cases so a recycled slot never keeps a previous video's
        // overlay.
        if (item.isVideo()) {
            template.showVideoOverlay();
        } else {
            template.hideVideoOverlay();
        }
    }

    private void displayHeader(final LocationViewHolder viewHolder, final LocationClusteredItem clusteredItem,
                               final int position) {
        // The position and zoom level stored on the holder are what the background callback
        // compares before writing the header.
        viewHolder.position = position;
        viewHolder.scaleZoomLevel = tossScale.getGoogleZoomLevel();

        long startDateTimeInMs = clusteredItem.getStartDateTimeInMs();
        long endDateTimeInMs = clusteredItem.getEndDateTimeInMs();
        // The sub header shows the range from the item's oldest to its newest taken time.
        viewHolder.subHeaderText.setText(TossDateFormatter.createLocationLineDate(startDateTimeInMs, endDateTimeInMs));

        TextView headerText = viewHolder.headerText;
        // The no-location text is also stored as the item's display address.
        if (!clusteredItem.hasLocationInfo()) {
            String noLocation = getContext().getString(R.string.no_location_info);
            clusteredItem.setDisplayAddress(noLocation);
            headerText.setText(noLocation);
        } else if (clusteredItem.isReverseGeocoded()) { // 1. 이미 완료된 경우
            headerText.setText(clusteredItem.getDisplayAddress());
        } else { // 2. 완료 되지 않은 경우(reverse geocoding 아직 수행되지 않았다고 보면됨)
            // The error_loading string stays until the lookup posts its result.
            headerText.setText(getContext().getString(R.string.error_loading));

            // The Callable runs on the single pool thread; the item and views are touched only
            // through mainThreadExecutor.
            Future<Void> futureTask = threadPool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ReverseGeocodingResult result = reverseGeocoder.reverseGeocoding(
                            clusteredItem.getRepresentLatLng());

                    // Falls back to the unknown-location text when the lookup fails or yields an
                    // empty address.
                    String location = getContext().getString(R.string.unknown_location);
                    if (result.isSuccess()) {
                        TossAddress tossAddress = result.getTossAddress();
                        // Inside the task, tossScale is the adapter field read when the task runs,
                        // not when it was submitted.
                        String displayAddress = tossScale.createDisplayAddress(tossAddress);
                        if (StringUtils.isNotEmpty(displayAddress)) {
                            final String address = displayAddress;
                            // Caching happens on the main thread, and marking the item geocoded
                            // makes later binds show the cached address without a new lookup. A
                            // failed lookup leaves the flag false, so the next bind tries again.
                            mainThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    clusteredItem.setDisplayAddress(address);
                                    clusteredItem.setReverseGeocoded(true);
                                }
                            });
                            location = displayAddress;
                        }
                    }
                    displayLocation(location);
                    return null;
                }

                private void displayLocation(final String location) {
                    // The holder may have been recycled for another row, or the scale may have
                    // changed, while the lookup ran. The text is therefore written only when both
                    // the stored position and the zoom level still match the current ones.
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // check visible holder
                            if (viewHolder.position == position
                                    && viewHolder.scaleZoomLevel == tossScale.getGoogleZoomLevel()) {
                                viewHolder.headerText.setText(location);
                            }
                        }
                    });
                }
            });

            reverseGeocodingTasks.add(futureTask);
        }
    }

    /**
     * Listeners are replaced on every bind so a recycled row reports its current item. Header and
     * thumbnail taps open the location timeline, and a map tap opens the map.
     */
    private void bindEvent(final LocationViewHolder viewHolder, final LocationClusteredItem clusteredItem) {
        viewHolder.locationItemHeaderRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each tap is reported through Ace with its own code string before the event is
                // posted.
                Ace.client().nClick("location", "loc*a", "loc*a.mtitle", "");

                EventBusProvider.getInstance().post(
                        new LocationEvent(LocationEvent.EventType.MOVE_TO_LOCATION_TIMELINE, clusteredItem));
            }
        });
        viewHolder.locationGridImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Ace.client().nClick("location", "loc*a", "loc*a.mthumb", "");
                EventBusProvider.getInstance().post(
                        new LocationEvent(LocationEvent.EventType.MOVE_TO_LOCATION_TIMELINE, clusteredItem));
            }
        });
        viewHolder.map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Ace.client().nClick("location", "loc*a", "loc*a.mcard", "");
                EventBusProvider.getInstance().post(
                        new LocationEvent(LocationEvent.EventType.MOVE_TO_MAP, clusteredItem));
            }
        });
    }

    /**
     * One drawable covers loading, empty URI and failure, and loaded map images are kept in the
     * memory cache.
     */
    private DisplayImageOptions createGoogleMapDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder
                .showImageOnLoading(R.drawable.map_conneterror_bg)
                .showImageForEmptyUri(R.drawable.map_conneterror_bg)
                .showImageOnFail(R.drawable.map_conneterror_bg)
                .cacheInMemory(true);
        return builder.build();
    }

    /**
     * Holds each row's views, found once per inflated row, plus the position and zoom level of the
     * item last bound to it.
     */
    public static class LocationViewHolder {
        View locationItemHeaderRegion;
        TextView headerText;
        TextView subHeaderText;
        ImageView map;
        View locationGridImageLayout;

        GridItemTemplate gridItemTemplate1;
        GridItemTemplate gridItemTemplate2;
        GridItemTemplate gridItemTemplate3;
        GridItemTemplate gridItemTemplate4;
        GridItemTemplate gridItemTemplate5;
        TextView imageMoreCountView;

        int position;
        float scaleZoomLevel;

        public static LocationViewHolder valueOf(final View view) {
            LocationViewHolder result = new LocationViewHolder();
            result.locationItemHeaderRegion = view.findViewById(R.id.location_item_head_region);
            result.headerText = (TextView) view.findViewById(R.id.location_item_header);
            result.subHeaderText = (TextView) view.findViewById(R.id.location_item_sub);
            result.map = (ImageView) view.findViewById(R.id.location_item_map);

            result.locationGridImageLayout = view.findViewById(R.id.location_grid_image_layout);
            View layout = result.locationGridImageLayout;
            ImageView imageItem;
            ImageView imageVideoOverlay;

            // The thumbnail slots and the more-count text are looked up inside the grid layout,
            // each slot pairing an image with the video overlay of the same number.
            imageItem = (ImageView) layout.findViewById(R.id.location_grid_image_view1);
            imageVideoOverlay = (ImageView) layout.findViewById(R.id.location_grid_video_overlay1);
            result.gridItemTemplate1 = new GridItemTemplate(imageItem, imageVideoOverlay);

            imageItem = (ImageView) layout.findViewById(R.id.location_grid_image_view2);
            imageVideoOverlay = (ImageView) layout.findViewById(R.id.location_grid_video_overlay2);
            result.gridItemTemplate2 = new GridItemTemplate(imageItem, imageVideoOverlay);

            imageItem = (ImageView) layout.findViewById(R.id.location_grid_image_view3);
            imageVideoOverlay = (ImageView) layout.findViewById(R.id.location_grid_video_overlay3);
            result.gridItemTemplate3 = new GridItemTemplate(imageItem, imageVideoOverlay);

            imageItem = (ImageView) layout.findViewById(R.id.location_grid_image_view4);
            imageVideoOverlay = (ImageView) layout.findViewById(R.id.location_grid_video_overlay4);
            result.gridItemTemplate4 = new GridItemTemplate(imageItem, imageVideoOverlay);

            imageItem = (ImageView) layout.findViewById(R.id.location_grid_image_view5);
            imageVideoOverlay = (ImageView) layout.findViewById(R.id.location_grid_video_overlay5);
            result.gridItemTemplate5 = new GridItemTemplate(imageItem, imageVideoOverlay);

            result.imageMoreCountView = (TextView) layout.findViewById(R.id.location_image_more_count);
            return result;
        }

        /**
         * Pairs a thumbnail image with its video overlay view.
         */
        public static class GridItemTemplate {

            private final ImageView image;
            private final ImageView videoOverlay;

            public GridItemTemplate(final ImageView image, final ImageView videoOverlay) {
                this.image = image;
                this.videoOverlay = videoOverlay;
            }

            public ImageView getImage() {
                return image;
            }

            public ImageView getVideoOverlay() {
                return videoOverlay;
            }

            /**
             * The image goes INVISIBLE so the slot keeps its space in the grid, while the overlay
             * goes GONE.
             */
            public void hideAll() {
                image.setVisibility(View.INVISIBLE);
                videoOverlay.setVisibility(View.GONE);
            }

            public void showImage() {
                image.setVisibility(View.VISIBLE);
            }

            public void showVideoOverlay() {
                videoOverlay.setVisibility(View.VISIBLE);
            }

            public void hideVideoOverlay() {
                videoOverlay.setVisibility(View.GONE);
            }
        }
    }
}
