/*
 * Runs the main screen: a circular view pager of fragments kept in step with a navigation bar by a
 * handler, plus a top indicator that slides in and out and a share bar. onCreate sets the logging
 * user, sets up notices, starts API and profile loading, wires the pager, and then picks the
 * starting page from the launch intent. onNewIntent repeats the page selection for later intents.
 * Subscriber methods react to network changes and push events, and the activity also listens for
 * LINE token changes, which it forwards to the server. A weak-referenced handler runs stats
 * reporting on a background thread, but only when onCreate lands on the default page.
 */
package com.linecorp.toss.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.TossNetworkStatus;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.TossLocaleUtils;
import com.linecorp.toss.ui.CircularPagerAdapter;
import com.linecorp.toss.ui.CircularPagerFragment;
import com.linecorp.toss.ui.TimeLineEvent;
import com.linecorp.toss.ui.TossViewPager;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.transformer.ScalePageTransformer;
import com.linecorp.toss.ui.common.widget.TossGnbEventHandler;
import com.telriza.nswitch.sdk.NSWTrackManager;
import com.telriza.nswitch.sdk.NSWTracker;
import com.nhn.android.navernotice.NaverNoticeManager;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.OnAccessTokenChangedListener;
import jp.line.android.sdk.model.AccessToken;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * FragmentActivity for main screen. 이 액티비티에 타임라인, 알보, 마이토스 Fragment가 포함된다.
 */
public class MainActivity extends BaseFragmentActivity implements OnAccessTokenChangedListener {

  /**
   * Boolean extra. When true, selectMyTossFragment resets view mode and checked items, then moves
   * the pager to the MyToss page.
   */
  public static final String INTENT_EXECUTE_MYTOSS = "execute_mytoss";
  /**
   * Boolean extra read only in onNewIntent through selectTimeLineFragment.
   * ServerMaintenanceActivity sets it to come back here.
   */
  public static final String INTENT_EXECUTE_TIMELINE = "execute_timeline";

  /**
   * Milliseconds for the top indicator slide, used for both showing and hiding.
   */
  private static final long TOP_INDICATOR_DURATION = 500;

  private static final String TAG = SplashActivity.class.getSimpleName();
  private static final String LOG_TAG = MainActivity.class.getSimpleName();

  private TossViewPager viewPager;
  private LinearLayout tossGnb;
  private CircularPagerAdapter pagerAdapter;
  private TossGnbEventHandler gnbEventHandler;
  private View shareBarView;
  private View topIndicator;
  /**
   * Downward offset of the hidden indicator; translationY 0 is its shown position.
   */
  private float topIndicatorHeight;
  /**
   * Built when the activity is constructed and holds only a weak reference, so the queued message
   * does not keep a destroyed activity reachable.
   */
  private final StatsHandler statsHandler = new StatsHandler(this);

  /**
   * Read by setLineToken. It is assigned in onCreate before the token listener is registered, so
   * the listener never sees it unset.
   */
  private TossHttpsApiClient httpsApiClient;

  @Override protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    TossLog.d(LOG_TAG, "Main Activity Created!!!");

    // Sets the crash-log user from the current token before anything else logs. The notice popup
    // itself is requested later, in onResume.
    initNeloId();
    initNaverNotice();

    // API Call
    TossApplication.getInstance().initApiAndMediaItems();
    // Asynchronous; the result arrives later as an UPDATE_PROFILE event on the bus.
    loadAndSetProfileIfNeed();

    httpsApiClient = TossApplication.getInstance().getApiClient();

    // Must come after httpsApiClient is assigned, because token changes are sent to the server
    // through it.
    addOnLineAccessTokenChangedListener();

    // Init Components
    tossGnb = (LinearLayout) findViewById(R.id.toss_gnb);
    viewPager = (TossViewPager) findViewById(R.id.main_pager);
    pagerAdapter = new CircularPagerAdapter(getSupportFragmentManager());
    // Serves as the pager's page-change listener below and also shows or hides the new mark on the
    // bar.
    gnbEventHandler = new TossGnbEventHandler(viewPager, tossGnb);

    // Set View
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Keeps two pages on each side alive, so swiping between neighbours does not recreate their
    // fragments.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setPageTransformer(true, new ScalePageTransformer());
    viewPager.setOnPageChangeListener(gnbEventHandler);

    shareBarView = findViewById(R.id.share_bar_layout);
    // Starts the share bar shifted up by exactly one navigation bar height.
    shareBarView.setTranslationY(-getResources().getDimension(R.dimen.common_navigation_height));

