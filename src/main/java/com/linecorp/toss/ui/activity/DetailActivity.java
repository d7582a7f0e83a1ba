/*
 * Shows one caller's media list full-screen in a swipeable pager, with a zoom-in transition on
 * entry and a zoom-out on exit, plus a bottom strip of checked items that can be shared, saved or
 * deleted. onCreate reads the extras and picks the list and checked-item manager by callerId. It
 * locates the start item, then after the first layout loads that item's thumbnail and zooms in
 * from startRect. Every selection change goes to the shared checked-item manager and is posted on
 * the event bus, so the calling screen stays in step. Strip thumbnails dragged up onto the pager
 * are unchecked, and items arriving through SELECTED_ITEM events are animated into the strip.
 */
package com.linecorp.toss.ui.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.LocalMediaItemManager;
import com.linecorp.toss.core.api.OBSApiClient;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.filedownload.AutoLoadDataFileDownloadTask;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.support.util.VideoFileUtils;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.LocationTimeViewEvent;
import com.linecorp.toss.ui.TimeLineEvent;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.CircleCompleteDialog;
import com.linecorp.toss.ui.common.widget.ExpandedAnimationView;
import com.linecorp.toss.ui.common.widget.MarginBugFixedViewPager;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.linecorp.toss.ui.detail.DetailFragmentPagerAdapter;
import com.linecorp.toss.ui.detail.DetailViewEvent;
import com.linecorp.toss.ui.location.LocationClusteredItem;
import com.linecorp.toss.ui.share.ShareMode;
import com.linecorp.toss.ui.share.ShareTitleHintMaker;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.lucasr.twowayview.TwoWayView;

/**
 * 확대된 미디어 이미지 보기 Activity
 *
 */
public class DetailActivity extends BaseFragmentActivity implements ExpandedAnimationView.ExpandedAnimationListener {

    private static final String TAG = DetailActivity.class.getSimpleName();
    /**
     * Caller code read from the extras. The values 1, 2 and 3 each choose a different item source,
     * checked-item manager and set of posted event types, and loadItems finishes the activity for
     * any other value.
     */
    private int callerId;
    /**
     * List taken from the caller's data source. Pager positions index straight into it, so after a
     * deletion it is fetched again and the pager adapter is rebuilt around it.
     */
    private List<? extends TossMediaItem> items;
    private DetailFragmentPagerAdapter pagerAdapter;

    /**
     * Set by the first back press so that later back presses are ignored while the zoom-out plays.
     */
    private boolean isFinishing = false;
    /**
     * True from touch-down on a strip thumbnail until the touch or the drag ends. It is read and
     * written only through the synchronized accessors below.
     */
    private boolean isDraggingUp = false;
    /**
     * True between the drag image's zoom-out start and end callbacks. The clear button ignores
     * taps while this flag or isDraggingUp is set.
     */
    private boolean isDraggingDown = false;
    /**
     * Set when sharing with nothing checked, because the current item is then checked
     * automatically. The share result then clears the selection even if the share screen did not
     * return RESULT_OK.
     */
    private boolean shouldClearDraggedItem = false;
    private MarginBugFixedViewPager viewPager;

    private DisplayImageOptions displayImageOptions;
    private String shareType;
    private String reShareId;
    private String reShareTitle;
    private long totalFileCnt;
    private boolean isLoadMore;
    private boolean isSelectedAllBtn;
    /**
     * Download started by the save button, kept so that onDestroy can cancel it if it is still
     * running.
     */
    private AutoLoadDataFileDownloadTask autoLoadDataFileDownloadTask;

    private TossExtraImageType imageType;

    private ExpandedAnimationView expandedAnimationView;
    private ExpandedAnimationView dragImage;
    /**
     * Screen rect where the zoom-in starts and the zoom-out ends. It comes from the extras, from a
     * fallback built from the animation view's size, or from a ZOOM_OUT_END_RECT event.
     */
    private Rect startRect;
    private View topPanel;
    private View bottomPanel;
    private View emptyBottomPanel;
    private TextView emptyTextBottomPanel;
    private View selectedItemBottomPanel;
    private TwoWayView selectedItemListView;
    private SelectedItemAdapter selectedItemAdapter;
    private ImageView deleteBtn;
    private TossTextView saveBtnText;
    private TossTextView shareBtnText;
    /**
     * Pager index of the item whose id equals the filemedia_id extra. It is 0 when no item
     * matches.
     */
    private int startPosition;
    /**
     * Strip child that currently shows the selected state, kept so the next highlight can clear it
     * first.
     */
    private View lastSelectedView;
    /**
     * Created on first request by createOrGetObsClient and reused after that.
     */
    private OBSApiClient obsApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // callerId must be present to pick a list. The other keys fall back to 0, false or null
        // when missing, and a null start rect is replaced after layout.
        Bundle bundle = getIntent().getExtras();
        callerId = bundle.getInt("detail_view_for_caller_id");
        totalFileCnt = bundle.getLong("intent_collage_view_total_file_cnt", 0);
        isLoadMore = bundle.getBoolean("intent_collage_view_is_load_more", false);
        isSelectedAllBtn = bundle.getBoolean("intent_collage_view_is_selected_all_btn", false);
        startRect = bundle.getParcelable("detail_view_zoom_in_start_rect");
        shareType = bundle.getString("detail_view_my_toss_share_type");
        reShareId = bundle.getString("intent_collage_view_re_share_id");
        reShareTitle = bundle.getString("intent_collage_view_share_info");
        imageType = (TossExtraImageType) bundle.getSerializable("detail_view_item_type");

        // These options are used only for the strip thumbnails. The zoom animations load through
        // ImageLoader's default options.
        displayImageOptions = createDisplayImageOptions();

        viewPager = (MarginBugFixedViewPager) findViewById(R.id.detail_media_pager);
        viewPager.setPageMargin((int) DimensionUtils.dipToPixel(this.getResources().getDisplayMetrics(), 20));
        // Stays hidden until onZoomInAnimationEnd, so only the animation view is on screen during
        // the zoom-in.
        viewPager.setVisibility(View.GONE);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 현재 포지션을 업데이트
                EventBusProvider.getInstance().post(
                        new DetailViewEvent(callerId, DetailViewEvent.EventType.CURRENT_POSITION, position));


