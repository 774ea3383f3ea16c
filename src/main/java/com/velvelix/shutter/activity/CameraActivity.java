/*
 * Runs a camera screen. Once the record-audio, camera and storage permissions are granted, it
 * builds a CameraManager over a SurfaceView, reads what the camera supports and wires up the
 * flash, switch, zoom, gallery, settings and shutter controls. A photo starts in takePicture, goes
 * through CameraManager.shootPhoto and comes back in onPictureTaken. That method hands the JPEG
 * bytes to an AsyncTask, which writes the file, registers it in the media store and posts a
 * thumbnail update on the main handler. A video goes through VideoRecorder: prepareVideoFile
 * chooses a path and holds media-store values before startRecord, and finishVideoSave inserts them
 * after stopRecord. Key presses, a burst runnable, an orientation listener and a touch-focus ring
 * all share the activity's recording, continuousShooting, readyToCapture and focusing flags.
 */
package com.velvelix.shutter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.application.CustomApplication;
import com.velvelix.shutter.camera.CameraManager;
import com.velvelix.shutter.logging.ErrorLogger;
import com.velvelix.shutter.util.BitmapUtils;
import com.velvelix.shutter.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CameraManager.CaptureListener so the camera reports capture start, picture bytes and
 * focus start and result back to this activity, which then updates flags and views.
 */
public class CameraActivity extends BaseActivity implements CameraManager.CaptureListener {

    /**
     * Counts permission grants in onRequestPermissionsResult; the code here only ever increments
     * it.
     */
    private int permissionResults = 0;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the activity is created and
     * after it is destroyed.
     */
    public static  CameraActivity  instance;

    /**
     * Chooses what KEYCODE_3 does in onKeyUp: a continuous burst, starting or stopping a video, or
     * switching cameras for FRONT_BACK.
     */
    public enum CaptureMode {
        FRONT_BACK,
        CONTINUE, // 连拍模式
        VIDEO; // 视频模式
        /**
         * Compares the key with each constant's name exactly. Any other string, null included,
         * returns FRONT_BACK, because equals(null) is false for every constant.
         */
        static public CaptureMode parseMode(String key) {
            for (CaptureMode c : values()) {
                if (c.toString().equals(key)) return c;
            }
            return CaptureMode.FRONT_BACK;
        }
    }
    /**
     * Reloaded from SettingStore in every onResume, so the value shown here holds only until the
     * activity first resumes.
     */
    private CaptureMode mode = CaptureMode.FRONT_BACK;
    /**
     * Holds the device orientation rounded to 0, 90, 180 or 270, or ORIENTATION_UNKNOWN until the
     * listener reports one. While it is unknown, updateCameraOrientation applies a rotation of 0.
     */
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Shared by the seek bar and adjustZoom; adjustZoom clamps it to the range 0 to maxZoom.
     */
    private int zoomLevel = 0;

    /**
     * Drives continuousRunnable. Press-and-hold on the shutter or KEYCODE_3 in CONTINUE mode sets
     * it; release and onPause clear it. startRecording and switchCamera, if called while it is
     * set, only clear it and do nothing else.
     */
    private boolean continuousShooting = false;
    /**
     * recording is true only between a successful startRecord and stopRecording. While it is set,
     * camera switching and orientation updates are skipped.
     */
    private boolean flashBarVisible = false, recording = false;
    /**
     * Set in onStop so that the next onStart rebuilds the camera through startCamera.
     */
    private boolean  restartPending = false;

    /**
     * Cleared when takePicture sends a shot and set again in onPictureTaken or onPause. While it
     * is false, further shots go through only if isCaptureBlocked allows them.
     */
    private boolean readyToCapture = true;
    /**
     * Wall-clock time written by onCaptureStarted and compared against a 5000 ms window in
     * isCaptureBlocked.
     */
    private long lastCaptureTime;

    /**
     * Created while the activity is constructed on the main thread, so everything posted here
     * (thumbnails, toasts, burst shots, the record timer) runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();
    /**
     * Also used to save photos through saveImageAsync. Every startCamera replaces it, and
     * onDestroy sets it to null.
     */
    private VideoRecorder recorder;
    private MediaRepository repository;
    private CameraManager cameraController;
    private OrientationEventListener orientationListener;
    /**
     * Formats elapsed recording milliseconds as mm:ss. It uses UTC so that no time-zone offset is
     * added to the Date built from the elapsed time.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Uptime in milliseconds when recording started; the timer text is computed from it.
     */
    private long recordStartTime;
    /**
     * Played on the preview surface after each captured picture.
     */
    private Animation flipAnimation;

    private ContentResolver contentResolver;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private View headerBar;
    /**
     * Its x and y position is where the focus ring is drawn when the camera starts focusing by
     * itself.
     */
    private View flashBar, centerView;
    private ImageButton flashButton;
    private ImageButton switchCameraButton;
    private ImageButton settingsButton;
    /**
     * Reassigned in showFocusRing; each focus ring is added to it as a child and later removed.
     */
    public RelativeLayout rootLayout;
    public View cameraHeader, cameraFooter;

