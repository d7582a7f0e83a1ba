package com.nhn.android.neoid.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Images of the in-app browser's bottom bar, kept in code as hex strings so the SDK needs no
 * resources, and the size helpers used to lay the bar out.
 */
public class NeoIdImage {

    /**
     * Bottom bar background: a 4x4 plain light grey (#F2F2F2) PNG, stretched over the bar.
     */
    public static final String drawableByteStrBottomBackGroundImg =
            "89504E470D0A1A0A0000000D4948445200000004000000040802000000269309290000000F4944415478DA63F8"
            + "84041888E300009C302D61D2F3675B0000000049454E44AE426082";

    /**
     * Close button: a 16x16 plain dark grey (#666666) PNG placeholder.
     */
    public static final String drawableByteStrCloseBtnImg =
            "89504E470D0A1A0A0000000D494844520000001000000010080200000090916836000000144944415478DA63"
            + "482311308C6A18D5307C350000AE7C3210EC78A8AF0000000049454E44AE426082";

    private NeoIdImage() {
    }

    /**
     * Two hex digits (either case) per byte, e.g. "89504E47" gives {0x89, 0x50, 0x4E, 0x47}.
     */
    public static byte[] hexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * dp to pixels for the device's screen density.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Width of the activity's display in pixels.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
