/*
 * Screen where the user picks recipients and a title, then shares local media or re-shares an
 * album, uploading and calling the share API in a background task. Friend fragments in a ViewPager
 * report loading over the event bus, which decides when the recent list is rebuilt and which tab
 * opens first. Chosen recipients live in the CheckedContactManager singleton and are mirrored as
 * bubbles in ShareToListLayout. Tapping share may show an SMS notice or a video-size notice, then
 * starts ShareTask for a new share or ReShareTask for an album. Both tasks add the recipients,
 * send messages to LINE contacts and, after success, open the SMS composer for phone contacts and
 * finish with RESULT_OK.
 */
package com.linecorp.toss.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossGetFileStatusResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.core.api.TossShareAlbumGetInfoResponse;
import com.linecorp.toss.core.api.TossShareCreateResponse;
import com.linecorp.toss.core.api.TossShareReshareResponse;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.delivery.UploadCallback;
import com.linecorp.toss.core.delivery.UploadTemplate;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.core.search.TossContactSearchEngine;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.multipart.MultiPartUploader;
import com.linecorp.toss.support.network.multipart.MultipartFileItem;
import com.linecorp.toss.support.network.multipart.MultipartStringItem;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.VideoFileUtils;
import com.linecorp.toss.ui.ObsUploadParameterCreator;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.CircleProgressDialog;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog;
import com.linecorp.toss.ui.common.widget.TossCheckBoxDialog;
import com.linecorp.toss.ui.common.widget.TossPagerSlidingTabStrip;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.linecorp.toss.ui.share.ContactFragment;
import com.linecorp.toss.ui.share.FriendsBaseFragment;
import com.linecorp.toss.ui.share.FriendsMode;
import com.linecorp.toss.ui.share.FriendsPagerAdapter;
import com.linecorp.toss.ui.share.FriendsTitle;
import com.linecorp.toss.ui.share.LineFriendsFragment;
import com.linecorp.toss.ui.share.RecentFriendsFragment;
import com.linecorp.toss.ui.share.SearchFriendsAdapter;
import com.linecorp.toss.ui.share.ShareFriendsEvent;
import com.linecorp.toss.ui.share.ShareMessageSender;
import com.linecorp.toss.ui.share.ShareMode;
import com.linecorp.toss.ui.share.ShareToListLayout;
import com.navercorp.utilset.input.KeyboardUtils;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Handles clicks for the close button and the share button; other views have their own anonymous
 * listeners.
 */
public class ShareActivity extends BaseFragmentActivity implements OnClickListener {
	
	public static final String TAG = ShareActivity.class.getSimpleName();
	
	/**
	 * Public request code; this class never reads it itself.
	 */
	public static final int REQUEST_CODE = 5050;
	/**
	 * Passed to ShareMessageSender when the SMS composer is started after a successful share.
	 */
	private static final int SMS_REQUEST_CODE = 6666;
	/**
	 * Intent extra keys read by initData; the share mode extra decides which of the two flows
	 * runs.
	 */
	public static final String INTENT_DATA_STRING_SHARE_MODE = "share_mode";
	public static final String INTENT_DATA_STRING_RE_SHARE_ID = "re_share_id";
	public static final String INTENT_DATA_STRING_ARRAY_RE_SHARE_ACCESSKEYS = "re_share_access_keys";
	public static final String INTENT_SHARE_HINT_TEXT = "share_hint_text";
	public static final String INTENT_ALL_SELECTED_FLAG = "intent_all_selected_flag";
	public static final String INTENT_TOTAL_ALBUM_COUNT = "intent_total_album_count";
	public static final String INTENT_SELECTED_ALBUM_COUNT = "intent_selected_album_count";
	/**
	 * Title input is cut at 100 characters by a LengthFilter in initView.
	 */
	private static final int EDITTEXT_MAX_LENGTH = 100;
	
	/**
	 * Number of items being shared, shown in the share button label; taken from the checked item
	 * list in SHARE mode and from intent extras or the collage selection in RE_SHARE mode.
	 */
	private long selectedItemCnt;
	/**
	 * Size the server reported for the file that failed last; set by the retry listener and sent
	 * with the next upload attempt, then reset to 0 after a successful upload.
	 */
	private long serverFileSize;
	private ShareMode shareMode;
	
	private UploadTemplate uploadTemplate;
	
	private ShareToListLayout shareToListLayout;
	
	private View shareTitleDummyView;
	/**
	 * Local items picked for a SHARE; uploadCompleteFlagList holds one flag per entry at the same
	 * index.
	 */
	private List<LocalMediaItem> selectedItemList;
	private LinearLayout shareTitleLayout;
	private View shareTitleLayoutDivider;
	/**
	 * Title used when the input is empty; after the input loses focus it is replaced by any
	 * non-empty text the user typed.
	 */
	private String defaultShareTitleText;
	private String shareTitle;
	private ImageView shareTitleDelBtn;
	private EditText shareTitleEditText;
	private ViewPager viewPager;
	private FriendsPagerAdapter friendsPagerAdapter;
	private TossPagerSlidingTabStrip friendsTab;
	private StickyListHeadersListView searchList;
	private ScrollView scrollView;
	private FriendsMode friendsMode;
	private SearchFriendsAdapter searchFriendsAdapter;

	private LinearLayout shareBtn;
	private TossTextView shareBtnTextView;
	private ImageView pencilImage;
	
	private CircleProgressDialog progressDialog;
	/**
	 * shareId, accessKey, shareUrl and shortUrl are filled by the create-share call (or, in
	 * RE_SHARE mode, shareId comes from the intent) and are read by the upload, add-user and
	 * message-sending steps.
	 */
	private String shareId;
	private String accessKey;
	private String shareUrl;
	private String shortUrl;
	/**
	 * Marks which selected items are already uploaded, so a retried ShareTask skips them; rebuilt
	 * only when a task runs outside retry mode.
	 */
	private List<Boolean> uploadCompleteFlagList = new ArrayList<>();
	
	private ShareTask shareTask;
	private ReShareTask reShareTask;
	
	/**
	 * Id returned by the reshare API; recipients are added to this id instead of shareId in
	 * RE_SHARE mode.
	 */
	private String reShareId;
	/**
	 * True when the album was opened with every item selected; ReShareTask then pages in the rest
	 * of the album before re-sharing.
	 */
	private boolean selectAllFlag;
	private long totalFileCnt;
	
	/**
	 * A phone contact can be added only while fewer than 25 are checked, and any contact only
	 * while fewer than 50 are checked in total.
	 */
	private static final int MAX_SMS_RECIPIENTS_COUNT = 25;
	private static final int MAX_RECIPIENTS_COUNT = 50;
	/**
	 * Re-shares with more than 20 access keys are sent in batches of 20; smaller ones use a single
	 * API call.
	 */
	private static final int RESHARE_MAX_COUNT = 20;
	/**
	 * The one alert currently tracked; isAlertDialogShowing checks it so that no second alert
	 * opens on top of it.
	 */
	private Dialog alertDialog;
	/**
	 * Path of the file being uploaded, kept so the upload retry can ask the server how much of
	 * that file it already holds.
	 */
	private String currentResourcePath;
	private TossHttpsApiClient httpsApiClient;
	
	private TossContactSearchEngine searchEngine;
	private FriendsCacheRepository friendsCacheRepository;	
	/**
	 * Set when the LINE and contact fragments report LOAD_COMPLETE; both flags are cleared once
	 * the recent friends list is rebuilt.
	 */
	private boolean apiLoadCompleteOfLineFragment;
	private boolean apiLoadCompleteOfContactFragment;
	private ShareMessageSender shareMessageSender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		httpsApiClient = TossApplication.getInstance().getApiClient();
		shareMessageSender = new ShareMessageSender(this);
		friendsCacheRepository = new FriendsCacheRepository( TossApplication.getInstance().getApplicationContext() );
		
		// initData must run before initView because initView writes defaultShareTitleText into the
		// title input and selectedItemCnt into the button label.
		initData();
		initView();
		// Disables the button even if initView enabled it for contacts that were already checked;
		// the next call to setShareBtnEnable sets it again.
		shareBtn.setEnabled(false);

