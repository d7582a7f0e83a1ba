/*
 * Shows the media items of one location cluster as a timeline of thumbnail rows grouped into dated
 * sections, with sticky section headers. changeData and delete update the adapter's own media
 * list, then changeItems clusters that list by time, builds row items and swaps them in with a
 * single change notification. getView loads each row's thumbnails, syncs its check toggles with
 * the shared CheckedItemManager in share mode, and wires clicks that open the detail screen or
 * toggle selection and post the checked count. getHeaderView looks up each row's section in the
 * latest cluster result. localMediaIdToViewPosition is filled only while rows are drawn, so
 * position lookups answer only for rows bound since the last data change.
 */
package com.linecorp.toss.ui.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.core.clustering.LocalMediaTimeCluster;
import com.linecorp.toss.core.clustering.TimeGroupedItem;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.localmedia.LocalImage;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.LocalVideo;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.LocationTimeViewEvent;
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
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LocationTimeLineAdapter extends ArrayAdapter<TossTimeLineRowItem> implements StickyListHeadersAdapter {

    private static final String LOG_TAG = LocationTimeLineAdapter.class.getSimpleName();

    private final ImageLoader imageLoader;

    private LocalMediaTimeCluster localMediaTimeCluster;
    /**
     * Latest clustering of items; it stays null until changeItems first runs, and getHeaderView
     * reads its section map.
     */
    private LocalMediaTimeCluster.TimeClusterResult timeClusterResult;

    private TimeLineRowItemCreator timeLineRowItemCreator;
    private CheckedItemManager checkedItemManager;
    /**
     * The adapter's own copy of the cluster's media, in list order; positions given to
     * getLocalMediaItemIdFrom index this list, not the adapter's rows.
     */
    private List<LocalMediaItem> items;
    /**
     * Kept so delete can also remove from the cluster's list, and handed to
     * LocationClusteredItemHolder when the detail screen opens.
     */
    private LocationClusteredItem locationClusteredItem;
    /**
     * Media id to the row position that last displayed it; cleared on every data change and
     * refilled by showImage.
     */
    private Map<Long, Integer> localMediaIdToViewPosition;

    private Fragment fragment;

    public LocationTimeLineAdapter(Context context, Fragment fragment) {
        super(context, 0);
        this.fragment = fragment;
        this.imageLoader = ImageLoader.getInstance();
        this.checkedItemManager = CheckedItemManager.getInstance();
        this.localMediaTimeCluster = new LocalMediaTimeCluster();

        this.timeLineRowItemCreator = new TimeLineRowItemCreator();
        this.localMediaIdToViewPosition = new HashMap<Long, Integer>();
        this.items = new ArrayList<LocalMediaItem>();
    }

    @Override
    public int getViewTypeCount() {
        // ListView expects every value returned by getItemViewType to fall in 0 to count - 1, so
        // this count must cover every adapter type the row items can report.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        TossTimeLineRowItem item = getItem(position);
        // The same image type drives inflateView, so a recycled view is only handed to a row with
        // the same layout.
        return item.findItemViewType().getItemViewTypeForAdapter();
    }

    public void changeData(LocationClusteredItem locationClusteredItem) {
        // A null cluster is ignored and the previous data stays on screen.
        if (locationClusteredItem == null) {
            return;
        }

        this.locationClusteredItem = locationClusteredItem;
        this.items.clear();
        this.items.addAll(locationClusteredItem.getItems());

        changeItems();
    }

    public void delete(LocalMediaItem deletedItem) {
        // Must follow a changeData call, since locationClusteredItem is read directly; removing an
        // item that is not present still rebuilds all rows.
        List<LocalMediaItem> localMediaItems = locationClusteredItem.getItems();
        localMediaItems.remove(deletedItem);
        this.items.remove(deletedItem);

        changeItems();
    }

    private void changeItems() {
        // Row positions change with the new clustering, so the old id-to-row map is dropped before
        // anything is rebuilt.
        localMediaIdToViewPosition.clear();
        this.timeClusterResult = localMediaTimeCluster.cluster(items);
        List<TossTimeLineRowItem> rowItems = timeLineRowItemCreator.createRowItem(timeClusterResult.getItems());
        // Without this, clear and addAll would each notify the list; only the final
        // notifyDataSetChanged redraws, and ArrayAdapter turns auto-notify back on there.
        setNotifyOnChange(false);
        this.clear();
        this.addAll(rowItems);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions at or past the end log and return 0 instead of an id.
     */
    public long getLocalMediaItemIdFrom(int position) {
        long localItemId;
        if (position >= items.size()) {
            TossLog.i(LOG_TAG, "not valid position : " + position + ", item size : " + items.size());
            localItemId = 0;
        } else {
            localItemId = items.get(position).getId();
        }
        return localItemId;
    }

    /**
     * Example: media index 5 maps to its id, and if that item was last drawn in row 2 the result
     * is 2; an item whose row has not been bound yet, or the 0 id from a bad index, gives -1.
     */
    public int getViewPositionFrom(int position) {
        long localItemId = getLocalMediaItemIdFrom(position);
        Integer viewPosition = localMediaIdToViewPosition.get(localItemId);
        return viewPosition != null ? viewPosition : -1;
    }

    public ArrayList<TossMediaItem> findCheckedItems() {
        // Returns a new list holding the manager's checked items, so changes to it do not alter
        // the manager's collection.
        return new ArrayList<TossMediaItem>(checkedItemManager.findCheckedItems());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        TossTimeLineRowItem item = getItem(position);

        TimeLineRowItemViewHolder viewHolder;
        if (view == null) {
            view = inflateView(parent, item.findItemViewType());
            viewHolder = TimeLineRowItemViewHolder.valueOf(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TimeLineRowItemViewHolder) view.getTag();
        }

        // Images are loaded first, which also records id-to-row entries; then checks are synced
        // and click listeners rebound for the current item.
        showImage(viewHolder, position, item);
        changeItemChecked(viewHolder, item);

        bindRowEvent(viewHolder, item);

        return view;
    }

    private void changeItemChecked(TimeLineRowItemViewHolder viewHolder, TossTimeLineRowItem item) {
        // Dummy rows are left untouched. In normal mode every toggle is hidden and unchecked so a
        // recycled view never carries checks from another row.
        if (!item.isDummy()) {
            if (ViewMode.isShareMode()) {
                viewHolder.tossTimeLineRowLayout.showAllToggle();

                List<LocalMediaItem> rowItems = item.getItems();
                int rowCount = item.getItemCount();
                for (int i = 0; i < rowCount; i++) {
                    LocalMediaItem eachItem = rowItems.get(i);
                    TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout.getItemAt(i);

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

    private void showImage(TimeLineRowItemViewHolder viewHolder, int position, TossTimeLineRowItem item) {
        List<LocalMediaItem> rowItems = item.getItems();
        int rowCount = rowItems.size();
        for (int i = 0; i < rowCount; i++) {
            LocalMediaItem eachItem = rowItems.get(i);
            TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout.getItemAt(i);

            ImageView imageView = eachView.getImageView();
            ImageAware imageAware = new ImageViewAware(imageView, false);
            // Each call targets the cell's ImageView, so a recycled cell shows the new item's
            // thumbnail.
            imageLoader.displayImage(eachItem.createTossThumbnailUri(), imageAware);

            // video icon set
            if (eachItem instanceof LocalImage) {
                eachView.hideVideoOverlay();
            } else if (eachItem instanceof LocalVideo) {
                eachView.showVideoOverlay();
            }

            // remember the row showing each item
            localMediaIdToViewPosition.put(eachItem.getId(), position);
        }
    }

    private void bindRowEvent(TimeLineRowItemViewHolder viewHolder, TossTimeLineRowItem item) {
        List<LocalMediaItem> rowItems = item.getItems();
        int rowCount = rowItems.size();
        for (int i = 0; i < rowCount; i++) {
            LocalMediaItem eachItem = rowItems.get(i);
            TossImageTemplateView eachView = viewHolder.tossTimeLineRowLayout.getItemAt(i);

            bindEventEachImage(eachView, eachItem);
        }
    }

    /**
     * Listeners are replaced on every bind, so a recycled cell always acts on the item it
     * currently shows.
     */
    private void bindEventEachImage(TossImageTemplateView templateView, final LocalMediaItem item) {
        final ImageView imageView = templateView.getImageView();
        ToggleButton toggleButton = templateView.getToggleButton();
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs an analytics click for opening a thumbnail.
                    Ace.client().nClick("location", "loc*a", "loc*a.dthumb","");

                    Rect startRect = new Rect();
                    Point offset = new Point();
                    // Fills startRect with the visible part of the image in screen coordinates and
                    // offset with the position of the view's own top-left corner.
                    imageView.getGlobalVisibleRect(startRect, offset);
                    // An offset above the visible top means the top is cut off. The rect starts at
                    // the true top instead.
                    if (offset.y < startRect.top) {
                        startRect.top = offset.y;
                    }
                    // The bottom is rebuilt from the full view height so the rect covers the whole
                    // image. Example: offset.y -40, visible top 0, height 300 gives top -40 and
                    // bottom 260.
                    startRect.bottom = startRect.top + imageView.getHeight();
                    startDetailActivity(item.getId(), startRect);
                }
            });
        }

        if (toggleButton != null) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manager's selection is shared, so the change shows in every row bound
                    // later.
                    checkedItemManager.toggleItem(item);
                    postItemSelectedEvent();
                }
            });
        }
    }

    private void postItemSelectedEvent() {
        // Listeners receive the new total checked count after any toggle or section change.
        EventBusProvider.getInstance().post(new LocationTimeViewEvent(LocationTimeViewEvent.EventType.ITEM_SELECT, checkedItemManager.findCheckedItemCount()));
    }

    private View inflateView(ViewGroup parent, TossTimeLineImageType timeLineImageType) {
        // Every row uses the same layout; the row layout is then configured for the given image
        // type.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.timeline_row_item, parent, false);
        TossTimeLineRowLayout tim = (TossTimeLineRowLayout) view.findViewById(R.id.timeline_row_image);
        tim.initView(timeLineImageType);
        return view;
    }

    private void startDetailActivity(long filemediaId, Rect startRect) {
        Intent intent = new Intent(getContext(), DetailActivity.class);
        intent.putExtra("filemedia_id", filemediaId);
        intent.putExtra("detail_view_for_caller_id", 2);
        intent.putExtra("detail_view_zoom_in_start_rect", startRect);
        intent.putExtra("detail_view_item_type", TossExtraImageType.LOCAL);
        // The current cluster is stored in the holder before launch so the detail screen can read
        // it.
        LocationClusteredItemHolder.setData(locationClusteredItem);
        // Launched through the fragment so the result with request code 20001 is delivered to the
        // fragment, not the activity.
        fragment.startActivityForResult(intent, 20001);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        TossTimeLineRowItem item = getItem(position);

        TimeLineHeaderViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.timeline_row_section, parent, false);
            viewHolder = TimeLineHeaderViewHolder.valueOf(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TimeLineHeaderViewHolder) view.getTag();
        }

        Map<String, TimeGroupedItem> groupedItemBySectionKey = timeClusterResult.getItemBySectionKey();
        // The row's section key selects its grouped item from the latest cluster result; this item
        // backs the section's share actions and date.
        final TimeGroupedItem selectedTimeGroupedItem = groupedItemBySectionKey.get(item.getSectionKey());

        changeSectionVisibility(viewHolder, item);
        bindSectionEvent(viewHolder, selectedTimeGroupedItem);
        showHeader(viewHolder, selectedTimeGroupedItem, position);
        return view;
    }

    private void changeSectionVisibility(TimeLineHeaderViewHolder viewHolder, TossTimeLineRowItem item) {
        View sectionShare = viewHolder.sectionShare;
        View sectionShareCheck = viewHolder.sectionShareCheck;

        // Dummy rows show neither control; otherwise share mode shows the check toggle and normal
        // mode shows the share button.
        if (item.isDummy()) {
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

    private void bindSectionEvent(TimeLineHeaderViewHolder viewHolder, final TimeGroupedItem timeGroupedItem) {
        viewHolder.sectionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("location", "loc*a", "loc*a.dsel","");

                // Logs an analytics click, then checks the whole section and posts the new count.
                checkedItemManager.checkSectionWithItems(timeGroupedItem);
                postItemSelectedEvent();
            }
        });

        viewHolder.sectionShareCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton toggleButton = (ToggleButton) v;
                // A ToggleButton flips its state before calling the click listener, so isChecked
                // is the state the user just chose.
                if (toggleButton.isChecked()) {
                    checkedItemManager.checkSectionWithItems(timeGroupedItem);
                } else {
                    checkedItemManager.uncheckSectionWithItems(timeGroupedItem);
                }
                postItemSelectedEvent();
            }
        });
    }

    private void showHeader(TimeLineHeaderViewHolder viewHolder, TimeGroupedItem timeGroupedItem, int position) {
        viewHolder.position = position;

        // Outside share mode the toggle is hidden, so its checked state is left as it was.
        if (ViewMode.isShareMode()) {
            if (checkedItemManager.isSectionChecked(timeGroupedItem)) {
            viewHolder.sectionShareCheck.setChecked(true);
            } else {
            viewHolder.sectionShareCheck.setChecked(false);
            }
        }

        // The header shows the section's date; the sub header is hidden for every section.
        String date = TossDateFormatter.createTimeLineDate(timeGroupedItem.getSectionDate());
        viewHolder.headerText.setText(date);
        viewHolder.subHeaderText.setVisibility(View.GONE);
    }

    @Override
    public long getHeaderId(int position) {
        // Out-of-range positions get -1.
        if (position < 0 || position >= getCount()) {
            return -1;
        }

        TossTimeLineRowItem item = getItem(position);
        // The section date in milliseconds is the header id, so consecutive rows with the same
        // section date share one sticky header.
        return item.getSectionDate().getTime();
    }

    public boolean isHeaderShow() {
        // Always reports that headers are shown.
        return true;
    }
}
