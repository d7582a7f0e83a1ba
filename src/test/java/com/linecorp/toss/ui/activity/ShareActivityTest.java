/*
 * Robolectric tests drive the share screen against the in-process TossServer and the messenger SDK
 * client. The per-test setup builds the scene the tests share: two photos, one phone contact,
 * Alice signed in, an album from Dave with Alice added, Bob as a messenger friend and an installed
 * SMS app. It then waits until the app has loaded its config and both photos. The helpers poll the
 * fragments' lists until rows appear, click recipients, press share and wait for the screen to
 * finish. The tests read the outcome back from the server's album list, the messenger's recorded
 * posts and the SMS intent.
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.app.Dialog;
import android.media.ExifInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.core.api.TossShareAlbumListResponse;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.widget.TossCheckBoxDialog;
import com.linecorp.toss.ui.share.ContactFragment;
import com.linecorp.toss.ui.share.LineFriendsFragment;
import com.linecorp.toss.ui.share.RecentFriendsFragment;
import com.linecorp.toss.ui.share.ShareFriendsEvent;
import com.linecorp.toss.ui.share.ShareMode;

import com.nhn.android.neoid.data.NeoIdPreferenceManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import devicestub.ContactsProvider;
import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.model.Group;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen (jobs 13-15): recipients from the messenger, app friends and phone contacts,
 * sharing new photos and re-sharing an album, against the replacement server and the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server instance exposed by the test application; the share screen's API calls go to the
     * same instance.
     */
    private final TossServer server = TestTossApplication.server();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The messenger client; it records posted events, which the share tests check for recipient
     * ids.
     */
    private ApiClient messenger;
    private String aliceId;
    /**
     * Dave's token, album id and access key are kept to upload files into his album and to reshare
     * it.
     */
    private String daveToken;
    private String daveShareId;
    private String daveAccessKey;

    /**
     * Alice is signed in to the app and the messenger (friend Bob), has Carol in her phone and
     * has been sent an album by Dave, another app user; the phone has two photos and an SMS app.
     */
    @Before
    public void setUp() throws Exception {
        File folder = temp.newFolder("DCIM");
        // Only this photo carries GPS coordinates; the upload test checks that the stored copy of
        // it has none.
        TestSupport.writePhoto(new File(folder, "beach.jpg"), new Date(1425200000000L), 37.56611, 126.97806);
        TestSupport.writePhoto(new File(folder, "dinner.jpg"), new Date(1425300000000L), null, null);
        Devices.install(folder);
        ContactsProvider.addContact("Carol", "010-1234-5678", null);

        // Must run before shareWithAlice, which reads aliceId to build the userKey.
        aliceId = server.getUserId(TestSupport.signInAsNewUser("Alice"));
        daveToken = server.createUser("Dave", null);
        String created = shareWithAlice(daveToken);
        daveShareId = field(created, "shareId");
        daveAccessKey = field(created, "accessKey");

        LineSdkContext sdk = LineSdkContextManager.getSdkContext();
        // Idling the main looper runs whatever the login posted before the access token is read on
        // the next lines.
        sdk.getAuthManager().login(null);
        shadowOf(Looper.getMainLooper()).idle();
        messenger = sdk.getApiClient();
        messenger.setMyProfile(new Profile(sdk.getAuthManager().getAccessToken().mid, "Alice", null));
        messenger.addFriend(new User("ubob", "Bob", null), false);

        // With this flag on, the share screen shows its Contacts tab; the first test turns the
        // flag off and the tab disappears.
        SharedPreferenceUtils.putPreferenceValue(application, "use_location_flag", true);
        PackageManager packageManager = application.getPackageManager();
        // Telephony support plus an activity answering SENDTO with the smsto scheme lets the app
        // find an SMS app for phone-contact recipients.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ComponentName smsApp = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(packageManager).addActivityIfNotPresent(smsApp);
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_SENDTO);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        smsFilter.addDataScheme("smsto");
        shadowOf(packageManager).addIntentFilterForActivity(smsApp, smsFilter);

        // Waits until the upload URL points at the test server and both photos are listed; the
        // wait's result is not asserted here.
        TossApplication.getInstance().initApiAndMediaItems();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TossApplication.getInstance().getCurrentTossConfig().getUploadUrl().startsWith(server.getBaseUrl())
                        && TossApplication.getInstance().getLocalMediaItemManager().getItems().size() == 2;
            }
        }, 10000);
    }

    @Test
    public void choosesRecipientsFromTheTabsAndTheSearch() throws Exception {
        // The tabs follow the mode: full, display-contacts off, guest.
        assertEquals("[Recent, LINE, Contacts]", tabTitles());
        // Each tabTitles call builds a new screen, so the preference change takes effect on the
        // next call.
        SharedPreferenceUtils.putPreferenceValue(application, "use_location_flag", false);
        assertEquals("[Recent, LINE]", tabTitles());
        // A guest id removes the messenger tab.
        new NeoIdPreferenceManager(application).setGuestId("guest");
        assertEquals("[Recent, Contacts]", tabTitles());
        // Restores full mode for the rest of the test.
        new NeoIdPreferenceManager(application).setGuestId(null);
        SharedPreferenceUtils.putPreferenceValue(application, "use_location_flag", true);

        // The true flag puts Erin among the favorites, so she is listed both there and among the
        // friends.
        messenger.addFriend(new User("uerin", "Erin", null), true);
        messenger.addGroup(new Group("ghiking", "Hiking club", null));
        messenger.addFriend(new User("ukim", "\uAE40\uBBFC\uC218", null), false);
        // Adds 21 app users who share with Alice, 21 messenger friends and 21 phone contacts; the
        // next loop adds 4 more contacts.
        for (int i = 1; i <= 21; i++) {
            shareWithAlice(server.createUser(String.format("Fan %02d", i), null));
            messenger.addFriend(new User("umate" + i, String.format("Mate %02d", i), null), false);
            // The numbers run from 010-9000-0011 to 010-9000-0035 and none contains 5678, so the
            // digit search further down finds only Carol.
            ContactsProvider.addContact(String.format("Pal %02d", i), "010-9000-00" + (10 + i), null);
        }
        for (int i = 22; i <= 25; i++) {
            ContactsProvider.addContact(String.format("Pal %02d", i), "010-9000-00" + (10 + i), null);
        }
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        ShareActivity activity = controller.get();
        // The title box is prefilled from share_hint_text.
        assertEquals("March 2015", ((TextView) activity.findViewById(R.id.share_title_edittext)).getText().toString());
        // Favorites, groups, then friends, all pages; with no recents the messenger tab opens.
        List<String> messengerRows = rows(activity, LineFriendsFragment.class, 26);
        // App friends are paged from friend_list: Dave and 21 fans, then 26 phone contacts.
        rows(activity, ContactFragment.class, 48);
        // 26 messenger rows: Erin and the club, then Bob, Erin, the escaped name and 21 mates. 48
        // contact rows: Dave and 21 fans make 22 app friends, plus Carol and 25 pals make 26 phone
        // contacts.
        assertEquals(Arrays.asList("Erin", "Hiking club", "Bob", "Erin"), messengerRows.subList(0, 4));
        // Page 1 is the messenger tab, opened because no recent recipients exist yet.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.share_friends_pager)).getCurrentItem());

        // Typing searches names by Korean initial consonants and phone contacts by digits.
        EditText inputBox = findView((ViewGroup) activity.findViewById(R.id.share_to_layout), EditText.class);
        // The escaped consonant query must find only the escaped name added earlier.
        inputBox.setText("\u3131\u3141");
        assertEquals("[\uAE40\uBBFC\uC218]", searchRows(activity));
        inputBox.setText("5678");
        assertEquals("[Carol]", searchRows(activity));
        StickyListHeadersListView searchList = (StickyListHeadersListView) activity.findViewById(R.id.search_list);
        // Tapping the first result checks Carol and hides the search list.
        searchList.getWrappedList().performItemClick(null, 0, 0);
        assertEquals(View.GONE, searchList.getVisibility());
        // Bob becomes the second checked recipient, after Carol.
        clickFriend(activity, "Bob");
        // Backspace on the empty box selects the last bubble, a second press removes it.
        KeyEvent backspace = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        // The box must be empty for backspace to act on the bubbles: the first press only selects
        // Bob's bubble, so the count stays 2, and the second press removes him.
        inputBox.setText("");
        inputBox.dispatchKeyEvent(backspace);
        assertEquals(2, CheckedContactManager.getInstance().findCheckedCount());
        inputBox.dispatchKeyEvent(backspace);
        assertEquals("[Carol]", names(CheckedContactManager.getInstance().findCheckedItems()));

        // 25 phone contacts at most, 50 recipients in all.
        for (int i = 1; i <= 25; i++) {
            clickFriend(activity, String.format("Pal %02d", i));
        }
        assertEquals(25, CheckedContactManager.getInstance().findCheckedItemCount(ContactType.CONTACTS));
        assertEquals(application.getString(R.string.max_sms_recipients), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Dismissed so that the next getLatestAlertDialog check sees the new alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The set removes Erin's duplicate, so her row is clicked once and not toggled back off;
        // 25 distinct names plus 25 contacts reach the 50 cap, so Dave is refused.
        for (String each : new HashSet<String>(messengerRows)) {
            clickFriend(activity, each);
        }
        clickFriend(activity, "Dave");
        assertEquals(50, CheckedContactManager.getInstance().findCheckedCount());
        assertEquals(application.getString(R.string.max_recipients), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        TestSupport.screenshot(activity, "j15-recipients");
        // Tears the screen down so its fragments do not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void reloadingTheFriendsListsEachFriendOnce() throws Exception {
        // Here the messenger tab holds only Bob, and the contacts tab holds Dave and Carol.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        ShareActivity activity = controller.get();
        rows(activity, LineFriendsFragment.class, 1);
        rows(activity, ContactFragment.class, 2);
        // The most rows each tab shows while the lists are loaded again, as the refresh dialog's OK asks.
        final int[] most = new int[2];
        List<Class<?>> tabs = Arrays.<Class<?>>asList(LineFriendsFragment.class, ContactFragment.class);
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            // Position in tabs gives the slot in most; other fragments get -1 and are skipped.
            final int tab = tabs.indexOf(each.getClass());
            if (tab >= 0) {
                final ListAdapter adapter = ((StickyListHeadersListView) each.getView().findViewById(android.R.id.list)).getAdapter();
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        most[tab] = Math.max(most[tab], adapter.getCount());
                    }
                });
            }
        }
        // Posts the reload event directly, without going through the refresh dialog.
        EventBusProvider.getInstance().post(new ShareFriendsEvent(ShareFriendsEvent.EventType.RELOAD_FRIENDS, null));
        // Waits until both tabs have announced rows at least once after the reload.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return most[0] > 0 && most[1] > 0;
            }
        }, 5000);
        // An extra second lets late or repeated loads land before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // [1, 2] means each friend is listed exactly once.
        assertEquals("[1, 2]", Arrays.toString(most));
        controller.pause().stop().destroy();
    }

    @Test
    public void sharesTwoPhotosWithAMessengerFriendAnAppUserAndAPhoneContact() throws Exception {
        // Checks both local photos for sharing.
        for (LocalMediaItem each : TossApplication.getInstance().getLocalMediaItemManager().getItems()) {
            CheckedItemManager.getInstance().toggleItem(each);
        }
        // Bob is reached through the messenger, Dave as an app user and Carol by SMS.
        ShadowActivity shared = share(shareIntent(), "Bob", "Dave", "Carol");

        assertEquals(Activity.RESULT_OK, shared.getResultCode());
        assertSmsSent(shared);
        List<ApiClient.PostedEvent> events = messenger.getPostedEvents();
        assertEquals(1, events.size());
        // Exactly one messenger post, addressed only to Bob's id.
        assertEquals(Arrays.asList("ubob"), events.get(0).toMids);
        TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem album = newestAlbum();
        assertEquals("March 2015", album.getShareName());
        assertEquals(Long.valueOf(2), album.getFileCnt());
        assertEquals(Integer.valueOf(3), album.getShareUserCount());
        // Uploaded without the GPS position, as the photo-location setting is off.
        File uploaded = temp.newFile("uploaded.jpg");
        // Stored files are keyed as the access key, then ":/", then the file name, the same form
        // uploadToDavesAlbum uses.
        FileUtils.writeByteArrayToFile(uploaded, server.getStoredBytes(album.getAccessKey() + ":/beach.jpg"));
        // getLatLong returns false when the file has no GPS tags.
        assertFalse(new ExifInterface(uploaded.getPath()).getLatLong(new float[2]));

        // The next share screen opens on the recent recipients.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        // Sorted because the order of the recent rows is not fixed.
        assertEquals(Arrays.asList("Bob", "Carol", "Dave"), sorted(rows(controller.get(), RecentFriendsFragment.class, 3)));
        // Page 0 is the recents tab, opened now that recent recipients exist.
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.share_friends_pager)).getCurrentItem());
        controller.pause().stop().destroy();
    }

    /**
     * The upload of the first of two photos breaks off; Retry resumes it where the storage
     * stopped and sends the second from its start, and the share completes.
     */
    @Test
    public void retryAfterABrokenUploadCompletesTheShare() throws Exception {
        for (LocalMediaItem each : TossApplication.getInstance().getLocalMediaItemManager().getItems()) {
            CheckedItemManager.getInstance().toggleItem(each);
        }
        // Sets up the server to break off the next upload partway through.
        server.breakNextUploadAfter(1000);
        // Only starts the share, because it cannot finish until Retry is pressed.
        ActivityController<ShareActivity> controller = startShare(shareIntent(), "Bob", "Carol");
        final View retry = ShadowDialog.getLatestDialog().findViewById(R.id.circle_progress_dialog_retry_btn);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advancing the clock on each poll lets the upload and its timers run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return retry.getVisibility() == View.VISIBLE;
            }
        }, 20000));
        retry.performClick();
        ShadowActivity shared = finishShare(controller);

        assertEquals(Activity.RESULT_OK, shared.getResultCode());
        assertSmsSent(shared);
        assertEquals(Arrays.asList("ubob"), messenger.getPostedEvents().get(0).toMids);
        TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem album = newestAlbum();
        assertEquals(Long.valueOf(2), album.getFileCnt());
        assertEquals(Integer.valueOf(2), album.getShareUserCount());
    }

    @Test
    public void resharesAnAlbumFromItsRow() throws Exception {
        // Dave's album gets two files, so the total and selected counts below are both 2.
        uploadToDavesAlbum(2);
        // As an album row starts it.
        Intent intent = new Intent(application, ShareActivity.class);
        intent.putExtra("intent_total_album_count", 2L);
        intent.putExtra("intent_selected_album_count", 2L);
        intent.putExtra("share_mode", ShareMode.RE_SHARE);
        intent.putExtra("re_share_id", daveShareId);
        intent.putExtra("share_hint_text", "Dave's trip");
        ShadowActivity reshared = share(intent, "Bob", "Carol");

        assertEquals(Activity.RESULT_OK, reshared.getResultCode());
        assertSmsSent(reshared);
        assertEquals(Arrays.asList("ubob"), messenger.getPostedEvents().get(0).toMids);
        TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem album = newestAlbum();
        // The reshared album comes back with share type S.
        assertEquals("S", album.getShareType());
        assertEquals(Long.valueOf(2), album.getFileCnt());
        assertEquals(Integer.valueOf(2), album.getShareUserCount());
    }

    /**
     * From the album view more than 20 chosen files go out in chunks (S, then C with 20, F with
     * the rest); 20 or fewer in one call.
     */
    @Test
    public void resharesTheFilesChosenInTheAlbumView() throws Exception {
        // 21 files, one more than fits in a single chunk.
        uploadToDavesAlbum(21);
        List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> files = TossApplication.getInstance()
                .getApiClient().requestSyncShareAlbumGetFileList(daveShareId, 0, 21).getResult();
        CollageViewCheckedItemManager checked = CollageViewCheckedItemManager.getInstance();
        for (CollageViewTossMediaItem each : CollageViewTossMediaItem.valueOf(0, files)) {
            checked.toggleItemChecked(each);
        }
        // All 21 are chosen, so albumViewIntent leaves out the access keys.
        share(albumViewIntent(21), "Bob");
        assertEquals(Long.valueOf(21), newestAlbum().getFileCnt());

        checked.uncheckAllItems();
        // 20 of the 21 are chosen, so this time the keys are sent.
        for (CollageViewTossMediaItem each : CollageViewTossMediaItem.valueOf(0, files.subList(0, 20))) {
            checked.toggleItemChecked(each);
        }
        share(albumViewIntent(21), "Bob");
        // Clears the singleton checked set so it does not carry over into other tests.
        checked.uncheckAllItems();
        assertEquals(Long.valueOf(20), newestAlbum().getFileCnt());
    }

    /** The intent the album view builds for its checked files. */
    private Intent albumViewIntent(long total) {
        String[] keys = CollageViewCheckedItemManager.getInstance().getCheckedItemAccessKeys();
        Intent intent = new Intent(application, ShareActivity.class);
        intent.putExtra("re_share_id", daveShareId);
        intent.putExtra("share_mode", ShareMode.RE_SHARE);
        intent.putExtra("intent_all_selected_flag", false);
        // Keys are sent only for a subset; when every file is chosen, only the counts tell the
        // screen what to share.
        if (total != keys.length) {
            intent.putExtra("re_share_access_keys", keys);
        }
        intent.putExtra("intent_total_album_count", total);
        intent.putExtra("intent_selected_album_count", (long) keys.length);
        intent.putExtra("share_hint_text", "Dave's trip");
        return intent;
    }

    /** Makes an album as this user and adds Alice to it; returns share_create's answer. */
    private String shareWithAlice(String token) throws Exception {
        String created = server.post(token, "/linetoss/toss/share_create", "shareName", "Dave's trip");
        // Alice is added under the key formed by her id and the "@toss" suffix.
        server.post(token, "/linetoss/toss/shareUser_add", "shareId", field(created, "shareId"), "userKey", aliceId + "@toss");
        return created;
    }

    /** The intent the timeline builds for the checked photos. */
    private Intent shareIntent() {
        Intent intent = new Intent(application, ShareActivity.class);
        intent.putExtra("share_mode", ShareMode.SHARE);
        intent.putExtra("share_hint_text", "March 2015");
        return intent;
    }

    private String tabTitles() {
        // Builds and destroys a new screen on each call, so the current preferences decide the
        // tabs.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
        PagerAdapter pager = ((ViewPager) controller.get().findViewById(R.id.share_friends_pager)).getAdapter();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < pager.getCount(); i++) {
            titles.add(pager.getPageTitle(i));
        }
        controller.pause().stop().destroy();
        return titles.toString();
    }

    /**
     * Picks the recipients in the tabs, taps share (and OK on the SMS notice when it shows), waits
     * for the screen to close and destroys it.
     */
    private ShadowActivity share(Intent intent, String... recipients) throws Exception {
        return finishShare(startShare(intent, recipients));
    }

    private ActivityController<ShareActivity> startShare(Intent intent, String... recipients) throws Exception {
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity activity = controller.get();
        for (String each : recipients) {
            clickFriend(activity, each);
        }
        activity.findViewById(R.id.share_btn_layout).performClick();
        // The latest dialog may be an older one, so OK is pressed only when it is the checkbox
        // notice.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof TossCheckBoxDialog) {
            notice.findViewById(R.id.checkbox_dialog_ok_button).performClick();
        }
        return controller;
    }

    private ShadowActivity finishShare(ActivityController<ShareActivity> controller) throws Exception {
        final ShareActivity activity = controller.get();
        // Polls with the clock advancing until the screen calls finish, for at most 20 seconds; a
        // timeout fails the test.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return activity.isFinishing();
            }
        }, 20000));
        // The shadow still holds the result code and start requests after the screen is destroyed.
        controller.pause().stop().destroy();
        return shadowOf(activity);
    }

    private void assertSmsSent(ShadowActivity activity) {
        // Takes the first start request; it must be the SMS one, and a missing request throws.
        Intent sms = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Carol's number with its dashes removed.
        assertEquals("smsto:01012345678", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(server.getBaseUrl() + "/s/"));
    }

    private TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem newestAlbum() {
        // Takes the first item of page 0 (up to 20 items) as the newest album.
        return TossApplication.getInstance().getApiClient().requestSyncShareAlbumList(0, 20).getResult().getList().get(0);
    }

    private void uploadToDavesAlbum(int count) throws Exception {
        // Writes one photo and uploads its bytes under each name.
        byte[] photo = FileUtils.readFileToByteArray(
                TestSupport.writePhoto(temp.newFile("dave.jpg"), new Date(1425100000000L), null, null));
        for (int i = 1; i <= count; i++) {
            String name = "dave" + i + ".jpg";
            server.upload(daveToken, daveAccessKey + ":/" + name, name, "image", photo);
        }
    }

    /** Clicks the first row with this name in any friends tab, once the tabs have listed it. */
    private static void clickFriend(final ShareActivity activity, final String name) throws Exception {
        // A two-slot array carries the list and the position out of the Callable.
        final Object[] found = new Object[2];
        assertTrue(name + " is not listed", TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
                    // Every fragment's view must hold a StickyListHeadersListView with the id
                    // android.R.id.list, or the cast and lookup fail.
                    StickyListHeadersListView list = (StickyListHeadersListView) each.getView().findViewById(android.R.id.list);
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        if (name.equals(((Contact) list.getAdapter().getItem(i)).getDisplayName())) {
                            found[0] = list;
                            found[1] = i;
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 5000));
        int position = (Integer) found[1];
        ((StickyListHeadersListView) found[0]).getWrappedList().performItemClick(null, position, position);
    }

    /** The names a tab lists, once it lists the given number. */
    private static List<String> rows(final ShareActivity activity, final Class<? extends Fragment> tab, final int count)
            throws Exception {
        final List<String> names = new ArrayList<String>();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on each poll so rows from an earlier poll are not counted twice.
                names.clear();
                for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
                    if (tab.isInstance(each)) {
                        ListAdapter adapter = ((StickyListHeadersListView) each.getView().findViewById(android.R.id.list)).getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            names.add(((Contact) adapter.getItem(i)).getDisplayName());
                        }
                    }
                }
                // Requires an exact match, so extra rows keep the wait going until it times out.
                return names.size() == count;
            }
        }, 5000);
        // The wait's result is ignored; this assertion fails with the names seen when the timeout
        // ends it.
        assertEquals(names.toString(), count, names.size());
        return names;
    }

    private static String searchRows(ShareActivity activity) {
        // Idling lets the search filter publish its results before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((StickyListHeadersListView) activity.findViewById(R.id.search_list)).getAdapter();
        List<Contact> contacts = new ArrayList<Contact>();
        for (int i = 0; i < adapter.getCount(); i++) {
            contacts.add((Contact) adapter.getItem(i));
        }
        return names(contacts);
    }

    private static String names(Collection<Contact> contacts) {
        List<String> names = new ArrayList<String>();
        for (Contact each : contacts) {
            names.add(each.getDisplayName());
        }
        return sorted(names).toString();
    }

    private static List<String> sorted(List<String> names) {
        // Sorts the list in place and returns the same list.
        Collections.sort(names);
        return names;
    }

    /**
     * Searches depth-first, children before their siblings' subtrees, and returns the first match
     * or null.
     */
    private static <T extends View> T findView(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? findView((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String field(String json, String name) {
        // Reads result.name from the answer; throws if result or the field is missing.
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("result").get(name).getAsString();
    }
}
