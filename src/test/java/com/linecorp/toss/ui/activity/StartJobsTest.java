/*
 * Drives the app's first screens under Robolectric: the splash with its timed tutorial and push
 * registration, the terms and privacy pages opened from links in the tutorial, and the main
 * screen's three pages, bars, coach mark and back handling. Each test opens activities through
 * start, which records their controllers so tearDown can destroy them. Time passes only through
 * idleFor, which advances the main looper's clock. Preferences written during the first launch
 * (the first-run flag, the coach mark) decide what a second launch in the same test shows.
 */
package com.linecorp.toss.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.NPushIntentService;
import com.linecorp.toss.R;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.ui.TossViewPager;
import com.linecorp.toss.ui.ViewMode;
import com.linecorp.toss.ui.location.LocationMainFragment;
import com.linecorp.toss.ui.mytoss.MyTossFragment;
import com.linecorp.toss.ui.timeline.TimeLineFragment;
import com.nhn.npush.NPushMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-3 from the launcher: splash and first-run tutorial, the terms and privacy pages over the
 * tutorial, and the main screen's pages and bars.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The Robolectric application. Its preferences and started-service queue are shared by every
     * activity in a test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start, kept so tearDown can end each screen even if it has already
     * finished.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /**
     * The app's event bus is process-wide: destroyed activities take their screens off it.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            // Runs the remaining lifecycle in its required order (pause, then stop, then destroy)
            // for each started screen.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstRunShowsTutorialAndStartButtonOpensMainLaterRunsGoStraightThere() {
        SplashActivity splash = start(SplashActivity.class);
        // A zero-length idle runs only the tasks already due, without moving the clock, so the
        // splash's startup work runs but its delayed tutorial does not yet appear.
        idleFor(0);
        // Push registration: the NPush stand-in's broadcast reaches the app's push service.
        Intent push = shadowOf(application).getNextStartedService();
        // The first started service must be the app's push service. Otherwise this fails before
        // the tutorial is checked.
        assertEquals(NPushIntentService.class.getName(), push.getComponent().getClassName());
        assertNotNull(push.getStringExtra(NPushMessaging.EXTRA_REGISTRATION_ID));

        TossViewPager pager = (TossViewPager) splash.findViewById(R.id.tutorialViewPager);
        RadioGroup indicator = (RadioGroup) splash.findViewById(R.id.tutorial_indicator);
        assertEquals(View.GONE, pager.getVisibility());
        // After 1500 ms of simulated time the tutorial is visible, so the splash delay is no
        // longer than that.
        idleFor(1500);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());

        // The indicator follows the pager, and the pager the indicator; hidden on the last page.
        pager.setCurrentItem(1);
        // Pages are zero-based and buttons one-based: page 1 checks button2, and button4 selects
        // page 3, the last of the four.
        assertEquals(R.id.tutorial_indicator_button2, indicator.getCheckedRadioButtonId());
        splash.findViewById(R.id.tutorial_indicator_button4).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, indicator.getVisibility());

        splash.findViewById(R.id.tutorial_start_button).performClick();
        // The flag is read with a default of true, so a missing key counts as a first run. The
        // start button must have stored false.
        assertFalse(SharedPreferenceUtils.getPreferenceBoolean(application, "is_first", true));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Same process and same preferences, so this launch sees is_first false, skips the
        // tutorial and forwards to MainActivity within 1500 ms.
        SplashActivity later = start(SplashActivity.class);
        idleFor(1500);
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPageOverTheTutorialAndBackReturns() {
        SplashActivity splash = start(SplashActivity.class);
        idleFor(1500);
        TossViewPager pager = (TossViewPager) splash.findViewById(R.id.tutorialViewPager);
        splash.findViewById(R.id.tutorial_indicator_button4).performClick();
        TextView agreeTerms = (TextView) splash.findViewById(R.id.agree_terms);

        // The terms link is a span inside agree_terms. Clicking it puts a page into
        // tutorial_privacy_host that loads the terms URL.
        clickLink(agreeTerms, splash.getString(R.string.tutorial_terms));
        Fragment page = splash.getSupportFragmentManager().findFragmentById(R.id.tutorial_privacy_host);
        assertEquals(splash.getString(R.string.terms),
                ((TextView) page.getView().findViewById(R.id.setting_navigation_title)).getText().toString());
        assertEquals(splash.getString(R.string.url_terms_of_use),
                shadowOf((WebView) page.getView().findViewById(R.id.setting_webview)).getLastLoadedUrl());
        // While the page is up, the pager refuses touches, so the tutorial cannot be swiped behind
        // it.
        assertFalse(pagingEnabled(pager));
        splash.onBackPressed();
        // The page is removed asynchronously, so the check waits one simulated second before
        // expecting the host to be empty.
        idleFor(1000);
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.tutorial_privacy_host));
        assertTrue(pagingEnabled(pager));
        assertFalse(splash.isFinishing());

        clickLink(agreeTerms, splash.getString(R.string.tutorial_privacy));
        page = splash.getSupportFragmentManager().findFragmentById(R.id.tutorial_privacy_host);
        assertEquals(splash.getString(R.string.url_privacy_policy),
                shadowOf((WebView) page.getView().findViewById(R.id.setting_webview)).getLastLoadedUrl());
        // The page's own back button must close it just like the system back.
        page.getView().findViewById(R.id.setting_navigation_back).performClick();
        idleFor(1000);
        assertNull(splash.getSupportFragmentManager().findFragmentById(R.id.tutorial_privacy_host));
    }

    @Test
    public void mainScreenShowsThreePagesOnTimelineWithBarsCoachMarkOnceAndBackPerPage() throws Exception {
        File photos = new File(application.getFilesDir(), "photos");
        photos.mkdirs();
        long now = System.currentTimeMillis();
        // Thirty photos without GPS, each 7 hours older than the last. For example, i = 29 is 203
        // hours old, so they span several days of timeline sections.
        for (int i = 0; i < 30; i++) {
            TestSupport.writePhoto(new File(photos, "IMG_" + i + ".jpg"), new Date(now - i * 7 * 3600000L), null, null);
        }
        Devices.install(photos);
        MainActivity main = start(MainActivity.class);
        final TossViewPager pager = main.getViewPager();
        // The main pager opens on page 1, the timeline, not page 0.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.getPagerAdapter().getItem(0) instanceof LocationMainFragment);
        assertTrue(main.getPagerAdapter().getItem(1) instanceof TimeLineFragment);
        assertTrue(main.getPagerAdapter().getItem(2) instanceof MyTossFragment);

        // The coach mark shows on the first main screen only.
        View coachMark = main.findViewById(R.id.coach_mark);
        // A fresh test has empty preferences, so this is the first main screen and the coach mark
        // shows.
        assertEquals(View.VISIBLE, coachMark.getVisibility());
        main.findViewById(R.id.coach_mark_exit).performClick();
        assertEquals(View.GONE, coachMark.getVisibility());

        // Bottom bar.
        main.findViewById(R.id.gnb_location).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.gnb_location).isSelected());
        main.findViewById(R.id.gnb_timeline).performClick();
        idleFor(1000);

        // Top indicator: the timeline, scrolled down, goes back to its top.
        final AbsListView list = ((StickyListHeadersListView) main.getPagerAdapter().getItem(1).getView()
                .findViewById(android.R.id.list)).getWrappedList();
        // Photo loading is asynchronous. This polls for up to 20 s until the timeline has more
        // than 10 rows, enough to scroll.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > 10;
            }
        }, 20000));
        idleFor(1000);
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        // Scrolling to the last row must leave the first visible position above 0, or the top
        // indicator check would prove nothing.
        assertTrue(list.getFirstVisiblePosition() > 0);
        main.findViewById(R.id.top_indicator).performClick();
        idleFor(1000);
        assertEquals(0, list.getFirstVisiblePosition());

        // Back on the timeline first leaves share mode; then it leaves the app.
        findToggle(list).performClick();
        assertTrue(ViewMode.isShareMode());
        main.onBackPressed();
        assertTrue(ViewMode.isViewMode());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity again = start(MainActivity.class);
        // The coach mark's exit, clicked above, persisted across launches, so a second main screen
        // hides it.
        assertEquals(View.GONE, again.findViewById(R.id.coach_mark).getVisibility());
    }

    /**
     * Builds the activity through its whole startup (create, start, post-create, resume, visible)
     * and records the controller for tearDown.
     */
    private <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The link text must occur in the view's text with a ClickableSpan over its first character.
     * The first span found there is clicked directly, with no touch involved, and the page gets
     * one second to appear.
     */
    private static void clickLink(TextView view, String linkText) {
        int start = view.getText().toString().indexOf(linkText);
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(start, start + 1, ClickableSpan.class);
        spans[0].onClick(view);
        idleFor(1000);
    }

    /**
     * Sends an ACTION_DOWN at (10, 10) and reports whether the pager consumed it: true means it
     * accepts touches, false that paging is blocked.
     */
    private static boolean pagingEnabled(TossViewPager pager) {
        long time = SystemClock.uptimeMillis();
        return pager.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * Depth-first search in child order. It returns the first ToggleButton under view, view itself
     * included, or null when there is none.
     */
    private static ToggleButton findToggle(View view) {
        if (view instanceof ToggleButton) {
            return (ToggleButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ToggleButton found = findToggle(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due on the way.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
