/*
 * Builds tracking requests as relative query strings for view, purchase, event, goal and install
 * actions, queues them and uploads them in order on one background thread. Each track method
 * checks its inputs and renews the session ID when the gap since the last action is outside the
 * expiration window. It then appends shared state (gender, age, cached device query, advertising
 * ID, test flag), offers the string to the queue and, when a network is available, schedules an
 * upload. UploadTrackRunnable sends entries head first as HTTP GETs, removing each only after a
 * response and stopping at the first exception, so the remaining entries wait for the next
 * scheduled upload. All state is static; the singleton instance only serves getTracker.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import com.linecorp.toss.support.util.SharedPreferenceUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * NSW Tracker class
 * */
public class NSWTrackManager {
    // Queue of request paths ("/track?", "/event?", ...) to submit to NSW Server
    static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();

    /**
     * Guards offer and poll on the queue; peek and isEmpty in the uploader read it without the
     * lock.
     */
    static final Object queueLock = new Object();

    /**
     * A single worker thread, so upload runs execute one after another and never in parallel.
     */
    private static final ScheduledExecutorService scheduler = Executors
            .newScheduledThreadPool(1);

     //Determines whether track requests are being submitted to NSW Server, so that a new
     //upload task is only scheduled when none is running.
    static boolean isUploading = false;

    /**
     * Gates the verbose request logging in the track methods and in the uploader.
     */
    static boolean isLoggable = Constants.IS_LOGGABLE;

    /**
     * When true, every request gets "&tsmd=1".
     */
    private static boolean isTestMode = false;

    /**
     * In seconds; compared against epoch-second differences in renewSessionIfExpired.
     */
    private static long sessionExpirationTime = Constants.SESSION_EXPIRATION;
    /**
     * Epoch seconds at which the current session started; sent as the "sid" parameter.
     */
    private static long sid = 0;
    /**
     * Starts at 0, so the first track call after process start always sees a large gap and opens a
     * new session.
     */
    private static long lastActionTime = 0;

    /**
     * Sent as-is in "age" and "gen"; 0 when never set, and the gender setters use 1 for male and 2
     * for female.
     */
    private static int mAge = 0;
    private static int mGender = 0;

    /**
     * Filled by AdvertisingIdTask; while null or empty, the "android_ad_id" parameter is omitted.
     */
    public static String mAdvertisingId = null;

    /**
     * Cached device query string, rebuilt only on a new session or while empty, so device details
     * are not regathered on every call.
     */
    private static String userDeviceURI = null;

    private static NSWTrackManager sInstance = null;

    /**
     * Realize Singleton
     * */
    public static NSWTrackManager getInstance() {
        // Created lazily on the first call.
        if (sInstance == null) {
            sInstance = new NSWTrackManager();
        }

        return sInstance;
    }

    public NSWTracker getTracker(Context context, String appId) {
        NSWTracker tracker = null;
        // Returns null when either argument is null.
        if(context != null && appId != null) {
            tracker = new NSWTracker(context, appId);
        }
        return tracker;
    }

    public static void setLoggable(boolean isLoggable) {
        NSWTrackManager.isLoggable = isLoggable;
    }

    public static void setTestMode(boolean isTestMode) {
        NSWTrackManager.isTestMode = isTestMode;
    }

    public static boolean isLoggable() {
        return isLoggable;
    }

    public static void setSessionExpirationTime(long seconds) {
        sessionExpirationTime = seconds;
    }

    public static void updateSessionId() {
        // Starts a new session immediately but leaves lastActionTime alone, so the next track call
        // can still renew it again if the gap is too large.
        sid = (long)(System.currentTimeMillis() / 1000.0);
    }

