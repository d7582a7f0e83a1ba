/*
 * Stand-in for the nPush client SDK (com.nhn.npush.NPushMessaging), which is not served and needs
 * the push service app. Registration makes a registration id, kept per install, and hands it to the
 * app the way the push service would: a REGISTRATION broadcast to the app's own package, which the
 * app's NNIBroadcastReceiver passes on to its push IntentService (onRegistered).
 */
package com.nhn.npush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class NPushMessaging {

    /** Broadcast that carries a registration result to the app. */
    public static final String ACTION_REGISTRATION = "com.nhn.npush.intent.REGISTRATION";
    /** Broadcast that carries a push message to the app. */
    public static final String ACTION_RECEIVE = "com.nhn.npush.intent.RECEIVE";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TOKEN_TYPE = "token_type";

    private static final String PREFS = "npush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private NPushMessaging() {
    }

    /**
     * Sends the registration for appId; tokenType is passed to the service callbacks. Returns
     * whether the request was handed on.
     */
    public static boolean register(Context context, String appId, int tokenType) {
        if (context == null || appId == null || appId.length() == 0) {
            return false;
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, findRegistrationId(context, appId));
        intent.putExtra(EXTRA_TOKEN_TYPE, tokenType);
        context.sendBroadcast(intent);
        return true;
    }

    private static synchronized String findRegistrationId(Context context, String appId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_REGISTRATION_ID + "." + appId;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
