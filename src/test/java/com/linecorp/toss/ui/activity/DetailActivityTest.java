/*
 * Drives the timeline-to-detail flow under Robolectric: a tapped timeline photo starts
 * DetailActivity, and the test builds that activity from the very intent the tap produced. It then
 * deletes the shown photo and drags the following page down twice. The detail screen, the timeline
 * and the share counter all read the app-wide media item manager and checked-item manager. That is
 * why each step is asserted through the main activity's views, the media store and those managers.
 * The steps run in order, and each one relies on the pager position the previous step left.
 */
package com.linecorp.toss.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.timeline.TimeLineFragmentTest;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The detail view opened from the timeline (job 9): it starts at the tapped photo, a page dragged
 * down goes into the tray, and delete removes the photo from the phone and the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailActivityTest {

    /**
     * A fresh folder for each test run; openTimeline is given it, and the deleted photo's file is
     * later looked up in it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void detailOpensAtTheTappedPhotoTraysADraggedPageAndDeletes() throws Exception {
        final File folder = temp.newFolder("DCIM");
        MainActivity main = TimeLineFragmentTest.openTimeline(folder);
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(android.R.id.list);

        // Yesterday's photo (Shibuya), the third item of the newest-first list; the video follows it
        TimeLineFragmentTest.row(list, 1).tossTimeLineRowLayout.getItemAt(0).getImageView().performClick();
        // The click only records the started intent, so the detail screen is built from that same
        // intent and gets whatever extras the timeline row put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.detail_media_pager);
        // The pager's position is read only once it is visible, so the test waits for that rather
        // than asserting at once.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getVisibility() == View.VISIBLE;
            }
        }, 5000));
        List<LocalMediaItem> items = TossApplication.getInstance().getLocalMediaItemManager().getItems();
        // Position 2 matching items.get(2) being shibuya shows that the pager is indexed like the
        // manager's newest-first list.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("shibuya", items.get(2).getTitle());

        // delete removes the file, its media store row and its place in the timeline
        detail.findViewById(R.id.detail_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_pooup_ok_btn).performClick();
        // Waiting for the file to disappear lets the delete finish before the media store and the
        // lists are checked.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new File(folder, "shibuya.jpg").exists();
            }
        }, 5000));
        TimeLineFragmentTest.settle();
        Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
                null, null);
        // The query covers only image rows, so the video is never counted; four photos remain.
        assertEquals(4, cursor.getCount());
        cursor.close();
        // This check, and items.get(3) below, rely on items still holding the order from before
        // the delete.
        assertFalse(TossApplication.getInstance().getLocalMediaItemManager().getItems().contains(items.get(2)));
        assertEquals(1, TimeLineFragmentTest.row(list, 1).tossTimeLineRowLayout.getChildCount());
        // The pager keeps position 2, which now shows the page that followed shibuya (the video),
        // out of 5 pages.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());

        // the page now shown (the video) pulled a little down springs back
        View page = currentPage(pager).findViewById(R.id.detail_item_image);
        long down = SystemClock.uptimeMillis();
        // The finger moves 80 px down and 1 px sideways. At xhdpi (2 px per dp) that is only 40
        // dp, which is too short to put the page in the tray, so the video stays unchecked.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 301, 240, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 301, 280, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 301, 280, 0));
        TimeLineFragmentTest.settle();
        assertFalse(CheckedItemManager.getInstance().isItemChecked(items.get(3)));

        // dragged straight down (a finger wanders a pixel or two) it lands in the tray
        page = currentPage(pager).findViewById(R.id.detail_item_image);
        down = SystemClock.uptimeMillis();
        // This time the finger moves 600 px (300 dp) down with 2 px of drift. That counts as a
        // straight downward drag and checks the video.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 301, 500, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 302, 800, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 302, 800, 0));
        TimeLineFragmentTest.settle();
        assertTrue(CheckedItemManager.getInstance().isItemChecked(items.get(3)));
        // The tray strip in the detail screen and the share counter in the main activity both show
        // the single checked item.
        assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.detail_selected_list)).getAdapter().getCount());
        assertEquals("Share (1)", ((TextView) main.findViewById(R.id.share_selected_item_text)).getText().toString());
    }

    /**
     * ViewPager keeps neighbouring pages as children in no set order. The shown page is the child
     * whose left edge equals the pager's horizontal scroll offset. If no child matches, for
     * example while a scroll is in progress, an AssertionError is thrown.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }
}