    private static boolean renewSessionIfExpired() {
        boolean isExpired = false;
        long sessionCheckTime = (long)(System.currentTimeMillis() / 1000.0);

        // With a 60-second window and lastActionTime 1000, a call at 1061 (gap 61) starts session
        // 1061, while a call at 1060 (gap 60) keeps the old one; a negative gap, when the clock
        // moves back, also renews.
        if(((sessionCheckTime - lastActionTime) > sessionExpirationTime) || ((sessionCheckTime - lastActionTime) < 0)) {
            sid = sessionCheckTime;
            isExpired = true;
        }
        // Updated on every call, so a session lasts as long as actions arrive within the window of
        // each other.
        lastActionTime = sessionCheckTime;
        return isExpired;
    }

    public static void setGender(int gender) {
        mGender = gender;
    }

    public static void setGenderMale() {
        mGender = 1;
    }

    public static void setGenderFemale() {
        mGender = 2;
    }

    public static void setAge(int age) {
        mAge = age;
    }

    public static void setAdvertisingId(String advertisingId) {
        mAdvertisingId = advertisingId;
    }

    /**
     * Track View request and uploads this event to the NSW tracking server
     * */
    public static void trackView(WeakReference<Context> contextRef, String appId, String udid, String view) {
        if (contextRef != null &&
                contextRef.get() != null &&
                appId != null &&
                udid != null) {
            Context context = contextRef.get();
            // Used as the view name when the caller passes a null view.
            String viewName = context.getClass().getName();
            String packageName = context.getApplicationContext().getPackageName();
            String referrer = PrefsManager.getString(context, Constants.PREFS_INSTALL_REFERRER);
            String adId = NSWTrackManager.mAdvertisingId;

            // Must run before "sid" is appended so a renewed session ID goes into this request.
            boolean isRenewSession = renewSessionIfExpired();

            String trackingURI = "/track?";
            String tm = Utils.formatCurrentTime("yyyyMMddHHmmss"); // 거래일시
            trackingURI += "tm=" + tm;
            trackingURI += "&appid=" + appId;
            trackingURI += "&udid=" + udid;
            trackingURI += "&sid=" + sid;
            // Always 1 for view requests.
            trackingURI += "&flag=" + 1;
            trackingURI += "&view=" + Utils.urlEncode(view != null ? view.trim() : viewName);
            trackingURI += "&pkg=" + Utils.urlEncode(packageName != null ? packageName : "");
            trackingURI += "&referrer=" + Utils.urlEncode(referrer != null ? referrer : "");
            trackingURI += "&net=" + Utils.urlEncode(Utils.getNetworkType(context));
            trackingURI += "&gen=" + mGender;
            trackingURI += "&age=" + mAge;
            // Also runs on a renewed session, so device details are refreshed at most once per
            // session unless the cache is empty.
            if(isRenewSession || ( userDeviceURI == null || userDeviceURI.length() <= 0)) {
                userDeviceURI = UserDevice.getDeviceQuery(context);
            }
            // The cached query is appended as a whole, without further encoding.
            trackingURI += "&" + userDeviceURI;
            if(adId != null && adId.length() > 0) {
                trackingURI += "&android_ad_id=" + Utils.urlEncode(adId);
            }

            if(isTestMode) {
                trackingURI += "&tsmd=1";
            }

            synchronized (queueLock) {
                queue.offer(trackingURI);
            }

            // Offline requests stay queued; they are uploaded when a later track call finds the
            // network available.
            if (Utils.isNetworkAvailable(context)) {
                scheduleUpload(context);
            }

            if (isLoggable) {
                Log.v(Constants.LOG_TAG, "Start View: " + trackingURI);
            }
        }
    }

