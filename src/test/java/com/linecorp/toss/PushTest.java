/*
 * Runs one push round trip under Robolectric against the in-process TossServer: the splash
 * screen's registration has to reach the server as a device record, and a broadcast carrying a
 * JSON message has to end as a notification. Each time the receiver hands work on, runPushService
 * finishes it by idling the main looper and then starting the push service by hand. The `main`
 * field keeps the main screen alive for the whole test, so the new-album mark can be checked, and
 * closeMain takes it down afterwards. TestSupport.idleUntil polls for results that the service
 * produces later.
 */
package com.linecorp.toss;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.CollageViewActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.SplashActivity;
import com.nhn.npush.NPushMessaging;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: push registration from the splash screen and a push message through the app's receiver
 * and push service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * An empty folder under JUnit's temporary folder, removed after the test, given to
     * Devices.install as the photo location.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The test reads device records from this server and also posts to it directly as another
     * user.
     */
    private final TossServer server = TestTossApplication.server();

    /**
     * Kept in a field so that closeMain can reach it; it stays null if the test fails before the
     * main screen is built.
     */
    private ActivityController<MainActivity> main;

    /**
     * The bus outlives the test: the main screen's fragments must leave it.
     */
    @After
    public void closeMain() {
        if (main != null) {
            // Takes the activity through pause, stop and destroy in the order Android uses, so
            // onPause and onStop run before onDestroy.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void messageShowsNotificationWithSendersPictureThatOpensTheAlbum() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the device record can be looked up under the same key below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a1");
        Devices.install(temp.newFolder());
        // The returned value names Alice as the recipient when Bob shares the album further down.
        String alice = TestSupport.signInAsNewUser("Alice");
        // Built before the splash, so the main screen is already present when the push arrives;
        // the new-mark check near the end depends on that.
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // The splash registers for push; the registration comes back through the receiver.
        Robolectric.buildActivity(SplashActivity.class).setup();
        runPushService(app);
        // Waits up to 10 seconds for the server to hold a record under the ANDROID_ID set above.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getDevice("device-a1") != null;
            }
        }, 10000));
        Map<String, String> device = server.getDevice("device-a1");
        // The id that registration saved in preferences under REGISTRATION_ID must be the id the
        // server was given.
        assertEquals(SharedPreferenceUtils.getPreferenceString(app, "REGISTRATION_ID"), device.get("deviceId"));
        // Device type and push flag are compared as the literal strings the server keeps.
        assertEquals("NNI", device.get("deviceType"));
        assertEquals("Y", device.get("pushMessageYn"));

        // Bob, with a profile picture, shares an album with Alice; the push names it.
        String bob = server.createUser("Bob", null);
        // Bob's upload location for a profile picture is read from his user info.
        String profilePath = json(server.post(bob, "/linetoss/toss/member_getUserInfo"))
                .getAsJsonObject("result").get("profileResourcePath").getAsString();
        // Stores a 40x30 red PNG named me.png there; the notification's large icon is checked
        // against these numbers later.
        server.upload(bob, profilePath + ":/me.png", "me.png", "image", png(40, 30, Color.RED));
        // Setting me.png as the profile file makes the server answer with the picture URL that the
        // push message carries.
        String profileUrl = json(server.post(bob, "/linetoss/toss/member_updateUserInfo", "profileFileName", "me.png"))
                .getAsJsonObject("result").get("profileImage").getAsString();
        String shareId = TestSupport.shareAlbumWith(bob, "Jeju", alice);

        // The push body carries the text, the album's shareId and the sender's picture URL, and
        // the checks below follow each of them into the notification.
        JsonObject message = new JsonObject();
        message.addProperty("content", "Bob shared photos");
        message.addProperty("shareId", shareId);
        message.addProperty("profileUrl", profileUrl);
        // setPackage limits the broadcast to this app's receivers.
        Intent push = new Intent(NPushMessaging.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(NPushMessaging.EXTRA_MESSAGE, message.toString());
        // The mark is hidden before the push, so the later check shows that the push turned it on.
        assertFalse(main.get().findViewById(R.id.gnb_mytoss_new_image).isShown());
        app.sendBroadcast(push);
        // The message makes the receiver start the push service again, so the service is run a
        // second time.
        runPushService(app);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for the notification posted with id 0.
                return shadowOf(notifications).getNotification(0) != null;
            }
        }, 10000));

        Notification notification = shadowOf(notifications).getNotification(0);
        // Printed so that a failing run shows what the notification held.
        System.out.println("push notification: " + notification.extras);
        assertEquals(app.getString(R.string.line_toss), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob shared photos", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The device rings normally: sound, no vibration.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
        // The large icon is the downloaded profile picture: width 40, and the centre pixel (20,
        // 15) of the 40x30 image is red.
        Bitmap picture = notification.getLargeIcon().getBitmap();
        assertEquals(40, picture.getWidth());
        assertEquals(Color.RED, picture.getPixel(20, 15));
        // The app is in front: my albums' tab shows the new mark.
        assertTrue(main.get().findViewById(R.id.gnb_mytoss_new_image).isShown());

        // Tapping the notification opens the album view on Bob's album.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("toss://share?shareId=" + shareId + "&from=push", tap.getDataString());
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(CollageViewActivity.class.getName(), target.activityInfo.name);
        // Builds the album screen from the same intent a tap would send, then waits up to 10
        // seconds for Bob's album title Jeju to appear.
        final CollageViewActivity album = Robolectric.buildActivity(CollageViewActivity.class, tap).setup().get();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Jeju".equals(((TextView) album.findViewById(R.id.collage_view_friend_info)).getText().toString());
            }
        }, 10000));
    }

    /**
     * Starts the push service the receiver asked for, as Android would; it works on its own thread.
     */
    private static void runPushService(Application app) {
        // Pending main-looper work runs first, so the receiver has handled its broadcast and asked
        // for the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver started no push service", started);
        // Only the push service class is accepted as the started component.
        assertEquals(NPushIntentService.class.getName(), started.getComponent().getClassName());
        // Calls create, then startCommand with flags 0 and start id 1, as Android does for a
        // started service.
        Robolectric.buildService(NPushIntentService.class, started).create().startCommand(0, 1);
    }

    private static JsonObject json(String text) {
        // Parses a server reply; a reply that is not a JSON object fails the test here.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /**
     * Encodes a bitmap of one colour as PNG bytes; PNG is lossless, so every pixel keeps exactly
     * that colour.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
