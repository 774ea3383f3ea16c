package jp.co.cyberagent.android.gpuimage;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Stand-in for GPUImage's GPUImageView, an OpenGL ES renderer that can't draw here. It shows the
 * picture it is given without drawing the filter, and saves that picture as a JPEG.
 */
public class GPUImageView extends FrameLayout {

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri, String path);

        void onError(Exception e);
    }

    private final ImageView imageView;
    private Bitmap bitmap;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Uri uri) {
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                setImage(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            android.util.Log.w("GPUImageView", e);
        }
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /** No filter is drawn here. */
    public void setFilter(GPUImageFilter filter) {
    }

    /** The picture keeps its own ratio in the view. */
    public void setRatio(float ratio) {
    }

    public void requestRender() {
        imageView.invalidate();
    }

    /**
     * Writes the shown picture to folder/fileName, adds it to the media store's images, and calls
     * the listener on the main thread.
     */
    public void saveToPictures(String folder, String fileName, final OnPictureSavedListener listener) {
        // The file is written and added to the media store on the calling thread here, while
        // GPUImage saves in a background task; only the listener call is posted to the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            // Unlike GPUImage, which puts folder under the public Pictures directory, this stub
            // takes folder as the path itself.
            File file = new File(folder, fileName);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            final Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            final String path = file.getAbsolutePath();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPictureSaved(uri, path);
                }
            });
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        }
    }
}
