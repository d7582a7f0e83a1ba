/*
 * Sets a maintenance window on the test server that runs from 20 hours ago to 30 hours ahead,
 * signs in a new user and starts the main screen, then waits until that screen asks to open the
 * maintenance screen. The captured intent is used to build the maintenance screen directly, and
 * the test checks its title, message and time text for a window spanning several days and for one
 * within a single day. Its button must lead back to the main screen, which then switches its pager
 * to the timeline page. The controller field is shared with the teardown method.
 */
package com.linecorp.toss.ui.activity;

import android.content.Intent;
import android.widget.TextView;

import com.linecorp.toss.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: a maintenance window on the server turns the app's next API answer into the
 * maintenance screen, whose button returns to the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerMaintenanceTest {

    /**
     * Gives each test a new folder, which becomes the device's media folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept in a field so the teardown can destroy the main screen even when an assertion fails
     * partway through the test.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The bus outlives the test: the main screen's fragments must leave it.
     */
    @After
    public void closeMain() {
        // Null when the test failed before the main screen was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void maintenanceAnswerOpensMaintenanceScreen() throws Exception {
        // The window covers the current moment and is 50 hours long, so its start and end always
        // fall on different calendar days.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -20);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 30);
        TestTossApplication.server().setMaintenance("Server maintenance", "We are upgrading our servers.",
                start.getTimeInMillis(), end.getTimeInMillis());
        Devices.install(temp.newFolder());
        TestSupport.signInAsNewUser("Alice");

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the anonymous Callable hand the matched intent back, because
        // captured locals must be effectively final.
        final Intent[] started = new Intent[1];
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Each poll drains every queued start request and keeps only the one aimed at the
                // maintenance screen; requests for other screens are dropped.
                while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
                    if (ServerMaintenanceActivity.class.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                    }
                }
                return started[0] != null;
            }
        }, 10000));

        // Robolectric only records start requests and does not launch them, so the maintenance
        // screen is built by hand from the captured intent.
        ServerMaintenanceActivity maintenance = Robolectric.buildActivity(ServerMaintenanceActivity.class, started[0])
                .setup().get();
        assertEquals("Server maintenance", text(maintenance, R.id.server_maintenance_title));
        assertEquals("We are upgrading our servers.", text(maintenance, R.id.server_maintenance_message));
        String time = text(maintenance, R.id.server_maintenance_time);
        // Start and end on different days: one line each.
        assertTrue(time, time.contains(" ~\n"));
        // Prints the path of the saved screenshot.
        System.out.println("maintenance screen: " + TestSupport.screenshot(maintenance, "j18-server-maintenance"));

        // On one day: one line, the end as a time only.
        Calendar day = Calendar.getInstance();
        // Seconds and milliseconds keep their current values; only the hour matters, because the
        // window runs from 02:00 to 06:00 on one day.
        day.set(2015, Calendar.MARCH, 3, 2, 0);
        // Copying the captured intent keeps its title and message extras and replaces only the two
        // times.
        String sameDay = text(Robolectric.buildActivity(ServerMaintenanceActivity.class, new Intent(started[0])
                .putExtra(ServerMaintenanceActivity.INTENT_DATA_START_TIME, day.getTimeInMillis())
                .putExtra(ServerMaintenanceActivity.INTENT_DATA_END_TIME, day.getTimeInMillis() + 4 * 3600000L))
                .setup().get(), R.id.server_maintenance_time);
        // No line break, and the year appearing once, means the end was written as a time alone.
        assertTrue(sameDay, !sameDay.contains("\n") && sameDay.indexOf("2015") == sameDay.lastIndexOf("2015"));

        maintenance.findViewById(R.id.server_maintenance_go_to_timeline_btn).performClick();
        Intent back = shadowOf(maintenance).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The pager is moved off the timeline first, so the final assertion proves that the new
        // intent moved it back.
        controller.get().getViewPager().setCurrentItem(controller.get().getPagerAdapter().findMyTossIndex(), false);
        // The shadow only records the start request, so the intent is delivered to the existing
        // main screen here.
        controller.newIntent(back);
        assertEquals(controller.get().getPagerAdapter().findTimeLineIndex(), controller.get().getViewPager().getCurrentItem());
    }

    /**
     * Assumes the view with this id exists and is a TextView; otherwise the cast or the null
     * dereference throws.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
