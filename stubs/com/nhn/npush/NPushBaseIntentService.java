/*
 * Stand-in for the nPush SDK's base push service (com.nhn.npush.NPushBaseIntentService), which is
 * not served. It reads the intents NPushMessaging and the push broadcasts carry and calls the
 * matching callback: a registration id to onRegistered, an "unregistered" id to onUnregistered, an
 * error to onError, and a RECEIVE intent to onMessage with its "message" extra.
 */
package com.nhn.npush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class NPushBaseIntentService extends IntentService {

    public NPushBaseIntentService() {
        super("NPushBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int tokenType = intent.getIntExtra(NPushMessaging.EXTRA_TOKEN_TYPE, 0);
        if (NPushMessaging.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(NPushMessaging.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(NPushMessaging.EXTRA_UNREGISTERED);
            if (error != null) {
                onError(this, error, tokenType);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered, tokenType);
            } else {
                onRegistered(this, intent.getStringExtra(NPushMessaging.EXTRA_REGISTRATION_ID), tokenType);
            }
        } else if (NPushMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent, intent.getStringExtra(NPushMessaging.EXTRA_MESSAGE), tokenType);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId, int tokenType);

    protected abstract void onUnregistered(Context context, String registrationId, int tokenType);

    protected abstract void onError(Context context, String error, int tokenType);

    protected abstract void onMessage(Context context, Intent intent, String message, int tokenType);
}
