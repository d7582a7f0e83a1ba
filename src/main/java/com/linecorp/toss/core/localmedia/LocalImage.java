/*
 * Represents one image row from the platform media store and adds the orientation code to the
 * fields held by LocalMediaItem. PROJECTION and the column index constants must agree, because
 * valueOf reads each column by position from cursors that the DAOs build with that projection.
 * When the class loads, the static block may replace the two trailing projection entries with real
 * width and height columns. Parceling writes the base fields first and orientation last, and the
 * Parcel constructor reads them back in the same order.
 */
package com.linecorp.toss.core.localmedia;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorTemplate;

public class LocalImage extends LocalMediaItem implements Parcelable {

    public static final Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    //@formatter:off
    public static final String[] PROJECTION = {
    	BaseColumns._ID, 
    	MediaStore.MediaColumns.DATA, 
    	MediaStore.MediaColumns.TITLE, 
    	MediaStore.MediaColumns.DATE_ADDED, 
    	MediaStore.MediaColumns.DATE_MODIFIED,
    	MediaStore.Images.Media.DATE_TAKEN, 
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.ORIENTATION,
        "0", 
        "0"
    };
    //@formatter:on
    private static final int ID_COLUMN_INDEX = 0;
    /**
     * Each index is the position of its column in PROJECTION. Reordering PROJECTION without
     * updating these constants shifts every value that valueOf reads.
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
    private static final int ORIENTATION_COLUMN_INDEX = 11;
    /**
     * Width and height are the last two slots. They read as the literal 0 unless
     * updateWidthAndHeightProjection has replaced them with column names.
     */
    private static final int WIDTH_COLUMN_INDEX = 12;
    private static final int HEIGHT_COLUMN_INDEX = 13;

    private final int orientation;

    static {
        // This block runs after PROJECTION is initialized because it comes after it in the source.
        // It changes the shared public array, so every query that uses LocalImage.PROJECTION sees
        // the change.
        updateWidthAndHeightProjection();
    }

    @TargetApi(16)
    private static void updateWidthAndHeightProjection() {
        if (MediaApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
            PROJECTION[WIDTH_COLUMN_INDEX] = MediaStore.MediaColumns.WIDTH;
            PROJECTION[HEIGHT_COLUMN_INDEX] = MediaStore.MediaColumns.HEIGHT;
        }
    }

    public LocalImage(long id, String data, String title, long addedDateTimeInSec, long modifiedDateTimeInSec,
            long takenDateTimeInMs, long size, String mimeType, int width, int height, double latitude,
            double longitude, int bucketId, int orientation) {

        super(id, data, title, addedDateTimeInSec, modifiedDateTimeInSec, takenDateTimeInMs, size, mimeType, width,
                height, latitude, longitude, bucketId);

        this.orientation = orientation;
    }

    /**
     * Reads the row the cursor currently points at and does not move the cursor, so the caller
     * must position it first. A null cursor gives null.
     */
    public static LocalImage valueOf(Cursor cursor) {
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
        int orientation = cursor.getInt(ORIENTATION_COLUMN_INDEX);
        int bucketId = cursor.getInt(BUCKET_ID_COLUMN_INDEX);
        int width = cursor.getInt(WIDTH_COLUMN_INDEX);
        int height = cursor.getInt(HEIGHT_COLUMN_INDEX);

        return new LocalImage(id, data, title, addedDateTimeInSec, modifiedDateTimeInSec, takenDateTimeInMs, size,
                mimeType, width, height, latitude, longitude, bucketId, orientation);
    }

    public PhotoOrientation getOrientation() {
        // The stored code is looked up with ORIENTATION_NORMAL as the default, so a code such as
        // 45, which has no constant, does not resolve to a rotation.
        return PhotoOrientation.findByCode(orientation);
    }

    public static String selectThumbnailPath(ContentResolver contentResolver, CursorTemplate cursorTemplate,
            long originalId) {
        //@formatter:off
        String[] projection = {
                MediaStore.Images.Thumbnails.DATA
        };
        //@formatter:on

        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(contentResolver, originalId,
                MediaStore.Images.Thumbnails.MICRO_KIND, projection);

        // Requests the micro-kind thumbnail for the image with the given id. The projection holds
        // only the thumbnail DATA column, so index 0 in the callback is the thumbnail's file path.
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
        // Orientation is written after the base fields, so the Parcel constructor reads it last,
        // once super(in) has consumed those fields.
        dest.writeInt(this.orientation);
    }

    public static Parcelable.Creator<LocalImage> CREATOR = new Parcelable.Creator<LocalImage>() {

        public LocalImage createFromParcel(Parcel source) {
            return new LocalImage(source);
        }

        public LocalImage[] newArray(int size) {
            return new LocalImage[size];
        }
    };

    protected LocalImage(Parcel in) {
        super(in);
        this.orientation = in.readInt();
    }
}
