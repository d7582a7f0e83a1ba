/*
 * Decides whether a chosen media set can be shared given a per-file size limit, with file size
 * read from each item's data path on local storage.
 */
package com.linecorp.toss.support.util;

import com.linecorp.toss.core.localmedia.TossMediaItem;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VideoFileUtils {

    private VideoFileUtils() {
    }

    /**
     * Returns false only when at least one video is at or above capacity and the list has no
     * images and no smaller videos. For example, a single 60 MB video with a 50 MB limit gives
     * false, but adding one image gives true. An empty list gives true.
     */
    public static boolean isShareAvailableCapacity(List<TossMediaItem> itemList, long capacity) {
        boolean isIncludeMaxSizeVideoFile = false;
        boolean isIncludeNormalSizeVideoFile = false;
        boolean isIncludeImageFile = false;

        for (TossMediaItem each : itemList) {
            if (each.isVideo()) {
                if (getFileSize(each) >= capacity) {
                    isIncludeMaxSizeVideoFile = true;
                } else {
                    isIncludeNormalSizeVideoFile = true;
                }
            } else {
                isIncludeImageFile = true;
            }
        }

        return !(isIncludeMaxSizeVideoFile && !isIncludeImageFile && !isIncludeNormalSizeVideoFile);
    }

    /**
     * Treats the data URI as a plain file path. The result is 0 when the path is empty or no file
     * exists there.
     */
    public static long getFileSize(TossMediaItem item) {
        long fileSize = 0;

        if (!StringUtils.isEmpty(item.getDataUri())) {
            File selectedItemFile = new File(item.getDataUri());
            if (selectedItemFile.exists()) {
                fileSize = selectedItemFile.length();
            }
        }

        return fileSize;
    }

}
