package com.linecorp.toss.core.imageloader;

import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public enum ExtendScheme {

    IMAGE_THUMB("imagethumb"),
    VIDEO_THUMB("videothumb"),
    UNKNOWN("unknown");

    private final String scheme;
    private final String uriPrefix;

    ExtendScheme(String scheme) {
        this.scheme = scheme;
        // Prefixes are lowercase, and belongsTo lowercases the URI, so matching ignores case.
        this.uriPrefix = scheme + "://";
    }

    public static ExtendScheme ofUri(String uri) {
        if (uri != null) {
            for (ExtendScheme s : values()) {
                if (s.belongsTo(uri)) {
                    return s;
                }
            }
        }
        return UNKNOWN;
    }

    public static ExtendScheme findExtendScheme(String mimeType, String path) {
        String mimeTypeToDecide = findMimeType(mimeType, path);
        if (StringUtils.isEmpty(mimeTypeToDecide)) {
            return UNKNOWN;
        }

        if (mimeTypeToDecide.startsWith("image/")) {
            return IMAGE_THUMB;
        }

        if (mimeTypeToDecide.startsWith("video/")) {
            return VIDEO_THUMB;
        }

        return UNKNOWN;
    }

    // falls back to the file extension when no mime type is given
    private static String findMimeType(String mimeType, String path) {
        // Runs when mimeType is null or empty.
        if (!StringUtils.isNotEmpty(mimeType)) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);

            // Null for an unrecognised extension, which findExtendScheme turns into UNKNOWN.
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUriPrefix() {
        return uriPrefix;
    }

    public String wrap(long id, String str) {
        return uriPrefix + id + "/" + str;
    }

    public long getId(String idWithPath) {
        // NumberUtils.toLong returns 0 for a non-numeric id, so "abc/x" gives 0.
        return NumberUtils.toLong(StringUtils.substringBefore(idWithPath, "/"));
    }

    public String getPath(String idWithPath) {
        // Returns "" when the text has no "/".
        return StringUtils.substringAfter(idWithPath, "/");
    }

    public String crop(String uri) {
        if (!belongsTo(uri)) {
            throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
        }
        // Only the prefix check ignores case; the rest of the URI keeps its original case.
        return uri.substring(uriPrefix.length());
    }

    private boolean belongsTo(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
    }
}
