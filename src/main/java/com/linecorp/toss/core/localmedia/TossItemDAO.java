/*
 * Reads and deletes both images and videos in the platform media store. Each read builds one image
 * cursor and one video cursor, both ordered by taken date, newest first. The two are either merged
 * into one cursor or mapped into LocalImage and LocalVideo objects collected into one list, which
 * can be re-sorted by a checked timestamp. Deletion resolves each item to its content URI by type
 * and removes items one at a time or in batches of provider operations.
 */
package com.linecorp.toss.core.localmedia;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorDaoSupport;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TossItemDAO extends CursorDaoSupport {

	private static final String LOG_TAG = TossItemDAO.class.getSimpleName();
	
    public TossItemDAO(Context context) {
        super(context);
    }
    
    public Cursor createAllItemCursor() {
    	final Cursor imageCursor = createImageCursor();
        final Cursor videoCursor = createVideoCursor();
        // MergeCursor returns all image rows before any video row. The two projections differ in
        // length and column meaning, so a reader must know which part it is in before using column
        // indexes.
        return new MergeCursor(new Cursor[] { imageCursor, videoCursor });
    }
    
    public void delete(LocalMediaItem item) {
    	contentResolver.delete(findUri(item), null, null);
    }

    public void delete(List<LocalMediaItem> items) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        try {
        	for (LocalMediaItem each : items) {
	        	ContentProviderOperation op = ContentProviderOperation.newDelete(findUri(each)).build();
	        	ops.add(op);
	    
	            // When needTransaction returns true, the pending operations are applied and the
	            // list is cleared, so each batch is sent only once. Whatever remains after the
	            // loop is sent as a final batch.
	            if (needTransaction(ops)) {
	            	contentResolver.applyBatch(MediaStore.AUTHORITY, ops);

	            	ops.clear();
	            }
		}
            	
              if (CollectionUtils.isNotEmpty(ops)) {
                contentResolver.applyBatch(MediaStore.AUTHORITY, ops);
            }

        }
        catch (Exception e) {
        	// A failure stops processing of the remaining items, and batches that were already
        	// applied are not undone.
        	TossLog.e(LOG_TAG, "MEDIA STORE BULK DELETE ERROR", e);
        }
    }
    
    private Uri findUri(LocalMediaItem item) {
    	final boolean isImage = item.isImage();
    	return isImage ? ContentUris.withAppendedId(LocalImage.EXTERNAL_CONTENT_URI, item.getId()) : ContentUris.withAppendedId(LocalVideo.EXTERNAL_CONTENT_URI, item.getId());
    }

    private Cursor createImageCursor() {
        //@formatter:off
        Uri imageUri = LocalImage.EXTERNAL_CONTENT_URI;
        String[] imageProjection = LocalImage.PROJECTION;
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        //@formatter:on

        return MediaStore.Images.Media.query(contentResolver, imageUri, imageProjection, null, sortOrder);
    }

    private Cursor createVideoCursor() {
        //@formatter:off
    	Uri videoUri = LocalVideo.EXTERNAL_CONTENT_URI;
        String[] videoProjection = LocalVideo.PROJECTION;
        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        //@formatter:on

        return contentResolver.query(videoUri, videoProjection, null, null, sortOrder);
    }

    public List<LocalMediaItem> selectAllTossItems(boolean sort) {

        List<LocalMediaItem> result = new ArrayList<LocalMediaItem>();

        Cursor imageCursor = createImageCursor();
        List<LocalImage> images = getCursorTemplate().findForList(imageCursor, new CursorCallback<LocalImage>() {

            @Override
            public LocalImage createObjectFrom(Cursor cursor) {
                return LocalImage.valueOf(cursor);
            }
        });
        // Images are added before videos, so without sorting the list is two blocks, each in its
        // query's newest-first taken-date order.
        result.addAll(images);

        Cursor videoCursor = createVideoCursor();
        List<LocalVideo> videos = getCursorTemplate().findForList(videoCursor, new CursorCallback<LocalVideo>() {

            @Override
            public LocalVideo createObjectFrom(Cursor cursor) {
                return LocalVideo.valueOf(cursor);
            }
        });
        result.addAll(videos);
        
        if (sort) {
        	sort(result);
        }

        return result;
    }
    
    //
    // taken time may be missing, so the modified time is used instead;
    // both are validated against the current time
    //
    private void sort(List<LocalMediaItem> items) {
    	
    	// The current time is captured once, so every comparison checks against the same instant
    	// and the comparator stays consistent.
    	Date now = Calendar.getInstance().getTime();
    	final long nowTimeInMs = now.getTime();
    	
    	Collections.sort(items, new Comparator<LocalMediaItem>() {

			@Override
			public int compare(LocalMediaItem lhs, LocalMediaItem rhs) {
				
				Long rhsTime = rhs.findValidTakenTime(nowTimeInMs);
				Long lhsTime = lhs.findValidTakenTime(nowTimeInMs);
				
			    // Comparing rhs to lhs sorts newest first, and items whose valid time is 0 end up
			    // last. Example: times 500, 0 and 900 sort as 900, 500, 0.
			    return rhsTime.compareTo(lhsTime);
			}
    	});
    }
}
