/*
 * Shows a shared album as a scrolling collage list, lets the user pick items to re-share or save,
 * and pages more items in from the server as the list scrolls. onCreate reads either a launch URI
 * or intent extras, may send the user to login first, then runs displayCollageViewTask. That task
 * fetches album info off the main thread and, on success, fills the header and starts the first
 * page through the CollageViewDataManager singleton. Selection lives in the
 * CollageViewCheckedItemManager singleton, mirrored by the select-all toggle, isLoadMore and
 * totalFileCnt, and the select bar slides over the header and list while selecting.
 */
package com.linecorp.toss.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetInfoResponse;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.filedownload.AutoLoadDataFileDownloadTask;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.collage.CollageViewAdapter;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;
import com.linecorp.toss.ui.collage.CollageViewMode;
import com.linecorp.toss.ui.collage.CollageViewRowItem;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.linecorp.toss.ui.detail.DetailViewEvent;
import com.linecorp.toss.ui.share.ShareMode;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles its own clicks and list scrolls. Both callbacks, the bus handlers and the load listener
 * read and write the selection and paging fields below.
 */
public class CollageViewActivity extends BaseFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private static final String TAG = CollageViewActivity.class.getSimpleName();

    /**
     * Extra keys for entry without a data URI. initIntentData reads the share id, album type and
     * friend-info extras by these names.
     */
    final public static String INTENT_DATA_SHARE_ID = "collage_view_share_id";
    final public static String INTENT_DATA_SHARE_FRIEND_NAME = "share_friend_name";
    final public static String INTENT_DATA_SHARE_FRIEND_COUNT = "share_friend_count";
    final public static String INTENT_DATA_SHARE_ALBUM_TYPE = "share_album_type";
    final public static String INTENT_DATA_SHARE_FRIEND_INFO = "share_album_friend_info";

    /**
     * Query parameter names of the launch URI. A URI switches the activity into the link-entry
     * path, where shareId and urlKey are used to accept the share before album info is fetched.
     */
    public static final String URL_SCHEME_PARAM_SHARE_ID = "shareId";
    public static final String URL_SCHEME_PARAM_URLKEY = "urlKey";
    public static final String URL_SCHEME_PARAM_FROM = "from";

    /**
     * Milliseconds the select bar takes to slide. The header and list animations started alongside
     * it set no duration of their own.
     */
    private static final long COLLAGE_VIEW_SAVE_BAR_DURATION = 250L;
    /**
     * True from onCreate until a page load completes. While it is true, taps on the select layout
     * are ignored, so share or save cannot start before any items exist.
     */
    private boolean firstLoadItemLock;
    /**
     * Set while a next-page request is in flight, so onScroll sends at most one at a time. Both
     * the complete and the fail callbacks clear it.
     */
    private boolean requestMoreItemLock;
    /**
     * Album file count reported by the server. It is compared with loaded and checked counts to
     * decide whether everything is selected and when paging stops. It stays 0 until album info
     * arrives.
     */
    private long totalFileCnt = 0;
    /**
     * True when the selection covers items not yet loaded. In that case the unloaded remainder
     * (totalFileCnt minus loaded items) is added to the selection counts, and the flag is passed
     * on to share and download.
     */
    private boolean isLoadMore = false;
    /**
     * Allows only one server-error dialog at a time. It is cleared on the first server error
     * received and set back only when that dialog's OK is pressed.
     */
    private boolean errorHandlerFlag = true;
    /**
     * Set when the selection drops to none, by an item event or the all-uncheck event. onResume
     * then closes the select bar and returns to VIEW mode.
     */
    private boolean isSelectLayoutCloseBtnPerformClick = false;

    private TossHttpsApiClient httpsApiClient;

    /**
     * Bar holding the share/save label, save image and close image. It is added on top of the root
     * frame and moved only through translationY.
     */
    private View selectBarView;
    private RelativeLayout footerView;
    private ListView listView;
    private LinearLayout headerLayout;
    private LinearLayout headerButtonLayout;
    private LinearLayout selectLayout;
    private TextView friendNameTextView;
    private TextView friendTotalCountTextView;
    private TextView friendInfoTextView;
    private LayoutInflater inflater;
    private ImageView closeBtn;
    private ImageView downloadBtn;
    private ImageView reshareBtn;
    private ImageView selectLayoutCloseBtn;
    private ImageView collageViewSaveBtnImage;

    /**
     * Created only after album info loads, so it is null before then. Some callers check for null
     * first.
     */
    private CollageViewAdapter adapter;
    private AlertDialog alertDialog;
    /**
     * The most recently created no-connection dialog. onPause dismisses it, and each
     * showNoConnectionDialog call replaces it.
     */
    private AlertDialog noConnectionDialog;

    private TossTextView selectedTextView;
    private ToggleButton selectAllBtn;
    private ProgressBar progressBarLoadMore;
    private LinearLayout noInternetConnection;
    private LinearLayout retryBtn;
    private ShareAlbumType shareAlbumType;
    private CollageViewCheckedItemManager collageViewCheckedItemManager;
    private CollageViewDataManager collageViewDataManager;
    /**
     * VIEW, SAVE or RE_SHARE, and null until first set. Only SAVE and RE_SHARE make back close the
     * select bar instead of leaving.
     */
    private CollageViewMode collageViewMode;

    // for Url Scheme Param
    private String shareId;
    private String urlKey;
    private String from;
    /**
     * True when launched with a data URI. On that path the album info sets button visibility,
     * login is required, and the close button opens MainActivity before finishing.
     */
    private boolean enterUrlSchemeFlag;

    /**
     * Header caption from the extras. When it is empty, the share name from the server is shown
     * instead.
     */
    private String shareTitle;
    private int totalFriendCount;
    /**
     * Last scroll state. onScroll requests more only while this is not idle (0), so onScroll calls
     * made at rest, for example after layout, never trigger paging.
     */
    private int currentScrollState;
    /**
     * Spacer in the footer. It is made visible when the select bar shows and hidden when the bar
     * hides, in step with the list shifting by the bar height.
     */
    private View dummyFooterView;
    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private AutoLoadDataFileDownloadTask autoLoadDataFileDownloadTask;
    /**
     * Guards the close image against taps while the bar slides up. A close tap clears it, and the
     * end of either slide animation sets it back.
     */
    private boolean isSelectBarViewAnimationEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage_view);

        // Blocks select-layout taps until a first page completes.
        firstLoadItemLock = true;
        httpsApiClient = TossApplication.getInstance().getApiClient();
        // The managers are singletons obtained through getInstance, so checks and items from an
        // earlier collage screen are cleared before anything reads them.
        resetCollageViewData();
        // Intent data must be read before initView, which uses enterUrlSchemeFlag, shareAlbumType
        // and shareTitle to pick button visibility and the caption.
        initIntentData();
        initView();

        // Needs the root frame from setContentView, and is called before any path that can show or
        // hide the bar.
        initSelectBarView();

        // Only the offline bar is shown here. The album task still runs, and the bar is shown
        // again if its request throws.
        if (NetworkUtils.isNotAvailableNetwork(this)) {
            showNoConnectionBarView();
        }

        // Link entry requires a logged-in state. Without a 'from' parameter, a non-OK token or a
        // guest is sent to login with guest login disallowed. With one, any non-OK token goes to
        // login with guests allowed. onActivityResult then resumes or finishes.
        if (enterUrlSchemeFlag) {
            if (StringUtils.isEmpty(from)) {
                // 'from' 파라미터가 없으면 손님 로그인을 허용하지 않는다
                if (!(NeoIdSdkManager.getState() == NeoIdTokenState.OK) || NeoIdSdkManager.isGuest()) {
                    startLoginActivity(false);
                    return;
                }
            } else {
                // 일반적인 url scheme interface
                // NeoidTokenState가 OK일 경우는 로그인이 되어있는 상태 그외에는 로그인이 되어있지 않은 상태

                if (!(NeoIdSdkManager.getState() == NeoIdTokenState.OK)) {
                    startLoginActivity(true);
                    return;
                }
                // else nothing to do, continue
            }
        }

        // Album info is fetched on a background thread. The adapter and first page are created
        // only in its onPostExecute.
        new displayCollageViewTask().execute();
    }

    /**
     * Runs at create and at destroy, so selections and items never carry over between screens
     * through the shared singletons.
     */
    private void resetCollageViewData() {
        collageViewCheckedItemManager = CollageViewCheckedItemManager.getInstance();
        collageViewCheckedItemManager.uncheckAllItems();

        collageViewDataManager = CollageViewDataManager.getInstance();
        collageViewDataManager.resetItems();
    }

    /**
     * A data URI takes precedence over extras. Without a URI, the share id extra must be present
     * before the album type and friend-info extras are read. With neither, shareId stays null and
     * enterUrlSchemeFlag stays false.
     */
    private void initIntentData() {
        Intent intent = getIntent();

        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                shareId = uri.getQueryParameter(URL_SCHEME_PARAM_SHARE_ID);
                urlKey = uri.getQueryParameter(URL_SCHEME_PARAM_URLKEY);
                from = uri.getQueryParameter(URL_SCHEME_PARAM_FROM);
                enterUrlSchemeFlag = true;
            } else if (intent.getExtras() != null && intent.getExtras().get(INTENT_DATA_SHARE_ID) != null) {
                // toString accepts whatever type was stored under the key, such as a number or a
                // string.
                shareId = intent.getExtras().get(INTENT_DATA_SHARE_ID).toString();
                enterUrlSchemeFlag = false;
                shareAlbumType = (ShareAlbumType) intent.getSerializableExtra(INTENT_DATA_SHARE_ALBUM_TYPE);
                shareTitle = intent.getExtras().get(INTENT_DATA_SHARE_FRIEND_INFO).toString();
            }
        }
    }

    /**
     * Builds the adapter with the album type now known, registers the paging callbacks, then
     * requests items from offset 0. The listener is set before loadItems so the first completion
     * reaches it.
     */
    private void firstPageCollageViewDataLoad() {
        adapter = new CollageViewAdapter(this, shareAlbumType, shareId, shareTitle);
        listView.setAdapter(adapter);

        collageViewDataManager.setLoadItemsListener(new CollageViewDataManager.LoadItemsListener() {
            @Override
            public void startLoadMoreItems() {
            }

            @Override
            public void failLoadMoreItems() {
                // Releases the paging lock so a later scroll can retry the same offset.
                // firstLoadItemLock is left unchanged, so a failed first page keeps the select
                // layout inert.
                progressBarLoadMore.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                requestMoreItemLock = false;
            }

            @Override
            public void completeLoadMoreItems() {
                progressBarLoadMore.setVisibility(View.GONE);

                // When select-all is on, newly loaded items are checked too, so the selection
                // keeps covering every file.
                if (selectAllBtn.isChecked()) {
                    collageViewCheckedItemManager.setCheckedAllDataUris(collageViewDataManager.getItems());
                }

                adapter.notifyDataSetChanged();
                requestMoreItemLock = false;
                // Cleared only on success, so share and save become usable only after some page
                // has loaded.
                firstLoadItemLock = false;
            }
        });

        // Resetting right before loading from offset 0 drops items left by an earlier run of the
        // album task, such as after a retry or login.
        collageViewDataManager.resetItems();
        collageViewDataManager.loadItems(shareId, 0);
    }

    private void initView() {
        noInternetConnection = (LinearLayout) findViewById(R.id.collage_view_no_internet_connection);
        noInternetConnection.setVisibility(View.GONE);

        retryBtn = (LinearLayout) findViewById(R.id.collage_view_retry_btn);
        retryBtn.setOnClickListener(this);

        closeBtn = (ImageView) findViewById(R.id.collage_view_close_btn);
        closeBtn.setOnClickListener(this);

        downloadBtn = (ImageView) findViewById(R.id.collage_view_save_btn);
        downloadBtn.setOnClickListener(this);

        reshareBtn = (ImageView) findViewById(R.id.collage_view_reshare_btn);
        reshareBtn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.collage_list);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = (RelativeLayout) inflater.inflate(R.layout.collageview_listview_footer, null);
        dummyFooterView = footerView.findViewById(R.id.collage_view_dummy_footer);
        progressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.collage_view_load_more_progressBar);
        // The footer holds the load-more spinner and the dummy spacer. It is counted by
        // getFooterViewsCount in onScroll.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(this);

        headerLayout = (LinearLayout) findViewById(R.id.collage_view_header_layout);
        LinearLayout recipientListClickArea = (LinearLayout) findViewById(R.id.collage_view_recipient_list_click_area);
        recipientListClickArea.setOnClickListener(this);

        selectAllBtn = (ToggleButton) findViewById(R.id.collage_view_select_all_btn);
        selectAllBtn.setOnClickListener(this);

        headerButtonLayout = (LinearLayout) findViewById(R.id.collage_view_header_button_layout);

        // For link entry the album type is not known yet. onPostExecute sets these visibilities
        // once the server reports it.
        if (!enterUrlSchemeFlag) {
            if (shareAlbumType == ShareAlbumType.SHARE_ALBUM) {
                reshareBtn.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.GONE);
            } else {
                reshareBtn.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
            }
        }

        friendNameTextView = (TextView) findViewById(R.id.collage_view_friend_name);
        friendInfoTextView = (TextView) findViewById(R.id.collage_view_friend_info);
        friendInfoTextView.setText(shareTitle);

        friendTotalCountTextView = (TextView) findViewById(R.id.collage_view_friend_totla_count);
        friendTotalCountTextView.setOnClickListener(this);
    }

    private void initSelectBarView() {
        // Instantiate a LayoutInflater
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // Inflate the select bar layout into the root view
        FrameLayout container = (FrameLayout) findViewById(R.id.collage_root_view);
        // Inflated with the root frame only for layout params and then added last, so it is drawn
        // above the list and header.
        selectBarView = layoutInflater.inflate(R.layout.collage_view_select_bar, container, false);
        container.addView(selectBarView);

        // start hidden above the screen; shown by sliding down
        selectBarView.setTranslationY(-getResources().getDimension(R.dimen.common_navigation_height));

        selectedTextView = (TossTextView) selectBarView.findViewById(R.id.collage_view_selected_item_text);
        selectLayoutCloseBtn = (ImageView) selectBarView.findViewById(R.id.collage_view_select_layout_close_image);
        selectLayoutCloseBtn.setOnClickListener(this);

        collageViewSaveBtnImage = (ImageView) selectBarView.findViewById(R.id.collage_view_save_btn_image);

        selectLayout = (LinearLayout) selectBarView.findViewById(R.id.collage_view_select_layout);
        selectLayout.setOnClickListener(this);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and delivers the extra
     * to it, instead of stacking a new instance.
     */
    private void startMytoss() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("execute_mytoss", true);
        startActivity(intent);
    }

    /**
     * Request code 1001 is matched in onActivityResult. Every caller returns right after this, so
     * the album task starts only once login reports OK.
     */
    private void startLoginActivity(boolean isAllowGuestLogin) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_allow_guest_login", isAllowGuestLogin);
        startActivityForResult(intent, 1001);
        overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    /**
     * Picks the share or save label, adding the count when it is above zero, and enables the bar's
     * tap target only for a positive count. Example: RE_SHARE with 5 formats share_count with 5
     * and shows the save image. SAVE with 0 shows the plain save label and disables the layout.
     * Any other mode leaves the text empty.
     */
    private void setSelectedTextView(CollageViewMode collageViewMode, long count) {
        String selecteText = "";

        if (CollageViewMode.RE_SHARE == collageViewMode) {
            collageViewSaveBtnImage.setVisibility(View.VISIBLE);
            if (count > 0) {
                selecteText = getString(R.string.share_count, count);
            } else {
                selecteText = getString(R.string.share);
            }
        } else if (CollageViewMode.SAVE == collageViewMode) {
            collageViewSaveBtnImage.setVisibility(View.GONE);
            if (count > 0) {
                selecteText = getString(R.string.save_count, count);
            } else {
                selecteText = getString(R.string.save);
            }
        }

        if (count > 0) {
            selectLayout.setEnabled(true);
        } else {
            selectLayout.setEnabled(false);
        }

        selectedTextView.setText(selecteText);
    }

    /**
     * Null is ignored, so the current mode stays.
     */
    private void changeCollageViewMode(CollageViewMode collageViewMode) {
        if (collageViewMode != null) {
            this.collageViewMode = collageViewMode;
        }
    }

    /**
     * Slides the bar down by its own height and, as it starts, moves the header and list by the
     * same amount. The moves are relative (translationYBy), so each show must be matched by one
     * hide or the offsets add up. processEvent shows it only while closeBtn is visible, which
     * marks the bar as hidden.
     */
    private void showSelectBarView() {
        if (adapter == null) {
            return;
        }
        // Select-all takes the place of the header buttons while selecting.
        selectAllBtn.setVisibility(View.VISIBLE);
        headerButtonLayout.setVisibility(View.GONE);

        selectBarView.animate().translationYBy(selectBarView.getHeight()).setDuration(COLLAGE_VIEW_SAVE_BAR_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        headerLayout.setBackgroundColor(getResources().getColor(R.color.white));
                        headerLayout.animate().translationYBy(selectBarView.getHeight());
                        listView.animate().translationYBy(selectBarView.getHeight());
                        dummyFooterView.setVisibility(View.VISIBLE);
                        closeBtn.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        closeBtn.setVisibility(View.GONE);
                        isSelectBarViewAnimationEnable = true;
                    }
                });

        // Rebinds the rows after the mode change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Counterpart of showSelectBarView. The mode goes back to VIEW, and the bar, header and list
     * move up by the bar height. The close button and rounded header background come back only
     * when the slide ends, and a visible closeBtn is what the show paths later test.
     */
    private void hideSelectBar() {
        changeCollageViewMode(CollageViewMode.VIEW);
        selectAllBtn.setVisibility(View.GONE);
        headerButtonLayout.setVisibility(View.VISIBLE);

        selectBarView.animate().translationYBy(-selectBarView.getHeight()).setDuration(COLLAGE_VIEW_SAVE_BAR_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Blocks the close image for the whole slide. onAnimationEnd sets it back.
                        isSelectBarViewAnimationEnable = false;

                        headerLayout.animate().translationYBy(-selectBarView.getHeight());
                        listView.animate().translationYBy(-selectBarView.getHeight());
                        dummyFooterView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        closeBtn.setVisibility(View.VISIBLE);
                        CompatibilitySupport.setBackground(headerLayout, getResources().getDrawable(R.drawable.shape_round_white));
                        isSelectBarViewAnimationEnable = true;
                    }
                });

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Every branch that needs the server checks the
        // network first and shows the dialog instead of acting.
        int id = v.getId();

        if (R.id.collage_view_close_btn == id) {
            Ace.client().nClick("mytoss", "myt*c", "myt*c.back", "");
            if (enterUrlSchemeFlag) {
                startMytoss();
            }
            finish();

        } else if (R.id.collage_view_save_btn == id) {
            Ace.client().nClick("mytoss", "myt*c", "myt*c.save", "");

            // Entering save mode selects everything. Loaded items are checked, and isLoadMore
            // marks the unloaded rest as included, so getSelectedFileCnt counts from the total and
            // the loaded count.
            if (NetworkUtils.isNotAvailableNetwork(getApplicationContext())) {
                showNoConnectionDialog();
            } else {
                changeCollageViewMode(CollageViewMode.SAVE);

                collageViewCheckedItemManager.setCheckedAllDataUris(collageViewDataManager.getItems());
                selectAllBtn.setChecked(true);
                isLoadMore = true;

                setSelectedTextView(collageViewMode,
                        collageViewCheckedItemManager.getSelectedFileCnt(totalFileCnt, collageViewDataManager.getItemCount(),
                                selectAllBtn.isChecked(), isLoadMore));
                showSelectBarView();
            }

        } else if (R.id.collage_view_select_layout_close_image == id) {
            // Taps during a slide are ignored, so repeated taps cannot queue extra upward moves.
            if (isSelectBarViewAnimationEnable) {
                isSelectBarViewAnimationEnable = false;

                Ace.client().nClick("mytoss", "myt*c", "myt*c.close", "");

                changeCollageViewMode(CollageViewMode.VIEW);

                // The selection and toggle are cleared before hideSelectBar, which rebinds the
                // rows.
                collageViewCheckedItemManager.uncheckAllItems();
                selectAllBtn.setChecked(false);
                isLoadMore = false;

                hideSelectBar();
            }
        }

        else if (R.id.collage_view_select_all_btn == id) {
            // Turning select-all on includes the unloaded remainder through isLoadMore. Turning it
            // off clears everything.
            if (selectAllBtn.isChecked()) {
                isLoadMore = true;
                collageViewCheckedItemManager.setCheckedAllDataUris(collageViewDataManager.getItems());
            } else {
                isLoadMore = false;
                collageViewCheckedItemManager.uncheckAllItems();
            }
            adapter.notifyDataSetChanged();

            // When on, the label shows the full album count. When off, isLoadMore was just set
            // false, so addItemCount is always 0 and the count comes from the checked list alone.
            if (selectAllBtn.isChecked()) {
                setSelectedTextView(collageViewMode, totalFileCnt);
            } else {
                long addItemCount = 0;
                if(isLoadMore) {
                    addItemCount = totalFileCnt - (long)collageViewDataManager.getItems().size();
                }else {
                    addItemCount = 0;
                }

                setSelectedTextView(collageViewMode, collageViewCheckedItemManager.getCheckedItemList().size() + addItemCount);
            }
        }

        else if (R.id.collage_view_reshare_btn == id) {
            Ace.client().nClick("mytoss", "myt*c", "myt*c.share", "");

            // Same steps as save mode, but in RE_SHARE. With the toggle just set, the label shows
            // totalFileCnt.
            if (NetworkUtils.isNotAvailableNetwork(getApplicationContext())) {
                showNoConnectionDialog();
            } else {
                changeCollageViewMode(CollageViewMode.RE_SHARE);

                collageViewCheckedItemManager.setCheckedAllDataUris(collageViewDataManager.getItems());
                selectAllBtn.setChecked(true);
                isLoadMore = true;

                if (selectAllBtn.isChecked()) {
                    setSelectedTextView(collageViewMode, totalFileCnt);
                }

                showSelectBarView();
            }

        } else if (R.id.collage_view_select_layout == id) {
            // Share or Download
            Ace.client().nClick("mytoss", "myt*c", "myt*c.sel", "");

            // Ignored until the adapter exists and a first page has loaded.
            if (adapter == null || firstLoadItemLock) {
                return;
            }

            if (NetworkUtils.isNotAvailableNetwork(getApplicationContext())) {
                showNoConnectionDialog();
            } else {
                if (CollageViewMode.RE_SHARE == collageViewMode) {
                    // Share Activity

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(this, ShareActivity.class);

                    bundle.putString("re_share_id", shareId);
                    bundle.putSerializable("share_mode", ShareMode.RE_SHARE);
                    bundle.putBoolean("intent_all_selected_flag", isLoadMore);
                    // Access keys are sent only for a partial selection. With every file checked,
                    // the receiver gets the all-selected flag and counts instead. Example: 40
                    // files with 40 keys sends no key array, and 40 files with 12 keys sends those
                    // 12. A null key array starts nothing.
                    String[] accessKeys = collageViewCheckedItemManager.getCheckedItemAccessKeys();
                    if (accessKeys != null) {

                        // pass access keys only when not every item is selected
                        if(totalFileCnt != accessKeys.length) {
                            bundle.putStringArray("re_share_access_keys", accessKeys);
                        }

                        bundle.putLong("intent_total_album_count", totalFileCnt);
                        // Uses the same count rule as the label, so the share screen gets the
                        // number the user saw.
                        bundle.putLong("intent_selected_album_count", collageViewCheckedItemManager.getSelectedFileCnt(totalFileCnt,
                                collageViewDataManager.getItemCount(), selectAllBtn.isChecked(), isLoadMore));

                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The hint is the header caption, which is either shareTitle or the
                        // server's share name.
                        intent.putExtra("share_hint_text", friendInfoTextView.getText().toString());

                        startActivity(intent);
                    }

                } else if (CollageViewMode.SAVE == collageViewMode) {
                    // The task gets the share id, the total and isLoadMore. When it completes,
                    // closeSelectLayout returns the screen to VIEW mode.
                    autoLoadDataFileDownloadTask = new AutoLoadDataFileDownloadTask(this, shareId, totalFileCnt, isLoadMore);
                    autoLoadDataFileDownloadTask.setCompleteDownloadListener(new AutoLoadDataFileDownloadTask.CompleteDownloadListener() {
                        @Override
                        public void completeDownload() {
                            closeSelectLayout();
                        }
                    });

                    autoLoadDataFileDownloadTask.execute();
                }
            }
        }

        else if (R.id.collage_view_recipient_list_click_area == id) {
            // Opens the recipient list for this share, passing the album type already resolved.
            Ace.client().nClick("mytoss", "myt*c", "myt*c.recipients", "");

            if (NetworkUtils.isNotAvailableNetwork(getApplicationContext())) {
                showNoConnectionDialog();
            } else {
                Intent intent = new Intent(this, RecipientListActivity.class);

                intent.putExtra("intent_share_id", shareId);
                intent.putExtra("intent_share_type", shareAlbumType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
            }
        }

        else if (R.id.collage_view_retry_btn == id) {
            // Hides the offline bar and reruns the whole album task, which also resets the items
            // and reloads the first page.
            if (NetworkUtils.isNotAvailableNetwork(getApplicationContext())) {
                showNoConnectionDialog();
            } else {
                hideNoConnectionBarView();
                new displayCollageViewTask().execute();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // scroll 상태를 저장한다.
        // idle 0, touch scroll 1, fling 2
        currentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        List<CollageViewTossMediaItem> items = collageViewDataManager.getItems();
        // An empty item list never counts as complete, so before the first page this always falls
        // through to the next check.
        if (CollectionUtils.isNotEmpty(items) && (totalFileCnt == items.size())) {
            progressBarLoadMore.setVisibility(View.GONE);
        } else {
            boolean isLastItem = (firstVisibleItem + visibleItemCount) >= totalItemCount;

            if (currentScrollState != 0 && !requestMoreItemLock && isLastItem) {
                // A total equal to header plus footer views means the list has no data rows, so
                // nothing is requested and the first-page load stays in charge.
                if (totalItemCount != 0 && totalItemCount != (listView.getHeaderViewsCount() + listView.getFooterViewsCount())) {
                    progressBarLoadMore.setVisibility(View.VISIBLE);
                    requestMoreItemLock = true;
                    collageViewDataManager.loadItems(shareId, collageViewDataManager.getItems().size());
                }
            }
        }
    }

    @Subscribe
    public void processEvent(UIEvent event) {
        UIEvent.EventType eventType = event.getEventType();

        if (UIEvent.EventType.COLLAGE_VIEW_ITEM_SELECTED == eventType) {
            Integer count = (Integer) event.getData();
            // SHARE_ALBUM maps to RE_SHARE, and any other type to SAVE.
            if (shareAlbumType == ShareAlbumType.SHARE_ALBUM) {
                changeCollageViewMode(CollageViewMode.RE_SHARE);
            } else {
                changeCollageViewMode(CollageViewMode.SAVE);
            }

            // With nothing checked, the bar is only flagged for closing in onResume. Select-all
            // and isLoadMore are cleared and the label falls back to the plain text.
            if (count == 0) {
                isSelectLayoutCloseBtnPerformClick = true;
                selectAllBtn.setChecked(false);
                isLoadMore = false;
                setSelectedTextView(collageViewMode, 0);
                adapter.notifyDataSetChanged();
            } else {
                isSelectLayoutCloseBtnPerformClick = false;
                // A visible closeBtn means the bar is hidden, so the first check opens it. If
                // count alone equals the total, select-all is turned on before the count is
                // computed.
                if (closeBtn.getVisibility() == View.VISIBLE) {
                    if (totalFileCnt == (long) count) {
                        selectAllBtn.setChecked(true);
                    }

                    setSelectedTextView(collageViewMode, collageViewCheckedItemManager.getSelectedFileCnt(totalFileCnt,
                            collageViewDataManager.getItemCount(), selectAllBtn.isChecked(), isLoadMore));
                    showSelectBarView();
                }

                // With isLoadMore, the unloaded remainder counts as selected. Example: 100 files
                // with 30 loaded, and count 29 after one uncheck, gives 29 + 70 = 99, so
                // select-all turns off. Count 30 gives 100, so it stays on. This label replaces
                // the one set above.
                long addItemCount = 0;
                if(isLoadMore) {
                    addItemCount = totalFileCnt - (long)collageViewDataManager.getItems().size();
                }else {
                    addItemCount = 0;
                }

                setSelectedTextView(collageViewMode, (long) count + addItemCount);

                if(((long) count + addItemCount) == totalFileCnt) {
                    selectAllBtn.setChecked(true);
                }else {
                    selectAllBtn.setChecked(false);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void processDetailViewEvent(DetailViewEvent detailViewEvent) {
        final int callerId = detailViewEvent.getCallerId();
        final DetailViewEvent.EventType eventType = detailViewEvent.getEventType();

        // only events from the collage view caller (id 3) are handled
        if (3 != callerId) {
            TossLog.d(TAG, "do not handle event: callerId = " + callerId);
            return;
        }

        if (DetailViewEvent.EventType.CURRENT_POSITION != eventType) {
            TossLog.d(TAG, "do not handle event: eventType = " + eventType);
            return;
        }

        final int itemPosition = (Integer) detailViewEvent.getData();

        final int listItemPosition = adapter.getViewPositionFrom(itemPosition);

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        if ((listItemPosition > lastVisiblePosition) || (listItemPosition == -1)) {
            // make bottom most position into view
            final int newListItemPosition = Math.min(lastVisiblePosition + 1, adapter.getCount());

            listView.setSelection(newListItemPosition);

            ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself so the measurement runs only once.
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);
                    // The child index is taken relative to the first visible position after the
                    // new layout. getChildAt returns null when out of range, and an empty rect is
                    // then posted.
                    View view = listView.getChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });
        } else if (listItemPosition < firstVisiblePosition) {
            // 리스트가 위로 스크롤되는 경우, 한칸 높이가 보이지 않기 때문에 prev 칸 리스트의 한칸 값을 가져와서 해당리스트의 index에 setSelection 한다.
            final int newListItemPosition = Math.max(firstVisiblePosition - 1, 0);
            listView.setSelection(newListItemPosition);

            ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CompatibilitySupport.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), this);
                    View view = listView.getChildAt(newListItemPosition - listView.getFirstVisiblePosition());
                    sendEventForZoomOutEndRect(view, itemPosition, newListItemPosition);
                }
            });
        } else {
            // the listItemPosition is already IN the view
            View view = listView.getChildAt(listItemPosition - firstVisiblePosition);
            sendEventForZoomOutEndRect(view, itemPosition, listItemPosition);
        }
    }

    /**
     * Finds the image view showing itemPosition's media id in the given row and posts its screen
     * rect as ZOOM_OUT_END_RECT. With no row view, or no matching id in the row, the posted rect
     * stays empty.
     */
    private void sendEventForZoomOutEndRect(View listItemView, int itemPosition, int listItemPosition) {
        // Collage View 의 item 중 image view의 rectangle을 구한다. 이 rect는 translate animation의 end time의 rectangle 혹은 현재 view의
        // scroll Y 값에 의해 결정된다.
        Rect itemViewRect = new Rect();
        if (listItemView != null) {
            long tossMediaItemId = adapter.getTossMediaItemIdFrom(itemPosition);
            CollageViewRowItem rowItem = (CollageViewRowItem) adapter.getItem(listItemPosition);
            int itemCount = rowItem.getItemCount();
            List<CollageViewTossMediaItem> tossMediaItemList = rowItem.getItems();

            // The row's view holder keeps one image per slot, indexed the same way as the row's
            // item list.
            CollageViewAdapter.RowItemViewHolder viewHolder = (CollageViewAdapter.RowItemViewHolder) listItemView.getTag();
            for (int i = 0; i < itemCount; ++i) {
                if (tossMediaItemId == tossMediaItemList.get(i).getId()) {
                    Point globalOffset = new Point();
                    ImageView imageView = viewHolder.image[i];
                    imageView.getGlobalVisibleRect(itemViewRect, globalOffset);
                    // in collage view, shrink the window content area in Y-axis, because the layout is taller than shown view.
                    if (globalOffset.y < 0) {
                        itemViewRect.top = globalOffset.y;
                    }
                    // The height is taken from the view, not from the clipped visible rect, so a
                    // partly hidden image still reports its full size. Example: top 500 and height
                    // 300 give bottom 800, even if only 200 pixels show.
                    itemViewRect.bottom = itemViewRect.top + imageView.getHeight();
                    break;
                }
            }
        }
        // Posted with caller id 3, the same id processDetailViewEvent filters on.
        DetailViewEvent event = new DetailViewEvent(3,
                DetailViewEvent.EventType.ZOOM_OUT_END_RECT, itemViewRect);
        EventBusProvider.getInstance().post(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies a close requested earlier by processEvent or allUnCheck. closeSelectLayout acts
        // only while the bar is shown.
        if (isSelectLayoutCloseBtnPerformClick) {
            closeSelectLayout();
            changeCollageViewMode(CollageViewMode.VIEW);
            adapter.notifyDataSetChanged();
            isSelectLayoutCloseBtnPerformClick = false;
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {
        // Every exit, including from the close button and the error dialog, uses the same
        // transition.
        super.finish();
        overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.left_out);
    }

    @Override
    public void onBackPressed() {
        // In share or save mode, back closes the select bar instead of leaving the screen.
        if (CollageViewMode.RE_SHARE == collageViewMode || CollageViewMode.SAVE == collageViewMode) {
            closeSelectLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the singletons so the next collage screen starts empty, and cancels any download,
        // interrupting it if it is running.
        super.onDestroy();

        resetCollageViewData();

        if (autoLoadDataFileDownloadTask != null) {
            autoLoadDataFileDownloadTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only link entry starts login. On cancel, link entry launches the app's launcher intent
        // and then finishes. On OK, link entry runs the album task that onCreate skipped.
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: login activity request
        if (requestCode == 1001) {
            if (resultCode == RESULT_CANCELED) {
                // back button event.

                if (enterUrlSchemeFlag) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                }

                finish();
            } else if (resultCode == RESULT_OK) {
                if (enterUrlSchemeFlag) {
                    new displayCollageViewTask().execute();
                }
            }
        }
    }

    /**
     * May be null until a mode is first set.
     */
    public CollageViewMode getCollageViewMode() {
        return collageViewMode;
    }

    private void hideNoConnectionBarView() {
        if (noInternetConnection.getVisibility() == View.VISIBLE) {
            noInternetConnection.setVisibility(View.GONE);
        }
    }

    private void showNoConnectionBarView() {
        if (noInternetConnection.getVisibility() == View.GONE) {
            noInternetConnection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the close image's click path, so resetting the selection, changing the mode and
     * sliding up happen in one place. It does nothing while the bar is hidden.
     */
    private void closeSelectLayout() {
        // the close button is hidden while the select bar is shown
        if (closeBtn.getVisibility() == View.GONE) {
            selectLayoutCloseBtn.performClick();
        }
    }

    @Subscribe
    public void allUnCheck(UIEvent uiEvent) {
        if (UIEvent.EventType.COLLAGE_VIEW_ALL_UNCHECK == uiEvent.getEventType()) {
            isSelectLayoutCloseBtnPerformClick = true;
        }
    }

    @Subscribe
    public void checkServerError(ServerErrorUtil.ServerErrorInfo serverErrorInfo) {

        if (errorHandlerFlag) {
            errorHandlerFlag = false;
            if ((ServerErrorUtil.TossServerErrorType.SHARE_CANCEL_PARTIALLY_FAILED == serverErrorInfo.getErrorType())
                    || (ServerErrorUtil.TossServerErrorType.INVALID_SHARE == serverErrorInfo.getErrorType())
                    || (ServerErrorUtil.TossServerErrorType.NOT_PERMITTED_SHARE == serverErrorInfo.getErrorType())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(serverErrorInfo.getSubtitle()).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                                startMytoss();
                                errorHandlerFlag = true;
                            }
                        });
                alertDialog = builder.create();
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Together with getTotalFileCnt and isSelectedAllBtn, exposes the same inputs this screen
     * passes to getSelectedFileCnt.
     */
    public boolean isLoadMore() {
        return isLoadMore;
    }

    public long getTotalFileCnt() {
        return totalFileCnt;
    }

    public boolean isSelectedAllBtn(){
        return selectAllBtn.isChecked();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (noConnectionDialog != null && noConnectionDialog.isShowing()) {
            noConnectionDialog.dismiss();
        }
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK cancels through the field, which
     * refers to the most recently created dialog.
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_no_internet_description)).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        noConnectionDialog.cancel();
                    }
                });
        noConnectionDialog = builder.create();
        noConnectionDialog.show();
    }

    /**
     * doInBackground writes totalFileCnt, totalFriendCount and shareAlbumType from the background
     * thread. onPostExecute then updates the header and starts the first page. A null response
     * leaves the info item null, so onPostExecute does nothing unless an exception set
     * requestFailed.
     */
    private class displayCollageViewTask extends AsyncTask<Void, Integer, Void> {
        private TossShareAlbumGetInfoResponse.TossShareAlbumGetInfoItem tossShareAlbumGetInfoItem;

        private String tossFriendName;

        /**
         * Set only when a request throws. A null response is not treated as a failure.
         */
        private boolean requestFailed;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Link entry with both shareId and urlKey accepts the share first. A null accept
                // response skips the album info request.
                if (StringUtils.isNotEmpty(shareId) && StringUtils.isNotEmpty(urlKey) && enterUrlSchemeFlag) {
                    TossDefaultResponse tossShareAcceptResponse = httpsApiClient.requestSyncShareAccept(shareId, urlKey);
                    if (tossShareAcceptResponse == null) {
                        return null;
                    }
                }

                TossShareAlbumGetInfoResponse tossShareAlbumGetInfoResponse = httpsApiClient
                        .requestSyncShareAlbumGetInfo(shareId);

                if (tossShareAlbumGetInfoResponse != null) {
                    tossShareAlbumGetInfoItem = tossShareAlbumGetInfoResponse.getResult();

                    if (tossShareAlbumGetInfoItem != null) {
                        totalFileCnt = tossShareAlbumGetInfoItem.getFileCnt();
                        totalFriendCount = tossShareAlbumGetInfoItem.getShareUserCount();
                        // A share type of "S" in any case is SHARE_ALBUM. Any other value,
                        // including null, is SHARED_ALBUM.
                        if ("S".equalsIgnoreCase(tossShareAlbumGetInfoItem.getShareType())) {
                            shareAlbumType = ShareAlbumType.SHARE_ALBUM;
                        } else {
                            shareAlbumType = ShareAlbumType.SHARED_ALBUM;
                        }
                    }
                }
            } catch (Exception e) {
                TossLog.d(TAG, "album info request failed: " + e);
                requestFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPreExecute();

            if (tossShareAlbumGetInfoItem != null) {
                // Only link entry waits until now to pick reshare or download, because initView
                // did not have the album type yet.
                if (enterUrlSchemeFlag) {
                    if (shareAlbumType == ShareAlbumType.SHARE_ALBUM) {
                        reshareBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setVisibility(View.GONE);
                    } else {
                        reshareBtn.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                    }
                }

                if(StringUtils.isEmpty(shareTitle)) {
                    friendInfoTextView.setText(tossShareAlbumGetInfoItem.getShareName());
                }

                List<TossShareAlbumGetInfoResponse.TossShareAlbumGetInfoItem.ShareUserListItem> shareUserList = tossShareAlbumGetInfoItem
                        .getShareUserList();

                // Joins participant names with ", ", using the unregistered-user string where
                // isExist is false. Example: A, B and one non-existing entry give A, B, then that
                // string. The name view is left as is when the list is empty.
                tossFriendName = "";
                if (CollectionUtils.isNotEmpty(shareUserList)) {
                    for (TossShareAlbumGetInfoResponse.TossShareAlbumGetInfoItem.ShareUserListItem item : shareUserList) {
                        if (item.isExist()) {
                            tossFriendName += item.getNickName();
                        } else {
                            tossFriendName += getApplicationContext().getString(R.string.unregistered_user);
                        }
                        if (shareUserList.indexOf(item) != shareUserList.size() - 1) {
                            tossFriendName += ", ";
                        }
                    }
                    friendNameTextView.setText(tossFriendName);
                }

                // The count badge is shown only for more than one friend. Otherwise it keeps its
                // layout visibility.
                if (totalFriendCount > 1) {
                    friendTotalCountTextView.setVisibility(View.VISIBLE);
                    friendTotalCountTextView.setText(String.valueOf(totalFriendCount));
                }
                // The first page starts only after album info succeeded, so the adapter gets the
                // final album type and share title.
                firstPageCollageViewDataLoad();
            } else if (requestFailed) {
                // The bar's retry button runs the task again.
                showNoConnectionBarView();
            }
        }
    }
}
