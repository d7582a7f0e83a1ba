/*
 * Static entry point of the SDK. init stores the application context and copies the client id,
 * endpoint URLs and flags from the app's manifest meta-data into NeoIdDefine, and getState,
 * getToken, deleteToken and the guest checks all depend on that, so init must run first. Login and
 * join open an in-app browser activity or a token-login activity. Guest login, token mapping,
 * revoke, profile and check-token requests run as AsyncTasks that call NeoIdLoginConnection off
 * the main thread and turn any exception into an error response. Every result passes through
 * propagationResult, which posts it to the given handler or, if that is null, to the static
 * mNeoIdHandler that most public calls overwrite.
 */
package com.nhn.android.neoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.neoid.connection.NeoIdLoginConnection;
import com.nhn.android.neoid.connection.gen.NeoIdApiQueryGenerator;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdApiType;
import com.nhn.android.neoid.data.NeoIdContentParser;
import com.nhn.android.neoid.data.NeoIdCustomErrorCodeMapper;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.data.NeoIdErrorCode;
import com.nhn.android.neoid.data.NeoIdPreferenceManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhn.android.neoid.ui.NeoIdInAppBrowserActivity;
import com.nhn.android.neoid.ui.NeoIdTokenLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class NeoIdSdkManager {

    private static final String TAG = "NeoIdSDK|NeoIdSdkManager";

    /**
     * Replaceable collaborators that stay null until a setter is called or the matching getter
     * creates a default on first use.
     */
    private static NeoIdApiQueryGenerator mQueryGenerator;
    private static NeoIdContentParser mContentParser;

    /**
     * Set only by init, and null before it; getState reports that case as NEED_INIT.
     */
    private static Context mApplicationContext;

    /**
     * One handler shared by all calls, and each public API call except callFinish replaces it.
     * Results passed to propagationResult with a null handler therefore go to whichever handler
     * was set last.
     */
    private static NeoIdHandler mNeoIdHandler;

    /**
     * Not instantiable; everything is used through static members.
     */
    private NeoIdSdkManager() {
    }

    public static void init(final Context applicationContext) {
        // applicationContext must be non-null, because getPackageName is called on it before
        // anything else.
        Log.i(TAG, "neoId SDK | version:" + getVersion() + " | package : " + applicationContext.getPackageName());

        // Stored before the meta-data lookup, so getState moves past NEED_INIT even if reading the
        // meta-data throws below.
        mApplicationContext = applicationContext;

        // Any failure here, such as a null metaData Bundle when the manifest declares no
        // meta-data, is caught and printed. Fields assigned before the failure keep their new
        // values and the rest keep their previous values.
        try {
            ApplicationInfo ai = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);

            // Bundle.getString returns null for a missing key, so an absent entry leaves the
            // matching NeoIdDefine field null.
            NeoIdDefine.NEOID_CLIENT_ID = ai.metaData.getString("com.nhn.android.neoid.ClientId");

            NeoIdDefine.URL_TOKEN_LOGIN = ai.metaData.getString("com.nhn.android.neoid.url.tokenLogin");
            NeoIdDefine.URL_GET_PROFILE = ai.metaData.getString("com.nhn.android.neoid.url.getProfile");
            NeoIdDefine.URL_CHECK_TOKEN = ai.metaData.getString("com.nhn.android.neoid.url.checkToken");
            NeoIdDefine.URL_REVOKE_TOKEN = ai.metaData.getString("com.nhn.android.neoid.url.revokeToken");

            NeoIdDefine.URL_ID_LOGIN = ai.metaData.getString("com.nhn.android.neoid.url.idLogin");
            NeoIdDefine.URL_GUEST_LOGIN = ai.metaData.getString("com.nhn.android.neoid.url.guestLogin");
            NeoIdDefine.URL_MAP_TOKEN_TO_GUEST = ai.metaData.getString("com.nhn.android.neoid.url.mapTokenToGuest");
            NeoIdDefine.URL_JOIN = ai.metaData.getString("com.nhn.android.neoid.url.join");

            NeoIdDefine.URLCOND_FINISH = ai.metaData.getString("com.nhn.android.neoid.url.finish");
            NeoIdDefine.URLCOND_WEBVIEW_PERMITTED = ai.metaData.getString("com.nhn.android.neoid.url.webviewPermitted");

            // Bundle.getBoolean yields false for a missing key, so cookie auth ends up true only
            // when the manifest sets it to true.
            Boolean useCookie = ai.metaData.getBoolean("com.nhn.android.neoid.useCookieAuth");
            NeoIdDefine.USE_COOKIE_AUTH = false;
            if (useCookie != null) {
                NeoIdDefine.USE_COOKIE_AUTH = useCookie;
            }

            // This flag turns on every guarded Log.i call in this class. The match ignores case,
            // so "print" or "PRINT" enables logging, while an absent or different value disables
            // it.
            String dev = ai.metaData.getString("com.nhn.android.neoid.DevLog");
            NeoIdDefine.DEVELOPER_VERSION = false;
            if (dev != null && "print".equalsIgnoreCase(dev)) {
                NeoIdDefine.DEVELOPER_VERSION = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return mApplicationContext;
    }

    public static String getVersion() {
        String ver = "0.1.3";
        return ver;
    }

    /**
     * Requests the finish URL in the background and leaves the shared handler unchanged. If
     * mFinishHandler is null, the result goes to the last shared handler through the fallback in
     * propagationResult.
     */
    public static void callFinish(Context context, String url, NeoIdHandler mFinishHandler) {
        if(NeoIdDefine.DEVELOPER_VERSION) Log.i(TAG, "webview finish, call url : " + url);
        NeoIdCallFinishTask task = new NeoIdCallFinishTask();
        task.setInfo(context, url, mFinishHandler);
        task.execute();
    }

    /**
     * setInfo must run before execute. doInBackground runs on a worker thread and onPostExecute on
     * the main thread, which is where the result message is sent.
     */
    private static class NeoIdCallFinishTask extends AsyncTask<Void, Void, NeoIdApiResponse> {
        private Context mContext;
        private String mUrl;

        private NeoIdHandler mHandler;

        public void setInfo(Context context, String url, NeoIdHandler handler) {
            mContext = context;
            mUrl = url;
            mHandler = handler;
        }

        @Override
        protected NeoIdApiResponse doInBackground(Void... arr) {
            NeoIdApiResponse res = null;
            try {
                // On an exception the handler still receives a message, with an error response.
                res = NeoIdLoginConnection.callFinishUrl(mContext, mUrl);
            } catch (Exception e) {
                e.printStackTrace();
                // The error response keeps the URL that was requested, so the receiver can tell
                // which finish call failed.
                res = new NeoIdApiResponse(NeoIdApiType.CALL_FINISH_URL, mUrl, null, NeoIdErrorCode.ERROR_NO_CATAGORIZED);
            }
            return res;
        }

        @Override
        protected void onPostExecute(NeoIdApiResponse res) {
            super.onPostExecute(res);
            propagationResult(res, mHandler);
        }
    }

    // -----------------------------------------------
    // 1. 계정연동을 한다.
    // -----------------------------------------------
    public static void startIdLoginActivity(Activity activity, NeoIdHandler neoIdHandler) {
        // The handler is stored before the activity starts, so results routed through
        // propagationResult with a null handler reach this caller.
        mNeoIdHandler = neoIdHandler;
        startNeoIdWebviewActivity(activity, NeoIdDefine.URL_ID_LOGIN, null);
    }

    public static void startJoinActivity(Activity activity, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;
        startNeoIdWebviewActivity(activity, NeoIdDefine.URL_JOIN, null);
    }

    // -----------------------------------------------
    // 1-1. private method
    // -----------------------------------------------
    private static void startNeoIdWebviewActivity(Activity callerActivity, final String url, final String content) {
        // Both login and join pass a null content; the browser activity receives only the "url"
        // and "content" extras.
        Intent intent = new Intent(callerActivity, NeoIdInAppBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("content", content);
        callerActivity.startActivity(intent);
    }

    // ------------------------------------------------
    // 2. 계정연동 완료 후 Access Token을 획득한다
    // ------------------------------------------------
    public static void startTokenLoginActivity(Activity activity, List<NeoIdApiRequestData> requestDataList, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;

        Intent intent = new Intent(activity, NeoIdTokenLoginActivity.class);
        // Each request item is added as an extra under its own key. If two items share a key, the
        // later one overwrites the earlier extra.
        for (NeoIdApiRequestData data : requestDataList) {
            intent.putExtra(data.getKey(), data);
        }
        activity.startActivity(intent);
    }

    public static void guestLogin(Context context, List<NeoIdApiRequestData> requestDataList, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;

        // The handler is given both to the shared field and to the task, and the task's own
        // reference is the one used for the result.
        NeoIdGetTokenTask task = new NeoIdGetTokenTask();
        task.setTokenInfo(NeoIdApiType.GUEST_LOGIN, context, requestDataList, neoIdHandler);
        task.execute();
    }

    public static void mapSnsToken(Context context, List<NeoIdApiRequestData> requestDataList, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;

        NeoIdGetTokenTask task = new NeoIdGetTokenTask();
        // The caller's list is modified in place, so it must accept additions. getIdNo returns
        // null when the stored login is not a guest, and the "idNo" item then carries a null
        // value.
        requestDataList.add(new NeoIdApiRequestData("idNo", getIdNo(), false));
        requestDataList.add(new NeoIdApiRequestData("token", getToken(), false));
        task.setTokenInfo(NeoIdApiType.MAP_TOKEN_TO_GUEST, context, requestDataList, neoIdHandler);
        task.execute();
    }

    /**
     * Holds one token request. The three-argument setTokenInfo always sets TOKEN_LOGIN, and the
     * four-argument form takes the type explicitly. One of them must be called before execute.
     */
    public static class NeoIdGetTokenTask extends AsyncTask<Void, Void, NeoIdApiResponse> {

        private NeoIdApiType mApiType;
        private Context mContext;
        private List<NeoIdApiRequestData> mRequestDataList;
        private NeoIdHandler mHandler;

        public void setTokenInfo(NeoIdApiType apiType, Context context, List<NeoIdApiRequestData> requestDataList, NeoIdHandler handler) {
            mApiType = apiType;
            mContext = context;
            mRequestDataList = requestDataList;
            mHandler = handler;
        }

        public void setTokenInfo(Context context, List<NeoIdApiRequestData> requestDataList, NeoIdHandler handler) {
            mApiType = NeoIdApiType.TOKEN_LOGIN;
            mContext = context;
            mRequestDataList = requestDataList;
            mHandler = handler;
        }

        @Override
        protected NeoIdApiResponse doInBackground(Void... arr) {
            NeoIdApiResponse res = null;
            try {
                // Only three types are handled. Any other type leaves res null, and that null is
                // still passed on, so the handler's run receives null.
                if (NeoIdApiType.TOKEN_LOGIN.equals(mApiType)) {
                    res = NeoIdLoginConnection.tokenLogin(mContext, NeoIdDefine.NEOID_CLIENT_ID, mRequestDataList);
                } else if (NeoIdApiType.GUEST_LOGIN.equals(mApiType)) {
                    res = NeoIdLoginConnection.guestLogin(mContext, NeoIdDefine.NEOID_CLIENT_ID, mRequestDataList);
                } else if (NeoIdApiType.MAP_TOKEN_TO_GUEST.equals(mApiType)) {
                    res = NeoIdLoginConnection.mapTokenToGuest(mContext, NeoIdDefine.NEOID_CLIENT_ID, mRequestDataList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the finish task, the error response here carries no URL and no content.
                res = new NeoIdApiResponse(mApiType, null, null, NeoIdErrorCode.ERROR_NO_CATAGORIZED);
            }
            return res;
        }

        @Override
        protected void onPostExecute(NeoIdApiResponse res) {
            super.onPostExecute(res);
            propagationResult(res, mHandler);
        }
    }

    /**
     * Writes empty strings over the token, guest id and guest id number. Because &&
     * short-circuits, a failed token write returns false and leaves the guest values as they were.
     * init must have run first.
     */
    public static boolean deleteToken() {
        NeoIdPreferenceManager pref = new NeoIdPreferenceManager(mApplicationContext);
        return pref.setNeoIdAccessToken("") && pref.setGuestId("") && pref.setGuestIdNo("");
    }

    /**
     * NEED_INIT when init has not run, NEED_LOGIN when the stored token is null or empty, OK
     * otherwise. The token is only checked locally; its validity on the server is not checked
     * here.
     */
    public static NeoIdTokenState getState() {
        NeoIdTokenState state;
        if (mApplicationContext == null) {
            if (NeoIdDefine.DEVELOPER_VERSION) Log.i(TAG, "need init");
            state = NeoIdTokenState.NEED_INIT;
        } else {
            NeoIdPreferenceManager preference = new NeoIdPreferenceManager(mApplicationContext);
            String accessToken = preference.getNeoIdAccessToken();
            if (TextUtils.isEmpty(accessToken)) {
                if (NeoIdDefine.DEVELOPER_VERSION) Log.i(TAG, "need login");
                state = NeoIdTokenState.NEED_LOGIN;
            } else {
                if (NeoIdDefine.DEVELOPER_VERSION) Log.i(TAG, "state = ok");
                state = NeoIdTokenState.OK;
            }
        }
        return state;
    }

    /**
     * A user counts as a guest only when getState is OK and either guest value is stored. For
     * example, token "abc", guestId "" and guestIdNo "42" gives true; an empty token gives false
     * whatever guest values are stored.
     */
    public static boolean isGuest() {
        if (NeoIdTokenState.OK.equals(getState())) {
            String guestId;
            String guestIdNo;

            NeoIdPreferenceManager preference = new NeoIdPreferenceManager(getContext());
            guestId = preference.getGuestId();
            guestIdNo = preference.getGuestIdNo();

            if (!TextUtils.isEmpty(guestIdNo) || !TextUtils.isEmpty(guestId)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns null unless isGuest is true, so a linked or logged-out user has no id number here.
     */
    public static String getIdNo() {
        String idNo = null;
        if (isGuest()) {
            NeoIdPreferenceManager preference = new NeoIdPreferenceManager(getContext());
            idNo = preference.getGuestIdNo();
        } else {
            idNo = null;
        }

        return idNo;
    }

    // -----------------------------------------------
    // 3. API 를 사용한다.
    // -----------------------------------------------

    public static void revokeToken(Context context, NeoIdHandler neoIdHandler) {
        // The shared field must be set before the task is constructed, because the task copies
        // mNeoIdHandler in its field initializer.
        mNeoIdHandler = neoIdHandler;
        NeoIdCommonAsyncTask task = new NeoIdCommonAsyncTask();
        // The token is read on the caller's thread at call time and may be null or empty if nobody
        // is logged in.
        task.setTokenInfo(NeoIdApiType.REVOKE_TOKEN, context, getToken());
        task.execute();
    }

    public static String getToken() {
        NeoIdPreferenceManager pref = new NeoIdPreferenceManager(mApplicationContext);
        return pref.getNeoIdAccessToken();
    }

    public static void getProfile(Context context, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;
        NeoIdCommonAsyncTask task = new NeoIdCommonAsyncTask();
        task.setTokenInfo(NeoIdApiType.GET_PROFILE, context, getToken());
        task.execute();
    }

    public static void checkToken(Context context, NeoIdHandler neoIdHandler) {
        mNeoIdHandler = neoIdHandler;
        NeoIdCommonAsyncTask task = new NeoIdCommonAsyncTask();
        task.setTokenInfo(NeoIdApiType.CHECK_TOKEN, context, getToken());
        task.execute();
    }

    /**
     * 각 기능을 수행하고서 api 호출 결과를 cb에 던져준다.<br>
     */
    public static void propagationResult(final NeoIdApiResponse res, NeoIdHandler cb) {
        // A null callback falls back to the shared handler. If both are null the result is dropped
        // without notice.
        if (cb == null) {
            cb = mNeoIdHandler;
        }

        if (cb != null) {
            // NeoIdHandler ignores what and reads only obj. sendMessage queues the message on the
            // handler's looper, so run executes on that handler's thread.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = res;
            cb.sendMessage(msg);
        }
    }

    private static class NeoIdCommonAsyncTask extends AsyncTask<Void, Void, NeoIdApiResponse> {
        private Context mContext;
        private NeoIdApiType mApiType;
        private String mToken;
        /**
         * Initialized when new runs, not when the task executes. A later call that replaces
         * mNeoIdHandler does not redirect a task that already exists.
         */
        private NeoIdHandler mHandler = mNeoIdHandler;

        public void setTokenInfo(NeoIdApiType apiType, Context context, String token) {
            mApiType = apiType;
            mContext = context;
            mToken = token;
        }

        @Override
        protected NeoIdApiResponse doInBackground(Void... arr) {
            NeoIdApiResponse res = null;
            try {
                // All three common APIs send a single "token" parameter built from the value given
                // to setTokenInfo.
                List<NeoIdApiRequestData> requestDataList = new ArrayList<NeoIdApiRequestData>();
                requestDataList.add(new NeoIdApiRequestData("token", mToken, false));
                // Any other type leaves res null, and that null is passed to the handler.
                if (NeoIdApiType.REVOKE_TOKEN.equals(mApiType)) {
                    res = NeoIdLoginConnection.revokeToken(mContext, NeoIdDefine.NEOID_CLIENT_ID, requestDataList);
                } else if (NeoIdApiType.GET_PROFILE.equals(mApiType)) {
                    res = NeoIdLoginConnection.getProfile(mContext, NeoIdDefine.NEOID_CLIENT_ID, requestDataList);
                } else if (NeoIdApiType.CHECK_TOKEN.equals(mApiType)) {
                    res = NeoIdLoginConnection.checkToken(mContext, NeoIdDefine.NEOID_CLIENT_ID, requestDataList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = new NeoIdApiResponse(mApiType, null, null, NeoIdErrorCode.ERROR_NO_CATAGORIZED);
            }
            return res;
        }

        @Override
        protected void onPostExecute(NeoIdApiResponse res) {
            super.onPostExecute(res);
            // Uses the shared handler as it was when this task was created.
            propagationResult(res, mHandler);
        }
    }

    public static void setQueryGenerator(NeoIdApiQueryGenerator generator) {
        mQueryGenerator = generator;
    }

    /**
     * Creates a default generator on first use and reuses it afterwards unless setQueryGenerator
     * replaces it.
     */
    public static NeoIdApiQueryGenerator getQueryGenerator() {
        if (mQueryGenerator == null) {
            mQueryGenerator = new NeoIdApiQueryGenerator();
        }
        return mQueryGenerator;
    }

    public static void setContentParser(NeoIdContentParser parser) {
        mContentParser = parser;
    }

    /**
     * Like the generator, a default parser is created once and kept until setContentParser
     * replaces it.
     */
    public static NeoIdContentParser getContentParser() {
        if (mContentParser == null) {
            mContentParser = new NeoIdContentParser();
        }
        return mContentParser;
    }

    /**
     * for custom error code
     */
    public static void setErrorCodeMapper(NeoIdCustomErrorCodeMapper neoIdCustomErrorCodeMapper) {
        // Stored in a static field of NeoIdDefine, so the mapper applies to every later call in
        // the process.
        NeoIdDefine.mErrorCodeMapper = neoIdCustomErrorCodeMapper;
    }

}
