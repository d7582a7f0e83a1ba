/*
 * Shows the signed-in user's shared albums as a paged, swipeable list with pull-to-refresh and a
 * load-more footer, and switches to an empty view with a login button when NeoIdSdkManager reports
 * no valid token. Every load goes through requestMytossDataTask: it fetches one page of
 * PAGING_ROW_COUNT rows off the main thread into its own list, then onPostExecute replaces or
 * extends myTossRowItemList, which the adapter displays. The scroll listener compares
 * totalAlbumCount with the loaded row count to decide when to ask for the next page, and
 * moreDataLockFlag keeps one such request in flight at a time. Bus subscribers react to network
 * changes, server errors and UI events, and the login screen's result triggers a reload.
 */
package com.linecorp.toss.ui.mytoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.TossNetworkStatus;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossServiceNotAvailableResponse;
import com.linecorp.toss.core.api.TossShareAlbumListResponse;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.ui.CircularPagerFragment;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.ServerMaintenanceActivity;
import com.linecorp.toss.ui.activity.SettingActivity;
import com.linecorp.toss.ui.common.PullToRefreshScrollListener;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.TossSwipeRefreshLayout;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.android.MainThreadExecutor;

public class MyTossFragment extends CircularPagerFragment {

    /**
     * Tag passed to TossLog by the background task's error paths.
     */
    private static final String TAG = MyTossFragment.class.getSimpleName();

    /**
     * Page size for every album request, and the threshold below which the footer never shows:
     * with 20 or fewer albums in total there is no second page.
     */
    private static final int PAGING_ROW_COUNT = 20;

    private TossSwipeRefreshLayout swipeRefreshLayout;
    private ListView internalListview;

    private LinearLayout loginBtn;
    private LinearLayout emptyView;

    private TextView userNameTextView;
    private String defaultUserName;
    private ImageView profileImageView;

    private TossHttpsApiClient httpsApiClient;

    private DisplayImageOptions myProfileImageOptions;
    private ImageLoader imageLoader;

    private MyTossListAdapter adapter;
    /**
     * Shared with the adapter, so rows shown are exactly this list; the task changes it only in
     * onPostExecute, on the main thread, and then notifies the adapter.
     */
    private List<MyTossRowItem> myTossRowItemList;

    /**
     * Last state reported by onScrollStateChanged; onScroll only starts a load-more request while
     * this is not SCROLL_STATE_IDLE.
     */
    private int currentScrollState;

    private MyTossListViewManager myTossListViewManager;

    /**
     * Total album count reported by the server, set by each successful response; equal to the list
     * size once every page is loaded, e.g. 45 albums load as pages of 20, 20 and 5.
     */
    private int totalAlbumCount = 0;

    private RelativeLayout moreDataLayout;
    private ProgressBar moreDataLayoutProgressBar;
    /**
     * Set when a MORE request starts and cleared when its result is applied; while set, onScroll
     * only keeps the footer spinner visible instead of issuing another request.
     */
    private boolean moreDataLockFlag;

    private LayoutInflater inflater;

    // network status
    private LinearLayout noInternetConnection;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mytoss, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before initView, because the adapter built there wraps myTossRowItemList,
        // which init creates.
        init();
        initView();

        displayUserInfo();

