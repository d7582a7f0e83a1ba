/*
 * Builds the destination path for a new camera photo under the shared Pictures/Toss directory.
 * createTargetUri wraps createTargetFile, which creates the directory if needed and names the file
 * from the current time. Only the directory is made on disk; the image file is not created.
 */
package com.linecorp.toss.support.util;

import android.net.Uri;
import android.os.Environment;

import com.linecorp.toss.support.TossLog;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class TossCameraUtils {

    private static final String TAG = TossCameraUtils.class
            .getSimpleName();

    private TossCameraUtils() {
    }

    public static Uri createTargetUri() {
        File file = createTargetFile();

        // Returns null when the directory could not be made, so callers must check before using
        // the Uri.
        return file == null ? null : Uri.fromFile(file);
    }

    private static File createTargetFile() {

        File dir = new File(createTossCameraPicturePath());

        if (!dir.exists()) {
            // mkdirs can return false when the directory appeared in the meantime, so isDirectory
            // is checked before treating it as a failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                TossLog.d(TAG, "failed to create directory");
                return null;
            } else {
                TossLog.d(TAG, "directory is created");
            }
        }

        // Names have one-second precision, so two calls within the same second give the same path,
        // e.g. TOSS_20240101_093000.jpg.
        File imagefile = new File(dir, createTossImageFileByTimeBase());
        return imagefile;
    }

    private static String createTossCameraPicturePath() {
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return externalStoragePublicDirectory.getPath() + "/Toss";
    }

    private static String createTossImageFileByTimeBase() {
        return "TOSS_" + DateFormatUtils.format(new Date(), "yyyyMMdd_HHmmss") + ".jpg";
    }

}
