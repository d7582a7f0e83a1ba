/*
 * Builds a photo and video timeline with sticky section headers. Media items are clustered by time
 * into sections and turned into rows of thumbnails. Each row is drawn with its images, share-mode
 * check toggles and click handlers. A header shows its section's date and, when the section has
 * location data, an address. That address is worked out off the main thread by clustering the
 * section's items at city scale and reverse geocoding the largest clusters. changeData and delete
 * re-cluster and rebuild all rows, cancelling unfinished geocoding jobs first. Checked state lives
 * in the shared CheckedItemManager, and selection changes are posted on the event bus.
 */
package com.linecorp.toss.ui.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.core.clustering.ClusterResult;
import com.linecorp.toss.core.clustering.LocalMediaTimeCluster;
import com.linecorp.toss.core.clustering.SimpleClusterManager;
import com.linecorp.toss.core.clustering.TimeGroupedItem;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.geocoding.ReverseGeocoder;
import com.linecorp.toss.core.geocoding.ReverseGeocodingResult;
import com.linecorp.toss.core.geocoding.TossAddress;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.localmedia.LocalImage;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.LocalVideo;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.TimeLineEvent;
import com.linecorp.toss.ui.TimeLineRowItemCreator;
import com.linecorp.toss.ui.TossTimeLineImageType;
import com.linecorp.toss.ui.TossTimeLineRowItem;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.activity.DetailActivity;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TimeLineHeaderViewHolder;
import com.linecorp.toss.ui.common.TimeLineRowItemViewHolder;
import com.linecorp.toss.ui.common.TossDateFormatter;
import com.linecorp.toss.ui.common.widget.TossImageTemplateView;
import com.linecorp.toss.ui.common.widget.TossTimeLineRowLayout;
import com.linecorp.toss.ui.location.LocationClusteredItem;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

import retrofit.android.MainThreadExecutor;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter rows are TossTimeLineRowItem values built from the media list. StickyListHeadersAdapter
 * adds the header views and header ids that group those rows into sections.
 */
