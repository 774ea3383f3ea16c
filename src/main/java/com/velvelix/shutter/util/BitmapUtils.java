/*
 * Measures, decodes, samples, rotates and scales bitmaps from content or web URIs, resources,
 * files, byte arrays and media store thumbnails. Several methods catch failures, report them to
 * Crashlytics and return a marker instead of throwing: {-2, -2} for sizes, null for bitmaps.
 * rotateBitmap and scaleBitmap recycle their input when they make a new bitmap, so callers must
 * keep only the returned one.
 */
package com.velvelix.shutter.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Closeable;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    /**
     * Reads only the header, with inJustDecodeBounds, so no pixels are allocated. Returns {width,
     * height}, or {-2, -2} if opening or decoding throws.
     */
    public static int[] getImageSize(ContentResolver cr, Uri uri) {
        int[] result = new int[2];
        InputStream stream = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            // Any scheme starting with "http", https included, is fetched over the network. A URI
            // with no scheme throws here and ends as {-2, -2}.
            if (uri.getScheme().startsWith("http") || uri.getScheme().startsWith("https")) {
                URL url = new URL(uri.toString());
                stream = url.openStream();
            } else {
                stream = cr.openInputStream(uri);
            }
            BitmapFactory.decodeStream(stream, null, opt);
            result[0] = opt.outWidth;
            result[1] = opt.outHeight;
        } catch (Throwable t) {
            Crashlytics.logException(t);
            Log.e("BitmapUtils", "getThumbBitmap exception: ", t);
            result[0] = -2;
            result[1] = -2;
        } finally {
            closeQuietly(stream);
        }
        return result;
    }

    /**
     * Fully decodes the resource to read its size, then recycles it. Any failure, including a
     * resource that does not decode, yields {-2, -2}.
     */
    public static int[] getResourceSize(Resources resource, int resourceId) {
        int[] result = new int[2];
        try {
            Bitmap b = BitmapFactory.decodeResource(resource, resourceId);
            result[0] = b.getWidth();
            result[1] = b.getHeight();

            if (b != null) {
                b.recycle();
            }
        } catch (Throwable t) {
            Crashlytics.logException(t);
            Log.e("BitmapUtils", "getThumbBitmap exception: ", t);
            result[0] = -2;
            result[1] = -2;
        }
        return result;
    }

    /**
     * Fetches the media store's micro image thumbnail for fileId and rotates it by rotation
     * degrees. Returns null if the thumbnail is unavailable or anything throws.
     */
    public static Bitmap getThumbnail(ContentResolver cr, BitmapFactory.Options opt, long fileId, int rotation) {
        Bitmap bitmap = null;
        boolean isVideo = false;
        try {
            bitmap = getThumbnail(cr, fileId, MediaStore.Images.Thumbnails.MICRO_KIND, opt, isVideo);
            bitmap = rotateBitmap(bitmap, rotation);
        } catch (Throwable t) {
            Crashlytics.logException(t);
            Log.e("BitmapUtils", "getThumbBitmap exception: ", t);
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap getThumbnail(ContentResolver cr, long fileId, int rotation) {
        return getThumbnail(cr, null, fileId, rotation);
    }

    /**
     * isVideo picks the video or the image thumbnail table. Exceptions are only reported, leaving
     * null as the result.
     */
    public static Bitmap getThumbnail(ContentResolver cr, long fileId, int kind, BitmapFactory.Options options, boolean isVideo) {
        Bitmap bitmap = null;
        try {
            if (isVideo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, fileId, kind, options);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, fileId, kind, options);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return bitmap;
    }

    /**
     * Decodes in two passes: the first reads only the bounds to choose a power-of-two sample size,
     * and the second decodes at that size. Unlike decodeSampledFile, the result is not scaled to
     * the exact size, so it can be larger than requested.
     */
    public static Bitmap decodeSampledBytes(byte[] bytes, int rotation, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inDither = true;

        return rotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), rotation);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (bitmap == null || rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        try {
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return its input unchanged, so the source is recycled only when a
            // new bitmap was made.
            if (bitmap != bmp) {
                bitmap.recycle();
                bitmap = bmp;
            }
        } catch (OutOfMemoryError ex) {
            // On low memory, or any other exception, the unrotated source is returned rather than
            // null.
            System.gc();
            System.runFinalization();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Scales to exactly maxWidth by maxHeight, without keeping the aspect ratio and without
     * filtering. The source is recycled when a new bitmap is made.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, maxWidth, maxHeight, false);
        if (src != scaled) {
            src.recycle();
            src = scaled;
        }
        return src;
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        // Sampling only shrinks by powers of two, so the result is then scaled to exactly the
        // requested size.
        // A file that can't be decoded gives null.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : scaleBitmap(bitmap, reqWidth, reqHeight);
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it stay above the request,
     * so sampling never takes a dimension below the request. Example: 4000x3000 with a 1000x750
     * request gives halves 2000 and 1500. At 1 both exceed the request, so the size becomes 2;
     * then 1500/2 = 750 is not above 750, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Accepts null. Close failures are reported and swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null ) {
            try {
                closeable.close();
            } catch (Throwable e) {
                Crashlytics.logException(e);
            }
        }
    }
}
