/*
 * Tests helpers that need no activity against Robolectric's content resolver and resources:
 * MediaRepository on an empty store and on one with two images, DeviceUtils.appendId, BitmapUtils
 * size lookup, sampled decoding and rotation, and CustomTextView's font. Media rows come from
 * HostTestCase.addMedia, which writes a padded file to the cache directory and inserts its row.
 */
package com.velvelix.shutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velvelix.shutter.activity.MediaRepository;
import com.velvelix.shutter.activity.SettingLabels;
import com.velvelix.shutter.custom.CustomTextView;
import com.velvelix.shutter.model.MediaItem;
import com.velvelix.shutter.util.BitmapUtils;
import com.velvelix.shutter.util.DeviceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class RulesTest extends HostTestCase {

    /**
     * JUnit makes a new instance per test, so this is read afresh for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mediaRepositoryOnAnEmptyStoreFindsAndDeletesNothing() {
        MediaRepository repository = new MediaRepository(app.getResources(), app.getContentResolver());
        // One-element array used as an out parameter for the orientation; 7 marks that it stays
        // untouched.
        int[] orientation = {7};
        // No image gives id 0, and the array keeps its 7.
        assertEquals(0, repository.queryLatestImageId(orientation));
        assertEquals(7, orientation[0]);
        assertTrue(repository.loadMedia().isEmpty());
        // Ids with no rows, and an empty list below, both report that nothing was deleted.
        assertFalse(repository.deleteImages(Arrays.asList(1L, 2L)));
        assertFalse(repository.deleteVideos(Collections.<Long>emptyList()));
    }

    @Test
    public void mediaRepositoryKeepsPhotoOrientationAndDeletesOnlyTheGivenIds() throws Exception {
        // b.jpg is taken at 2000, after a.jpg at 1000, so it counts as the latest image.
        Uri first = addMedia(SettingLabels.imageContentUri, "a.jpg", 1000, 3000);
        Uri second = addMedia(SettingLabels.imageContentUri, "b.jpg", 2000, 3000);
        android.content.ContentValues rotated = new android.content.ContentValues();
        rotated.put(MediaStore.Images.ImageColumns.ORIENTATION, 270);
        // Only the second image is rotated, so the orientation read back must come from that row.
        app.getContentResolver().update(second, rotated, null, null);
        MediaRepository repository = new MediaRepository(app.getResources(), app.getContentResolver());
        int[] orientation = {0};
        // The row id is the last path segment of the inserted URI.
        assertEquals(Long.parseLong(second.getLastPathSegment()), repository.queryLatestImageId(orientation));
        assertEquals(270, orientation[0]);
        // After b.jpg is deleted, a.jpg must be the only item left, and it is reported as not
        // local.
        assertTrue(repository.deleteImages(Collections.singletonList(Long.parseLong(second.getLastPathSegment()))));
        MediaItem left = repository.loadMedia().get(0);
        assertEquals(first.getLastPathSegment(), String.valueOf(left.id));
        assertFalse(left.isLocal);
    }

    @Test
    public void appendIdAddsAnIdOnlyToACollection() {
        Uri item = DeviceUtils.appendId(5, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/5", item.toString());
        // A URI that already ends in an id comes back unchanged: 6 is not appended after 5.
        assertEquals(item, DeviceUtils.appendId(6, item));
    }

    @Test
    public void bitmapUtilsReportFailuresAndScaleToTheRequest() throws Exception {
        // A content URI with no row yields {-2, -2} rather than throwing.
        assertArrayEquals(new int[]{-2, -2}, BitmapUtils.getImageSize(app.getContentResolver(),
                Uri.parse("content://media/external/images/media/99")));
        File file = new File(app.getCacheDir(), "big.jpg");
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        // A 400x300 JPEG asked for 100x100 comes out exactly 100x100. Power-of-two sampling alone
        // gives 100x75 at sample size 4, so the result is also scaled to the requested box.
        Bitmap scaled = BitmapUtils.decodeSampledFile(file.getPath(), 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(100, scaled.getHeight());
        // A quarter turn swaps the sides: 40x30 becomes 30 wide.
        Bitmap turned = BitmapUtils.rotateBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90);
        assertEquals(30, turned.getWidth());
    }

    @Test
    public void customTextViewsUseTheAppFont() {
        ViewGroup splash = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.activity_appstart, null);
        // The splash layout's first child is the CustomTextView under test.
        CustomTextView title = (CustomTextView) splash.getChildAt(0);
        // the thin font in assets, not the default regular weight
        assertEquals(200, title.getTypeface().getWeight());
    }
}
