/*
 * Stand-in for the NHN app-state helper (com.nhn.android.system.AppActiveChecker), which is not
 * served. It counts the activities reported resumed and paused and listens for the screen turning
 * off. When the app comes back after having no resumed activity for longer than an activity switch
 * takes, it broadcasts that the app is active again: as a screen-on return when the screen went off
 * while the app was in front, otherwise as a background to foreground switch. The first resume
 * after the start is no switch. The broadcast is each receiver given to registerReceiver getting
 * onReceive on the main thread.
 */
package com.nhn.android.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppActiveChecker {

    private static final String ACTION_APP_ACTIVE = "com.nhn.android.system.APP_ACTIVE";
    private static final String EXTRA_ACTIVE = "active";
    private static final String EXTRA_SCREEN_ON = "screenOn";

    /** A pause longer than this with no resume in between means the app left the screen. */
    private static final long SWITCH_WINDOW_MS = 1000;

    private static int resumedCount;
    /** Uptime of the pause that left no activity resumed; -1 before the first one. */
    private static long lastPausedAt = -1;
    private static boolean screenWentOff;

    private static final List<BroadcastReceiver> RECEIVERS = new CopyOnWriteArrayList<BroadcastReceiver>();
    private static Context appContext;

    private AppActiveChecker() {
    }

    /**
     * Starts tracking for this application (no activity resumed yet) and listens for the screen
     * turning off. Called once from Application.onCreate.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        RECEIVERS.clear();
        resumedCount = 0;
        lastPausedAt = -1;
        screenWentOff = false;
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOff();
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        RECEIVERS.add(receiver);
    }

    public static boolean isActive(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_ACTIVE, false);
    }

    public static boolean isScreenOn(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SCREEN_ON, false);
    }

    public static void resume(Context context) {
        boolean screenOn;
        boolean switched;
        synchronized (AppActiveChecker.class) {
            resumedCount++;
            if (resumedCount != 1 || lastPausedAt < 0) {
                return;
            }
            screenOn = screenWentOff;
            switched = screenOn || SystemClock.uptimeMillis() - lastPausedAt > SWITCH_WINDOW_MS;
            screenWentOff = false;
        }
        if (switched) {
            final Intent intent = new Intent(ACTION_APP_ACTIVE);
            intent.putExtra(EXTRA_ACTIVE, true);
            intent.putExtra(EXTRA_SCREEN_ON, screenOn);
            final Context target = appContext != null ? appContext : context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (BroadcastReceiver receiver : RECEIVERS) {
                        receiver.onReceive(target, intent);
                    }
                }
            });
        }
    }

    public static synchronized void pause(Context context) {
        if (resumedCount > 0) {
            resumedCount--;
            if (resumedCount == 0) {
                lastPausedAt = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Nothing to release: the counts follow resume and pause.
     */
    public static void destroy(Context context) {
    }

    /**
     * The screen going off while an activity is in front (or was, within an activity switch) marks
     * the next return as a screen-on one.
     */
    private static synchronized void onScreenOff() {
        if (resumedCount > 0
                || (lastPausedAt >= 0 && SystemClock.uptimeMillis() - lastPausedAt <= SWITCH_WINDOW_MS)) {
            screenWentOff = true;
        }
    }
}
