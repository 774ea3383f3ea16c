/*
 * Shows the photo passed in the intent in a GPU-rendered preview, offers one thumbnail per filter
 * type in a gallery strip, lets a seek bar tune the chosen filter, and saves the filtered image as
 * a JPEG whose media id and path go back to the caller. onCreate checks the item, wires the seek
 * bar, sets up the preview, then posts gallery population 250 ms later through the handler.
 * Clicking a thumbnail reads its FilterType tag, puts a new filter on the preview and rebuilds the
 * adjuster that the seek bar drives. Progress dialog show and hide both go through handler.post,
 * so they run on the main thread in the order they were posted.
 */
package com.velvelix.shutter.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velvelix.shutter.R;
import com.velvelix.shutter.application.CustomApplication;
import com.velvelix.shutter.custom.ProgressDialog;
import com.velvelix.shutter.logging.ErrorLogger;
import com.velvelix.shutter.model.MediaItem;
import com.velvelix.shutter.util.BitmapUtils;
import com.velvelix.shutter.util.FileUtils;
import com.velvelix.shutter.util.FilterFactory;
import com.velvelix.shutter.util.FilterFactory.FilterAdjuster;
import com.velvelix.shutter.util.FilterFactory.FilterType;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ImageFilterActivity extends BaseActivity {

    private GPUImageView sourceView;
    private ImageView doneButton;
    private LinearLayout galleryLayout;
    private SeekBar seekBar;
    /**
     * The filter last picked from the gallery; null until the first thumbnail click.
     */
    private GPUImageFilter currentFilter;
    /**
     * Wraps currentFilter for the seek bar; while it is null, moving the bar only asks the preview
     * to render again.
     */
    private FilterAdjuster filterAdjuster;
    /**
     * Created in onCreate only after the item checks pass, so it stays null when the activity
     * finishes early, which is why onDestroy checks it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;
    private ProgressDialog progressDialog;
    private MediaRepository repository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_imagefilter);

        repository = new MediaRepository(getResources(), getContentResolver());

        // get media item from intent
        final MediaItem item = (MediaItem) getIntent().getSerializableExtra(
                "com.banggood.shutter.ImageItem");

        // Both early exits call finish before any view or the handler is set up.
        if (item == null) {
            // no item exists
            ErrorLogger.logException(new Throwable("ImageFilterActivity item is null"));
            finish();
            return;
        }
        if (!FileUtils.fileExists(item.path)) {

            ErrorLogger.logException(new Throwable("file is deleted"));

            // this file was deleted
            finish();
            return;
        }

        handler = new ActivityHandler(this);

        doneButton = (ImageView) findViewById(R.id.done);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is applied to the current filter's adjuster, then the preview renders
                // again to show the change.
                if (filterAdjuster != null) {
                    filterAdjuster.setProgress(progress);
                }
                sourceView.requestRender();
            }
        });

        // configure the source
        setupSourceImage(item);

        // configure the filter list
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 250 ms after onCreate; if the activity is destroyed first, onDestroy
                // removes this pending runnable.
                populateGallery(item);
            }
        }, 250);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFilter = null;
        // Drops the pending gallery population and any queued progress show or hide runnables.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        clearGallery();
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Shows the dialog, then saves the preview's filtered output into the repository directory
     * under a name built from the current time.
     */
    public void onDone(View v) {
        showProgress(getString(R.string.message_processing));
        CustomApplication.trackEvent("ImageFilterActivity", "Save Filter Image");
        long time = System.currentTimeMillis();

        final String directory = repository.getSaveDirectory();
        final String fileName = createFileName(time);

        // save file
        sourceView.saveToPictures(directory, fileName, new GPUImageView.OnPictureSavedListener() {

            @Override
            public void onPictureSaved(Uri uri, String imagePath) {
                hideProgress();

                // parseId reads the trailing numeric segment of the returned uri; only a positive
                // id returns the result and finishes, otherwise the dialog is hidden and the
                // screen stays open.
                long id = ContentUris.parseId(uri);
                if (id > 0) {
                    // return the saved image to the caller
                    MediaItem imageItem = new MediaItem(id, imagePath);
                    Intent data = new Intent();
                    Bundle bu = new Bundle();
                    bu.putSerializable("com.banggood.shutter.ImageItem", imageItem);
                    data.putExtras(bu);
                    // The caller receives result code 100 with the new MediaItem under the same
                    // extra key used to read the input.
                    setResult(100, data);
                    finish();
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed save is logged and the dialog hidden; the user stays on this screen and
                // may try again.
                Crashlytics.logException(e);
                // an error occurred? Just forget it
                hideProgress();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private String createFileName(long time) {
        String template = getString(R.string.format_image_file_name);
        Date date = new Date(time);
        SimpleDateFormat fileDateFormat = new SimpleDateFormat(template);
        String timestamp = fileDateFormat.format(date);
        return timestamp + ".jpg";
    }

    private void setupSourceImage(MediaItem imageItem) {
        sourceView = (GPUImageView) findViewById(R.id.source);

        // get real image size
        int[] size = BitmapUtils.getImageSize(getContentResolver(), imageItem.getContentUri());
        // getImageSize returns width at index 0 and height at index 1.
        int bWidth = size[0];
        int bHeight = size[1];

        sourceView.setImage(imageItem.getContentUri());

        // The preview ratio is set only for a known nonzero height, a landscape image and a type
        // of 0 or 180; e.g. 4000x3000 with type 0 gives ratio 1.333. All other cases keep the
        // view's default ratio.
        if (bHeight != 0) {
            if (bWidth > bHeight) {
                if (imageItem.type == 0 || imageItem.type == 180) {
                    // setting surface view with ratio
                    sourceView.setRatio((float) bWidth / (float) bHeight);
                }
            }
        }
    }

    private void populateGallery(MediaItem imageItem) {
        galleryLayout = (LinearLayout) findViewById(R.id.gallery);
        // The thumbnail is looked up by media id and type; if that yields null, the file is
        // decoded and sampled toward 100x100 instead.
        Bitmap bitmap = BitmapUtils.getThumbnail(getContentResolver(), imageItem.id,
                imageItem.type);
        int sWidth = 100;
        int sHeight = 100;

        // in case of any failure, do it myself
        if (bitmap == null) {
            bitmap = BitmapUtils.decodeSampledFile(imageItem.path, sWidth, sHeight);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One gallery entry per FilterType value, all sharing the same bitmap; each view is tagged
        // with its type so the click listener can recover it, and each gets its own filter
        // instance.
        for (FilterType type : FilterType.values()) {
            View item = inflater.inflate(R.layout.gallery_item, galleryLayout, false);
            GPUImageView image = (GPUImageView) item.findViewById(R.id.image);
            image.setTag(type);
            image.setImage(bitmap);
            image.setOnClickListener(filterClickListener);
            image.setFilter(FilterFactory.createFilter(context, type));
            image.requestRender();
            galleryLayout.addView(item);
        }
    }

    private View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view without a FilterType tag hides the done button instead of changing the
            // filter.
            FilterType type = (FilterType) v.getTag();
            Log.v("ImageFilterActivity", "onClick >> " + type);
            if (type != null) {
                // A fresh filter instance is created rather than reusing the thumbnail's, so the
                // preview and the adjuster work on their own copy.
                currentFilter = FilterFactory.createFilter(context, type);

                sourceView.setFilter(currentFilter);
                sourceView.requestRender();

                // update seekbar
                filterAdjuster = new FilterAdjuster(currentFilter);
                // The seek bar is shown only for filters the adjuster reports as adjustable.
                seekBar.setVisibility(filterAdjuster.isAdjustable() ? View.VISIBLE : View.GONE);

                // show done button
                if (doneButton.getVisibility() != View.VISIBLE) {
                    doneButton.setVisibility(View.VISIBLE);
                }
            } else {
                // hide done button
                doneButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Posted so it runs on the handler's thread in order with hideProgress; the dialog is created
     * lazily, made non-cancelable, and any exception while showing it is logged.
     */
    private void showProgress(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog == null)
                        progressDialog = new ProgressDialog(ImageFilterActivity.this);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clearing the field after dismissing makes the next showProgress build a new dialog.
     */
    private void hideProgress() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps only a weak reference to the activity and ignores messages; the activity uses it just
     * to post and delay runnables.
     */
    private static class ActivityHandler extends Handler {

        WeakReference<ImageFilterActivity> activityRef;

        public ActivityHandler(ImageFilterActivity activity) {
            activityRef = new WeakReference<ImageFilterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Only direct children of the gallery that are ImageViews have their drawable callbacks
     * cleared before every child is removed; nothing happens if the gallery was never populated.
     */
    private void clearGallery(){
        if(galleryLayout != null){
            int childCount = galleryLayout.getChildCount();
            if(childCount != 0){
                for(int i=0;i<childCount;i++){
                    View view = galleryLayout.getChildAt(i);
                    if(view instanceof ImageView){
                        Drawable d = ((ImageView) view).getDrawable();
                        if(d != null) {
                            d.setCallback(null);
                        }
                    }
                }
                galleryLayout.removeAllViews();
            }
        }
    }
}
