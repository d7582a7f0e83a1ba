/*
 * Converts density-independent pixels to pixels using the given metrics; at density 2.0, 16 dip
 * gives 32.
 */
package com.linecorp.toss.support.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimensionUtils {

    private DimensionUtils() { }

    public static float dipToPixel(DisplayMetrics displayMetrics, float sizeDip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDip, displayMetrics);
    }
}