		// The pager adapter's tabs depend on the mode, so the mode is resolved before the adapter
		// is built.
		friendsMode = findFriendsMode();
		friendsPagerAdapter = new FriendsPagerAdapter(getSupportFragmentManager(), friendsMode, new FriendsTitle(getResources()) );
		viewPager.setAdapter(friendsPagerAdapter);
		// Keeps pages up to two positions away from the current one attached, so hidden friend
		// fragments are not destroyed while the user switches tabs.
		viewPager.setOffscreenPageLimit(2);
		friendsTab.setOnPageChangeListener(new SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Sends a tab-selection click event named after the type of fragment at the chosen
				// page; other fragment types send nothing.
				Fragment currentFirstItem = friendsPagerAdapter.getItem(position);
				
				if (currentFirstItem instanceof RecentFriendsFragment){
					Ace.client().nClick("Select friends", "sel", "sel.lnbrecent", "");
				}
				else if (currentFirstItem instanceof LineFriendsFragment){
					Ace.client().nClick("Select friends", "sel", "sel.lnbline", "");
				}
				else if (currentFirstItem instanceof ContactFragment){
					Ace.client().nClick("Select friends", "sel", "sel.lnbcontact", "");
				}
			}
		});
		friendsTab.setViewPager(viewPager);
		
		// The search list shares the screen space with the pager; showSearchList and
		// hideSearchList switch between them.
		searchFriendsAdapter = new SearchFriendsAdapter(ShareActivity.this);
		searchList.setAdapter(searchFriendsAdapter);
		
	}		
	
	
	/**
	 * GUEST wins over everything else: a non-empty token plus NeoIdSdkManager.isGuest() gives
	 * GUEST, otherwise a false "use_location_flag" preference gives NO_LOCAL_CONTACT, and FULL is
	 * used only when neither holds.
	 */
	private FriendsMode findFriendsMode(){
		FriendsMode friendsMode = FriendsMode.FULL;
		boolean isShowLocalContact = SharedPreferenceUtils.getPreferenceBoolean(ShareActivity.this, "use_location_flag");
		boolean isGuest = StringUtils.isNotEmpty(NeoIdSdkManager.getToken()) && NeoIdSdkManager.isGuest();
		if (isGuest){
			friendsMode = FriendsMode.GUEST;
		}
		else if (!isShowLocalContact){
			friendsMode = FriendsMode.NO_LOCAL_CONTACT;
		}
		
		return friendsMode;
	}
	
	
	@Override
    protected void onPause() {
        super.onPause();
        
        // Hides the soft keyboard whenever the screen leaves the foreground so it is not left open
        // over the next screen.
        if(shareTitleEditText != null) {
            KeyboardUtils.hideSoftKeyboard(ShareActivity.this, shareTitleEditText);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops whichever background task matches the mode so it does not keep running after the
        // screen is gone.
        if (shareMode == ShareMode.SHARE) {
            cancelShare();
        } else if (shareMode == ShareMode.RE_SHARE) {
            cancelReShare();
        }
        
        // Checked contacts live in a singleton, so they are cleared here; otherwise the next share
        // screen would open with this screen's picks.
        CheckedContactManager.getInstance().uncheckAll();
        
        super.onDestroy();
    }
    
    /**
     * Receives ShareFriendsEvent posts through the Otto bus; LOAD_COMPLETE carries the fragment
     * type and RECENT_LOADED carries whether recent friends exist.
     */
    @Subscribe
    public void listenLoadComplete(ShareFriendsEvent event){
    	ShareFriendsEvent.EventType eventType = event.getEventType();
    	if (ShareFriendsEvent.EventType.LOAD_COMPLETE == eventType){
    		ShareFriendsEvent.FriendFragmentType friendFragmentType = (ShareFriendsEvent.FriendFragmentType) event.getData();    		
			if (ShareFriendsEvent.FriendFragmentType.CONTACTS == friendFragmentType){
				apiLoadCompleteOfContactFragment = true;		
			}
    		else if (ShareFriendsEvent.FriendFragmentType.LINE == friendFragmentType){
    			apiLoadCompleteOfLineFragment = true;
    		}
						
    		// In GUEST mode only the contacts fragment has to report before the recent list is
    		// rebuilt; in other modes both the contacts and the LINE fragments must report.
    		if (FriendsMode.GUEST == friendsMode){		
    			if (apiLoadCompleteOfContactFragment){
    				refreshRecentFriends();
    			}
    		}
    		else {
    			if (apiLoadCompleteOfContactFragment && apiLoadCompleteOfLineFragment){
        			refreshRecentFriends();
        		}    			
    		}  			
    	}
    	else if (ShareFriendsEvent.EventType.RECENT_LOADED == eventType){
    		// Opens the recent tab when recent friends exist; otherwise guests land on the
    		// contacts tab and other users on the LINE tab.
    		Boolean isRecentExist = (Boolean) event.getData();
    		if (isRecentExist){
    			viewPager.setCurrentItem(friendsPagerAdapter.getRecentIndex());
    		}
    		else {
    			boolean isGuest = StringUtils.isNotEmpty(NeoIdSdkManager.getToken()) && NeoIdSdkManager.isGuest();
    			if (isGuest){
    				viewPager.setCurrentItem(friendsPagerAdapter.getContactIndex());
    			}
    			else {
    				viewPager.setCurrentItem(friendsPagerAdapter.getLineIndex());
    			}
    		}
    	}
    }
	
	
	/**
	 * Clears both load flags first so the next pair of LOAD_COMPLETE events triggers another
	 * rebuild, then rebuilds the recent cache from every friend fragment and tells listeners to
	 * redraw it.
	 */
	private void refreshRecentFriends(){
		apiLoadCompleteOfContactFragment = false;
		apiLoadCompleteOfLineFragment = false;
	
		friendsCacheRepository.refreshRecent(findAllContacts());
		EventBusProvider.getInstance().post( new ShareFriendsEvent(ShareFriendsEvent.EventType.RECENT_REFRESH, null) );
	}
	
	
	
	/**
	 * Reads the share mode from the intent; with no intent or an unknown mode all share fields
	 * stay at their defaults.
	 */
	private void initData() {
	    searchEngine = new TossContactSearchEngine(ShareActivity.this);
        uploadTemplate = new UploadTemplate(ShareActivity.this);
        Intent intent = getIntent();
        if (intent != null) {
            shareMode = (ShareMode) intent.getSerializableExtra(INTENT_DATA_STRING_SHARE_MODE);
            if (shareMode == ShareMode.SHARE) {
                // In SHARE mode the items come from the CheckedItemManager singleton, not from the
                // intent; selectedItemCnt stays 0 when that list is empty.
                selectedItemList = CheckedItemManager.getInstance().findCheckedItemList();
                defaultShareTitleText = intent.getStringExtra(INTENT_SHARE_HINT_TEXT);
                totalFileCnt = intent.getLongExtra(ShareActivity.INTENT_TOTAL_ALBUM_COUNT, 0);
                if (CollectionUtils.isNotEmpty(selectedItemList)) {
                    selectedItemCnt = selectedItemList.size();
                }
            } else if (shareMode == ShareMode.RE_SHARE) {
                shareId = intent.getStringExtra(INTENT_DATA_STRING_RE_SHARE_ID);
                defaultShareTitleText = intent.getStringExtra(INTENT_SHARE_HINT_TEXT);
                selectAllFlag = intent.getBooleanExtra(INTENT_ALL_SELECTED_FLAG, false);
                totalFileCnt = intent.getLongExtra(ShareActivity.INTENT_TOTAL_ALBUM_COUNT, 0);
                selectedItemCnt = intent.getLongExtra(ShareActivity.INTENT_SELECTED_ALBUM_COUNT, 0);
                // A selected count of 0 or a missing extra falls back to the number of items
                // checked in the collage view.
                if (selectedItemCnt == 0) {
                    selectedItemCnt = CollageViewCheckedItemManager.getInstance().findCheckedItemCount();
                }
            }
        }
    }
	
	/**
	 * Both views are null-checked because this can be called from listeners before or after
	 * initView has found them.
	 */
	private void showShareTitle() {
		if (null != shareTitleLayout) {
			shareTitleLayout.setVisibility(View.VISIBLE);
		}
		
		if(shareTitleLayoutDivider != null) {
		    shareTitleLayoutDivider.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideShareTitle() {
		if (null != shareTitleLayout) {
			shareTitleLayout.setVisibility(View.GONE);
		}
		
		if(shareTitleLayoutDivider != null) {
            shareTitleLayoutDivider.setVisibility(View.GONE);
        }
	}

	/**
	 * Finds every view, wires the listeners and sets the starting state of the title input, the
	 * share button and the recipient bubbles.
	 */
	private void initView() {
		scrollView = (ScrollView) findViewById(R.id.share_to_layout_scrollview);
		shareTitleLayoutDivider = (View) findViewById(R.id.share_title_layout_divider);
		
		shareToListLayout = (ShareToListLayout) findViewById(R.id.share_to_layout);
		// The recipient layout reports typing, taps and bubble removals to
		// shareFriendListLayoutListener declared at the end of this class.
		shareToListLayout.setShareFriendListLayoutListener(shareFriendListLayoutListener);
		
		shareTitleDelBtn = (ImageView) findViewById(R.id.share_title_del_btn);
		shareTitleDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTitleEditText.setText("");
			}
		});
		// Lets the recipient layout scroll its own container as bubbles are added.
		shareToListLayout.setScrollView(scrollView);;
		shareTitleLayout = (LinearLayout) findViewById(R.id.share_title_layout);
		viewPager = (ViewPager) findViewById(R.id.share_friends_pager);
		searchList = (StickyListHeadersListView) findViewById(R.id.search_list);
		
		friendsTab = (TossPagerSlidingTabStrip) findViewById(R.id.share_friends_tabs);
		
		// A tapped search result goes through checkContact, which applies the same limits as
		// picking from a tab.
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) searchFriendsAdapter.getItem(position);
                checkContact(contact);
            }
        });
		
		searchList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll restores the title and hides the keyboard and the
                // input cursor; idle and fling states are ignored.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
                        showShareTitle();
                        KeyboardUtils.hideSoftKeyboard(ShareActivity.this, absListView);
                        shareToListLayout.showInputBoxCursor(false); 
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                    case OnScrollListener.SCROLL_STATE_FLING:
                    default:
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });
		
				
		ImageButton shareCloseBtn = (ImageButton) findViewById(R.id.share_close_btn);
		shareCloseBtn.setOnClickListener(this);
		shareTitleEditText = (EditText) findViewById(R.id.share_title_edittext);
		
		// Focusing the title selects all of it, so typing replaces the default text in one step.
		shareTitleEditText.setSelectAllOnFocus(true);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(EDITTEXT_MAX_LENGTH);
		shareTitleEditText.setFilters(filterArray);
		shareTitleEditText.setText(defaultShareTitleText);
		
		pencilImage = (ImageView) findViewById(R.id.share_title_pencil_image);
		
		
		
		// Returning false lets the normal long-press handling, such as text selection, still run
		// after the color change.
		shareTitleEditText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				shareTitleEditText.setTextColor(getResources().getColor(R.color.gray_22));
				return false;
			}
		});
		
		shareTitleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// While focused the title is dark with a clear button; when it loses focus it
				// returns to the accent color with the pencil icon.
				if(hasFocus) {
					pencilImage.setVisibility(View.INVISIBLE);
					shareTitleEditText.setTextColor(getResources().getColor(R.color.gray_22));
					shareTitleDelBtn.setVisibility(View.VISIBLE);
				} else {
					shareTitleDelBtn.setVisibility(View.GONE);
					shareTitleEditText.setTextColor(getResources().getColor(R.color.toss_color));
					pencilImage.setVisibility(View.VISIBLE);
					// Restores a wrap-content width with weight 1 and a 7 pixel right margin,
					// since afterTextChanged fixes the width to the measured text.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1.0f;
					params.setMargins(0, 0, (int)7, 0);
					params.gravity = Gravity.CENTER_VERTICAL;
					shareTitleEditText.setLayoutParams(params);
					// An emptied title is refilled with the last default, while a typed title
					// becomes the new default, so the share button falls back to it later.
					if(StringUtils.isEmpty(shareTitleEditText.getText().toString())) {
						shareTitleEditText.setText(defaultShareTitleText);
					} else {
						defaultShareTitleText = shareTitleEditText.getText().toString();
					}
				}
			}
		});
		
		shareTitleEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTitleEditText.setTextColor(getResources().getColor(R.color.gray_22));
			}
		});

		shareTitleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Sizes the input to its text: each glyph width is cut to an int and summed, e.g.
			// widths 7.6 and 8.4 give 7 + 8 = 15 pixels, and empty text gets a width of 10.
			@Override
			public void afterTextChanged(Editable s) {
				String text = "";
				float measuredText = 0.0f;
				
				text = shareTitleEditText.getText().toString();
				float[] widths = new float[text.length()];
				int amountOfCharacters = shareTitleEditText.getPaint().getTextWidths(text, 0, text.length(), widths);
				for (int n = 0; n < amountOfCharacters && n < widths.length; n++) {
				 measuredText +=  (int)widths[n];
				}
			
				if(measuredText == 0.0f) 
					measuredText = 10;
				shareTitleEditText.setWidth((int)measuredText);
			}
		});

		// Starts with focus in the recipient input rather than in the title.
		shareToListLayout.setFocus(true);
		
		shareBtn = (LinearLayout) findViewById(R.id.share_btn_layout);
		shareBtn.setOnClickListener(this);
		shareBtnTextView = (TossTextView) findViewById(R.id.share_btn_text);

		// The pencil icon and the dummy view beside the title both open the title for editing with
		// the keyboard shown.
		pencilImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTitleEditText.setCursorVisible(true);
				shareTitleEditText.requestFocus();
				KeyboardUtils.showSoftKeyboard(ShareActivity.this, shareTitleEditText);
				shareTitleEditText.setTextColor(getResources().getColor(R.color.gray_22));
			}
		});
		
		shareTitleDummyView = (View) findViewById(R.id.share_friend_layout_dummy_view) ;
		shareTitleDummyView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareTitleEditText.setCursorVisible(true);
				shareTitleEditText.requestFocus();
				KeyboardUtils.showSoftKeyboard(ShareActivity.this, shareTitleEditText);
				shareTitleEditText.setTextColor(getResources().getColor(R.color.gray_22));
			}
		});

		// Reflects contacts already checked in the singleton when the screen opens.
		setShareBtnEnable(CheckedContactManager.getInstance().findCheckedCount());
		
		// hide the bubble button once the layout is ready
        shareToListLayout.post(new Runnable() {
            @Override
            public void run() {
                shareToListLayout.showBubbleButton(false); 
            }
        });
		
		// Shows the number of items to be shared on the button label.
		setShareBtnCount();
		
	}
	
	/**
	 * Toggles a contact: an already checked one is removed with its bubble; a new one is added
	 * only if both recipient limits allow it, else an alert is shown and nothing changes.
	 */
	public void checkContact(Contact contact){
		CheckedContactManager contactManager = CheckedContactManager.getInstance();
				
	    if (contactManager.isItemChecked(contact)) {
            contactManager.remove(contact);
            shareToListLayout.removeSelectedBubble(contact);
            shareToListLayout.showBubbleButton(true);
            shareToListLayout.showInputBoxCursor(false);
        } else {
            int checkedCount = contactManager.findCheckedCount();
            int checkedLocalCount = contactManager.findCheckedItemCount(ContactType.CONTACTS);
            
            // With 49 contacts checked, 49 + 1 = 50 is allowed; with 50 checked, 51 exceeds the
            // limit and only the alert is shown.
            if (checkedCount + 1 > MAX_RECIPIENTS_COUNT) {
                if (!isAlertDialogShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                    builder.setTitle(getString(R.string.max_recipients))
                            .setMessage(getString(R.string.max_recipients_description))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                
                return;
            } 
            
            // The phone-contact limit counts only CONTACTS entries, so a 26th phone contact is
            // refused even when the total is well under 50.
            if (ContactType.CONTACTS == contact.getContactType() && 
                    checkedLocalCount + 1 > MAX_SMS_RECIPIENTS_COUNT) {
                if (!isAlertDialogShowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                    builder.setTitle(getString(R.string.max_sms_recipients))
                            .setMessage(getString(R.string.max_sms_recipients_descripion))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                
                return;
            } 
            
            contactManager.add(contact);
            shareToListLayout.addUser(contact); 
            shareToListLayout.showBubbleButton(true);
            showShareTitle();
            shareToListLayout.showInputBoxCursor(false); 
        }
	    
		// Runs after both add and remove so the button and layout always match the new count.
		setShareBtnEnable(contactManager.findCheckedCount());
		hideSearchList();
		showShareTitle();
		KeyboardUtils.hideSoftKeyboard(ShareActivity.this, shareToListLayout);
	}
	

	private void hideSearchList(){
		searchList.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		friendsTab.setVisibility(View.VISIBLE);
	}
	
	private void showSearchList(){
		searchList.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		friendsTab.setVisibility(View.GONE);
	}
	
	
	/**
	 * Dismisses the progress dialog and cancels ShareTask only if it has not finished;
	 * cancel(true) may interrupt the thread in the middle of an upload.
	 */
	private void cancelShare() {
		dismissProgressDialog();
		if (null != shareTask && shareTask.getStatus() != ShareTask.Status.FINISHED){
			shareTask.cancel(true);
		}
	}
	
	/**
	 * Safe to call when no dialog was ever created or it is already gone.
	 */
	private void dismissProgressDialog(){
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void cancelReShare() {
		dismissProgressDialog();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// Cancels ReShareTask only while it is still pending or running.
		if (null != reShareTask && reShareTask.getStatus() != ReShareTask.Status.FINISHED) {
			reShareTask.cancel(true);
		}
	}
	
	private boolean isAlertDialogShowing() {
		return (alertDialog != null && alertDialog.isShowing());
	}
	
	/**
	 * Close sends a click event and finishes; share sends a click event, picks the title and
	 * decides whether a notice must come before doShare.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (R.id.share_close_btn == id) {
			Ace.client().nClick("Select friends", "sel", "sel.close", "");
			finish();
		}
		// 공유 버튼 클릭시
		else if (R.id.share_btn_layout == id) {
			Ace.client().nClick("Select friends", "sel", "sel.share", "");
			// Keyboard 숨기기 
			KeyboardUtils.hideSoftKeyboard(ShareActivity.this, shareTitleEditText);
	        
			// An empty title input falls back to defaultShareTitleText.
			if(StringUtils.isEmpty((shareTitleEditText.getText().toString()))) {
				shareTitle = defaultShareTitleText;
			} else {
				shareTitle = shareTitleEditText.getText().toString();
			}
			
			CheckedContactManager contactManager = CheckedContactManager.getInstance();
			int checkedLocalCount = contactManager.findCheckedItemCount(ContactType.CONTACTS);
			
			// Only shares with phone contacts need the SMS checks; others go straight to doShare.
			if (checkedLocalCount > 0) {
			    // A device without telephony cannot send SMS, so it gets an alert and the share
			    // does not start.
			    boolean hasTelephonyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			    if (hasTelephonyFeature) {
			        // 이미 한번 확인한 유저에게는 sms 안내를 다시 보여주지 않는다.
	                boolean isSmsConfirmed = SharedPreferenceUtils.getPreferenceBoolean(ShareActivity.this, "IS_SMS_SEND_CONFIRMED");
	                if (!isSmsConfirmed) {
	                    if (!isAlertDialogShowing()) {
	                        final TossCheckBoxDialog tossCheckBoxDialog = new TossCheckBoxDialog(ShareActivity.this);
	                        alertDialog = tossCheckBoxDialog;
	                        tossCheckBoxDialog.setDialogMessage(getString(R.string.line_sms_alert));
	                        tossCheckBoxDialog.setCheckBoxMessage(getString(R.string.show_again_option));
	                        // Saves the "don't show again" choice only when the box is checked,
	                        // and starts the share on OK either way.
	                        tossCheckBoxDialog.setTossCheckBoxDialogListener(new TossCheckBoxDialog.TossCheckBoxDialogListener() {
	                            @Override
	                            public void onClickOkButton(boolean isCheckboxChecked) {
	                                if (isCheckboxChecked) {
	                                    SharedPreferenceUtils.putPreferenceValue(ShareActivity.this, "IS_SMS_SEND_CONFIRMED", true);
	                                }
	                                
	                                tossCheckBoxDialog.dismiss();
	                                doShare();
	                            }
	                        });
	                        
	                        tossCheckBoxDialog.show();
	                    }
	                } else {
	                    doShare();
	                }
			    } else {
	                if (!isAlertDialogShowing()) {
	                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
	                    builder.setTitle(R.string.wifi_device_title) 
	                            .setMessage(getString(R.string.wifi_device))
	                            .setCancelable(false)
	                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    dialog.cancel();
	                                }
	                            });
	    
	                    alertDialog = builder.create();
	                    alertDialog.show(); 
	                }
			    }
				
			} else {
			    doShare();
			}
		}
	}

    /**
     * In SHARE mode it sorts the picked items into images, videos under the size limit and videos
     * at or over it, and that mix decides whether the task starts at once, after a notice, or not
     * at all; RE_SHARE always starts ReShareTask at once.
     */
    private void doShare() {
        if (shareMode == ShareMode.SHARE) {
            boolean isIncludeMaxSizeVideoFile = false;
            boolean isIncludeNormalSizeVideoFile = false;
            boolean isIncludeImageFile = false;
            final List<LocalMediaItem> removeItemList = new ArrayList<LocalMediaItem>();
            
            CharSequence subTitle = "";
            for (int i = 0; i < selectedItemList.size(); i++) {
                if (selectedItemList.get(i).isVideo()) {
                    // A video whose size reaches getVideoMaxSize() is marked for removal, e.g.
                    // with a limit of 100 and a file of 100 the file is dropped, not uploaded.
                    long fileSize = VideoFileUtils.getFileSize(selectedItemList.get(i));
                    TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
                    if (fileSize >= tossConfig.getVideoMaxSize()) {
                        isIncludeMaxSizeVideoFile = true;
                        removeItemList.add(selectedItemList.get(i));
                    } else {
                        isIncludeNormalSizeVideoFile = true;
                    }
                } else {
                    isIncludeImageFile = true;
                }
            }
            
            // Images only starts ShareTask with no notice; any video adds a notice whose subtitle
            // names the mix, e.g. two photos plus one oversized video gives type3.
            if (isIncludeImageFile) {
                
                if (!isIncludeMaxSizeVideoFile && isIncludeNormalSizeVideoFile) {
                    subTitle = getResources().getText(R.string.share_dialog_sub_title_type1);
                } else if (isIncludeMaxSizeVideoFile && isIncludeNormalSizeVideoFile) {
                    subTitle = getResources().getText(R.string.share_dialog_sub_title_type2);
                } else if (isIncludeMaxSizeVideoFile && !isIncludeNormalSizeVideoFile) {
                    subTitle = getResources().getText(R.string.share_dialog_sub_title_type3);
                } else if (!isIncludeMaxSizeVideoFile && !isIncludeNormalSizeVideoFile) {
                    shareTask = new ShareTask(false, false);    
                    shareTask.execute(new Void[0]);
                    
                    return;
                }
            } else {
                if (!isIncludeMaxSizeVideoFile && isIncludeNormalSizeVideoFile) {
                    subTitle = getResources().getText(R.string.share_dialog_sub_title_type1);
                } else if (isIncludeMaxSizeVideoFile && isIncludeNormalSizeVideoFile){
                    subTitle = getResources().getText(R.string.share_dialog_sub_title_type2);
                } else if (isIncludeMaxSizeVideoFile && !isIncludeNormalSizeVideoFile) {
                    if (!isAlertDialogShowing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                        builder.setTitle(getString(R.string.error_size_limit))
                            .setMessage(getString(R.string.error_size_limit_description))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                        
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                    
                    return;
                } else if (!isIncludeMaxSizeVideoFile && !isIncludeNormalSizeVideoFile) {
                    return;
                }
            }
            
            final TossBottomPopupDialog shareNoticeDialog = new TossBottomPopupDialog(ShareActivity.this);
            shareNoticeDialog.setOkBtnText(getResources().getString(R.string.ok));
            shareNoticeDialog.setCancelText(getResources().getString(R.string.cancel));
            shareNoticeDialog.setMainTitle(getResources().getString(R.string.share_dialog_main_title));
            shareNoticeDialog.setSubtitle(subTitle);

            shareNoticeDialog.setLayoutBackground(R.color.white);
            shareNoticeDialog.setBottomPopupDialogListener(new TossBottomPopupDialog.BottomPopupDialogListener() {
                @Override
                public void onClickOkBtn() {
                    if (CollectionUtils.isNotEmpty(removeItemList)) {
                        for (LocalMediaItem item : removeItemList) {                               
                            selectedItemList.remove(item);
                        }
                    }
                    
                    shareNoticeDialog.dismiss();
                    // A new task is built for each attempt because an AsyncTask can be executed
                    // only once.
                    shareTask = new ShareTask(false, false);    
                    shareTask.execute(new Void[0]);
                }

                @Override
                public void onClickCancelBtn() {
                    shareNoticeDialog.dismiss();
                }
            });
            shareNoticeDialog.show();
        }
        else {
            reShareTask = new ReShareTask(false, false);    
            reShareTask.execute(new Void[0]);
        }
    }
	/**
	 * Enables the button only for a non-zero count and swaps its background; padding is set again
	 * after each background change, e.g. 15 dp becomes 30 pixels at density 2.0.
	 */
	private void setShareBtnEnable(int selectItemCnt) {
	    final DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (selectItemCnt == 0) {
            shareBtn.setEnabled(false);
            shareBtn.setBackgroundResource(R.drawable.picnor_icon);
        } else {
            shareBtn.setEnabled(true);
            shareBtn.setBackgroundResource(R.drawable.picslct_icon);
        }
        
        shareBtn.setPadding( (int)( metrics.density * 15 ), 0, (int)(metrics.density * 15 ), 0);
	}

	private void setShareBtnCount() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fills the count into the share_count string, e.g. 12 items becomes that string with 12
        // in it.
        String shareBtnTxt = getString(R.string.share_count, selectedItemCnt);
        shareBtnTextView.setText(shareBtnTxt);
        shareBtn.setPadding( (int)( metrics.density * 15 ), 0, (int)(metrics.density * 15 ), 0);
    }
	
	/**
	 * Asks the listening screens to refresh their share list after a share succeeds.
	 */
	private void postMyTossRefreshEvent() {
		EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
	}
	
	/**
	 * Uploads one item on the calling thread through UploadTemplate and returns 1 for success or 3
	 * for an I/O error, the same values as ShareTask SUCCESS and ERROR; a null result from the
	 * template is treated as success.
	 */
	private int upload(final LocalMediaItem selectedItem, final String resourcePath, final long serverFileSize) {
		Integer result = uploadTemplate.upload(selectedItem, new UploadCallback<Integer>() {
			@Override
			public Integer doTask(File file, long originFileSize) {	
				// The callback gets the file UploadTemplate prepared plus the item's original
				// size, and sends it as one multipart request with a file part and a "params"
				// string part.
				MultiPartUploader multipartUploader = new MultiPartUploader();
				String mimeType = null;
				if (selectedItem.isImage()) {
					mimeType = "image/*";
				} else {
					mimeType = "video/*";
				}
				
				// The size the server already holds is handed to the file part as well as to the
				// upload parameters.
				MultipartFileItem multipartFileItem = new MultipartFileItem("dummy", file, mimeType, serverFileSize); 
				List<MultipartStringItem> multipartStringItemList = new ArrayList<MultipartStringItem>();
				MultipartStringItem multipartParams = new MultipartStringItem("params", createUploadParameter(originFileSize));  
				multipartStringItemList.add(multipartParams);
						
				try {	
					TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
					URL url = new URL(tossConfig.getUploadUrl()); 
					// The session cookie wraps the current NeoId token in quotes.
					String cookie = "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"";
					multipartUploader.upload(url, cookie, multipartFileItem, multipartStringItemList);
				} catch (IOException e) {
					// which mean UPLOAD_ERROR
					TossLog.e(TAG, "UPLOAD_ERROR", e);
					return 3;
				}
				
				TossLog.d(TAG, "UPLOAD_SUCCESS");
				return 1;
			}
			
			// Builds the "params" text: images use IMAGE with flags true/false and videos use
			// VIDEO with flags true/true; both carry the file name, server size, original size and
			// resource path.
			private String createUploadParameter(long originFileSize) {
				ObsUploadParameterCreator obsUploadParameterCreator = new ObsUploadParameterCreator();
				
				ObsUploadParameterCreator.ObsUploadParameter obsUploadParameter = null;

                String fileName = selectedItem.getFileName(true);
				if (selectedItem.isImage()) {
					obsUploadParameter = new ObsUploadParameterCreator.ObsUploadParameter(ObsUploadParameterCreator.FileType.IMAGE, fileName, 
							serverFileSize, originFileSize, resourcePath, true, false);
				} else if (selectedItem.isVideo()) {
					obsUploadParameter = new ObsUploadParameterCreator.ObsUploadParameter(ObsUploadParameterCreator.FileType.VIDEO, fileName, 
							serverFileSize, originFileSize, resourcePath, true, true);
				}
				
				return obsUploadParameterCreator.createUploadParameter(obsUploadParameter);
			}
			
		});
		
		return result == null ? 1 : result;
	} 
	
	
	/**
	 * Turns each checked contact into a typed key: LINE and LINE_GROUP become "key@line", TOSS
	 * "key@toss", CONTACTS "key@contact"; any other type is left out, so the array can be shorter
	 * than the set.
	 */
	private String[] extractUserKeys(Set<Contact> checkedContacts) {
		List<String> userKeyList = new ArrayList<>();
		for( Contact each : checkedContacts){
			ContactType contactType = each.getContactType();
			
			if( ContactType.LINE_GROUP == contactType || ContactType.LINE  == contactType){
				userKeyList.add( each.getUserKey() + "@line");
			}
			else if (ContactType.TOSS == contactType){
				userKeyList.add( each.getUserKey() + "@toss");
			}
			else if( ContactType.CONTACTS == contactType){
				userKeyList.add( each.getUserKey() + "@contact");		
			}
		}

		return userKeyList.toArray( new String[userKeyList.size()] );
	}
	
	/**
	 * Searches LINE friends and TOSS friends only, without phone contacts; any exception is logged
	 * and leaves the previous results in the adapter.
	 */
	private void totalSearch(String searchKeyword) {
        try {
            List<Contact> lineFriends = findLineContacts();
            List<Contact> tossFriends = findTossFriends();
            // Copies the LINE list so that adding TOSS friends does not change the list returned
            // by the fragments.
            List<Contact> contactsWithoutLocal = new ArrayList<>(lineFriends);
            contactsWithoutLocal.addAll(tossFriends);
            List<Contact> searchedResults = searchEngine.searchAll(searchKeyword, contactsWithoutLocal);
            searchFriendsAdapter.changeAllData(searchedResults);
        } catch (Exception e) {
            TossLog.e(TAG, "Contact search ERROR", e);
        }
    }
	
	/**
	 * Joins the searchable friends of every FriendsBaseFragment page; pages that return null or
	 * empty add nothing.
	 */
	private List<Contact> findAllContacts() {
		List<Contact> all = new ArrayList<>();
		for (int i = 0, n = friendsPagerAdapter.getCount(); i < n; ++i) {
			Fragment fragment = friendsPagerAdapter.getItem(i);
			if (fragment instanceof FriendsBaseFragment) {
				FriendsBaseFragment targetFragment = (FriendsBaseFragment) fragment;
				List<Contact> friends = targetFragment.getSearchTargetFriends();
				if (CollectionUtils.isNotEmpty(friends)) {
					all.addAll(friends);
				}
			}
		}
		
		return all;
	}

	
	/**
	 * Same walk as findAllContacts, limited to LineFriendsFragment pages.
	 */
	private List<Contact> findLineContacts() {
		List<Contact> all = new ArrayList<>();
		for (int i = 0, n = friendsPagerAdapter.getCount(); i < n; i++) {
			Fragment fragment = friendsPagerAdapter.getItem(i);
			if (fragment instanceof LineFriendsFragment) {
				LineFriendsFragment targetFragment = (LineFriendsFragment) fragment;
				List<Contact> friends = targetFragment.getSearchTargetFriends();
				if (CollectionUtils.isNotEmpty(friends)) {
					all.addAll(friends);
				}
			}
		}
		
		return all;
	}
	
	
	/**
	 * Returns the TOSS friends of the first ContactFragment page, or an empty list when the
	 * adapter has none (GUEST and other modes may lack it).
	 */
	private List<Contact> findTossFriends() {
		for (int i = 0, n = friendsPagerAdapter.getCount(); i < n; i++) {
			Fragment fragment = friendsPagerAdapter.getItem(i);
			if (fragment instanceof ContactFragment) {
				ContactFragment targetFragment = (ContactFragment) fragment;
				return targetFragment.findTossFriends();				
			}
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Any checked phone contact selects the album_created message for the progress dialog,
	 * otherwise shared.
	 */
	private int findCompleteMessageStringRes(){
		CheckedContactManager contactManager = CheckedContactManager.getInstance();		
		int checkedLocalCount = contactManager.findCheckedItemCount(ContactType.CONTACTS);
		return ( checkedLocalCount > 0 ) ? R.string.album_created : R.string.shared;
	}
	
	/**
	 * Shown when the server rejects the recipients; OK clears every check and bubble, disables the
	 * share button and asks the friend fragments to reload.
	 */
	private void showInvalidShareUserDialog(){
		if (!isAlertDialogShowing() && !isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
			builder.setTitle( getString(R.string.refresh_friends_title) ) 
					.setMessage( getString(R.string.refresh_friends) )
					.setCancelable(false)
					.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {							
							CheckedContactManager contactManager = CheckedContactManager.getInstance();
							contactManager.uncheckAll();
							
							setShareBtnEnable( contactManager.findCheckedCount() );
							shareToListLayout.removeAllUsers();
							
							EventBusProvider.getInstance().post( new ShareFriendsEvent(ShareFriendsEvent.EventType.RELOAD_FRIENDS, null) );
							dialog.cancel();
						}
					});

			alertDialog = builder.create();
			alertDialog.show();				
		}
	}
	
	
	/**
	 * Creates a share, uploads each selected item in order, adds the recipients and sends LINE
	 * messages; each result code leads to a different step in onPostExecute.
	 */
	private class ShareTask extends AsyncTask<Void, Integer, Integer> {
		private final static int SUCCESS = 1;
		private final static int CANCEL = 2;
		private final static int ERROR = 3;
		private final static int CREATE_SHARE_ID_ERROR = 4;
		private final static int INVAILID_SHARE_USER = 5;
		/**
		 * retryMode reuses the progress dialog and upload flags of the failed run;
		 * retryCreateShareMode also calls the create-share API again.
		 */
		private boolean retryMode;
		private boolean retryCreateShareMode;
		
		public ShareTask(boolean retryMode, boolean retryCreateShareMode) {
			this.retryMode = retryMode;
			this.retryCreateShareMode = retryCreateShareMode;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
				
				TossLog.d(TAG, "--onPreExecute--");
				TossLog.d(TAG, "retryMode:" + String.valueOf(retryMode) 
				        + "\nshareId:" + String.valueOf(shareId)
				        + "\nshareUrl:" + String.valueOf(shareUrl) 
				        + "\nshortUrl:" + String.valueOf(shortUrl));
				
				// A first run creates the dialog and one false flag per selected item; a retry
				// keeps both so finished uploads are not repeated.
				if (!retryMode) {
					progressDialog = new CircleProgressDialog(ShareActivity.this);
					uploadCompleteFlagList.clear();
					 
					for (int i = 0; i < selectedItemList.size(); i++) {
					    uploadCompleteFlagList.add(false);
					}
				}
				
				progressDialog.setMaxProgress(selectedItemList.size());
				progressDialog.setProgressMessage(getString(R.string.sharing));
				progressDialog.setCompleteMessage(getString(findCompleteMessageStringRes()));
			
				
				// Cancelling or dismissing the dialog cancels this task, which doInBackground
				// notices at its next isCancelled check.
				progressDialog.setCancelListener(new CircleProgressDialog.CancelListener() {
					@Override
					public void cancel() {
						ShareTask.this.cancel(true);
					}
				});
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						ShareTask.this.cancel(true);
						cancelShare();
					}
				});
				
				// Progress가 있을 경우 팝업이 안나옴
				if (!retryMode && progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				} 
			} catch (Exception e) {
				TossLog.e(TAG, "onPreExecute() Error", e);
			}
		}
		@Override
		protected Integer doInBackground(Void... params) {
			TossLog.d(TAG, "--doInBackground--");
			
			//--------------------------------------------------
			// Share Create API 호출 및 responseJson 예외처리
			//--------------------------------------------------
			try {
			    // The create-share call runs on a first run and on a create-share retry, but is
			    // skipped on an upload retry so the same shareId and accessKey are reused.
			    if (!retryMode || retryCreateShareMode){
			        TossShareCreateResponse createShareJson = null;

			        createShareJson = httpsApiClient.requestSyncShareCreate(shareTitle, "", "");
					
					if (null == createShareJson) {
						return CREATE_SHARE_ID_ERROR;
					}
					
					TossShareCreateResponse.TossShareCreateItem tossShareCreateItem = createShareJson.getResult();
					if (null == tossShareCreateItem) {
						return CREATE_SHARE_ID_ERROR;
					}
					
					shareId = tossShareCreateItem.getShareId().toString();
					accessKey = tossShareCreateItem.getAccessKey();
					shareUrl = tossShareCreateItem.getShareUrl().replaceFirst("http://", "");
					shortUrl = tossShareCreateItem.getShortUrl();
			    }
			} catch (Exception e) {
				return CREATE_SHARE_ID_ERROR;
			}
			
			//--------------------------------------------------
			// Upload Task
			//--------------------------------------------------
			try {
				// Cancellation is checked before and after each upload; items flagged as done are
				// skipped, e.g. with 5 items and a failure on the third, a retry starts at the
				// third.
				for (int i = 0; i < selectedItemList.size(); i++) {
					// 업로드가 완료된 아이템일 경우 건너뛴다.
					if (uploadCompleteFlagList.get(i)) {
					    if (isCancelled()) {
							return CANCEL;
						}
						continue;
					}
					
					if (isCancelled()) {
						return CANCEL;
					}
					
					LocalMediaItem selectedItem = selectedItemList.get(i);
					// The server path is the access key, ":/" and the item's file name.
					String resourcePath = accessKey + ":/" + selectedItem.getFileName(true);

					currentResourcePath = resourcePath;
					// serverFileSize is 0 on a first run. After an upload error it holds the size
					// the server reported for currentResourcePath, and goes back to 0 once that file is uploaded.
					int uploadResult = upload(selectedItem, resourcePath, serverFileSize);
					if (uploadResult == 3) {
						return ERROR;
					}
					serverFileSize = 0;
					
					// Progress is the count of items handled so far, e.g. 3 after the third item.
					publishProgress(i +1);
					uploadCompleteFlagList.set(i, true);
					
					if (isCancelled()) {
						return CANCEL;
					}
				}
				
				//--------------------------------------------------
				// API : Add Share User
				//--------------------------------------------------
				boolean addShareUserRet = addShareUser();
				if (!addShareUserRet) {
					return INVAILID_SHARE_USER;
				}
				
				// 라인톡 전송
	            sendShareLineMessage();
	            
			} catch (Exception e) {
				return ERROR;
			}
		    
			return SUCCESS;
		}

		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setCurrentProgress(values[0]);
		}

		/**
		 * Runs on the main thread; re-enables the share button and then finishes, shows a retry
		 * state, or cancels, depending on the result.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			shareBtn.setEnabled(true);
			if (result == SUCCESS) { 
				finishWhenSuccess();
			} else if(result == ShareTask.ERROR) {
				TossLog.i(TAG, "--FILE_UPLOAD_ERROR--");
				progressDialog.setError(true);
				Ace.client().nClick("Error", "err", "err", "");
				if (StringUtils.isEmpty(accessKey)) {
					TossLog.e(TAG, "SHARE_NO_ACCESSKEY");
				}
				// An upload failure retries through createUploadFailRetryListener, which first
				// asks the server for the partial file size.
				progressDialog.setRetryListener(createUploadFailRetryListener());
			} else if (result == ShareTask.CREATE_SHARE_ID_ERROR) {
				TossLog.i(TAG, "--CREATE_SHARE_ID_ERROR--");
				progressDialog.setError(true);
				Ace.client().nClick("Error", "err", "err", "");
				progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
					@Override
					public void retry() {
						Ace.client().nClick("Error", "err", "err.retry", "");
						// This retry keeps upload flags and the dialog but creates the share
						// again.
						shareTask = new ShareTask(true, true);	
						shareTask.execute(new Void[0]);
				}});				
			} else if (result == ShareTask.INVAILID_SHARE_USER) {
				cancelShare();
				showInvalidShareUserDialog();
			} else if (result == ShareTask.CANCEL) {
				TossLog.i(TAG, "--SHARE_TASK CANCEL--");
				Ace.client().nClick("Error", "err", "err.cancel", "");
				cancelShare();
			} else {
				// Any other result code ends the screen without setting a result.
				finish();
			}
			
		}
		
		
	}

	/**
	 * Opens the SMS composer only when phone contacts are checked, passing the sender's nickname
	 * and the short URL.
	 */
	private void sendShareSmsMessage() {
	    CheckedContactManager contactManager = CheckedContactManager.getInstance();       
        List<Contact> localFriends = contactManager.findCheckedItems(ContactType.CONTACTS);
        if (CollectionUtils.isNotEmpty(localFriends)){
            String nickName = getUserNickName();
            shareMessageSender.startSmsActivity(ShareActivity.this, SMS_REQUEST_CODE, localFriends, nickName, shortUrl);
        }
    }
	
	/**
	 * Falls back to the default name when the application or user info is missing or the nickname
	 * is null.
	 */
	private String getUserNickName() {
        TossApplication application = TossApplication.getInstance(); 
        String defaultUserName = getResources().getString(R.string.mytoss_default_username);
        if (null != application) {
            TossUserInfoResponse.TossUserInfoItem userInfo = application.getTossUserInfo();
            if (null != userInfo) {
                defaultUserName = StringUtils.defaultString(userInfo.getNickName(), defaultUserName);
            } 
        }
        
        return defaultUserName;
    }
	
   /**
    * Sends the share title and URL to checked LINE users and LINE groups; does nothing when there
    * are none.
    */
   private void sendShareLineMessage() {
       CheckedContactManager contactManager = CheckedContactManager.getInstance();       
       List<Contact> lineFriends = contactManager.findCheckedItems(ContactType.LINE, ContactType.LINE_GROUP);
       if (CollectionUtils.isNotEmpty(lineFriends)){
           shareMessageSender.sendLineMessage(ShareActivity.this, lineFriends, shareTitle, shareUrl);
       }
   }
	
	/**
	 * Re-shares items of an existing album: large selections are loaded in pages and sent in
	 * batches of 20 keys, small ones in one call, then recipients are added and LINE messages
	 * sent.
	 */
	private class ReShareTask extends AsyncTask<Void, Integer, Integer> {
		private final static int SUCCESS = 1;
		private final static int CANCEL = 2;
		private final static int ERROR = 3;
		private final static int DATA_LOAD_FAIL = 4;
		private final static int INVAILID_SHARE_USER = 5;
		
		private boolean retryMode;
		/**
		 * retryMode reuses the progress dialog; isDataLoadFail makes a retry load the album data
		 * again.
		 */
		private boolean isDataLoadFail;
		/**
		 * Number of files asked for in each paged file-list request.
		 */
		private final int PAGING_ROW = 15;
		private ArrayList<CollageViewTossMediaItem> fileItemList = new ArrayList<CollageViewTossMediaItem>();
		private String[] reshareAccessKeys;
		
		public ReShareTask(boolean retryMode, boolean isDataLoadFail) {
			this.retryMode = retryMode;
			this.isDataLoadFail = isDataLoadFail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!retryMode) {
				progressDialog = new CircleProgressDialog(ShareActivity.this);
			}

			// The maximum starts at selectedItemCnt and may be raised later from doInBackground
			// once more of the album is loaded.
			progressDialog.setMaxProgress(selectedItemCnt);
			progressDialog.setProgressMessage(getString(R.string.sharing));
			progressDialog.setCompleteMessage(getString(findCompleteMessageStringRes()));
			progressDialog.setCancelListener(new CircleProgressDialog.CancelListener() {
				@Override
				public void cancel() {
					cancelReShare();
					ReShareTask.this.cancel(true);
				}
			});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ReShareTask.this.cancel(true);
					cancelReShare();
				}
			});
			if (!retryMode && progressDialog != null) {
				progressDialog.show();
			}
			
			// Keeps the share button disabled while the task runs; onPostExecute enables it again.
			shareBtn.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
            fileItemList.clear();
            fileItemList.addAll(CollageViewCheckedItemManager.getInstance().getCheckedItemList());
		    reshareAccessKeys = CollageViewCheckedItemManager.getInstance().getCheckedItemAccessKeys();
		    // More than 20 checked keys takes the batched path; null or up to 20 keys take the
		    // single-call path below.
		    if (reshareAccessKeys != null && reshareAccessKeys.length > RESHARE_MAX_COUNT) {
		        if (!retryMode || isDataLoadFail) {
		            try {
		                if(selectAllFlag) {
		                    if (isCancelled()) {
		                        return CANCEL;
		                    }

		                    TossShareAlbumGetInfoResponse allListCntJson = httpsApiClient.requestSyncShareAlbumGetInfo(shareId);

		                    if (null == allListCntJson) {
		                        return DATA_LOAD_FAIL;
		                    }

		                    if (isCancelled()) {
		                        return CANCEL;
		                    }

		                    TossShareAlbumGetInfoResponse.TossShareAlbumGetInfoItem trimDataItem = allListCntJson.getResult();
		                    if (null == trimDataItem) {
		                        return DATA_LOAD_FAIL;
		                    }

		                    long totalAlbumCount = trimDataItem.getFileCnt();
		                    // Files still to load is the album total minus the items already
		                    // loaded, e.g. 62 on the server and 30 loaded gives 32.
		                    final long addItemCount = totalAlbumCount - (CollageViewDataManager.getInstance().getItems().size());
		                    // The dialog must be changed on the main thread, so the new maximum is
		                    // posted to the main looper from this background thread.
		                    Handler handler = new Handler(Looper.getMainLooper());
		                    handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                            if (progressDialog != null && progressDialog.isShowing()) {
		                                progressDialog.setMaxProgress(fileItemList.size() + addItemCount);
		                            }
		                        }
		                    });

		                    boolean isRemainingExist = false;
		                    // The page count rounds up: 32 files in pages of 15 give 32 / 15 = 2
		                    // full pages plus 1 for the remaining 2, so 3 requests.
		                    if (addItemCount % PAGING_ROW != 0)  {
		                        isRemainingExist = true;
		                    }
		                    for (int i = 0; i < (addItemCount / PAGING_ROW) + (isRemainingExist ? 1 : 0); i ++) {
		                        if (isCancelled()) {
		                            return CANCEL;
		                        }

		                        // Each page starts at the current count of loaded items, which
		                        // grows as every page is added below.
		                        int startIdx = CollageViewDataManager.getInstance().getItems().size();

		                        TossShareAlbumGetFileListResponse oAlbumFileListJson = httpsApiClient.requestSyncShareAlbumGetFileList(shareId, startIdx, PAGING_ROW);
		                        if (null == oAlbumFileListJson) {
		                            return DATA_LOAD_FAIL;
		                        }

		                        List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> result = oAlbumFileListJson.getResult();
		                        // A null or empty page counts as a load failure, which offers a
		                        // retry that reloads the data.
		                        if (CollectionUtils.isEmpty(result)) {
		                            return DATA_LOAD_FAIL;
		                        }

		                        ArrayList<CollageViewTossMediaItem> addItem = CollageViewTossMediaItem.valueOf(startIdx, result);
		                        fileItemList.addAll(addItem);
		                        CollageViewDataManager.getInstance().addItems(addItem); 
		                    }

		                    if (CollectionUtils.isNotEmpty(fileItemList)) {
		                        // Marks the whole loaded set as checked so the key list read below
		                        // covers it.
		                        CollageViewCheckedItemManager.getInstance().setCheckedAllDataUris(fileItemList);
		                    }

		                    if (isCancelled()) {
		                        return CANCEL;
		                    }
		                } else {
		                    // Without select-all, only the items checked in the collage view are
		                    // used, and the progress maximum is set to their count.
		                    if (CollectionUtils.isNotEmpty(CollageViewCheckedItemManager.getInstance().getCheckedItemList())) {
		                        fileItemList.clear();
		                        fileItemList.addAll(CollageViewCheckedItemManager.getInstance().getCheckedItemList());
		                        
		                        Handler handler = new Handler(Looper.getMainLooper());
		                        handler.post(new Runnable() {
		                            @Override
		                            public void run() {
		                                if (progressDialog != null && progressDialog.isShowing()) {
		                                    progressDialog.setMaxProgress(fileItemList.size());
		                                }
		                            }
		                        });
		                    }
		                }
		            } catch (Exception e) {
		                return DATA_LOAD_FAIL;
		            }
		        }

		        try {
		            // Reads the checked keys again after loading, then writes each loaded item's
		            // access key into the array at the same index.
		            reshareAccessKeys = CollageViewCheckedItemManager.getInstance().getCheckedItemAccessKeys();
		            for (int i = 0; i < fileItemList.size(); i ++) {
		                reshareAccessKeys[i] = fileItemList.get(i).getAccessKey();
		            }

		            // Opens the reshare with mode "S" and no keys; the returned id is then used
		            // for every batch call.
		            TossShareReshareResponse reShareJson = httpsApiClient.requestSyncShareReshare(shareId, shareTitle, null, "S");
		            if (null == reShareJson) {
		                return ERROR;
		            }

		            TossShareReshareResponse.TossShareReshareItem reShareItem = reShareJson.getResult();
		            if (null == reShareItem) {
		                return ERROR;
		            }

		            reShareId = reShareItem.getShareId();

		            // Keys are split into full batches of 20 plus a remainder, e.g. 47 keys give 2
		            // batches and 7 left over.
		            int divCnt = reshareAccessKeys.length / RESHARE_MAX_COUNT;
		            int deciCnt = reshareAccessKeys.length % RESHARE_MAX_COUNT;

		            int retPublishVal = 0;
		            String[] tempAccessKeys;
		            // Each full batch goes with mode "C" and progress advances by 20, e.g. to 20
		            // and then 40 for 47 keys.
		            for (int j = 0; j < divCnt; j ++) {
		                tempAccessKeys = new String[RESHARE_MAX_COUNT];
		                for (int k = 0; k < RESHARE_MAX_COUNT; k ++) {
		                    tempAccessKeys[k] = reshareAccessKeys[(j * RESHARE_MAX_COUNT) + k]; 
		                }

		                retPublishVal += tempAccessKeys.length;
		                if (null == httpsApiClient.requestSyncShareReshare(reShareId, shareTitle, tempAccessKeys, "C")) {
		                    return ERROR;
		                }

		                publishProgress(retPublishVal);
		            }

		            // The remainder goes with mode "F"; with an exact multiple, such as 40 keys,
		            // it is sent as an empty array.
		            tempAccessKeys = new String[deciCnt];
		            for (int l = 0; l < deciCnt; l ++) {
		                tempAccessKeys[l] = reshareAccessKeys[(divCnt * RESHARE_MAX_COUNT) + l]; 
		            }

		            if (null == httpsApiClient.requestSyncShareReshare(reShareId, shareTitle, tempAccessKeys, "F")) {
		                return ERROR;
		            }

		            shareUrl = reShareItem.getShareUrl().replaceFirst("http://", "");
		            shortUrl = reShareItem.getShortUrl();
		            retPublishVal += tempAccessKeys.length;
		            publishProgress(retPublishVal);

		            boolean addShareUserRet = addShareUser();
		            if (!addShareUserRet) {
		                return INVAILID_SHARE_USER;
		            }

		            // 톡 쉐어 성공시 라인톡 전송
		            sendShareLineMessage();

		        } catch (Exception e) {
		            return ERROR;
		        }
		    } else {
		        try {
		            if (isCancelled()) {
		                return CANCEL;
		            }

		            
		            
		            // A small selection is sent in a single reshare call with the keys and no mode
		            // flag.
		            TossShareReshareResponse reShareJson = httpsApiClient.requestSyncShareReshare(shareId, shareTitle, reshareAccessKeys, null);
		            if (null == reShareJson) {
		                return ERROR;
		            }

		            if (isCancelled()) {
		                return CANCEL;
		            }

		            TossShareReshareResponse.TossShareReshareItem reShareItem = reShareJson.getResult();
		            if (null == reShareItem) {
                        return ERROR;
                    }
		            
		            reShareId = reShareItem.getShareId();
		            shareUrl = reShareItem.getShareUrl().replaceFirst("http://", "");
		            shortUrl = reShareItem.getShortUrl();

		            // With no key array, progress jumps to the album total; otherwise to the
		            // number of keys sent.
		            if (null == reshareAccessKeys) {
		                publishProgress((int) totalFileCnt);
		            } else {
		                publishProgress(reshareAccessKeys.length);
		            }

		            if(isCancelled()) {
		                return CANCEL;
		            }

		            boolean addShareUserRet = addShareUser();
		            if (!addShareUserRet) {
		                return INVAILID_SHARE_USER;
		            }

		            // 톡 쉐어 성공시 라인톡 전송
		            sendShareLineMessage();

		        } catch (Exception e) {
		            return ERROR;
				}
			} 

			return SUCCESS;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setCurrentProgress(values[0]);
		}

		/**
		 * Runs on the main thread; re-enables the share button and then finishes, shows a retry
		 * state, or cancels, depending on the result.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			shareBtn.setEnabled(true);
			if (result == SUCCESS) {
				finishWhenSuccess();
			} else if (result == ERROR) {
				progressDialog.setError(true);
				Ace.client().nClick("Error", "err", "err", "");
				// An API error retries without reloading data, clears the error state and resets
				// progress to 0.
				progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
					@Override
					public void retry() {
						progressDialog.setError(false);
						Ace.client().nClick("Error", "err", "err.retry", "");
						progressDialog.setCurrentProgress(0.0f);
						reShareTask = new ReShareTask(true, false);	
						reShareTask.execute(new Void[0]);
				}});
			} else if (result == DATA_LOAD_FAIL) {
				progressDialog.setError(true);
				Ace.client().nClick("Error", "err", "err", "");
				progressDialog.setRetryListener( new CircleProgressDialog.RetryListener() {
					@Override
					public void retry() {
						Ace.client().nClick("Error", "err", "err.retry", "");
						// A data-load failure retries with isDataLoadFail set so the album pages
						// are fetched again.
						reShareTask = new ReShareTask(true, true);	
						reShareTask.execute(new Void[0]);
				}});
			} else if (result == CANCEL) {
				Ace.client().nClick("Error", "err", "err.cancel", "");
				cancelReShare();
			} else if (result == INVAILID_SHARE_USER) {
				cancelReShare();
				showInvalidShareUserDialog();
			}else{
				
				finish();
			}
		}
	}

	/**
	 * Clears the item selections in this screen and the collage view and refreshes the share list,
	 * then ends the screen.
	 */
	private void finishWhenSuccess() {
		shareBtn.setEnabled(true);					
		
		postMyTossRefreshEvent();
		CheckedItemManager.getInstance().uncheckAllSectionsAndItems();
		EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ALL_UNCHECK, null));
		
		// While the dialog is up, it stays 2 seconds to show its complete message before the SMS
		// composer starts and the screen finishes with RESULT_OK.
		if (progressDialog != null && progressDialog.isShowing()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.dismiss();
					sendShareSmsMessage();
				    setResult(RESULT_OK);
					finish();	
				}
			}, 2000);
			
		}else{
			sendShareSmsMessage();
		    setResult(RESULT_OK);
			finish();
		}	
	}

	/**
	 * Adds the checked recipients to the new share (SHARE) or to the reshare id (RE_SHARE) and
	 * returns whether they were accepted.
	 */
	private boolean addShareUser() {
		boolean ret = false;
		
		CheckedContactManager contactManager = CheckedContactManager.getInstance();
		Set<Contact> checkedContacts = contactManager.findCheckedItems();
		String[] userKeys = extractUserKeys(checkedContacts);
		
		TossDefaultResponse addShareUserJson = null;
		if (ShareMode.SHARE == shareMode) {
			addShareUserJson = httpsApiClient.requestSyncShareUserAdd(shareId, "multi", userKeys);
		} else {
			addShareUserJson = httpsApiClient.requestSyncShareUserAdd(reShareId, "multi", userKeys);
		}
		
		// A null response or empty code gives false; a non-empty code gives true unless it is one
		// of the two rejection codes.
		if (addShareUserJson != null && !StringUtils.isEmpty(addShareUserJson.getCode())) {
			// A code that is not a number becomes 0 through NumberUtils.toInt and is handled like
			// success.
			int code = NumberUtils.toInt(addShareUserJson.getCode());
			ret = true;
			
			if ( code == 0 ) {
				
				// Only code 0 records these recipients as recent friends; other accepted codes
				// leave the recent list unchanged.
				friendsCacheRepository.addToRecent( checkedContacts );
			}
			else if(code == ServerErrorUtil.TossServerErrorType.INVALID_PARAMETERS.getType() || code == ServerErrorUtil.TossServerErrorType.INVALID_TOSS_USER.getType() ) {
				ret = false;
			}
		}
	
		return ret;
	}
	
	
	/**
	 * Callbacks from the recipient layout that tie its typing and bubble removals to the search
	 * list, the title and the checked contacts.
	 */
	private final ShareToListLayout.ShareFriendListLayoutListener shareFriendListLayoutListener = new ShareToListLayout.ShareFriendListLayoutListener() {
        @Override
        public void inputTextChanged(View view, Editable s) {
            String searchKeyword = s.toString();
            // Empty input returns to the tabs; any text shows the search list and runs a new
            // search for every change.
            if (StringUtils.isEmpty(searchKeyword)) {
                hideSearchList();
            } else {
                showSearchList();
                totalSearch(s.toString());
            }
        }
        @Override
        public void onClickInputText(View view) {
            hideShareTitle();
            KeyboardUtils.showSoftKeyboard(ShareActivity.this, view);
        }
        @Override
        public void hideKeyboard(View view) {
            showShareTitle();
        }
        @Override
        public boolean onRemoveUser(View view, Contact contact) {
            CheckedContactManager contactManager = CheckedContactManager.getInstance();
            contactManager.remove(contact);
            
            EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH, null) );
            
            setShareBtnEnable(contactManager.findCheckedCount());
            
            return true;
        }
        @Override
        public void onClickBubbleBtn(View view) {
            hideShareTitle();
            KeyboardUtils.showSoftKeyboard(ShareActivity.this, view);
        }
    };
	
	/**
	 * Retry after an upload error: asks the server for the state of currentResourcePath, stores
	 * the size it reports in serverFileSize, and starts a ShareTask in retry mode that skips the
	 * finished items.
	 */
	private CircleProgressDialog.RetryListener createUploadFailRetryListener(){
		return new CircleProgressDialog.RetryListener() {
			@Override
			public void retry() {
				try {
					Ace.client().nClick("Error", "err", "err.retry", "");
					httpsApiClient.requestTossFileGetStatus(currentResourcePath, new retrofit.Callback<TossGetFileStatusResponse>() {
						@Override
						public void success(TossGetFileStatusResponse tossFileGetStatusResponseJson, Response response) {
							if (tossFileGetStatusResponseJson != null) {								 
								String code = tossFileGetStatusResponseJson.getCode();
								// Code "0" with a result gives the stored size; "0" with no result
								// gives 0; any other code also gives 0 and is logged.
								if (StringUtils.isNotEmpty(code) && code.equalsIgnoreCase("0")) {
									TossGetFileStatusResponse.TossFileGetStatusItem tossFileGetStatusItem = tossFileGetStatusResponseJson.getResult();
									if (tossFileGetStatusItem == null) {
										serverFileSize = 0;
									} else {
										serverFileSize = Long.valueOf(tossFileGetStatusItem.getFileSize());
									}
								} else {
									serverFileSize = 0;
									progressDialog.setError(true);
									TossLog.e(TAG, "UPLOAD_RETRY_FILE_GET_STATUS_ERROR:" + code);
								}
								
								progressDialog.setError(false);
								// The new task reuses the share id, access key and upload flags of
								// the failed run.
								shareTask = new ShareTask(true, false);	
								shareTask.execute(new Void[0]);
							}
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							if (StringUtils.isEmpty(accessKey)) {
								TossLog.e(TAG, "SHARE_NO_ACCESSKEY", null);	
							}
							serverFileSize = 0;
							progressDialog.setError(true);
						}
					});
				} catch (Exception e) {
					if (StringUtils.isEmpty(accessKey)) {
						TossLog.e(TAG, "SHARE_NO_ACCESSKEY", null);	
					}
					serverFileSize = 0;
					progressDialog.setError(true);
				}
		}};
	}
}
