package com.linecorp.toss.testsupport;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import devicestub.MediaStoreProvider;

/**
 * The device's media scanner: a scanned file goes into the registered media store stand-in and the
 * caller hears back with its uri (Robolectric's own shadow only records the paths).
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        MediaStoreProvider mediaStore = (MediaStoreProvider) ShadowContentResolver
                .getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            Uri uri = mediaStore != null ? mediaStore.scanFile(path) : null;
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
