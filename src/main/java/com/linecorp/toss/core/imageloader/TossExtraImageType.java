/*
 * Marks an image load as local or server; ExtendBaseImageDownloader adds its session cookie only
 * for SERVER.
 */
package com.linecorp.toss.core.imageloader;

public enum TossExtraImageType {
    LOCAL,
    SERVER
}
