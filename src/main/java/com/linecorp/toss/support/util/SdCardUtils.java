package com.linecorp.toss.support.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SdCardUtils {

    private SdCardUtils() {}

    /**
     * The following method is "thoroughly" device specific
     * @return The full path of the Real ExternalSDcard
     */
    public static File findRealExternalSdCard(Context context) {
        File targetFile = null;
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        // index 0 is emulated external storage and do not want it
        // index 1 is real external sdcard
        if (externalCacheDirs != null && externalCacheDirs.length > 1) {
            File f = externalCacheDirs[1];
            if (f != null) {
                String path = f.getPath();
                String targetPath = StringUtils.substringBefore(path, "/Android/data");
                if (StringUtils.isNotEmpty(targetPath)) {
                    targetFile = new File(targetPath);
                }
            }
        }
        return targetFile;
    }
}
