/*
 * Prepares local media for upload and hands the resulting file to an UploadCallback. Images are
 * decoded at a reduced size, written as JPEG to a temporary file in the app's cache directory,
 * given the source's EXIF data and passed on; videos are passed on as their original file.
 * Temporary files are deleted in a finally block once the callback returns, so the callback must
 * finish with the file before it returns. Any failure, or a null callback, yields null instead of
 * an exception.
 */
package com.linecorp.toss.core.delivery;

import android.content.Context;
import android.graphics.Bitmap;

import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.ExifUtils;
import com.linecorp.toss.support.util.PhotoUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class UploadTemplate {

	private static final String LOG_TAG = UploadTemplate.class.getSimpleName();
	
	private static final int QUALITY = 90;

	private static final int MAX_RESOLUTION = 1280;

	private static final int PROFILE_MAX_RESOLUTION = 400;
	
	public static final int SUCCESS = 1;

    public static final int CANCEL = 2;

    public static final int ERROR = 3;

	private final Context applicationContext;

	private final File internalCacheDirectory;

	public UploadTemplate(Context applicationContext) {
		// Keeps only the application context, so the template does not hold on to a caller's
		// Activity.
		this.applicationContext = applicationContext.getApplicationContext();
		this.internalCacheDirectory = findInternalCacheDirectory();
	}

	private File findInternalCacheDirectory() {
		return applicationContext.getCacheDir();
	}

	public <T> T uploadProfile(String filepath, UploadCallback<T> callback) {
		if (callback == null) {
			return null;
		}

		File tempfile = null;
		try {
			// Profile pictures use the 400 limit instead of the 1280 used for other images.
			Bitmap bitmap = PhotoUtils.sampleAndScale(filepath, PROFILE_MAX_RESOLUTION, false);
			if (bitmap == null) {
				return null;
			}

			// The name has one-second resolution, so two profile uploads in the same second target
			// the same file; if the first one still exists, createNewFile fails and this call
			// returns null.
			String filename = "profile_" + DateFormatUtils.format(new Date(), "yyyyMMdd_HHmmss") + ".jpg";  
			tempfile = createUploadTempPhotoFile(bitmap, filename);
			if (tempfile == null) {
				return null;
			}

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

			// Passing false keeps location attributes out of the copied EXIF for profile images.
			ExifUtils.copyExif(new File(filepath), tempfile, width, height, false);

			return callback.doTask(tempfile, tempfile.length());
		} catch (Exception e) {
			TossLog.e(LOG_TAG, "upload fail", e);
			return null;
		} finally {
			// deleteQuietly ignores null, so early returns made before the file exists are
			// harmless.
			FileUtils.deleteQuietly(tempfile);
		}
	}

    public <T> T upload(LocalMediaItem item, UploadCallback<T> callback) {
        if (callback == null) {
        	return null;	
        }

        File tempfile = null;

        try {
            File file = null;
            if (item.isImage()) {
                Bitmap bitmap = PhotoUtils.sampleAndScale(item, MAX_RESOLUTION, false);
                if (bitmap == null) {
                    return null;    
                }

                String filename = createImageTempFileName(item);
                tempfile = createUploadTempPhotoFile(bitmap, filename);
                if (tempfile == null) {
                    return null;    
                }
                copyExif(item, tempfile, bitmap);
                file = tempfile;
            } else if (item.isVideo()) {                    
                // Videos are sent as the original file; tempfile stays null, so nothing is deleted
                // afterwards.
                file = new File(item.getDataUri());
            }

            // Reached with null when the item is neither an image nor a video.
            if (file == null) {
                return null;
            }

            return callback.doTask(file,file.length());
        } catch (Exception e) {
        	TossLog.e(LOG_TAG, "upload fail", e);
            return null;
        } finally {
            FileUtils.deleteQuietly(tempfile);
        }
    }

	private File createUploadTempPhotoFile(Bitmap bitmap, String filename) {
		File file = null;
		OutputStream out = null;
		try {
			file = createFile(filename);
			// createNewFile returns false when a file with this name already exists, and this is
			// treated as failure rather than overwriting the file.
			boolean result = file.createNewFile();
			if (result == false) {
				return null;
			}

			out = new FileOutputStream(file);
			// A failed JPEG encode removes the partial file, so no broken temp file is left in the
			// cache.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out) == false) {
				FileUtils.deleteQuietly(file);
				return null;
			}
		} catch (Exception e) {
			TossLog.w(LOG_TAG, "create upload temp file error", e);
			FileUtils.deleteQuietly(file);
			return null;
		} finally {
			IOUtils.closeQuietly(out);
		}

		return file;
	}

	private String createImageTempFileName(LocalMediaItem item) {
		return item.getId() + "_" + DateFormatUtils.format(new Date(), "yyyyMMdd_HHmmss") + ".jpg";
	}


	private File createFile(String filename) {
		return new File(this.internalCacheDirectory + File.separator + filename);
	}

	private void copyExif(LocalMediaItem item, File tempfile, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Location EXIF is copied only when the use_location_info_flag preference is set.
		boolean includeLocationAttr = SharedPreferenceUtils.getPreferenceBoolean(applicationContext, "use_location_info_flag");
		ExifUtils.copyExif(new File(item.getDataUri()), tempfile, width, height, includeLocationAttr);
	}

}
