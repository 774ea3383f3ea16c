package com.velvelix.shutter.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the phone's camera device under Robolectric (listed in robolectric.properties):
 * a back camera (id 0) and a front one (id 1), with flash, focus, scene, white balance, colour
 * effect, video size and zoom settings (zoom up to 30 on the back camera, up to 5 on the front
 * one), a camcorder profile, a JPEG of the current picture size carrying the requested rotation,
 * and an autofocus that answers on the main looper.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final String[][] CAPABILITIES = {
            {"focus-mode-values", "auto,macro,infinity,fixed"},
            {"scene-mode-values", "auto,night,portrait,landscape,hdr"}, {"scene-mode", "auto"},
            {"whitebalance-values", "auto,daylight,cloudy-daylight,fluorescent"}, {"whitebalance", "auto"},
            {"effect-values", "none,mono,sepia,negative"}, {"effect", "none"},
            {"video-size-values", "640x480,320x240"},
            {"zoom-supported", "true"}, {"max-zoom", "30"}, {"zoom", "0"},
            {"exposure-compensation-step", "1"}, {"min-exposure-compensation", "-2"},
            {"max-exposure-compensation", "2"}};

    @RealObject
    private Camera camera;

    private Camera.AutoFocusCallback focusCallback;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId != 0 && cameraId != 1) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == 1 ? 270 : 90;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        ShadowCamcorderProfile.addProfile(cameraId, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                        640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("scene-mode-values") == null) {
            for (String[] capability : CAPABILITIES) {
                parameters.set(capability[0], capability[1]);
            }
            if (getLastOpenedCameraId() == 1) {
                parameters.set("max-zoom", "5");
            }
        }
        return parameters;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        focusCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Camera.AutoFocusCallback answer = focusCallback;
                focusCallback = null;
                if (answer != null) {
                    answer.onAutoFocus(true, camera);
                }
            }
        });
    }

    @Implementation
    protected void cancelAutoFocus() {
        focusCallback = null;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // The raw callback is ignored, and no running preview is needed or stopped, whereas on a
        // device takePicture needs a started preview and stops it after the picture.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            final byte[] data = captureJpeg(getParameters());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(data, camera);
                }
            });
        }
    }

    /** A grey frame of the picture size, with the EXIF orientation of the rotation asked for. */
    private static byte[] captureJpeg(Camera.Parameters parameters) {
        try {
            Camera.Size size = parameters.getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
            File file = File.createTempFile("capture", ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            String rotation = parameters.get("rotation");
            int degrees = rotation == null ? 0 : Integer.parseInt(rotation);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The pixels are never turned: the rotation asked for goes only into the EXIF tag,
            // while a device may rotate the JPEG data itself instead.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(degrees == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                    : degrees == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                    : degrees == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            byte[] data = Files.readAllBytes(file.toPath());
            file.delete();
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
