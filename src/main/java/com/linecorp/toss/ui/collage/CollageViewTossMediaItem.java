/*
 * Immutable media item built from one share-album file-list entry and exposed through the
 * TossMediaItem API and Parcelable. valueOf for a single entry picks image or video from the file
 * type, builds the download and thumbnail URLs through the current TossConfig and gives video
 * titles a .mp4 extension. valueOf for a list converts one page and numbers the items from a start
 * index. writeToParcel and the Parcel constructor have to move the fields in the same order.
 */
package com.linecorp.toss.ui.collage;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CollageViewTossMediaItem extends TossMediaItem implements Parcelable {

    private final long id;
    private final String accessKey;
    private final String dataUri;
    private final String mimeType;
    private final String title;
    private final boolean image;
    private final boolean video;
    private final long size;
    private final int width;
    private final int height;
    private final boolean originalFile;
    private final String oid;
    private final boolean cdn;
    private final String thumbnailUri;

    /**
     * Stores every field exactly as given and checks none of them.
     */
    public CollageViewTossMediaItem(long id,
                                    String accessKey,
                                    String dataUri,
                                    String mimeType,
                                    String title,
                                    boolean image,
                                    boolean video,
                                    long size,
                                    int width,
                                    int height,
                                    boolean originalFile,
                                    String oid,
                                    boolean cdn,
                                    String thumbnailUri) {

        this.id = id;
        this.accessKey = accessKey;
        this.dataUri = dataUri;
        this.mimeType = mimeType;
        this.title = title;
        this.image = image;
        this.video = video;
        this.size = size;
        this.width = width;
        this.height = height;
        this.originalFile = originalFile;
        this.oid = oid;
        this.cdn = cdn;
        this.thumbnailUri = thumbnailUri;
    }

    /**
     * The caller chooses the id; the list overload passes startIndex plus the entry's position.
     */
    public static CollageViewTossMediaItem valueOf(long id, TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem tossShareAlbumGetFileListItem) {

        String dataUri;
        String thumbnailUri;
        String mimeType;
        boolean image = false;
        boolean video = false;

        final TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();

        // Only a file type equal to "image", ignoring case, is an image; every other value is
        // handled as a video.
        if (tossShareAlbumGetFileListItem.getFileType().equalsIgnoreCase("image")) {
            image = true;

            mimeType = "image/*";
            // Images download from the ORIGINAL-size URL; videos use the video download URL below.
            dataUri = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.ORIGINAL, tossShareAlbumGetFileListItem);

        } else {
            video = true;

            mimeType = "video/*";
            dataUri = tossConfig.getVideoDownloadUrl(tossShareAlbumGetFileListItem);
        }

        String title;
        String fileName = tossShareAlbumGetFileListItem.getFileName();
        if (video) {
            // Keeps the name up to its last dot and appends .mp4, so "clip.mov" becomes
            // "clip.mp4"; a name with no dot, such as "clip", also becomes "clip.mp4".
            title = StringUtils.substringBeforeLast(fileName, ".");
            title += ".mp4";
        } else {
            title = tossShareAlbumGetFileListItem.getFileName();
        }
        long size = tossShareAlbumGetFileListItem.getFileSize();
        int height = tossShareAlbumGetFileListItem.getHeight();
        int width = tossShareAlbumGetFileListItem.getWidth();
        boolean originalFile = tossShareAlbumGetFileListItem.getIsOriginalFile();
        String accessKey = tossShareAlbumGetFileListItem.getAccessKey();
        String oid = tossShareAlbumGetFileListItem.getOid();
        boolean cdn = tossShareAlbumGetFileListItem.getCdn();
        // Every item gets the W352 image URL as its thumbnail, videos included.
        thumbnailUri = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.W352, tossShareAlbumGetFileListItem);

        return new CollageViewTossMediaItem(id, accessKey, dataUri, mimeType, title, image, video,
                size, width, height, originalFile, oid, cdn, thumbnailUri);
    }

    /**
     * Returns null for an empty input or for a page with any null entry, so a failed page is never
     * half-converted.
     */
    public static ArrayList<CollageViewTossMediaItem> valueOf(int startIndex, List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> tossShareAlbumGetFileListItemList) {

        ArrayList<CollageViewTossMediaItem> collageViewTossMediaItemList = new ArrayList<CollageViewTossMediaItem>();

        if (!CollectionUtils.isEmpty(tossShareAlbumGetFileListItemList)) {

            for (TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem tossShareAlbumGetFileListItem : tossShareAlbumGetFileListItemList) {

                if (tossShareAlbumGetFileListItem == null) {
                    // Dropping the whole page makes CollageViewDataManager report a failed load.
                    return null;
                }

                // indexOf returns the first equal entry, so two equal entries would share one id;
                // with startIndex 99 the third entry gets id 101.
                long id = tossShareAlbumGetFileListItemList.indexOf(tossShareAlbumGetFileListItem);
                collageViewTossMediaItemList.add(CollageViewTossMediaItem.valueOf(id + startIndex, tossShareAlbumGetFileListItem));
            }
            return collageViewTossMediaItemList;
        }

        return null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDataUri() {
        return dataUri;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getTakenDateTimeInMs() {
        // No capture time comes from the file list, so this is always 0.
        return 0l;
    }

    @Override
    public boolean isImage() {
        return image;
    }

    @Override
    public boolean isVideo() {
        return video;
    }

    @Override
    public String createTossThumbnailUri() {
        // Returns the W352 URL stored at construction instead of building a new one.
        return thumbnailUri;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public boolean getCdn() {
        return cdn;
    }

    @Override
    public long getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isOriginalFile() {
        return originalFile;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 or 0; this write order must match the read order in the
        // Parcel constructor field for field.
        dest.writeLong(this.id);
        dest.writeString(this.accessKey);
        dest.writeString(this.dataUri);
        dest.writeString(this.mimeType);
        dest.writeString(this.title);
        dest.writeByte(image ? (byte) 1 : (byte) 0);
        dest.writeByte(video ? (byte) 1 : (byte) 0);
        dest.writeLong(this.size);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte(originalFile ? (byte) 1 : (byte) 0);
        dest.writeString(this.oid);
        dest.writeByte(cdn ? (byte) 1 : (byte) 0);
        dest.writeString(this.thumbnailUri);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone would shift every
     * later field.
     */
    private CollageViewTossMediaItem(Parcel in) {
        this.id = in.readLong();
        this.accessKey = in.readString();
        this.dataUri = in.readString();
        this.mimeType = in.readString();
        this.title = in.readString();
        this.image = in.readByte() != 0;
        this.video = in.readByte() != 0;
        this.size = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.originalFile = in.readByte() != 0;
        this.oid = in.readString();
        this.cdn = in.readByte() != 0;
        this.thumbnailUri = in.readString();
    }

    /**
     * Android calls this static CREATOR to rebuild items and arrays of them from a Parcel.
     */
    public static final Creator<CollageViewTossMediaItem> CREATOR = new Creator<CollageViewTossMediaItem>() {
        @Override
        public CollageViewTossMediaItem createFromParcel(Parcel source) {
            return new CollageViewTossMediaItem(source);
        }

        @Override
        public CollageViewTossMediaItem[] newArray(int size) {
            return new CollageViewTossMediaItem[size];
        }
    };
}