    /**
     * Track Purchase request and uploads this event to the NSW tracking server
     */
    public static void trackPurchase(WeakReference<Context> contextRef,
                                     String appId,
                                     String udid,
                                     String product,
                                     double price,
                                     String currency) {
        if (contextRef != null &&
                contextRef.get() != null &&
                appId != null &&
                udid != null &&
                product != null &&
                currency != null) {
            Context context = contextRef.get();
            String packageName = context.getApplicationContext().getPackageName();
            String referrer = PrefsManager.getString(context, Constants.PREFS_INSTALL_REFERRER);
            String adId = NSWTrackManager.mAdvertisingId;

            // Product and currency are encoded once here and appended below without further
            // encoding.
            product = Utils.urlEncode(product.trim());
            currency = Utils.urlEncode(currency.trim());

            boolean isRenewSession = renewSessionIfExpired();

            String trackingURI = "/purchase?";
            String tm = Utils.formatCurrentTime("yyyyMMddHHmmss"); // 거래일시
            trackingURI += "tm=" + tm;
            trackingURI += "&appid=" + appId;
            trackingURI += "&udid=" + udid;
            trackingURI += "&sid=" + sid;
            trackingURI += "&product=" + product;
            // Uses Java's double formatting, so 1.5 becomes "1.5", 1000 becomes "1000.0" and
            // 10000000 becomes "1.0E7".
            trackingURI += "&price=" + price;
            trackingURI += "&currency=" + currency;
            trackingURI += "&pkg=" + Utils.urlEncode(packageName != null ? packageName : "");
            trackingURI += "&referrer=" + Utils.urlEncode(referrer != null ? referrer : "");
            trackingURI += "&net=" + Utils.urlEncode(Utils.getNetworkType(context));
            trackingURI += "&gen=" + mGender;
            trackingURI += "&age=" + mAge;
            if(isRenewSession || ( userDeviceURI == null || userDeviceURI.length() <= 0)) {
                userDeviceURI = UserDevice.getDeviceQuery(context);
            }
            trackingURI += "&" + userDeviceURI;
            if(adId != null && adId.length() > 0) {
                trackingURI += "&android_ad_id=" + Utils.urlEncode(adId);
            }

            if(isTestMode) {
                trackingURI += "&tsmd=1";
            }

            synchronized (queueLock) {
                queue.offer(trackingURI);
            }

            if (Utils.isNetworkAvailable(context)) {
                scheduleUpload(context);
            }

            if (isLoggable) {
                Log.v(Constants.LOG_TAG, "Purchase Event: " + trackingURI);
            }
        }
    }

    /**
     * Track Event request and uploads this event to the NSW tracking server
     */
    public static void trackEvent(WeakReference<Context> contextRef,
                                  String appId,
                                  String udid,
                                  String action) {
        if (contextRef != null &&
                contextRef.get() != null &&
                appId != null &&
                udid != null &&
                action != null) {
            Context context = contextRef.get();
            String packageName = context.getApplicationContext().getPackageName();
            String referrer = PrefsManager.getString(context, Constants.PREFS_INSTALL_REFERRER);
            String adId = NSWTrackManager.mAdvertisingId;

            // Trimmed and encoded before being appended, so " buy now " is sent as the encoded
            // "buy now".
            action = Utils.urlEncode(action.trim());

            boolean isRenewSession = renewSessionIfExpired();

            // Same path as trackGoal; the server tells them apart only by the extra "goal"
            // parameter in goal requests.
            String trackingURI = "/event?";
            String eventTime = Utils.formatCurrentTime("yyyyMMddHHmmss"); // 거래일시
            trackingURI += "tm=" + eventTime;
            trackingURI += "&appid=" + appId;
            trackingURI += "&udid=" + udid;
            trackingURI += "&sid=" + sid;
            trackingURI += "&action=" + action;
            trackingURI += "&pkg=" + Utils.urlEncode(packageName != null ? packageName : "");
            trackingURI += "&referrer=" + Utils.urlEncode(referrer != null ? referrer : "");
            trackingURI += "&net=" + Utils.urlEncode(Utils.getNetworkType(context));
            trackingURI += "&gen=" + mGender;
            trackingURI += "&age=" + mAge;
            if(isRenewSession || ( userDeviceURI == null || userDeviceURI.length() <= 0)) {
                userDeviceURI = UserDevice.getDeviceQuery(context);
            }
            trackingURI += "&" + userDeviceURI;
            if(adId != null && adId.length() > 0) {
                trackingURI += "&android_ad_id=" + Utils.urlEncode(adId);
            }

            if(isTestMode) {
                trackingURI += "&tsmd=1";
            }

            synchronized (queueLock) {
                queue.offer(trackingURI);
            }

            if (Utils.isNetworkAvailable(context)) {
                scheduleUpload(context);
            }

            if (isLoggable) {
                Log.v(Constants.LOG_TAG, "Event: " + trackingURI);
            }
        }
    }

