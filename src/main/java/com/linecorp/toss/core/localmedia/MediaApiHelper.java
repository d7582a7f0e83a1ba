/*
 * Checks once, when the class loads, by reflection on MediaStore.MediaColumns, whether the running
 * platform declares the WIDTH column constant. LocalImage reads the resulting flag to choose its
 * projection.
 */
package com.linecorp.toss.core.localmedia;

import android.provider.MediaStore;

public class MediaApiHelper {

    public static final boolean HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT = hasField(MediaStore.MediaColumns.class, "WIDTH");

    private MediaApiHelper() {
    }

    private static boolean hasField(Class<?> targetClass, String fieldName) {
        boolean ret = false;
        try {
            targetClass.getDeclaredField(fieldName);
            ret = true;
        }
        catch (NoSuchFieldException e) {
        	// field absent on this platform version
        }

        return ret;
    }
}