                // Highlights this item's thumbnail in the bottom strip if the item is checked
                // there, and clears the old highlight otherwise.
                setSelectedItem(items.get(position));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Posted on every scroll callback with no data, so subscribers get many of these
                // during a single swipe.
                EventBusProvider.getInstance().post(
                        new DetailViewEvent(callerId, DetailViewEvent.EventType.PAGE_SCROLLED, null));
            }
        });
        viewPager.setOnDragListener(new View.OnDragListener() {

            // True once the current drag has entered the pager. Drops and drag ends are acted on
            // only for drags that reached it.
            boolean isEntered = false;

            @Override
            public boolean onDrag(View v, DragEvent event) {

                switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENDED:
                    // The touch-drag flag is cleared however the drag ended, so the strip accepts
                    // the next touch-down.
                    setDraggingUp(false);

                    // A drag that entered the pager but was not accepted gets its thumbnail shown
                    // again. The local state is the strip child passed to startDrag.
                    if (isEntered && !event.getResult()) {
                        View endedView = (View) event.getLocalState();
                        if (endedView != null) {
                            endedView.setVisibility(View.VISIBLE);
                        }
                    }

                    isEntered = false;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    isEntered = true;
                    View view = (View) event.getLocalState();
                    if (view != null) {
                        // Hides the dragged thumbnail while it is over the pager, so only the drag
                        // shadow shows.
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // Drops on a pager the drag never entered change nothing.
                    if (isEntered == false)
                        break;

                    view = (View) event.getLocalState();
                    if (view != null) {
                        float currentY = event.getY();
                        // Top edge of the bottom panel in pager coordinates. For example, a 1920
                        // px pager with a 300 px panel gives 1620, so a drop at y = 1700 lands on
                        // the strip and keeps the item.
                        float bottomY = viewPager.getHeight() - bottomPanel.getHeight();

                        // 선택된 아이템보다 아래서 놓았을 때 다시 보여줌
                        if (bottomY < currentY) {
                            view.setVisibility(View.VISIBLE);
                            break;
                        }

                        // Both tags are set in SelectedItemAdapter.getView: the child's tag is its
                        // holder, and the holder image's tag is the bound item.
                        SelectedItemAdapter.SelectedItemHoler holder = (SelectedItemAdapter.SelectedItemHoler) view.getTag();
                        TossMediaItem tossMediaItem = (TossMediaItem) holder.selectedImage.getTag();

                        // Unchecks the item in the manager and notifies the caller, then removes
                        // the thumbnail from the strip.
                        removeCheckedItem(tossMediaItem);
                        selectedItemAdapter.remove(tossMediaItem);
                    }
                    break;
                }
                // Returning true for every action keeps the pager receiving the rest of this
                // drag's events.
                return true;
            }
        });

        expandedAnimationView = (ExpandedAnimationView) findViewById(R.id.expanded_animation_view);
        expandedAnimationView.setExpandedAnimationListener(this);
        // Zoom-in waits for the first layout so the animation view has a size for the fallback
        // rect. The listener removes itself, so this runs once.
        expandedAnimationView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        CompatibilitySupport.removeOnGlobalLayoutListener(
                                expandedAnimationView.getViewTreeObserver(), this);

                        if (startRect == null) {
                            // Fallback when no start rect was passed: left and top are set to the
                            // view's width and height, and right and bottom are set to 0.
                            startRect = new Rect(expandedAnimationView.getWidth(), expandedAnimationView.getHeight(), 0, 0);
                        }

                        // startPosition is already known here, because loadItems runs
                        // synchronously later in onCreate, before this layout pass.
                        loadAndStartZoomIn(startPosition);
                    }
                }
        );

        dragImage = (ExpandedAnimationView) findViewById(R.id.detail_drag_image);

        // These read callerId and shareType, so they must run after the extras are read.
        // initBottomPanel also creates the adapter that loadCheckedItems fills.
        initTopPanel();
        initDeleteBtn();
        initBottomPanel();

        // Finishes the activity when the caller code is unknown or the list is empty. Otherwise it
        // sets startPosition and attaches the pager adapter.
        loadItems(bundle);

        Set<TossMediaItem> checkedItems = findCheckedItems();

        // Must follow loadItems, because its delayed highlight reads items at startPosition.
        loadCheckedItems(checkedItems);
    }

    private void initTopPanel() {
        topPanel = findViewById(R.id.detail_panel_top);
        View backBtn = findViewById(R.id.detail_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Zooms out to startRect, which finishes the activity when the animation ends. It
            	// then tells the caller if nothing is checked any more.
            	loadAndStartZoomOut(viewPager.getCurrentItem());

            	checkCountAndPostUnCheckAll();

                Ace.client().nClick("Fullview", "fvi", "fvi.back", "");
            }
        });

        View saveBtn = findViewById(R.id.detail_btn_save);
        saveBtn.setOnClickListener(onSaveClickListener);
        saveBtnText = (TossTextView) findViewById(R.id.detail_btn_save_text);

        View shareBtn = findViewById(R.id.detail_btn_share);
        shareBtn.setOnClickListener(onShareClickListener);
        shareBtnText = (TossTextView) findViewById(R.id.detail_btn_share_text);

        // When caller 3 shows a shared album, the top bar offers save instead of share. Every
        // other case shows share only.
        if (callerId == 3 && ShareAlbumType.SHARED_ALBUM.getType().equals(shareType)) {
            saveBtn.setVisibility(View.VISIBLE);
            shareBtn.setVisibility(View.GONE);
        } else {
            saveBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.VISIBLE);
        }
    }

    private void initBottomPanel() {
        bottomPanel = findViewById(R.id.detail_panel_bottom);
        emptyBottomPanel = findViewById(R.id.detail_panel_bottom_empty_area);
        // Consumes every touch on the empty hint area so it never reaches the pager behind it.
        emptyBottomPanel.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        emptyTextBottomPanel = (TextView) findViewById(R.id.detail_panel_bottom_empty_area_text);
        selectedItemBottomPanel = findViewById(R.id.detail_panel_bottom_selected_area);
        View clearItemsButton = findViewById(R.id.detail_panel_bottom_btn_clear_items);
        clearItemsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing is ignored while a thumbnail drag or the drag-in animation is in
                // progress.
                if (isDraggingDown() || isDraggingUp()) {
                    return;
                }

                Ace.client().nClick("Fullview", "fvi", "fvi.scancel", "");
                clearCheckedItems();
            }
        });

        selectedItemAdapter = new SelectedItemAdapter(this);
        selectedItemListView = (TwoWayView) findViewById(R.id.detail_selected_list);
        selectedItemListView.setAdapter(selectedItemAdapter);

        // The empty-strip hint uses the same save-or-share split as the top bar.
        if (callerId == 3 && ShareAlbumType.SHARED_ALBUM.getType().equals(shareType)) {
            emptyTextBottomPanel.setText(getString(R.string.drag_photo_save_here));
        } else {
            emptyTextBottomPanel.setText(getString(R.string.drag_photo_here_to_share));
        }
    }

    private void initDeleteBtn() {
        deleteBtn = (ImageView) findViewById(R.id.detail_delete_btn);

        // 사진 삭제는 로컬 미디어를 보여주는 화면에서만 가능함.
        if (callerId == 1 || callerId == 2) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ace.client().nClick("Fullview", "fvi", "fvi.delete", "");
                    final TossBottomPopupDialog tossBottomPopupDialog = new TossBottomPopupDialog(DetailActivity.this);
                    tossBottomPopupDialog.setMainTitle(getString(R.string.delete_photo));
                    tossBottomPopupDialog.setSubtitle(getString(R.string.delete_photo_description));
                    tossBottomPopupDialog.setOkBtnText(getString(R.string.delete));

                    tossBottomPopupDialog.setBottomPopupDialogListener(new TossBottomPopupDialog.BottomPopupDialogListener() {

                        @Override
                        public void onClickOkBtn() {
                            // The item is read at the moment OK is pressed. The cast requires the
                            // lists for callers 1 and 2 to hold LocalMediaItem instances.
                            TossMediaItem tossMediaItem = items.get(viewPager.getCurrentItem());
                            // Deletion runs off the main thread, and its onPostExecute refreshes
                            // the pager and the selection.
                            new LocalMediaDeleteTask().execute((LocalMediaItem) tossMediaItem);

                            tossBottomPopupDialog.dismiss();
                        }

                        @Override
                        public void onClickCancelBtn() {
                            tossBottomPopupDialog.dismiss();
                        }
                    });

                    tossBottomPopupDialog.show();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // disable activity transition animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // disable activity transition animation
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // Cancels a save download that is still running, with interruption, so it does not outlive
        // the activity.
        if (autoLoadDataFileDownloadTask != null && autoLoadDataFileDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            autoLoadDataFileDownloadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of startLoginActivity. Sharing resumes only when a non-empty token is present
        // after the login screen returns.
        if (requestCode == 1001) {
            String token = NeoIdSdkManager.getToken();
            if (StringUtils.isNotEmpty(token)) {
                ArrayList<TossMediaItem> checkedItems = new ArrayList<TossMediaItem>(findCheckedItems());
                startShareActivity(checkedItems);
            }
        } else if (requestCode == 5050) {
            // Result of startShareActivity. The selection is cleared after a successful share, or
            // whenever the current item was checked only so that it could be shared.
            if (resultCode == RESULT_OK || shouldClearDraggedItem) {
                clearCheckedItems();

                shouldClearDraggedItem = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the first back press acts, because the zoom-out and finish take an animation's
        // time.
        if (isFinishing) {
            return;
        }

        isFinishing = true;
        // The notifications go out before the zoom-out starts. finish is called later, from
        // onZoomOutAnimationEnd.
        checkCountAndPostUnCheckAll();

        loadAndStartZoomOut(viewPager.getCurrentItem());
    }

    /**
     * 확대보기에서의 체크 아이템 리셋.
     */
    private void checkCountAndPostUnCheckAll() {
    	CollageViewCheckedItemManager collageViewCheckedItemManager = CollageViewCheckedItemManager.getInstance();
    	// The collage manager's empty-selection check runs for every caller, not only caller 3.
    	if (collageViewCheckedItemManager != null && collageViewCheckedItemManager.getCheckedItemSize() == 0) {
            EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ALL_UNCHECK, null));
        }
    	// For callers 1 and 2, an empty selection sends their unselect event with a count of 0.
    	if (CheckedItemManager.getInstance().findCheckedItemCount() == 0) {
            if (callerId == 1) {
                EventBusProvider.getInstance().post(new TimeLineEvent(TimeLineEvent.EventType.ITEM_UNSELECT, 0));
            } else if (callerId == 2) {
                EventBusProvider.getInstance().post(new LocationTimeViewEvent(LocationTimeViewEvent.EventType.ITEM_UNSELECT, 0));
            }
        }
    }

    @Override
    public void onZoomInAnimationStart() {
        // During either animation only the animation view shows. The pager, the panels and the
        // delete button stay hidden until the animation ends.
        expandedAnimationView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
    }

    @Override
    public void onZoomInAnimationEnd() {
        // A black background is set here, after the zoom-in, so the pager does not cover the
        // animation while it plays.
        viewPager.setBackgroundColor(Color.BLACK);

        expandedAnimationView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);

        // Only callers 1 and 2 ever show the delete button, which matches initDeleteBtn and
        // toggleDeleteBtn.
        if (callerId == 1 || callerId == 2) {
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onZoomOutAnimationStart() {
        expandedAnimationView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        deleteBtn.setVisibility(View.GONE);
    }

    @Override
    public void onZoomOutAnimationEnd() {
        expandedAnimationView.setVisibility(View.GONE);
        // The activity closes only when the zoom-out animation completes.
        finish();
    }

    /**
     * Event-bus handler for detail events. Each branch acts on the event type alone, and the
     * event's caller id is used only in the log line.
     */
    @Subscribe
    public void processDetailViewEvent(DetailViewEvent detailViewEvent) {
        int callerId = detailViewEvent.getCallerId();
        DetailViewEvent.EventType eventType = detailViewEvent.getEventType();

        TossLog.d(TAG, "processDetailViewEvent: callerId = " + callerId + ", eventType = " + eventType);

        if (DetailViewEvent.EventType.ZOOM_OUT_END_RECT == eventType) {
            Rect rect = (Rect) detailViewEvent.getData();
            // An empty rect is replaced by the same size-based fallback that onCreate uses, so the
            // zoom-out always has a target.
            if (rect.isEmpty()) {
                rect = new Rect(expandedAnimationView.getWidth(), expandedAnimationView.getHeight(), 0, 0);
            }

            startRect = rect;
        } else if (DetailViewEvent.EventType.TOGGLE_TOOLBAR == eventType) {
            // A null payload flips the current state, and a Boolean payload sets the state
            // directly.
            Boolean isVisible = (Boolean) detailViewEvent.getData();
            if (isVisible != null) {
                toggleToolbar(isVisible.booleanValue());
            } else {
                toggleToolbar();
            }
        } else if (DetailViewEvent.EventType.SELECTED_ITEM == eventType) {
            TossMediaItem tossMediaItem = (TossMediaItem) detailViewEvent.getData();
            addCheckedItem(tossMediaItem);
        } else if (DetailViewEvent.EventType.DRAG_ITEM == eventType) {
            // The payload is unboxed, so DRAG_ITEM events must carry a non-null Boolean.
            boolean isHighlight = (Boolean) detailViewEvent.getData();
            updateEmptyPanel(isHighlight);
        }
    }

    public TossExtraImageType getImageType() {
        return imageType;
    }

    public int getCallerId() {
        return callerId;
    }

    public ExpandedAnimationView getDragImageView() {
        return dragImage;
    }

    /**
     * Creates the client on first use and returns the same instance afterwards.
     */
    public OBSApiClient createOrGetObsClient() {
        if (obsApiClient == null) {
            obsApiClient = new OBSApiClient();
        }

        return obsApiClient;
    }

    public boolean isDraggingDown() {
        return isDraggingDown;
    }

    public void setDraggingDown(boolean isDraggingDown) {
        this.isDraggingDown = isDraggingDown;
    }

    /**
     * Loads the item's thumbnail into the animation view and starts the zoom-in from startRect
     * once loading settles.
     */
    private void loadAndStartZoomIn(final int position) {
        final TossMediaItem tossMediaItem = items.get(position);

        String url = tossMediaItem.createTossThumbnailUri();
        ImageLoader.getInstance().displayImage(url, expandedAnimationView.getImageView(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        TossLog.e(TAG, failReason.toString(), failReason.getCause());
                        // The zoom-in also runs when loading fails, so the screen still opens,
                        // only without the image.
                        expandedAnimationView.zoomIn(startRect);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        expandedAnimationView.zoomIn(startRect);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                }
        );
    }

    private void loadAndStartZoomOut(final int position) {
    	// Positions outside the list leave the activity open, because no zoom-out starts and
    	// finish is never reached.
    	if (position < 0 || position >= items.size()) {
    		return;
    	}

        TossMediaItem tossMediaItem = items.get(position);
        // Asks the pager's video page to stop before the zoom-out.
        if (tossMediaItem.isVideo()) {
            EventBusProvider.getInstance().post(
                    new DetailViewEvent(callerId, DetailViewEvent.EventType.STOP_VIDEO, null));
        }

        String url = tossMediaItem.createTossThumbnailUri();
        ImageLoader.getInstance().displayImage(url, expandedAnimationView.getImageView(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        TossLog.e(TAG, failReason.toString(), failReason.getCause());
                        // Passes a copy, so startRect itself is never handed to the animation
                        // view.
                        Rect endRect = new Rect(startRect);
                        expandedAnimationView.zoomOut(endRect);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        Rect endRect = new Rect(startRect);
                        expandedAnimationView.zoomOut(endRect);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                }
        );
    }

    /**
     * 호출한 화면의 아이템을 불러오고, 전달받은 파일 id로 시작 위치를 찾는다.
     * @param bundle
     */
    private void loadItems(Bundle bundle) {
        // The source list depends on the caller: the local media manager, the location cluster
        // holder if it has data, or the collage data manager.
        if (callerId == 1) {
            LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
            items = localMediaItemManager.getItems();
        } else if (callerId == 2) {
            if (LocationClusteredItemHolder.hasData()) {
                LocationClusteredItem data = LocationClusteredItemHolder.getData();
                items = data.getItems();
            }
        } else if (callerId == 3) {
            items = CollageViewDataManager.getInstance().getItems();
        } else {
            TossLog.d(TAG, "unknown callerId: " + callerId);
            finish();
        }

        // Returns right after finish, so no adapter is attached and startPosition stays 0.
        if(CollectionUtils.isEmpty(items)) {
            TossLog.i(TAG, "items is empty: " + callerId);
            finish();
            return;
        }

        long startItemFileId = bundle.getLong("filemedia_id");

        startPosition = 0;
        int n = items.size();
        // Linear search by id. For example, ids [7, 12, 30] with filemedia_id 30 give
        // startPosition 2, and an unmatched id keeps 0.
        for (int i = 0; i < n; ++i) {
            TossMediaItem each = items.get(i);
            if (startItemFileId == each.getId()) {
                startPosition = i;
                break;
            }
        }

        TossLog.d(TAG, "startPosition = " + startPosition);

        // The adapter receives the same list instance that positions are looked up in.
        pagerAdapter = new DetailFragmentPagerAdapter(getSupportFragmentManager(), items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPosition);
    }

    /**
     * Fetches the list again from the same caller source after a deletion, without searching for a
     * start position.
     */
    private void loadItemsFromPosition() {
        if (callerId == 1) {
            LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
            items = localMediaItemManager.getItems();
        } else if (callerId == 2) {
            if (LocationClusteredItemHolder.hasData()) {
                LocationClusteredItem data = LocationClusteredItemHolder.getData();
                items = data.getItems();
            }
        } else if (callerId == 3) {
            items = CollageViewDataManager.getInstance().getItems();
        } else {
            TossLog.d(TAG, "unknown callerId: " + callerId);
            finish();
        }
    }

    /**
     * 상하 패널을 토글한다. ( 사라지거나 나타나거나 )
     */
    private void toggleToolbar() {
        // Shows both panels when the top panel is not visible, and hides them otherwise.
        toggleToolbar(topPanel.getVisibility() != View.VISIBLE);
    }

    private void toggleToolbar(boolean isVisible) {
        if (isVisible) {
            topPanel.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            topPanel.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
        }

        // The delete button follows the panels, but only for callers 1 and 2.
        toggleDeleteBtn(isVisible);
    }

    /**
     * 삭제 버튼 토글
     *
     * @param isVisible
     */
    private void toggleDeleteBtn(boolean isVisible) {
        // 삭제 버튼은 로컬 미디어를 보여주는 화면에서만 보여줌.
        if (callerId == 1 || callerId == 2) {
            if (isVisible) {
                deleteBtn.setVisibility(View.VISIBLE);
            } else {
                deleteBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the strip with the caller's existing selection, or shows the empty hint when there is
     * none.
     */
    private void loadCheckedItems(Set<TossMediaItem> checkedItems) {

        if (CollectionUtils.isEmpty(checkedItems)) {
            emptyBottomPanel.setVisibility(View.VISIBLE);
            selectedItemBottomPanel.setVisibility(View.GONE);
        } else {
            selectedItemAdapter.addAll(checkedItems);

            int count = selectedItemAdapter.getCount();
            // Scrolls to the last thumbnail. For example, 3 checked items select index 2.
            selectedItemListView.setSelection(count-1);
            // The start item is highlighted after a 1000 ms delay, when the strip's children are
            // in place.
            selectedItemListView.postDelayed(new Runnable() {
                public void run() {
                    setSelectedItem(items.get(startPosition));
                }
            }, 1000);

            emptyBottomPanel.setVisibility(View.GONE);
            selectedItemBottomPanel.setVisibility(View.VISIBLE);

            updateCheckedCount();
        }
    }

    private void loadCheckedItem(TossMediaItem tossMediaItem) {
        // The listener is registered before add, so the layout triggered by the new item runs it
        // once.
        scrollToLastSelectedItem();

        selectedItemAdapter.add(tossMediaItem);

        emptyBottomPanel.setVisibility(View.GONE);
        selectedItemBottomPanel.setVisibility(View.VISIBLE);

        updateCheckedCount();
    }

    private void scrollToLastSelectedItem() {
        selectedItemListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        CompatibilitySupport.removeOnGlobalLayoutListener(
                                selectedItemListView.getViewTreeObserver(), this);

                        int count = selectedItemAdapter.getCount();
                        selectedItemListView.setSelection(count-1);

                        selectedItemListView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Index of the last laid-out child, which is the newly added
                                // thumbnail after setSelection(count-1). For example, 4 visible
                                // children give index 3.
                                int index = selectedItemListView.getChildCount() -1;

                                // 마지막 뷰를 가져와야 함.
                                final View view = selectedItemListView.getChildAt(index); // 리스트뷰에서 선택된 아이콘을 가져옴
                                // Hidden until the drag image finishes, so the thumbnail does not
                                // appear twice during the animation.
                                view.setVisibility(View.INVISIBLE);

                                // The thumbnail's visible rect in window coordinates, given to the
                                // drag image as its target.
                                final Rect rect = getRectOfView(view);

                                // This replaces any listener set on the drag image before, so only
                                // the latest add's callbacks run.
                                dragImage.setExpandedAnimationListener(new ExpandedAnimationView.ExpandedAnimationListener() {

                                    @Override
                                    public void onZoomInAnimationStart() {
                                    }

                                    @Override
                                    public void onZoomInAnimationEnd() {
                                    }

                                    @Override
                                    public void onZoomOutAnimationStart() {
                                        isDraggingDown = true;
                                    }

                                    @Override
                                    public void onZoomOutAnimationEnd() {
                                        dragImage.reset();
                                        view.setVisibility(View.VISIBLE);
                                        isDraggingDown = false;

                                        // After the animation the pager moves to the next page. On
                                        // the last page it posts CURRENT_POSITION again instead,
                                        // because there is no next page to select.
                                        final int position = viewPager.getCurrentItem();
                                        if (position == viewPager.getAdapter().getCount() - 1) {
                                            EventBusProvider.getInstance().post(
                                                    new DetailViewEvent(callerId, DetailViewEvent.EventType.CURRENT_POSITION, position));
                                        } else {
                                            viewPager.setCurrentItem(position+1);
                                        }
                                    }

                                });

                                dragImage.drag(rect);

                                // Resets the drag image's rotation, scale and position to identity
                                // over the system's long animation duration. A
                                // ViewPropertyAnimator starts on its own.
                                dragImage.animate()
                                        .rotation(0.0F)
                                        .scaleX(1.0F)
                                        .scaleY(1.0F)
                                        .x(0f)
                                        .y(0f)
                                        .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));

                            }
                        });
                    }
                }
        );
    }

    /**
     * Marks the strip thumbnail that equals the given item as selected. It runs posted, so the
     * strip's children exist.
     */
    private void setSelectedItem(final TossMediaItem tossMediaItem) {
        // With an empty strip there is nothing to highlight, and the old highlight is left as it
        // is.
        if (selectedItemAdapter.getCount() == 0) {
            return;
        }

        selectedItemListView.post(new Runnable() {

            @Override
            public void run() {
                int firstVisiblePosition = selectedItemListView.getFirstVisiblePosition();
                int lastVisiblePosition = selectedItemListView.getLastVisiblePosition();

                // Only visible thumbnails are searched, so a checked item scrolled out of view is
                // not highlighted.
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    TossMediaItem item = selectedItemAdapter.getItem(i);
                    if (tossMediaItem.equals(item)) {
                        if (lastSelectedView != null) {
                            lastSelectedView.setSelected(false);
                        }

                        // Adapter position to child index. For example, first visible 3 and a
                        // match at 5 give child 2.
                        View view = selectedItemListView.getChildAt(i-firstVisiblePosition);
                        view.setSelected(true);

                        lastSelectedView = view;
                        return;
                    }
                }

                // No visible match clears the previous highlight, so nothing appears selected.
                if (lastSelectedView != null) {
                    lastSelectedView.setSelected(false);
                }
            }
        });
    }

    /**
     * 뷰의 화면상 보이는 영역을 구한다.
     * @param view
     * @return
     */
    private Rect getRectOfView(View view) {
        // Returns the view's visible area in window coordinates.
        Rect rect = new Rect();

        Point globalOffset = new Point();
        view.getGlobalVisibleRect(rect, globalOffset);

        return rect;
    }

    /**
     * The hint text turns the accent color while an item is dragged over the strip, and white
     * otherwise.
     */
    private void updateEmptyPanel(boolean isHighlight) {
        if (isHighlight) {
            emptyTextBottomPanel.setTextColor(getResources().getColor(R.color.toss_color));
        } else {
            emptyTextBottomPanel.setTextColor(Color.WHITE);
        }
    }

    /**
     * Toggles the item in the caller's manager and posts the new count to the caller. It then
     * animates the thumbnail into the strip.
     */
    private void addCheckedItem(TossMediaItem tossMediaItem) {
        toggleItemChecked(tossMediaItem);

        if (callerId == 1) {
            EventBusProvider.getInstance().post(
                    new TimeLineEvent(TimeLineEvent.EventType.ITEM_SELECT, findCheckedItemCount()));
        } else if (callerId == 2) {
            EventBusProvider.getInstance().post(
                    new LocationTimeViewEvent(LocationTimeViewEvent.EventType.ITEM_SELECT, findCheckedItemCount()));
        } else if (callerId == 3) {
            EventBusProvider.getInstance().post(
                    new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ITEM_SELECTED, findCheckedItemCount()));
        }

        loadCheckedItem(tossMediaItem);
    }

    /**
     * Unchecks one item and posts the new count. For example, with 3 checked the item is toggled
     * off and ITEM_SELECT carries 2.
     */
    private void removeCheckedItem(TossMediaItem tossMediaItem) {
        int count = findCheckedItemCount();
        // With one or no item checked, removing a checked item clears everything instead, which
        // posts the unselect event with 0. An unchecked item changes nothing.
        if (count == 1 || count == 0) {
            if (isItemChecked(tossMediaItem)) {
                clearCheckedItems();
            }
        } else {
            if (isItemChecked(tossMediaItem)) {
                toggleItemChecked(tossMediaItem);
            }
            updateCheckedCount();

            if (callerId == 1) {
                EventBusProvider.getInstance().post(
                        new TimeLineEvent(TimeLineEvent.EventType.ITEM_SELECT, findCheckedItemCount()));
            } else if (callerId == 2) {
                EventBusProvider.getInstance().post(
                        new LocationTimeViewEvent(LocationTimeViewEvent.EventType.ITEM_SELECT, findCheckedItemCount()));
            } else if (callerId == 3) {
                EventBusProvider.getInstance().post(
                        new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ITEM_SELECTED, findCheckedItemCount()));
            }
        }
    }

    /**
     * 하단 Panel에 선택된 아이템들을 클리어한다.
     */
    private void clearCheckedItems() {

        // The strip and the manager are emptied together, so the two stay in step.
        selectedItemAdapter.clear();
        uncheckAllItems();

        updateCheckedCount();

        // Each caller gets its own zero-count event. Caller 3 reuses the selected event type with
        // a count of 0.
        if (callerId == 1) {
            EventBusProvider.getInstance().post(
                    new TimeLineEvent(TimeLineEvent.EventType.ITEM_UNSELECT, 0));
        } else if (callerId == 2) {
            EventBusProvider.getInstance().post(
                    new LocationTimeViewEvent(LocationTimeViewEvent.EventType.ITEM_UNSELECT, 0));
        } else if (callerId == 3) {
            EventBusProvider.getInstance().post(
                    new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ITEM_SELECTED, 0));
        }

        // Back to the empty hint with normal text color, whatever drag highlight was left.
        emptyBottomPanel.setVisibility(View.VISIBLE);
        selectedItemBottomPanel.setVisibility(View.GONE);
        updateEmptyPanel(false);
    }

    /**
     * 다음 페이지로 넘긴다
     *
     */
    private void showNext() {
        // On the last page this does nothing. Otherwise it moves one page forward.
        int position = viewPager.getCurrentItem();
        if (position == viewPager.getAdapter().getCount() - 1) {
            return;
        }

        viewPager.setCurrentItem(position + 1);
    }

    /**
     * 하단 선택된 개수를 업데이트 한다.
     */
    private void updateCheckedCount() {
        // The button label carries the count when it is above 0. For example, 2 checked items
        // produce the save_count or share_count string formatted with 2.
        int checkedItemCount = findCheckedItemCount();

        // Same save-or-share split as initTopPanel, so the label changes on the button that is
        // visible.
        if (callerId == 3 && ShareAlbumType.SHARED_ALBUM.getType().equals(shareType)) {
            if (checkedItemCount > 0) {
                saveBtnText.setText(getString(R.string.save_count, checkedItemCount));
            } else {
                saveBtnText.setText(getString(R.string.save));
            }
        } else {
            if (checkedItemCount > 0) {
                shareBtnText.setText(getString(R.string.share_count, checkedItemCount));
            } else {
                shareBtnText.setText(getString(R.string.share));
            }
        }
    }

    /**
     * 로그인 화면을 실행한다.
     */
    private void startLoginActivity() {
        // SINGLE_TOP with CLEAR_TOP reuses an existing login instance on the back stack instead of
        // stacking a new one.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1001 is matched in onActivityResult to resume sharing after login.
        startActivityForResult(intent, 1001);
        overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    /**
     * 공유 화면을 실행한다.
     */
    private void startShareActivity(ArrayList<TossMediaItem> tossMediaItems) {
        TossConfig currentTossConfig = TossApplication.getInstance().getCurrentTossConfig();
        // The share is refused with a dialog when the selection, or with nothing checked the
        // current item, exceeds the configured video size limit. No share screen starts then.
        ArrayList<TossMediaItem> capacityItems = tossMediaItems;
        if (CollectionUtils.isEmpty(tossMediaItems)) {
            capacityItems = new ArrayList<TossMediaItem>();
            capacityItems.add(items.get(viewPager.getCurrentItem()));
        }
        if (!VideoFileUtils.isShareAvailableCapacity(capacityItems, currentTossConfig.getVideoMaxSize())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);

            builder.setTitle(getString(R.string.error_size_limit))
                    .setMessage(getString(R.string.error_size_limit_description))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // The share screen receives its mode and hint through the extras, and the items through
        // the checked-item managers.
        Intent intent = new Intent(this, ShareActivity.class);

        // Caller 3 re-shares into an existing share, passing the stored title as the hint and the
        // share id.
        if (callerId == 3) {
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            intent.putExtra("share_mode", ShareMode.RE_SHARE);
            intent.putExtra("share_hint_text", reShareTitle);
            intent.putExtra("re_share_id", reShareId);


            // With nothing checked, the current item is checked so the share screen has something
            // to share. shouldClearDraggedItem makes the result handler uncheck it again.
            if (CollectionUtils.isEmpty(tossMediaItems)) {
                TossMediaItem tossMediaItem = items.get(viewPager.getCurrentItem());
                toggleItemChecked(tossMediaItem);

                shouldClearDraggedItem = true;
            }
        } else {
            // New shares get a title hint built from the items being shared: the checked ones, or
            // just the current item.
            ShareTitleHintMaker hintMaker = new ShareTitleHintMaker();

            String hint;
            if (CollectionUtils.isEmpty(tossMediaItems)) {
                TossMediaItem tossMediaItem = items.get(viewPager.getCurrentItem());
                toggleItemChecked(tossMediaItem);

                shouldClearDraggedItem = true;

                ArrayList<TossMediaItem> mediaItems = new ArrayList<TossMediaItem>();
                mediaItems.add(items.get(viewPager.getCurrentItem()));

                hint = hintMaker.createHint(mediaItems);
            } else {
                hint = hintMaker.createHint(tossMediaItems);
            }

            intent.putExtra("share_mode", ShareMode.SHARE);
            intent.putExtra("share_hint_text", hint);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 5050 is matched in onActivityResult to clear the selection afterwards.
        startActivityForResult(intent, 5050);
    }

    /**
     * 선택된 아이템 개수를 확인한다.
     * @return
     */
    private int findCheckedItemCount() {
        // Callers 1 and 2 share one manager, and caller 3 uses the collage manager. Any other
        // caller counts as 0.
        int count = 0;

        if (callerId == 3) {
            count = CollageViewCheckedItemManager.getInstance().findCheckedItemCount();
        } else if (callerId == 1 || callerId == 2) {
            count = CheckedItemManager.getInstance().findCheckedItemCount();
        }

        return count;
    }

    /**
     * 모든 아이템 선택을 취소한다.
     */
    private void uncheckAllItems() {
        // For callers 1 and 2, section checks are cleared as well as item checks.
        if (callerId == 3) {
            CollageViewCheckedItemManager.getInstance().uncheckAllItems();
        } else if (callerId == 1 || callerId == 2) {
            CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
        }
    }

    /**
     * 아이템이 선택되었는지 확인한다.
     * @param tossMediaItem
     * @return
     */
    private boolean isItemChecked(TossMediaItem tossMediaItem) {
        // For caller 3 the item must be a CollageViewTossMediaItem, otherwise the cast throws.
        // Every other caller asks the common manager.
        return 3 == callerId ? CollageViewCheckedItemManager.getInstance().isItemChecked((CollageViewTossMediaItem) tossMediaItem) : CheckedItemManager.getInstance().isItemChecked(tossMediaItem);
    }

    /**
     * 아이템 선택을 토글한다.
     * @param tossMediaItem
     */
    private void toggleItemChecked(TossMediaItem tossMediaItem) {
        // This is a toggle, so calling it on an item that is already checked unchecks it.
        if (callerId == 3) {
            CollageViewCheckedItemManager.getInstance().toggleItemChecked(tossMediaItem);
        } else if (callerId == 1 || callerId == 2) {
            CheckedItemManager.getInstance().toggleItem(tossMediaItem);
        }
    }

    /**
     * 선택 된 아이템을 가져온다.
     * @return
     */
    private Set<TossMediaItem> findCheckedItems() {
        // The local variable hides the items field. Unknown callers get an immutable empty set.
        Set<TossMediaItem> items = Collections.emptySet();

        if (callerId == 3) {
            items = CollageViewCheckedItemManager.getInstance().findCheckedItems();
        } else if (callerId == 1 || callerId == 2) {
            items = CheckedItemManager.getInstance().findCheckedItems();
        }

        return items;
    }

    /**
     * UIL 이미지 로딩 옵션 생성.
     * @return
     */
    private DisplayImageOptions createDisplayImageOptions() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Thumbnails are downscaled by an integer sample factor, and Exif rotation is honored.
        // Thumbnails are cached in memory and on disk.
        builder
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565) // color품질을 낮춤
        .considerExifParams(true)
        .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
        .extraForDownloader(imageType)
        .cacheInMemory(true)
        .cacheOnDisk(true);

        return builder.build();
    }

    /**
     * 단말 로컬 미디어 삭제를 위한 asynctask.
     *
     */
    private class LocalMediaDeleteTask extends AsyncTask<LocalMediaItem, Void, Boolean> {

        /**
         * Remembered from doInBackground so onPostExecute can remove the same item.
         */
        private LocalMediaItem localMediaItem = null;

        @Override
        protected Boolean doInBackground(LocalMediaItem... params) {
            // Only the first argument is deleted.
            localMediaItem = params[0];
            LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();

            return localMediaItemManager.deleteItem(localMediaItem);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The Boolean is unboxed, so the result must be non-null.
            if ( result == true ) {

                final CircleCompleteDialog circleCompleteDialog = new CircleCompleteDialog(DetailActivity.this);
                circleCompleteDialog.setCompleteMessage(getString(R.string.photo_deleted));
                circleCompleteDialog.setCancelable(false);
                circleCompleteDialog.setCanceledOnTouchOutside(false);
                circleCompleteDialog.show();

                // The item leaves the selection and the strip before the list is fetched again.
                removeCheckedItem(localMediaItem);
                selectedItemAdapter.remove(localMediaItem);

                // Lets other screens drop the deleted item.
                EventBusProvider.getInstance().post(new ItemDeleteEvent(localMediaItem));

                loadItemsFromPosition();
                int position = DetailActivity.this.viewPager.getCurrentItem();
                pagerAdapter = new DetailFragmentPagerAdapter(getSupportFragmentManager(), items);
                viewPager.setAdapter(pagerAdapter);

                // Keeps the old index within the shorter list. For example, at index 4 of 5 items
                // the new list has 4, so min(3, 4) = 3; an empty list gives max(0, -1) = 0.
                final int newPosition = Math.max(0, Math.min(items.size()-1, position));
                TossLog.d(TAG, "newPosition: " + newPosition);
                viewPager.setCurrentItem(newPosition);

                // Created in onPostExecute, so it posts to the main thread. After 2 seconds the
                // new position is announced and the dialog is closed.
                final Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                EventBusProvider.getInstance().post(
                                        new DetailViewEvent(callerId, DetailViewEvent.EventType.CURRENT_POSITION, newPosition));

                                if (circleCompleteDialog.isShowing()) {
                                    circleCompleteDialog.dismiss();
                                    // When the last item was deleted, the caller receives
                                    // RESULT_OK with detail_all_item_deleted set, and the activity
                                    // closes.
                                    if ( CollectionUtils.isEmpty(items) ) {
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("detail_all_item_deleted", true);
                                        setResult(RESULT_OK, resultIntent);
                                        finish();
                                    }
                                }
                            }
                        }, 2000 );

            } else {
                // A failed deletion leaves the list and the selection unchanged and only shows an
                // error dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                builder.setTitle( R.string.error_delete )
                        .setMessage( R.string.error_delete_description )
                        .setPositiveButton( R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * 선택된 아이템을 보여주기위한  adapter.
     *
     */
    private final class SelectedItemAdapter extends ArrayAdapter<TossMediaItem> {

        private LayoutInflater layoutInflater;
        public SelectedItemAdapter(Context context) {
            // Resource id 0 is never inflated, because getView inflates its own layout.
            super(context, 0);

            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TossMediaItem tossMediaItem = getItem(position);

            SelectedItemHoler holder;
            // Standard holder reuse: a new row is inflated once and its image views are stored in
            // its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.detail_bottom_item, parent, false);

                ImageView selectedImage = (ImageView) convertView.findViewById(R.id.detail_bottom_item_image);
                ImageView videoIcon = (ImageView) convertView.findViewById(R.id.detail_bottom_item_video_icon);

                holder = new SelectedItemHoler();
                holder.selectedImage = selectedImage;
                holder.videoIcon = videoIcon;

                convertView.setTag(holder);
            } else {
                holder = (SelectedItemHoler) convertView.getTag();
            }

            if (tossMediaItem.isVideo()) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
            }

            // The bound item is stored on the image so the pager's drop handler can find which
            // item was dragged.
            holder.selectedImage.setTag(tossMediaItem);

            String url = tossMediaItem.createTossThumbnailUri();
            ImageAware imageAware = new ImageViewAware(holder.selectedImage, false);
            ImageLoader.getInstance().displayImage(url, imageAware, displayImageOptions,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            TossLog.e(TAG, failReason.toString(), failReason.getCause());
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }

                    });

            // A recycled row may have been hidden by a drag or the drag-in animation, so it is
            // shown again on every bind.
            convertView.setVisibility(View.VISIBLE);
            // Each bind attaches a new listener, which starts with its own zeroed start point.
            convertView.setOnTouchListener(new OnDragTouchListener());

            return convertView;
        }

        public final class SelectedItemHoler {
            ImageView selectedImage;
            ImageView videoIcon;
        }
    }

    /**
     * Drag 이벤트 리스너
     *
     */
    private class OnDragTouchListener implements View.OnTouchListener {

        /**
         * Touch-down position in the view's coordinates, the reference for the move check.
         */
        float startX = 0.0f;
        float startY = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Multi-touch cancels the drag state and passes the event on.
            if (event.getPointerCount() != 1) {
                setDraggingUp(false);
                return false;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch-down is claimed only when no other strip drag is active, so a second
                    // thumbnail cannot start at the same time.
                    if (!isDraggingUp()) {
                        startX = event.getX();
                        startY = event.getY();

                        setDraggingUp(true);
                        return true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    float offsetX = Math.abs(startX - event.getX());
                    float offsetY = Math.abs(startY - event.getY());
                    // A drag starts only when the vertical distance exceeds a nonzero horizontal
                    // one. For example, (10,10) to (12,40) gives 2 < 30 and starts a drag, while
                    // (10,10) to (40,20) gives 30 ≥ 10 and leaves the touch to the strip.
                    if (offsetX == 0 || offsetX >= offsetY) {
                        return false;
                    }

                    setDraggingUp(true);

                    // The clip data is empty. The drag is identified only by its local state.
                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                    // The view is passed as the local state, which the pager's drag listener reads
                    // to hide, restore or remove it.
                    v.startDrag(data, shadowBuilder, v, 0);

                    return true;
                case MotionEvent.ACTION_CANCEL:
                    setDraggingUp(false);
                    return true;
                case MotionEvent.ACTION_UP:
                    setDraggingUp(false);
                    return true;
            }

            return false;
        }
    }

    /**
     * The flag is accessed only through these synchronized methods.
     */
    private synchronized void setDraggingUp(boolean isDraggingUp) {
        this.isDraggingUp = isDraggingUp;
    }

    private synchronized boolean isDraggingUp() {
        return isDraggingUp;
    }

    private View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Ace.client().nClick("Fullview", "fvi", "fvi.share", "");
            // 로그인 상태 체크
            NeoIdTokenState neoIdState = NeoIdSdkManager.getState();
            // A valid login token state goes straight to sharing. Otherwise login opens first, and
            // onActivityResult resumes the share with the same checked items.
            if (neoIdState == NeoIdTokenState.OK) {
                ArrayList<TossMediaItem> checkedItems = new ArrayList<TossMediaItem>(findCheckedItems());
                startShareActivity(checkedItems);
            } else {
                startLoginActivity();
            }
        }
    };

    /**
     * Downloads the checked items, or the current item when none is checked, and clears the
     * selection when the download completes.
     */
    private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Ace.client().nClick("Fullview", "fvi", "fvi.save", "");

            int selectedItemCnt = findCheckedItemCount();

            // 선택된 아이템이 없으면 현재 보고 있는 아이템을 저장
            if (selectedItemCnt == 0) {
                // The current item is checked so the download task has one item to fetch, and the
                // count is set to 1 to match.
                TossMediaItem tossMediaItem = items.get(viewPager.getCurrentItem());
                toggleItemChecked(tossMediaItem);
                selectedItemCnt = 1;
            }
            // The task receives the share id and the item count. It is stored so onDestroy can
            // cancel it.
            autoLoadDataFileDownloadTask = new AutoLoadDataFileDownloadTask(DetailActivity.this, reShareId, selectedItemCnt, false);
            autoLoadDataFileDownloadTask.setCompleteDownloadListener(new AutoLoadDataFileDownloadTask.CompleteDownloadListener() {

                @Override
                public void completeDownload() {
                    // The completion callback clears the strip, the manager and the button label
                    // together.
                    clearCheckedItems();
                }
            });

            autoLoadDataFileDownloadTask.execute();
        }
    };
}
