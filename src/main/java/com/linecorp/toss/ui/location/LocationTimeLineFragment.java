/*
 * Shows the media of one location cluster as a sticky-header list and manages a share mode for it.
 * The cluster is read from LocationClusteredItemHolder at creation and kept across view
 * recreation, and the navigation title is filled by reverse geocoding on a single background
 * thread whose results are posted to the main thread. Selection events from the bus switch the
 * global ViewMode to SHARE and slide in a share bar. The close button, a back press, or a finished
 * share switch back to VIEW and clear CheckedItemManager. Sharing checks the video size limit and
 * login state, and goes through the login screen first when no token is present. DetailViewEvent
 * CURRENT_POSITION requests are answered by scrolling the matching row into view and posting the
 * thumbnail's screen rectangle back as ZOOM_OUT_END_RECT.
 */
package com.linecorp.toss.ui.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.geocoding.ReverseGeocoder;
import com.linecorp.toss.core.geocoding.ReverseGeocodingResult;
import com.linecorp.toss.core.geocoding.TossAddress;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.VideoFileUtils;
import com.linecorp.toss.ui.BackPressAware;
import com.linecorp.toss.ui.BaseFragment;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.LocationTimeViewEvent;
import com.linecorp.toss.ui.TossTimeLineRowItem;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TimeLineRowItemViewHolder;
import com.linecorp.toss.ui.detail.DetailViewEvent;
import com.linecorp.toss.ui.share.ShareMode;
import com.linecorp.toss.ui.share.ShareTitleHintMaker;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

