/*
 * Checks how AppStartActivity hands over to CameraActivity under Robolectric: the camera screen
 * starts 1500 ms after the splash, that start waits while the splash is stopped, the three
 * permissions are asked one at a time with fixed request codes, any refusal closes the splash with
 * a toast, and a brought-to-front launch closes at once. Each test builds the activity with a
 * Robolectric controller and moves the clock with Host.idle. It then reads the started intent from
 * the activity's shadow. HostTestCase installs the host before each test and clears the camera and
 * image-loader state after it.
 */
package com.velvelix.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velvelix.shutter.activity.AppStartActivity;
import com.velvelix.shutter.activity.CameraActivity;
import com.velvelix.shutter.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends HostTestCase {

    /**
     * Parallel to REQUEST_CODES: the i-th permission must be requested with the i-th code, so both
     * arrays keep the same order and length.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int[] REQUEST_CODES = {1001, 1002, 7};

    @Test
    public void grantedPermissionsOpenTheCameraAfterTheDelay() {
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).create().start().get();
        // 1499 ms and then 1 ms brackets the delay: nothing may start before 1500 ms, and the
        // start must land exactly at 1500.
        Host.idle(1499);
        // peek leaves any queued intent in place, while getNextStartedActivity below removes it.
        assertNull(shadowOf(start).peekNextStartedActivity());
        Host.idle(1);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void leavingDuringTheDelayHoldsTheCameraUntilTheScreenReturns() {
        ActivityController<AppStartActivity> controller = Robolectric.buildActivity(AppStartActivity.class).setup();
        // Stopping the splash before the delay runs out; by 1500 ms the start it would have made
        // must be held back.
        controller.pause().stop();
        Host.idle(1500);
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        // On return the held start fires; 3000 ms gives room for a fresh delay.
        controller.restart().resume();
        Host.idle(3000);
        assertEquals(CameraActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A second empty peek shows the camera screen is started once only, not once for the
        // missed delay and again after resuming.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void permissionsAreAskedOneAfterTheOther() {
        // With all three denied, the splash has to request each one itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // Each pass expects the latest request to be the i-th permission under its code, then
            // grants it and returns the result, which must trigger the next request.
            ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
            assertEquals(REQUEST_CODES[i], request.requestCode);
            assertEquals(PERMISSIONS[i], request.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[i]);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Even after the last grant, CameraActivity only starts once the 1500 ms delay has run.
        Host.idle(1500);
        assertEquals(CameraActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRefusalShowsTheToastAndCloses() {
        // A fresh splash for each request code, so one refusal cannot affect the next.
        for (int i = 0; i < REQUEST_CODES.length; i++) {
            AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
            // Runs posted work so the refusal arrives after the splash has settled.
            Host.idle(0);
            start.onRequestPermissionsResult(REQUEST_CODES[i], new String[]{PERMISSIONS[i]},
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(start.isFinishing());
            assertEquals(start.getString(R.string.you_must_allow_camera_audio_permission), ShadowToast.getTextOfLatestToast());
            // Clears the toast record so the next pass reads only its own toast.
            ShadowToast.reset();
        }
        // an empty result, as when the request is cancelled, is a refusal too
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // Code 1002 with zero-length arrays, as the platform delivers for a cancelled request.
        start.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertTrue(start.isFinishing());
    }

    @Test
    public void broughtToFrontClosesWithoutStartingTheCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppStartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create runs: the splash must finish inside onCreate.
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, intent).create().get();
        assertTrue(start.isFinishing());
        // No intent is queued, so the camera screen was never started.
        assertFalse(shadowOf(start).getNextStartedActivity() != null);
    }
}
