/*
 * Holds the immutable metadata that images and videos from the media store share, and adds
 * behavior used by both kinds: a map clustering position, file name extraction, a fallback
 * timestamp for sorting, and thumbnail URI building. Subclasses call the field constructor from
 * their cursor factories and chain the Parcel constructor, writing their own fields after the ones
 * written here.
 */
package com.linecorp.toss.core.localmedia;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.linecorp.toss.core.imageloader.ExtendScheme;

import org.apache.commons.lang3.StringUtils;

public abstract class LocalMediaItem extends TossMediaItem implements ClusterItem, Parcelable {

    private final long id;
    private final String data;
    private final String title;
    /**
     * Added and modified times are in seconds, while taken time is in milliseconds.
     * findValidTakenTime multiplies the modified time by 1000 before comparing it.
     */
    private final long addedDateTimeInSec;
    private final long modifiedDateTimeInSec;
    private final long takenDateTimeInMs;
    private final long size;
    
    private final String mimeType;
    private final int width;
    private final int height;

    private final double latitude;
    private final double longitude;
    
    private final int bucketId;

    protected LocalMediaItem(long id, String data, String title, long addedDateTimeInSec, long modifiedDateTimeInSec,
            long takenDateTimeInMs, long size, String mimeType, int width, int height, double latitude,
            double longitude, int bucketId) {

        this.id = id;
        this.data = data;
        this.title = title;
        this.addedDateTimeInSec = addedDateTimeInSec;
        this.modifiedDateTimeInSec = modifiedDateTimeInSec;
        this.takenDateTimeInMs = takenDateTimeInMs;
        this.size = size;
        
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        
        this.latitude = latitude;
        this.longitude = longitude;
        
        this.bucketId = bucketId;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public long getAddedDateTimeInSec() {
        return this.addedDateTimeInSec;
    }

    public long getModifiedDateTimeInSec() {
        return this.modifiedDateTimeInSec;
    }

    @Override
    public long getTakenDateTimeInMs() {
        return this.takenDateTimeInMs;
    }
    
    @Override
    public long getSize() {
    	return this.size;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDataUri() {
        return data;
    }
    
    /**
     * For data "/sdcard/DCIM/a.b.jpg", the true branch gives "a.b.jpg" and the false branch strips
     * only the last extension, giving "a.b". A path with no slash yields the empty string either
     * way.
     */
    public String getFileName(boolean includeExtension) {
    	//@formatter:off  
    	return includeExtension ? 
    			StringUtils.isNotEmpty(this.data) ? StringUtils.substringAfterLast(this.data, "/") : StringUtils.EMPTY : 
    			StringUtils.substringBeforeLast(StringUtils.substringAfterLast(this.data, "/"), ".");  
    	//@formatter:on
    }
    
    @Override
    public String getMimeType() {
    	return this.mimeType;
    }
    
    public int getWidth() {
    	return this.width;
    }
    
    public int getHeight() {
    	return this.height;
    }
    
    public double getLatitude() {
		return latitude;
	}
    
    public double getLongitude() {
		return longitude;
	}
    
    public int getBucketId() {
		return bucketId;
	}
    
    @Override
	public LatLng getPosition() {
		// Builds a new LatLng on each call from the stored coordinates, so no instance is shared
		// with the clustering code.
		return new LatLng(this.latitude, this.longitude);
	}
    
    /**
     * Prefers the taken time, falls back to the modified time converted to milliseconds, and
     * returns 0 when neither passes the check. Example with now = 1,500,000,000,000: a taken time
     * of 0 fails, and a modified time of 1,400,000,000 s becomes 1,400,000,000,000 ms and is
     * returned. A modified time after now would also fail, giving 0.
     */
    public long findValidTakenTime(long nowTimeInMs) {
    	long validTimeInMs =  this.takenDateTimeInMs;
    	
    	if (isUnValidTime(validTimeInMs, nowTimeInMs)) {
    		validTimeInMs = this.modifiedDateTimeInSec * 1000L;	
    	}
    	
    	if (isUnValidTime(validTimeInMs, nowTimeInMs)) {
    		validTimeInMs = 0L;
    	}

    	return validTimeInMs;
    }
    
    private boolean isUnValidTime(long targetInMs, long nowTimeInMs) {
    	// A time is rejected when it is not positive or is later than the supplied current time.
    	return targetInMs <= 0 || nowTimeInMs < targetInMs;
    }
    
    public String createTossThumbnailUri() {
        // The scheme is chosen from the MIME type and the data path, and then wraps the id and
        // path into the returned string.
        ExtendScheme scheme = ExtendScheme.findExtendScheme(this.getMimeType(), this.getDataUri());
        return scheme.wrap(this.getId(), this.getDataUri());
    }
    
    public boolean isImage() {
    	// These type checks drive TossItemDAO.findUri, which sends every item that is not a
    	// LocalImage to the video content URI.
    	return this instanceof LocalImage;
    }
    
    public boolean isVideo() {
    	return this instanceof LocalVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's reads one for one, and subclasses write
        // their own fields after these.
        dest.writeLong(this.id);
        dest.writeString(this.data);
        dest.writeString(this.title);
        dest.writeLong(this.addedDateTimeInSec);
        dest.writeLong(this.modifiedDateTimeInSec);
        dest.writeLong(this.takenDateTimeInMs);
        dest.writeLong(this.size);
        
        dest.writeString(this.mimeType);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        
        dest.writeInt(this.bucketId);
    }

    protected LocalMediaItem(Parcel in) {
        this.id = in.readLong();
        this.data = in.readString();
        this.title = in.readString();
        this.addedDateTimeInSec = in.readLong();
        this.modifiedDateTimeInSec = in.readLong();
        this.takenDateTimeInMs = in.readLong();
        this.size = in.readLong();
        
        this.mimeType = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        
        this.bucketId = in.readInt();
    }

}
