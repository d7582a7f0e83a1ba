/*
 * Writes three JPEGs with known EXIF dates and coordinates into a temporary DCIM folder, installs
 * that folder as the device's photos and reads them back through the application's
 * LocalMediaItemManager. The files are written in a different order from their dates, so the
 * checks show that refresh sorts by taking time: 5 March, then 1 March, then 20 February.
 * assertPhoto compares each item's title, image flag, time and position.
 */
package com.linecorp.toss.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.testsupport.Devices;
import com.linecorp.toss.testsupport.TestSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The timeline's loading (job 7): the phone's photos come from the media store stand-in, newest
 * first, with the date and place their EXIF holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaItemManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void refreshReturnsTheFolderPhotosNewestFirstWithTheirLocations() throws Exception {
        File folder = temp.newFolder("DCIM");
        // The EXIF date pattern; assertPhoto parses the expected times with the same pattern, so
        // both sides use the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        TestSupport.writePhoto(new File(folder, "seoul.jpg"), format.parse("2015:03:01 10:00:00"), 37.56611, 126.97806);
        TestSupport.writePhoto(new File(folder, "tokyo.jpg"), format.parse("2015:03:05 18:30:00"), 35.68111, 139.69167);
        TestSupport.writePhoto(new File(folder, "sydney.jpg"), format.parse("2015:02:20 08:15:00"), -33.86778, 151.20722);
        Devices.install(folder);

        LocalMediaItemManager manager = TossApplication.getInstance().getLocalMediaItemManager();
        manager.refresh();
        List<LocalMediaItem> items = manager.getItems();

        assertEquals(3, items.size());
        assertPhoto(items.get(0), "tokyo", "2015:03:05 18:30:00", 35.68111, 139.69167);
        assertPhoto(items.get(1), "seoul", "2015:03:01 10:00:00", 37.56611, 126.97806);
        assertPhoto(items.get(2), "sydney", "2015:02:20 08:15:00", -33.86778, 151.20722);
        assertEquals(new File(folder, "tokyo.jpg").getAbsolutePath(), items.get(0).getDataUri());
        // The newest item must report 64 by 48 pixels, the size of the written picture.
        assertEquals(64, items.get(0).getWidth());
        assertEquals(48, items.get(0).getHeight());
    }

    private static void assertPhoto(LocalMediaItem item, String title, String takenAt, double latitude,
            double longitude) throws Exception {
        assertEquals(title, item.getTitle());
        assertTrue(item.isImage());
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(takenAt).getTime(),
                item.getTakenDateTimeInMs());
        // Coordinates are compared within 0.0001 degrees, not exactly, because EXIF stores them as
        // degree, minute and second fractions.
        assertEquals(latitude, item.getLatitude(), 0.0001);
        assertEquals(longitude, item.getLongitude(), 0.0001);
    }
}
