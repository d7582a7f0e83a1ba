package com.telriza.nswitch.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Tracker for one app id, made by NSWTrackManager.getTracker(). Requests are queued and sent by
 * NSWTrackManager.
 */
public class NSWTracker {

    private final WeakReference<Context> mContextRef;
    private final String mAppId;
    private final String mUdid;

    public NSWTracker(Context context, String appId) {
        mContextRef = new WeakReference<Context>(context);
        mAppId = appId;
        mUdid = UserDevice.getUdid(context);
    }

    /**
     * Sends the advertising id with every later request, as "<1 if ad tracking is limited, else
     * 0>_<id>", and keeps it in the tracker's preferences. An empty id is ignored.
     */
    public void setAdvertisingID(String advertisingId, boolean limitAdTracking) {
        if (advertisingId == null || advertisingId.length() == 0) {
            return;
        }
        String value = (limitAdTracking ? "1" : "0") + "_" + advertisingId;
        Context context = mContextRef.get();
        if (context != null) {
            PrefsManager.putString(context, Constants.PREFS_ADVERTISING_ID, value);
        }
        NSWTrackManager.setAdvertisingId(value);
    }

    /**
     * Reports a conversion: an event request ("/event?") whose action is the conversion's name.
     */
    public void trackConversion(String conversionName) {
        NSWTrackManager.trackEvent(mContextRef, mAppId, mUdid, conversionName);
    }
}
