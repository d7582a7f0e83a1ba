/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. The pending result of a login. It completes on the main thread, and its
 * listeners are told there, in the order they were added (one added later is told at once).
 */
package jp.line.android.sdk.login;

import java.util.ArrayList;
import java.util.List;

import jp.line.android.sdk.model.AccessToken;

public class LineLoginFuture {

    public enum ProgressOfLogin {
        STARTED,
        SUCCESS,
        FAILED
    }

    private ProgressOfLogin progress = ProgressOfLogin.STARTED;
    private AccessToken accessToken;
    private Throwable cause;
    private final List<LineLoginFutureListener> listeners = new ArrayList<LineLoginFutureListener>();

    LineLoginFuture() {
    }

    public ProgressOfLogin getProgress() {
        return progress;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Throwable getCause() {
        return cause;
    }

    public void addFutureListener(LineLoginFutureListener listener) {
        if (listener == null) {
            return;
        }
        if (progress == ProgressOfLogin.STARTED) {
            listeners.add(listener);
        } else {
            listener.loginComplete(this);
        }
    }

    void succeed(AccessToken token) {
        accessToken = token;
        progress = ProgressOfLogin.SUCCESS;
        notifyListeners();
    }

    private void notifyListeners() {
        for (LineLoginFutureListener listener : listeners) {
            listener.loginComplete(this);
        }
        listeners.clear();
    }
}