import retrofit.android.MainThreadExecutor;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class LocationTimeLineFragment extends BaseFragment implements BackPressAware {
    private static final String TAG = LocationTimeLineFragment.class.getSimpleName();

    /**
     * Request code passed to ShareActivity; only a RESULT_OK returned under this code switches the
     * list back to VIEW mode.
     */
    private static final int SHARE_REQUEST_CODE = 20002;

    /**
     * Applied to every newly stuck header in bindEvent, making it 96% opaque.
     */
    private static final float STICKY_HEADER_ALPHA = 0.96f;
    /**
     * Milliseconds for the share bar slide animation in changeViewMode, used both when showing and
     * when hiding it.
     */
    private static final long TIME_LINE_SHARE_BAR_DURATION = 250L;

    private LocationTimeLineAdapter adapter;

    private StickyListHeadersListView listView;

    private ReverseGeocoder reverseGeocoder;
    /**
     * Single thread, so geocoding lookups run one at a time; onDestroyView shuts it down and
     * onViewCreated replaces it.
     */
    private ExecutorService threadPool;

    /**
     * Read once in onCreate, so a recreated view of this retained instance shows the same cluster;
     * its cached display address lets later views skip the lookup.
     */
    private LocationClusteredItem locationClusteredItem;

    private View navigationView;
    private TextView locationText;

    private View shareBarView;
    private TextView shareSelectedTextView;

    private View shareCloseImage;

    /**
     * Zoom level from the arguments that picks how coarse the displayed address is; stays 0 when
     * the fragment has no arguments.
     */
    private float googleZoomLevel;

    /**
     * The zoom is stored under "TOSS_ZOOM" and read back by initFromArguments during
     * onActivityCreated.
     */
    public static LocationTimeLineFragment newInstance(float googleZoomLevel) {
        LocationTimeLineFragment fragment = new LocationTimeLineFragment();
        Bundle args = new Bundle();
        args.putFloat("TOSS_ZOOM", googleZoomLevel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.reverseGeocoder = new ReverseGeocoder(getActivity());
        this.threadPool = Executors.newSingleThreadExecutor();

        // Taken from a static holder instead of the arguments, so the holder must be filled before
        // this fragment is created.
        this.locationClusteredItem = LocationClusteredItemHolder.getData();

        this.adapter = new LocationTimeLineAdapter(getActivity(), this);

        // The instance is retained across configuration changes, so onCreate is not run again
        // then; onViewCreated replaces the executor if the previous view shut it down.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TossLog.d(TAG, "onCreateView: " + savedInstanceState);

        return inflater.inflate(R.layout.fragment_location_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // shutdownNow in the previous onDestroyView leaves the executor unusable, and submitting
        // to it would throw RejectedExecutionException, so reverseGeocoding needs a fresh one.
        if (threadPool.isShutdown()) {
            threadPool = Executors.newSingleThreadExecutor();
        }

        listView = (StickyListHeadersListView) view.findViewById(android.R.id.list);

        navigationView = view.findViewById(R.id.location_timeline_navigation);
        locationText = (TextView) navigationView.findViewById(R.id.location_timeline_navigation_title);

        shareBarView = view.findViewById(R.id.share_bar_layout);
        shareSelectedTextView = (TextView) shareBarView.findViewById(R.id.share_selected_item_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TossLog.d(TAG, "onActivityCreated: " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        // Starts every view in VIEW mode, so a share mode left over in the global state does not
        // carry into this screen.
        ViewMode.changeCurrentMode(ViewMode.VIEW);
        this.initFromArguments();

        // The share bar starts shifted up by the navigation bar height, out of sight;
        // changeViewMode later moves it to 0 to show it or to minus its own height to hide it.
        shareBarView.setTranslationY(-getResources().getDimension(R.dimen.common_navigation_height));
        // more friction and less fling velocity for the list
        listView.getWrappedList().setFriction(ViewConfiguration.getScrollFriction() * 1.5f);
        // Fling velocities are scaled to three quarters, on top of the 1.5 times friction set
        // above.
        listView.getWrappedList().setVelocityScale(0.75f);
        listView.setAdapter(adapter);
        // Listeners are bound only after the views are found in onViewCreated and the adapter is
        // attached.
        bindEvent();

        adapter.changeData(locationClusteredItem);

        // Runs last, after the title view exists and a usable executor is in place.
        reverseGeocoding();
    }

    /**
     * In share mode the press is used to leave share mode and clear every check, and false is
     * returned; in view mode true is returned.
     */
    @Override
    public boolean allowBackPressed() {
        if (ViewMode.isShareMode()) {
            CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
            changeViewMode(ViewMode.VIEW);
            return false;
        }
        return true;
    }

    private void initFromArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // zoom
        googleZoomLevel = arguments.getFloat("TOSS_ZOOM");
    }

    @Override
    public void onDestroyView() {
        // Interrupts a running lookup and drops queued ones; the checks are cleared so a selection
        // does not outlive the view.
        threadPool.shutdownNow();
        CheckedItemManager.getInstance().uncheckAllSectionsAndItems();

        super.onDestroyView();
    }

    /**
     * Three cases end here without background work: no cluster, an address already cached on the
     * cluster, and a cluster without location info. Only the remaining case submits a lookup.
     */
    private void reverseGeocoding() {

        if (locationClusteredItem == null) {
            return;
        }

        if (locationClusteredItem.isReverseGeocoded()) {
            locationText.setText(locationClusteredItem.getDisplayAddress());
            return;
        }

        if (locationClusteredItem.hasLocationInfo() == false) {
            locationText.setText(R.string.no_location_info);
            return;
        }

        // This placeholder stays until the task posts either an address or unknown_location.
        locationText.setText(R.string.error_loading);
        Callable<Void> addressLoader = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on the executor thread, so the blocking lookup stays off the main thread.
                ReverseGeocodingResult result = reverseGeocoder.reverseGeocoding(locationClusteredItem.getRepresentLatLng());

                // Used whenever the lookup fails or yields an empty address for the chosen scale.
                String location = getString(R.string.unknown_location);
                if (result.isSuccess() == true) {
                    TossAddress tossAddress = result.getTossAddress();
                    String displayAddress = createDisplayAddress(tossAddress);

                    // 주소 검색에 성공했을 경우
                    if (StringUtils.isNotEmpty(displayAddress) == true) {
                        final String address = displayAddress;
                        // The cache is written on the main thread, the same thread on which
                        // reverseGeocoding and createHintMessage read it.
                        new MainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                locationClusteredItem.setDisplayAddress(address);
                                locationClusteredItem.setReverseGeocoded(true);
                            }
                        });
                        location = displayAddress;
                    }
                }

                // 뷰에 설정하기 위해 메인 쓰레드에서 실행
                displayLocation(location);
                return null;
            }

            // Picks the finest scale whose zoom threshold the level reaches, assuming thresholds
            // fall from TOWN to CITY to STATE. Given thresholds TOWN 14, CITY 10 and STATE 6, zoom
            // 12 fails the first test and passes 10 <= 12 < 14, giving CITY, while zoom 3 matches
            // no range and gives COUNTRY.
            private String createDisplayAddress(TossAddress tossAddress) {
                TossScale scale;
                float townScale = TossScale.TOWN.getGoogleZoomLevel();
                float cityScale = TossScale.CITY.getGoogleZoomLevel();
                float stateScale = TossScale.STATE.getGoogleZoomLevel();

                if (townScale <= googleZoomLevel) {
                    scale = TossScale.TOWN;
                } else if (cityScale <= googleZoomLevel && googleZoomLevel < townScale) {
                    scale = TossScale.CITY;
                } else if (stateScale <= googleZoomLevel && googleZoomLevel < cityScale) {
                    scale = TossScale.STATE;
                } else{
                    scale = TossScale.COUNTRY;
                }

                return scale.createDisplayAddress(tossAddress);
            }

            // Views may only be changed on the main thread, so the text is posted there rather
            // than set from the executor thread.
            private void displayLocation(final String location) {
                Executor mainThreadExecutor = new MainThreadExecutor();
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        locationText.setText(location);
                    }
                });
            }
        };
        threadPool.submit(addressLoader);
    }

    private void bindEvent() {
        // Fires each time a different header becomes the stuck one, so every header gets the alpha
        // when it sticks.
        listView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
            @Override
            public void onStickyHeaderChanged(StickyListHeadersListView parent, View header, int itemPosition, long headerId) {
                // 아랫 쪽 view의 contents가 비치도록 alpha를 1 보다 작게 설정
                header.setAlpha(STICKY_HEADER_ALPHA);
            }
        });

        // NAVI: 뒤로 가기 버튼
        View backView = navigationView.findViewById(R.id.location_timeline_navigation_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("location", "loc*a", "loc*a.dback", "");
                // Finishing the host activity closes this screen, not just the fragment.
                getActivity().finish();
            }
        });

        // Share Bar: 알림창 '닫기' 버튼
        shareCloseImage = shareBarView.findViewById(R.id.share_close_image);
        shareCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does the same as a back press in share mode: clear all checks, then leave share
                // mode.
                Ace.client().nClick("location", "loc*a", "loc*a.dclose", "");
                CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
                changeViewMode(ViewMode.VIEW);
            }
        });

        // Share Bar: 공유 버튼
        shareBarView.findViewById(R.id.share_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ace.client().nClick("location", "loc*a", "loc*a.dshare", "");
                // The adapter collects the items currently checked for sharing.
                ArrayList<TossMediaItem> tossMediaItems = adapter.findCheckedItems();

                TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
                // 공유할 동영상 용량이 제한을 넘으면 오류창을 띄움
                boolean capacity = VideoFileUtils.isShareAvailableCapacity(tossMediaItems , tossConfig.getVideoMaxSize());

                // When the limit is exceeded only the dialog appears and nothing is shared;
                // because the dialog is not cancelable, only OK closes it.
                if(capacity == false){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.error_size_limit))
                            .setMessage(getString(R.string.error_size_limit_description))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton){
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog dialog = builder.create(); // 선언한 builder으로 부터 Dialog 객체 생성
                    dialog.show(); // Dialog 보여주기

                } else if (CollectionUtils.isEmpty(tossMediaItems) == false) {

                    // An empty selection does nothing. Without a valid token the login screen
                    // opens first, and onActivityResult resumes the share once a token exists.
                    if (NeoIdSdkManager.getState() == NeoIdTokenState.OK) {
                        startShareActivity(tossMediaItems);
                    } else {
                        startLoginActivity();
                    }
                }
            }
        });
    }

    /**
     * Request code 1001 is matched in onActivityResult; the transition override gives the login
     * screen its own enter and exit animations.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1001);
        getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    /**
     * The share hint and the mode travel as extras, and the result comes back under
     * SHARE_REQUEST_CODE.
     */
    private void startShareActivity(ArrayList<TossMediaItem> localMediaItemList) {
        String hint = createHintMessage(localMediaItemList);

        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("share_mode", ShareMode.SHARE);
        intent.putExtra("share_hint_text", hint);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SHARE_REQUEST_CODE);
    }

    /**
     * Appends the cached cluster address to the hint built from the items, so hint H with address
     * A becomes "H, A". While a lookup is still pending, no address is cached and the hint is left
     * unchanged.
     */
    private String createHintMessage(ArrayList<TossMediaItem> localMediaItemList) {
        ShareTitleHintMaker hintMaker = new ShareTitleHintMaker();
        String hint = hintMaker.createHint(localMediaItemList);

        String location = null;
        if (locationClusteredItem.isReverseGeocoded()) {
            location = locationClusteredItem.getDisplayAddress();
        }
        if (StringUtils.isNotEmpty(location)) {
            hint += ", " + location;
        }

        return hint;
    }

    /**
     * The adapter is notified after the global mode changes so that every row rebinds under the
     * new mode.
     */
    private void changeViewMode(ViewMode mode) {
        ViewMode.changeCurrentMode(mode);

        adapter.notifyDataSetChanged();

        if (ViewMode.isShareMode()) {
            shareBarView.animate().translationY(0).setDuration(TIME_LINE_SHARE_BAR_DURATION);
        } else {
            // Hides the bar by its own measured height, whereas the first hide in
            // onActivityCreated uses the navigation height.
            shareBarView.animate().translationY(-shareBarView.getHeight()).setDuration(TIME_LINE_SHARE_BAR_DURATION);
        }
    }

    /**
     * Removes an item deleted elsewhere, as reported on the event bus.
     */
    @Subscribe
    public void deleteItem(ItemDeleteEvent event) {
        adapter.delete(event.getItem());
    }

    /**
     * The first selection enters share mode, and each selection event refreshes the count label. A
     * count of 3 formats share_count with 3, while a count of 0 shows the plain share label and
     * keeps share mode open.
     */
    @Subscribe
    public void processEvent(LocationTimeViewEvent event) {
        LocationTimeViewEvent.EventType eventType = event.getEventType();

        if (LocationTimeViewEvent.EventType.ITEM_SELECT == eventType) {
            if (ViewMode.isViewMode()) {
                changeViewMode(ViewMode.SHARE);
            }

            // The event data must be an Integer; any other type fails with ClassCastException.
            Integer count = (Integer) event.getData();
            if (count.intValue() > 0) {
                shareSelectedTextView.setText(getString(R.string.share_count, count));
            }
            else {
                shareSelectedTextView.setText(getString(R.string.share));
            }

            adapter.notifyDataSetChanged();
        } else if (LocationTimeViewEvent.EventType.ITEM_UNSELECT == eventType) {
            changeViewMode(ViewMode.VIEW);
        }
    }

    /**
     * Handles only events with caller id 2 and type CURRENT_POSITION, and replies with the same
     * caller id in sendEventForZoomOutEndRect.
     */
    @Subscribe
    public void processDetailViewEvent(DetailViewEvent detailViewEvent) {
        final int callerId = detailViewEvent.getCallerId();
        DetailViewEvent.EventType eventType = detailViewEvent.getEventType();

        if (2 != callerId) {
            TossLog.d(TAG, "do not handle event: callerId = " + callerId);
            return;
        }

        if (DetailViewEvent.EventType.CURRENT_POSITION != eventType) {
            TossLog.d(TAG, "do not handle event: eventType = " + eventType);
            return;
        }

        final int itemPosition = (Integer) detailViewEvent.getData();
        // Converts the item index into a list row index; -1 means the item has no row.
        final int listItemPosition = adapter.getViewPositionFrom(itemPosition);

        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        final int lastVisiblePosition = listView.getLastVisiblePosition();

        // 1. scroll down to end (also when the position is unknown)
        if (listItemPosition > lastVisiblePosition || listItemPosition == -1) {
            final int newListItemPosition = Math.min(lastVisiblePosition + 1, adapter.getCount() - 1);
            listView.setSelection(newListItemPosition);
            // set onGlobalLayout for listView
            ViewTreeObserver vto = listView.getViewTreeObserver();
            // setSelection takes effect at the next layout, so the rectangle is measured in a
            // layout listener that removes itself and runs once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                    // The child index is relative to the first row after scrolling; a null child
                    // leads to an empty rectangle being posted.
                    WrapperView view = (WrapperView) listView.getListChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });
        // 2. scroll up to top
        } else if (listItemPosition < firstVisiblePosition) {
            // Scrolls up one row, clamped at the top: first visible 5 gives 4, and 0 stays 0.
            final int newListItemPosition = Math.max(firstVisiblePosition - 1, 0);
            listView.setSelection(newListItemPosition);
            // set onGlobalLayout for listView
            ViewTreeObserver vto = listView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                    WrapperView view = (WrapperView) listView.getListChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });
        } else {
            // The row is already on screen, so its child index is its offset from the first
            // visible row.
            WrapperView view = (WrapperView) listView.getListChildAt(listItemPosition - firstVisiblePosition);

            // top이 음수이면 item부분이 조금 가려져 있는 경우..
            if (view.getTop() < 0) {
                final int newListItemPosition = firstVisiblePosition;
                // Puts the partly hidden row at the top so the whole row shows before measuring.
                listView.setSelection(newListItemPosition);

                // set onGlobalLayout for listView
                ViewTreeObserver vto = listView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);

                        // Measures the captured view after the layout.
                        sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                    }
                });
            } else {
                sendEventForZoomOutEndRect(view, itemPosition, listItemPosition);
            }
        }
    }

    /**
     * Finds the thumbnail in the row whose id matches the item, then posts its window rectangle.
     * An empty Rect is posted when the view is null or no item in the row matches; an out-of-range
     * row posts nothing.
     */
    private void sendEventForZoomOutEndRect(WrapperView listItemView, int itemPosition, int rowPosition) {
        Rect itemViewRect = new Rect();

        if (listItemView != null) {
            long localMediaItemId = adapter.getLocalMediaItemIdFrom(itemPosition);

            if (rowPosition < 0 || rowPosition >= adapter.getCount()) {
                TossLog.e(TAG, "wrong rowPosition : " + rowPosition);
                return;
            }
            TossTimeLineRowItem rowItem = adapter.getItem(rowPosition);
            List<LocalMediaItem> localMediaItemList = rowItem.getItems();
            TimeLineRowItemViewHolder viewHolder = (TimeLineRowItemViewHolder) listItemView.getItem().getTag();

            int itemCount = rowItem.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                if (localMediaItemId == localMediaItemList.get(i).getId()) {
                    Point globalOffset = new Point();
                    ImageView imageView = viewHolder.tossTimeLineRowLayout.getItemAt(i).getImageView();
                    // Fills the visible part of the image in window coordinates, and the offset
                    // receives the image's top-left corner.
                    imageView.getGlobalVisibleRect(itemViewRect, globalOffset);

                    // image의 상단이 보이지 않을 경우.
                    if (globalOffset.y < 0) {
                        // A top clipped above the window is restored. With offset y of -40 and
                        // height 200, the rectangle spans -40 to 160 instead of starting at 0.
                        itemViewRect.top = globalOffset.y;
                    }
                    itemViewRect.bottom = itemViewRect.top + imageView.getHeight();
                    break;
                }
            }
        }

        // post event for zoom out rect
        DetailViewEvent event = new DetailViewEvent(2,
                DetailViewEvent.EventType.ZOOM_OUT_END_RECT, itemViewRect);
        EventBusProvider.getInstance().post(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes from the share screen leave share mode and the checks as they were.
        if (requestCode == SHARE_REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            changeViewMode(ViewMode.VIEW);
        } else if (requestCode == 20001) {
            if (Activity.RESULT_OK == resultCode) {
                // detail activity 에서 아이템을 지워 모든 아이템이 없을 경우
                boolean isAllDeleted = data.getBooleanExtra("detail_all_item_deleted", false);
                if (isAllDeleted == true) {
                    // The same result and data are passed up to the host activity before it
                    // finishes.
                    getActivity().setResult(resultCode, data);
                    getActivity().finish();
                }
            }
        } else if (requestCode == 1001) {
            // Success is judged by the presence of a token, not by the result code. The share then
            // resumes with the items still checked, after share mode is left.
            if (StringUtils.isNotEmpty(NeoIdSdkManager.getToken()) == true) {
                ArrayList<TossMediaItem> mediaItems = adapter.findCheckedItems();
                if (CollectionUtils.isEmpty(mediaItems) == false) {
                    changeViewMode(ViewMode.VIEW);
                    startShareActivity(mediaItems);
                }
            }
        }
    }
}
