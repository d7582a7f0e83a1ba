/*
 * Finds thumbnails for media items. It first checks Universal Image Loader's memory cache, then
 * its disk cache, under the item's thumbnail URI. On a miss it generates the thumbnail through a
 * shared TossThumbnailGenerator. The generator is created when the class loads, so
 * TossApplication's instance must exist before first use.
 */
package com.linecorp.toss.core.imageloader;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.PhotoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

public class TossThumbnailUtils {
    private static TossThumbnailGenerator tossThumbnailGenerator = new TossThumbnailGenerator(TossApplication.getInstance().getApplicationContext());

    private TossThumbnailUtils() {
    }

    /**
     * On a cache miss, only LocalMediaItem instances are generated; any other item returns null.
     */
    public static Bitmap findThumbnail(TossMediaItem item) {
        Bitmap bitmap = findFromCache(item);
        if (bitmap != null) {
            return bitmap;
        }

        if (item instanceof LocalMediaItem) {
            long id = item.getId();
            if (item.isImage()) {
                return tossThumbnailGenerator.createImageThumbnail(id, item.getDataUri());
            }

            if (item.isVideo()) {
                return tossThumbnailGenerator.createVideoThumbnail(id);
            }
        }

        return null;
    }

    /**
     * A cached bitmap is returned as stored, without resizing. Only a newly generated bitmap is
     * scaled and center-cropped to width x height by ThumbnailUtils.extractThumbnail.
     */
    public static Bitmap findThumbnail(LocalMediaItem item, int width, int height) {
        Bitmap bitmap = findFromCache(item);
        if (bitmap != null) {
            return bitmap;
        }

        long id = item.getId();
        if (item.isImage()) {
            bitmap = tossThumbnailGenerator.createImageThumbnail(id, item.getDataUri());
        } else if (item.isVideo()) {
            bitmap = tossThumbnailGenerator.createVideoThumbnail(id);
        }

        if (bitmap != null) {
            return ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }

        return null;
    }

    // memory cache first, then disk cache
    private static Bitmap findFromCache(TossMediaItem tossMediaItem) {
        Bitmap bitmap = null;

        // A null item yields null.
        if (tossMediaItem != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            String tossUri = tossMediaItem.createTossThumbnailUri();

            List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(tossUri, imageLoader.getMemoryCache());
            if (CollectionUtils.isNotEmpty(bitmaps)) {
                // The memory cache can hold several sizes for one URI; the first entry in the list
                // is used.
                bitmap = bitmaps.get(0);
            } else {
                File cacheFromDisk = DiskCacheUtils.findInCache(tossUri, imageLoader.getDiskCache());
                if (cacheFromDisk != null) {
                    // On a disk hit, the cached file is decoded into a bitmap.
                    bitmap = PhotoUtils.fileToBitmap(cacheFromDisk);
                }
            }
        }
        return bitmap;
    }
}
