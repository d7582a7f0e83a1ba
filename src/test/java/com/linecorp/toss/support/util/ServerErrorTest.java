/*
 * Drives the app's screens under Robolectric against the test TossServer to check how server error
 * codes and lost connectivity reach the user: an expired session, an authentication failure passed
 * straight to ServerErrorUtil, share errors in the album view, and the offline and
 * unreachable-server bars. Each test signs a user in through TestSupport and builds albums on the
 * server. It then builds MainActivity or CollageViewActivity and runs the main looper with
 * TestSupport.idleUntil until the expected view or dialog appears.
 */
package com.linecorp.toss.support.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.activity.CollageViewActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.squareup.otto.Subscribe;

import org.apache.commons.io.IOUtils;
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 28: server errors and a lost network as the user meets them in my albums and the album view.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    /**
     * Gives each test a new folder for Devices.install to scan into the media store.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * TestTossApplication starts this server in its onCreate and points the app's settings at it,
     * so requests made by the screens under test land here.
     */
    private final TossServer server = TestTossApplication.server();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the two tests that open my albums set this; the others leave it null.
     */
    private ActivityController<MainActivity> main;

    /**
     * The bus outlives the test: the main screen's fragments must leave it.
     */
    @After
    public void closeMain() {
        // Null when the test never built MainActivity.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void expiredSessionLogsOutAndMyAlbumsShowLogin() throws Exception {
        // The LINE SDK session is started first so that the later null check on its token shows
        // the logout cleared it.
        final LineAuthManager messenger = LineSdkContextManager.getSdkContext().getAuthManager();
        messenger.login(null);
        String alice = TestSupport.signInAsNewUser("Alice");
        // Alice receives one album from Bob, giving my albums a list to show.
        TestSupport.shareAlbumWith(server.createUser("Bob", null), "Jeju", alice);
        // Registers the media store, filled from an empty folder, and the contacts provider before
        // MainActivity is built.
        Devices.install(temp.newFolder());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Fetched once and reused by both waits below; this works because newIntent reaches the
        // same activity instead of building a new one.
        final View myAlbums = main.get().getPagerAdapter().getItem(main.get().getPagerAdapter().findMyTossIndex()).getView();
        // idleUntil runs the main looper and polls every 20 ms for up to 10 s, returning false on
        // timeout, which fails the assertion.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return myAlbums.findViewById(R.id.mytoss_list).isShown();
            }
        }, 10000));
        assertNotNull(messenger.getAccessToken());

        // The server forgets the session; opening my albums again gets 2001.
        IOUtils.toString(new URL(server.getBaseUrl() + "/neoid/revokeToken?token=" + alice).openStream(), "UTF-8");
        // The extra asks the running MainActivity for my albums again, so the next request carries
        // the revoked token.
        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXECUTE_MYTOSS, true));
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return myAlbums.findViewById(R.id.mytoss_login_btn).isShown();
            }
        }, 10000));
        // Logout is checked on both sides: the NeoId token is reset and the LINE token dropped,
        // and the list is left INVISIBLE rather than GONE.
        assertEquals("", NeoIdSdkManager.getToken());
        assertEquals(null, messenger.getAccessToken());
        assertEquals(View.INVISIBLE, myAlbums.findViewById(R.id.mytoss_list).getVisibility());
    }

    /**
     * Retrofit answers on the main thread: an authentication failure there logs out before my
     * albums are told to refresh.
     */
    @Test
    public void authenticationFailureLogsOutBeforeMyAlbumsRefresh() {
        // No activity is built; only the bus and the NeoId state are observed.
        TestSupport.signInAsNewUser("Alice");
        final List<NeoIdTokenState> statesAtRefresh = new ArrayList<>();
        // Records the NeoId state at the moment each MYTOSS_REFRESH arrives on the process-wide
        // bus; TestTossApplication clears the bus when the next application starts.
        EventBusProvider.getInstance().register(new Object() {
            @Subscribe
            public void refresh(UIEvent event) {
                if (event.getEventType() == UIEvent.EventType.MYTOSS_REFRESH) {
                    statesAtRefresh.add(NeoIdSdkManager.getState());
                }
            }
        });
        // Hands the handler a 2001 answer for GET_USER_LIST directly, as the Retrofit callback
        // would on the main thread.
        ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.GET_USER_LIST,
                new TossDefaultResponse("2001", "authentication failed", null));
        // Runs posted work. Exactly one recorded NEED_LOGIN is expected: a refresh before the
        // logout would record another state, and zero or two refreshes would change the list's
        // size.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(NeoIdTokenState.NEED_LOGIN), statesAtRefresh);
    }

    @Test
    public void albumViewShowsDialogForCancelledOrForeignAlbum() throws Exception {
        String alice = TestSupport.signInAsNewUser("Alice");
        String bob = server.createUser("Bob", null);
        // Bob's album with no recipients, so Alice is not a member; the next album is shared with
        // her and then cancelled by Bob.
        String foreign = TestSupport.shareAlbumWith(bob, "Bob only");
        String cancelled = TestSupport.shareAlbumWith(bob, "Jeju", alice);
        server.post(bob, "/linetoss/toss/share_cancel", "shareId", cancelled);

        // The foreign album goes first; the helper waits for a dialog other than the latest one,
        // so the second open cannot match the first dialog.
        openAndWaitForDialog(foreign);
        assertEquals(app.getString(R.string.cannot_access_album), dialogMessage());
        CollageViewActivity album = openAndWaitForDialog(cancelled);
        assertEquals(app.getString(R.string.error_link_expired_description), dialogMessage());
        // OK on the expired-link dialog; idling lets the click's work finish before the activity
        // and its next intent are inspected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(album.isFinishing());
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MainActivity.INTENT_EXECUTE_MYTOSS, false));
    }

    @Test
    public void lostNetworkShowsNoConnectionWithRetry() throws Exception {
        String alice = TestSupport.signInAsNewUser("Alice");
        String shareId = TestSupport.shareAlbumWith(server.createUser("Bob", null), "Jeju", alice);
        Devices.install(temp.newFolder());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View myAlbums = main.get().getPagerAdapter().getItem(main.get().getPagerAdapter().findMyTossIndex()).getView();
        // Online at the start, the no-connection layout is GONE.
        assertEquals(View.GONE, myAlbums.findViewById(R.id.no_connection_layout).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored once the offline part is done.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network plus the CONNECTIVITY_ACTION broadcast tells the app the network
        // is lost; idling delivers the broadcast to its receivers.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, myAlbums.findViewById(R.id.no_connection_layout).getVisibility());

        // The album view opened offline shows the bar; retry offline says so.
        final CollageViewActivity album = Robolectric.buildActivity(CollageViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("toss://share?shareId=" + shareId + "&from=push"))).setup().get();
        // Checked right after setup without idling, so the album view tests connectivity while it
        // starts.
        final View bar = album.findViewById(R.id.collage_view_no_internet_connection);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Still offline, so retry answers at once with the no-internet dialog.
        album.findViewById(R.id.collage_view_retry_btn).performClick();
        assertEquals(app.getString(R.string.error_no_internet_description), dialogMessage());

        // Back online: both views drop the state; retry loads the album.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, myAlbums.findViewById(R.id.no_connection_layout).getVisibility());
        // The bar hides as soon as retry is clicked; the album name in collage_view_friend_info
        // appears only after the load, hence the wait.
        album.findViewById(R.id.collage_view_retry_btn).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Jeju".equals(((TextView) album.findViewById(R.id.collage_view_friend_info)).getText().toString());
            }
        }, 10000));

        // Online with the server out of reach: the bar as well.
        server.stop();
        // A new album view for the same share; only its bar is kept.
        final View unreachable = Robolectric.buildActivity(CollageViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("toss://share?shareId=" + shareId + "&from=push"))).setup().get()
                .findViewById(R.id.collage_view_no_internet_connection);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unreachable.getVisibility() == View.VISIBLE;
            }
        }, 10000));
    }

    /**
     * Opens the album view from a link, as a push or message would, until it shows a dialog.
     */
    private CollageViewActivity openAndWaitForDialog(String shareId) throws Exception {
        // May be null or a dialog left by an earlier open; the wait compares by identity against
        // it.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        CollageViewActivity album = Robolectric.buildActivity(CollageViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("toss://share?shareId=" + shareId + "&from=push"))).setup().get();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Requires a dialog that is new since the open began and is still showing.
                return latest != null && latest != before && latest.isShowing();
            }
        }, 10000));
        return album;
    }

    /**
     * Reads the message of the most recent dialog through its shadow; it throws if no dialog has
     * been shown.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
