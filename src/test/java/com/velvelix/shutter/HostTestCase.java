package com.velvelix.shutter;

import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velvelix.shutter.camera.CameraManager;
import com.velvelix.shutter.host.Host;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Runs each test on the Robolectric host, with the phone's parts of stubs/host installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

    @Before
    public void installHost() {
        Host.install();
    }

    @After
    public void resetProcessState() {
        // A phone process ends between these runs; its static state goes with it.
        ImageLoader.getInstance().destroy();
        // Without this reset the next test finds the last test's camera object, id and facing. The
        // field names are plain strings, so renaming them in CameraManager breaks this only when
        // the tests run.
        ReflectionHelpers.setStaticField(CameraManager.class, "camera", null);
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraId", 0);
        ReflectionHelpers.setStaticField(CameraManager.class, "useFrontCamera", false);
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 10 ms sleep each give the 5 s in the failure message, plus idle time.
        // Change both together.
        for (int i = 0; i < 500; i++) {
            // The condition is checked only after idling, so work already queued runs at least
            // once before the first check.
            Host.idle(0);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 5 s");
    }

    /** Where the app saves photos, videos and filtered pictures: DCIM/<app name>. */
    static String saveDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                RuntimeEnvironment.getApplication().getString(R.string.app_name)).getAbsolutePath();
    }

    static Cursor query(Uri collection) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(collection, null, null, null, null);
    }

    /**
     * Unlike query, this closes its cursor. Callers of query must close theirs.
     */
    static int count(Uri collection) {
        Cursor cursor = query(collection);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Writes a small JPEG (or, for a video, no picture) padded to that size and adds its media row. */
    static Uri addMedia(Uri collection, String name, long dateTaken, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only names ending ".jpg" get a picture and the image/jpeg type. Any other name is
        // written as video/mp4.
        if (name.endsWith(".jpg")) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        }
        out.write(bytes.toByteArray());
        // The size must be at least the JPEG's length, or the negative array size throws. A video
        // file is all zeros of that size.
        out.write(new byte[size - bytes.size()]);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".jpg") ? "image/jpeg" : "video/mp4");
        // Tests take the last path segment of the returned row Uri as the media id.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
    }
}
