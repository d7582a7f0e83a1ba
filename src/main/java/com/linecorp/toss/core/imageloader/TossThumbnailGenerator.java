/*
 * Produces thumbnail bitmaps for media items identified by MediaStore id. It tries the media
 * store's mini thumbnail first, and for images falls back to decoding the file itself. Image
 * results are then rotated according to the file's EXIF orientation.
 */
package com.linecorp.toss.core.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.PhotoUtils;

public class TossThumbnailGenerator {
    private static final String LOG_TAG = TossThumbnailGenerator.class.getSimpleName();

    private final ContentResolver contentResolver;

    private final int screenWidth;

    public TossThumbnailGenerator(Context context) {
        contentResolver = context.getContentResolver();
        // Read once at construction; the fallback image width depends on it.
        screenWidth = PhotoUtils.getScreenWidth(context);
    }

    public Bitmap createImageThumbnail(long id, String photoPath) {
        // Returns null when the media store has no mini thumbnail for this id.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (thumbnail != null) {
            TossLog.d(LOG_TAG, "get image from media store thumbnail : " + photoPath);
            PhotoUtils.RotationAndFlipHorizontal exifInfo = PhotoUtils.defineExifOrientation(photoPath);
            // Media store thumbnails are also rotated according to the original file's EXIF data.
            return PhotoUtils.rotate(exifInfo, thumbnail);
        } else {
            TossLog.d(LOG_TAG, "create thumbnail : " + photoPath);
            // Decodes the file at half the screen width; for example, a 1080-pixel screen gives
            // 540.
            int newImageWidth = screenWidth / 2;
            thumbnail = PhotoUtils.sampleAndScale(photoPath, newImageWidth, false);
            PhotoUtils.RotationAndFlipHorizontal exifInfo = PhotoUtils.defineExifOrientation(photoPath);
            return PhotoUtils.rotate(exifInfo, thumbnail);
        }
    }

    public Bitmap createVideoThumbnail(long id) {
        // There is no fallback for video, so this may return null.
        Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        return thumbnail;
    }
}
