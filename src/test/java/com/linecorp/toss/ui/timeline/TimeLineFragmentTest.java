package com.linecorp.toss.ui.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.TimeLineRowItemViewHolder;
import com.linecorp.toss.ui.common.TossDateFormatter;
import com.linecorp.toss.ui.share.ShareMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The main screen's timeline page (jobs 7 and 8): the phone's photos and a video by day with the
 * place of each day, and sharing a selection from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimeLineFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void timelineShowsDaysWithPlacesAndSharesTheSelectionAfterLogin() throws Exception {
        MainActivity activity = openTimeline(temp.newFolder("DCIM"));
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(android.R.id.list);

        // job 7: Today (Gangnam + Jongno), Yesterday (Shibuya + the video), a weekday (Busan), a date
        assertEquals(4, list.getAdapter().getCount());
        assertHeader(list, 0, "Today", "Seoul");
        assertHeader(list, 1, "Yesterday", "Shibuya City");
        assertHeader(list, 2, new SimpleDateFormat("EEEE").format(daysAgo(3, 0)),
                "Busan");
        assertHeader(list, 3, DateUtils.formatDateTime(activity, daysAgo(40, 0).getTime(), 0), null);
        assertEquals(2, row(list, 0).tossTimeLineRowLayout.getChildCount());
        assertEquals(View.VISIBLE, row(list, 1).tossTimeLineRowLayout.getItemAt(1)
                .findViewById(R.id.template_video_overlay_image).getVisibility());
        // the first frame starts the rows' entry animation, which runs on drawing time: a
        // screenshot does not advance it, so it is ended before the second one
        TestSupport.screenshot(activity, "j13-timeline");
        for (int i = 0; i < list.getWrappedList().getChildCount(); i++) {
            list.getWrappedList().getChildAt(i).clearAnimation();
        }
        settle();
        TestSupport.screenshot(activity, "j13-timeline");

        // job 8: a day's Share button and one more item's toggle; the bar counts them
        header(list, 0).findViewById(R.id.section_share_image).performClick();
        settle();
        row(list, 1).tossTimeLineRowLayout.getItemAt(0).getToggleButton().performClick();
        settle();
        TextView shareText = (TextView) activity.findViewById(R.id.share_selected_item_text);
        assertEquals("Share (3)", shareText.getText().toString());

        // logged out: the login screen first, and the share screen once it returns with a token
        activity.findViewById(R.id.share_button_layout).performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult login = shadowActivity.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1001, login.requestCode & 0xffff);
        TestSupport.signInAsNewUser("Alice");
        shadowActivity.receiveResult(login.intent, Activity.RESULT_OK, null);

        Intent share = shadowActivity.getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareMode.SHARE, share.getSerializableExtra("share_mode"));
        assertEquals(DateUtils.formatDateRange(activity, daysAgo(1, 10).getTime(), daysAgo(0, 2).getTime(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY), share.getStringExtra("share_hint_text"));
    }

    @Test
    public void scrollAcceleratorTitlesTheDayAndScrollsOnEveryDrag() throws Exception {
        File folder = temp.newFolder("DCIM");
        for (int day = 10; day < 30; day++) {
            TestSupport.writePhoto(new File(folder, "day" + day + ".jpg"), daysAgo(day, 0), null, null);
        }
        MainActivity activity = openTimeline(folder);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(android.R.id.list);
        View accelerator = activity.findViewById(R.id.scroll_accelerator);

        // a flick to the end of the list titles the accelerator with the day shown
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 1000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Date shown = ((TimeLineAdapter) list.getAdapter()).getSectionHeaderDate(list.getFirstVisiblePosition());
        assertEquals(TossDateFormatter.extractDayForQuickScroll(shown), ((TextView) accelerator.findViewById(
                R.id.scroll_accelerator_title_day)).getText().toString());
        assertEquals(TossDateFormatter.extractMonthForQuickScroll(shown), ((TextView) accelerator.findViewById(
                R.id.scroll_accelerator_title_month)).getText().toString());

        // the same pull twice: each one shows the accelerator and scrolls the list up
        for (int pull = 0; pull < 2; pull++) {
            int before = list.getFirstVisiblePosition();
            drag(accelerator, 500, 300, MotionEvent.ACTION_UP);
            assertEquals(View.VISIBLE, accelerator.getVisibility());
            assertTrue(list.getFirstVisiblePosition() < before);
        }
        settle();
        assertEquals(View.GONE, accelerator.getVisibility());

        // a pull that ends in a cancel, as when a parent takes over the gesture, stops and hides too
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 1000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drag(accelerator, 500, 300, MotionEvent.ACTION_CANCEL);
        settle();
        assertEquals(View.GONE, accelerator.getVisibility());
    }

    /** A one-finger drag from y to y, held for 100 ms before it ends with the given action. */
    private static void drag(View view, float fromY, float toY, int endAction) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, endAction, 300, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Writes the test photos and the video into the folder, installs the media store and opens the
     * main screen on its timeline page, waiting until each day's place is shown.
     */
    public static MainActivity openTimeline(File folder) throws Exception {
        TestSupport.writePhoto(new File(folder, "gangnam.jpg"), daysAgo(0, 1), 37.5172, 127.0473);
        TestSupport.writePhoto(new File(folder, "jongno.jpg"), daysAgo(0, 2), 37.5735, 126.9790);
        TestSupport.writePhoto(new File(folder, "shibuya.jpg"), daysAgo(1, 10), 35.6640, 139.6982);
        TestSupport.writePhoto(new File(folder, "busan.jpg"), daysAgo(3, 10), 35.1631, 129.1636);
        TestSupport.writePhoto(new File(folder, "old.jpg"), daysAgo(40, 10), null, null);
        File video = new File(folder, "clip.mp4");
        Files.write(video.toPath(), new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' });
        video.setLastModified(daysAgo(1, 9).getTime());
        Devices.install(folder);
        // the app's selection is a singleton that outlives the earlier tests' activities
        CheckedItemManager.getInstance().uncheckAllSectionsAndItems();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.coach_mark_exit).performClick();
        final StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(android.R.id.list);
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListChildCount() > 2 && "Busan".contentEquals(subText(list, 2).getText());
            }
        }, 10000));
        return activity;
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    public static TimeLineRowItemViewHolder row(StickyListHeadersListView list, int position) {
        WrapperView wrapper = (WrapperView) list.getListChildAt(position - list.getFirstVisiblePosition());
        return (TimeLineRowItemViewHolder) wrapper.getItem().getTag();
    }

    private static View header(StickyListHeadersListView list, int position) {
        return ((WrapperView) list.getListChildAt(position - list.getFirstVisiblePosition())).getHeader();
    }

    private static TextView subText(StickyListHeadersListView list, int position) {
        return (TextView) header(list, position).findViewById(R.id.section_sub_text);
    }

    private static void assertHeader(StickyListHeadersListView list, int position, String day, String place) {
        assertEquals(day, ((TextView) header(list, position).findViewById(R.id.section_day_text)).getText().toString());
        TextView sub = subText(list, position);
        assertEquals(place == null ? View.GONE : View.VISIBLE, sub.getVisibility());
        if (place != null) {
            assertEquals(place, sub.getText().toString());
        }
    }

    /** Midnight of the day that many days ago, plus the minutes. */
    public static Date daysAgo(int days, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
