/*
 * Queries the platform image store and turns each returned row into a LocalImage, using the cursor
 * template inherited from CursorDaoSupport. Callers either pass their own SQL selection and sort
 * order, or use the preset that keeps only geotagged images.
 */
package com.linecorp.toss.core.localmedia;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.linecorp.toss.support.cursor.CursorCallback;
import com.linecorp.toss.support.cursor.CursorDaoSupport;

import java.util.List;

public class ImageMediaDAO extends CursorDaoSupport {

    public ImageMediaDAO(Context context) {
        super(context);
    }

    public List<LocalImage> selectImageMedias(String selection, String sortOrder) {
        Uri uri = LocalImage.EXTERNAL_CONTENT_URI;
        String[] projection = LocalImage.PROJECTION;
        Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, projection, selection, sortOrder);

        return getCursorTemplate().findForList(cursor, new CursorCallback<LocalImage>() {

            @Override
            public LocalImage createObjectFrom(Cursor cursor) {
                return LocalImage.valueOf(cursor);
            }
        });
    }

    public List<LocalImage> selectHasLocationImageMedias() {
        // In SQL, NULL <> 0 is not true, so rows with missing coordinates are dropped along with
        // rows where either coordinate is exactly 0. The null sort order leaves row order to the
        // provider.
        String selection = MediaStore.Images.ImageColumns.LATITUDE + " <> 0 AND "
                + MediaStore.Images.ImageColumns.LONGITUDE + " <> 0";
        return selectImageMedias(selection, null);
    }
}
