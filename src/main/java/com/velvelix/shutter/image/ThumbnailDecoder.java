/*
 * An image decoder for Universal Image Loader that adds video thumbnails. decode first tries the
 * wrapped BaseImageDecoder. Only when that returns null for a file URI does it strip the file
 * scheme and build a MINI_KIND video frame. The frame is then scaled to fit inside the target
 * size, keeping its aspect ratio. An empty image key returns null without trying to decode.
 */
package com.velvelix.shutter.image;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velvelix.shutter.util.UriUtils;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;

public class ThumbnailDecoder implements ImageDecoder {

    private final BaseImageDecoder baseDecoder;

    public ThumbnailDecoder(BaseImageDecoder baseDecoder) {
        if (baseDecoder == null) {
            // The null check runs in the constructor, so decode can use baseDecoder without
            // checking it.
            throw new NullPointerException("Image decoder can't be null");
        }
        this.baseDecoder = baseDecoder;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(decodingInfo.getImageKey())) {
            bitmap = baseDecoder.decode(decodingInfo);
            if (bitmap == null) {
                String uri = decodingInfo.getOriginalImageUri();
                if (UriUtils.isFileUri(uri)) {
                    // crop removes the file scheme prefix and leaves a plain filesystem path for
                    // ThumbnailUtils.
                    String path = ImageDownloader.Scheme.FILE.crop(uri);
                    bitmap = createThumbnail(decodingInfo.getTargetSize().getWidth(), decodingInfo.getTargetSize().getHeight(), path);
                }
            }
        }
        return bitmap;
    }

    private Bitmap createThumbnail(int targetWidth, int targetHeight, String path) {
        Bitmap thumb = null;
        if (path != null) {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            // no thumbnail when the file can't be read as a video
            if (thumb == null) {
                return null;
            }
            Bitmap scaledBitmap = scaleBitmap(thumb, targetWidth, targetHeight);
            // createScaledBitmap can return the same bitmap when no resizing is needed. So the
            // frame is recycled only when a new bitmap was actually made.
            if (thumb != scaledBitmap) {
                thumb.recycle();
                thumb = scaledBitmap;
            }
        }
        return thumb;
    }

    private Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        float heightRatio = targetHeight / (float) bitmap.getHeight();
        float widthRatio = targetWidth / (float) bitmap.getWidth();

        // The smaller ratio makes the whole frame fit inside the target. For example, 512x384 into
        // 200x200 uses 0.390625 and gives 200x150. A target larger than the frame scales it up.
        float ratio = Math.min(widthRatio, heightRatio);

        // With filter set to false, the scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bitmap, (int) (ratio * bitmap.getWidth()), (int) (ratio * bitmap.getHeight()), false);
    }
}