    topIndicator = findViewById(R.id.top_indicator);
    topIndicatorHeight = getResources().getDimension(R.dimen.top_indicator_height);
    topIndicator.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        int currentPosition = viewPager.getCurrentItem();
        // The event carries the index of the visible page, so receivers can tell which page was
        // showing when the indicator was tapped.
        EventBusProvider.getInstance().post(new CircularPagerFragment.ScrollToTopEvent(true, currentPosition));
        // Top Indicator 클릭시 클릭로그
        Ace.client().nClick("GNB", "gnb", "gnb.top", "");
      }
    });

    // Hidden without animation so it does not visibly slide away at launch.
    hideTopIndicator(false);

    Intent intent = getIntent();
    // When the intent asks for MyToss, that page is chosen and everything below is skipped: no
    // jump to page 1, no coach mark and no stats message.
    if (!selectMyTossFragment(intent)) {
      // Page 1 is the default start page; false jumps there without a scroll animation.
      viewPager.setCurrentItem(1, false);
      // 코치마크 이벤트
      showCoachMarkIfNeeded();
      // An empty message is enough, because handleMessage ignores its contents and only starts the
      // stats work.
      statsHandler.sendMessage(new Message());
    }
    Ace.client().nClick("EXE", "exe", "exe.cnt", "");
  }

  @Override protected void onResume() {
    // Runs on every resume, so the update notice popup is checked each time the screen comes back.
    super.onResume();

    // naver notice 표시
    NaverNoticeManager.getInstance().showUpdateNoticePopup(this);
  }

  /**
   * Called by the LINE auth manager after addOnLineAccessTokenChangedListener registers this
   * activity. onDestroy removes the registration.
   */
  @Override public void onAccessTokenChanged(AccessToken newAccessToken) {
    setLineToken(newAccessToken);
  }

  /**
   * 프로필 정보를 로딩 및 셋팅
   */
  private void loadAndSetProfileIfNeed() {
    // neo id token이 있을때만 profile 정보를 호출합니다.
    if (StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
      // Runs only when a NeoId token exists. A success with a non-null result stores the user info
      // and then posts UPDATE_PROFILE. A null body or null result is ignored, and a failure is
      // only logged.
      TossHttpsApiClient apiClient = TossApplication.getInstance().getApiClient();
      apiClient.requestGetUserInfo(new Callback<TossUserInfoResponse>() {
        @Override public void success(TossUserInfoResponse tossUserInfoResponse, Response response) {
          if (tossUserInfoResponse != null) {
            TossUserInfoResponse.TossUserInfoItem tossUserInfo = tossUserInfoResponse.getResult();
            if (tossUserInfo != null) {
              TossApplication.getInstance().setTossUserInfo(tossUserInfo);

              EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.UPDATE_PROFILE, null));
            }
          }
        }

        @Override public void failure(RetrofitError error) {
          TossLog.e(LOG_TAG, "fail to load profile info", error);
        }
      });
    }
  }

  /**
   * 코치마크 보여주기
   */
  private void showCoachMarkIfNeeded() {

    // The flag is stored when the user dismisses the coach mark. Until then, the overlay appears
    // on each launch onto the default page.
    boolean showedCoachMark = SharedPreferenceUtils.getPreferenceBoolean(this, "showed_coach_mark_main");

    if (!showedCoachMark) {
      final View coachMark = findViewById(R.id.coach_mark);
      coachMark.setVisibility(View.VISIBLE);
      // Any touch on the overlay dismisses it and saves the flag. Returning true consumes the
      // touch, so it does not reach the pager beneath.
      coachMark.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          coachMark.setVisibility(View.GONE);
          SharedPreferenceUtils
              .putPreferenceValue(MainActivity.this, "showed_coach_mark_main", true);
          return true;
        }
      });

      // coach mark에 exit 버튼 눌렀을때
      final View coachMarkExit = findViewById(R.id.coach_mark_exit);
      // The exit button dismisses the overlay and saves the flag in the same way as a touch on it.
      coachMarkExit.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          coachMark.setVisibility(View.GONE);
          SharedPreferenceUtils
              .putPreferenceValue(MainActivity.this, "showed_coach_mark_main", true);
        }
      });
    }
  }

  /**
   * 네트워크 상태가 변화했을때 처리하는 메소드
   */
  @Subscribe public void listenNetworkStatusChange(TossNetworkStatus status) {

    // Only AVAILABLE triggers a remote config refresh; every other status is ignored.
    if (TossNetworkStatus.AVAILABLE == status) {
      TossApplication application = TossApplication.getInstance();
      application.callRemoteConfigApi();
    }
  }

  /**
   * push로 들어온 event에 대한 처리 New 표시.
   */
  @Subscribe public void receivePushMessage(UIEvent uiEvent) {
    // This subscriber receives every UIEvent, so it filters by type. The new mark shows only while
    // the NeoId token state is OK.
    if (uiEvent.getEventType() == UIEvent.EventType.RECEIVE_PUSH_MESSAGE) {
      // TODO 과거 메시지도 필터링 할 것인지?
      if (NeoIdSdkManager.getState() == NeoIdTokenState.OK) {
        showNewMark();
      }
    }
  }

  @Override protected void onDestroy() {
    // Releases the notice manager, removes the token listener added in onCreate and deactivates
    // app events, all before super tears the activity down.
    NaverNoticeManager.getInstance().finish();
    LineSdkContextManager.getSdkContext().getAuthManager().removeOnAccessTokenChangedListener(this);
    AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
    super.onDestroy();
  }

  private void initNeloId() {
    LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
    LineAuthManager authManager = sdkContext.getAuthManager();
    AccessToken accessToken = authManager.getAccessToken();
    if (accessToken != null) {
      // The token's mid identifies the user in crash logs. With no token, no user ID is set.
      NeloLog.setUserID(accessToken.mid);
    }
  }

  private void initNaverNotice() {
    NaverNoticeManager naverNoticeManager = NaverNoticeManager.getInstance();
    // findByName throws for unknown names; "REAL" maps to code 0.
    NaverNoticeServerType serverType = NaverNoticeServerType.findByName("REAL");
    String appCode = "line_toss";
    String userAgent = createNClicksUserAgent();
    String referrer = createNClicksReferer(appCode);
    // init must run before setLanguage and requestNaverNotice.
    naverNoticeManager.init(serverType.getCode(), appCode, userAgent, referrer);
    naverNoticeManager.setLanguage(TossLocaleUtils.createNoticeLanguageCode());
    naverNoticeManager.requestNaverNotice(this);
  }

  private String createNClicksUserAgent() {
    String osVersion = Build.VERSION.RELEASE;
    String deviceModel = Build.MODEL;
    String appVersion = "1.1.3";
    // Builds "<package>/1.1.3 (android <release>; <model>)", for example "<package>/1.1.3 (android
    // 5.0; <model>)".
    return String.format("%s/%s (android %s; %s)", getPackageName(), appVersion, osVersion, deviceModel);
  }

  private String createNClicksReferer(String nClicksLinId) {
    return String.format("client://%s", nClicksLinId);
  }

  private void postMytossRefreshEvent() {
    EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Both checks run. If both extras are true, the timeline selection runs second and decides the
    // final page.
    selectMyTossFragment(intent);
    selectTimeLineFragment(intent);
  }

  @Override public void onBackPressed() {
    // Back falls through to the default handling only when the visible fragment allows it;
    // otherwise the press is swallowed.
    CircularPagerFragment currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());
    if (currentFragment.allowBackPressed()) {
      super.onBackPressed();
    }
  }

  /**
   * ViewPager의 스크롤 가능 여부 변경.
   */
  public void changeViewPagingEnabled(boolean pagingEnabled) {
    viewPager.setPagingEnabled(pagingEnabled);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean selectMyTossFragment(Intent intent) {
    // Returns true only when the MyToss extra is true. It returns false for a null intent, an
    // intent with no extras, or the extra set to false.
    boolean result = false;

    if (intent != null && intent.getExtras() != null) {
      boolean selectMyTossView = intent.getBooleanExtra(INTENT_EXECUTE_MYTOSS, false);
      if (selectMyTossView) {

        // 상태 초기화.
        EventBusProvider.getInstance().post(new TimeLineEvent(TimeLineEvent.EventType.CHANGE_VIEW_MODE, ViewMode.VIEW));
        CheckedItemManager.getInstance().uncheckAllSectionsAndItems();

        postMytossRefreshEvent();

        int index = pagerAdapter.findMyTossIndex();
        // Uses the animated setCurrentItem, unlike the jump to page 1 in onCreate.
        viewPager.setCurrentItem(index);
        result = true;
      }
    }

    return result;
  }

  private boolean selectTimeLineFragment(Intent intent) {
    boolean result = false;

    if (intent != null && intent.getExtras() != null) {
      boolean selectTimeLineView = intent.getBooleanExtra(INTENT_EXECUTE_TIMELINE, false);
      if (selectTimeLineView) {
        // Moves to the timeline without the state reset done for MyToss.
        int index = pagerAdapter.findTimeLineIndex();
        viewPager.setCurrentItem(index);
        result = true;
      }
    }

    return result;
  }

  public void showNewMark() {
    gnbEventHandler.showNewMark();
  }

  public void hideNewMark() {
    gnbEventHandler.hideNewMark();
  }

  public CircularPagerAdapter getPagerAdapter() {
    return pagerAdapter;
  }

  public LinearLayout getTossGnb() {
    return tossGnb;
  }

  public View getShareBarView() {
    return shareBarView;
  }

  public TossViewPager getViewPager() {
    return viewPager;
  }

  public void showTopIndicator(boolean isAnimated) {
    if (isAnimated) {
      // Slides to translationY 0 over 500 ms; without animation it jumps there at once.
      topIndicator.animate().translationY(0).setDuration(TOP_INDICATOR_DURATION);
    } else {
      topIndicator.setTranslationY(0);
    }
  }

  public void hideTopIndicator(boolean isAnimated) {
    if (isAnimated) {
      // Slides down by topIndicatorHeight, the same offset used at startup.
      topIndicator.animate().translationY(topIndicatorHeight).setDuration(TOP_INDICATOR_DURATION);
    } else {
      topIndicator.setTranslationY(topIndicatorHeight);
    }
  }

  private void addOnLineAccessTokenChangedListener() {
    LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
    LineAuthManager authManager = sdkContext.getAuthManager();
    authManager.addOnAccessTokenChangedListener(this);
  }

  private void setLineToken(final AccessToken newAccessToken) {
    LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
    LineAuthManager authManager = sdkContext.getAuthManager();
    AccessToken accessToken = authManager.getAccessToken();

    // only logs whether the tokens are present, never their values
    String lineTokenLog = String.format("LineTokenCheck: oldAccessToken->%s newAccessToken->%s",
        accessToken != null && accessToken.accessToken != null, newAccessToken.accessToken != null);
    TossLog.i(TAG, lineTokenLog);
    // Forwards the new token only when an old token already existed and the new token string is
    // non-null. With no previous token, nothing is sent.
    if (accessToken != null && newAccessToken.accessToken != null) {

      // The try catches exceptions thrown while starting the request. Asynchronous failures reach
      // failure() and are only logged, and success does nothing.
      try {
        httpsApiClient.requestSetSnsAccessToken("line", newAccessToken.accessToken,
            new Callback<TossDefaultResponse>() {
              @Override public void success(TossDefaultResponse tossSetSnsAccessTokenResponse, Response response) {
              }

              @Override public void failure(RetrofitError error) {
                TossLog.e(TAG, "requestSetSnsAccessToken FAIL");
              }
            }
        );
      } catch (Exception e) {
        TossLog.e(TAG, "requestSetSnsAccessToken ERROR", e);
      }
    }
  }

  /**
   * Maps notice server names to the integer codes passed to the notice manager's init.
   */
  private enum NaverNoticeServerType {

    ALPHA("ALPHA", 2), REAL_TEST("REAL_TEST", 1), REAL("REAL", 0);

    private final String name;
    private final int code;

    private NaverNoticeServerType(String name, int code) {
      this.name = name;
      this.code = code;
    }

    public String getName() {
      return name;
    }

    public int getCode() {
      return code;
    }

    /**
     * Matches case-insensitively, so "real" gives REAL. Any other name throws
     * IllegalArgumentException instead of returning null.
     */
    public static NaverNoticeServerType findByName(String name) {
      NaverNoticeServerType type = null;
      if (REAL.name.equalsIgnoreCase(name)) {
        type = REAL;
      } else if (REAL_TEST.name.equalsIgnoreCase(name)) {
        type = REAL_TEST;
      } else if (ALPHA.name.equalsIgnoreCase(name)) {
        type = ALPHA;
      } else {
        throw new IllegalArgumentException("Invalid Naver Notice Server Type : " + name);
      }
      return type;
    }
  }

  /**
   * Static nested class, so it holds no implicit reference to the activity; it reaches the
   * activity only through the weak reference.
   */
  private static final class StatsHandler extends Handler {

    private final WeakReference<MainActivity> mainActivityWeakReference;

    public StatsHandler(MainActivity activity) {
      mainActivityWeakReference = new WeakReference<MainActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // The reference is resolved on the main thread before the worker starts. If the activity is
      // already gone, the worker does nothing.
      final MainActivity mainActivity = mainActivityWeakReference.get();
      // A separate thread is needed because the advertising ID lookup blocks and must not run on
      // the main thread.
      new Thread(new Runnable() {
        @Override public void run() {
          if (mainActivity != null) {
            try {
              // One try covers every call. The first exception is logged, and the remaining
              // tracking and app event activation are skipped.
              AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());

              NSWTracker nswTracker = NSWTrackManager.getInstance().getTracker(mainActivity, mainActivity.getString(R.string.nswitch_app_id));
              nswTracker.setAdvertisingID(advertisingInfo.getId(), advertisingInfo.isLimitAdTrackingEnabled());
              nswTracker.trackConversion("NSW_CONVERSION");

              // Runs only if the ID lookup and conversion tracking above did not throw.
              AppEventsLogger.activateApp(mainActivity, mainActivity.getString(R.string.facebook_app_id));

            } catch (Exception e) {
              TossLog.e(TAG, "fail to send nswitch stats.", e);
            }
          }
        }
      }).start();
    }
  }
}
