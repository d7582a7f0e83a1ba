/*
 * Fetches the Google Play advertising ID off the main thread and hands it to the tracking manager.
 * AdvertisingIdTask runs fetchAdvertisingId in the background, which also saves the combined value
 * in preferences. onPostExecute then runs on the UI thread and passes any non-empty result to
 * NSWTrackManager.setAdvertisingId, so later track requests can attach it.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingID {
    static class AdvertisingIdTask extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context ... contexts) {
            // Only the first context passed to execute is used.
            return fetchAdvertisingId(contexts);
        }
        @Override
        protected void onPostExecute(String advertisingId) {
            // An empty result means the lookup failed, so the manager keeps whatever ID it already
            // had.
            if (advertisingId != null && advertisingId.length() > 0) {
                NSWTrackManager.getInstance().setAdvertisingId(advertisingId);
            }
        }

        // Returns "<limit ad tracking flag>_<advertising id>", or "" when unavailable
        private static String fetchAdvertisingId(Context ... contexts) {
            String advertisingId = "";
            Context context = contexts[0];
            if (context == null) {
                advertisingId = "";
            } else {
                try {
                    // Only when Google Play Services is present
                    if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") != null) {
                        // This call blocks, which is why it runs inside doInBackground and not on
                        // the main thread.
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        boolean limitAdTracking = info.isLimitAdTrackingEnabled();
                        String id = info.getId();
                        if (id != null && id.length() > 0) {
                            // For example, with limit-ad-tracking enabled and ID "abc", the stored
                            // value is "1_abc"; with it disabled, "0_abc".
                            advertisingId = (limitAdTracking ? "1" : "0") + "_" + id;
                            PrefsManager.putString(context, Constants.PREFS_ADVERTISING_ID, advertisingId);
                        } else {
                            advertisingId = "";
                        }
                    }
                } catch (Exception e) {
                    advertisingId = "";
                }
            }
            return advertisingId;
        }
    }
}
