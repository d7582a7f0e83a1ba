/*
 * Checks that an install referrer broadcast and the first launch of the main screen both reach the
 * tracking server. The test sets a device id and sends the referrer broadcast. It then checks the
 * decoded referrer saved in preferences and polls the server's tracked requests for an install
 * call. Next it launches the main screen and polls for the conversion event and for the activation
 * line that AppEventsLogger writes to the log. The launched activity is kept in a field so
 * teardown can end its lifecycle.
 */
package com.telriza.nswitch.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26: the install referrer broadcast and the app's launch reach the install tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final TossServer server = TestTossApplication.server();

    /**
     * Stays null when the test fails before launching, which the teardown check allows for.
     */
    private ActivityController<MainActivity> main;

    /**
     * The bus outlives the test: the main screen's fragments must leave it.
     */
    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void installAndLaunchAreTracked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before the broadcast, since the install request carries it as
        // udid=device-t1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-t1");

        // The store's broadcast after installing.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner"));
        // Runs the queued receiver; without it the preference checks would run before the referrer
        // is stored.
        shadowOf(Looper.getMainLooper()).idle();
        // The extra arrives percent-encoded and is stored decoded, so %3D becomes = and %26
        // becomes &; the requests below carry it encoded again.
        assertEquals("utm_source=news&utm_medium=banner", PrefsManager.getString(app, "IR_"));
        assertTrue(PrefsManager.getString(app, "IRT_") != null);
        String install = waitForRequest("/install?");
        assertTrue(install, install.contains("&appid=toss&udid=device-t1&"));
        assertTrue(install, install.contains("&pkg=com.linecorp.toss&referrer=utm_source%3Dnews%26utm_medium%3Dbanner&"));

        // The first launch: the advertising id is set and the conversion tracked.
        Devices.install(temp.newFolder());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String conversion = waitForRequest("/event?");
        assertTrue(conversion, conversion.contains("&action=NSW_CONVERSION&"));
        assertTrue(conversion, conversion.contains("&referrer=utm_source%3Dnews%26utm_medium%3Dbanner&"));
        // The AdvertisingIdClient stub keeps one id in preferences, so this call returns the same
        // id the app sent.
        assertTrue(conversion, conversion.endsWith("&android_ad_id=0_" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId()));
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppEventsLogger");
                // Only the first log entry under this tag is checked.
                return !logs.isEmpty() && logs.get(0).msg.startsWith("activateApp ");
            }
        }, 5000));
    }

    private String waitForRequest(final String prefix) throws Exception {
        // A one-element array lets the anonymous Callable hand back its match.
        final String[] found = new String[1];
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Later matches overwrite earlier ones, so the last matching request in the list
                // is kept.
                for (String request : server.getTrackedRequests()) {
                    if (request.startsWith(prefix)) {
                        found[0] = request;
                    }
                }
                return found[0] != null;
            }
        }, 10000);
        // The result of idleUntil is ignored; this assertion reports a timeout and lists every
        // tracked request.
        assertTrue("no " + prefix + " request reached the tracker: " + server.getTrackedRequests(), found[0] != null);
        System.out.println("tracker got " + found[0]);
        return found[0];
    }
}
