/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. Sign-in: the first login on an install makes a mid and an access token
 * and keeps them in SharedPreferences, so every later login on the install is the same user with
 * the same token. Logout forgets that anyone is signed in (the identity stays for the next login).
 * Login completes on the main thread; listeners added with addOnAccessTokenChangedListener are told
 * first when the login brings a token other than the one held.
 */
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.line.android.sdk.model.AccessToken;

public class LineAuthManager {

    private static final String PREFS = "line_sdk_stand_in";
    private static final String KEY_MID = "mid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_LOGGED_IN = "logged_in";

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnAccessTokenChangedListener> listeners = new CopyOnWriteArrayList<OnAccessTokenChangedListener>();

    public LineAuthManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public LineLoginFuture login(Activity activity) {
        final LineLoginFuture future = new LineLoginFuture();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken newToken = findOrCreateIdentity();
                AccessToken held = getAccessToken();
                if (held == null || !newToken.accessToken.equals(held.accessToken)) {
                    for (OnAccessTokenChangedListener listener : listeners) {
                        listener.onAccessTokenChanged(newToken);
                    }
                }
                prefs.edit().putBoolean(KEY_LOGGED_IN, true).commit();
                future.succeed(newToken);
            }
        });
        return future;
    }

    /**
     * The signed-in user's token, or null when no one is signed in.
     */
    public synchronized AccessToken getAccessToken() {
        if (!prefs.getBoolean(KEY_LOGGED_IN, false)) {
            return null;
        }
        return new AccessToken(prefs.getString(KEY_MID, null), prefs.getString(KEY_ACCESS_TOKEN, null));
    }

    public synchronized void logout() {
        prefs.edit().putBoolean(KEY_LOGGED_IN, false).commit();
    }

    public void addOnAccessTokenChangedListener(OnAccessTokenChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnAccessTokenChangedListener(OnAccessTokenChangedListener listener) {
        listeners.remove(listener);
    }

    private synchronized AccessToken findOrCreateIdentity() {
        String mid = prefs.getString(KEY_MID, null);
        String token = prefs.getString(KEY_ACCESS_TOKEN, null);
        if (mid == null || token == null) {
            mid = "u" + UUID.randomUUID().toString().replace("-", "");
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_MID, mid).putString(KEY_ACCESS_TOKEN, token).commit();
        }
        return new AccessToken(mid, token);
    }
}
