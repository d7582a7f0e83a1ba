/*
 * Declares the abstract contract for media items: id, title, data path, MIME type, taken time,
 * thumbnail URI and kind checks. getOid and getSize return the empty string and 0 by default, and
 * LocalMediaItem overrides the size.
 */
package com.linecorp.toss.core.localmedia;

import android.os.Parcelable;

import com.linecorp.toss.support.ObjectSupport;

import org.apache.commons.lang3.StringUtils;

public abstract class TossMediaItem extends ObjectSupport implements Parcelable {

	public abstract long getId();

    public abstract String getTitle();

    public abstract String getDataUri();

    public abstract String getMimeType();

    public abstract long getTakenDateTimeInMs();

    public abstract String createTossThumbnailUri();

    public abstract boolean isImage();

    public abstract boolean isVideo();
    
    public String getOid() {
    	return StringUtils.EMPTY;
    }
    
    public long getSize() {
    	return 0L;
    }
    
}
