package com.linecorp.toss.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.linecorp.toss.R;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the app as Android starts it, under Robolectric. Robolectric
 * creates the application (testsupport.TestTossApplication starts the replacement server on
 * loopback and writes the settings, then TossApplication runs); this class registers the device
 * stand-ins on the photo folder given with -Dphotos, launches the manifest's MAIN/LAUNCHER
 * activity, lets the splash run and writes a PNG of each screen shown, printing their paths.
 * A first run shows the tutorial; its start button opens the main screen on the timeline page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String photos = System.getProperty("photos");
        if (photos == null || !new File(photos).isDirectory()) {
            throw new IllegalArgumentException("give a folder of photos with -Dphotos=/path/to/folder");
        }
        Application application = RuntimeEnvironment.getApplication();
        Devices.install(new File(photos));

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(TestSupport.screenshot(splash, "splash"));

        // The splash's delayed message (1.5 s), then its fade animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            // First run: the tutorial; its last page's start button opens the main screen.
            print(TestSupport.screenshot(splash, "tutorial"));
            splash.findViewById(R.id.tutorial_indicator_button4).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            print(TestSupport.screenshot(splash, "tutorial-4"));
            splash.findViewById(R.id.tutorial_start_button).performClick();
            next = shadowOf(splash).getNextStartedActivity();
        }

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The media store is read on the application's worker thread; the timeline page (the
        // current one) fills in when it is done.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View page = main.getPagerAdapter().getItem(main.getViewPager().getCurrentItem()).getView();
                return ((StickyListHeadersListView) page.findViewById(android.R.id.list)).getCount() > 0
                        || page.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE;
            }
        }, 20000);
        showFor(main, 2000);
        View coachMark = main.findViewById(R.id.coach_mark);
        if (coachMark.getVisibility() == View.VISIBLE) {
            // The first run's coach mark over the timeline, closed with its button.
            print(TestSupport.screenshot(main, "main-coach-mark"));
            main.findViewById(R.id.coach_mark_exit).performClick();
        }
        print(TestSupport.screenshot(main, "main-timeline"));
    }

    /**
     * Lets the time pass on Robolectric's clock while the window is drawn every frame, as a
     * display does: view animations start and move on only when drawn.
     */
    private static void showFor(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (long time = 0; time < ms; time += 32) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
            // The frame time a device's ViewRootImpl sets before drawing; animations run on it.
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(frame));
        }
    }

    private static void print(File png) {
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
