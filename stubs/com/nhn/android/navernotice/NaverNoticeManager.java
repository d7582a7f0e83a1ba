/*
 * Stand-in for the notice SDK (com.nhn.android.navernotice.NaverNoticeManager), whose notice service
 * can't be had. The service has no notices: a request finds none, so no popup is shown and the
 * archive lists none. The saved update notice is null until one is saved with setSavedUpdateInfo
 * (as a request would when the service announces a newer release; tests use it).
 */
package com.nhn.android.navernotice;

import android.app.Activity;
import android.util.Log;

public class NaverNoticeManager {

    private static final String TAG = "NaverNotice";

    private static final NaverNoticeManager INSTANCE = new NaverNoticeManager();

    private volatile NaverNoticeData savedUpdateInfo;
    private String appCode;
    private String language;

    private NaverNoticeManager() {
    }

    public static NaverNoticeManager getInstance() {
        return INSTANCE;
    }

    public void init(int serverType, String appCode, String userAgent, String referrer) {
        this.appCode = appCode;
        Log.i(TAG, "init " + serverType + " " + appCode + " " + userAgent + " " + referrer);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The service has no notices for this app, so nothing is saved or shown.
     */
    public void requestNaverNotice(Activity activity) {
        Log.i(TAG, "no notices for " + appCode + " (" + language + ")");
    }

    /**
     * Shows nothing: there is no update notice to pop up.
     */
    public void showUpdateNoticePopup(Activity activity) {
    }

    public void finish() {
    }

    public NaverNoticeData getSavedUpdateInfo() {
        return savedUpdateInfo;
    }

    public void setSavedUpdateInfo(NaverNoticeData data) {
        this.savedUpdateInfo = data;
    }
}
