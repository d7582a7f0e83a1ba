/*
 * Copies EXIF metadata from a source image onto an existing destination file, sets width and
 * length to the given size, and can drop location data. copyExif first tries the exif2 library,
 * which reads the source's tags and writes them to the destination. If that throws anything, it
 * falls back to android.media.ExifInterface, which copies a fixed list of tags one by one. Both
 * paths honour includeLocationAttribute, but they keep different sets of GPS tags.
 */
package com.linecorp.toss.support.util;

import com.linecorp.toss.support.TossLog;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ExifUtils {
    private static final String LOG_TAG = ExifUtils.class.getSimpleName();

    private ExifUtils() {}

    /**
     * Does nothing unless both files are non-null and already exist, so the destination image must
     * be written first. No error reaches the caller: the fallback logs its own IOException, and
     * this method logs the library error after the fallback has run.
     */
    public static void copyExif(File srcFile, File dstFile, int imageWith, int imageHeight, boolean includeLocationAttribute) {
        if (srcFile == null || !srcFile.exists() || dstFile == null || !dstFile.exists()) {
            return;
        }
        try {
            copyExifByLibrary(srcFile, dstFile, imageWith, imageHeight, includeLocationAttribute);
        } catch (Exception e) {
            // Because the catch is for Exception, runtime errors from the library also lead to the
            // per-tag copy.
            copyByExifInterface(srcFile, dstFile, imageWith, imageHeight, includeLocationAttribute);
            TossLog.w(LOG_TAG, "EXIF copy - Exif Extended Library Error", e);
        }
    }

    private static void copyExifByLibrary(File srcFile, File dstFile, int imageWith, int imageHeight, boolean includeLocationAttribute) throws IOException {
        ExifInterface exifInterface = new ExifInterface();
        final int readOption = 31;
        exifInterface.readExif(srcFile.getPath(), readOption);
        // The width and length written come from the caller's arguments, not from the source's
        // stored values.
        exifInterface.setTagValue(ExifInterface.TAG_IMAGE_WIDTH, imageWith);
        exifInterface.setTagValue(ExifInterface.TAG_IMAGE_LENGTH,imageHeight);
        // When location is excluded, GPS tags are removed from the loaded set before writing, so
        // they never reach the destination.
        if (!includeLocationAttribute) {
            removeGpsTagExcludeVersionAndTimeAndDate(exifInterface);
        }
        // Writes the full tag set loaded from the source, as edited above, to the destination
        // path.
        exifInterface.writeExif(dstFile.getPath());
    }

    /**
     * Deletes 27 GPS tags from the GPS directory. GPS tags not listed here, among them version,
     * time stamp and date stamp, remain in the output.
     */
    private static void removeGpsTagExcludeVersionAndTimeAndDate(ExifInterface exifInterface) {
        // IFD id of the GPS directory
        final int ifdNumber = 4;
        exifInterface.deleteTag(ExifInterface.TAG_GPS_LATITUDE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_LATITUDE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_LONGITUDE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_LONGITUDE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_ALTITUDE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_ALTITUDE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_SATTELLITES, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_STATUS, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_MEASURE_MODE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DOP, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_SPEED_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_SPEED, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_TRACK_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_TRACK, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_IMG_DIRECTION, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_LATITUDE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_LATITUDE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_LONGITUDE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_LONGITUDE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_BEARING_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_BEARING, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_DISTANCE_REF, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DEST_DISTANCE, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_PROCESSING_METHOD, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_AREA_INFORMATION, ifdNumber);
        exifInterface.deleteTag(ExifInterface.TAG_GPS_DIFFERENTIAL, ifdNumber);
    }

    /**
     * Fallback path: opens both files with the platform ExifInterface and copies a fixed set of
     * tags from the source over the destination's existing tags. It then saves the destination in
     * place. Source tags outside this list are not carried over.
     */
    private static void copyByExifInterface(File srcFile, File dstFile, int imageWith, int imageHeight, boolean includeLocationAttribute) {
        try {
            android.media.ExifInterface srcExif = new android.media.ExifInterface(srcFile.getPath());
            android.media.ExifInterface dstExif = new android.media.ExifInterface(dstFile.getPath());
            copyExifTag(android.media.ExifInterface.TAG_F_NUMBER, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_DATETIME, srcExif, dstExif);
            // GPS date and time stamps are copied regardless of includeLocationAttribute, as the
            // library path also keeps them.
            copyExifTag(android.media.ExifInterface.TAG_GPS_DATESTAMP, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_GPS_TIMESTAMP, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_EXPOSURE_TIME, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_FLASH, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_FOCAL_LENGTH, srcExif, dstExif);
            // Coordinates, altitude and processing method are copied only when location is
            // allowed. Otherwise the destination keeps any GPS values it already had.
            if (includeLocationAttribute) {
                copyExifTag(android.media.ExifInterface.TAG_GPS_ALTITUDE, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_ALTITUDE_REF, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_LATITUDE, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_LONGITUDE, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, srcExif, dstExif);
                copyExifTag(android.media.ExifInterface.TAG_GPS_PROCESSING_METHOD, srcExif, dstExif);
            }
            // Size values come from the arguments, and String.valueOf of an int is never empty, so
            // both tags are always written.
            insertExifTag(android.media.ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(imageWith), dstExif);
            insertExifTag(android.media.ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(imageHeight), dstExif);
            copyExifTag(android.media.ExifInterface.TAG_ISO_SPEED_RATINGS, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_MAKE, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_MODEL, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_ORIENTATION, srcExif, dstExif);
            copyExifTag(android.media.ExifInterface.TAG_WHITE_BALANCE, srcExif, dstExif);
            // Rewrites the destination file. An IOException here or in either constructor is
            // logged, and copyExif still returns normally.
            dstExif.saveAttributes();
        } catch (IOException e) {
            TossLog.w(LOG_TAG, "EXIF copy - Android Interface Error", e);
        }
    }

    /**
     * A tag absent from the source comes back null and is skipped by insertExifTag, so the
     * destination's own value for that tag, if any, stays.
     */
    private static void copyExifTag(String exifTag, android.media.ExifInterface srcExif, android.media.ExifInterface dstExif) {
        String value = srcExif.getAttribute(exifTag);
        insertExifTag(exifTag, value, dstExif);
    }

    private static void insertExifTag(String exifTag, String value, android.media.ExifInterface dstExif) {
        // isNotEmpty is false for both null and "", so missing or blank values never overwrite an
        // existing destination tag.
        if (StringUtils.isNotEmpty(value)) {
            dstExif.setAttribute(exifTag, value);
        }
    }
}
