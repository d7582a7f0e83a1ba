/*
 * Handles push callbacks by registering the device with the backend and turning incoming payloads
 * into tappable notifications. On registration, a non-empty device id is saved to shared
 * preferences under "REGISTRATION_ID"; requestDeviceCreate then reads it back from there, so the
 * save must come first. On a message, the payload is treated as JSON whose "content", "shareId"
 * and "profileUrl" fields fill the notification text, deep link and large icon. Ringer mode picks
 * sound or vibration, and errors are logged rather than thrown.
 */
package com.linecorp.toss;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.linecorp.toss.core.api.TossDeviceCreateResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.navercorp.utilset.ui.ActivityUtils;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhn.npush.NPushBaseIntentService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * nPush intent service
 */
public class NPushIntentService extends NPushBaseIntentService {

    @Override
    protected void onRegistered(Context context, String deviceId, int tokenType) {
        // StringUtils.isNotEmpty rejects both null and "", so neither is stored and no
        // device-create request is sent.
        if (StringUtils.isNotEmpty(deviceId)) {
            SharedPreferenceUtils.putPreferenceValue(context, "REGISTRATION_ID", deviceId);
            setDeviceInfo(context);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId, int pushType) {
    }


    @Override
    protected void onError(Context context, String error, int tokenType) {
        TossLog.e("GCMBaseIntentService", "nPush ERROR");
    }

    /**
     * Runs only while the login token state is OK. A null message falls back to the intent's
     * "message" extra. The fixed notification id 0 makes each new push replace the previous one.
     */
    @Override
    protected void onMessage(Context context, Intent intent, String message, int tokenType) {
        try {
            if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {
                if (message == null) {
                    message = getNNIPayloadMessage(intent);
                }

                // The event is posted only when this app is in the foreground, in addition to the
                // system notification.
                if (ActivityUtils.isTopApplication(context)) {
                    EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.RECEIVE_PUSH_MESSAGE, null));
                }

                TossLog.d("NPushIntentService", "onMessage():" + message);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = createNotification(context, message);
                notificationManager.notify(0, notification);
            }

        } catch (JSONException e) {
            // Logs the raw payload with the parse error so a malformed push can be inspected.
            String errString = String.format("parsePayloadMessage() JSONObject parse exception" + "\n" + "NNI payload: %s", message);
            TossLog.e("GCMBaseIntentService", errString, e);
        } catch (Exception e) {
            TossLog.e("GCMBaseIntentService", "push message error", e);
        }
    }

    /**
     * The "use_notification_flag" preference defaults to true when it was never set. Any exception
     * is logged, so a failed registration report never breaks onRegistered.
     */
    private void setDeviceInfo(Context context) {
        try {
            boolean isNotification = SharedPreferenceUtils.getPreferenceBoolean(context, "use_notification_flag", true);
            requestDeviceCreate(isNotification);
        } catch (Exception e) {
            TossLog.e("GCMBaseIntentService", "setDeviceInfo(...) error");
        }
    }

    /**
     * Sends the device id read from preferences, the secure ANDROID_ID, fixed type and agent
     * strings, and "Y" or "N" for the notification flag.
     */
    private void requestDeviceCreate(final boolean isNotification) {
        final String tempUniqueKey = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String deviceId = SharedPreferenceUtils.getPreferenceString(this, "REGISTRATION_ID");
        final String deviceType = "NNI";
        final String userAgent = "1.1.3";
        final String notification = isNotification ? "Y" : "N";
        final String deviceLocale = Locale.getDefault().toString();
        // For a default locale of ko_KR, the locale is sent as "ko_KR" and the language as "ko".
        final String deviceLanguage = Locale.getDefault().getLanguage();

        TossHttpsApiClient apiClient = TossApplication.getInstance().getApiClient();

        // Both callbacks are empty, so neither the response nor a failure changes any local state.
        apiClient.requestDeviceCreate(tempUniqueKey, deviceId, deviceType, userAgent, notification, deviceLocale, deviceLanguage, new Callback<TossDeviceCreateResponse>() {
            @Override
            public void success(TossDeviceCreateResponse tossDeviceCreateResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    /**
     * Missing or JSON-null fields become "", so a payload of {"content":"hi"} yields the text
     * "hi", an empty shareId in the link and the profile URL "".
     */
    private Notification createNotification(Context context, String message) throws JSONException {
        JSONObject jsonData = new JSONObject(message);
        String content = getNNIMessage(jsonData, "content");
        String shareId = getNNIMessage(jsonData, "shareId");
        String profileUrl = getNNIMessage(jsonData, "profileUrl");

        Bitmap profileImage = findProfileImage(profileUrl);
        PendingIntent pendingIntent = createPendingIntent(context, shareId);
        int defaults = findDefaultsFromRingerMode();

        // The content is used both as body text and as ticker. Auto-cancel removes the
        // notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.line_toss)).setContentText(content)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(profileImage).setAutoCancel(true)
                        .setDefaults(defaults).setTicker(content)
                        .setContentIntent(pendingIntent).build();
        return notification;
    }

    private Bitmap findProfileImage(String profileUrl) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // loadImageSync blocks until the image is loaded and returns null if it cannot be, which
        // triggers the launcher-icon fallback below.
        Bitmap profileImage = imageLoader.loadImageSync(profileUrl);
        if (profileImage == null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
            profileImage = bitmapDrawable.getBitmap();
        }
        return profileImage;
    }

    /**
     * Maps the ringer mode to notification defaults: silent gives 0, vibrate gives
     * DEFAULT_VIBRATE, normal gives DEFAULT_SOUND, and any other value stays 0.
     */
    private int findDefaultsFromRingerMode() {
        int defaultsFromRingerMode = 0;
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            defaultsFromRingerMode = 0;
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            defaultsFromRingerMode |= Notification.DEFAULT_VIBRATE;
        } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            defaultsFromRingerMode |= Notification.DEFAULT_SOUND;
        }
        return defaultsFromRingerMode;
    }

    private PendingIntent createPendingIntent(Context context, String shareId) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("toss://share?shareId=" + shareId + "&from=push");
        it.setData(uri);
        return PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns "" when the key is absent or JSON null; otherwise the value is returned cast to
     * String.
     */
    private String getNNIMessage(JSONObject jsonData, String key) {
        String result = "";
        if (jsonData.isNull(key) == false) {
            try {
                result = (String) jsonData.get(key);
            } catch (JSONException ignore) {
            }
        }
        return result;
    }

    /**
     * Returns "" for a null intent; otherwise returns the "message" extra, which getStringExtra
     * gives as null when absent.
     */
    private String getNNIPayloadMessage(Intent intent) {
        String returnMsg = "";

        if (intent != null) {
            returnMsg = intent.getStringExtra("message");

        }
        
        return returnMsg;
    }

}
