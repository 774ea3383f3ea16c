package com.velvelix.shutter.activity;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media that the app writes and shows: its save folder, the photos and videos in the media
 * store, and the camera's gallery thumbnail of the newest one.
 */
public class MediaRepository {

    private final Resources resources;
    private final ImageView thumbnailView;
    private final ContentResolver contentResolver;
    /**
     * Null until setThumbnail is first called; refresh and getViewUri give whatever was set last.
     */
    private Uri viewUri;
    private Bitmap thumbnail;

    public MediaRepository(Resources resources, ImageView thumbnailView, ContentResolver contentResolver) {
        this.resources = resources;
        this.thumbnailView = thumbnailView;
        this.contentResolver = contentResolver;
    }

    public MediaRepository(Resources resources, ContentResolver contentResolver) {
        // With no view, refresh does nothing, but setThumbnail still keeps the uri and the bitmap.
        this(resources, null, contentResolver);
    }

    /**
     * A folder named after the app in the camera folder of external storage.
     */
    public String getSaveDirectory() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dcim, resources.getString(R.string.app_name)).getAbsolutePath();
    }

    /**
     * Returns the id of the most recently taken image, with its orientation in orientationRef[0],
     * or 0 when the media store holds none.
     */
    public long queryLatestImageId(int[] orientationRef) {
        // Rows come newest first by DATE_TAKEN, so only the first row is read.
        Cursor cursor = contentResolver.query(SettingLabels.imageContentUri,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return 0;
        }
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            // orientationRef needs at least one slot and is written only when a row exists; when 0
            // is returned it keeps its old value.
            orientationRef[0] = cursor.getInt(1);
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    public void setThumbnail(Uri uri, Bitmap bitmap) {
        setThumbnail(uri, bitmap, false);
    }

    /**
     * Keeps the newest item; a video's frame is shown the same way as a photo's thumbnail.
     */
    public void setThumbnail(Uri uri, Bitmap bitmap, boolean isVideo) {
        viewUri = uri;
        thumbnail = bitmap;
    }

    public void refresh() {
        if (thumbnailView != null && thumbnail != null) {
            // This touches a view, so it must be called on the main thread.
            thumbnailView.setImageBitmap(thumbnail);
        }
    }

    public Uri getViewUri() {
        return viewUri;
    }

    /**
     * The photos (type holds their orientation) and the videos (marked isLocal) in the media
     * store, in no particular order.
     */
    public ArrayList<MediaItem> loadMedia() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        // The order of these columns fixes the indexes 0 to 3 read below, so change both together.
        Cursor cursor = contentResolver.query(SettingLabels.imageContentUri, new String[]{
                MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(new MediaItem(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getString(3)));
            }
            cursor.close();
        }
        cursor = contentResolver.query(SettingLabels.videoContentUri, new String[]{
                MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Videos use the constructor without an orientation, and pass true for isLocal.
                items.add(new MediaItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), true));
            }
            cursor.close();
        }
        return items;
    }

    public boolean deleteImages(List<Long> ids) {
        return delete(SettingLabels.imageContentUri, ids);
    }

    public boolean deleteVideos(List<Long> ids) {
        return delete(SettingLabels.videoContentUri, ids);
    }

    /**
     * True when at least one of the rows was deleted.
     */
    private boolean delete(Uri collection, List<Long> ids) {
        // This makes one delete call per id. An empty list returns false, and an id already gone
        // adds 0, so one removed row is enough for true.
        int deleted = 0;
        for (Long id : ids) {
            // The id is bound as a selection argument and is not written into the clause.
            deleted += contentResolver.delete(collection, MediaStore.MediaColumns._ID + " = ?",
                    new String[]{String.valueOf(id)});
        }
        return deleted > 0;
    }
}
