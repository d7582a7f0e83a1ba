/*
 * Runs the sign-in screen, which offers a LINE login or a guest path and reports the outcome to
 * its caller through the activity result. Tapping the LINE button checks the network and then
 * starts a LINE SDK login. A successful LINE login either maps the LINE token onto the current
 * NeoId guest account or starts a NeoId token login, and both results reach loginNeoIdHandler. On
 * success that handler registers the device and loads the profile, which finishes the activity
 * with RESULT_OK. Tapping the guest button opens SettingEditActivity, and its result is passed on.
 * The login buttons are disabled during a login, and the dialog fields are shared by the listeners
 * and onPause.
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossDeviceCreateResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.LoginProgressDialog;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.linecorp.toss.ui.setting.SettingEvent;
import com.nhn.android.neoid.NeoIdHandler;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdErrorCode;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.model.AccessToken;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

/**
 * Handles clicks for the LINE, guest and close buttons itself through onClick, comparing the
 * clicked view against the stored button fields.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener{

    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request code used to start SettingEditActivity from the guest button; onActivityResult
     * ignores results carrying any other code.
     */
    public static final int REQUEST_CODE = 1001;
    /**
     * Boolean extra read in onCreate with a default of true, so guest login is offered unless the
     * caller passes false or the default locale is Japan.
     */
    public static final String EXTRA_ALLOW_GUEST_LOGIN = "extra_allow_guest_login";
    /**
     * Holds this activity itself; the LINE login Runnable casts it back to Activity to start the
     * NeoId token login.
     */
    private Context context;
    private TossHttpsApiClient httpsApiClient;

    private LinearLayout lineLoginBtn;
    private LinearLayout guestLoginBtn;
    private ImageButton closeBtn;
    private TossTextView subTitleTextView;
    private ToggleButton loginLocationInfo;

    private LoginProgressDialog loginProgressDialog;
    /**
     * Created in onCreate but never added to the layout; it exists only for its pauseTimers and
     * resumeTimers calls, which act on the timers of every WebView in the process.
     */
    private WebView dummyWebView;

    // 게스트 로그인 가능 여부 플래그
    private boolean allowGuestLogin;
    /**
     * Posts Runnables to the main looper, so the view and dialog work inside the LINE login
     * listener runs on the UI thread whichever thread calls loginComplete.
     */
    private MainThreadExecutor mainThreadExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_line);

        context = this;

        httpsApiClient = TossApplication.getInstance().getApiClient();
        mainThreadExecutor = new MainThreadExecutor();

        // A missing extra counts as true, so guest login is hidden only when a caller passes false
        // explicitly or the locale check below applies.
        allowGuestLogin = getIntent().getBooleanExtra(EXTRA_ALLOW_GUEST_LOGIN, true);

        lineLoginBtn = (LinearLayout) findViewById(R.id.login_line_btn);
        lineLoginBtn.setOnClickListener(this);

        guestLoginBtn = (LinearLayout) findViewById(R.id.login_guest_btn);
        guestLoginBtn.setOnClickListener(this);

        dummyWebView = new WebView(this);

        // Locale.JAPAN is exactly ja_JP, so a plain "ja" or ja with another country does not match
        // and still allows guest login.
        Locale currentLocale = Locale.getDefault();
        if(Locale.JAPAN.equals(currentLocale)){
            allowGuestLogin = false;
        }

        if(!allowGuestLogin){
            guestLoginBtn.setVisibility(View.GONE);
        }

        closeBtn = (ImageButton) findViewById(R.id.login_close_btn);
        closeBtn.setOnClickListener(this);


        subTitleTextView = (TossTextView)findViewById(R.id.login_sub_title);
        // Colors every case-insensitive occurrence of both keywords inside the description text
        // with the emphasis color.
        String strTmp = getString(R.string.for_share_need_login_description);
        String keyword1 = getString(R.string.line);
        String keyword2 = getString(R.string.toss_and_exclamation_mark);
        final int KEYWORD_COLOR = getResources().getColor(R.color.emphasize_toss_text_color);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(strTmp);
        spannableString = changeWordColor(spannableString, keyword1, KEYWORD_COLOR);
        spannableString = changeWordColor(spannableString, keyword2, KEYWORD_COLOR);
        subTitleTextView.setText(spannableString);

        loginLocationInfo = (ToggleButton) findViewById(R.id.login_location_info_checkbox);
        // The listener only records a click statistic; the checked state is read later, when a
        // login path saves it to preferences.
        loginLocationInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Ace.client().nClick("LOGIN", "log", "log.location", "");
            }
        });

        // 위치정보 수집 여부는 기본을 ON 상태
        loginLocationInfo.setChecked(true);

        // Built once and reused; shown when a LINE login starts and dismissed by the Runnable
        // queued after the login completes, or by onPause.
        loginProgressDialog = new LoginProgressDialog(context);
    }

    // text와 일치하는 모든 부분(대소문자 무시)에 색상 적용
    private SpannableStringBuilder changeWordColor(SpannableStringBuilder builder, String text, int color) {
        for (int i = 0; i < builder.length(); i += text.length()) {
            i = StringUtils.indexOfIgnoreCase(builder, text, i);
            if (i == -1) {
                break;
            }

            // Exclusive on both ends, so text inserted right before or after a match does not take
            // the color.
            builder.setSpan(new ForegroundColorSpan(color), i, i + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(dummyWebView != null)
            dummyWebView.pauseTimers();
    }

    @Override
    protected void onPause() {
        // Open dialogs are dismissed when the activity leaves the foreground, so none stays
        // attached to a window that is no longer visible.
        if(loginProgressDialog != null && loginProgressDialog.isShowing()){
            loginProgressDialog.dismiss();
        }
        if(noConnectionDialog != null && noConnectionDialog.isShowing()){
            noConnectionDialog.dismiss();
            // Dismissing this dialog skips its OK handler, which normally re-enables the buttons,
            // so they are re-enabled here instead.
            setEnabledLoginButtons(true);
        }
        if(failNeoIdLoginDialog != null && failNeoIdLoginDialog.isShowing()){
            failNeoIdLoginDialog.dismiss();
        }
        if(dummyWebView != null)
            dummyWebView.resumeTimers();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back always reports cancellation, whatever login state NeoId holds at that moment.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish(); finishWithoutAnimation calls
        // super.finish() directly and so sets no transition.
        super.finish();
        overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.top_down);
    }

    public void finishWithoutAnimation() {
        super.finish();
    }

    /**
     * Covers only the two login buttons, so the close button stays usable during a login.
     */
    private void setEnabledLoginButtons(boolean enabled) {
        lineLoginBtn.setEnabled(enabled);
        guestLoginBtn.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        if(view == lineLoginBtn){

            // Disabled first to block repeated taps. They are re-enabled by the no-connection
            // dialog's OK, by the Runnable queued after the LINE login completes, or by the NeoId
            // failure dialog's OK.
            setEnabledLoginButtons(false);

            // check network available
            if (NetworkUtils.isNotAvailableNetwork(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.error_no_internet_description))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setEnabledLoginButtons(true);
                                // The field was assigned before show(), so it refers to this
                                // dialog by the time OK can be tapped.
                                noConnectionDialog.cancel();
                            }
                        });
                noConnectionDialog = builder.create();
                noConnectionDialog.show();
            } else {
                loginProgressDialog.show();

                Ace.client().nClick("LOGIN", "log", "log.line", "");

                LineSdkContext lineSdkContext = LineSdkContextManager.getSdkContext();
                final LineAuthManager authManager = lineSdkContext.getAuthManager();

                // The future's listener is called once the LINE login ends with a result in its
                // progress value.
                final LineLoginFuture loginFuture = authManager.login(this);
                loginFuture.addFutureListener(new LineLoginFutureListener() {
                    @Override
                    public void loginComplete(final LineLoginFuture future) {
                        // Only SUCCESS and FAILED have branches; any other progress value goes
                        // straight to the re-enable Runnable below.
                        switch (future.getProgress()) {
                            case SUCCESS:
                                // Stores the location toggle only on a successful LINE login; a
                                // failed login leaves the stored flag unchanged.
                                SharedPreferenceUtils.putPreferenceValue(LoginActivity.this, "use_location_info_flag", loginLocationInfo.isChecked());

                                // 게스트 로그인 중에 라인 로그인 버튼 클릭 -> 게스트 유저 시
                                // 이미 게스트 로그인을 하고 있기때문에, snsTokenSecret을 보내지 않음
                                if (NeoIdSdkManager.isGuest()) {
                                    // The current NeoId session is a guest, so the LINE token is
                                    // mapped onto that guest account instead of starting a new
                                    // token login.
                                    mainThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectGuestToLine();
                                        }
                                    });

                                    // 로그인 버튼 -> 기존 유저 시
                                    // Token 로그인 액티비티 시작
                                } else {
                                    mainThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The token is read from the completed future, whereas
                                            // connectGuestToLine reads it from the auth manager.
                                            AccessToken accessToken = future.getAccessToken();
                                            String accessTokenStr = accessToken.accessToken;
                                            // Locale.toString() gives language and country joined
                                            // by an underscore, for example "ko_KR".
                                            String deviceLocale = Locale.getDefault().toString();

                                            List<NeoIdApiRequestData> neoIdApiRequestDatas = new ArrayList<NeoIdApiRequestData>();
                                            neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsCd", "line", false));
                                            neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsClientId", "LINE_CHANNEL_ID_PLACEHOLDER", false));
                                            neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsToken", accessTokenStr, false));
                                            neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsTokenSecret", "LINE_CHANNEL_ID_PLACEHOLDER", false));
                                            neoIdApiRequestDatas.add(new NeoIdApiRequestData("deviceLocale", deviceLocale, false));

                                            // The NeoId result is delivered to loginNeoIdHandler,
                                            // the same handler used by the existing-member path in
                                            // connectGuestToLine.
                                            NeoIdSdkManager.startTokenLoginActivity((Activity) context, neoIdApiRequestDatas, loginNeoIdHandler);
                                        }
                                    });
                                }

                                break;
                            case FAILED:
                                mainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No dialog is built once the activity is finishing, since
                                        // it could not be shown over a closing window.
                                        if (!isFinishing()) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                            builder.setTitle(getString(R.string.error_login_fail))
                                                    .setMessage(getString(R.string.line_Login_fail_description))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            failNeoIdLoginDialog.cancel();
                                                        }
                                                    });
                                            failNeoIdLoginDialog = builder.create();
                                            failNeoIdLoginDialog.show();
                                        }
                                    }
                                });
                                break;
                        }

                        // Posted after the branch's Runnable to the same main queue, so it runs
                        // after it. The buttons are re-enabled and the progress dialog is
                        // dismissed even while a NeoId login is still open.
                        mainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {

                                lineLoginBtn.setEnabled(true);
                                guestLoginBtn.setEnabled(true);

                                loginProgressDialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
        else if(view == closeBtn){
            Ace.client().nClick("LOGIN", "log", "log.close", "");

            // RESULT_OK is set only for an OK state with a non-empty token. An OK state with an
            // empty token sets nothing and keeps the activity's default RESULT_CANCELED.
            if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {
                String token = NeoIdSdkManager.getToken();
                if (!StringUtils.isEmpty(token)) {
                    setResult(Activity.RESULT_OK);
                }
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        }
        else if(view == guestLoginBtn) {

            Ace.client().nClick("LOGIN", "log", "log.guest", "");
            // The guest path saves the location toggle before leaving, like a successful LINE
            // login does.
            SharedPreferenceUtils.putPreferenceValue(LoginActivity.this, "use_location_info_flag", loginLocationInfo.isChecked());

            Intent intent = new Intent(this, SettingEditActivity.class);
            // Whatever SettingEditActivity returns is handled in onActivityResult, which closes
            // this screen as well.
            startActivityForResult(intent, REQUEST_CODE);
            overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
        }
    }

    /**
     * Registers this device with the server only while NeoId reports an OK state and a non-empty
     * token, and returns silently otherwise. The flag becomes "Y" or "N". A server code of "0"
     * stores use_notification_flag as true; any other code, a network failure or an exception
     * thrown while making the call is only logged.
     */
    private void requestDeviceCreate(boolean isActivatedNotification) {

        if (NeoIdTokenState.OK != NeoIdSdkManager.getState()) {
            return;
        }

        String token = NeoIdSdkManager.getToken();
        if (StringUtils.isEmpty(token)) {
            return;
        }

        String versionName = "1.1.3";

        String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Read from preferences under REGISTRATION_ID and sent as the device registration key
        // together with the Android ID.
        String REGKEY = SharedPreferenceUtils.getPreferenceString(this, "REGISTRATION_ID");

        TossHttpsApiClient apiClient = TossApplication.getInstance().getApiClient();

        try {
            apiClient.requestDeviceCreate(
                    ANDROID_ID,
                    REGKEY,
                    "NNI",
                    versionName,
                    isActivatedNotification ? "Y" : "N" ,
                    Locale.getDefault().toString(),
                    Locale.getDefault().getLanguage(),
                    new Callback<TossDeviceCreateResponse>() {
                        @Override
                        public void success(TossDeviceCreateResponse tossDeviceCreateResponse, Response response) {
                            String code = tossDeviceCreateResponse.getCode();
                            if(!"0".equals(code)) {
                                TossLog.e(TAG, "fail to requestDeviceCreate: code = " + code);
                            } else {
                                // Uses the application context, which stays valid even if this
                                // activity has finished by the time the response arrives.
                                SharedPreferenceUtils.putPreferenceValue(LoginActivity.this.getApplicationContext(), "use_notification_flag", true);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            TossLog.e(TAG, "fail to requestDeviceCreate: error");
                        }
                    });
        } catch (Exception e) {
            TossLog.e(TAG, "fail to requestDeviceCreate: error");
        }
    }

    // 게스트 계정이 라인으로 회원전환 시
    private void connectGuestToLine() {

        LineSdkContext lineSdkContext = LineSdkContextManager.getSdkContext();
        LineAuthManager authManager = lineSdkContext.getAuthManager();
        AccessToken accessToken = authManager.getAccessToken();

        // Returns when there is no token object or its token string is null or empty.
        if (accessToken == null || !StringUtils.isNotEmpty(accessToken.accessToken)) {
            return;
        }

        List<NeoIdApiRequestData> neoIdApiRequestDatas = new ArrayList<NeoIdApiRequestData>();
        neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsCd", "line", false));
        neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsClientId", "LINE_CHANNEL_ID_PLACEHOLDER", false));
        neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsToken", accessToken.accessToken, false));

        NeoIdSdkManager.mapSnsToken(this, neoIdApiRequestDatas, new NeoIdHandler() {
            @Override
            public void run(NeoIdApiResponse res) {

                NeoIdErrorCode errorCode = res.getErrorCode();

                // Response fields as a map; only the existing-member branch reads it, taking the
                // snsToken value from it.
                Map<String, String> results = res.getResponse();

                if (NeoIdErrorCode.NONE == errorCode) {     // 성공
                    loadProfileAndRefreshUI();
                    setEnabledLoginButtons(true);

                } else if (NeoIdErrorCode.SERVER_ERROR_EXIST_USER == errorCode) {    // 이미 회원
                    String deviceLocale = Locale.getDefault().toString();

                    List<NeoIdApiRequestData> neoIdApiRequestDatas = new ArrayList<NeoIdApiRequestData>();
                    neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsCd", "line", false));
                    neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsClientId", "LINE_CHANNEL_ID_PLACEHOLDER", false));
                    // Uses the snsToken returned in the mapping response rather than the local
                    // AccessToken.
                    neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsToken", results.get("snsToken"), false));
                    neoIdApiRequestDatas.add(new NeoIdApiRequestData("snsTokenSecret", "LINE_CHANNEL_ID_PLACEHOLDER", false));
                    neoIdApiRequestDatas.add(new NeoIdApiRequestData("deviceLocale", deviceLocale, false));

                    NeoIdSdkManager.startTokenLoginActivity(LoginActivity.this, neoIdApiRequestDatas, loginNeoIdHandler);
                }
            }
        });
    }

    /**
     * Fetches the user profile only when NeoId holds a non-empty token; with no token it does
     * nothing and the activity stays open. A null response or null result item also leaves the
     * activity open. A network failure still finishes with RESULT_OK, because the NeoId login
     * itself has succeeded by then.
     */
    private void loadProfileAndRefreshUI() {

        String accessToken = NeoIdSdkManager.getToken();
        if (StringUtils.isNotEmpty(accessToken)) {
            httpsApiClient.requestGetUserInfo(new Callback<TossUserInfoResponse>() {
                @Override
                public void success(TossUserInfoResponse tossUserInfoResponse, Response response) {

                    if(tossUserInfoResponse != null){
                        TossUserInfoResponse.TossUserInfoItem item = tossUserInfoResponse.getResult();

                        if(item != null){
                            ((TossApplication)getApplication()).setTossUserInfo(item);
                            // The refresh events are posted before finish(), so subscribers update
                            // with the new account while this screen closes.
                            EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_ACCOUNT_NICKNAME, null));
                            EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_ALL, null));
                            EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));

                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    TossLog.e(TAG, "fail to load profile info (*" + "LoginActivity" + ")", error);

                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
            }
            finishWithoutAnimation();
        }
    }

    /**
     * Receives the NeoId token-login result from both login paths. On success it tags the log user
     * with the LINE mid, registers the device with notifications on and loads the profile. On
     * failure it logs out of LINE, so the next tap starts a fresh LINE login, and shows a dialog
     * whose OK re-enables the buttons.
     */
    private NeoIdHandler loginNeoIdHandler = new NeoIdHandler() {

        @Override
        public void run(NeoIdApiResponse res) {

            LineSdkContext lineSdkContext = LineSdkContextManager.getSdkContext();
            LineAuthManager authManager = lineSdkContext.getAuthManager();

            NeoIdErrorCode errorCode = res.getErrorCode();
            if (NeoIdErrorCode.NONE == errorCode) {

                AccessToken accessToken = authManager.getAccessToken();
                if (accessToken != null){
                    NeloLog.setUserID(accessToken.mid);
                }

                // Both calls are asynchronous; loadProfileAndRefreshUI may finish the activity
                // before the device registration replies.
                requestDeviceCreate(true);
                loadProfileAndRefreshUI();

            } else {

                // Clears the LINE session, since the NeoId side rejected it.
                authManager.logout();

                if (!isFinishing()){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.error_login_fail))
                            .setMessage(getString(R.string.error_Login_fail_description))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    failNeoIdLoginDialog.cancel();

                                    setEnabledLoginButtons(true);
                                }
                            });
                    failNeoIdLoginDialog = builder.create();
                    failNeoIdLoginDialog.show();
                }
            }
        }
    };

    /**
     * Hold the last dialog created, so the OK listeners can cancel it and onPause can dismiss it.
     */
    private AlertDialog noConnectionDialog;
    /**
     * Assigned both by the LINE failure branch and by loginNeoIdHandler; only the handler's dialog
     * re-enables the buttons on OK.
     */
    private AlertDialog failNeoIdLoginDialog;
}