    /**
     * Track Goal request and uploads this event to the NSW tracking server
     */
    public static void trackGoal(WeakReference<Context> contextRef,
                                  String appId,
                                  String udid,
                                  String action,
                                  int goal) {
        if (contextRef != null &&
                contextRef.get() != null &&
                appId != null &&
                udid != null &&
                action != null) {
            Context context = contextRef.get();
            String referrer = PrefsManager.getString(context, Constants.PREFS_INSTALL_REFERRER);
            String packageName = context.getApplicationContext().getPackageName();
            String adId = NSWTrackManager.mAdvertisingId;

            // Encoded once here; the "action" parameter below appends the result unchanged.
            action = Utils.urlEncode(action.trim());

            boolean isRenewSession = renewSessionIfExpired();

            // Shares the "/event?" path with trackEvent, adding "goal" after "action".
            String trackingURI = "/event?";
            String tm = Utils.formatCurrentTime("yyyyMMddHHmmss"); // 거래일시
            trackingURI += "tm=" + tm;
            trackingURI += "&appid=" + appId;
            trackingURI += "&udid=" + udid;
            trackingURI += "&sid=" + sid;
            trackingURI += "&action=" + action;
            trackingURI += "&goal=" + goal;
            trackingURI += "&pkg=" + Utils.urlEncode(packageName != null ? packageName : "");
            trackingURI += "&referrer=" + Utils.urlEncode(referrer != null ? referrer : "");
            trackingURI += "&net=" + Utils.urlEncode(Utils.getNetworkType(context));
            trackingURI += "&gen=" + mGender;
            trackingURI += "&age=" + mAge;
            if(isRenewSession || ( userDeviceURI == null || userDeviceURI.length() <= 0)) {
                userDeviceURI = UserDevice.getDeviceQuery(context);
            }
            trackingURI += "&" + userDeviceURI;
            if(adId != null && adId.length() > 0) {
                trackingURI += "&android_ad_id=" + Utils.urlEncode(adId);
            }

            if(isTestMode) {
                trackingURI += "&tsmd=1";
            }

            synchronized (queueLock) {
                queue.offer(trackingURI);
            }

            if (Utils.isNetworkAvailable(context)) {
                scheduleUpload(context);
            }

            if (isLoggable) {
                Log.v(Constants.LOG_TAG, "Goal Event: " + trackingURI);
            }
        }
    }


    /**
     * Track Install request and uploads this event to the NSW tracking server
     */
    public static void trackInstall(Context context, String appId,
                                    String udid, String packageName, String referrer) {

        // The referrer must be non-null but may be empty; unlike the other track methods, the
        // caller supplies the package name.
        if (context != null &&
                appId != null &&
                udid != null &&
                referrer != null) {
            // The referrer was URL-decoded by InstallReceiver and is re-encoded here for the query
            // string.
            String ref = Utils.urlEncode(referrer);
            String pkg = Utils.urlEncode(packageName != null ? packageName : "");
            String adId = NSWTrackManager.mAdvertisingId;

            boolean isRenewSession = renewSessionIfExpired();

            String trackingURI = "/install?";
            String tm = Utils.formatCurrentTime("yyyyMMddHHmmss"); // 거래일시
            trackingURI += "tm=" + tm;
            trackingURI += "&appid=" + appId;
            trackingURI += "&udid=" + udid;
            trackingURI += "&sid=" + sid;
            trackingURI += "&pkg=" + pkg;
            trackingURI += "&referrer=" + ref;
            trackingURI += "&net=" + Utils.urlEncode(Utils.getNetworkType(context));
            trackingURI += "&gen=" + mGender;
            trackingURI += "&age=" + mAge;
            if(isRenewSession || ( userDeviceURI == null || userDeviceURI.length() <= 0)) {
                userDeviceURI = UserDevice.getDeviceQuery(context);
            }
            trackingURI += "&"+ userDeviceURI;
            if(adId != null && adId.length() > 0) {
                trackingURI += "&android_ad_id=" + Utils.urlEncode(adId);
            }

            if(isTestMode) {
                trackingURI += "&tsmd=1";
            }

            synchronized (queueLock) {
                queue.offer(trackingURI);
            }

            if (Utils.isNetworkAvailable(context)) {
                scheduleUpload(context);
            }

            if (isLoggable) {
                Log.v(Constants.LOG_TAG, "Install: " + trackingURI);
            }
        }
    }

