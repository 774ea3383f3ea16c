package com.velvelix.shutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.velvelix.shutter.R;
import com.velvelix.shutter.activity.AppStartActivity;
import com.velvelix.shutter.activity.CameraActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The phone's part around the app under Robolectric, for the launcher and the tests: it grants
 * the permissions, mounts external storage, registers the media store stand-in, starts the app
 * from its launcher activity and, as the display would, hands the camera preview its surface.
 */
public class Host {

    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Starts AppStartActivity, lets its 1.5 s pass and opens the camera screen that it starts. */
    public static CameraActivity launch() {
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        idle(1500);
        Intent next = shadowOf(start).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, next).setup().get();
        showPreview(camera);
        return camera;
    }

    /** Creates the preview surface, with the size of its view, as the display does. */
    public static void showPreview(CameraActivity activity) {
        View view = activity.findViewById(R.id.surfaceView);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        activity.getCameraManager().surfaceCreated(holder);
        activity.getCameraManager().surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        idle(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
