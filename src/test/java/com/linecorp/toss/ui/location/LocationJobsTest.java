/*
 * Drives the places page, a place's full map and the place timeline under Robolectric against
 * photos written into a temporary DCIM folder and registered through Devices.install. Tests write
 * photos first, then open screens through openPlacesPage or open so tearDown can destroy them
 * newest first, and wait for asynchronous loading with TestSupport.idleUntil polls capped at 10 s.
 * Helpers read card headers, texts and images from the list's attached rows and recompute expected
 * marker clusters with maps-utils. They also check static map URLs taken from the image loader's
 * memory cache, including an HMAC-SHA1 signature computed with the key fetched from the test
 * server.
 */
package com.linecorp.toss.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.google.GoogleMapSigningKeyHolder;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.activity.DetailActivity;
import com.linecorp.toss.ui.activity.LocationMapActivity;
import com.linecorp.toss.ui.activity.LocationTimeLineActivity;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TimeLineRowItemViewHolder;
import com.linecorp.toss.ui.share.ShareTitleHintMaker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import devicestub.MediaStoreProvider;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The places jobs (10, 11, 12): the places page, the map of a place and the place timeline, on
 * seven photos in Seoul's Gangnam-gu, one in Jung-gu, one in Busan's Haeundae-gu and one without
 * GPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class LocationJobsTest {

    /**
     * The newest Gangnam photo's position. GANGNAM_OFFSETS and position() are relative to it.
     */
    private static final double LAT = 37.5172;
    private static final double LNG = 127.0473;
    /** Offsets from the newest Gangnam photo; the first four are the farthest from it. */
    private static final double[][] GANGNAM_OFFSETS = {{0, 0}, {0, 0.0038}, {0.0030, 0}, {0, -0.0037},
            {-0.0027, 0}, {0.00045, -0.0032}, {0.0005, 0.0005}};

    /**
     * The Jung-gu photo's coordinates in the four-decimal form that rounded() produces, so it can
     * be compared with marker points.
     */
    private static final String JUNG = "37.5641,126.9979";

    /**
     * Each test gets a fresh folder. installPhotos creates DCIM inside it, so it can run only once
     * per test, since newFolder refuses an existing name.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The EXIF date layout, parsed in the default time zone. Locale.US keeps the parse independent
     * of the device locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    /**
     * Set by installPhotos. Its rows are deleted later to empty the media store before a refresh.
     */
    private MediaStoreProvider mediaStore;

    private void installPhotos(boolean located) throws Exception {
        File folder = temp.newFolder("DCIM");
        if (located) {
            for (int i = 0; i < GANGNAM_OFFSETS.length; i++) {
                // Photo i is dated March (7 - i): gangnam0 is March 7 and gangnam6 is March 1.
                // That gives the "March 1 – 7" range and the seven day sections, and it keeps the
                // offsets table at no more than seven rows.
                TestSupport.writePhoto(new File(folder, "gangnam" + i + ".jpg"), format.parse("2015:03:0" + (7 - i) + " 10:00:00"),
                        LAT + GANGNAM_OFFSETS[i][0], LNG + GANGNAM_OFFSETS[i][1]);
            }
            TestSupport.writePhoto(new File(folder, "jung.jpg"), format.parse("2015:02:10 12:00:00"), 37.5641, 126.9979);
            TestSupport.writePhoto(new File(folder, "haeundae.jpg"), format.parse("2015:01:05 09:00:00"), 35.1631, 129.1636);
        }
        // Written in both modes. With located false it is the only photo, so only the no-location
        // card appears.
        TestSupport.writePhoto(new File(folder, "nogps.jpg"), format.parse("2015:03:02 08:00:00"), null, null);
        mediaStore = Devices.install(folder);
        // Stores true under the main coach mark key before any main screen opens.
        SharedPreferenceUtils.putPreferenceValue(RuntimeEnvironment.getApplication(), "showed_coach_mark_main", true);
    }

    /** The screens a test opened, closed after it in reverse order. */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        // Reverse order destroys screens opened from another screen (map, place timeline) before
        // the main screen they came from.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private LocationMainFragment openPlacesPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        MainActivity activity = main.get();
        // The places page is pager item 0. The tab click moves the pager there so its list lays
        // out and loads.
        activity.findViewById(R.id.gnb_location).performClick();
        return (LocationMainFragment) activity.getPagerAdapter().getItem(0);
    }

    @Test
    public void placesPageShowsOneCardPerPlaceAndReclustersOnTheScaleBar() throws Exception {
        installPhotos(true);
        LocationMainFragment fragment = openPlacesPage();
        // Only rows attached to this list are read later, so the tall screen set in @Config lets
        // every card be attached at once.
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        String noLocation = fragment.getString(R.string.no_location_info);
        waitForHeaders(list, "Gangnam-gu", "Jung-gu", "Haeundae-gu", noLocation);
        // Position 0 holds no card: the first card, Gangnam-gu, is child 1, and its neighbours
        // follow in header order.
        View gangnam = list.getChildAt(1);
        assertEquals("March 1 – 7, 2015", text(gangnam, R.id.location_item_sub));
        // Gangnam has seven photos and the grid shows five of them (image view 5 is filled), so 7
        // - 5 leaves "+2".
        assertEquals("+2", text(gangnam, R.id.location_image_more_count));
        assertTrue(loaded(gangnam, R.id.location_grid_image_view5));
        // The Jung-gu card has a single photo, so its second grid cell stays invisible but keeps
        // its space.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.location_grid_image_view2).getVisibility());
        // The no-location card (child 4) has no map to show.
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.location_item_map).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.no_location_available_layout).getVisibility());

        waitForMap(gangnam);
        // Two more simulated seconds let remaining loads settle before the screenshot is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.screenshot(fragment.getActivity(), "j10-places");

        // the 10 km dot of the scale bar, once the server's map key is held
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !GoogleMapSigningKeyHolder.getInstance().getSigningKey().isEmpty();
            }
        }, 10000));
        View scaleBar = fragment.getView().findViewById(R.id.scale_seek_bar);
        // A tap a third of the way along the bar. Reclustering then merges Gangnam-gu and Jung-gu
        // into Seoul and renames Haeundae-gu to Busan.
        tap(scaleBar, scaleBar.getWidth() / 3f);
        waitForHeaders(list, "Seoul", "Busan", noLocation);
        View seoul = list.getChildAt(1);
        // The Seoul card spans its oldest photo (Jung-gu, February 10) to its newest (gangnam0,
        // March 7).
        assertEquals("February 10 – March 7, 2015", text(seoul, R.id.location_item_sub));

        // the static map of the card: the server's picture, signed with the server's key, marking the place and its
        // four farthest photos
        waitForMap(seoul);
        // The Seoul card's map is found in the cache by its center, the newest Gangnam photo to
        // four decimals, and zoom 10.
        Uri map = staticMapOf(position(0), "10");
        // Drops "&signature=" and everything after it, so the signature must be the last query
        // parameter. What remains is the path plus query that was signed.
        String signed = map.getEncodedPath() + "?" + map.getEncodedQuery().replaceAll("&signature=.*", "");
        assertEquals(sign(signed), map.getQueryParameter("signature"));
        HashSet<String> marked = new HashSet<String>();
        // Strips the leading "scale:2|icon:...|" style part of markers, then splits the rest into
        // lat,lng points, each rounded to four decimals so they compare as strings.
        for (String each : map.getQueryParameter("markers").replaceAll("^scale:2\\|icon:[^|]*\\|", "").split("\\|")) {
            marked.add(rounded(each));
        }
        // Five distinct points are expected: the newest Gangnam photo, Jung-gu, and Gangnam photos
        // 1 to 3. Duplicates would collapse in the set.
        assertEquals(new HashSet<String>(Arrays.asList(position(0), JUNG, position(1), position(2), position(3))), marked);
    }

    @Test
    public void mapOfAPlaceShowsOneMarkerPerClusterAndOpensThePlaceTimeline() throws Exception {
        installPhotos(true);
        LocationMainFragment fragment = openPlacesPage();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        waitForHeaders(list, "Gangnam-gu", "Jung-gu", "Haeundae-gu", fragment.getString(R.string.no_location_info));
        // The card's own item list. The waits below recompute the expected clusters from this same
        // list.
        List<LocalMediaItem> gangnam = ((LocationClusteredItem) list.getItemAtPosition(1)).getItems();
        list.getChildAt(1).findViewById(R.id.location_item_map).performClick();
        LocationMapActivity activity = open(LocationMapActivity.class, shadowOf(fragment.getActivity()).getNextStartedActivity());
        assertEquals("Gangnam-gu", text(activity.getWindow().getDecorView(), R.id.full_map_title_text));

        // onMapReady clusters the place's photos at one zoom step closer than the 1 km scale
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.location_map_fragment)).getMap();
        // Five clusters of the seven Gangnam photos are expected at the map's zoom, and the zoom
        // must be 15.
        waitForMarkers(map, gangnam, 5);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        // a photo deleted in the detail view leaves its cluster's first photo alone
        EventBusProvider.getInstance().post(new ItemDeleteEvent(gangnam.get(gangnam.size() - 1)));
        waitForMarkers(map, gangnam, 5);
        Marker newest = null;
        // Keeps the last marker titled gangnam0, the newest photo's file name.
        for (Marker each : map.getMarkers()) {
            if ("gangnam0".equals(each.getTitle())) {
                newest = each;
            }
        }

        // a tap opens the place timeline of that photo, titled by reverse geocoding at the map's zoom
        map.clickMarker(newest);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The map passes its own zoom, 15, to the place timeline.
        assertEquals(15f, intent.getFloatExtra(LocationTimeLineActivity.INTENT_TOSS_ZOOM, 0), 0f);
        final View timeline = open(LocationTimeLineActivity.class, intent).getWindow().getDecorView();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Gangnam-gu".equals(text(timeline, R.id.location_timeline_navigation_title));
            }
        }, 10000));
        // The place timeline opened from this marker holds one adapter entry.
        assertEquals(1, ((StickyListHeadersListView) timeline.findViewById(android.R.id.list)).getAdapter().getCount());

        // all photos: every located photo, clustered at the widest zoom
        activity.findViewById(R.id.full_map_all_photo).performClick();
        assertEquals(activity.getString(R.string.all_photo), text(activity.getWindow().getDecorView(), R.id.full_map_title_text));
        // At the zoom set by "all photos", every located item falls into a single cluster.
        waitForMarkers(map, TossApplication.getInstance().getLocalMediaItemManager().getValidLocationItems(), 1);
    }

    /**
     * Waits until the map shows one marker at each cluster that maps-utils makes of the items at the
     * map's zoom, and that there are that many.
     */
    private static void waitForMarkers(final GoogleMap map, List<LocalMediaItem> items, int count) throws Exception {
        // maps-utils' distance-based algorithm, run here on the same items, gives the clusters the
        // map should show.
        NonHierarchicalDistanceBasedAlgorithm<LocalMediaItem> algorithm = new NonHierarchicalDistanceBasedAlgorithm<LocalMediaItem>();
        algorithm.addItems(items);
        final Set<LatLng> expected = new HashSet<LatLng>();
        // The expected positions are computed once, at the zoom in effect when the wait starts. A
        // later zoom change is not followed.
        for (Cluster<LocalMediaItem> each : algorithm.getClusters(map.getCameraPosition().zoom)) {
            expected.add(each.getPosition());
        }
        // Checks the expected count first, so a changed clustering fails here rather than as a
        // timeout.
        assertEquals(count, expected.size());
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll first advances the looper 50 ms so queued marker work can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Set<LatLng> shown = new HashSet<LatLng>();
                for (Marker each : map.getMarkers()) {
                    shown.add(each.getPosition());
                }
                // Both size and position set must match. The size check catches extra markers that
                // share a position, which the set would hide.
                return map.getMarkers().size() == expected.size() && shown.equals(expected);
            }
        }, 10000));
    }

    @Test
    public void allPhotosTappedBeforeTheMapIsReadyIsIgnored() {
        LocationClusteredItem item = new LocationClusteredItem(new LatLng(37.5172, 127.0473));
        item.setDisplayAddress("Gangnam-gu");
        LocationClusteredItemHolder.setData(item);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationMapActivity.class);
        intent.putExtra("google_map_zoom_level", TossScale.TOWN);
        // Created and started but not resumed, so the map's ready callback has not run yet.
        ActivityController<LocationMapActivity> map = Robolectric.buildActivity(LocationMapActivity.class, intent).create().start();
        opened.add(map);
        // onMapReady is still queued
        map.get().findViewById(R.id.full_map_all_photo).performClick();
        map.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // The early tap must have done nothing: the button is still visible once the map is ready.
        assertEquals(View.VISIBLE, map.get().findViewById(R.id.full_map_all_photo).getVisibility());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with the class name if the next started intent targets a different screen, before
        // anything is built from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Test
    public void placeTimelineShowsDateSectionsSharesASectionAndOpensTheDetailView() throws Exception {
        installPhotos(true);
        LocationMainFragment places = openPlacesPage();
        ListView list = (ListView) places.getView().findViewById(android.R.id.list);
        waitForHeaders(list, "Gangnam-gu", "Jung-gu", "Haeundae-gu", places.getString(R.string.no_location_info));
        list.getChildAt(1).findViewById(R.id.location_item_head_region).performClick();
        Intent intent = shadowOf(places.getActivity()).getNextStartedActivity();
        // The card header opens the place timeline at zoom 14, one step wider than the map's 15.
        assertEquals(14f, intent.getFloatExtra(LocationTimeLineActivity.INTENT_TOSS_ZOOM, 0), 0f);
        LocationTimeLineActivity activity = open(LocationTimeLineActivity.class, intent);
        View page = activity.getWindow().getDecorView();
        assertEquals("Gangnam-gu", text(page, R.id.location_timeline_navigation_title));

        // one date section a day, newest first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StickyListHeadersListView timeline = (StickyListHeadersListView) page.findViewById(android.R.id.list);
        // Seven Gangnam photos on seven different days give seven sections.
        assertEquals(7, timeline.getAdapter().getCount());
        WrapperView first = (WrapperView) timeline.getListChildAt(0);
        assertEquals("March 7, 2015", text(first.getHeader(), R.id.section_day_text));

        // the section's share button selects it; sharing asks for a login first, then opens the share screen
        first.getHeader().findViewById(R.id.section_share_image).performClick();
        // Sharing a section selects its one photo here, counted in the share bar.
        assertEquals(activity.getString(R.string.share_count, 1), text(page, R.id.share_selected_item_text));
        page.findViewById(R.id.share_button_layout).performClick();
        // Without a signed-in user, sharing first starts LoginActivity. After signInAsNewUser the
        // same button starts ShareActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestSupport.signInAsNewUser("places");
        page.findViewById(R.id.share_button_layout).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        List<TossMediaItem> shared = new ArrayList<TossMediaItem>(CheckedItemManager.getInstance().findCheckedItems());
        // The hint is the general title hint for the checked items followed by ", Gangnam-gu", the
        // place's name.
        assertEquals(new ShareTitleHintMaker().createHint(shared) + ", Gangnam-gu", share.getStringExtra("share_hint_text"));

        // out of share mode, a thumbnail opens the detail view for this caller
        page.findViewById(R.id.share_close_image).performClick();
        TimeLineRowItemViewHolder row = (TimeLineRowItemViewHolder) first.getItem().getTag();
        row.tossTimeLineRowLayout.getItemAt(0).getImageView().performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail view is told its caller with id 2 and the photo's id, which is the shared
        // photo's id.
        assertEquals(2, detail.getIntExtra("detail_view_for_caller_id", 0));
        assertEquals(shared.get(0).getId(), detail.getLongExtra("filemedia_id", 0));
    }

    @Test
    public void placeTimelineOfAnUnknownPlaceSurvivesRotation() throws Exception {
        File folder = temp.newFolder("DCIM");
        // One photo at a position the test's geocoding gives no place name, so its card is headed
        // by the unknown-location text.
        TestSupport.writePhoto(new File(folder, "field.jpg"), format.parse("2015:03:07 10:00:00"), 36.5, 128.5);
        mediaStore = Devices.install(folder);
        SharedPreferenceUtils.putPreferenceValue(RuntimeEnvironment.getApplication(), "showed_coach_mark_main", true);
        LocationMainFragment places = openPlacesPage();
        ListView list = (ListView) places.getView().findViewById(android.R.id.list);
        final String unknown = places.getString(R.string.unknown_location);
        waitForHeaders(list, unknown);
        list.getChildAt(1).findViewById(R.id.location_item_head_region).performClick();
        Intent intent = shadowOf(places.getActivity()).getNextStartedActivity();
        ActivityController<LocationTimeLineActivity> controller = Robolectric.buildActivity(LocationTimeLineActivity.class, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the place has no name yet, so the rotated screen looks it up again
        controller.recreate();
        final View page = controller.get().getWindow().getDecorView();
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknown.equals(text(page, R.id.location_timeline_navigation_title));
            }
        }, 10000));
    }

    @Test
    public void unlocatedPhotosShowTheBannerAndNoPhotosTheEmptyViewAfterPullToRefresh() throws Exception {
        // Only the GPS-less photo exists, so the page shows the banner and hides the scale bar.
        installPhotos(false);
        LocationMainFragment fragment = openPlacesPage();
        final View page = fragment.getView();
        waitForHeaders((ListView) page.findViewById(android.R.id.list), fragment.getString(R.string.no_location_info));
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_location_available_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.scale_bar_layout).getVisibility());

        // Empties the media store, so the refresh finds no photos.
        mediaStore.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        View refresh = page.findViewById(R.id.refresh_layout);
        long now = SystemClock.uptimeMillis();
        // A pull gesture: down at y 100, moves every 50 px from 150 to 900 with times rising to 90
        // ms, then up at 900 after 100 ms.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 150; y <= 900; y += 50) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + y / 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 900, 0));
        // The spinner's move to its place ends on a drawn frame, which Robolectric's window does not draw.
        ((ViewGroup) refresh).getChildAt(1).getAnimation().setStartTime(-100000);
        // The first draw runs the spinner's animation, already past its end. The second draws a
        // frame after it has finished.
        draw(refresh);
        draw(refresh);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE;
            }
        }, 10000));
        // With no photos at all, the no-location banner hides again along with the list.
        assertEquals(View.GONE, page.findViewById(R.id.no_location_available_layout).getVisibility());
    }

    private void waitForHeaders(final ListView list, String... expected) throws Exception {
        final List<String> wanted = Arrays.asList(expected);
        // The poll's own result is ignored. The assertion after it reports the actual headers
        // against the wanted ones if the wait timed out.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return headers(list).equals(wanted);
            }
        }, 10000);
        assertEquals(wanted, headers(list));
    }

    private static List<String> headers(ListView list) {
        List<String> result = new ArrayList<String>();
        // Only attached rows are read, so cards scrolled off screen are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.location_item_header) != null) {
                result.add(text(list.getChildAt(i), R.id.location_item_header));
            }
        }
        return result;
    }

    private static String text(View view, int id) {
        // Each Unicode space separator, such as a no-break or thin space a date formatter may
        // emit, becomes a plain space, so "March 1 – 7, 2015" compares exactly.
        return ((TextView) view.findViewById(id)).getText().toString().replaceAll("\\p{Zs}", " ");
    }

    private static boolean loaded(View card, int imageId) throws Exception {
        final ImageView image = (ImageView) card.findViewById(imageId);
        // Returns whether the image became a bitmap within 10 s, rather than asserting.
        return TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }, 10000);
    }

    private static void waitForMap(View card) throws Exception {
        final ImageView map = (ImageView) card.findViewById(R.id.location_item_map);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready means the map view holds a bitmap whose pixel at (10, 10) is exactly this
                // colour.
                return map.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(10, 10) == Color.rgb(0xE8, 0xE4, 0xDA);
            }
        }, 10000));
    }

    private static Uri staticMapOf(String center, String zoom) {
        for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
            // Each cache key is the image URI plus an underscore suffix. Cutting at the last
            // underscore leaves the URI. If nothing matches, null is returned.
            Uri uri = Uri.parse(key.substring(0, key.lastIndexOf('_')));
            if (key.contains("/maps/api/staticmap") && center.equals(rounded(uri.getQueryParameter("center")))
                    && zoom.equals(uri.getQueryParameter("zoom"))) {
                return uri;
            }
        }
        return null;
    }

    private static String sign(String resource) throws Exception {
        // Fetches the map key from the test server and takes the value of its "key" field. The
        // test fails if there is none.
        Matcher key = Pattern.compile("\"key\":\"([^\"]+)\"").matcher(TestTossApplication.server().post(null, "/linetoss/toss/map_key"));
        assertTrue(key.find());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is URL-safe Base64. It is decoded to raw bytes for HMAC-SHA1 over the path and
        // query, and the digest is re-encoded as URL-safe Base64 to compare with the signature
        // parameter.
        mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(key.group(1)), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(resource.getBytes("UTF-8")));
    }

    private static String position(int i) {
        // Four decimals in US format. For example, position(1) is 37.5172 and 127.0473 + 0.0038,
        // giving "37.5172,127.0511".
        return String.format(Locale.US, "%.4f,%.4f", LAT + GANGNAM_OFFSETS[i][0], LNG + GANGNAM_OFFSETS[i][1]);
    }

    private static String rounded(String latLng) {
        String[] parts = latLng.split(",");
        // Normalizes a "lat,lng" string to position()'s format. For example, "37.56410,126.99790"
        // becomes "37.5641,126.9979".
        return String.format(Locale.US, "%.4f,%.4f", Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at mid-height, one tap at x. The view is then drawn so the
        // change renders.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        draw(view);
    }

    private static void draw(View view) {
        // Draws onto an offscreen bitmap of the view's size, so the view must be laid out with a
        // nonzero width and height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