    private ImageButton  shutterCameraButton, shutterRecordButton;
    private ImageView  galleryThumb;
    /**
     * Two-thread pool that runs the timed sleeps of the focus-ring animation. It is created once
     * even if startCamera runs again, and shut down in onDestroy.
     */
    private ExecutorService executor;
    private TextView recordInfo;

    private View zoomLayout;
    private ImageButton zoomInButton, zoomOutButton;
    private SeekBar zoomSeekBar;
    /**
     * maxZoom comes from the camera. zoomStep is the amount one zoom button or volume press moves
     * the level.
     */
    private int maxZoom, zoomStep;

    /**
     * isFrontCamera is flipped before switchCamera and then read again from the camera info in
     * readCameraCapabilities.
     */
    private boolean hasSwitchCamera, isFrontCamera;
    /**
     * focusing is true from the moment a focus ring starts until it is removed, about 900 ms later
     * (300 ms animation, then 400 ms and 200 ms sleeps). While it is set, new touch focus requests
     * are ignored.
     */
    private boolean flashSupported, zoomSupported, focusing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_camera);
        instance = this;

        // The && chain short-circuits, so each pass requests at most one missing permission. If
        // audio is missing, the camera and storage checks do not run in that pass. Each grant
        // leads to recreate(), which runs onCreate again and moves to the next check. If a check
        // fails, the screen shows a toast and stays open without a camera.
        if(checkRecordAudioPermission()&& checkCameraPermission()&& checkStoragePermission()){
            startCamera();
        }else{
            ErrorLogger.logException(new Exception("permission not granted > close"));
            DeviceUtils.showCenteredToast(context, R.string.you_must_allow_camera_audio_permission);
        }
    }


    /**
     * Builds the whole camera session: recorder, formatter, orientation listener, surface and
     * CameraManager, then views and controls. onStart calls it again after a stop, so each call
     * replaces these objects. The executor is kept if it already exists.
     */
    private void startCamera(){

        if (executor == null) executor = Executors.newFixedThreadPool(2);
        recorder = new VideoRecorder();
        timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        contentResolver = getContentResolver();
        flipAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_in);
        initOrientationListener();
        centerView = findViewById(R.id.center_view);

        // setupSurface creates cameraController, so it must run before the isParametersNull check
        // below.
        setupSurface();
        // If the camera could not give parameters, the screen closes with the permission toast and
        // no views are bound.
        if (cameraController.isParametersNull()) {
            DeviceUtils.showCenteredToast(context, R.string.you_must_allow_camera_audio_permission);
            finish();
        } else {
            readCameraCapabilities();
            bindViews();
            bindGalleryAndShutter();
            setupZoom();
        }
    }


    /**
     * Request codes 7, 8 and 9 match the audio, camera and storage requests. A denial changes
     * nothing and leaves the activity as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 7:{
                if(grantResults.length >0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    permissionResults++;
                }
            }break;

            case 8:{
                if(grantResults.length >0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    permissionResults++;
                }
            }break;

            case 9:{
                if(grantResults.length >0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    permissionResults++;
                }
            }break;
        }
        // A grant restarts the screen, which asks for the next missing permission or starts the
        // camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) recreate();
    }

    /**
     * Returns true only if the permission is already held. Otherwise it fires an asynchronous
     * request with code 7 and returns false at once; the answer arrives later in
     * onRequestPermissionsResult. startRecording also uses it.
     */
    private boolean checkRecordAudioPermission(){
        boolean isGranted = false;
        if(ContextCompat.checkSelfPermission(CustomApplication.getInstance().getApplicationContext(),Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},7);
        }else{
            isGranted = true;
        }
        return  isGranted;
    }
    /**
     * Same pattern as the audio check, for CAMERA with request code 8.
     */
    private   boolean checkCameraPermission(){
        boolean isGranted = false;
        if( ContextCompat.checkSelfPermission(CustomApplication.getInstance().getApplicationContext(),Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA}, 8);
        }else{
            isGranted = true;
        }
        return  isGranted ;
    }
    /**
     * Same pattern for READ_EXTERNAL_STORAGE with request code 9.
     */
    private  boolean checkStoragePermission(){
        boolean isGranted = false;
        if( ContextCompat.checkSelfPermission(CustomApplication.getInstance().getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
        }else{
            isGranted = true;
        }

        return isGranted ;
    }



    /**
     * Tests the result code, not the request code, for 101. The thumbnail is reloaded only when
     * the returned intent carries the refresh extra set to true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Crashlytics.log("onActivityResult >> requestCode: "+requestCode+"; resultCode: "+resultCode);
        if (resultCode == 101 && data != null) {
            boolean shallRefresh = data.getBooleanExtra("com.banggood.shutter.RefreshImageThumbnail", false);
            if (shallRefresh) {
                refreshLastThumb();
            }
        }
    }

    /**
     * Reloading here lets a mode changed in SettingActivity take effect when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mode = SettingStore.loadSwitchMode(context);
    }

    /**
     * Clearing continuousShooting makes the next continuousRunnable pass stop rescheduling.
     * Resetting readyToCapture keeps the first shot after the return from being blocked.
     */
    @Override
    protected void onPause() {
        super.onPause();
        continuousShooting = false;
        readyToCapture = true;
    }

    /**
     * On the first start restartPending is false and the camera built in onCreate is used. After
     * an onStop, the camera is rebuilt and its preview restarted.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Crashlytics.log("Activity onStart >>>>>");
        if(restartPending){
            updateCameraOrientation();
            startCamera();
            cameraController.startPreview();
        }
        restartPending = false;
    }

    /**
     * Stops any recording first so the video is saved, then releases the preview and the
     * orientation listener before marking a restart for onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Crashlytics.log("CameraActivityActivity onStop >>>>>");
        if(recording)stopRecording();
        if (cameraController != null) cameraController.stopPreview();
        if (orientationListener != null) orientationListener.disable();
        restartPending = true;
    }

    /**
     * shutdown lets focus-ring tasks already queued finish but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorLogger.logText("CameraActivity","Activity onDestroy >>>>>");
        recorder = null;
        instance = null;

        if (executor != null)
            executor.shutdown();
    }


    /**
     * Handles the hardware keys on release. KEYCODE_3 acts by mode, volume keys step the zoom and
     * Enter takes a picture; any other key goes to the superclass. Handled keys return true.
     */
    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        ErrorLogger.logText("CameraActivity","Activity keyCode >>>>>"+key);
        switch (key) {
            case KeyEvent.KEYCODE_3:
                // In CONTINUE mode the same key starts and stops the burst. Starting calls run()
                // directly, so the first shot is taken at once.
                if (mode.equals(CaptureMode.CONTINUE)) {
                    if (!continuousShooting) {
                        continuousShooting = true;
                        continuousRunnable.run();
                    } else {
                        continuousShooting = false;
                    }
                } else if (mode.equals(CaptureMode.VIDEO)) {
                    if (!recording) startRecording();
                    else stopRecording();
                } else {
                    switchCamera();
                }

                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustZoom(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustZoom(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;

            case KeyEvent.KEYCODE_ENTER:
                takePicture();
                break;
            default:
                return super.onKeyUp(key, event);
        }
        return true;
    }

    /**
     * Consumes the key-down for the four keys handled in onKeyUp, so the system does not also act
     * on them, for example by changing the volume.
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_ENTER:break;
            default:
                // Back ends a recording in progress rather than leaving the activity.
                if (recording && key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    stopRecording();
                } else {
                    return super.onKeyDown(key, event);
                }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ErrorLogger.logText("CameraActivity","onConfigurationChanged >>>>>");
    }

    /**
     * Returns null until startCamera has created the controller.
     */
    public CameraManager getCameraManager() {
        return cameraController;
    }

    /**
     * Each pass removes any pending copy of itself first, so a direct run() while a pass is
     * already scheduled does not start a second chain. Example: holding the shutter for 4 s takes
     * shots at 0, 1.5 and 3.0 s; the release at 4 s clears the flag, so the pass at 4.5 s does
     * nothing.
     */
    private Runnable continuousRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (continuousShooting) {
                takePicture();
                handler.postDelayed(this, 1500);
            }
        }
    };

    /**
     * 设置Surface
     */
    private void setupSurface(){
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // The same CameraManager receives capture callbacks and is registered as the surface
        // holder's callback, so it follows the preview surface's lifecycle.
        cameraController = new CameraManager(this, surfaceView);
        cameraController.setCaptureListener(this);
        surfaceHolder.addCallback(this.cameraController); // 设置相机预览
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Focus is requested only when the finger lifts, and only on the back camera.
                // Returning true consumes every touch on the preview.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isFrontCamera) {
                        handleTouchFocus(v, event);
                    }
                }
                return true;
            }
        });
    }

    /**
     * read camera capabilities
     */
    private void readCameraCapabilities(){
        // Called again after each camera switch, because flash, zoom and facing can differ between
        // cameras.
        flashSupported = cameraController.isFlashModesSupported();
        hasSwitchCamera = cameraController.hasMultipleCameras();
        zoomSupported = cameraController.isZoomSupported();

        Camera.CameraInfo info = cameraController.getCameraInfo();
        // If the camera gives no info, it is treated as a back camera.
        if (info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            isFrontCamera = true;
        } else {
            isFrontCamera = false;
        }
    }

    /**
     * 找到views
     */
    private void bindViews(){
        // Looks up the header, flash and settings views and wires their clicks. It relies on the
        // capability flags, so readCameraCapabilities must run first.
        headerBar = findViewById(R.id.header_bar);
        cameraHeader = findViewById(R.id.camera_header);
        cameraFooter = findViewById(R.id.camera_footer);
        rootLayout = (RelativeLayout) findViewById(R.id.layout);

        flashButton = (ImageButton) findViewById(R.id.btn_flash);
        flashBar = findViewById(R.id.flash_bar);
        switchCameraButton = (ImageButton) findViewById(R.id.btn_switch_camera);
        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        recordInfo = (TextView) findViewById(R.id.record_info);

        // bindClick skips ids missing from the layout, while the buttons below are used directly.
        bindClick(R.id.btn_empty);
        settingsButton.setOnClickListener(onClickListener);
        flashButton.setOnClickListener(onClickListener);
        switchCameraButton.setOnClickListener(onClickListener);

        bindClick(R.id.flash_auto);
        bindClick(R.id.flash_on);
        bindClick(R.id.flash_off);

        // The flash button is shown only when the camera lists flash modes, and its icon starts
        // from the camera's current flash mode.
        if (flashSupported) {
            flashButton.setVisibility(View.VISIBLE);
            updateFlashIcon(cameraController.getFlashMode());
        } else {
            flashButton.setVisibility(View.GONE);
        }
        if (hasSwitchCamera) {
            switchCameraButton.setVisibility(View.VISIBLE);
        } else {
            switchCameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置相册和拍摄按钮
     */
    private void bindGalleryAndShutter(){
        // Binds the gallery thumbnail and both shutters, then creates the repository that fills
        // the thumbnail.
        galleryThumb = (ImageView) findViewById(R.id.btn_gallery);
        shutterCameraButton = (ImageButton) findViewById(R.id.btn_shutter_camera);
        shutterRecordButton = (ImageButton) findViewById(R.id.btn_shutter_record);

        galleryThumb.setOnClickListener(onClickListener);
        shutterRecordButton.setOnClickListener(onClickListener);

        // The photo shutter uses a touch listener instead of a click. Pressing starts the burst
        // and releasing stops it, so a quick tap gives one picture, because run() shoots
        // immediately.
        shutterCameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    continuousShooting = true;
                    continuousRunnable.run();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    continuousShooting = false;
                }
                return true;
            }
        });

        // Needs the contentResolver that startCamera set earlier; refreshLastThumb then shows the
        // newest image.
        repository = new MediaRepository(getResources(), galleryThumb, contentResolver);
        refreshLastThumb();
    }

    /**
     * ZOOM 设置
     */
    private void setupZoom(){
        // Called again after each camera switch, so maxZoom, the step and the seek bar range
        // follow the current camera.
        zoomLayout = findViewById(R.id.zoom_layout);
        zoomInButton = (ImageButton) findViewById(R.id.btn_zoomin);
        zoomOutButton = (ImageButton) findViewById(R.id.btn_zoomout);
        zoomSeekBar =  (SeekBar) findViewById(R.id.zoom_seekbar);

        if (zoomSupported) {
            maxZoom = cameraController.getMaxZoom();
            // Each button or volume press moves the zoom by a tenth of the range, and by at least
            // 1. Example: maxZoom 30 gives a step of 3; maxZoom 5 gives a step of 1.
            zoomStep = Math.max(1, maxZoom / 10);
            zoomLayout.setVisibility(View.VISIBLE);
            zoomInButton.setOnClickListener(onClickListener);
            zoomOutButton.setOnClickListener(onClickListener);
            // The seek bar maximum equals maxZoom, so progress maps one to one onto zoom levels.
            zoomSeekBar.setMax(this.cameraController.getMaxZoom());
            zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This also fires when adjustZoom calls setProgress with a new value (fromUser
                    // false), so those changes reach setZoom here too.
                    zoomLevel = progress;
                    cameraController.setZoom(zoomLevel);
                }
            });
        } else {
            zoomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves every control and dispatches on the clicked view's id.
     */
    private View.OnClickListener  onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_zoomin:
                    adjustZoom(KeyEvent.KEYCODE_VOLUME_UP);
                    break;
                case R.id.btn_zoomout:
                    adjustZoom(KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;

                case R.id.btn_gallery: // 相册
                    openAlbum();
                    break;

                case R.id.btn_shutter_camera: // 拍摄按钮
                    takePicture();
                    break;

                case R.id.btn_shutter_record:
                    if (!recording) {
                        startRecording();
                    } else {
                        stopRecording();
                    }
                    break;

                case R.id.btn_flash: // 闪光灯按钮
                    // The flash button only opens or closes the bar; the flash_auto, flash_on and
                    // flash_off entries choose the mode.
                    flashBarVisible = !flashBarVisible;
                    flashBar.setVisibility(flashBarVisible ? View.VISIBLE : View.GONE);
                    break;

                case R.id.btn_switch_camera: // 切换摄像头
                    switchCamera();
                    break;

                case R.id.btn_settings: // 设置
                    openSettings();
                    break;

                case R.id.flash_auto: // 自动闪光灯
                    setFlashMode(0);
                    break;

                case R.id.flash_on: // 打开闪光灯
                    setFlashMode(1);
                    break;
                case R.id.flash_off: // 闪光灯关闭
                    setFlashMode(2);
                    break;
            }
        }
    };

    // 0 = auto, 1 = on, 2 = off
    private void updateFlashIcon(int mode) {
        // Any value other than 0, 1 or 2 leaves the icon unchanged.
        switch (mode) {
            case 0:
                flashButton.setBackgroundResource(R.drawable.btn_flash_auto);
                break;
            case 1:
                flashButton.setBackgroundResource(R.drawable.btn_flash_on);
                break;
            case 2:
                flashButton.setBackgroundResource(R.drawable.btn_flash_off);
                break;
        }
    }

    /**
     * 更新相片缩略图
     */
    private void refreshLastThumb() {
        // Posted to the main handler, so the query and view update run on the UI thread after the
        // current work. orientationRef is a one-element out parameter that queryLatestImageId
        // fills. An id of 0 or less means no image was found, and the thumbnail is left as it is.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] orientationRef = {0};
                long id = repository.queryLatestImageId(orientationRef);
                if (id > 0) {
                    Uri uri = DeviceUtils.appendId(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Bitmap thumb = BitmapUtils.getThumbnail(contentResolver, id, orientationRef[0]);
                    repository.setThumbnail(uri, thumb);
                    repository.refresh();
                }
            }
        });
    }

    /**
     * Called from the save task's background thread. Posting moves the decoding and the view
     * update onto the UI thread. The image is decoded at about 200 by 200 and rotated by the EXIF
     * orientation.
     */
    private void setLastPictureThumb(final Uri uri, final byte[] data, final int orientation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb = BitmapUtils.decodeSampledBytes(data, orientation, 200, 200);
                repository.setThumbnail(uri, thumb);
                repository.refresh();
                Log.v("CameraActivity", "setLastPictureThumb >>>>> ");
            }
        });
    }

    /**
     * Builds a MINI_KIND frame from the saved video file on the UI thread and passes it to the
     * repository with the extra true flag.
     */
    private void setLastVideoThumb(final Uri uri, final String videoPath) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                repository.setThumbnail(uri, thumb, true);
                repository.refresh();
                Log.v("CameraActivity", "setLastPictureThumb >>>>> ");
            }
        });
    }

    // 打开相册
    private void openAlbum() {
        if (recording) {
            stopRecording();
        } else {
            try {
                CustomApplication.trackEvent("CameraActivity","To Album");
                startActivityForResult(new Intent(this, AlbumActivity.class), 101);
            } catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
                Log.e("CameraActivity", "review image fail", e);
                startActivity(new Intent(Intent.ACTION_VIEW, repository.getViewUri()));
            }
        }
    }

    /**
     * Lets layouts that lack a given id be bound without a null check at each call.
     */
    private void bindClick(int id){
        View view = findViewById(id);
        if(view!=null)
        view.setOnClickListener(onClickListener);
    }

    /**
     * Hiding also closes the flash bar. Showing restores only the header, so the flash bar stays
     * closed until it is tapped again.
     */
    private void setControlsHidden(boolean hidden){
        if(hidden){
            headerBar.setVisibility(View.GONE);
            flashBar.setVisibility(View.GONE);
        }else{
            headerBar.setVisibility(View.VISIBLE);
        }
    }

    // 开始录像
    private void startRecording() {
        // Without the audio permission this fires the request, shows a toast and does not record.
        if (!checkRecordAudioPermission()){
            DeviceUtils.showCenteredToast(context,"Need record audio permission.");
            return;
        }

        // A call during a burst only ends the burst; a second call is needed to record.
        if (continuousShooting)
            continuousShooting = false;
        else {
            setControlsHidden(true);
            recordStartTime = SystemClock.uptimeMillis();
            recordInfo.setVisibility(View.VISIBLE);
            recordInfo.setText("00:00");

            // Only a true result from startRecord switches the UI to recording; on false the
            // header is shown again and the timer text hidden.
            recording = cameraController.startRecord(recorder.prepareVideoFile());

            if (recording) {
                shutterRecordButton.setBackgroundResource(R.drawable.btn_shutter_stop);
                // The timer runnable is tagged with recordInfo as its token. It first runs after
                // 1000 ms and then every 500 ms while recording. The first pass after recording
                // stops logs the whole seconds and hides the text; for example, a stop at 7.3 s
                // logs 7.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        if (recording) {
                            long elapse = SystemClock.uptimeMillis() - recordStartTime;
                            // The elapsed time is formatted as mm:ss through Date in UTC. Example:
                            // 75000 ms shows 01:15, though the hour part is dropped.
                            recordInfo.setText(timeFormat.format(new Date(elapse)));
                            handler.postAtTime(this, recordInfo, SystemClock.uptimeMillis() + 500);
                        } else {

                            long timeRecorded = (SystemClock.uptimeMillis() - recordStartTime)/1000;
                            CustomApplication.trackEvent("CameraActivity", "RecordTime", timeRecorded);

                            recordInfo.setVisibility(View.GONE);
                        }
                    }
                }, recordInfo, SystemClock.uptimeMillis() + 1000);
            } else {
                setControlsHidden(false);
                recordInfo.setVisibility(View.GONE);
            }
        }
    }

    // 停止录像
    private void stopRecording() {
        setControlsHidden(false);
        recording = false;
        shutterRecordButton.setBackgroundResource(R.drawable.btn_shutter_record);
        // The camera stops recording first, so the video is registered in the media store with
        // the length of the finished file.
        cameraController.stopRecord();
        // Returns at once if prepareVideoFile left no pending values.
        recorder.finishVideoSave();
    }

    // 拍照
    private synchronized void takePicture() {
        if (recording) {
            stopRecording();
        } else {
            recording = false; // 由于recording变量只用来控制视频录制，所以照片连拍时，recording为false
            // A shot goes through when the previous one has completed (readyToCapture is reset in
            // onPictureTaken) or when isCaptureBlocked() returns false.
            if (!readyToCapture && isCaptureBlocked()) {
                return;
            } else {
                // Clearing the flag makes the next call wait for onPictureTaken, unless
                // isCaptureBlocked lets it through.
                readyToCapture = false;
            }
            CustomApplication.trackEvent("CameraActivity","TakePicture");
            cameraController.shootPhoto();
        }
    }

    // blocked unless focusing and the last capture started more than 5 seconds ago
    private boolean isCaptureBlocked() {
        // Example: the previous shot is still pending, the camera is focusing and the last capture
        // began 6000 ms ago. 6000 > 5000, so the call returns false and a new shot is sent. At
        // 3000 ms, or when the camera is not focusing, it returns true and the call is dropped.
        return !cameraController.isFocusing() || System.currentTimeMillis() - lastCaptureTime <= 5000;
    }

    /**
     * The icon changes even when flash is unsupported and the camera is left alone. The bar is
     * closed and the flag reset, so the next flash tap opens the bar again.
     */
    private void setFlashMode(int flashMode) {
        flashBarVisible = false;
        if (flashSupported) {
            this.cameraController.setFlashMode(flashMode);
        }
        updateFlashIcon(flashMode);
        flashBar.setVisibility(View.GONE);
    }

    // 设置页面
    private void openSettings(){
        // Started without a result; onResume reloads the mode when the user returns.
        CustomApplication.trackEvent("CameraActivity","ToSetting");
        Intent i = new Intent();
        i.setClass(this,SettingActivity.class);
        this.startActivity(i);
    }

    // 切换摄像头
    private void switchCamera() {

        // Ignored while recording or when the device has only one camera. A call during a burst
        // only stops the burst.
        if (continuousShooting) {
            continuousShooting = false;
        } else {
            ErrorLogger.logEvent("switchCamera 被调用");
            if (hasSwitchCamera && !recording) {

                isFrontCamera = !isFrontCamera;

                cameraController.getCameraInfo();
                // Order matters. The camera is switched first, orientation is then computed from
                // the new camera's info, capabilities are read again, the preview restarts, and
                // only then are the flash and zoom controls refreshed.
                cameraController.switchCamera(isFrontCamera);
                updateCameraOrientation();
                readCameraCapabilities();
                cameraController.startPreview();
                // The flash button is hidden on the front camera even if that camera lists flash
                // modes.
                flashButton.setVisibility(flashSupported && !isFrontCamera ? View.VISIBLE : View.GONE);
                setupZoom();
                if (isFrontCamera) flashBar.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Steps zoomLevel by zoomStep and clamps it. Example: with maxZoom 30 and step 3, an up press
     * from 28 gives 31, clamped to 30; a down press from 2 gives -1, clamped to 0. Nothing happens
     * when zoom is unsupported.
     */
    private void adjustZoom(int key) {
        if (zoomSupported) {
            if (key == KeyEvent.KEYCODE_VOLUME_UP) {
                zoomLevel += zoomStep;
                if (zoomLevel > maxZoom) zoomLevel = maxZoom;
            } else if (key == KeyEvent.KEYCODE_VOLUME_DOWN) {
                zoomLevel -= zoomStep;
                if (zoomLevel < 0) zoomLevel = 0;
            }
            // The seek bar and the camera are both updated, so the slider shows the level reached
            // by key or button.
            zoomSeekBar.setProgress(zoomLevel);
            cameraController.setZoom(zoomLevel);
        }
    }


    /**
     * Each picture gets a new task from saveImageAsync. The file write and media-store insert run
     * off the UI thread, and UI work is posted back through the handler.
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void>{
        @Override
        protected Void doInBackground(byte[]... params) {
            return runSave(params);
        }

        protected Void runSave(byte[]... params) {
            saveImage(params[0]);
            return null;
        }

        /**
         * Returns true when the media store returned a URI. Any exception is logged and reported
         * with a toast posted to the main handler, because this runs on a background thread.
         */
        private synchronized boolean saveImage(byte[] data) {
            try {
                long dateTaken = System.currentTimeMillis();
                String title = formatImageName(dateTaken);
                int[] orientationRef = {0};
                // The location is passed as null, so no latitude or longitude is stored.
                Uri uri = writeImageFile(contentResolver, dateTaken, repository.getSaveDirectory(), title, data, null, orientationRef);
                if (uri != null) {
                    // Broadcasts the NEW_PICTURE action with the new URI before the thumbnail is
                    // updated.
                    sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                    setLastPictureThumb(uri, data, orientationRef[0]);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                showToast(getString(R.string.save_image_error));
                return false;
            }
        }

        @SuppressLint("SimpleDateFormat")
        private String formatImageName(long dateTaken) {
            Date date = new Date(dateTaken);
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_image_file_name));
            return dateFormat.format(date) + ".jpg";
        }

        // 写图片并登记到媒体库，返回插入的uri
        private Uri writeImageFile(ContentResolver resolver, long dateTaken, String albumDir, String title, byte[] data, Location location, int[] orientationRef) throws IOException {
            // Writes the bytes to albumDir/title and records the EXIF rotation in
            // orientationRef[0]. It then inserts a row that has the title, times, type, rotation,
            // path and size, and returns the URI from insert, which is null if the provider adds
            // no row.
            OutputStream fos = null;
            String path = albumDir + "/" + title;

            try {
                try {
                    File dir = new File(albumDir);
                    // Creates the save directory and any missing parents before the first write.
                    if (!dir.exists()) dir.mkdirs();
                    fos = new FileOutputStream(new File(albumDir, title));
                    fos.write(data);
                    orientationRef[0] = readExifRotation(path);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    throw ex;
                }
            } finally {
                // Closing happens in finally even after a failed write. A failure to close is only
                // logged, so it does not hide an earlier exception.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable t) {
                        Crashlytics.logException(t);
                    }
                }
            }

            // The size is read after the stream has closed, so it matches the finished file.
            long contentSize = new File(albumDir, title).length();
            ContentValues values = new ContentValues(10);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientationRef[0]);
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            values.put(MediaStore.Images.ImageColumns.SIZE, contentSize);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, new Date().getTime());

            if (location != null) {
                values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
            }
            return resolver.insert(SettingLabels.imageContentUri, values);
        }

        /**
         * Maps the EXIF orientation tag to degrees. A file whose EXIF cannot be read, a missing
         * tag (-1) and any value other than the three rotations all give 0.
         */
        private int readExifRotation(String path) {

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                Log.e("CameraActivity", "cannot read exif", e);
                Crashlytics.logException(e);
            }
            if (exif != null) {

                // We only recognize a subset of orientation tag values.
                int degree = 0;
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                if (ori != -1) {
                    switch (ori) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degree = 270;
                            break;
                        default:
                            break;
                    }
                }
                return degree;
            } else {
                return 0;
            }
        }
    }

    @Override
    public  void onPictureTaken(final byte[] imageData){
        surfaceView.startAnimation(flipAnimation);
        recorder.saveImageAsync(imageData);
        cameraController.resetPreview();
        readyToCapture = true;
    }

    @Override
    public void onCaptureStarted(){
        lastCaptureTime = System.currentTimeMillis();
    }

    @Override
    public void onFocusResult(boolean result){

        Log.d("CameraActivity", "onAutoFocus ......"+result);
    }

    @Override
    public void onFocusStarted(){

        Log.d("CameraActivity", "startFocusing ......");
        if (centerView != null) {
            showFocusRing(centerView.getX(), centerView.getY());
        }
    }

    /**
     * Posts to the main handler so SaveImageTask can call it from its background thread.
     */
    private void showToast(final String text){
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.showToast(context, text);
            }
        });
    }

    /**
     * Keeps the path and media-store values of the video being recorded between prepareVideoFile
     * and finishVideoSave. It is also where photo saves are started.
     */
    class VideoRecorder {

            private ContentValues pendingValues;
            private String pendingVideoPath;

            public void saveImageAsync(byte[] data) {
                new SaveImageTask().execute(data);
            }

            public void finishVideoSave() {
                // Returns at once when nothing is pending, so a stop without a matching prepare
                // inserts no row.
                if (pendingVideoPath == null || pendingValues == null) return;

                try {
                    // The size is read here, after stopRecord, so the row holds the finished
                    // file's length.
                    pendingValues.put(MediaStore.Video.Media.SIZE, (new File(pendingVideoPath)).length());
                    Uri uri = contentResolver.insert(SettingLabels.videoContentUri, pendingValues);
                    setLastVideoThumb(uri, pendingVideoPath);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Cleared even when the insert fails, so a later call cannot insert the same video
                // twice.
                pendingValues = null;
                pendingVideoPath = null;
            }

            /**
             * Builds a name from the current time, makes sure the save directory exists and stores
             * the video values as pending. The path it returns is the one given to startRecord; no
             * file is created here.
             */
            public String prepareVideoFile() {
                long dateTaken = System.currentTimeMillis();
                String title = formatVideoName(dateTaken);
                String dirPath = repository.getSaveDirectory();
                String filePath = dirPath + "/" + title;
                File dir = new File(dirPath);
                dir.mkdirs();

                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Video.Media.TITLE, title);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
                values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, filePath);

                pendingVideoPath = filePath;
                pendingValues = values;

                Log.v("CameraActivity", "Current camera video filepath: " + pendingVideoPath);

                return pendingVideoPath;
            }

            @SuppressLint("SimpleDateFormat")
            private String formatVideoName(long dateTaken) {
                Date date = new Date(dateTaken);
                SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_video_file_name));
                return dateFormat.format(date) + ".mp4";
            }
        }

    // -------------------
    // 方向侦听器
    // -------------------
    private void initOrientationListener() {
        // Created and enabled by each startCamera and disabled in onStop. Only a change to a
        // different rounded angle updates the camera, so small wobbles within one 90-degree bucket
        // are ignored.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int val) {
                if (val == ORIENTATION_UNKNOWN)  return;
                int finalVal = roundOrientation(val);
                if (finalVal != orientation) {
                    orientation = finalVal;
                    updateCameraOrientation();
                }
            }
        };
        orientationListener.enable();
    }

    // 更新摄像头方向
    private void updateCameraOrientation() {
        // Skipped while recording, so a video's orientation does not change mid-recording.
        // Examples: a back camera with sensor 90 and device 270 gives (90 + 270) % 360 = 0; a
        // front camera with sensor 270 and device 90 gives (270 - 90 + 360) % 360 = 180.
        if (cameraController != null && !recording) {
            int finalOrientation = 0;
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                Camera.CameraInfo camInfo = cameraController.getCameraInfo();
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    finalOrientation = (camInfo.orientation - orientation + 360) % 360;
                } else {
                    finalOrientation = (camInfo.orientation + orientation) % 360;
                }
            }
            cameraController.setOrientation(finalOrientation);
        }
    }

    // 方向值规整
    private int roundOrientation(int orientation) {
        // Rounds to the nearest multiple of 90, with 360 folded to 0. Examples: 44 gives 89 / 90 =
        // 0, so 0; 46 gives 91 / 90 = 1, so 90; 330 gives 375 / 90 = 4, so 360 % 360 = 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    // -------------------
    // 手动对焦
    // -------------------

    private void handleTouchFocus(View view, final MotionEvent event) {
        // A ring is shown only when no ring is active and triggerAutoFocus reports that focus
        // started. The touch coordinates in the surface view are used directly as the ring's
        // position in rootLayout.
        if (!focusing) {
            if (cameraController.triggerAutoFocus()) {
                showFocusRing(event.getX(), event.getY());
            }
        }
    }

    /**
     * Adds a ring the size of the drawable, centered on (x, y). Example: a 120 by 120 ring at
     * (500, 300) gets margins 440 and 240. It shrinks to half size over 300 ms about its center
     * and keeps that size.
     */
    private void showFocusRing(float x, float y) {
        rootLayout = (RelativeLayout) findViewById(R.id.layout);
        int resId = R.drawable.ico_focus_focusing;
        int[] size = BitmapUtils.getResourceSize(context.getResources(), resId);

        final ImageView focusRing = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size[0], size[1]);
        layoutParams.leftMargin = (int) (x - size[0] / 2);
        layoutParams.topMargin = (int) (y - size[1] / 2);
        focusRing.setImageResource(resId);
        rootLayout.addView(focusRing, layoutParams);
        focusRing.setVisibility(View.VISIBLE);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                focusRing.setImageResource(R.drawable.ico_focus_focusing);

                // The sleeps run on the executor so the UI thread is never blocked. 400 ms later
                // the focused icon is shown, and 200 ms after that the ring is removed and
                // focusing is cleared.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(400);
                            // View changes must run on the UI thread, so each step is posted back
                            // from the executor thread.
                            CameraActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    focusRing.setImageResource(R.drawable.ico_focus_focused);
                                }
                            });

                            Thread.sleep(200);
                            CameraActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    focusRing.clearAnimation();
                                    focusRing.setVisibility(View.GONE);
                                    rootLayout.removeView(focusRing);
                                    focusing = false;
                                }
                            });

                        } catch (InterruptedException e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        });

        focusRing.startAnimation(scaleAnimation);
        // Set right after the animation starts and cleared only by the final removal step. An
        // interrupted sleep leaves it set and the ring in place.
        focusing = true;
    }
}
