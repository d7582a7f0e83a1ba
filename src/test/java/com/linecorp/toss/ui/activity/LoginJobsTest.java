/*
 * Exercises login under Robolectric against the in-process test server: messenger login, guest
 * registration with a nickname and a camera photo, the account screen and logout. Each screen is
 * started through start(), which records its controller so that tearDown can destroy it. Activity
 * results are handed back by hand with receiveResult, one screen at a time. The server's device
 * and user records, shared preferences and the messenger SDK's token are the state each test
 * checks afterwards. setUp fixes the Android ID and the push registration id, so
 * server.getDevice(DEVICE) finds the row registered on login with deviceId "push-id-1".
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.ui.NeoIdTokenLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.User;
import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6 and 21: messenger login and guest registration from the login screen its callers open
 * for a result, the account screen and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The Android ID set in setUp; the server keys the device registration by it.
     */
    private static final String DEVICE = "device-login";

    private final TossServer server = TestTossApplication.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so this list only holds that test's screens;
     * started.get(0) is the first screen the running test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        // Without this id, the device row could not be looked up under DEVICE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // As the splash's push registration left it.
        SharedPreferenceUtils.putPreferenceValue(app, "REGISTRATION_ID", "push-id-1");
    }

    /**
     * The app's event bus is process-wide: destroyed activities take their screens off it.
     */
    @After
    public void tearDown() {
        // Screens built directly with Robolectric.buildActivity, such as the token login, are not
        // in the list and are not destroyed here.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void messengerLoginFromSettingsSignsInAndRegistersTheDevice() throws Exception {
        Activity settings = start(SettingActivity.class, null);
        ShadowActivity.IntentForResult login = openLogin(settings);

        String userId = messengerLogin(start(LoginActivity.class, login.intent), "Mina");

        assertEquals(userId, TossApplication.getInstance().getTossUserInfo().getUserId());
        Map<String, String> device = server.getDevice(DEVICE);
        assertEquals(userId, device.get("userId"));
        assertEquals("push-id-1", device.get("deviceId"));
        assertEquals("Y", device.get("pushMessageYn"));
        assertTrue(SharedPreferenceUtils.getPreferenceBoolean(app, "use_notification_flag"));

        // Robolectric does not deliver results on its own, so RESULT_OK is passed to settings and
        // the looper is idled so that the profile name can refresh.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mina", text(settings, R.id.setting_profile_name));
        TestSupport.screenshot(settings, "login_messenger_settings");
    }

    @Test
    public void messengerLoginShowsNoNetworkAndFailureDialogsAndLinksAGuestToItsUser() throws Exception {
        // This intent carries no extras, unlike the one the other screens start for a result.
        LoginActivity loginActivity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        TestSupport.screenshot(loginActivity, "login");
        LineAuthManager messenger = LineSdkContextManager.getSdkContext().getAuthManager();

        // No network: its dialog, and no messenger login.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the old info is kept so that it
        // can be restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        loginActivity.findViewById(R.id.login_line_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The no-internet alert appears and no token is obtained, which shows the messenger login
        // never started.
        assertEquals(app.getString(R.string.error_no_internet_description), shadowOf(latestAlert()).getMessage());
        assertNull(messenger.getAccessToken());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginActivity.findViewById(R.id.login_line_btn).isEnabled());
        // Leaving the screen while the dialog shows and coming back: the buttons work again.
        loginActivity.findViewById(R.id.login_line_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started.get(0).pause().stop().restart().start().resume();
        assertTrue(loginActivity.findViewById(R.id.login_line_btn).isEnabled());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // A guest whose messenger account already has a user: the mapping answers 4002 and the
        // token login signs in as that user.
        messenger.login(loginActivity);
        shadowOf(Looper.getMainLooper()).idle();
        AccessToken account = messenger.getAccessToken();
        server.addMessengerAccount(account.accessToken, account.mid, "Mina");
        String existing = server.getUserId(server.createUser("Mina", account.mid));
        TestSupport.signInAsNewGuest("Guest Joy");
        // A null name is passed because the account is already on the server; the returned id must
        // be that existing user, and the guest flag is cleared.
        assertEquals(existing, messengerLogin(loginActivity, null));
        assertFalse(NeoIdSdkManager.isGuest());

        // The login server out of reach: the failure dialog, and the messenger signed out.
        loginActivity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Once the server is stopped, the token login below cannot reach it.
        server.stop();
        loginActivity.findViewById(R.id.login_line_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The token login the app started is built by hand, since Robolectric does not launch it.
        Robolectric.buildActivity(NeoIdTokenLoginActivity.class, shadowOf(loginActivity).getNextStartedActivity()).setup();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check comes first because latestAlert() would otherwise fail before any
                // alert exists.
                return ShadowAlertDialog.getLatestAlertDialog() != null && latestAlert().isShowing()
                        && app.getString(R.string.error_Login_fail_description).equals(shadowOf(latestAlert()).getMessage());
            }
        }, 10000));
        // On failure the messenger token is cleared and the login screen stays open.
        assertNull(messenger.getAccessToken());
        assertFalse(loginActivity.isFinishing());
    }

    @Test
    public void guestRegistersWithNicknameAndPhotoFromMyAlbums() throws Exception {
        // The camera intent is answered beforehand so that the take-photo choice can start it.
        TestSupport.answerIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The extra opens the main screen on my albums, where the login button is.
        MainActivity main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXECUTE_MYTOSS, true));
        main.findViewById(R.id.mytoss_login_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity loginActivity = start(LoginActivity.class, login.intent);
        loginActivity.findViewById(R.id.login_guest_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(loginActivity).getNextStartedActivityForResult();
        final SettingEditActivity editActivity = start(SettingEditActivity.class, edit.intent);

        // A nickname (20 characters at most, counted trimmed) and a photo from the camera.
        EditText name = (EditText) editActivity.findViewById(R.id.setting_profile_name_edit_text);
        // The input is 24 characters, and the counter shows 20/20, so the input is capped at 20.
        name.setText("Joy Park of Seoul, Korea");
        assertEquals("20/20", text(editActivity, R.id.setting_profile_name_length));
        // " Joy " is 5 characters but counts as 3 once trimmed.
        name.setText(" Joy ");
        assertEquals("3/20", text(editActivity, R.id.setting_profile_name_length));
        editActivity.findViewById(R.id.setting_profile_photo_edit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_take_photo).performClick();
        Intent capture = shadowOf(editActivity).getNextStartedActivityForResult().intent;
        // The app chooses where the camera writes the photo, so the test writes a photo file to
        // that EXTRA_OUTPUT path before returning RESULT_OK.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        TestSupport.writePhoto(shot, new Date(), null, null);
        shadowOf(editActivity).receiveResult(capture, Activity.RESULT_OK, null);
        final ImageView photo = (ImageView) editActivity.findViewById(R.id.setting_profile_photo);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The square placeholder gives way to the 4:3 photo.
                Drawable shown = photo.getDrawable();
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth()
                        != ((BitmapDrawable) shown).getBitmap().getHeight();
            }
        }, 5000));
        TestSupport.screenshot(editActivity, "guest_registration");

        editActivity.findViewById(R.id.setting_profile_save_btn).performClick();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen closes half a second after the save completes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return editActivity.isFinishing();
            }
        }, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(editActivity).getResultCode());

        // The server holds the guest with its nickname and photo, and the device with push on.
        assertTrue(NeoIdSdkManager.isGuest());
        String token = NeoIdSdkManager.getToken();
        // The user is read back from the server with the guest's token, so the nickname is checked
        // as stored: the trimmed "Joy".
        Map<?, ?> user = userInfo(token);
        assertEquals("Joy", user.get("nickName"));
        assertNotNull(user.get("profileImage"));
        // The uploaded photo is stored under the profile resource path with the tmp_profile.jpg
        // name.
        assertNotNull(server.getStoredBytes(user.get("profileResourcePath") + ":/tmp_profile.jpg"));
        Map<String, String> device = server.getDevice(DEVICE);
        assertEquals(server.getUserId(token), device.get("userId"));
        assertEquals("push-id-1", device.get("deviceId"));
        assertEquals("Y", device.get("pushMessageYn"));

        // RESULT_OK reaches the login screen, which closes with it, and then my albums.
        shadowOf(loginActivity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertTrue(loginActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        final MainActivity mainActivity = main;
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Joy".equals(text(mainActivity, R.id.mytoss_user_name));
            }
        }, 10000));
        TestSupport.screenshot(main, "guest_my_albums");
    }

    @Test
    public void accountShowsTheUserAndLogoutClearsIt() throws Exception {
        Activity settings = start(SettingActivity.class, null);
        ShadowActivity.IntentForResult login = openLogin(settings);
        String userId = messengerLogin(start(LoginActivity.class, login.intent), "Mina");
        String token = NeoIdSdkManager.getToken();
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
        // A recent friend is stored before logout, so that the logout can be shown to clear it.
        FriendsCacheRepository friends = new FriendsCacheRepository(app);
        friends.addToRecent(Collections.singleton(Contact.valueOfLine(new User("u1", "Bo", null), false)));

        // The account screen is reached through the settings rows; openAccount taps the second
        // one.
        openAccount(settings);
        assertEquals(app.getString(R.string.setting_account_line), text(settings, R.id.setting_account_type));
        assertEquals("Mina", text(settings, R.id.setting_account_line_name));
        TestSupport.screenshot(settings, "account_messenger");

        // Logout: confirmed, push off on the server, token revoked, local state cleared.
        settings.findViewById(R.id.setting_account_logout).performClick();
        // Logout only proceeds once the confirmation dialog's OK button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pooup_ok_btn).performClick();
        // The wait ends only when both the user info is cleared and the notification flag is off.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TossApplication.getInstance().getTossUserInfo() == null
                        && !SharedPreferenceUtils.getPreferenceBoolean(app, "use_notification_flag");
            }
        }, 10000));
        assertTrue(NeoIdSdkManager.getToken().isEmpty());
        // The old token no longer resolves to a user, but the device row keeps its user id with
        // push turned to "N".
        assertNull(server.getUserId(token));
        assertEquals(userId, server.getDevice(DEVICE).get("userId"));
        assertEquals("N", server.getDevice(DEVICE).get("pushMessageYn"));
        assertNull(LineSdkContextManager.getSdkContext().getAuthManager().getAccessToken());
        assertTrue(friends.getRecentFriends().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the account views are gone and the not-logged-in section shows instead.
        assertNull(settings.findViewById(R.id.setting_account_type));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_not_login_section).getVisibility());
        // No frames run here to end the account screen's exit animation.
        ((ViewGroup) settings.findViewById(R.id.root_container)).clearDisappearingChildren();
        TestSupport.screenshot(settings, "account_logged_out");

        // A guest's account button opens the login screen without the guest choice.
        TestSupport.signInAsNewGuest("Guest Joy");
        settings = start(SettingActivity.class, null);
        openAccount(settings);
        assertEquals(app.getString(R.string.account_guest), text(settings, R.id.setting_account_type));
        // For a guest the logout row reads as a messenger login button.
        assertEquals(app.getString(R.string.line_login), text(settings, R.id.setting_account_logout_btn));
        settings.findViewById(R.id.setting_account_logout).performClick();
        // For a guest the row starts the login screen with a plain startActivity, not for a
        // result, and that screen hides the guest choice.
        Activity guestLogin = start(LoginActivity.class, shadowOf(settings).getNextStartedActivity());
        assertEquals(View.GONE, guestLogin.findViewById(R.id.login_guest_btn).getVisibility());
    }

    /**
     * setup() runs the activity up to resumed and visible. The controller is recorded for
     * tearDown, and the looper is idled so that work posted during start-up runs before the caller
     * reads views.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The login screen is expected to be started for a result, and its intent is returned so that
     * the caller can later pass RESULT_OK back.
     */
    private static ShadowActivity.IntentForResult openLogin(Activity settings) {
        settings.findViewById(R.id.setting_login_text).performClick();
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }

    /**
     * The account row is the second child of the settings container. The looper is idled so that
     * the account screen is shown before returning.
     */
    private static void openAccount(Activity settings) {
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.setting_item_container);
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the messenger button, lets the server know the messenger account (when a name is
     * given), runs the token login the app starts and waits until the login screen closes with
     * RESULT_OK; returns the signed-in user's id.
     */
    private String messengerLogin(final LoginActivity loginActivity, String name) throws Exception {
        loginActivity.findViewById(R.id.login_line_btn).performClick();
        // peek leaves the intent in place, so it can be taken below once it exists.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(loginActivity).peekNextStartedActivity() != null;
            }
        }, 10000));
        Intent tokenLogin = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(NeoIdTokenLoginActivity.class.getName(), tokenLogin.getComponent().getClassName());
        // With a null name the caller must already have added the messenger account to the server.
        if (name != null) {
            AccessToken messenger = LineSdkContextManager.getSdkContext().getAuthManager().getAccessToken();
            server.addMessengerAccount(messenger.accessToken, messenger.mid, name);
        }
        Robolectric.buildActivity(NeoIdTokenLoginActivity.class, tokenLogin).setup();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the screen closing and the device row are waited for, so the device
                // assertions that callers make afterwards find the row.
                return loginActivity.isFinishing() && server.getDevice(DEVICE) != null;
            }
        }, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        // The user id comes from the server for the token the login left in the SDK, not from the
        // app.
        String userId = server.getUserId(NeoIdSdkManager.getToken());
        assertNotNull(userId);
        return userId;
    }

    private Map<?, ?> userInfo(String token) throws Exception {
        // The server answers with JSON, and the user fields sit under its "result" key.
        return (Map<?, ?>) new Gson().fromJson(server.post(token, "/linetoss/toss/member_getUserInfo"), Map.class).get("result");
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
