/*
 * Shows the local media timeline as a sticky-header list and lets the user select items to share,
 * take a photo, or pull to refresh. Item lists come from the application's local media item
 * manager and pass through changeData into the adapter: on the initial-load bus event, on resume
 * if that event arrived while paused, after a pull-to-refresh task, or after a camera photo is
 * scanned. Bus events switch between view and share modes, and the static ViewMode holds that mode
 * for other screens; switching slides the activity's share bar and turns pager swiping on or off.
 * A fast fling shows a scroll accelerator and hides the tab bar, and a delayed handler later fades
 * it out and brings the tab bar back with a section animation. Detail-view position events are
 * answered with the on-screen rectangle of the matching thumbnail.
 */
package com.linecorp.toss.ui.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.LocalMediaItemManager;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.TossCameraUtils;
import com.linecorp.toss.support.util.VideoFileUtils;
import com.linecorp.toss.ui.CircularPagerFragment;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.InitialLocalItemEvent;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.TimeLineEvent;
import com.linecorp.toss.ui.TossTimeLineRowItem;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.PullToRefreshScrollListener;
import com.linecorp.toss.ui.common.TimeLineRowItemViewHolder;
import com.linecorp.toss.ui.common.widget.ScrollAccelerator;
import com.linecorp.toss.ui.common.widget.TossSwipeRefreshLayout;
import com.linecorp.toss.ui.detail.DetailViewEvent;
import com.linecorp.toss.ui.share.ShareMode;
import com.linecorp.toss.ui.share.ShareTitleHintMaker;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.android.MainThreadExecutor;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class TimeLineFragment extends CircularPagerFragment {
    /**
     * Milliseconds for the share bar to slide in or out in changeViewMode.
     */
    private static final long TIME_LINE_SHARE_BAR_DURATION = 250;
    /**
     * Milliseconds to wait before fading the accelerator out after scrolling stops or a hide event
     * arrives. Any new touch scroll, fling or show removes the pending hide.
     */
    private static final int ANIMATOR_ACCELERATOR_HIDE_DELAY = 1000;
    /**
     * Milliseconds used by the tab bar slide-in and by every move in animateSection, so the list,
     * rows and headers settle together with the tab bar.
     */
    private static final long SECTION_ANIMATION_DURATION_IN_MS = 500;

    private static final String TAG = TimeLineFragment.class.getSimpleName();
    /**
     * Request codes let onActivityResult tell the share and camera results apart. The login
     * request uses the literal 1001 in both places.
     */
    private static final int SHARE_REQUEST_CODE = 20000;
    private static final int CAMERA_REQUEST_CODE = 10042;

    /**
     * Applied to each header that becomes sticky, so rows scrolling beneath it show faintly
     * through.
     */
    private static final float STICKY_HEADER_ALPHA = 0.96f;
    /**
     * Bundle key that keeps cameraFileUri across fragment recreation while the camera activity is
     * in front.
     */
    private static final String CAMERA_FILE_URI_KEY = "cameraFileUri";

    /**
     * Non-null only while a non-forced fade-out is running. hideScrollAccelerator treats it as
     * "already hiding", and the fade's end listener resets it to null.
     */
    private Animator hideAcceleratorAnimator;
    /**
     * Last fade-in started. It is cancelled before a new fade-in begins so two fades never run at
     * once.
     */
    private Animator showAcceleratorAnimator;
    /**
     * Created in getExternalScrollListener. It is disabled while the accelerator is shown and
     * re-enabled only when a fade-out completes.
     */
    private PullToRefreshScrollListener pullToRefreshScrollListener;
    private TimeLineAdapter adapter;
    private View shareBarView;
    private View gradientView;
    private View emptyView;
    private TossSwipeRefreshLayout swipeRefreshLayout;
    private StickyListHeadersListView listView;
    private ScrollAccelerator scrollAccelerator;
    /**
     * Output file given to the camera. It is read back in onActivityResult to scan the new photo.
     */
    private Uri cameraFileUri;

    /**
     * Half the platform's maximum fling velocity, set in initScrollAccelerator. Only vertical
     * flings faster than this show the accelerator.
     */
    private float maxFlingVelocity;
    /**
     * Set when the initial-load event arrives while the fragment is not resumed. onResume then
     * loads the items and clears it.
     */
    private boolean isNeedInitialize;
    /**
     * Static, so every instance shares it. removeCallbacksAndMessages(null) therefore drops any
     * pending hide, whichever instance posted it.
     */
    private static final Handler hideAcceleratorHandler = new Handler();

    /**
     * True until initLayoutAnimation first runs, so the entry animation is set up at most once.
     */
    private boolean isFirst = true;

    private TextView shareSelectedTextView;

    /**
     * The activity's top navigation bar. It slides up while the accelerator is shown and slides
     * back when the accelerator hides.
     */
    private LinearLayout tossGnb;

    public TimeLineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target so a camera result that arrives after recreation can still be
        // scanned.
        if(savedInstanceState != null) {
            cameraFileUri = savedInstanceState.getParcelable(CAMERA_FILE_URI_KEY);
        }
        // The adapter is made once per fragment instance, so its data survives when the view is
        // destroyed and rebuilt.
        adapter = new TimeLineAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        TossLog.d(TAG, "onCreateView: " + savedInstanceState);
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (TossSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        gradientView = view.findViewById(R.id.timeline_gradient);
        scrollAccelerator = (ScrollAccelerator) view.findViewById(R.id.scroll_accelerator);

        // The host must be MainActivity, because the tab bar and share bar belong to it. This
        // fragment only attaches listeners to them.
        tossGnb = ((MainActivity) getActivity()).getTossGnb();
        shareBarView = ((MainActivity) getActivity()).getShareBarView();
        shareSelectedTextView = (TextView) shareBarView.findViewById(R.id.share_selected_item_text);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        TossLog.d(TAG, "onActivityCreated: " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Every new view starts in view mode, matching a share bar that is not shown.
        ViewMode.changeCurrentMode(ViewMode.VIEW);

        swipeRefreshLayout.setColorSchemeResources(R.color.toss_color, R.color.my_toss_color, R.color.toss_color, R.color.my_toss_color);

        // 1.5 times the default friction and a 0.75 velocity scale make flings shorter and slower
        // than the platform default.
        listView.getWrappedList().setFriction(ViewConfiguration.getScrollFriction() * 1.5F);
        listView.getWrappedList().setVelocityScale(0.75F);

        // The adapter is attached before initScrollAccelerator and bindEvent, which rely on the
        // views found in onViewCreated.
        listView.setAdapter(adapter);
        initScrollAccelerator();

        bindEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the items that a missed initial-load event would have shown, and also sets up the
        // entry animation.
        if(isNeedInitialize) {
            LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
            changeData(localMediaItemManager.getItems());
            initLayoutAnimation();
            isNeedInitialize = false;
        }
        // needRegisterScrollListener returns false, and the listener is set here on each resume.
        listView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores null when no camera shot was started; onCreate then restores null.
        outState.putParcelable(CAMERA_FILE_URI_KEY, cameraFileUri);
    }

    @Override
    protected boolean needRegisterScrollListener() {
        return false;
    }

    private void changeData(List<LocalMediaItem> items) {
        // A null or empty list shows the empty view with its camera button and hides the list and
        // gradient. The adapter still gets the list, so old rows are cleared.
        if (CollectionUtils.isEmpty(items)) {
            gradientView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            gradientView.setVisibility(View.VISIBLE);
        }
        adapter.changeData(items);
    }

    @Override
    public boolean allowBackPressed() {
        boolean allowed = true;
        // In share mode, back clears all selections, returns to view mode and is consumed. In view
        // mode it passes through.
        if (ViewMode.isShareMode()) {
            CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
            changeViewMode(ViewMode.VIEW);
            allowed = false;
        }
        return allowed;
    }

    @Override
    protected AbsListView.OnScrollListener getExternalScrollListener() {
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // While the finger drags or the list flings, pending hides are removed so the
                // accelerator stays up.
                switch (scrollState) {
                case SCROLL_STATE_FLING:
                case SCROLL_STATE_TOUCH_SCROLL:
                    hideAcceleratorHandler.removeCallbacksAndMessages(null);
                    break;
                // At idle a hide is scheduled only if the accelerator is visible and not being
                // dragged (isMoved false).
                case SCROLL_STATE_IDLE:
                    if(!scrollAccelerator.isMoved() && scrollAccelerator.getVisibility() == View.VISIBLE) {
                        hideAcceleratorHandler.removeCallbacksAndMessages(null);
                        hideAcceleratorHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideScrollAccelerator();
                            }
                        }, ANIMATOR_ACCELERATOR_HIDE_DELAY);
                    }
                    break;
                }
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skipped for an empty list, which would otherwise divide by zero.
                if (totalItemCount > 0) {
                    // With firstVisibleItem 0 the ratio stays 0, so the thumb sits at the start.
                    // Otherwise, for example, first 10, visible 5, total 60 gives 15 / 60 = 0.25.
                    float ratio = 0;
                    if(firstVisibleItem > 0) {
                        ratio = ((float) (firstVisibleItem + visibleItemCount)) / totalItemCount;
                    }
                    scrollAccelerator.setProgressRatio(ratio);
                }
                // The section date of the top row becomes the accelerator title. This runs even
                // when the list is empty.
                Date date = adapter.getSectionHeaderDate(firstVisibleItem);
                scrollAccelerator.setTitle(date);
            }
        };

        // The wrapper passes scroll events on to the swipe refresh layout as well. It is kept in a
        // field so showScrollAccelerator can disable pull-to-refresh.
        pullToRefreshScrollListener = new PullToRefreshScrollListener(onScrollListener, swipeRefreshLayout);
        return pullToRefreshScrollListener;
    }

    @Override
    public void onDestroyView() {
        // Pending hide runnables touch views that are about to go away, so they are dropped first.
        // Selections are cleared so a rebuilt view starts with none.
        hideAcceleratorHandler.removeCallbacksAndMessages(null);
        CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
        super.onDestroyView();
    }

    @Override
    protected AbsListView getListView() {
        return listView.getWrappedList();
    }

    private void initLayoutAnimation() {
        // isFirst is cleared even when the adapter is empty. A first load with no items therefore
        // never gets the entry animation later.
        if (isFirst) {
            if (adapter.getCount() > 0) {
                LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getActivity(),
                        R.anim.timeline_layout_animation);
                listView.getWrappedList().setLayoutAnimation(layoutAnimationController);
                listView.getWrappedList().setLayoutAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Section headers stay hidden while rows animate in. On end,
                        // animateSection reveals them and animates the rows that move.
                        adapter.hideSection();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animateSection();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            isFirst = false;
        }
    }

    private void changeViewPaging(boolean enabled) {

        MainActivity mainActivity = (MainActivity) getActivity();
        // Called from animation callbacks, when the fragment may no longer have an activity.
        if (mainActivity != null) {
            mainActivity.changeViewPagingEnabled(enabled);
        }
    }

    private void initScrollAccelerator() {
        scrollAccelerator.setAbsListView(listView.getWrappedList());
        // Starts hidden; only a fast fling or a show event makes it visible.
        scrollAccelerator.setVisibility(View.GONE);

        maxFlingVelocity = 0.5F * ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity();
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // For example, if the platform maximum is 8000 px/s, the threshold is 4000 px/s.
                // Flings in share mode never show the accelerator.
                if(Math.abs(velocityY) > maxFlingVelocity && ViewMode.isViewMode()) {
                    showScrollAccelerator();
                }

                // Returning false leaves the fling to the list itself.
                return false;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only watches touches. The listener's methods return false here, so
                // the list keeps its own scrolling.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void bindEvent() {
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                // Set on every change, because a different header view can become the sticky one.
                header.setAlpha(STICKY_HEADER_ALPHA);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new TossSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing the media manager runs off the main thread in PullToRefreshTask.
                new PullToRefreshTask().execute();
            }
        });

        // The camera button lives inside the empty view, so it is reachable only when there are no
        // items.
        View cameraView = emptyView.findViewById(R.id.empty_camera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        View shareCloseImage = shareBarView.findViewById(R.id.share_close_image);
        shareCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs an analytics click before closing share mode.
                Ace.client().nClick("Timeline", "tim", "tim.close", "");
                // Closing clears every checked section and item, then slides the share bar away.
                CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
                changeViewMode(ViewMode.VIEW);
            }
        });

        shareBarView.findViewById(R.id.share_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("Timeline", "tim", "tim.share", "");

                ArrayList<TossMediaItem> checkedItems = adapter.findCheckedItems();
                TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();

                // The size check comes first: over the limit, a one-button dialog explains why and
                // nothing is shared.
                if(!VideoFileUtils.isShareAvailableCapacity(checkedItems, tossConfig.getVideoMaxSize())) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error_size_limit))
                            .setMessage(getString(R.string.error_size_limit_description))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else if (!CollectionUtils.isEmpty(checkedItems)) {
                    if (NeoIdSdkManager.getState() == NeoIdTokenState.OK) {
                        startShareActivity(checkedItems);
                    } else {
                        startLoginActivity();
                    }
                }
            }
        });
    }

    private void changeViewMode(ViewMode viewMode) {
        // Does nothing if the mode is unchanged, so repeated events do not re-animate the share
        // bar.
        if (ViewMode.getCurrentMode() != viewMode) {
            ViewMode.changeCurrentMode(viewMode);
            // Rows are rebound so they redraw for the new mode.
            adapter.notifyDataSetChanged();

            if (ViewMode.isShareMode()) {
                // Pager swiping is off while the share bar is shown. Translation 0 slides the bar
                // in, and minus its height slides it out above the top.
                changeViewPaging(false);
                shareBarView.animate().translationY(0).setDuration(TIME_LINE_SHARE_BAR_DURATION);
            } else {
                changeViewPaging(true);
                shareBarView.animate().translationY(-shareBarView.getHeight()).setDuration(TIME_LINE_SHARE_BAR_DURATION);
            }
        }
    }

    @Subscribe
    public void initialLocalItem(InitialLocalItemEvent event) {
        // When the fragment is paused, loading waits for onResume through isNeedInitialize.
        if (event != null) {
            if (isResumed()) {
                LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
                changeData(localMediaItemManager.getItems());
                initLayoutAnimation();
            } else {
                isNeedInitialize = true;
            }
        }
    }

    @Subscribe
    public void deleteItem(ItemDeleteEvent event) {
        // The adapter removes the deleted item from its rows.
        adapter.delete(event.getItem());
    }

    @Subscribe
    public void processEvent(TimeLineEvent event) {
        TimeLineEvent.EventType eventType = event.getEventType();
        // The first selection in view mode switches to share mode. Later selections only update
        // the label.
        if (TimeLineEvent.EventType.ITEM_SELECT == eventType) {
            if (ViewMode.isViewMode()) {
                changeViewMode(ViewMode.SHARE);
            }
            // The event data is the number of checked items. Zero shows the plain share label, and
            // any other count shows it in the label.
            Integer count = (Integer) event.getData();
            if (count > 0) {
                shareSelectedTextView.setText(getString(R.string.share_count, count));
            } else {
                shareSelectedTextView.setText(getString(R.string.share));
            }
            adapter.notifyDataSetChanged();
        } else if (TimeLineEvent.EventType.ITEM_UNSELECT == eventType) {
            // Deselecting everything returns to view mode.
            changeViewMode(ViewMode.VIEW);
        } else if (TimeLineEvent.EventType.SHOW_SCROLL_ACCELERATOR == eventType) {
            showScrollAccelerator();
        } else if (TimeLineEvent.EventType.HIDE_SCROLL_ACCELERATOR == eventType) {
            // Same delayed hide as when scrolling goes idle. An earlier pending hide is replaced,
            // so the delay restarts.
            hideAcceleratorHandler.removeCallbacksAndMessages(null);
            hideAcceleratorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideScrollAccelerator();
                }
            }, ANIMATOR_ACCELERATOR_HIDE_DELAY);
        } else if (TimeLineEvent.EventType.TAKE_CAMERA == eventType) {
            startCamera();
        } else if (TimeLineEvent.EventType.CHANGE_VIEW_MODE == eventType && isAdded()) {
            ViewMode viewMode = (ViewMode) event.getData();
            changeViewMode(viewMode);
        }
    }

    @Subscribe
    public void processDetailViewEvent(DetailViewEvent detailViewEvent) {
        int callerId = detailViewEvent.getCallerId();
        DetailViewEvent.EventType eventType = detailViewEvent.getEventType();

        // Caller id 1 marks events meant for this fragment. The reply in
        // sendEventForZoomOutEndRect uses the same id.
        if (1 != callerId) {
            TossLog.d(TAG, "do not handle event: callerId = " + callerId);
            return;
        }

        if (DetailViewEvent.EventType.CURRENT_POSITION != eventType) {
            TossLog.d(TAG, "do not handle event: eventType = " + eventType);
            return;
        }
        // The event data is an item index across all media. The adapter maps it to a row index, or
        // to -1 when no row holds it.
        final int itemPosition = (Integer) detailViewEvent.getData();
        final int listItemPosition = adapter.getViewPositionFrom(itemPosition);
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // When the row is below the screen or not found, the list selects the row just past the
        // last visible one, capped at the last row. For example, last visible 7 with 20 rows
        // selects 8; with 8 rows it selects 7.
        if (listItemPosition > lastVisiblePosition || listItemPosition == -1) {
            final int newListItemPosition = Math.min(lastVisiblePosition + 1, adapter.getCount() - 1);
            listView.setSelection(newListItemPosition);
            ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            // Measuring waits for the next layout so the new selection is reflected in the child
            // views.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the listener fires only once.
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                    // The child index is relative to the first visible position after the scroll,
                    // which may differ from before.
                    WrapperView view = (WrapperView) listView.getListChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });

            return;
        } else if (listItemPosition < firstVisiblePosition) {
            final int newListItemPosition = Math.max(firstVisiblePosition - 1, 0);
            listView.setSelection(newListItemPosition);
            ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                    WrapperView view = (WrapperView) listView.getListChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });

            return;
        }

        final WrapperView view = (WrapperView) listView.getListChildAt(listItemPosition - firstVisiblePosition);

        // When the row's top is cut off, selecting the first visible row brings it fully into
        // view. The same view is then measured after layout.
        if (view.getTop() < 0) {
            final int newListItemPosition = firstVisiblePosition;
            listView.setSelection(newListItemPosition);

            ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });
            return;
        }

        // A fully visible row is measured right away, without scrolling.
        sendEventForZoomOutEndRect(view, itemPosition, listItemPosition);
    }

    private void sendEventForZoomOutEndRect(WrapperView listItemView, int itemPosition, int rowPosition) {
        // If the view is null or the item id is not in the row, the rectangle stays unset but is
        // still posted.
        Rect itemViewRect = new Rect();
        if (listItemView != null) {
            long localMediaItemId = adapter.getLocalMediaItemIdFrom(itemPosition);
            // A bad row index logs an error and returns without posting any event.
            if (rowPosition < 0 || rowPosition >= adapter.getCount()) {
                TossLog.e(TAG, "wrong rowPosition : " + rowPosition);
                return;
            }
            TossTimeLineRowItem rowItem = adapter.getItem(rowPosition);
            List<LocalMediaItem> localMediaItemList = rowItem.getItems();
            // The view holder sits on the wrapped row view, not on the WrapperView that carries
            // the header.
            TimeLineRowItemViewHolder viewHolder = (TimeLineRowItemViewHolder) listItemView.getItem().getTag();
            int itemCount = rowItem.getItemCount();
            // The index of the matching id in the row's item list is also the index of its cell in
            // the row layout.
            for (int i = 0; i < itemCount; i++) {
                if (localMediaItemId == localMediaItemList.get(i).getId()) {
                    Point globalOffset = new Point();
                    ImageView imageView = viewHolder.tossTimeLineRowLayout.getItemAt(i).getImageView();
                    imageView.getGlobalVisibleRect(itemViewRect, globalOffset);

                    // When the image is cut off above the window, the offset is negative. The top
                    // is moved there so the rectangle keeps the image's full height. For example,
                    // offset -40 with height 300 gives top -40 and bottom 260.
                    if (globalOffset.y < 0) {
                        itemViewRect.top = globalOffset.y;
                    }
                    itemViewRect.bottom = itemViewRect.top + imageView.getHeight();
                    break;
                }
            }
        }

        // Caller id 1 matches the filter in processDetailViewEvent.
        DetailViewEvent event = new DetailViewEvent(1, DetailViewEvent.EventType.ZOOM_OUT_END_RECT, itemViewRect);
        EventBusProvider.getInstance().post(event);
    }

    private void startCamera() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                // A target file is made only when some activity can take pictures. The field keeps
                // it for onActivityResult.
                cameraFileUri = TossCameraUtils.createTargetUri();
                if (cameraFileUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                    takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            TossLog.e(TAG, "start camera error", e);
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1001 is matched in onActivityResult to continue sharing after login.
        startActivityForResult(intent, 1001);
        getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    private void startShareActivity(ArrayList<TossMediaItem> localMediaItemList) {
        // The share screen gets the share mode and a title hint made from the selected items.
        ShareTitleHintMaker hintMaker = new ShareTitleHintMaker();
        String hint = hintMaker.createHint(localMediaItemList);
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("share_mode", ShareMode.SHARE);
        intent.putExtra("share_hint_text", hint);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, SHARE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful share leaves share mode. A cancelled share keeps the selection.
        if (requestCode == SHARE_REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            changeViewMode(ViewMode.VIEW);
        } else if (requestCode == 1001) {
            if (StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
                ArrayList<TossMediaItem> mediaItems = adapter.findCheckedItems();
                if (!CollectionUtils.isEmpty(mediaItems)) {
                    startShareActivity(mediaItems);
                }
            }
        } else if (requestCode == CAMERA_REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            // A successful shot without a remembered file is only logged.
            if (cameraFileUri == null) {
                TossLog.e(TAG, "camera file uri is null");
            } else {
                // Scanning adds the new photo to the media store before the manager refreshes.
                MediaScannerConnection.scanFile(getActivity(), new String[] { cameraFileUri.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
                        localMediaItemManager.refresh();
                        final List<LocalMediaItem> items = localMediaItemManager.getItems();
                        // changeData touches views, so it is posted to the main thread from the
                        // scan callback.
                        new MainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                changeData(items);
                            }
                        });
                    }
                });
            }

        }
    }

    private void showScrollAccelerator() {
        // Never shown in share mode.
        if(!ViewMode.isShareMode()) {
            // Removes any pending hide and cancels both running fades, so the fade-in is not
            // fought by an older animation.
            hideAcceleratorHandler.removeCallbacksAndMessages(null);
            if (showAcceleratorAnimator != null) {
                showAcceleratorAnimator.cancel();
            }
            if (hideAcceleratorAnimator != null) {
                hideAcceleratorAnimator.cancel();
            }

            TossLog.d(TAG, "show ScrollAccelerator");
            // Fades to 0.6 alpha, not fully opaque.
            Animator showAnimator = ObjectAnimator.ofFloat(scrollAccelerator, View.ALPHA, 0.6f);
            showAnimator.setDuration(getActivity().getResources().getInteger(android.R.integer.config_mediumAnimTime));
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    changeViewPaging(false);
                    hideTab();
                    scrollAccelerator.setVisibility(View.VISIBLE);
                    pullToRefreshScrollListener.setEnabled(false);
                }
            });
            showAnimator.start();
            showAcceleratorAnimator = showAnimator;
        }
    }

    public void hideScrollAccelerator() {
        // Non-forced, so the fade runs and blocks further hides until it ends.
        hideScrollAccelerator(false);
    }

    public void hideScrollAccelerator(boolean isForced) {

        // check already hiding or share mode
        if (hideAcceleratorAnimator != null || ViewMode.isShareMode()){
            TossLog.d(TAG, "cancel hide ScrollAccelerator: " + isForced);
            return;
        }
        TossLog.d(TAG, "hide ScrollAccelerator: " + isForced);

        // Fades from the current alpha to fully transparent.
        Animator hideAnimator = ObjectAnimator.ofFloat(scrollAccelerator, View.ALPHA, 0.0f);
        hideAnimator.setDuration(getActivity().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        hideAnimator.addListener(
        new AnimatorListenerAdapter() {
            // Each fade has its own flag. Cancellation is followed by the end callback, so the
            // flag tells a cancelled fade from a finished one.
            private boolean isCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                isCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade cancelled by showScrollAccelerator keeps the accelerator visible and the
                // tab bar hidden.
                if (isCanceled) {
                    hideTab();
                    scrollAccelerator.setVisibility(View.VISIBLE);
                    isCanceled = false;
                } else {
                    // A completed fade undoes everything the fade-in did and hides the activity's
                    // top indicator.
                    pullToRefreshScrollListener.setEnabled(true);
                    scrollAccelerator.setVisibility(View.GONE);
                    showTabWithAnimation();
                    changeViewPaging(true);
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null) {
                        activity.hideTopIndicator(true);
                    }
                }

                // Reset either way so the next hide may start.
                hideAcceleratorAnimator = null;
            }
        });
        hideAnimator.start();
        // A forced hide jumps to the final state at once. The field is not set, so it never blocks
        // later hides, but a fade already running still blocks it.
        if (isForced) {
            hideAnimator.end();
        } else {
            hideAcceleratorAnimator = hideAnimator;
        }
    }

    private void hideTab() {
        // Guarded because it runs from animation callbacks after the fragment may be detached.
        if (!isDetached() && getActivity() != null) {
            // Slides the bar up by its own height. At the start it is set GONE and the adapter
            // hides section headers.
            tossGnb.animate().translationY(-tossGnb.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tossGnb.setVisibility(View.GONE);
                    adapter.hideSection();
                }
            });
        }
    }

    private void showTabWithAnimation() {
        if (!isDetached() && getActivity() != null) {
            // Slides the bar back to 0 and, as it starts, makes it visible and animates the
            // sections back in.
            tossGnb.animate().translationY(0).setDuration(SECTION_ANIMATION_DURATION_IN_MS).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            tossGnb.setVisibility(View.VISIBLE);
                            animateSection();
                        }
                    });
        }
    }

    private void animateSection() {
        // Records each visible row's bottom, keyed by adapter position, before the headers come
        // back.
        final HashMap<Integer, Integer> listViewItemBottom = new HashMap<>();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int childCount = listView.getListChildCount();
        for (int i = 0; i < childCount; i++) {
            WrapperView child = (WrapperView) listView.getListChildAt(i);
            int position = firstVisiblePosition + i;
            listViewItemBottom.put(position, child.getBottom());
        }
        // The pre-draw listener runs after showSection relayouts the list but before that frame is
        // drawn, so rows can be moved back to their old places first.
        final ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so it runs for only one frame.
                viewTreeObserver.removeOnPreDrawListener(this);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int childCount = listView.getListChildCount();
                // The whole list starts shifted up by the tab bar height and slides down with the
                // tab bar.
                listView.setTranslationY(-tossGnb.getHeight());
                listView.animate().translationY(0).setDuration(SECTION_ANIMATION_DURATION_IN_MS);
                for (int i = 0; i < childCount; i++) {
                    WrapperView child = (WrapperView) listView.getListChildAt(i);
                    int position = firstVisiblePosition + i;
                    Integer preBottom = listViewItemBottom.get(position);
                    // A row with no recorded bottom ends the loop and returns false, which skips
                    // this frame's draw; later rows are not animated.
                    if (preBottom == null) {
                        return false;
                    }
                    // For example, a bottom that moved from 400 to 460 gives delta 60. The row
                    // starts at -60 and slides to 0, so it glides from its old place.
                    int delta = child.getBottom() - preBottom;
                    if (delta != 0) {
                        child.setTranslationY(-delta);
                        child.animate().translationY(0).setDuration(SECTION_ANIMATION_DURATION_IN_MS);
                        // Only a row that moved and has a header grows that header from zero
                        // height and alpha.
                        if (child.hasHeader()) {
                            View sectionView = child.getHeader();
                            sectionView.setScaleY(0);
                            sectionView.setAlpha(0);
                            sectionView.animate().scaleY(1).alpha(1).setDuration(SECTION_ANIMATION_DURATION_IN_MS);
                        }
                    }
                }
                return true;
            }
        });
        // Called after the listener is registered, so the relayout it causes is caught.
        adapter.showSection();
    }

    private class PullToRefreshTask extends AsyncTask<Void, Void, List<LocalMediaItem>> {
        private LocalMediaItemManager localMediaItemManager;
        private long startTime;

        private PullToRefreshTask() {
            // The manager is fetched when the task is created, on the thread that creates it.
            localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
        }

        @Override protected void onPreExecute() {
            // Starting time in nanoseconds, used to keep the spinner up for a minimum time.
            startTime = System.nanoTime();
        }

        @Override protected List<LocalMediaItem> doInBackground(Void... params) {
            // Refreshing runs on the background thread. The resulting list is handed to
            // onPostExecute.
            localMediaItemManager.refresh();
            return localMediaItemManager.getItems();
        }

        @Override protected void onPostExecute(List<LocalMediaItem> result) {
            changeData(result);

            // Nanoseconds divided twice by 1000 give milliseconds.
            long elapsedTime = ((System.nanoTime() - startTime) / 1000) / 1000;
            // Keeps the spinner up for at least 2000 ms. For example, a 600 ms refresh hides it
            // after 1400 ms more, and a 2500 ms refresh hides it at once.
            long remainAnimationTime =  2000 - elapsedTime;
            if(remainAnimationTime > 0) {
                // The data is already shown; only the spinner waits for the remaining time.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, remainAnimationTime);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
