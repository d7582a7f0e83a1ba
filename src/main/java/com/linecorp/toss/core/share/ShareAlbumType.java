/*
 * Two album kinds, each carrying the lowercase string that getType returns for it.
 */
package com.linecorp.toss.core.share;

public enum ShareAlbumType {
    SHARE_ALBUM("share_album"),
    SHARED_ALBUM("shared_album");

    private String type;

    ShareAlbumType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