public class TimeLineAdapter extends ArrayAdapter<TossTimeLineRowItem> implements
        StickyListHeadersAdapter {
    private static final String LOG_TAG = TimeLineAdapter.class
            .getSimpleName();

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Used only inside geocoding jobs, so its lookups run on the worker thread.
     */
    private final ReverseGeocoder reverseGeocoder;

    /**
     * A single worker thread, so geocoding jobs run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService threadPool;

    /**
     * Posts Runnables to the main thread; worker jobs use it to touch views and TimeGroupedItem
     * state.
     */
    private final Executor mainThreadExecutor;

    /**
     * The flat media list as given to changeData. hasTodayItem and getLocalMediaItemIdFrom index
     * into it directly.
     */
    private List<LocalMediaItem> items;

    /**
     * Maps a media id to the adapter row that shows it. showImage fills it while rows are drawn
     * and changeItems clears it, so only rows drawn since the last rebuild are present.
     */
    private Map<Long, Integer> localMediaIdToViewPosition;

    private CheckedItemManager checkedItemManager;

    private LocalMediaTimeCluster localMediaTimeCluster;

    /**
     * Set by changeItems and read by getHeaderView for the section lookup. It is null before the
     * first rebuild, when the adapter has no rows.
     */
    private LocalMediaTimeCluster.TimeClusterResult timeClusterResult;

    private TimeLineRowItemCreator timeLineRowItemCreator;

    private boolean showSection;

    /**
     * Upper bound on how many clusters per section are reverse geocoded and joined into the header
     * address.
     */
    private static final int MAX_DISPLAY_ADDRESS = 2;

    /**
     * Futures of submitted geocoding jobs, kept so changeItems can cancel those still pending or
     * running.
     */
    private List<Future<Void>> reverseGeocodingTasks;

    /**
     * Orders clusters by item count, largest first, by comparing rhs to lhs. Example: counts 3, 7,
     * 5 sort to 7, 5, 3.
     */
    private static Comparator<LocationClusteredItem> REVERSE_GEOCODING_COMPARATOR = new Comparator<LocationClusteredItem>() {
        @Override
        public int compare(LocationClusteredItem lhs, LocationClusteredItem rhs) {
            return Integer.valueOf(rhs.findItemCount()).compareTo(
                    lhs.findItemCount());
        }
    };

    /**
     * Resource id 0 is passed because getView inflates its own layouts. Sections start visible.
     */
    public TimeLineAdapter(Context context) {
        super(context, 0);

        this.reverseGeocoder = new ReverseGeocoder(context);
        this.threadPool = Executors.newSingleThreadExecutor();
        this.mainThreadExecutor = new MainThreadExecutor();
        this.localMediaIdToViewPosition = new HashMap<Long, Integer>();
        this.checkedItemManager = CheckedItemManager.getInstance();
        this.localMediaTimeCluster = new LocalMediaTimeCluster();
        this.timeLineRowItemCreator = new TimeLineRowItemCreator();
        this.showSection = true;
        this.reverseGeocodingTasks = new ArrayList<Future<Void>>();
        this.items = new ArrayList<LocalMediaItem>();
    }

    /*
     * ArrayAdapter
     */
    @Override
    public int getViewTypeCount() {
        // ListView needs every value from getItemViewType to lie between 0 and this count minus
        // one. Otherwise recycled views of the wrong layout can be handed back.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row's image type, so a recycled view always has the layout
        // that type needs.
        TossTimeLineRowItem rowItem = getItem(position);
        return rowItem.findItemViewType().getItemViewTypeForAdapter();
    }

    /*
     * Public
     */
    public void changeData(List<LocalMediaItem> localMediaItems) {
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not reach it.
        this.items.clear();
        this.items.addAll(localMediaItems);

        changeItems();
    }

    /**
     * Removal uses equals; if nothing matches, the rows are still rebuilt unchanged.
     */
    public void delete(LocalMediaItem item) {
        this.items.remove(item);
        changeItems();
    }

    private void changeItems() {
        boolean noTodayItem = true;

        // Pending and running jobs refer to sections of the old data. They are cancelled with
        // interruption before the clustering is replaced.
        for (Future<Void> task : reverseGeocodingTasks) {
            if (!task.isDone()) {
                task.cancel(true);
            }
        }

        reverseGeocodingTasks.clear();
        // Positions are stale after a rebuild; they are recorded again as rows are redrawn.
        localMediaIdToViewPosition.clear();

        timeClusterResult = localMediaTimeCluster.cluster(this.items);

        // A single timestamp serves both the today check and the dummy section, so the two agree
        // on the day.
        Date now = new Date();
        noTodayItem = !hasTodayItem(now);

        // When the first item is not from today, a dummy today section is added. Its rows use the
        // dummy layout, and tapping them posts TAKE_CAMERA.
        if (noTodayItem) {
            timeClusterResult.addDummyToday(now);
        }

        List<TossTimeLineRowItem> rowItems = timeLineRowItemCreator
                .createRowItem(timeClusterResult.getItems(), noTodayItem);

        // Turning off auto-notify stops clear and addAll from each refreshing the list. The single
        // notifyDataSetChanged afterwards refreshes it once and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();

        addAll(rowItems);
        notifyDataSetChanged();
    }

    /**
     * Only the first item is checked, so the answer reflects today only when the list is ordered
     * newest first. An empty list yields false.
     */
    private boolean hasTodayItem(Date currentTime) {
        boolean result = false;
        if (CollectionUtils.isNotEmpty(items)) {
            LocalMediaItem itemForLatest = items.get(0);

            result = DateUtils.isToday(itemForLatest
                    .findValidTakenTime(currentTime.getTime()));
        }

        return result;
    }

    /**
     * Returns 0 when the index is at or past the end. A negative index is not checked and reaches
     * List.get, which throws.
     */
    public long getLocalMediaItemIdFrom(int itemPosition) {
        long id = 0;

        if (itemPosition >= this.items.size()) {
            TossLog.i(LOG_TAG,
                    "not valid position : " + itemPosition + ", item size : "
                            + items.size());
        } else {
            id = this.items.get(itemPosition).getId();
        }

        return id;
    }

    /**
     * Turns an index in the flat media list into an adapter row. It returns -1 when that item's
     * row has not been drawn since the last rebuild. An out-of-range index looks up id 0 like any
     * other id.
     */
    public int getViewPositionFrom(int itemPosition) {
        long localMediaItemId = getLocalMediaItemIdFrom(itemPosition);

        Integer viewPosition = this.localMediaIdToViewPosition
                .get(localMediaItemId);

        return viewPosition != null ? viewPosition : -1;
    }

    /**
     * A new ArrayList copy is returned, so callers cannot change the manager's collection through
     * it.
     */
    public ArrayList<TossMediaItem> findCheckedItems() {
        return new ArrayList<TossMediaItem>(
                this.checkedItemManager.findCheckedItems());
    }

    /**
     * Returns null while the adapter is empty; a non-empty adapter still needs a valid position.
     */
    public Date getSectionHeaderDate(int position) {
        Date date = null;

        if (!isEmpty()) {
            TossTimeLineRowItem timeLineRowItem = getItem(position);
            date = timeLineRowItem.getSectionDate();
        }

        return date;
    }

    /*
     * Section Header
     */
    public void hideSection() {
        // Only the flag and a refresh change here; the list reads the flag through isHeaderShow.
        this.showSection = false;
        notifyDataSetChanged();
    }

    public void showSection() {
        this.showSection = true;
        notifyDataSetChanged();
    }

    /*
     * UI
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView came from a row of the same view type, so its tag is always a row holder.
        View view = convertView;

        final TossTimeLineRowItem rowItem = getItem(position);

        TimeLineRowItemViewHolder viewHolder;
        if (view == null) {
            view = inflateView(parent, rowItem.findItemViewType());
            viewHolder = TimeLineRowItemViewHolder
                    .valueOf(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TimeLineRowItemViewHolder) view.getTag();
        }

        // Listeners are bound again on every call because a recycled view still carries the
        // listeners of the row it showed before.
        showImage(viewHolder, position, rowItem);
        changeItemChecked(viewHolder, rowItem);

        bindRowEvent(viewHolder, rowItem);

        return view;
    }

    /**
     * Dummy rows have no check state. In share mode each thumbnail's toggle is synced to the
     * manager; otherwise toggles are hidden and cleared so recycled views show no stale checks.
     */
    private void changeItemChecked(TimeLineRowItemViewHolder viewHolder,
            TossTimeLineRowItem rowItem) {
        if (!rowItem.isDummy()) {
            if (ViewMode.isShareMode()) {
                viewHolder.tossTimeLineRowLayout.showAllToggle();

                List<LocalMediaItem> items = rowItem.getItems();
                int n = rowItem.getItemCount();

                for (int i = 0; i < n; i++) {
                    LocalMediaItem eachItem = items.get(i);
                    TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout
                            .getItemAt(i);

                    if (checkedItemManager.isItemChecked(eachItem)) {
                        eachView.check();
                    } else {
                        eachView.unCheck();
                    }
                }
            } else {
                viewHolder.tossTimeLineRowLayout.hideAllToggle();
                viewHolder.tossTimeLineRowLayout.uncheckAllItems();
            }
        }
    }

    /**
     * Loads each thumbnail of the row into the matching child view by index and records the row
     * position of each media id.
     */
    private void showImage(TimeLineRowItemViewHolder viewHolder, int position,
            TossTimeLineRowItem rowItem) {
        List<LocalMediaItem> items = rowItem.getItems();
        int itemCount = items.size();

        for (int i = 0; i < itemCount; i++) {
            LocalMediaItem eachItem = items.get(i);
            TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout
                    .getItemAt(i);

            ImageView imageView = eachView.getImageView();

            ImageAware imageAware = new ImageViewAware(imageView, false);
            imageLoader.displayImage(eachItem.createTossThumbnailUri(),
                    imageAware);

            // Images hide the video overlay and videos show it. An item of any other type keeps
            // whatever overlay the recycled view had.
            if (eachItem instanceof LocalImage) {
                eachView.hideVideoOverlay();
            } else if (eachItem instanceof LocalVideo) {
                eachView.showVideoOverlay();
            }

            localMediaIdToViewPosition.put(eachItem.getId(), position);
        }
    }

    /**
     * Thumbnail i of the row gets the listeners for item i, matching the index order used by
     * showImage.
     */
    private void bindRowEvent(TimeLineRowItemViewHolder viewHolder,
            final TossTimeLineRowItem rowItem) {
        final List<LocalMediaItem> items = rowItem.getItems();
        int size = items.size();

        for (int i = 0; i < size; i++) {
            final LocalMediaItem eachItem = items.get(i);
            TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout
                    .getItemAt(i);

            bindEventEachImage(eachView, rowItem, eachItem);
        }
    }

    /**
     * A tap on a dummy row's image asks for the camera; a tap on a real item opens the detail
     * screen zoomed from the image's on-screen rect. A tap on the toggle flips that item's check.
     * Null views are skipped.
     */
    private void bindEventEachImage(TossImageTemplateView templateView,
            final TossTimeLineRowItem rowItem, final LocalMediaItem item) {

        final ImageView imageView = templateView.getImageView();
        ToggleButton toggleButton = templateView.getToggleButton();

        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rowItem.isDummy()) {
                        Ace.client().nClick("Timeline", "tim", "tim.take", "");
                        postTakeCameraEvent();
                    } else {
                        Rect startRect = new Rect();
                        Point globalOffset = new Point();

                        imageView.getGlobalVisibleRect(startRect, globalOffset);
                        // getGlobalVisibleRect clips to the visible area. When the image is partly
                        // scrolled off the top, the offset lies above the visible top and becomes the
                        // top. The bottom then uses the full height, so the rect spans the whole image.
                        // Example: offset y -40, height 200 gives top -40, bottom 160.
                        if (globalOffset.y < startRect.top) {
                            startRect.top = globalOffset.y;
                        }

                        startRect.bottom = startRect.top + imageView.getHeight();
                        Ace.client().nClick("Timeline", "tim", "tim.thumb", "");
                        startDetailActivity(item.getId(), startRect);
                    }
                }
            });
        }

        if (toggleButton != null) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The manager is updated first, so the event carries the new checked count.
                    checkedItemManager.toggleItem(item);
                    postItemSelectedEvent();
                }
            });
        }
    }

    /**
     * Each selection event carries the current checked count, which listeners can use to update
     * their UI.
     */
    private void postItemSelectedEvent() {
        EventBusProvider.getInstance().post(
                new TimeLineEvent(TimeLineEvent.EventType.ITEM_SELECT, checkedItemManager
                        .findCheckedItemCount()));
    }

    private void postTakeCameraEvent() {
        EventBusProvider.getInstance().post(
                new TimeLineEvent(TimeLineEvent.EventType.TAKE_CAMERA, null));
    }

    /**
     * The row layout gets its image type only once, at inflation. Reuse stays correct only because
     * getItemViewType keeps the types apart.
     */
    private View inflateView(ViewGroup parent, TossTimeLineImageType itemType) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(findLayoutResource(itemType),
                parent, false);

        TossTimeLineRowLayout tossTimeLineRowLayout = (TossTimeLineRowLayout) view
                .findViewById(R.id.timeline_row_image);
        tossTimeLineRowLayout.initView(itemType);

        return view;
    }

    /**
     * The dummy today row uses its own layout; every other type shares the normal row layout.
     */
    private int findLayoutResource(TossTimeLineImageType itemType) {
        return TossTimeLineImageType.DUMMY_TODAY == itemType ? R.layout.timeline_row_dummy_today
                : R.layout.timeline_row_item;
    }

    /**
     * The extras name the media id, a caller id of 1, the start rect for the zoom animation, and
     * LOCAL as the image source.
     */
    private void startDetailActivity(long fileMediaId, Rect startRect) {
        Intent intent = new Intent(getContext(), DetailActivity.class);
        intent.putExtra("filemedia_id", fileMediaId);
        intent.putExtra("detail_view_for_caller_id", 1);
        intent.putExtra("detail_view_zoom_in_start_rect", startRect);
        intent.putExtra("detail_view_item_type",
                TossExtraImageType.LOCAL);
        getContext().startActivity(intent);
    }

    /**
     * A header is looked up by the row's section key in the last cluster result. Every row of a
     * section resolves to the same TimeGroupedItem.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TossTimeLineRowItem rowItem = getItem(position);

        TimeLineHeaderViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.timeline_row_section, parent, false);

            viewHolder = TimeLineHeaderViewHolder.valueOf(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (TimeLineHeaderViewHolder) view.getTag();
        }

        Map<String, TimeGroupedItem> itemBySectionKey = timeClusterResult
                .getItemBySectionKey();
        final TimeGroupedItem timeGroupedItem = itemBySectionKey.get(rowItem
                .getSectionKey());

        // Visibility and listeners are set before the content so a recycled header never keeps the
        // previous section's click targets.
        changeSectionVisibility(viewHolder, rowItem);
        bindSectionEvent(viewHolder, timeGroupedItem);

        showHeader(viewHolder, timeGroupedItem, position);

        return view;
    }

    /**
     * Dummy sections show neither share control. Real sections show the check toggle in share mode
     * and the share button otherwise.
     */
    private void changeSectionVisibility(TimeLineHeaderViewHolder viewHolder,
            TossTimeLineRowItem rowItem) {
        View sectionShare = viewHolder.sectionShare;
        View sectionShareCheck = viewHolder.sectionShareCheck;

        if (rowItem.isDummy()) {
            sectionShare.setVisibility(View.GONE);
            sectionShareCheck.setVisibility(View.GONE);
        } else {
            if (ViewMode.isShareMode()) {
                sectionShare.setVisibility(View.GONE);
                sectionShareCheck.setVisibility(View.VISIBLE);
            } else {
                sectionShare.setVisibility(View.VISIBLE);
                sectionShareCheck.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The share button always checks the whole section. The toggle's state is read after the click
     * has already flipped it, so isChecked gives the new state.
     */
    private void bindSectionEvent(TimeLineHeaderViewHolder viewHolder,
            final TimeGroupedItem timeGroupedItem) {

        viewHolder.sectionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ace.client().nClick("Timeline", "tim", "tim.sel", "");
                checkedItemManager.checkSectionWithItems(timeGroupedItem);
                postItemSelectedEvent();
            }
        });

        viewHolder.sectionShareCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton toggle = (ToggleButton) view;
                if (toggle.isChecked()) {
                    checkedItemManager.checkSectionWithItems(timeGroupedItem);
                } else {
                    checkedItemManager.uncheckSectionWithItems(timeGroupedItem);
                }
                postItemSelectedEvent();
            }
        });
    }

    /**
     * The bound position is stored on the holder so a late geocoding result can tell whether the
     * holder now shows another header.
     */
    private void showHeader(final TimeLineHeaderViewHolder viewHolder,
            final TimeGroupedItem timeGroupedItem, final int position) {
        viewHolder.position = position;

        // The section toggle is synced only in share mode, the only mode where
        // changeSectionVisibility shows it.
        if (ViewMode.isShareMode()) {
            if (checkedItemManager.isSectionChecked(timeGroupedItem)) {
                viewHolder.sectionShareCheck.setChecked(true);
            } else {
                viewHolder.sectionShareCheck.setChecked(false);
            }
        }

        String date = TossDateFormatter.createTimeLineDate(timeGroupedItem
                .getSectionDate());
        viewHolder.headerText.setText(date);

        // Sections without location data hide the sub-header; there is nothing to geocode.
        if (!timeGroupedItem.hasLocationInfo()) {
            viewHolder.subHeaderText.setVisibility(View.GONE);
        } else {
            viewHolder.subHeaderText.setVisibility(View.VISIBLE);
            if (timeGroupedItem.isReverseGeocoded()) {
                viewHolder.subHeaderText.setText(timeGroupedItem
                        .getDisplayAddress());
            } else {
                // A placeholder shows until the job finishes. The job is tracked so changeItems
                // can cancel it.
                viewHolder.subHeaderText.setText(getContext().getString(R.string.error_loading));
                Future<Void> futureTask = submitLocationClusterAndReverseGeocoding(
                        viewHolder, timeGroupedItem, position);
                reverseGeocodingTasks.add(futureTask);
            }
        }
    }

    /**
     * The job clusters the section's items by location, geocodes the biggest clusters, then posts
     * the joined address to the main thread.
     */
    private Future<Void> submitLocationClusterAndReverseGeocoding(
            final TimeLineHeaderViewHolder viewHolder,
            final TimeGroupedItem timeGroupedItem, final int position) {

        return threadPool.submit(new Callable<Void>() {
            // posts to the main thread; only updates the header if it still shows this position
            private void displayLocation(final String location) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder.position == position) {
                            viewHolder.subHeaderText.setText(location);
                        }
                    }
                });
            }

            // A new cluster manager is made for each job, so jobs share no clustering state.
            private ClusterResult clustering(TossScale tossScale,
                    TimeGroupedItem timeGroupedItem) {
                SimpleClusterManager clusterManager = new SimpleClusterManager();
                List<LocalMediaItem> itemsInSection = timeGroupedItem
                        .getItems();
                clusterManager.addItems(itemsInSection);
                return clusterManager.cluster(tossScale.getGoogleZoomLevel());
            }

            @Override
            public Void call() throws Exception {

                // fetch
                TossScale targetScale = TossScale.CITY;
                // The same city scale sets the clustering zoom level and formats each address, so
                // both work at one granularity.
                ClusterResult clusterResult = clustering(targetScale,
                        timeGroupedItem);

                List<LocationClusteredItem> clusteredItems = clusterResult
                        .getClusteredItems();

                // The list is sorted in place; with up to two addresses shown, only the most
                // populated places are named.
                Collections.sort(clusteredItems, REVERSE_GEOCODING_COMPARATOR);

                // Example: cluster counts 9, 4, 4, 2, 1 give the first two clusters. With no
                // clusters the sublist is empty and the unknown-location text is shown.
                List<LocationClusteredItem> targetClusteredItems = clusteredItems
                        .subList(0, Math.min(MAX_DISPLAY_ADDRESS, clusteredItems.size()));

                // A set merges equal addresses, so two clusters in one city give one name. A
                // HashSet has no defined order, so the joined order can vary.
                Set<String> displayAddresses = new HashSet<String>();

                for (LocationClusteredItem each : targetClusteredItems) {
                    ReverseGeocodingResult result = reverseGeocoder
                            .reverseGeocoding(each.getRepresentLatLng());

                    // Failed lookups and empty formatted addresses are skipped and do not add to
                    // the result.
                    if (result.isSuccess()) {
                        TossAddress tossAddress = result.getTossAddress();
                        String eachAddress = targetScale
                                .createDisplayAddress(tossAddress);

                        if (StringUtils.isNotEmpty(eachAddress)) {
                            displayAddresses.add(eachAddress);
                        }
                    }
                }

                String aggregatedDisplayAddress;

                // The unknown-location text is only displayed, not stored, so the section stays
                // un-geocoded and the next bind of its header tries again.
                if (CollectionUtils.isEmpty(displayAddresses)) {
                    aggregatedDisplayAddress = getContext().getString(R.string.unknown_location);
                } else {
                    aggregatedDisplayAddress = TextUtils.join(",",	displayAddresses);
                    final String address = aggregatedDisplayAddress;
                    // Group state is changed on the main thread, where showHeader reads it. Later
                    // binds then show the stored address without a new job.
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            timeGroupedItem.setDisplayAddress(address);
                            timeGroupedItem.setReverseGeocoded(true);
                        }
                    });
                }

                // display UI
                displayLocation(aggregatedDisplayAddress);
                return null;
            }

        });
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are section dates in milliseconds, so rows with equal section dates share one
        // header. Out-of-range positions give -1.
        return position < 0 || position >= getCount() ? -1 : getItem(position)
                .getSectionDate().getTime();
    }

    /**
     * Read by the list to decide whether section headers are drawn; set by showSection and
     * hideSection.
     */
    public boolean isHeaderShow() {
        return showSection;
    }
}
