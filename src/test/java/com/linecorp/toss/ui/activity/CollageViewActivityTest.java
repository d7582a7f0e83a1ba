package com.linecorp.toss.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album view opened from a toss://share link (job 18): the share is accepted first, login is
 * asked when needed; the no-network bar and the server's share errors.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageViewActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final TossServer server = TestTossApplication.server();
    private ActivityController<CollageViewActivity> controller;

    /**
     * The app's event bus is process-wide: a destroyed activity takes itself off it.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void linkAcceptsTheShareAndSavesTheAlbum() throws Exception {
        String bob = server.createUser("Bob", null);
        Uri link = makeAlbumLink(bob, "Picnic", 2);
        Devices.install(temp.newFolder("DCIM"));
        fetchServiceInfo();

        // Logged out, the link asks for a login first (no guest).
        controller = Robolectric.buildActivity(CollageViewActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.getBooleanExtra("extra_allow_guest_login", true));

        // Dave signs in and comes back: share_accept makes him a member, the album shows as received.
        String dave = TestSupport.signInAsNewUser("Dave");
        shadowOf(controller.get()).receiveResult(login, CollageViewActivity.RESULT_OK, null);
        final CollageViewActivity album = controller.get();
        final ListView rows = (ListView) album.findViewById(R.id.collage_list);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 2 + rows.getFooterViewsCount();
            }
        }, 10000));
        assertEquals("Picnic", ((TextView) album.findViewById(R.id.collage_view_friend_info)).getText().toString());
        assertTrue(server.post(dave, "/linetoss/toss/shareAlbum_list", "startNum", "0", "PagingRow", "20").contains("Picnic"));

        // Save: all selected, the files land in the save folder.
        album.findViewById(R.id.collage_view_save_btn).performClick();
        album.findViewById(R.id.collage_view_select_layout).performClick();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.savedPhoto("Picnic0.jpg") != null && TestSupport.savedPhoto("Picnic1.jpg") != null;
            }
        }, 10000));
    }

    @Test
    public void noNetworkBarRetriesAndShareErrorsShowADialog() throws Exception {
        String bob = server.createUser("Bob", null);
        TestSupport.signInAsNewUser("Dave");
        Uri link = makeAlbumLink(bob, "Picnic", 1);

        // Offline: the bar shows; retry once the network is back loads the album.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(CollageViewActivity.class, new Intent(Intent.ACTION_VIEW,
                link.buildUpon().appendQueryParameter("from", "push").build())).setup();
        final CollageViewActivity album = controller.get();
        View bar = album.findViewById(R.id.collage_view_no_internet_connection);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        album.findViewById(R.id.collage_view_retry_btn).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        final ListView rows = (ListView) album.findViewById(R.id.collage_list);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1 + rows.getFooterViewsCount();
            }
        }, 10000));
        controller.pause().stop().destroy();

        // Bob unshares it: the link now answers 3001, shown in a dialog whose OK leads to my albums.
        server.post(bob, "/linetoss/toss/share_cancel", "shareId", link.getQueryParameter("shareId"));
        controller = Robolectric.buildActivity(CollageViewActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        Intent myAlbums = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(myAlbums.getBooleanExtra("execute_mytoss", false));
    }

    /**
     * The app ran before the link was tapped: MainActivity's start fetched service_info, which
     * names the storage the album's files come from.
     */
    private void fetchServiceInfo() throws Exception {
        TossApplication.getInstance().callRemoteConfigApi();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getBaseUrl().equals(TossApplication.getInstance().getCurrentTossConfig().getTossFileServerDomain());
            }
        }, 5000));
    }

    /**
     * The owner makes an album with photos; returns the toss://share link its share page sends a
     * browser on to.
     */
    private Uri makeAlbumLink(String ownerToken, String name, int photos) throws Exception {
        String answer = server.post(ownerToken, "/linetoss/toss/share_create", "shareName", name);
        TestSupport.uploadPhotos(ownerToken, answer.replaceAll(".*\"shareId\":(\\d+).*", "$1"), temp.getRoot(), name, photos);
        HttpURLConnection page = (HttpURLConnection) new URL(answer.replaceAll(".*\"shareUrl\":\"([^\"]*)\".*", "$1"))
                .openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }
}
