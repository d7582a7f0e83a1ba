/*
 * Represents one video row from the platform media store and adds the duration and the raw
 * resolution text to the fields held by LocalMediaItem. valueOf reads a cursor positioned on a row
 * built with PROJECTION, using the index constants. Because this projection has no width or height
 * columns, valueOf gets them by parsing the resolution text. A static helper looks up a video's
 * thumbnail path in the thumbnails table. Parceling writes the base fields first, then duration
 * and resolution, in the order the Parcel constructor reads them back.
 */
package com.linecorp.toss.core.localmedia;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorTemplate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LocalVideo extends LocalMediaItem implements Parcelable {

    public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    //@formatter:off
    public static final String[] PROJECTION = {
    	BaseColumns._ID, 
    	MediaStore.Video.VideoColumns.DATA, 
    	MediaStore.Video.VideoColumns.TITLE, 
    	MediaStore.Video.VideoColumns.DATE_ADDED, 
    	MediaStore.Video.VideoColumns.DATE_MODIFIED,
    	MediaStore.Video.VideoColumns.DATE_TAKEN, 
        MediaStore.Video.VideoColumns.SIZE,
        MediaStore.Video.VideoColumns.MIME_TYPE,
        MediaStore.Video.VideoColumns.LATITUDE,
        MediaStore.Video.VideoColumns.LONGITUDE,
        MediaStore.Video.VideoColumns.BUCKET_ID,
        MediaStore.Video.VideoColumns.DURATION,
        MediaStore.Video.VideoColumns.RESOLUTION
    };
    //@formatter:on
    private static final int ID_COLUMN_INDEX = 0;
    /**
     * Each index is the position of its column in PROJECTION, and valueOf depends on that match.
     * Adding or moving a column means updating these constants.
     */
    private static final int DATA_COLUMN_INDEX = 1;
    private static final int TITLE_COLUMN_INDEX = 2;
    private static final int ADDED_DATE_TIME_COLUMN_INDEX = 3;
    private static final int MODIFIED_DATE_TIME_COLUMN_INDEX = 4;
    private static final int TAKEN_DATE_TIME_COLUMN_INDEX = 5;
    private static final int SIZE_COLUMN_INDEX = 6;
    private static final int MIMETYPE_COLUMN_INDEX = 7;
    private static final int LATITUDE_COLUMN_INDEX = 8;
    private static final int LONGITUDE_COLUMN_INDEX = 9;
    private static final int BUCKET_ID_COLUMN_INDEX = 10;
    private static final int DURATION_COLUMN_INDEX = 11;
    private static final int RESOLUTION_COLUMN_INDEX = 12;

    private final int durationInMs;
    private final String resolution;

    public LocalVideo(long id, String data, String title, long addedDateTimeInSec, long modifiedDateTimeInSec,
            long takenDateTimeInMs, long size, String mimeType, int width, int height, double latitude,
            double longitude, int bucketId, int durationInMs, String resolution) {

        super(id, data, title, addedDateTimeInSec, modifiedDateTimeInSec, takenDateTimeInMs, size, mimeType, width,
                height, latitude, longitude, bucketId);

        this.durationInMs = durationInMs;
        this.resolution = resolution;
    }

    /**
     * Reads only the current row and does not move the cursor. A null cursor gives null.
     */
    public static LocalVideo valueOf(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        long id = cursor.getLong(ID_COLUMN_INDEX);
        String data = cursor.getString(DATA_COLUMN_INDEX);
        String title = cursor.getString(TITLE_COLUMN_INDEX);
        long addedDateTimeInSec = cursor.getLong(ADDED_DATE_TIME_COLUMN_INDEX);
        long modifiedDateTimeInSec = cursor.getLong(MODIFIED_DATE_TIME_COLUMN_INDEX);
        long takenDateTimeInMs = cursor.getLong(TAKEN_DATE_TIME_COLUMN_INDEX);
        long size = cursor.getLong(SIZE_COLUMN_INDEX);
        String mimeType = cursor.getString(MIMETYPE_COLUMN_INDEX);
        double latitude = cursor.getDouble(LATITUDE_COLUMN_INDEX);
        double longitude = cursor.getDouble(LONGITUDE_COLUMN_INDEX);

        int bucketId = cursor.getInt(BUCKET_ID_COLUMN_INDEX);
        int durationInMs = cursor.getInt(DURATION_COLUMN_INDEX);
        String resolution = cursor.getString(RESOLUTION_COLUMN_INDEX);

        int width = 0;
        int height = 0;
        // Width and height stay 0 unless the resolution splits into exactly two parts. For
        // "1920x1080" the split gives 1920 and 1080. StringUtils.split treats each 'x' as a
        // separator and merges adjacent ones, so text like "1920" yields one part and both values
        // stay 0. NumberUtils.toInt turns a non-numeric part into 0 instead of throwing.
        if (StringUtils.isNotEmpty(resolution)) {
            String[] split = StringUtils.split(resolution, "x");
            if (split != null && split.length == 2) {
                width = NumberUtils.toInt(split[0]);
                height = NumberUtils.toInt(split[1]);
            }
        }

        return new LocalVideo(id, data, title, addedDateTimeInSec, modifiedDateTimeInSec, takenDateTimeInMs, size,
                mimeType, width, height, latitude, longitude, bucketId, durationInMs, resolution);
    }

    public int getDurationInMs() {
        return durationInMs;
    }

    public String getResolution() {
        return resolution;
    }

    public static String selectVideoThumbnailUri(ContentResolver contentResolver, CursorTemplate cursorTemplate,
            long originalId) {

        //@formatter:off
        String[] projection = {
                MediaStore.Video.Thumbnails.DATA
        };
        //@formatter:on

        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
        // The video id is bound through the ? in the selection rather than concatenated into the
        // SQL text.
        final String[] selectionArgs = { String.valueOf(originalId) };

        Cursor cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
                selectionArgs, null);

        // The projection holds only the thumbnail DATA column, so index 0 is the thumbnail path.
        // When several thumbnail rows match, findForObject decides which one is used.
        return cursorTemplate.findForObject(cursor, new CursorCallback<String>() {

            @Override
            public String createObjectFrom(Cursor cursor) {
                return cursor.getString(0);
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Duration and resolution are written after the base fields, in the order the Parcel
        // constructor reads them after super(in).
        dest.writeInt(this.durationInMs);
        dest.writeString(this.resolution);
    }

    /**
     * Android unparcels through this public static CREATOR field. createFromParcel delegates to
     * the protected Parcel constructor.
     */
    public static Parcelable.Creator<LocalVideo> CREATOR = new Parcelable.Creator<LocalVideo>() {

        public LocalVideo createFromParcel(Parcel source) {
            return new LocalVideo(source);
        }

        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };

    protected LocalVideo(Parcel in) {
        super(in);
        this.durationInMs = in.readInt();
        this.resolution = in.readString();
    }

}
