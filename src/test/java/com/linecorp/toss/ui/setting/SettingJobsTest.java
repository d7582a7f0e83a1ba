/*
 * Robolectric tests reach SettingActivity the way a user does. openSettingsFromMyAlbums builds
 * MainActivity on its my-albums page, waits until the app's user info matches the signed-in token
 * or no token is set, taps the settings button and builds SettingActivity from the intent it
 * recorded. Helpers find a settings row by its name text and the fragment screen pushed over the
 * main screen, and settle runs the main looper until their animations end. Tests set
 * shared-preference flags, the device's media store and the server. They then check row
 * visibility, sub-texts, the server's user and device records, and the intents the screens start.
 * Each controller goes through setup and is recorded in started.
 */
package com.linecorp.toss.ui.setting;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.core.delivery.UploadCallback;
import com.linecorp.toss.core.delivery.UploadTemplate;
import com.linecorp.toss.core.localmedia.LocalImage;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.SettingActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.share.ShareMode;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;
import com.nhn.android.navernotice.NaverNoticeData;
import com.nhn.android.navernotice.NaverNoticeManager;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdPreferenceManager;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20, 22, 23 and 24: the settings screen opened from My albums, its profile, notifications,
 * display contacts, photo location and about screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class SettingJobsTest {

    /**
     * Tests check the app's calls through this server's user and device records.
     */
    private final TossServer server = TestTossApplication.server();

    /** Activities built here; destroyed after each test so their screens leave the app's event bus. */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** The main screen the settings were last opened from. */
    private MainActivity myAlbums;

    /**
     * Controllers are destroyed in the order they were built, including every MainActivity each
     * reopening of the settings created.
     */
    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void settingsMainShowsRowsAndChangesProfilePhoto() throws Exception {
        // Logged out: the login button, and only the notices and about rows.
        Activity settings = openSettingsFromMyAlbums();
        // With no token, only the not-logged-in section is shown.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_not_login_section).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_login_section).getVisibility());
        assertEquals(2, visibleRows(settings));

        // The login button; back from a login the profile and every row show.
        settings.findViewById(R.id.setting_login_text).performClick();
        // The login screen is started for a result; Mina is signed in through TestSupport before
        // that result is delivered.
        Intent login = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        TestSupport.signInAsNewUser("Mina");
        // RESULT_OK goes to the settings screen's onActivityResult, which has to show the profile
        // section without the screen being rebuilt.
        shadowOf(settings).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_login_section).getVisibility());
        // Logged in, six rows are visible instead of two.
        assertEquals(6, visibleRows(settings));

        // Signed in with the messenger: every row but the profile edit controls, sub-texts from the settings.
        putFlag("use_notification_flag", true);
        putFlag("use_location_flag", false);
        putFlag("use_location_info_flag", true);
        settings = openSettingsFromMyAlbums();
        assertEquals("Mina", text(settings, R.id.setting_profile_name));
        assertEquals(6, visibleRows(settings));
        // The photo edit control stays hidden for this user; the guest below gets it.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_edit_photo).getVisibility());
        assertEquals("On", subText(settings, R.string.notifications));
        assertEquals("Off", subText(settings, R.string.display_contact));
        assertEquals("On", subText(settings, R.string.photo_location));
        TestSupport.screenshot(settings, "settings_main");

        // A guest edits the photo: gallery, camera, delete, each reaching the server's user.
        final String token = TestSupport.signInAsNewGuest("Guest Joy");
        // A photo in the app's files folder, installed as device media, gives the gallery result
        // an image to point at.
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
        photos.mkdirs();
        TestSupport.writePhoto(new File(photos, "IMG_0001.jpg"), new Date(), null, null);
        Devices.install(photos);
        // Without these resolvers no activity matches the pick and capture intents.
        answerIntent(new Intent(Intent.ACTION_PICK).setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        answerIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        settings = openSettingsFromMyAlbums();
        assertEquals(5, visibleRows(settings));
        assertEquals("Guest Joy", text(settings, R.id.setting_profile_name));

        // The gallery button must start ACTION_PICK for a result.
        Intent pick = choosePhotoAction(settings, R.id.dialog_btn_from_gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Kept by reference: waitForNewUserInfo compares objects by identity, so any newly stored
        // user info counts, even one equal to the old.
        Object before = TossApplication.getInstance().getTossUserInfo();
        // The answer's data is the content URI of the one installed image.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(firstImageUri(settings)));
        assertTrue(waitForNewUserInfo(before));
        // The server's user now has a profile image.
        assertNotNull(userInfo(token).get("profileImage"));

        // The camera's photo, turned by its EXIF orientation, replaces it in the same stored file.
        Intent capture = choosePhotoAction(settings, R.id.dialog_btn_take_photo);
        // The camera's EXTRA_OUTPUT URI names the file; the test writes the photo there itself, as
        // a camera app would.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        TestSupport.writePhoto(shot, new Date(), null, null);
        ExifInterface exif = new ExifInterface(shot.getPath());
        // ORIENTATION_ROTATE_90 in EXIF asks for a quarter turn; the stored file is expected to be
        // taller than wide afterwards.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        before = TossApplication.getInstance().getTossUserInfo();
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(waitForNewUserInfo(before));
        // The captured photo is stored as tmp_profile.jpg under the user's resource path on the
        // server.
        byte[] stored = server.getStoredBytes(userInfo(token).get("profileResourcePath") + ":/tmp_profile.jpg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the dimensions are decoded; no bitmap is allocated and outWidth and outHeight are
        // filled in.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(stored, 0, stored.length, bounds);
        assertTrue(bounds.outHeight > bounds.outWidth);

        before = TossApplication.getInstance().getTossUserInfo();
        // Delete starts no activity, so the null this returns is ignored.
        choosePhotoAction(settings, R.id.dialog_btn_delete_photo);
        assertTrue(waitForNewUserInfo(before));
        // Gson gives null both for a missing key and for a JSON null.
        assertNull(userInfo(token).get("profileImage"));

        // The nickname edit screen saves a new name.
        settings.findViewById(R.id.setting_profile_name_edit).performClick();
        // Lets the nickname screen finish opening before its text field is looked up.
        settle();
        ((EditText) settings.findViewById(R.id.setting_profile_name_edit_text)).setText("Joy");
        settings.findViewById(R.id.setting_profile_save_btn).performClick();
        // Polls the server for up to 10 seconds until the user's nickName is Joy.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Joy".equals(userInfo(token).get("nickName"));
            }
        }, 10000));
        // The saved dialog closes, the screens refresh half a second later and the edit screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Joy", text(settings, R.id.setting_profile_name));
        assertTrue(settings.findViewById(R.id.setting_profile_name).isShown());
        // myAlbums is the main screen opened last; it is still alive, so the new name must reach
        // it too.
        assertEquals("Joy", text(myAlbums, R.id.mytoss_user_name));
    }

    @Test
    public void notificationToggleIsKeptOnlyWhenTheServerAccepts() throws Exception {
        String device = "device-n1";
        // Fixes ANDROID_ID, so the device the app registers can be looked up on the server under
        // this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        TestSupport.signInAsNewUser("Mina");
        // The flag starts off, so the first tap turns it on.
        putFlag("use_notification_flag", false);
        Activity settings = openSettingsFromMyAlbums();
        row(settings, R.string.notifications).performClick();
        View screen = openedScreen(settings);

        // Accepted: the server's device, the stored flag and the text all turn on.
        screen.findViewById(R.id.setting_notification_check).performClick();
        // Waits up to 3 seconds for the stored flag to turn on.
        assertTrue(waitForNotificationFlag(true));
        assertEquals("Y", server.getDevice(device).get("pushMessageYn"));
        assertEquals(settings.getString(R.string.notifications_on), text(screen, R.id.setting_notification_description));
        TestSupport.screenshot(settings, "settings_notifications");

        // Refused (a token the server does not know): nothing changes.
        new NeoIdPreferenceManager(settings).setNeoIdAccessToken("unknown-token");
        screen.findViewById(R.id.setting_notification_check).performClick();
        // Passes only if the flag stays on for the whole 3-second wait, as idleUntil then returns
        // false.
        assertFalse(waitForNotificationFlag(false));
        assertEquals("Y", server.getDevice(device).get("pushMessageYn"));
        assertEquals(settings.getString(R.string.notifications_on), text(screen, R.id.setting_notification_description));
        // The toggle is set back to on after the refusal.
        assertTrue(((ToggleButton) screen.findViewById(R.id.setting_notification_check)).isChecked());

        // Back: the main row shows the accepted value.
        screen.findViewById(R.id.setting_navigation_back).performClick();
        settle();
        // Back on the main screen, the row shows the value that was accepted.
        assertEquals("On", subText(settings, R.string.notifications));
    }

    @Test
    public void displayContactsAndPhotoLocationReachSharingAndUploads() throws Exception {
        // Both flags start off, so sharing and uploads begin without contacts or location.
        TestSupport.signInAsNewUser("Mina");
        putFlag("use_location_flag", false);
        putFlag("use_location_info_flag", false);
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
        photos.mkdirs();
        // The photo carries GPS coordinates, here latitude 37.5665 and longitude 126.978.
        TestSupport.writePhoto(new File(photos, "IMG_0002.jpg"), new Date(), 37.5665, 126.978);
        Devices.install(photos);
        Activity settings = openSettingsFromMyAlbums();
        // With display contacts off, the share screen has two tabs; turning it on adds a third.
        assertEquals(2, sharingTabs());
        // With photo location off, the file prepared for upload carries no GPS tags.
        assertNull(uploadedLatLong(settings));

        // Both turned on; each screen tells the main screen when it closes.
        toggleAndClose(settings, R.string.display_contact, R.id.setting_display_contact_check);
        toggleAndClose(settings, R.string.photo_location, R.id.setting_photo_locations_check);
        assertEquals("On", subText(settings, R.string.display_contact));
        assertEquals("On", subText(settings, R.string.photo_location));
        assertTrue(flag("use_location_flag"));
        assertTrue(flag("use_location_info_flag"));
        assertEquals(3, sharingTabs());
        float[] latLong = uploadedLatLong(settings);
        // A 0.001 tolerance, since EXIF stores the position as degree, minute and second rationals
        // and getLatLong returns floats.
        assertEquals(37.5665, latLong[0], 0.001);
        assertEquals(126.978, latLong[1], 0.001);
    }

    @Test
    public void aboutShowsVersionUpdateAndPages() throws Exception {
        // With this saved update info, the about screen is expected to offer an update.
        NaverNoticeManager.getInstance().setSavedUpdateInfo(new NaverNoticeData("1020000"));
        Activity settings = openSettingsFromMyAlbums();

        // Notices open the notice archive.
        row(settings, R.string.notices).performClick();
        // The notices row only starts the archive activity; it is not launched.
        assertEquals(NaverNoticeArchiveActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A newer release announced: the update row opens the store.
        row(settings, R.string.about_toss).performClick();
        View about = openedScreen(settings);
        // The version text shown on the about screen.
        assertEquals("Version 1.1.3", text(about, R.id.setting_about_version_text));
        assertEquals(settings.getString(R.string.update), text(about, R.id.setting_about_update_text));
        TestSupport.screenshot(settings, "settings_about");
        about.findViewById(R.id.setting_about_update_layout).performClick();
        // The update row opens a market: URI.
        assertEquals("market", shadowOf(settings).getNextStartedActivity().getData().getScheme());

        // Help, terms and privacy pages, each closed by back; help once more for a Korean user.
        String[][] pages = {
                {settings.getString(R.string.help), settings.getString(R.string.url_part_help) + "&lang=en", "en-US"},
                {settings.getString(R.string.terms), settings.getString(R.string.url_terms_of_use), "en-US"},
                {settings.getString(R.string.policy), settings.getString(R.string.url_privacy_policy), "en-US"},
                {settings.getString(R.string.help), settings.getString(R.string.url_part_help) + "&lang=ko", "ko-KR"}};
        // Each entry holds the row name, the URL the web screen must load and the default locale
        // to set.
        for (String[] page : pages) {
            // Set before the row is tapped, so the help URL gets its language from it: en-US gives
            // lang=en, ko-KR gives lang=ko.
            Locale.setDefault(Locale.forLanguageTag(page[2]));
            ViewGroup rows = (ViewGroup) about.findViewById(R.id.setting_about_item_container);
            // Clicks the about row whose name matches the page.
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (page[0].equals(text(rows.getChildAt(i), R.id.setting_item_name))) {
                    rows.getChildAt(i).performClick();
                }
            }
            // The web page opens as the newest visible fragment.
            View web = openedScreen(settings);
            assertEquals(page[0], text(web, R.id.setting_navigation_title));
            // The shadow WebView records the last URL passed to the web view.
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.setting_webview)).getLastLoadedUrl());
            web.findViewById(R.id.setting_navigation_back).performClick();
            settle();
            // Back returns to the about screen, so the next page's row can be found in the same
            // view.
            assertTrue(about.isShown());
        }

        // Without a newer release the update row is off.
        NaverNoticeManager.getInstance().setSavedUpdateInfo(null);
        settings = openSettingsFromMyAlbums();
        row(settings, R.string.about_toss).performClick();
        about = openedScreen(settings);
        // No update: the row is disabled and shows the latest-version text.
        assertFalse(about.findViewById(R.id.setting_about_update_layout).isEnabled());
        assertEquals(settings.getString(R.string.toss_lastest_version), text(about, R.id.setting_about_update_text));
    }

    /**
     * Opens a row's screen, flips its toggle, goes back and waits for the main screen to settle.
     */
    private void toggleAndClose(Activity settings, int rowName, int toggleId) {
        row(settings, rowName).performClick();
        View screen = openedScreen(settings);
        screen.findViewById(toggleId).performClick();
        screen.findViewById(R.id.setting_navigation_back).performClick();
        settle();
    }

    /**
     * The number of recipient tabs the share screen shows.
     */
    private int sharingTabs() {
        // Built directly in SHARE mode and registered through setup, so it is destroyed after the
        // test.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra(ShareActivity.INTENT_DATA_STRING_SHARE_MODE, ShareMode.SHARE);
        ShareActivity activity = setup(Robolectric.buildActivity(ShareActivity.class, share));
        // The pager adapter's page count is the number of recipient tabs.
        return ((ViewPager) activity.findViewById(R.id.share_friends_pager)).getAdapter().getCount();
    }

    /**
     * The GPS position in the file the upload would send for the media store's first photo.
     */
    private static float[] uploadedLatLong(Activity activity) {
        // Uses the app's own LocalImage URI and projection, so the image is read as the app reads
        // it; the cursor is closed before uploading.
        Cursor cursor = activity.getContentResolver().query(LocalImage.EXTERNAL_CONTENT_URI, LocalImage.PROJECTION, null, null, null);
        cursor.moveToFirst();
        LocalImage image = LocalImage.valueOf(cursor);
        cursor.close();
        // doTask receives the file prepared for upload; getLatLong fills latLong and returns false
        // when the tags are absent, which gives null.
        return new UploadTemplate(activity).upload(image, new UploadCallback<float[]>() {
            @Override
            public float[] doTask(File targetFile, long fileSize) {
                try {
                    float[] latLong = new float[2];
                    return new ExifInterface(targetFile.getPath()).getLatLong(latLong) ? latLong : null;
                } catch (IOException e) {
                    // doTask declares no checked exception, so IOException is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Polls for up to 3 seconds; returns false if the flag never reaches the wanted value.
     */
    private static boolean waitForNotificationFlag(final boolean on) throws Exception {
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag("use_notification_flag") == on;
            }
        }, 3000);
    }

    /**
     * The view of the screen opened last over the settings main screen.
     */
    private static View openedScreen(Activity settings) {
        // Settles first, so pending fragment transactions and animations end before the fragment
        // list is read.
        settle();
        List<Fragment> fragments = ((FragmentActivity) settings).getSupportFragmentManager().getFragments();
        // Scans from the end, so the newest visible fragment wins; the support fragment list can
        // hold null slots, which are skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) != null && fragments.get(i).isVisible()) {
                return fragments.get(i).getView();
            }
        }
        // No visible fragment means no screen opened over the settings.
        throw new AssertionError("no screen");
    }

    /**
     * Runs the main looper for a second, long enough for the screens' slide animations to end.
     */
    private static void settle() {
        // One second of main-looper time, run all at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean flag(String name) {
        return SharedPreferenceUtils.getPreferenceBoolean(RuntimeEnvironment.getApplication(), name);
    }

    private Activity openSettingsFromMyAlbums() throws Exception {
        // The my-albums extra puts the page that holds the settings button on screen.
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.INTENT_EXECUTE_MYTOSS, true);
        // Kept in myAlbums, so the nickname check can read the main screen afterwards.
        final MainActivity activity = myAlbums = setup(Robolectric.buildActivity(MainActivity.class, main));
        // Waits up to 5 seconds; the result is not asserted, so a timeout carries on.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = NeoIdSdkManager.getToken();
                TossUserInfoResponse.TossUserInfoItem info = TossApplication.getInstance().getTossUserInfo();
                // && binds tighter than ||: done when there is no token, or when the stored user
                // info belongs to the token's user on the server.
                return StringUtils.isEmpty(token) || info != null && info.getUserId().equals(server.getUserId(token));
            }
        }, 5000);
        activity.findViewById(R.id.mytoss_setting_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // The settings screen is built from the exact intent the button recorded.
        Activity settings = setup(Robolectric.buildActivity(SettingActivity.class, intent));
        settle();
        return settings;
    }

    /**
     * Recorded before setup runs.
     */
    private <T extends Activity> T setup(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Counts only direct children that are VISIBLE; GONE and INVISIBLE rows are not counted.
     */
    private int visibleRows(Activity settings) {
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.setting_item_container);
        int visible = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            visible += rows.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return visible;
    }

    /**
     * Matches a row by the text of its setting_name view against the string resource; throws
     * AssertionError when none matches.
     */
    private View row(Activity settings, int nameId) {
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.setting_item_container);
        String name = settings.getString(nameId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.setting_name))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private String subText(Activity settings, int nameId) {
        return text(row(settings, nameId), R.id.setting_sub_info);
    }

    /**
     * Searches from the window's decor view, so views inside fragment screens are found too.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void putFlag(String name, boolean value) {
        SharedPreferenceUtils.putPreferenceValue(RuntimeEnvironment.getApplication(), name, value);
    }

    /**
     * Lets an app on the device answer the intent, as a gallery or camera app would.
     */
    private static void answerIntent(Intent intent) {
        // A ResolveInfo with a package and activity name is registered on the shadow package
        // manager, so lookups for this intent find a match.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.media";
        info.activityInfo.name = "com.example.media.MediaActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Taps the profile photo, then a button of the photo dialog; returns the intent it started.
     */
    private static Intent choosePhotoAction(Activity settings, int buttonId) {
        settings.findViewById(R.id.setting_edit_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // Settles, so a started activity is recorded before it is read; returns null when nothing
        // was started for a result.
        settle();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static Uri firstImageUri(Activity activity) {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null);
        cursor.moveToFirst();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        return uri;
    }

    /**
     * Waits until the app keeps a user info other than the given one, as it does after each answer
     * of member_updateUserInfo.
     */
    private static boolean waitForNewUserInfo(final Object before) throws Exception {
        // Compares by identity, polling for up to 10 seconds.
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TossApplication.getInstance().getTossUserInfo() != before;
            }
        }, 10000);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> userInfo(String token) throws Exception {
        // Gson reads the answer into a map of maps; the "result" object holds the user's fields,
        // and its numbers come back as Double.
        Map<String, Object> answer = new Gson().fromJson(server.post(token, "/linetoss/toss/member_getUserInfo"), Map.class);
        return (Map<String, Object>) answer.get("result");
    }
}