        // First page, starting at row 0; INIT ignores the start index anyway.
        new requestMytossDataTask(0, RequestType.INIT).execute();
    }

    private void init() {
        httpsApiClient = TossApplication.getInstance().getApiClient();

        myProfileImageOptions = createProfileImageOptions();
        imageLoader = ImageLoader.getInstance();

        myTossRowItemList = new ArrayList<>();

        defaultUserName = getResources().getString(R.string.mytoss_default_username);
    }

    private void initView() {

        loginBtn = (LinearLayout) getView().findViewById(R.id.mytoss_login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden so a second tap cannot start another login; onActivityResult shows it
                // again when login does not return RESULT_OK.
                loginBtn.setVisibility(View.INVISIBLE);
                startLoginActivity();
            }
        });
        noInternetConnection = (LinearLayout) getView().findViewById(R.id.no_connection_layout);
        noInternetConnection.setVisibility(View.GONE);

        swipeRefreshLayout = (TossSwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.toss_color, R.color.my_toss_color, R.color.toss_color, R.color.my_toss_color);

        emptyView = (LinearLayout) getView().findViewById(R.id.mytoss_empty);

        internalListview = (ListView) getView().findViewById(R.id.mytoss_list);
        internalListview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Any touch on the list closes swiped-open rows; returning false lets the list
                // still handle the touch normally.
                myTossListViewManager.closeOpenedItems(true);
                return false;
            }
        });

        userNameTextView = (TextView) getView().findViewById(R.id.mytoss_user_name);
        profileImageView = (ImageView) getView().findViewById(R.id.mytoss_user_profile_image);

        // Built before the adapter, which receives it, with the ids of each row's front and back
        // views.
        myTossListViewManager = new MyTossListViewManager(internalListview, R.id.mytoss_frontview, R.id.mytoss_backview);
        adapter = new MyTossListAdapter(getActivity(), myTossRowItemList, myTossListViewManager);

        inflater = LayoutInflater.from(getActivity());
        // The footer is inflated without a parent because addFooterView attaches it later; it
        // holds the load-more spinner.
        moreDataLayout = (RelativeLayout) inflater.inflate(R.layout.mytoss_listview_footer, null);
        moreDataLayoutProgressBar = (ProgressBar) moreDataLayout.findViewById(R.id.mytoss_footer_load_more_progressBar);

        swipeRefreshLayout.setOnRefreshListener(new TossSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                myTossListViewManager.closeOpenedItems(true);

                // Offline, no task is started, so the spinner must be stopped here; online, the
                // task stops it in onPostExecute.
                if (NetworkUtils.isAvailableNetwork(getActivity().getApplicationContext())) {
                    hideNoConnectionBarView();
                    requestTossHistory(0, RequestType.PULL_TO_REFRESH);
                    displayUserInfo();
                } else {
                    showNoConnectionBarView();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The footer is added before setAdapter, which older ListView versions require.
        internalListview.addFooterView(moreDataLayout);
        internalListview.setAdapter(adapter);

        FrameLayout settingButton = (FrameLayout) getView().findViewById(R.id.mytoss_setting_btn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a click event for the settings button before opening the settings screen.
                Ace.client().nClick("mytoss", "myt", "myt.setting", "");

                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.scale_down_and_fadeout);
            }
        });
    }

    /**
     * Fills the header from the user info cached in the application object; the checks skip the
     * update when there is no cached info, the fragment is detached or has no activity, or the
     * views do not exist yet.
     */
    private void displayUserInfo() {

        TossApplication tossApplication = TossApplication.getInstance();

        if (null != tossApplication) {

            TossUserInfoResponse.TossUserInfoItem tossUserInfo = tossApplication.getTossUserInfo();

            if (null != tossUserInfo && null != getActivity() && !isDetached()) {
                // A null nickname falls back to the default name string.
                String nickName = StringUtils.defaultString(tossUserInfo.getNickName(), defaultUserName);
                String photoPath = tossUserInfo.getProfileImage();

                if (null != userNameTextView && null != imageLoader) {
                    userNameTextView.setText(nickName);
                    imageLoader.displayImage(photoPath, profileImageView, myProfileImageOptions);
                }
            }
        }
    }

    /**
     * Shows the footer with its spinner while a page is loading.
     */
    private void showMoreDataLayout() {

        moreDataLayoutProgressBar.setVisibility(View.VISIBLE);
        moreDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the footer and its spinner when no more pages are expected or none is loading.
     */
    private void hideMoreDataLayout() {

        moreDataLayoutProgressBar.setVisibility(View.GONE);
        moreDataLayout.setVisibility(View.GONE);

    }

    @Override
    protected AbsListView.OnScrollListener getExternalScrollListener() {
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                // The branches are checked in order: few albums, a request already running, all
                // albums loaded, and only then the check for reaching the end.
                if (totalAlbumCount <= PAGING_ROW_COUNT) {

                    hideMoreDataLayout();

                } else if (moreDataLockFlag) {

                    showMoreDataLayout();

                } else if (CollectionUtils.isNotEmpty(myTossRowItemList) && totalAlbumCount == myTossRowItemList.size()) {

                    hideMoreDataLayout();

                } else {

                    // The footer counts in totalItemCount, so with no headers, 20 rows plus the
                    // footer give 21, and first 13 with 8 visible gives 21 ≥ 21, meaning the
                    // footer is on screen.
                    final boolean lastItem = (firstVisibleItem + visibleItemCount >= totalItemCount - internalListview.getHeaderViewsCount());

                    // true while the list is being scrolled
                    boolean isIdle = false;
                    if (SCROLL_STATE_IDLE == currentScrollState) {
                        isIdle = false;
                    } else {
                        isIdle = true;
                    }

                    // A load needs both the end of the list and an active scroll, so merely
                    // resting at the bottom never fires a request.
                    if (lastItem && isIdle) {

                        moreDataLockFlag = true;
                        showMoreDataLayout();
                        // The next page starts at the current row count, e.g. after 20 rows it
                        // requests rows from 20.
                        new requestMytossDataTask(myTossRowItemList.size(), RequestType.MORE).execute();

                    }
                }
            }
        };

        // The listener is returned wrapped together with the swipe layout.
        return new PullToRefreshScrollListener(onScrollListener, swipeRefreshLayout);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When signed in and the empty view is still up, the list is brought back and reloaded; if
        // the list is already visible nothing is reloaded here.
        if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {
            if (View.VISIBLE == emptyView.getVisibility()) {
                emptyView.setVisibility(View.GONE);
                loginBtn.setVisibility(View.INVISIBLE);
                internalListview.setVisibility(View.VISIBLE);

                refreshMytoss();
            }

        } else {
            // Signed out: shows the login state, resets the header to defaults and drops loaded
            // rows.
            emptyView.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
            internalListview.setVisibility(View.INVISIBLE);

            profileImageView.setImageResource(R.drawable.frnd_prfl_nopic);
            userNameTextView.setText(defaultUserName);

            myTossRowItemList.clear();
        }

        myTossListViewManager.closeOpenedItems(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter owns this dialog; it is dismissed on pause so it is not left showing.
        AlertDialog noConnectionDialog = adapter.getNoConnectionDialog();
        if (null != noConnectionDialog && noConnectionDialog.isShowing()) {
            noConnectionDialog.dismiss();
        }
    }

    @Override
    protected AbsListView getListView() {
        return internalListview;
    }


    /**
     * Starts one background load; used by pull-to-refresh with start 0.
     */
    private void requestTossHistory(int startNum, RequestType requestType) {
        new requestMytossDataTask(startNum, requestType).execute();
    }

    private DisplayImageOptions createProfileImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // One placeholder covers loading, a missing URI and a failed load; with memory and disk
        // caching off, the profile photo is fetched each time it is shown.
        builder.showImageOnLoading(R.drawable.setting_prfl_nopic).showImageForEmptyUri(R.drawable.setting_prfl_nopic)
                .showImageOnFail(R.drawable.setting_prfl_nopic).cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true);
        return builder.build();
    }

    /**
     * Reloads the first page and the header when signed in, or switches to the logged-out state
     * otherwise; the new mark is hidden in both cases.
     */
    private void refreshMytoss() {
        if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {
            displayUserInfo();
            new requestMytossDataTask(0, RequestType.INIT).execute();
        } else {

            emptyView.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
            internalListview.setVisibility(View.INVISIBLE);

            profileImageView.setImageResource(R.drawable.frnd_prfl_nopic);
            userNameTextView.setText(defaultUserName);

            myTossRowItemList.clear();
        }

        hideNewMark();
    }

    // background network space
    private class requestMytossDataTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Row offset sent for MORE requests; INIT and PULL_TO_REFRESH always request from 0.
         */
        private final int startNum;
        private RequestType requestType;
        /**
         * Filled only in doInBackground and read only in onPostExecute, which runs after it, so
         * the shared list is never touched off the main thread.
         */
        private List<MyTossRowItem> myTossRowItemListTemp;

        private requestMytossDataTask(final int startNum, final RequestType requestType) {
            super();
            this.startNum = startNum;
            this.requestType = requestType;

            this.myTossRowItemListTemp = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Without a valid token no request is made and the temporary list stays empty.
                if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {
                    TossShareAlbumListResponse tossShareAlbumListResponse = null;

                    if (requestType == RequestType.INIT || requestType == RequestType.PULL_TO_REFRESH) {
                        tossShareAlbumListResponse = httpsApiClient.requestSyncShareAlbumList(0, PAGING_ROW_COUNT);
                    } else {
                        tossShareAlbumListResponse = httpsApiClient.requestSyncShareAlbumList(startNum, PAGING_ROW_COUNT);
                    }

                    if (null != tossShareAlbumListResponse) {

                        TossShareAlbumListResponse.TossShareAlbumItem tossShareAlbumItem = tossShareAlbumListResponse.getResult();

                        if (tossShareAlbumItem != null) {

                            // Stored even when the page is empty, so the scroll checks see the
                            // latest total.
                            totalAlbumCount = tossShareAlbumItem.getTotalCnt();

                            if (!CollectionUtils.isEmpty(tossShareAlbumItem.getList())) {

                                List<TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem> tossShareAlbumListItemList = tossShareAlbumItem.getList();

                                for (TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem : tossShareAlbumListItemList) {
                                    MyTossRowItem myTossRowItem = new MyTossRowItem(albumItem);
                                    myTossRowItemListTemp.add(myTossRowItem);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TossLog.e(TAG, "requestMytossDataTask error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            super.onPostExecute(param);

            // Stops the pull-to-refresh spinner for every request type, including INIT and MORE.
            swipeRefreshLayout.setRefreshing(false);

            if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {

                // A successful load while the empty view is up brings the list back and hides the
                // login button.
                if (View.VISIBLE == emptyView.getVisibility()) {
                    emptyView.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.INVISIBLE);
                    internalListview.setVisibility(View.VISIBLE);
                }

                try {
                    // A manual refresh hides the new mark on the host activity.
                    if (requestType == RequestType.PULL_TO_REFRESH) {
                        hideNewMark();
                    }

                    if (CollectionUtils.isNotEmpty(myTossRowItemListTemp)) {
                        if (requestType == RequestType.INIT || requestType == RequestType.PULL_TO_REFRESH) {
                            // List.equals compares element by element, so an unchanged first page
                            // leaves the list and adapter alone; a changed one replaces the rows
                            // and invalidates the adapter.
                            if (!myTossRowItemList.equals(myTossRowItemListTemp)) {
                                myTossRowItemList.clear();
                                myTossRowItemList.addAll(myTossRowItemListTemp);
                                adapter.notifyDataSetInvalidated();
                            }
                        } else {
                            // MORE pages are appended after the rows already shown.
                            myTossRowItemList.addAll(myTossRowItemListTemp);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // The empty view depends on the combined list, not on this page, so an empty
                    // MORE page keeps existing rows visible.
                    if (CollectionUtils.isEmpty(myTossRowItemList)) {
                        emptyView.setVisibility(View.VISIBLE);
                        internalListview.setVisibility(View.INVISIBLE);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                        internalListview.setVisibility(View.VISIBLE);
                    }

                    hideMoreDataLayout();
                    // Clearing the lock lets the next scroll to the end request another page.
                    moreDataLockFlag = false;
                } catch (Exception e) {
                    TossLog.d(TAG, e.getMessage());
                }

            } else {
                // The token became invalid during the request, so the screen falls back to the
                // logged-out state.
                emptyView.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.VISIBLE);
                internalListview.setVisibility(View.INVISIBLE);

                profileImageView.setImageResource(R.drawable.frnd_prfl_nopic);
                userNameTextView.setText(defaultUserName);

                myTossRowItemList.clear();
            }
        }
    }

    /**
     * Kind of load, which decides the requested offset and whether the result replaces or extends
     * the list.
     */
    public enum RequestType {

        /**
         * Each constant carries a fixed number, returned by getType.
         */
        INIT(0), PULL_TO_REFRESH(1), MORE(2);

        private int type;

        RequestType(final int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Casts the host to MainActivity, so this fragment must live in that activity; skipped when
     * detached.
     */
    private void hideNewMark() {
        FragmentActivity activity = getActivity();
        if (null != activity && isAdded()) {
            ((MainActivity) getActivity()).hideNewMark();
        }
    }

    /*
     * network error message
     */
    private void hideNoConnectionBarView() {
        noInternetConnection.setVisibility(View.GONE);
    }

    private void showNoConnectionBarView() {
        noInternetConnection.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the event bus on each network status change; regaining the network refreshes only
     * the header, not the list.
     */
    @Subscribe
    public void listenNetworkStatusChange(final TossNetworkStatus status) {

        if (TossNetworkStatus.AVAILABLE == status) {
            hideNoConnectionBarView();
            displayUserInfo();
        } else {
            showNoConnectionBarView();
        }
    }

    /**
     * server auth check error
     */
    @Subscribe
    public void tossServerError(final ServerErrorUtil.ServerErrorInfo serverErrorInfo) {
        // Only these four request ids react; an authentication failure on any of them switches to
        // the login view.
        switch (serverErrorInfo.getId()) {
            case DELETE_HISTORY:
            case SHARE_CANCEL:
            case SHARE_ALBUM_LIST:
            case SHARE_ALBUM_GET_FILE_LIST:
                if (serverErrorInfo.getErrorType() == ServerErrorUtil.TossServerErrorType.AUTHENTICATION_FAIL) {

                    // The view changes are run on the main thread through MainThreadExecutor,
                    // whatever thread delivered the event.
                    new MainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            emptyView.setVisibility(View.VISIBLE);
                            loginBtn.setVisibility(View.VISIBLE);
                            internalListview.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void startSubActivity(final UIEvent uiEvent) {
        switch (uiEvent.getEventType()) {

            case MYTOSS_REFRESH:
                refreshMytoss();
                break;

            case UPDATE_PROFILE:
                displayUserInfo();
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void showEmptyView(final UIEvent uiEvent) {
        // Hides the list in favour of the empty view without touching the rows or the login
        // button.
        if (UIEvent.EventType.MYTOSS_EMPTY_VIEW == uiEvent.getEventType()) {
            emptyView.setVisibility(View.VISIBLE);
            internalListview.setVisibility(View.INVISIBLE);
        }
    }


    @Subscribe
    public void checkServiceNotAvailable(final ServerErrorUtil.ServerErrorInfo serviceErrorInfo) {

        if (ServerErrorUtil.TossServerErrorType.SERVICE_NOT_AVAILABLE == serviceErrorInfo.getErrorType()) {

            TossServiceNotAvailableResponse tossServiceNotAvailableResponse = (TossServiceNotAvailableResponse) serviceErrorInfo.getData();
            TossServiceNotAvailableResponse.TossServiceNotAvailableItem item = tossServiceNotAvailableResponse.getResult();

            Intent intent = new Intent(getActivity(), ServerMaintenanceActivity.class);
            // Title, message, start and end time of the outage are passed to the maintenance
            // screen under these keys.
            intent.putExtra("server_maintenance_activity_intent_data_title", item.getTitle());
            intent.putExtra("server_maintenance_activity_intent_data_message", item.getMessage());
            intent.putExtra("server_maintenance_activity_intent_data_start_time", item.getStartYmdt());
            intent.putExtra("server_maintenance_activity_intent_data_end_time", item.getEndYmdt());
            // CLEAR_TOP with SINGLE_TOP reuses an existing maintenance screen instead of stacking
            // a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
    }


    /**
     * Login
     */
    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1001 is the one onActivityResult matches to handle the login result.
        startActivityForResult(intent, 1001);
        getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the data is reloaded only when the SDK now holds a non-empty token.
                if (StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
                    refreshMytoss();
                }
            } else {
                // Any other result restores the login button hidden when it was tapped.
                loginBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
