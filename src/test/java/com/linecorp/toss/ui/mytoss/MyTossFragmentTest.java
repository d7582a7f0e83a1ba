/*
 * Robolectric tests drive the my-albums list inside MainActivity against the server taken from
 * TestTossApplication. Before each test, Alice is signed in, Bob and Carol are created, and Bob
 * gets a profile photo. Two albums are then shared and filled with photos, a DCIM folder is
 * installed on the device, and the main coach-mark preference is set. openMyAlbums builds
 * MainActivity, taps the my-albums tab and polls until the first two rows show downloaded photos.
 * Tests then click row views and check the intents started, the server's album list and the list's
 * counts. main and collage hold the controllers that closeMain destroys after each test.
 */
package com.linecorp.toss.ui.mytoss;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.CollageViewActivity;
import com.linecorp.toss.ui.activity.DetailActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.RecipientListActivity;
import com.linecorp.toss.ui.activity.SettingActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.share.ShareMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The my-albums page (jobs 16, 17) as MainActivity hosts it: Alice, signed in, sent "Trip" (7
 * photos) to Bob and Carol and received "Party" (2 photos) from Bob, both made on the replacement
 * server as the app makes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class MyTossFragmentTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; the uploaded photos' source
     * files and the installed DCIM folder both live under its root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Tests seed users and albums on this server and read its answers back through post.
     */
    private final TossServer server = TestTossApplication.server();
    /**
     * Null until a test builds MainActivity; closeMain skips it then.
     */
    private ActivityController<MainActivity> main;
    /**
     * Only rowOpensTheAlbumView builds this controller, so closeMain checks for null.
     */
    private ActivityController<CollageViewActivity> collage;
    /**
     * The token signInAsNewUser returned; albumList and the uploads pass it as the first argument
     * of each server call made for Alice.
     */
    private String alice;
    /**
     * The id of Bob's album; the re-share action is expected to carry it as re_share_id.
     */
    private String partyId;

    @Before
    public void makeAlbums() throws Exception {
        alice = TestSupport.signInAsNewUser("Alice");
        String bob = server.createUser("Bob", null);
        String carol = server.createUser("Carol", null);
        // Bob's photo is what isPhoto must find in the first profile image of the Trip row before
        // openMyAlbums returns.
        setProfilePhoto(bob);
        // Seven photos with four thumbnail views give the row's "+3" (7 - 4), and two recipients
        // give its count of "2".
        TestSupport.uploadPhotos(alice, TestSupport.shareAlbumWith(alice, "Trip", bob, carol), temp.getRoot(), "Trip", 7);
        // Party is shared after Trip, so in the newest-first list it is row 0 and Trip is row 1.
        partyId = TestSupport.shareAlbumWith(bob, "Party", alice);
        // Two photos: openMyAlbums waits for exactly two thumbnails in row 0, and the save check
        // expects Party1.jpg, whose source file stays in the temp root.
        TestSupport.uploadPhotos(bob, partyId, temp.getRoot(), "Party", 2);
        // Installed before any activity is built; savedPhoto later finds the saved copy there.
        Devices.install(temp.newFolder("DCIM"));
        SharedPreferenceUtils.putPreferenceValue(RuntimeEnvironment.getApplication(), "showed_coach_mark_main", true);
    }

    /**
     * The app's event bus is process-wide: a destroyed activity takes itself and its pages off it.
     */
    @After
    public void closeMain() {
        // The collage screen is destroyed before the main screen that started it.
        if (collage != null) {
            collage.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void myAlbumsShowSentAndReceivedAlbums() throws Exception {
        // Returns only after both rows exist, so getChildAt(0) and getChildAt(1) are not null
        // below.
        MainActivity activity = openMyAlbums();
        ListView list = (ListView) activity.findViewById(R.id.mytoss_list);

        assertEquals("Alice", text(activity.findViewById(R.id.mytoss_user_name)));
        // Newest first: the received "Party", then the sent "Trip".
        View party = list.getChildAt(0);
        assertEquals("Party", text(party.findViewById(R.id.mytoss_friend_info)));
        assertEquals("Bob", text(party.findViewById(R.id.mytoss_friend_name)));
        // Party has a single recipient, so its count view is hidden rather than showing "1".
        assertEquals(View.GONE, party.findViewById(R.id.mytoss_view_friend_totla_count).getVisibility());
        View trip = list.getChildAt(1);
        assertEquals("Trip", text(trip.findViewById(R.id.mytoss_friend_info)));
        assertEquals("Bob, Carol", text(trip.findViewById(R.id.mytoss_friend_name)));
        // Trip's recipients Bob and Carol give "2"; its seven photos minus four shown thumbnails
        // give "+3".
        assertEquals("2", text(trip.findViewById(R.id.mytoss_view_friend_totla_count)));
        assertEquals("+3", text(trip.findViewById(R.id.mytoss_image_count)));
        assertTrue(isPhoto(trip.findViewById(R.id.mytoss_profile_image1)));
        TestSupport.screenshot(activity, "j16_my_albums");

        // The intent is only recorded; getNextStartedActivity reads it without launching
        // SettingActivity.
        activity.findViewById(R.id.mytoss_setting_btn).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowActionsUnshareSaveReshareAndDelete() throws Exception {
        MainActivity activity = openMyAlbums();
        final ListView list = (ListView) activity.findViewById(R.id.mytoss_list);

        // The sent "Trip": unshare.
        list.getChildAt(1).findViewById(R.id.mytoss_item_menu_image_btn).performClick();
        // The unshare button sits in the back view of a sent album (share_layout); the received
        // album's buttons are in shared_layout.
        list.getChildAt(1).findViewById(R.id.mytoss_backview_share_layout_unshare_btn).performClick();
        // Confirms the unshare in the bottom popup; nothing reaches the server before this tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pooup_ok_btn).performClick();
        // Polls the server's list for up to 5 seconds until the album JSON carries isCancelled
        // true.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return albumList().contains("\"isCancelled\":true");
            }
        }, 5000));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mytoss_unshare_view).getVisibility());
        assertFalse(text(list.getChildAt(1).findViewById(R.id.mytoss_unshared_date)).isEmpty());
        // A row bound again still shows the unshare date.
        assertFalse(text(list.getAdapter().getView(1, null, list).findViewById(R.id.mytoss_unshared_date)).isEmpty());

        // The received "Party": save to the device, re-share, delete from history.
        list.getChildAt(0).findViewById(R.id.mytoss_item_menu_image_btn).performClick();
        // The saved copy must match the uploaded source byte for byte, so the photo is not
        // re-encoded on the way down or on the way to the device.
        list.getChildAt(0).findViewById(R.id.mytoss_backview_shared_layout_save_btn).performClick();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.savedPhoto("Party1.jpg") != null;
            }
        }, 10000));
        assertArrayEquals(Files.readAllBytes(new File(temp.getRoot(), "Party1.jpg").toPath()),
                Files.readAllBytes(TestSupport.savedPhoto("Party1.jpg").toPath()));

        // The menu button is tapped again before each action on the same row.
        list.getChildAt(0).findViewById(R.id.mytoss_item_menu_image_btn).performClick();
        list.getChildAt(0).findViewById(R.id.mytoss_backview_shared_layout_share_btn).performClick();
        // The re-share intent must carry mode RE_SHARE and the id of Bob's album.
        Intent reshare = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), reshare.getComponent().getClassName());
        assertEquals(ShareMode.RE_SHARE, reshare.getSerializableExtra("share_mode"));
        assertEquals(partyId, reshare.getStringExtra("re_share_id"));

        list.getChildAt(0).findViewById(R.id.mytoss_item_menu_image_btn).performClick();
        list.getChildAt(0).findViewById(R.id.mytoss_backview_shared_layout_delete_btn).performClick();
        // After the delete is confirmed, the wait is for one album left; the adapter's count
        // includes footers, so with one footer it reads 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pooup_ok_btn).performClick();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1 + list.getFooterViewsCount();
            }
        }, 5000));
        // The deletion also takes Party out of Alice's list on the server, not only out of the
        // view.
        assertFalse(albumList().contains("Party"));
    }

    @Test
    public void rowOpensTheAlbumView() throws Exception {
        MainActivity activity = openMyAlbums();
        ((ListView) activity.findViewById(R.id.mytoss_list)).getChildAt(1).findViewById(R.id.mytoss_frontview).performClick();
        // The intent the tapped row started is fed to buildActivity, so the album screen gets the
        // extras the app put in it.
        collage = Robolectric.buildActivity(CollageViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        CollageViewActivity album = collage.get();
        final ListView rows = (ListView) album.findViewById(R.id.collage_list);
        // Waits up to 10 seconds for more than one row and a downloaded first photo.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 1 && isPhoto(rows.getChildAt(0).findViewById(R.id.collage_view_item_image1));
            }
        }, 10000));

        // 7 photos: rows of 3, 3 and 1 in the first three item layouts.
        assertEquals(3, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        // The third row, holding the seventh photo alone, uses view type 2.
        assertEquals(2, rows.getAdapter().getItemViewType(2));
        assertEquals("Bob, Carol", text(album.findViewById(R.id.collage_view_friend_name)));
        assertEquals("2", text(album.findViewById(R.id.collage_view_friend_totla_count)));
        assertEquals("Trip", text(album.findViewById(R.id.collage_view_friend_info)));

        // The second photo of the first row; the detail intent's caller id and media id are
        // checked.
        rows.getChildAt(0).findViewById(R.id.collage_view_item_image2).performClick();
        Intent detail = shadowOf(album).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("detail_view_for_caller_id", 0));
        assertEquals(1L, detail.getLongExtra("filemedia_id", -1));

        // Re-share starts with all 7 selected; the select bar hands them to ShareActivity.
        album.findViewById(R.id.collage_view_reshare_btn).performClick();
        // Re-share mode starts with select-all already checked.
        assertTrue(((ToggleButton) album.findViewById(R.id.collage_view_select_all_btn)).isChecked());
        album.findViewById(R.id.collage_view_select_layout).performClick();
        Intent reshare = shadowOf(album).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), reshare.getComponent().getClassName());
        // The count extra is a long: all seven photos of Trip.
        assertEquals(7L, reshare.getLongExtra("intent_selected_album_count", 0));
        assertTrue(reshare.getBooleanExtra("intent_all_selected_flag", false));

        album.findViewById(R.id.collage_view_recipient_list_click_area).performClick();
        Intent recipients = shadowOf(album).getNextStartedActivity();
        assertEquals(RecipientListActivity.class.getName(), recipients.getComponent().getClassName());
    }

    @Test
    public void pagesTwentyAlbumsAndLoadsMoreAtTheEnd() throws Exception {
        // Twenty albums with no recipients and no photos, all newer than Trip and Party, so the
        // first page of 20 holds only these.
        for (int i = 0; i < 20; i++) {
            TestSupport.shareAlbumWith(alice, "Day " + i);
        }
        // openMyAlbums is not used here, since its wait needs photo thumbnails that these empty
        // albums lack.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.gnb_mytoss).performClick();
        final ListView list = (ListView) main.get().findViewById(R.id.mytoss_list);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by 50 ms, so posted loading work and
                // scrolling get to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return list.getAdapter().getCount() == 20 + list.getFooterViewsCount();
            }
        }, 10000));

        // A fling to the last row asks for the next page from offset 20.
        list.smoothScrollToPosition(20);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // 20 + 2: the second page from offset 20 brings Party and Trip.
                return list.getAdapter().getCount() == 22 + list.getFooterViewsCount();
            }
        }, 10000));
        // Position 21 is the oldest album, Trip, since it was shared before Party.
        assertEquals("Trip", ((MyTossRowItem) list.getItemAtPosition(21)).getAlbumItem().getShareName());
    }

    /**
     * MainActivity opens and its my-albums tab is tapped; returns once both rows show their photos.
     */
    private MainActivity openMyAlbums() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.gnb_mytoss).performClick();
        // Runs the main looper for a second before polling, letting the tab switch and first load
        // go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView list = (ListView) activity.findViewById(R.id.mytoss_list);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Party shows 2 thumbnails, Trip fills all 4 of its views, and Trip's first
                // profile image must be Bob's photo.
                return list.getChildCount() >= 2 && hasPhotos(list.getChildAt(0), 2) && hasPhotos(list.getChildAt(1), 4)
                        && isPhoto(list.getChildAt(1).findViewById(R.id.mytoss_profile_image1));
            }
        }, 10000));
        return activity;
    }

    /**
     * The first page (offset 0, 20 rows) of Alice's albums as raw JSON text, which tests search
     * with contains.
     */
    private String albumList() throws Exception {
        return server.post(alice, "/linetoss/toss/shareAlbum_list", "startNum", "0", "PagingRow", "20");
    }

    /**
     * Gives the user a profile photo on the server the way the app does: upload into the user's
     * resource path, then name the file in member_updateUserInfo.
     */
    private void setProfilePhoto(String token) throws Exception {
        String info = server.post(token, "/linetoss/toss/member_getUserInfo");
        // The pattern's outer .* make replaceAll return only the captured path; if the key is
        // missing the whole answer comes back unchanged.
        String path = info.replaceAll(".*\"profileResourcePath\":\"([^\"]*)\".*", "$1");
        // No location is written into this photo.
        File photo = TestSupport.writePhoto(temp.newFile(), new Date(), null, null);
        server.upload(token, path + ":/face.jpg", "face.jpg", "image", Files.readAllBytes(photo.toPath()));
        server.post(token, "/linetoss/toss/member_updateUserInfo", "profileFileName", "face.jpg");
    }

    /**
     * count runs from 0 to 4; 0 returns true and anything above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean hasPhotos(View row, int count) {
        int[] ids = {R.id.mytoss_image_view1, R.id.mytoss_image_view2, R.id.mytoss_image_view3, R.id.mytoss_image_view4};
        for (int i = 0; i < count; i++) {
            if (!isPhoto(row.findViewById(ids[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the image loader has put a downloaded photo (4:3) in place of the square placeholder.
     */
    static boolean isPhoto(View view) {
        // A null or non-bitmap drawable fails the instanceof check and gives false.
        Drawable drawable = ((ImageView) view).getDrawable();
        // Compared with multiplication rather than division, so integer rounding cannot hide a
        // mismatch: 400x300 gives 1200 == 1200, a 300x300 square gives 900 != 1200.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() * 3
                == ((BitmapDrawable) drawable).getBitmap().getHeight() * 4;
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
