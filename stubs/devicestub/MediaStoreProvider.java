/*
 * Stands in for the device's media store provider (authority "media", android.provider.MediaStore):
 * the image and video rows, thumbnails and deletes the app reads, built from the real image and
 * video files of a folder.
 */
package devicestub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps one row per image or video file in an in-memory SQLite table, read from the file itself:
 * date taken and GPS from the EXIF, size from the file, dimensions from the decoded bounds (images)
 * or the metadata retriever (videos). Tests and the start hand it a folder with
 * {@link #scanFolder(File)}; a media scan of a single file goes through {@link #scanFile(String)}.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA_TYPE_IMAGE = FileColumns.MEDIA_TYPE_IMAGE;
    private static final int MEDIA_TYPE_VIDEO = FileColumns.MEDIA_TYPE_VIDEO;

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the image and video tables are matched, and the volume segment is a wildcard.
        // Audio, the files table and the thumbnail tables, which the device's media store also
        // serves, fail with IllegalArgumentException in query.
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        URI_MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory, so every row is lost when the process ends; the device's
        // media store keeps its rows across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files ("
                + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FileColumns.MEDIA_TYPE + " INTEGER, "
                + ImageColumns.DATA + " TEXT UNIQUE, "
                + ImageColumns.TITLE + " TEXT, "
                + ImageColumns.DISPLAY_NAME + " TEXT, "
                + ImageColumns.DATE_ADDED + " INTEGER, "
                + ImageColumns.DATE_MODIFIED + " INTEGER, "
                + ImageColumns.DATE_TAKEN + " INTEGER, "
                + ImageColumns.SIZE + " INTEGER, "
                + ImageColumns.MIME_TYPE + " TEXT, "
                + ImageColumns.WIDTH + " INTEGER, "
                + ImageColumns.HEIGHT + " INTEGER, "
                + ImageColumns.LATITUDE + " DOUBLE, "
                + ImageColumns.LONGITUDE + " DOUBLE, "
                + ImageColumns.BUCKET_ID + " INTEGER, "
                + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                + ImageColumns.ORIENTATION + " INTEGER, "
                + VideoColumns.DURATION + " INTEGER, "
                + VideoColumns.RESOLUTION + " TEXT)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE " + FileColumns.MEDIA_TYPE + " = "
                + MEDIA_TYPE_IMAGE);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE " + FileColumns.MEDIA_TYPE + " = "
                + MEDIA_TYPE_VIDEO);
        return true;
    }

    /**
     * Indexes every image and video file under the folder, sub folders included.
     */
    public void scanFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // A folder holding a .nomedia file is indexed like any other here, while the device's
        // media scanner leaves such folders out.
        for (File each : files) {
            if (each.isDirectory()) {
                scanFolder(each);
            } else {
                scanFile(each.getAbsolutePath());
            }
        }
    }

    /**
     * Indexes one file as the media scanner does: a new row, or the row of that path brought up to
     * date. Returns the row's uri, or null for a missing file or one that is no image or video.
     */
    public Uri scanFile(String path) {
        File file = new File(path);
        String mimeType = mimeTypeOf(file.getName());
        if (!file.isFile() || mimeType == null) {
            return null;
        }
        boolean image = mimeType.startsWith("image/");

        ContentValues values = new ContentValues();
        values.put(FileColumns.MEDIA_TYPE, image ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO);
        values.put(ImageColumns.DATA, file.getAbsolutePath());
        values.put(ImageColumns.DISPLAY_NAME, file.getName());
        String name = file.getName();
        values.put(ImageColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(ImageColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        values.put(ImageColumns.SIZE, file.length());
        values.put(ImageColumns.MIME_TYPE, mimeType);
        File parent = file.getAbsoluteFile().getParentFile();
        values.put(ImageColumns.BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        if (image) {
            readImage(file, values);
        } else {
            readVideo(file, values);
        }

        long id;
        Cursor cursor = db.query("files", new String[] { ImageColumns._ID }, ImageColumns.DATA + " = ?",
                new String[] { file.getAbsolutePath() }, null, null, null);
        try {
            id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
        if (id == -1) {
            id = db.insert("files", null, values);
        } else {
            values.remove(ImageColumns.DATE_ADDED);
            db.update("files", values, ImageColumns._ID + " = ?", new String[] { String.valueOf(id) });
        }

        Uri uri = ContentUris.withAppendedId(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /**
     * Only these extensions are indexed; the device's scanner also recognises other image and
     * video types, which return null here and get no row.
     */
    private static String mimeTypeOf(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return "image/jpeg";
        } else if (extension.equals("png") || extension.equals("gif") || extension.equals("bmp")
                || extension.equals("webp")) {
            return "image/" + extension;
        } else if (extension.equals("mp4")) {
            return "video/mp4";
        } else if (extension.equals("3gp")) {
            return "video/3gpp";
        }
        return null;
    }

    private static void readImage(File file, ContentValues values) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        values.put(ImageColumns.WIDTH, bounds.outWidth);
        values.put(ImageColumns.HEIGHT, bounds.outHeight);

        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
            }

            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            String offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
            if (dateTime == null) {
                dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME);
            }
            if (dateTime != null) {
                values.put(ImageColumns.DATE_TAKEN, parseExifDateTime(dateTime, offset));
            }

            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put(ImageColumns.LATITUDE, latLong[0]);
                values.put(ImageColumns.LONGITUDE, latLong[1]);
            }
        } catch (IOException e) {
            // no readable EXIF: the row has no date taken and no location
        } catch (ParseException e) {
            // a date the camera wrote wrongly counts as none
        }
        values.put(ImageColumns.ORIENTATION, orientation);
    }

    /**
     * EXIF keeps the local time of the camera; without a written offset it is read in this
     * device's time zone.
     */
    private static long parseExifDateTime(String dateTime, String offset) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(offset != null ? TimeZone.getTimeZone("GMT" + offset) : TimeZone.getDefault());
        return format.parse(dateTime).getTime();
    }

    private static void readVideo(File file, ContentValues values) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            values.put(VideoColumns.DURATION, duration != null ? Long.parseLong(duration) : 0L);
            if (width != null && height != null) {
                values.put(VideoColumns.WIDTH, Integer.parseInt(width));
                values.put(VideoColumns.HEIGHT, Integer.parseInt(height));
                values.put(VideoColumns.RESOLUTION, width + "x" + height);
            }
            if (date != null) {
                // e.g. "20150301T100000.000Z"
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                values.put(VideoColumns.DATE_TAKEN, format.parse(date).getTime());
            }
        } catch (RuntimeException e) {
            // an unreadable video keeps its row without duration and dimensions
        } catch (ParseException e) {
            // no usable recording date
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The volume in the uri is ignored: "internal" and "external" read the same rows, while
        // the device's media store keeps a separate table for each volume.
        String table = match == IMAGES || match == IMAGE_ID ? "images" : "video";
        if (match == IMAGE_ID || match == VIDEO_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, ImageColumns._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case IMAGES:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/image";
            case VIDEOS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/video";
            case IMAGE_ID:
            case VIDEO_ID:
                return stringOf(uri, ImageColumns.MIME_TYPE);
            default:
                return null;
        }
    }

    /**
     * Deletes the rows and their files, as the device does.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[] { ImageColumns._ID, ImageColumns.DATA }, selection, selectionArgs,
                null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                count += db.delete("files", ImageColumns._ID + " = ?", new String[] { cursor.getString(0) });
                new File(cursor.getString(1)).delete();
            }
        } finally {
            cursor.close();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Serves the thumbnail that MediaStore's getThumbnail asks for through ContentResolver's
     * loadThumbnail: the item's picture scaled down to about the size it passes.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        int match = URI_MATCHER.match(uri);
        Point size = opts != null ? (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE) : null;
        if ((match != IMAGE_ID && match != VIDEO_ID) || size == null) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        String path = stringOf(uri, ImageColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No media row for " + uri);
        }

        Bitmap picture = match == IMAGE_ID ? decodeSampled(path, size) : videoFrame(path);
        if (picture == null) {
            throw new FileNotFoundException("No picture in " + path);
        }
        float scale = Math.min(1f, Math.max((float) size.x / picture.getWidth(), (float) size.y / picture.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);

        // The file is unlinked once open: the descriptor keeps it readable and nothing is left behind.
        File file = null;
        try {
            // A new thumbnail is made on every request; nothing is kept for the next call.
            file = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write the thumbnail of " + uri + ": " + e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static Bitmap decodeSampled(String path, Point size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size.x && options.outHeight / (sample * 2) >= size.y) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    private String stringOf(Uri uri, String column) {
        Cursor cursor = query(uri, new String[] { column }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The app adds media only through media scans ({@link #scanFile(String)}).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The device's media store accepts inserts of new image and video rows; this stub rejects
        // them.
        throw new UnsupportedOperationException("insert is not supported by the media store stand-in: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The device's media store lets apps update row columns such as the title; this stub
        // rejects any update.
        throw new UnsupportedOperationException("update is not supported by the media store stand-in: " + uri);
    }
}
