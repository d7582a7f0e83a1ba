/*
 * Decodes image files into memory-bounded bitmaps, scales them, encodes them as JPEG, and applies
 * EXIF orientation. The sample-and-scale path goes through three steps. sampling reads the image
 * size, picks an inSampleSize so the decode comes out near maxSize, and decodes. scaling then
 * brings the longest side to exactly maxSize (capped at 2048) through computeScaleImageSize and
 * ThumbnailUtils. The EXIF path reads an embedded thumbnail, turns the orientation tag into a
 * rotation and flip pair with defineExifOrientation, and applies it in rotate. Every member is
 * static and no state is shared between calls.
 */
package com.linecorp.toss.support.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.view.Display;
import android.view.WindowManager;

import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.TossLog;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PhotoUtils {

    private static final String LOG_TAG = "PhotoUtils";

    /**
     * Upper bound on the longest side used by computeScaleImageSize; a requested maxSize of 4000
     * is clamped to 2048.
     */
    private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;

    /**
     * Immutable pair of a clockwise rotation in degrees (0, 90, 180 or 270 when built by
     * defineExifOrientation) and a horizontal mirror flag; rotate applies the mirror before the
     * rotation.
     */
    public static class RotationAndFlipHorizontal {
        private final int rotation;
        private final boolean flipHorizontal;

        public RotationAndFlipHorizontal() {
            this(0, false);
        }

        public RotationAndFlipHorizontal(int rotation, boolean flipHorizontal) {
            this.rotation = rotation;
            this.flipHorizontal = flipHorizontal;
        }

        public int getRotation() {
            return rotation;
        }

        public boolean isFlipHorizontal() {
            return flipHorizontal;
        }

        /**
         * When false, rotate hands back the input bitmap untouched instead of allocating a copy.
         */
        public boolean isNeedRotationOrFlip() {
            return rotation != 0 || flipHorizontal;
        }

    }

    private PhotoUtils() {}

    /**
     * Loads the whole file into a byte array and decodes it at full resolution, with no sampling;
     * null comes back for a null or missing file, a read failure, or bytes BitmapFactory cannot
     * decode.
     */
    public static Bitmap fileToBitmap(File file) {
        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            try {
                byte[] blob = FileUtils.readFileToByteArray(file);
                bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            } catch (IOException ignore) {
            }
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. The File is returned even when the write failed
     * and was only logged; the partly written file is then deleted, so check it before use.
     */
    public static File bitmapToFile(Bitmap bitmap, String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            FileUtils.writeByteArrayToFile(file, convertToJpegBlob(bitmap, 100));
        } catch (IOException e) {
            TossLog.e(LOG_TAG, e.getLocalizedMessage(), e);
            FileUtils.deleteQuietly(file);
        }
        return file;
    }

    /**
     * 지정된 가로길이에 맞춰서 이미지를 스케일링 한다.
     * @param source
     * @param resizeWidth
     * @return
     */
    public static Bitmap resizePhotoByWidth(Bitmap source, int resizeWidth) {
        Bitmap bitmap = null;
        try {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();

            // The scale comes from the width alone, so the width rounds back to resizeWidth and
            // the height keeps the aspect ratio: 1000x750 to 400 gives a scale of 0.4 and a result
            // of 400x300. Any exception, such as a null source, is logged and null is returned.
            float newScale = resizeWidth / (float) sourceWidth;
            int newWidth = Math.round(newScale * sourceWidth);
            int newHeight = Math.round(newScale * sourceHeight);

            bitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
            if (bitmap == null) {
                bitmap = null;
            }
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "bitmap scale error", e);
        }
        return bitmap;
    }

    /**
     * Sampling only gets the decode roughly down to maxSize, so a second exact scale is needed;
     * the image size comes from the MediaStore item when it has one.
     */
    public static Bitmap sampleAndScale(LocalMediaItem localMediaItem, int maxSize, boolean powerOf2) {
        Bitmap sampled = sampling(localMediaItem, maxSize, powerOf2);
        Bitmap scaled = null;
        if (sampled == null) {
            scaled = null;
        } else {
            // 원하는 maxSize 보다 작으면 그냥 리턴.
            int width = sampled.getWidth();
            int height = sampled.getHeight();
            // An image whose longest side equals maxSize still goes through scaling, which returns
            // the same size because force is true there.
            if (Math.max(width, height) >= maxSize) {
                scaled = scaling(sampled, maxSize);
            } else {
                scaled = sampled;
            }
        }
        return scaled;
    }

    /**
     * Same flow as the LocalMediaItem overload, but the image size is read only from the file
     * header.
     */
    public static Bitmap sampleAndScale(String filePath, int maxSize, boolean powerOf2) {
        Bitmap sampled = sampling(filePath, maxSize, powerOf2);
        Bitmap scaled = null;
        if (sampled == null) {
            scaled = null;
        } else {
            // 원하는 maxSize 보다 작으면 그냥 리턴.
            int width = sampled.getWidth();
            int height = sampled.getHeight();
            if (Math.max(width, height) >= maxSize) {
                scaled = scaling(sampled, maxSize);
            } else {
                scaled = sampled;
            }
        }
        return scaled;
    }

    /**
     * 긴 쪽이 maxSize가 되도록 비율을 유지하며 스케일된 Bitmap을 돌려준다.
     * @param bitmap
     * @param maxSize
     * @return
     */
    public static Bitmap scaling(Bitmap bitmap, int maxSize) {
        ImageSize originalImageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight());
        // force is true, so the longest side always becomes min(maxSize, 2048), even when the
        // bitmap is smaller, which enlarges it. Example: 3000x2000 with maxSize 1024 gives
        // 1024x682.
        ImageSize scaleImageSize = computeScaleImageSize(originalImageSize, maxSize, true);
        // The target keeps the source aspect ratio, so the centre crop done by extractThumbnail
        // trims at most a rounding pixel. OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the
        // input bitmap, so callers must not reuse it after this call.
        Bitmap result = ThumbnailUtils.extractThumbnail(bitmap,
                                                        scaleImageSize.getWidth(),
                                                        scaleImageSize.getHeight(),
                                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        TossLog.d(LOG_TAG, "scaling---> original : " +
                originalImageSize + ", scaled : " + scaleImageSize);
        return result;
    }

    /**
     * 가로 세로 중에 긴 라인의 해상도를 maxSize로 제한한다.(real scaling)
     * - intentScale 설정에 따라 sample size가 maxSize와 정확히 일치하지 않을 수 있으므로 추가로 정확한 크기로 scaling한다.
     * @param originalSize
     * @param requestMaxSize
     * @param force : true - 무조건 maxSize로 스케일링 된 imageSize를 리턴, false - maxSize 이내로 스케일링 됨.
     * @return
     */
    public static ImageSize computeScaleImageSize(ImageSize originalSize, int requestMaxSize, boolean force) {
        int orginalWidth = originalSize.getWidth();
        int orginalHeight = originalSize.getHeight();
        int resizeWidth = orginalWidth;
        int resizeHeight = orginalHeight;
        // The 2048 cap applies even when force is true, so a request above it never yields a
        // larger side.
        int maxSize = Math.min(requestMaxSize, DEFAULT_MAX_BITMAP_DIMENSION);

        // Square images take this branch and are sized by width. Integer division truncates the
        // short side: 2000*1024/3000 = 682.
        if (orginalWidth >= orginalHeight) {
            // With force false, an image already within maxSize keeps its size; with force true it
            // is resized up or down.
            if (force || orginalWidth > maxSize) {
                resizeWidth = maxSize;
                resizeHeight = orginalHeight * maxSize / orginalWidth;
            }
        } else if (orginalWidth < orginalHeight) {
            if (force || orginalHeight > maxSize) {
                // Portrait case: the height becomes maxSize and the width is truncated in
                // proportion, so 1500x4000 with maxSize 2048 gives 768x2048.
                resizeWidth = orginalWidth * maxSize / orginalHeight;
                resizeHeight = maxSize;
            }
        }

        return new ImageSize(resizeWidth, resizeHeight);
    }

    /**
     * MediaStore로부터 읽어온 LocalMediaItem을 sampling하여 메모리 사용량을 제한한다.
     * @param localMediaItem
     * @param maxSize : 이 값보다 큰 사이즈의 sample size로 리턴받고 싶다.
     * @param intentScale : power of 2에 맞춰서 sampling 할 것인지 선택
     * @return
     */
    public static Bitmap sampling(LocalMediaItem localMediaItem, int maxSize, boolean intentScale) {
        // Returns null for an empty path or a missing file. Otherwise it decodes pixels with an
        // inSampleSize based on the item's known size rather than the header, because
        // findImageSize also tries MediaStore values and EXIF first.
        Bitmap bitmap = null;

        String filePath = localMediaItem.getDataUri();
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        // findBitmapOptions already did a bounds-only decode; reusing its Options requires
        // clearing inJustDecodeBounds, or the decode below would return no pixels.
        BitmapFactory.Options options = findBitmapOptions(filePath);
        options.inJustDecodeBounds = false;
        // The target is a maxSize by maxSize square, so with FIT_INSIDE only the longer side of
        // the image limits the sample size.
        options.inSampleSize = calculateInSampleSize(findImageSize(localMediaItem),
                                                     new ImageSize(maxSize, maxSize),
                                                     intentScale);
        options.inPurgeable = true;
        options.inDither = true; // for higher quality.
        bitmap = BitmapFactory.decodeFile(filePath, options);

        return bitmap;
    }

    public static Bitmap sampling(String filePath, int maxSize, boolean intentScale) {
        Bitmap bitmap = null;
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = findBitmapOptions(filePath);
        options.inJustDecodeBounds = false;
        // Here the size comes from the outWidth and outHeight filled in by the bounds-only decode
        // above.
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize, intentScale);
        options.inPurgeable = true;
        options.inDither = true; // for higher quality.
        bitmap = BitmapFactory.decodeFile(filePath, options);

        return bitmap;
    }

    /**
     * Tries three sources in order: the MediaStore width and height, then the EXIF dimension tags,
     * then a bounds-only decode. Any exception is logged and whatever was found so far is
     * returned, which can be 0x0.
     */
    private static ImageSize findImageSize(LocalMediaItem localMediaItem) {
        int width = 0, height = 0;
        try {
            String filePath = localMediaItem.getDataUri();
            width = localMediaItem.getWidth();
            height = localMediaItem.getHeight();

            if (width == 0 || height == 0) {
                // try to find exif info for JPEG file.
                ExifInterface exif = new ExifInterface(filePath);
                // A missing tag yields the default 0, which sends the code on to the header
                // decode.
                width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                if (width == 0 || height == 0) {
                    BitmapFactory.Options options = findBitmapOptions(filePath);
                    width = options.outWidth;
                    height = options.outHeight;
                }
            }
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "find image size error", e);
        }

        return new ImageSize(width, height);
    }

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills the out fields,
     * so this is a cheap way to read the dimensions; callers must clear the flag before reusing
     * the Options for a real decode.
     */
    public static BitmapFactory.Options findBitmapOptions(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    /**
     * 이미지의 사이즈를 줄일 때 power of 2 sample size를 적용하였다.
     * - 성능개선을 위해서 이 값보다 작은 해상도의 비트맵을 생성한다. - 스케일링을 이 값보다 큰 해상도의 비트맵에 다시 작업한다.
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @param intentScale : 필요한 만큼만 스케일링이 되도록 1,2,3...으로도 sample size를 계산해준다.
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight, boolean intentScale) {
        // Raw height and width of image
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;
        // The width and height are swapped back into width-first order for ImageSize.
        return calculateInSampleSize(new ImageSize(outWidth, outHeight), new ImageSize(reqWidth, reqHeight), intentScale);
    }

    /**
     * 이미지의 사이즈를 줄일 때 power of 2 sample size를 적용하였다.
     * - 성능개선을 위해서 이 값보다 작은 해상도의 비트맵을 생성한다. - 스케일링을 이 값보다 큰 해상도의 비트맵에 다시 작업한다.
     */
    private static int calculateInSampleSize(ImageSize originalImageSize, ImageSize targetImageSize, boolean intentScale) {
        // With intentScale true the library restricts the sample size to powers of two. Either way
        // the decoded bitmap can still be larger than the target, which is why sampleAndScale
        // scales again afterwards.
        int sampleSize = ImageSizeUtils.computeImageSampleSize(originalImageSize, targetImageSize, ViewScaleType.FIT_INSIDE, intentScale);
        TossLog.d(LOG_TAG, "original : " +
                originalImageSize + ", target : " + targetImageSize + " ==> sample size : " + sampleSize);
        return sampleSize;
    }

    /**
     * Bitmap을 byte[] 로 변환한다.
     * @param bitmap
     * @param quality
     * @return
     */
    public static byte[] convertToJpegBlob(Bitmap bitmap, int quality) {
        // Returns null for a null bitmap or when compress throws; otherwise it returns the whole
        // encoded stream.
        byte[] blob = null;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                return blob = out.toByteArray();
            } catch (Exception e) {
                // ignore
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
        return blob;
    }

    /**
     * Bitmap을 Jpeg으로 변환한다. 혹시 png나 bmp 등으로 넘어오는 경우에 적용, 그외엔 사용하면 안됨.!
     * @param source
     * @param quality
     * @return
     */
    public static Bitmap convertJpegBitmap(Bitmap source, int quality) {
        // Round-trips the bitmap through JPEG encoding and decoding, so the result carries JPEG
        // compression at the given quality, keeps the full resolution, and has no transparency.
        // Any exception, including a null source, yields null.
        Bitmap result = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            source.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            result = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        } catch (Exception e) {
            result = null;
        } finally {
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return result;
    }

    /**
     * 원본 파일의 EXIF로 부터 thumbnail을 읽어들인다.
     * 해당 파일에 썸네일이 없는 경우에는 뭐... null이다. 그전에 LocalMediaItem의 thumbData를 체크해보던가 해야 한다.
     * @return 썸네일이 있으면 썸네일 bitmap이 리턴된다.
     */
    public static Bitmap extractThumbnailFromExif(final String imagePath) {
        // The main image's orientation tag is applied to the thumbnail, and the file's EXIF is
        // parsed a second time for it. Only an IOException is swallowed; if the thumbnail bytes
        // fail to decode, rotate receives null and returns null.
        Bitmap bitmap = null;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            if (exif.hasThumbnail()) {
                byte[] blob = exif.getThumbnail();
                if (!ArrayUtils.isEmpty(blob)) {
                    Bitmap exifThumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    RotationAndFlipHorizontal exifInfo = defineExifOrientation(imagePath);
                    bitmap = rotate(exifInfo, exifThumbnail);
                }
            }
        } catch (IOException ignore) {
        }
        return bitmap;
    }

    /**
     * Returns null for a null bitmap, and rah must not be null. When a transform is needed, the
     * input is recycled unless createBitmap handed back the same object, so callers must use only
     * the returned bitmap.
     */
    public static Bitmap rotate(RotationAndFlipHorizontal rah, Bitmap exifThumbnail) {
        Bitmap result = null;
        if (exifThumbnail == null) {
            result = null;
        } else if (rah.isNeedRotationOrFlip()) {
            Matrix matrix = new Matrix();
            if (rah.isFlipHorizontal()) {
                // createBitmap shifts the transformed bounds back to the origin, so mirroring
                // about x=0 needs no extra translate.
                matrix.postScale(-1, 1);
            }
            if (rah.getRotation() != 0) {
                matrix.postRotate(rah.getRotation());
            }
            result = Bitmap.createBitmap(exifThumbnail, 0, 0, exifThumbnail.getWidth(), exifThumbnail.getHeight(), matrix, true);
            if (result != exifThumbnail) {
                exifThumbnail.recycle();
            }
        } else {
            result = exifThumbnail;
        }
        return result;
    }

    /**
     * get Rotation angle from ExifInterface
     */
    public static RotationAndFlipHorizontal defineExifOrientation(String imagePath) {
        // Maps the orientation tag to a mirror-then-clockwise-rotation pair that makes the image
        // upright; for example, TRANSPOSE becomes a flip followed by 270. A missing tag reads as
        // NORMAL, and an unknown value or a read failure leaves (0, false).
        int degree = 0;
        boolean flipHorizontal = false;
        ExifInterface exif;
        try {
            exif = new ExifInterface(imagePath);
            int exifOr = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOr) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    degree = 0;
                    flipHorizontal = true;
                    break;
                // A vertical flip equals a horizontal mirror followed by a 180 degree turn.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    flipHorizontal = true;
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degree = 270;
                    flipHorizontal = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degree = 90;
                    flipHorizontal = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            TossLog.e(LOG_TAG, "Can't read EXIF tags from file " + imagePath, e);

        }

        return new RotationAndFlipHorizontal(degree, flipHorizontal);
    }

    /**
     * Returns the width in pixels that Display.getSize reports for the default display, which can
     * exclude system decorations.
     */
    public static int getScreenWidth(Context context) {
        Display display = getDisplay(context);
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize.x;
    }

    public static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

}
