/*
 * Extends the Universal Image Loader downloader. Every HTTP request gets a User-Agent header, and
 * server images also get a session cookie. URIs in the custom thumbnail schemes are answered by
 * generating a MediaStore thumbnail and re-encoding it as JPEG.
 */
package com.linecorp.toss.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.toss.support.util.PhotoUtils;
import com.linecorp.toss.support.util.TossUserAgentUtils;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtendBaseImageDownloader extends BaseImageDownloader {

    /**
     * JPEG quality used when turning generated thumbnails into streams.
     */
    private static final int QUALITY = 100;

    private final TossThumbnailGenerator tossThumbnailGenerator;

    public ExtendBaseImageDownloader(Context context) {
        super(context);

        tossThumbnailGenerator = new TossThumbnailGenerator(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        // Headers are added after the base class has created the connection and before any request
        // data is sent.
        HttpURLConnection connection = super.createConnection(url, extra);

        addUserAgent(connection);
        addCookieIfNeed(connection, extra);

        return connection;
    }

    private void addUserAgent(HttpURLConnection connection) {
        connection.addRequestProperty("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
    }

    private void addCookieIfNeed(HttpURLConnection connection, Object extra) {
        // Only loads whose extra object is TossExtraImageType.SERVER get the cookie; LOCAL, null
        // or any other extra gets none.
        if (extra != null && extra instanceof TossExtraImageType) {
            TossExtraImageType imageType = (TossExtraImageType) extra;
            if (TossExtraImageType.SERVER == imageType) {

                // The cookie is sent only when the token state is OK and the token is non-empty.
                if (NeoIdSdkManager.getState() == NeoIdTokenState.OK && StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
                    connection.addRequestProperty("Cookie", "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"");
                }

            }
        }
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        ExtendScheme extendScheme = ExtendScheme.ofUri(imageUri);

        String idWithPath = extendScheme.crop(imageUri);

        long id = extendScheme.getId(idWithPath);
        String filePath = extendScheme.getPath(idWithPath);

        InputStream stream = null;
        // Image thumbnails also need the file path to apply EXIF rotation; video thumbnails need
        // only the MediaStore id.
        if (ExtendScheme.IMAGE_THUMB == extendScheme) {
            Bitmap imageThumbnail = tossThumbnailGenerator.createImageThumbnail(id, filePath);
            stream = bitmapToStream(imageThumbnail);
        } else if (ExtendScheme.VIDEO_THUMB == extendScheme) {
            Bitmap videoThumbnail = tossThumbnailGenerator.createVideoThumbnail(id);
            stream = bitmapToStream(videoThumbnail);
        } else if (ExtendScheme.UNKNOWN == extendScheme) {
            // do nothing.
        } else {
            stream = super.getStreamFromOtherSource(imageUri, extra);
        }

        return stream;
    }

    private InputStream bitmapToStream(Bitmap bitmap) {
        byte[] blob = PhotoUtils.convertToJpegBlob(bitmap, QUALITY);
        // Returns null rather than an empty stream when encoding produces no bytes.
        return ArrayUtils.isEmpty(blob) ? null : new ByteArrayInputStream(blob);
    }
}
