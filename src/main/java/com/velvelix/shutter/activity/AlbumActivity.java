/*
 * Shows the device's media as a thumbnail grid and lets the user open, multi-select, share or
 * delete items. Each time the activity starts, items are read from MediaRepository on a background
 * thread, filtered to existing files over 2000 bytes, sorted, and swapped into the adapter's list
 * on the UI thread. A normal mode and a select mode decide what a tap does and which toolbar
 * buttons show, while selectedImages holds the items whose checked flag is set. When a selection
 * refresh finds that list empty, the screen drops back to normal mode. Deletion removes files,
 * then repository rows, then reloads, and the result sent back says whether the grid changed.
 */
package com.velvelix.shutter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.adapter.ItemAdapter;
import com.velvelix.shutter.adapter.ViewHolder;
import com.velvelix.shutter.application.CustomApplication;
import com.velvelix.shutter.custom.ConfirmDialog;
import com.velvelix.shutter.custom.ProgressDialog;
import com.velvelix.shutter.model.MediaItem;
import com.velvelix.shutter.popup.TipView;
import com.velvelix.shutter.util.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AlbumActivity extends BaseActivity {

    /**
     * Mode values compared by isSelectMode; mode starts at MODE_NORMAL.
     */
    private static int MODE_NORMAL = 0;

    private static int MODE_SELECT = 1;

    private ImageView backButton;

    private ImageView shareButton;

    private ImageView removeButton;

    private ImageView selectButton;

    private ImageView cancelButton;

    private View progressView;

    private GridView gridView;

    private ItemAdapter<MediaItem> adapter;

    /**
     * Backing list handed to the adapter in setupGrid; it is filled in place, never replaced, so
     * the adapter keeps seeing it after notifyDataSetChanged.
     */
    private ArrayList<MediaItem> images;

    /**
     * Items the user has checked; selectAll, updateSelection and clearSelection keep it in step
     * with each item's checked flag.
     */
    private ArrayList<MediaItem> selectedImages;

    private MediaRepository repository;

    private DisplayImageOptions displayOptions;

    /**
     * Set when an item is added or a delete succeeds; finishWithResult returns it so the caller
     * can refresh its thumbnail.
     */
    private boolean refreshNeeded;

    /**
     * Built lazily by showLoading and reset to null by hideLoading, so each loading phase gets a
     * fresh dialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * Popup anchored to the cancel button that shows the selection count; created on first use.
     */
    private TipView tipView;

    private int mode = MODE_NORMAL;

    /**
     * Created during activity construction on the main thread, so posts from the delete worker run
     * on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_album);

        repository = new MediaRepository(getResources(), getContentResolver());
        // RGB_565 uses 2 bytes per pixel instead of 4; thumbnails skip the memory cache but are
        // kept on disk, and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.transparent_bg).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).build();
        setupGrid();
        // Must run after setupGrid: setMode(MODE_NORMAL) calls clearSelection, which reads
        // selectedImages created there.
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so files changed while another screen was in front show up.
        loadImages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Crashlytics.log("onActivityResult >> requestCode: " + requestCode + "; resultCode: " + resultCode);

        // Result code 100 with an item extra inserts that item at the top without waiting for a
        // full reload.
        if (resultCode == 100 && data != null) {
            MediaItem item = (MediaItem) data.getSerializableExtra("com.banggood.shutter.ImageItem");
            if (item != null) {
                refreshNeeded = true;
                // Position 0 so the new item is first, then the grid scrolls there.
                images.add(0, item);
                gridView.smoothScrollToPosition(0);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishWithResult so the refresh flag is always reported.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onBack(View view) {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("com.banggood.shutter.RefreshImageThumbnail", refreshNeeded);
        // Result code 101 carries the refresh flag under the thumbnail key.
        setResult(101, data);
        finish();
    }

    public void onCancel(View view) {
        setMode(MODE_NORMAL);
    }


    public void onSelect(View view) {
        // Toggles: if anything is left unselected, select everything; if all are selected, clear,
        // and refreshSelectionUi then sees zero and returns to normal mode.
        if (!allSelected()) {
            selectAll();
        } else {
            clearSelection();
            refreshSelectionUi();
        }
    }

    /**
     * Rebuilds selectedImages from scratch so no item appears twice, then updates the count tip
     * and redraws every cell.
     */
    private void selectAll() {
        selectedImages.clear();
        for (MediaItem item : images) {
            // selectedImages must hold exactly the checked items.
            item.checked = true;
            selectedImages.add(item);
        }

        refreshSelectionUi();
        refreshAdapter();
    }

    public void onShare(View view) {
        if (!hasSelection()) {
            return;
        }
        // Items with isLocal set are counted as video, the rest as photo, to choose the share MIME
        // type.
        boolean hasVideo = false;
        boolean hasPhoto = false;

        ArrayList<Uri> urilist = new ArrayList<>();
        for (MediaItem item : selectedImages) {
            urilist.add(Uri.fromFile(new File(item.path)));
            if (item.isLocal) hasVideo = true;
            else hasPhoto = true;
        }

        String type = "image/*";
        if (hasVideo && hasPhoto) type = "*/*";
        else if (hasVideo && !hasPhoto) type = "video/*";

        // One file uses ACTION_SEND, two or more use ACTION_SEND_MULTIPLE.
        if (urilist.size() == 1) {
            shareSingle(urilist.get(0), type);
        } else {
            shareMultiple(urilist, type);
        }

        // Leaving select mode also clears the selection and hides the tip.
        setMode(MODE_NORMAL);
    }

    public void onRemove(View view) {
        if (!hasSelection()) {
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.message_alert_delete_selected);
        // Not cancelable, so the dialog closes only through its own buttons; only confirm starts
        // deletion.
        dialog.setCancelable(false);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                deleteSelected();
            }

        });
        dialog.show();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        removeButton = (ImageView) findViewById(R.id.btn_remove);
        shareButton = (ImageView) findViewById(R.id.btn_share);
        selectButton = (ImageView) findViewById(R.id.btn_select);
        setMode(MODE_NORMAL);
    }

    /**
     * Select mode swaps the back button for cancel, remove, share and select-all; normal mode also
     * drops any selection and hides the count tip.
     */
    private void setMode(int inMode) {
        mode = inMode;
        if (isSelectMode()) {
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        } else {
            clearSelection();
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            hideTip();
        }
    }

    private void setupGrid() {
        progressView = findViewById(R.id.progress);
        gridView = (GridView) findViewById(R.id.gridview);
        images = new ArrayList<MediaItem>();
        selectedImages = new ArrayList<MediaItem>();
        // bindItem runs for every cell shown, including recycled ones, so every view state is
        // reset before loading.
        adapter = new ItemAdapter<MediaItem>(context, R.layout.album_item, images) {
            @Override
            public void bindItem(ViewHolder viewHolder, final int position, final MediaItem item) {
                ImageView imageView = (ImageView) viewHolder.findView(R.id.image);
                final View progressView = viewHolder.findView(R.id.progress);
                final View videoView = viewHolder.findView(R.id.play_video);
                final View checkboxView = viewHolder.findView(R.id.checkbox);
                // Hidden first because a recycled cell may still show the previous item's checkbox
                // or play icon.
                checkboxView.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                // isLocal items load through their file URI string, others through getUriString.
                ImageLoader.getInstance().displayImage(item.isLocal ? item.getFileUriString() : item.getUriString(),
                        imageView, displayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // onItemPressed ignores taps on items whose image is not loaded.
                                item.loaded = false;
                                progressView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progressView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progressView.setVisibility(View.GONE);
                                item.loaded = true;
                                // The checkbox reappears only after the image loads, and only
                                // while in select mode for a checked item.
                                if (isSelectMode() && item.checked) {
                                    checkboxView.setVisibility(View.VISIBLE);
                                }

                                // The play icon marks isLocal items, which openItem plays as
                                // video.
                                if (item.isLocal) videoView.setVisibility(View.VISIBLE);
                            }
                        });
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemPressed(parent, view, position, id, false);
            }
        });
        gridView.setLongClickable(true);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onItemPressed(parent, view, position, id, true);
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });
    }


    private void loadImages() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaItem> localList = repository.loadMedia();
                final ArrayList<MediaItem> imgList = new ArrayList<MediaItem>();
                // Keeps only items whose file exists and is over 2000 bytes; a 1500-byte file is
                // dropped.
                for (int i = 0; i < localList.size(); i++) {
                    Log.e("loadImages", localList.get(i).path);
                    String path = localList.get(i).path;
                    if (FileUtils.fileExists(path)) {
                        if (FileUtils.getFileSize(new File(path)) > 2 * 1000) {
                            imgList.add(localList.get(i));
                            Log.e("loadImages add", localList.get(i).path);

                        }
                    }
                }
                // Ordering comes from MediaItem's own compareTo.
                Collections.sort(imgList);
                // The list the adapter reads is changed on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setImages(imgList);
                    }
                });
                // The spinner is hidden after the list update is posted to the UI thread.
                hideProgress();
            }
        });
    }

    /**
     * Decides a press: an unloaded image is ignored; a long press enters select mode if needed and
     * toggles; a short press toggles in select mode, otherwise clears any leftover selection and
     * opens the item.
     */
    private void onItemPressed(AdapterView<?> parent, View view, int position, long id, boolean longClick) {
        Crashlytics.log("ListItemClick:" + position + "; longClickable:" + longClick);
        MediaItem item = getImageAt(position);
        // getImageAt returns null for an out-of-range position, which is logged and otherwise
        // ignored.
        if (item == null) {
            Crashlytics.log("Image does not exist on position:" + position);
        } else {
            if (!item.loaded) {
                // ignore
            } else if (longClick) {
                if (!isSelectMode()) {
                    setMode(MODE_SELECT);
                }
                toggleCheck(view, item);
            } else if (isSelectMode()) {
                toggleCheck(view, item);
            } else {
                if (hasSelection()) {
                    clearSelection();
                }
                openItem(item);
            }
        }
    }

    private void openItem(final MediaItem item) {
        if (item.isLocal) {
            CustomApplication.trackEvent("AlbumActivity", "Play Video");
            Intent intent = new Intent();
            // isLocal items go to an external video player; other items go to ImageFilterActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(item.getFileUri(), "video/*");
            startActivity(intent);
        } else {
            // Frees cached bitmaps before opening the filter screen.
            ImageLoader.getInstance().clearMemoryCache();
            CustomApplication.trackEvent("AlbumActivity", "To ImageFilter");
            Intent intent = new Intent(this, ImageFilterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.banggood.shutter.ImageItem", item);
            intent.putExtras(bundle);
            // Request code 100; onActivityResult acts on result code 100 and reads the item under
            // the same extra key.
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Flips the checkbox on the tapped view directly instead of rebinding the grid, then records
     * the change in selectedImages.
     */
    private void toggleCheck(View view, MediaItem item) {
        boolean wasChecked = item.checked;
        View checkBox = view.findViewById(R.id.checkbox);
        checkBox.setVisibility(wasChecked ? View.GONE : View.VISIBLE);
        item.checked = !item.checked;
        updateSelection(item);
    }

    /**
     * Copies into the existing list so the adapter's reference stays valid; must run on the UI
     * thread.
     */
    private void setImages(ArrayList<MediaItem> inImages) {
        images.clear();
        images.addAll(inImages);
        refreshAdapter();
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from background work.
     */
    private void refreshAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showTip(String tip) {
        if (tipView == null) {
            tipView = new TipView(this, cancelButton);
            tipView.setTextSize(10);
        }

        tipView.setText(tip);
        tipView.showPopup();
    }

    private void hideTip() {
        if (tipView != null) {
            tipView.hidePopup();
        }
    }

    private MediaItem getImageAt(int position) {
        // Valid positions are 0 to size minus 1; an empty list always gives null.
        if (position >= 0 && position <= images.size() - 1) {
            return images.get(position);
        }
        return null;
    }

    private boolean isSelectMode() {
        return mode == MODE_SELECT;
    }

    /**
     * Adds or removes to match the new checked flag; removing an item that was not present changes
     * nothing.
     */
    private void updateSelection(MediaItem item) {
        if (item.checked) {
            selectedImages.add(item);
        } else {
            selectedImages.remove(item);
        }

        refreshSelectionUi();
    }

    private void refreshSelectionUi() {
        int selectionCount = selectedImages.size();
        // Zero selected switches to normal mode, which also hides the tip.
        if (selectionCount > 0) {
            showTip(selectionCount + "");
            // When every item is selected the button shows ic_box_nocheck, otherwise ic_box_check;
            // for example 3 of 3 selected shows ic_box_nocheck.
            selectButton.setImageResource(selectionCount == images.size() ? R.drawable.ic_box_nocheck : R.drawable.ic_box_check);
        } else {
            setMode(MODE_NORMAL);
        }
    }

    private boolean hasSelection() {
        return selectedImages.size() > 0;
    }

    private boolean allSelected() {
        // False for an empty grid, so onSelect then takes the select-all branch.
        return !(images.size() == 0 || selectedImages.size() != images.size());
    }

    private void clearSelection() {
        // Nothing to uncheck, so no adapter refresh either.
        if (!hasSelection()) {
            return;
        }

        for (MediaItem item : selectedImages) {
            if (item != null) {
                item.checked = false;
            }
        }

        selectedImages.clear();
        // Redraws so cells drop their checkboxes when rebound.
        refreshAdapter();
    }

    private void deleteSelected() {
        // Posted through uiHandler, so the dialog appears on the UI thread before or during the
        // worker.
        showLoading(getString(R.string.message_deleting));
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> imageIdList = new ArrayList<>();
                ArrayList<Long> videoIdList = new ArrayList<>();
                // Only items whose file was actually deleted get their id queued for removal from
                // the repository, split into videos (isLocal) and images.
                synchronized (selectedImages) {
                    for (MediaItem item : selectedImages) {
                        if (deleteFile(item)) {
                            if (item.isLocal) {
                                videoIdList.add(item.id);
                            } else {
                                imageIdList.add(item.id);
                            }
                        }
                    }
                }

                // Mode reset runs on the UI thread once the file loop is done, clearing the
                // selection.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMode(MODE_NORMAL);
                    }
                });

                boolean deletedImages = repository.deleteImages(imageIdList);
                boolean deletedVideos = repository.deleteVideos(videoIdList);
                // A successful repository delete marks the grid changed and reloads it; the dialog
                // closes either way.
                if (deletedImages || deletedVideos) {
                    refreshNeeded = true;
                    loadImages();
                }
                hideLoading();
            }
        });
    }

    /**
     * Returns false for a null item, a missing file, or a failed delete.
     */
    private boolean deleteFile(MediaItem item) {
        boolean result = false;
        if (item == null) {
            Log.e("AlbumActivity", "DeleteFile: null parameter");
        } else {
            File file = new File(item.path);
            if (file.exists()) {
                result = file.delete();
            }
        }

        return result;
    }

    /**
     * Both share helpers show a chooser with no title from the UI thread.
     */
    private void shareMultiple(final ArrayList<Uri> files, final String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType(type);
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(sendIntent, null));
            }
        });

    }

    private void shareSingle(final Uri uri, final String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(type);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, null));
            }
        });
    }

    private void showLoading(final String message) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                // Dialog errors are logged to Crashlytics instead of thrown.
                try {
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(AlbumActivity.this);
                    }
                    loadingDialog.setMessage(message);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });
    }

    private void hideLoading() {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Cleared even when not showing, so showLoading creates a new dialog next
                    // time.
                    loadingDialog = null;
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });
    }
}
