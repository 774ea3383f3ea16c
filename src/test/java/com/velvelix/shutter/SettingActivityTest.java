/*
 * Drives SettingActivity opened from a launched CameraActivity. It checks that each row shows the
 * camera's current value, that each popup menu writes its choice back to the camera and the row,
 * and that photo size is stored per camera facing. It also covers the tabs and the link, closing
 * without a camera screen, and the fallback for an unknown stored capture mode. openSettings must
 * follow Host.launch: it taps the camera screen's settings button and builds SettingActivity from
 * the intent that tap started. parameters() reads the Camera in CameraManager's static field,
 * which HostTestCase clears after each test.
 */
package com.velvelix.shutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvelix.shutter.activity.CameraActivity;
import com.velvelix.shutter.activity.SettingActivity;
import com.velvelix.shutter.activity.SettingStore;
import com.velvelix.shutter.camera.CameraManager;
import com.velvelix.shutter.custom.WrapHeightViewPager;
import com.velvelix.shutter.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SettingActivityTest extends HostTestCase {

    /**
     * Set by Host.launch in each test; settings is set by openSettings.
     */
    private CameraActivity camera;
    private SettingActivity settings;

    private void openSettings() {
        camera.findViewById(R.id.btn_settings).performClick();
        // This consumes the queued intent, so each later openSettings call needs a fresh tap.
        Intent intent = shadowOf(camera).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps the row, checks that its menu shows, and picks the menu's item at that position. */
    private void choose(int row, int position) {
        // Keeps the previous popup so the check below proves the tap opened a new one rather than
        // finding a stale one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settings.findViewById(row).performClick();
        // Lets the posted show of the popup run.
        Host.idle(0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(before, menu);
        assertTrue(menu.isShowing());
        ListView list = (ListView) menu.getContentView();
        // The position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    private Camera.Parameters parameters() {
        // Works only while a camera is open, that is after Host.launch.
        return ((Camera) org.robolectric.util.ReflectionHelpers.getStaticField(CameraManager.class, "camera")).getParameters();
    }

    @Test
    public void rowsShowTheCameraValuesAndEachMenuSetsOne() {
        camera = Host.launch();
        openSettings();
        assertEquals("800*600", text(R.id.photo_size_info));
        // Rows show display labels, not raw parameter strings.
        assertEquals("Auto", text(R.id.focus_mode_info));
        assertEquals("0", text(R.id.exposure_info));
        assertEquals("Auto", text(R.id.scene_mode_info));
        assertEquals("640*480", text(R.id.video_size_info));
        assertEquals("Auto", text(R.id.white_balance_info));
        assertEquals("None", text(R.id.color_effect_info));
        assertEquals("Switch camera", text(R.id.switch_setting_info));

        // Position 1 sets the raw value macro, and the row shows its label, Macro.
        choose(R.id.focus_mode_info, 1);
        assertEquals("macro", parameters().getFocusMode());
        assertEquals("Macro", text(R.id.focus_mode_info));
        choose(R.id.exposure_info, 0);
        // Exposure position 0 maps to a compensation of +2.
        assertEquals(2, parameters().getExposureCompensation());
        choose(R.id.scene_mode_info, 1);
        assertEquals("night", parameters().getSceneMode());
        choose(R.id.white_balance_info, 2);
        // Position 2 maps to cloudy-daylight, labelled Cloudy.
        assertEquals("cloudy-daylight", parameters().getWhiteBalance());
        assertEquals("Cloudy", text(R.id.white_balance_info));
        choose(R.id.color_effect_info, 3);
        assertEquals("negative", parameters().getColorEffect());
        choose(R.id.video_size_info, 1);
        // Video size lives on CameraManager, not in the camera parameters.
        assertEquals(320, camera.getCameraManager().getVideoSize().width);
        assertEquals("320*240", text(R.id.video_size_info));
        choose(R.id.switch_setting_info, 2);
        // The capture-mode choice is stored in SettingStore, not on the camera.
        assertEquals(CameraActivity.CaptureMode.VIDEO, SettingStore.loadSwitchMode(settings));
        assertEquals("Record video", text(R.id.switch_setting_info));
    }

    @Test
    public void photoSizeIsStoredForTheFacingItWasChosenFor() {
        camera = Host.launch();
        openSettings();
        choose(R.id.photo_size_info, 0);
        assertEquals(320, parameters().getPictureSize().width);
        // The back camera's choice is stored under its own key, and the front size stays {0, 0},
        // meaning unset.
        assertArrayEquals(new int[]{320, 240}, SettingStore.loadBackPhotoSize(settings));
        assertArrayEquals(new int[]{0, 0}, SettingStore.loadPhotoSize(settings));

        // Switching cameras reopens them with the front facing.
        camera.findViewById(R.id.btn_switch_camera).performClick();
        // the front camera has no stored size and takes its largest
        assertEquals(800, parameters().getPictureSize().width);
        openSettings();
        choose(R.id.photo_size_info, 1);
        // The front camera's 640x480 is stored without touching the back camera's 320x240.
        assertArrayEquals(new int[]{640, 480}, SettingStore.loadPhotoSize(settings));
        assertArrayEquals(new int[]{320, 240}, SettingStore.loadBackPhotoSize(settings));
        camera.findViewById(R.id.btn_switch_camera).performClick();
        // Switching back applies the stored back size again.
        assertEquals(320, parameters().getPictureSize().width);
    }

    @Test
    public void unknownValuesShowTheirRawString() {
        camera = Host.launch();
        // Values set straight on CameraManager that the rows have no label for.
        camera.getCameraManager().setSceneMode("hdr");
        camera.getCameraManager().setFocusMode("continuous-video");
        openSettings();
        assertEquals("hdr", text(R.id.scene_mode_info));
        assertEquals("continuous-video", text(R.id.focus_mode_info));
    }

    @Test
    public void tabsTurnThePagesAndTheLinkOpensTheVendor() {
        camera = Host.launch();
        openSettings();
        WrapHeightViewPager pager = settings.findViewById(R.id.viewpager);
        settings.findViewById(R.id.settings_other).performClick();
        // The other tab turns to page 2 and the video tab to page 1.
        assertEquals(2, pager.getCurrentItem());
        settings.findViewById(R.id.settings_video).performClick();
        assertEquals(1, pager.getCurrentItem());
        settings.findViewById(R.id.link).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The link fires an ACTION_VIEW intent carrying the vendor page.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example/", intent.getDataString());
    }

    @Test
    public void settingsCloseWithoutTheCameraScreen() {
        // With no camera screen alive, SettingActivity must finish during create.
        CameraActivity.instance = null;
        settings = Robolectric.buildActivity(SettingActivity.class).create().get();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anUnknownStoredCaptureModeFallsBackToFrontBack() {
        // getPreferences is private, so it is reached by reflection. commit writes synchronously,
        // so the load below sees PANORAMA.
        ReflectionHelpers.<SharedPreferences>callStaticMethod(SettingStore.class, "getPreferences",
                        ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()))
                .edit().putString("switch_mode", "PANORAMA").commit();
        // An unknown stored name falls back to FRONT_BACK, both through SettingStore and through
        // parseMode, while a known name parses to its own mode.
        assertEquals(CameraActivity.CaptureMode.FRONT_BACK, SettingStore.loadSwitchMode(RuntimeEnvironment.getApplication()));
        assertEquals(CameraActivity.CaptureMode.FRONT_BACK, CameraActivity.CaptureMode.parseMode("PANORAMA"));
        assertEquals(CameraActivity.CaptureMode.CONTINUE, CameraActivity.CaptureMode.parseMode("CONTINUE"));
    }
}
