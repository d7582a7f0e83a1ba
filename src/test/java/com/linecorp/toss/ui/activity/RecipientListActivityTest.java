/*
 * Checks the recipients screen of a shared album against the test server. The test signs Alice in
 * and creates Bob without a messenger id and Lina with one. It shares an album with Bob, then adds
 * Lina's messenger key and a contact key. Each of the three rows is checked for its name, channel
 * icon and chat button. The chat button is then pressed twice: once with no messenger package,
 * which leads through the store dialog to the store web page, and once with the package installed,
 * which opens the messenger profile carrying Lina's id.
 */
package com.linecorp.toss.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.util.GooglePlayUriUtils;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import tossserver.TossServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recipients of an album (job 19): each user with nickname or "unregistered" and channel; a
 * messenger user's chat button opens the messenger profile, or the store when it is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientListActivityTest {

    private final TossServer server = TestTossApplication.server();

    @Test
    public void recipientsShowChannelsAndTheChatButtonLeadsToTheMessengerOrTheStore() throws Exception {
        // Alice owns the album; Bob has no messenger id, and Lina's is u1234.
        String alice = TestSupport.signInAsNewUser("Alice");
        String bob = server.createUser("Bob", null);
        server.createUser("Lina", "u1234");
        String shareId = TestSupport.shareAlbumWith(alice, "Team", bob);
        // userKey is repeated to add two recipients in one call: Lina by messenger key and Mom by
        // contact key.
        server.post(alice, "/linetoss/toss/shareUser_add", "shareId", shareId, "userKey", "u1234@line",
                "userKey", "Mom@contact");

        // As the album row and the album view start it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipientListActivity.class);
        // The share id is passed as a Long together with the album type, matching the extras the
        // screen is started with.
        intent.putExtra("intent_share_id", Long.valueOf(shareId));
        intent.putExtra("intent_share_type", ShareAlbumType.SHARE_ALBUM);
        RecipientListActivity activity = Robolectric.buildActivity(RecipientListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.recipients_listview);
        // The rows appear only after the server answers, so the test waits for all three.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        }, 5000));
        TestSupport.screenshot(activity, "recipients");
        assertEquals(activity.getString(R.string.recipients), text(activity.findViewById(R.id.recipients_title)));
        // The rows are in the server's order: Bob has the app's own channel and no chat button;
        // Lina has the messenger channel and a visible chat button; Mom is unregistered with the
        // SMS icon.
        assertRow(list.getChildAt(0), "Bob", R.drawable.my_prfl_ic_toss, View.INVISIBLE);
        assertRow(list.getChildAt(1), "Lina", R.drawable.my_prfl_ic_line, View.VISIBLE);
        assertRow(list.getChildAt(2), activity.getString(R.string.unregistered_user), R.drawable.my_prfl_ic_sms, View.INVISIBLE);

        // Without the messenger: the store dialog; no store app, so the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, GooglePlayUriUtils.createWebUri("jp.naver.line.android"));
        TestSupport.answerIntent(web);
        View chat = list.getChildAt(1).findViewById(R.id.recipient_list_line_btn);
        chat.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pooup_ok_btn).performClick();
        // The page opened is the store web page for the messenger package named above.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // With the messenger installed: its profile of that user.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "jp.naver.line.android";
        // Installing a package with the messenger's name is what the app sees as the messenger
        // being present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        // Checking is turned off so that the profile URI can start without any activity to handle
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        chat.performClick();
        // The profile URI carries Lina's mid, u1234, taken from her recipient key.
        assertEquals("line://nv/profilePopup/mid=u1234", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static void assertRow(View row, String name, int channelIcon, int chatVisibility) {
        assertEquals(name, text(row.findViewById(R.id.recipient_list_name)));
        // The icon is compared by the resource id the drawable was created from, which
        // Robolectric's shadow keeps.
        assertEquals(channelIcon, shadowOf(((ImageView) row.findViewById(R.id.recipient_list_user_channel_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(chatVisibility, row.findViewById(R.id.recipient_list_line_btn).getVisibility());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
