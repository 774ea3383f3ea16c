/*
 * Launch screen that finishes at once if it was only brought to the front; otherwise it makes sure
 * storage, camera and audio permissions are granted and then opens CameraActivity after 1.5
 * seconds. On API 23 and above, checkPermissions requests one missing permission at a time in that
 * order; each grant calls it again to move to the next, and any denial shows a toast, logs an
 * error and finishes. Below API 23 the camera start is scheduled directly.
 */
package com.velvelix.shutter.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.velvelix.shutter.R;
import com.velvelix.shutter.logging.ErrorLogger;
import com.velvelix.shutter.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;

public class AppStartActivity extends BaseActivity {

    /**
     * Holds the delayed camera start so onStop can cancel it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_appstart);

        int intentFlags = getIntent().getFlags();
        // When the launch only brought an existing task forward, this screen closes without
        // starting the camera flow again.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        Crashlytics.log("App started");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runtime permission requests exist only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            scheduleCameraStart();
        }
    }

    // Stopping cancels the pending start; the next onStart schedules it again.
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * After 1500 ms opens CameraActivity and finishes this screen so it is not left in the back
     * stack.
     */
    private void scheduleCameraStart() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.startActivityForClass(AppStartActivity.this, CameraActivity.class);
                finish();
            }
        }, 1500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match checkPermissions: 1001 storage, 1002 camera, 7 audio.
        switch (requestCode) {
            // RECORD_AUDIO request
            case 7: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-checking moves on to the next missing permission or, if none remain,
                    // schedules the camera start.
                    checkPermissions();
                } else {

                    // Show toast and quit app
                    DeviceUtils.showCenteredToast(context, R.string.you_must_allow_camera_audio_permission);
                    ErrorLogger.logException(new Exception("Permission denied RECORD_AUDIO"));
                    finish();
                }
                break;
            }
            // WRITE_EXTERNAL_STORAGE request
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissions();
                } else {

                    // Show toast and quit app
                    DeviceUtils.showCenteredToast(context, R.string.you_must_allow_camera_audio_permission);
                    ErrorLogger.logException(new Exception("Permission denied READ_EXTERNAL_STORAGE"));
                    finish();
                }
                break;
            }
            // CAMERA request
            case 1002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissions();
                } else {

                    // Show toast and quit app
                    DeviceUtils.showCenteredToast(context, R.string.you_must_allow_camera_audio_permission);
                    ErrorLogger.logException(new Exception("Permission denied CAMERA"));
                    finish();
                }
                break;
            }
        }
    }

    @TargetApi(23)
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1002);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
        } else {
            scheduleCameraStart();
        }
    }
}