    // Schedule upload of all queued tracking requests. Requests are removed after any HTTP response
    private static void scheduleUpload(Context context) {
        // isUploading is only set once a run starts, so calls made before then can schedule extra
        // runs; the single thread runs them in turn, and a later run finds the queue empty and
        // does nothing.
        if (!isUploading) {
            // A stored "NSW_SERVER_URL" preference overrides the built-in base URL.
            String serverUrl = SharedPreferenceUtils.getPreferenceString(context, "NSW_SERVER_URL", Constants.SERVER_URL);
            // A zero delay queues the run for immediate execution on the scheduler thread.
            scheduler.schedule(new UploadTrackRunnable(serverUrl), 0, TimeUnit.SECONDS);
        }
    }

    static class UploadTrackRunnable implements Runnable {
        private final String serverUrl;

        public UploadTrackRunnable(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        @Override
        public void run() {
            // An empty queue skips the run without touching isUploading.
            if(!NSWTrackManager.queue.isEmpty()) {
                NSWTrackManager.isUploading = true;
                String trackRequest;
                while (true) {
                    // peek leaves the entry at the head until a response arrives, so a failed send
                    // keeps it for the next run.
                    trackRequest = NSWTrackManager.queue.peek();
                    if (trackRequest == null) {
                        break;
                    }

                    HttpClient client = null;
                    try {
                        // A new client is created and shut down for each request.
                        client = new DefaultHttpClient();
                        client.getParams().setParameter("http.socket.timeout", Constants.HTTP_SOCKET_TIMEOUT);
                        // The queued path is joined directly to the base URL, for example base +
                        // "/track?tm=...".
                        URI uri = new URI(serverUrl + trackRequest);
                        HttpGet requestToSend = new HttpGet(uri);
                        requestToSend.getParams().setParameter("http.socket.timeout", Constants.HTTP_SOCKET_TIMEOUT);
                        HttpResponse response = client.execute(requestToSend);
                        int statusCode =response.getStatusLine().getStatusCode();
                        // Releases the connection before the entry is removed.
                        client.getConnectionManager().shutdown();
                        synchronized (NSWTrackManager.queueLock) {
                            // Removes the head after any HTTP status, including error codes; only
                            // exceptions keep an entry queued.
                            NSWTrackManager.queue.poll();
                        }
                        if(NSWTrackManager.isLoggable) {
                            Log.d(Constants.LOG_TAG, String.format("Track complete (%d) : %s ", statusCode, trackRequest));
                        }
                    } catch(Exception e) {
                        if (client != null) {
                            client.getConnectionManager().shutdown();
                        }
                        if (NSWTrackManager.isLoggable) {
                            Log.d(Constants.LOG_TAG, e.toString());
                            Log.d(Constants.LOG_TAG, "Track error: " + trackRequest);
                        }
                        // The first exception ends this run and leaves the failed entry at the
                        // head; it is retried when a later track call schedules an upload.
                        break;
                    }
                }
                // Cleared after the loop so the next track call can schedule a new run.
                NSWTrackManager.isUploading = false;
            }
        }
    }
}
