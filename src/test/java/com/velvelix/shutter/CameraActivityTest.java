/*
 * Robolectric tests that drive the camera screen by touches, key presses, clicks and sensor
 * events, then check the shadow camera, the media recorder, the sensor listeners and the media
 * store. camera() reads CameraManager's static camera field, so every check sees whichever camera
 * is open at that moment, including after a switch. Saved pictures are awaited by row count with
 * waitFor. Host.idle is given the delays the screen's timers use, such as 1500 between held shots.
 */
package com.velvelix.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvelix.shutter.activity.CameraActivity;
import com.velvelix.shutter.activity.SettingLabels;
import com.velvelix.shutter.activity.SettingStore;
import com.velvelix.shutter.camera.CameraManager;
import com.velvelix.shutter.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivityTest extends HostTestCase {

    /**
     * Set by each test, mostly from Host.launch.
     */
    private CameraActivity activity;

    private static Camera camera() {
        // A static field, so this reads the camera open now, even after a switch has reopened it.
        return ReflectionHelpers.getStaticField(CameraManager.class, "camera");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void touch(int id, int action) {
        // Down time and event time are 0, the position is x 10 and y 10, and there is no meta
        // state.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private void key(int keyCode) {
        // A full press, down then up, as from a hardware key.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private String newestImage(String column) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SettingLabels.imageContentUri,
                new String[]{column}, null, null, "_id DESC");
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    @Test
    public void cameraScreenStartsThePreviewWithTheControlsTheCameraAllows() {
        activity = Host.launch();
        ShadowCamera shadowCamera = shadowOf(camera());
        assertTrue(shadowCamera.isPreviewing());
        assertNotNull(shadowCamera.getPreviewDisplay().getSurface());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertEquals(View.VISIBLE, view(R.id.btn_flash).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_switch_camera).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoom_layout).getVisibility());
        // The back camera's zoom runs from 0 to 30, the seek bar's maximum.
        assertEquals(30, ((SeekBar) view(R.id.zoom_seekbar)).getMax());
        // the preview view is sized to the 640x480 preview across the screen's width
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(R.id.surfaceView).getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, params.width);
        // For a screen 360 pixels wide the height would be 360 * 640 / 480 = 480; the cast drops
        // any fraction.
        assertEquals((int) (width * 640.0 / 480), params.height);
        assertEquals("640x480", camera().getParameters().get("preview-size"));
    }

    @Test
    public void permissionsGrantedInTheDialogStartTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // Both permissions start denied, so creating the screen opens no camera.
        shadowOf(app).denyPermissions(permissions);
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(activity.getCameraManager());
        // The screen asks for one permission at a time, audio first and then camera, and the loop
        // answers each request.
        for (String permission : permissions) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Host.idle(0);
            // After each grant the test takes the instance that the static field holds, and later
            // steps act on it.
            activity = CameraActivity.instance;
        }
        // Once both are granted, starting the preview is left to Host.showPreview.
        Host.showPreview(activity);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void shutterTapSavesTheJpegRegistersItAndShowsItsThumbnail() throws Exception {
        activity = Host.launch();
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_DOWN);
        // A tap is a down followed by an up; the shot is saved and awaited by row count.
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_UP);
        waitFor(() -> count(SettingLabels.imageContentUri) == 1);
        String path = newestImage(MediaStore.Images.Media.DATA);
        assertEquals(saveDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The saved JPEG is 800 pixels wide, read from its bounds without decoding its pixels.
        assertEquals(800, bounds.outWidth);
        assertEquals(String.valueOf(new File(path).length()), newestImage(MediaStore.Images.Media.SIZE));
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.camera.NEW_PICTURE", broadcast.getAction());
        // Row id 1 is the first insert, so the broadcast's data is the collection uri plus "/1".
        assertEquals(SettingLabels.imageContentUri + "/1", broadcast.getData().toString());
        waitFor(() -> ((ImageView) view(R.id.btn_gallery)).getDrawable() != null);
        // Waiting 3000 more shows that a tap takes one picture and starts no burst.
        Host.idle(3000);
        assertEquals(1, count(SettingLabels.imageContentUri));
    }

    @Test
    public void enterKeyTakesAPicture() throws Exception {
        activity = Host.launch();
        key(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> count(SettingLabels.imageContentUri) == 1);
    }

    @Test
    public void holdingTheShutterShootsEveryOneAndAHalfSecondsUntilReleased() throws Exception {
        activity = Host.launch();
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_DOWN);
        // The first shot is taken on the down itself.
        waitFor(() -> count(SettingLabels.imageContentUri) == 1);
        Host.idle(1500);
        waitFor(() -> count(SettingLabels.imageContentUri) == 2);
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_UP);
        // After the release, 3000 of idle, a real 200 ms sleep and a final idle give any late shot
        // time to land; the count stays at 2.
        Host.idle(3000);
        Thread.sleep(200);
        Host.idle(0);
        assertEquals(2, count(SettingLabels.imageContentUri));
    }

    @Test
    public void keyThreeTogglesBurstInContinueMode() throws Exception {
        // The mode is stored before launch, so the screen starts in continue mode.
        SettingStore.saveSwitchMode(RuntimeEnvironment.getApplication(), CameraActivity.CaptureMode.CONTINUE);
        activity = Host.launch();
        // The first press starts the burst, which reaches two shots after 1500; the second press
        // stops it.
        key(KeyEvent.KEYCODE_3);
        Host.idle(1500);
        waitFor(() -> count(SettingLabels.imageContentUri) == 2);
        key(KeyEvent.KEYCODE_3);
        Host.idle(3000);
        Thread.sleep(200);
        Host.idle(0);
        assertEquals(2, count(SettingLabels.imageContentUri));
    }

    /** A recorder that, as a phone's does, leaves the finished file when it stops. */
    @Implements(MediaRecorder.class)
    public static class ShadowFileRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // 3000 zero bytes, the size the recording test expects in the SIZE column.
                out.write(new byte[3000]);
            } catch (IOException e) {
                // stop declares no checked exception, so an IOException is wrapped.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    @Config(shadows = ShadowFileRecorder.class)
    public void recordButtonRecordsAnMp4AndStopRegistersIt() {
        activity = Host.launch();
        view(R.id.btn_shutter_record).performClick();
        // The recorder is read from the manager's field so its shadow can be inspected.
        MediaRecorder recorder = ReflectionHelpers.getField(activity.getCameraManager(), "mediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        String path = shadowRecorder.getOutputPath();
        assertEquals(saveDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp4"));
        assertEquals(640, shadowRecorder.getVideoWidth());
        TextView timer = (TextView) view(R.id.record_info);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // While recording, the timer shows and the header bar is hidden.
        assertEquals(View.GONE, view(R.id.header_bar).getVisibility());
        Host.idle(1000);
        // After 1000 of idle, the timer reads one second as minutes and seconds.
        assertEquals("00:01", timer.getText().toString());

        view(R.id.btn_shutter_record).performClick();
        // The second click stops and releases the recorder, then registers the file.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        Cursor cursor = query(SettingLabels.videoContentUri);
        assertTrue(cursor.moveToFirst());
        assertEquals(path, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
        assertEquals("video/mp4", cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)));
        // 3000 is the size ShadowFileRecorder wrote on stop.
        assertEquals(3000, cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
        cursor.close();
        Host.idle(500);
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.header_bar).getVisibility());
        // 500 later the screen is back to its normal controls, with the preview running.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void keyThreeInVideoModeStartsRecordingAndShutterOrBackStopsIt() {
        SettingStore.saveSwitchMode(RuntimeEnvironment.getApplication(), CameraActivity.CaptureMode.VIDEO);
        activity = Host.launch();
        // In video mode key 3 starts recording, so the manager holds a recorder.
        key(KeyEvent.KEYCODE_3);
        assertNotNull(ReflectionHelpers.getField(activity.getCameraManager(), "mediaRecorder"));
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_DOWN);
        touch(R.id.btn_shutter_camera, MotionEvent.ACTION_UP);
        // A shutter tap stops the recording and clears the field.
        assertNull(ReflectionHelpers.getField(activity.getCameraManager(), "mediaRecorder"));
        key(KeyEvent.KEYCODE_3);
        // Back during a recording is consumed and stops it instead of closing the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_3);
        key(KeyEvent.KEYCODE_3);
        // Three start and stop pairs, ended by shutter, by back, and by key 3, give three videos
        // and no picture.
        assertEquals(3, count(SettingLabels.videoContentUri));
        assertEquals(0, count(SettingLabels.imageContentUri));
    }

    @Test
    public void flashBarSetsTheCameraAndTheIcon() {
        activity = Host.launch();
        // The flash button opens the bar of three modes.
        view(R.id.btn_flash).performClick();
        assertEquals(View.VISIBLE, view(R.id.flash_bar).getVisibility());
        String[] modes = {"on", "off", "auto"};
        int[] buttons = {R.id.flash_on, R.id.flash_off, R.id.flash_auto};
        int[] icons = {R.drawable.btn_flash_on, R.drawable.btn_flash_off, R.drawable.btn_flash_auto};
        for (int i = 0; i < modes.length; i++) {
            // Each choice sets the camera's mode, shows the matching icon and closes the bar.
            view(buttons[i]).performClick();
            assertEquals(modes[i], camera().getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(view(R.id.btn_flash).getBackground()).getCreatedFromResId());
            assertEquals(View.GONE, view(R.id.flash_bar).getVisibility());
        }
    }

    @Test
    public void flashCodesMapToModesAndAnUnknownModeToMinusOne() {
        activity = Host.launch();
        CameraManager manager = activity.getCameraManager();
        String[] modes = {"auto", "on", "off", "torch"};
        // auto, on and off map to 0, 1 and 2; torch has no code and gives -1.
        int[] codes = {0, 1, 2, -1};
        for (int i = 0; i < modes.length; i++) {
            camera().getParameters().setFlashMode(modes[i]);
            assertEquals(codes[i], manager.getFlashMode());
        }
        // a code outside 0..2 keeps the mode
        manager.setFlashMode(7);
        assertEquals("torch", camera().getParameters().getFlashMode());
        // a camera without flash has no mode
        camera().getParameters().remove("flash-mode");
        assertEquals(-1, manager.getFlashMode());
    }

    @Test
    public void switchButtonAndKeyThreeTurnToTheOtherCamera() {
        activity = Host.launch();
        view(R.id.btn_switch_camera).performClick();
        // Camera 1 faces front, and the flash button is hidden for it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.getCameraManager().getCameraInfo().facing);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(View.GONE, view(R.id.btn_flash).getVisibility());
        // the zoom controls follow the front camera's range, up to 5 in steps of 1
        assertEquals(5, ((SeekBar) view(R.id.zoom_seekbar)).getMax());
        view(R.id.btn_zoomin).performClick();
        // On the front camera one press moves the zoom from 0 to 1.
        assertEquals(1, camera().getParameters().getZoom());
        key(KeyEvent.KEYCODE_3);
        // Key 3 switches back to camera 0, with its flash and its zoom range of 30.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(R.id.btn_flash).getVisibility());
        assertEquals(30, ((SeekBar) view(R.id.zoom_seekbar)).getMax());
    }

    @Test
    public void zoomButtonsSeekBarAndVolumeKeysSetTheZoomWithinItsRange() {
        activity = Host.launch();
        SeekBar seekBar = (SeekBar) view(R.id.zoom_seekbar);
        view(R.id.btn_zoomin).performClick();
        // On the back camera each press moves the zoom by 3: 0 to 3, volume up to 6, zoom out to
        // 3, then two volume downs to 0, where it is held.
        assertEquals(3, camera().getParameters().getZoom());
        assertEquals(3, seekBar.getProgress());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, camera().getParameters().getZoom());
        view(R.id.btn_zoomout).performClick();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, camera().getParameters().getZoom());
        seekBar.setProgress(28);
        // The seek bar sets the zoom directly; from 28 a volume up would give 31, so the zoom is
        // held at the maximum of 30 and the bar follows.
        assertEquals(28, camera().getParameters().getZoom());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(30, camera().getParameters().getZoom());
        assertEquals(30, seekBar.getProgress());
    }

    @Test
    public void tapOnThePreviewFocusesAndShowsTheRing() {
        activity = Host.launch();
        RelativeLayout root = (RelativeLayout) view(R.id.layout);
        int children = root.getChildCount();
        touch(R.id.surfaceView, MotionEvent.ACTION_UP);
        // The ring is added as the layout's last child, with the focusing icon.
        assertEquals(children + 1, root.getChildCount());
        ImageView ring = (ImageView) root.getChildAt(children);
        assertEquals(R.drawable.ico_focus_focusing, shadowOf(ring.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getCameraManager().isFocusing());
        // a second tap while the ring shows adds none
        touch(R.id.surfaceView, MotionEvent.ACTION_UP);
        assertEquals(children + 1, root.getChildCount());
        Host.idle(0);
        // After Host.idle(0) the focus is over.
        assertFalse(activity.getCameraManager().isFocusing());
        // a focus the user asked for takes no picture
        Host.idle(1000);
        assertEquals(0, count(SettingLabels.imageContentUri));
    }

    @Test
    public void deviceAngleSetsThePicturesRotation() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before launch for the screen to register on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Host.launch();
        SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        event.sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        event.values[0] = -9.8f; // device turned a quarter, to 90 degrees
        shadowOf(sensors).sendSensorEventToListeners(event);
        key(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> count(SettingLabels.imageContentUri) == 1);
        // the back camera's sensor sits at 90 degrees: 90 + 90
        assertEquals("180", newestImage(MediaStore.Images.ImageColumns.ORIENTATION));
        // The JPEG's Exif orientation carries the same 180 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(newestImage(MediaStore.Images.Media.DATA))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void leavingAndReturningKeepsOneOrientationListener() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // One listener after setup, none once paused and stopped, and one again after restart and
        // resume: returning adds no second listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(sensors).getListeners().size());
        controller.restart().resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }
}
