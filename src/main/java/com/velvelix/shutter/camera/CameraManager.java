/*
 * Drives the legacy Android camera for a preview, photo and video screen, and exposes setters for
 * zoom, flash, focus, scene, white balance, exposure and picture size. The opened camera and its
 * id are static, so every instance shares one device: openCamera opens it lazily, and stopPreview
 * releases it and clears the cached parameters so the next call reopens it. Settings go through a
 * cached Camera.Parameters: ensureParameters builds it on demand, and applyParameters pushes it to
 * the camera and reads it back. As the SurfaceHolder callback it starts, resizes and stops the
 * preview. Photos run through optional autofocus and then takePicture, and video runs through
 * MediaRecorder, which unlocks the camera and later relocks it.
 */
package com.velvelix.shutter.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.velvelix.shutter.R;
import com.velvelix.shutter.activity.CameraActivity;
import com.velvelix.shutter.activity.SettingStore;
import com.velvelix.shutter.logging.ErrorLogger;
import com.velvelix.shutter.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Will set the camera parameters to take a picture of max size.
 */
public class CameraManager implements Callback {
	/**
	 * Callbacks fired during the focus and capture sequence; onPictureTaken receives the bytes
	 * from the JPEG picture callback.
	 */
	public interface CaptureListener {
		void onFocusStarted();

		void onFocusResult(boolean success);

		void onCaptureStarted();

		void onPictureTaken(final byte[] data);
	}

	/**
	 * Static, so every CameraManager shares the same opened camera and id; null means closed, and
	 * openCamera reopens it on demand.
	 */
	private static Camera camera = null;
	private static int cameraId = 0;

	/**
	 * Facing choice read by openCamera and ensureParameters; only switchCamera changes it.
	 */
	private static boolean useFrontCamera = false;

	/**
	 * Cached parameters; null means not built yet, and ensureParameters rebuilds it, for example
	 * after stopPreview clears it.
	 */
	private Camera.Parameters parameters;

	protected int previewWidth, previewHeight;

	private boolean previewing;
	private boolean focusing = false;
	/**
	 * While true, startAutoFocus skips onFocusStarted and a finished focus does not take a
	 * picture; triggerAutoFocus sets it and shootPhoto clears it.
	 */
	private boolean shutterPending; // whether a shutter release is pending
	/**
	 * Tracks the surface lifecycle callbacks; stopPreview only calls autoFocus(null) while the
	 * surface exists.
	 */
	private boolean surfaceReady = false;
	private Context context;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private CaptureListener captureListener;

	public void setCaptureListener(final CaptureListener listener) {
		captureListener = listener;
	}

	public CameraManager(Context context, SurfaceView surfaceView) {
		super();
		this.context = context;
		this.surfaceView = surfaceView;
	}

	/**
	 * CAMERA ---------------------------------------------------------------------------------
	 */
	public static Camera openCamera() {
		// Reuses an open camera; otherwise opens the id for the wanted facing, using id 0 when
		// findCameraId returns -1. If opening throws, one more attempt opens id 0; if that fails
		// too, null is returned, so callers must cope with null.
		try {
			if (camera == null) {
				ErrorLogger.logText("CameraCallback", "Open Camera " + cameraId);
				cameraId = findCameraId(useFrontCamera);
				if (cameraId == -1) {
					cameraId = 0;
				}
				camera = Camera.open(cameraId);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			try {
				cameraId = 0;
				camera = Camera.open(cameraId);
				ErrorLogger.logText("CameraCallback", "Open Camera " + cameraId);
			} catch (Exception ex) {
				ErrorLogger.logText("CameraCallback", "Can't open any Camera " + cameraId);
				Crashlytics.logException(ex);
			}
		}
		if (camera == null) {
			Crashlytics.log("We can't use any your camera!");
		}
		return camera;
	}

	/**
	 * Returns the first camera facing the wanted way, 0 when cameras exist but none match, and -1
	 * only when there are no cameras. Example: back camera at 0 and front at 1 with isFront true
	 * gives 1.
	 */
	private static int findCameraId(final boolean isFront) {
		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras > 0) {
			// falls back to the first camera when none faces the wanted way
			cameraId = 0;
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !isFront) || (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && isFront)) {
					cameraId = i;
					break;
				}
			}
		}
		Crashlytics.log("cameraId:" + cameraId);
		if (cameraId == -1) {
			Crashlytics.logException(new Throwable("Camera.getNumberOfCameras(); == -1" + Camera.getNumberOfCameras()));
		}
		return cameraId;
	}

	/**
	 * Builds a new CameraInfo on every call; if the lookup for the stored id throws, it retries
	 * with a freshly searched id.
	 */
	public Camera.CameraInfo getCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		if (cameraId != -1) {
			Crashlytics.log("getCameraInfo 方法中的  cameraId:  " + cameraId);
			try {
				Camera.getCameraInfo(cameraId, info);
			} catch (Exception e) {
				Crashlytics.logException(e);
				Camera.getCameraInfo(findCameraId(useFrontCamera), info);
			}
		}
		return info;
	}

	/**
	 * Reads the camera's current parameters and adjusts them locally (focus mode, largest picture
	 * size, JPEG) without pushing them to the camera. It also stores the supported preview and
	 * video size lists; findBestPreviewSize reads the preview list. Any throwable, such as
	 * openCamera returning null, yields null.
	 */
	private Camera.Parameters createParameters() {
		Camera.Parameters parameters = null;
		try {
			parameters = openCamera().getParameters();
			configureFocusMode(parameters); // set continuous or auto focus if available
			setLargestPictureSize(parameters); // set picture size
			parameters.setPictureFormat(ImageFormat.JPEG); // set picture format
			previewSizes = parameters.getSupportedPreviewSizes();
			videoSizes = parameters.getSupportedVideoSizes();

			if (previewSizes != null) {
				ErrorLogger.logEvent("--- 相机支持的预览宽高 ---");
				for (Size size : previewSizes) {
					ErrorLogger.logEvent("宽：" + size.width + " 高：" + size.height + " 宽高比：" + (float) size.width / (float) size.height);
				}
			}
		} catch (final Throwable e) {
			Crashlytics.logException(e);
			parameters = null;
		}
		return parameters;
	}

	/**
	 * On failure the camera is released through stopPreview, so the next open starts from scratch.
	 */
	private void bindPreviewDisplay(final SurfaceHolder holder) {
		try {
			openCamera().setPreviewDisplay(holder);
		} catch (final Throwable e) {
			stopPreview(); // release the camera
			Crashlytics.logException(e);
		}
	}

	/**
	 * Stores the surface and its size for startPreview. If the preview is already running while
	 * the surface is still being created, it only rebinds the display and restarts the preview
	 * without reapplying parameters. Otherwise startPreview runs the full sequence.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		ErrorLogger.logText("surfaceChanged", "width :" + width + " height: " + height);
		if (holder.getSurface() == null) {
			Crashlytics.log(" surfaceChanged holder.getSurface() == null");
			// preview surface does not exist
			return;
		}
		surfaceHolder = holder;
		previewWidth = width;
		previewHeight = height;
		if (previewing && holder.isCreating()) {
			Crashlytics.log(" surfaceChanged setPreviewDisplay");
			bindPreviewDisplay(holder);
			updatePreviewSize(width, height);
			if (camera == null) {
				Crashlytics.log(context.getString(R.string.we_can_t_use_any_camera));
				DeviceUtils.showToast(context, R.string.we_can_t_use_any_camera);
			} else {
				camera.startPreview();
			}
		} else {
			updatePreviewSize(width, height);
			startPreview(); // start/restart the preview
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Crashlytics.log(" surfaceCreated");
		surfaceReady = true;
	}

	/**
	 * The recorder is released first, then stopPreview locks and releases the camera. The shutter
	 * sound player is released and is recreated on the next shutter.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Crashlytics.log(" surfaceDestroyed");
		surfaceReady = false;
		try {
			releaseRecorder();
			stopPreview();
			if (shutterSound != null) {
				shutterSound.stop();
				shutterSound.release();
				shutterSound = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * Order: open, stop any running preview, push cached parameters, bind the surface, set display
	 * rotation, pick and store the preview size, build parameters if missing, then start. Any
	 * exception releases the camera through stopPreview.
	 */
	public void startPreview() {
		Crashlytics.log("StartPreview >>>>> CameraId: " + cameraId);
		try {
			camera = openCamera();
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			applyParameters();
			bindPreviewDisplay(surfaceHolder);
			configureDisplayOrientation(camera, cameraId);
			updatePreviewSize(previewWidth, previewHeight);
			ensureParameters();
			camera.startPreview();
		} catch (final Exception e) {
			stopPreview(); // release the camera
			Crashlytics.logException(e);
		}
		previewing = true;
	}

	/**
	 * Restarts the preview on the current camera without touching parameters, surface or
	 * orientation.
	 */
	public void resetPreview() {
		Crashlytics.log("ResetPreview >>>>> CameraId: " + cameraId);
		camera = openCamera();
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
		camera.startPreview();
		previewing = true;
	}

	/**
	 * The finally block releases the camera even if a shutdown call throws. Clearing camera and
	 * parameters afterwards makes the next openCamera reopen the device and ensureParameters
	 * rebuild the settings.
	 */
	public void stopPreview() {
		if (camera != null) {
			Crashlytics.log("StopPreview >>>>> CameraId: " + cameraId);
			try {
				camera.cancelAutoFocus();
				if (surfaceReady) {
					camera.autoFocus(null);
				}
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.lock();
			} catch (final Exception e) {
				Crashlytics.logException(e);
			} finally {
				camera.release();
			}
			camera = null;
			parameters = null;
			previewing = false;
		}
	}

	/**
	 * AUTOFOCUS ---------------------------------------------------------------------------------
	 */
	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(final boolean success, final Camera camera) {
			Crashlytics.log("autoFocus >> " + success);

			// Clearing focusing lets canAutoFocus allow the next cycle.
			focusing = false;
			if (captureListener != null) {
				captureListener.onFocusResult(success);
			}

			if (!shutterPending) {
				takePicture();
			}
		}
	};

	/**
	 * Returns false and does nothing when canAutoFocus refuses, for example when
	 * configureFocusMode chose continuous-picture mode.
	 */
	public boolean triggerAutoFocus() {
		boolean result = true;
		if (canAutoFocus()) {
			shutterPending = true;
			startAutoFocus();
		} else {
			result = false;
		}
		return result;
	}

	public boolean isFocusing() {
		return focusing;
	}

	/**
	 * True only in FOCUS_MODE_AUTO with parameters already built; it does not call
	 * ensureParameters, so it stays false until another call builds them.
	 */
	private boolean canAutoFocus() {
		return !focusing && parameters != null && parameters.getFocusMode().equals(
				Camera.Parameters.FOCUS_MODE_AUTO);
	}

	/**
	 * SHOOT ---------------------------------------------------------------------------------
	 */
	public void shootPhoto() {
		// captureListener must be set before this call; there is no null check here.
		captureListener.onCaptureStarted();
		shutterPending = false;
		takePicture();
	}

	/**
	 * Writes the current orientation as the JPEG rotation and pushes it before capture. The camera
	 * stops its preview after takePicture, hence previewing becomes false.
	 */
	private void takePicture() {
		if (camera == null) {
			ErrorLogger.logEvent("takePicture but mCamera is null");
			Crashlytics.logException(new Exception("takePicture but mCamera is null"));
			return;
		} else if (parameters != null) {
			parameters.setRotation(orientation);
			Crashlytics.log(" 当前相机的参数为: " + " width = " + parameters.getPictureSize().width + " height = " + parameters.getPictureSize().height);
			applyParameters();
		}
		camera.takePicture(shutterCallback, null, pictureCallback);
		previewing = false;
	}

	private final ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
			try {
				// Sound plays only when the notification stream volume is nonzero; the player is
				// created once and reused on later shutters.
				if (shutterSound == null && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					shutterSound = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				}

				if (shutterSound != null) {
					shutterSound.start();
				}
			} catch (final Exception e) {
				Crashlytics.logException(e);
			}
		}
	};

	private final PictureCallback pictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (captureListener != null) {
				captureListener.onPictureTaken(data);
			}
		}
	};

	/**
	 * With no camera, nothing happens and focusing stays false. If autoFocus throws, the picture
	 * is taken without focus.
	 */
	private void startAutoFocus() {
		try {
			if (camera != null) {
				focusing = true;
				Crashlytics.log("autoFocus >> start");
				if (!shutterPending) {
					captureListener.onFocusStarted();
				}
				camera.autoFocus(autoFocusCallback);
			}
		} catch (final Exception e) {
			Crashlytics.logException(e);
			takePicture(); // if autofocus fails, the photo should be taken
							// anyway
		}
	}

	/**
	 * Video and Audio Recording ---------------------------------------------------------------------------------
	 */
	private int orientation = 0;
	private MediaRecorder mediaRecorder;

	/**
	 * Optional recording size set by setVideoSize; when null the recorder keeps the profile's
	 * size.
	 */
	private Size videoSize;

	private List<Size> previewSizes;
	private List<Size> videoSizes;

	/** SystemClick */
	private MediaPlayer shutterSound;

	/**
	 * Unlocks the camera so MediaRecorder can use it, then configures sources, the high-quality
	 * profile, orientation and size, and starts writing to path. Returns true only when start
	 * succeeds; on failure stopRecord relocks the camera and restarts the preview.
	 */
	public boolean startRecord(final String path) {
		boolean result = false;
		try {
			camera.getParameters();
			camera.unlock();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		if (camera == null) {
			ErrorLogger.logException(new Exception("startRecord we_can_t_use_any_camera"));
			DeviceUtils.showToast(context, R.string.we_can_t_use_any_camera);
		} else {
			mediaRecorder.reset();
			mediaRecorder.setCamera(camera);

			// Set sources
			final CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			// setProfile has to follow the source setters, and the later setVideoSize overrides
			// the profile's frame size.
			mediaRecorder.setProfile(profile);

			mediaRecorder.setOrientationHint(orientation);

			try {
				// Leaves 128 KiB of headroom; with 10 MiB free the limit is 10,485,760 - 131,072 =
				// 10,354,688 bytes.
				long maxFileSize = getAvailableStorage() - 128 * 1024;
				mediaRecorder.setMaxFileSize(maxFileSize);
			} catch (final RuntimeException e) {
				Crashlytics.logException(e);
			}

			if (videoSize != null) {
				mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
			}

			/* Set listener */
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);

			/* Set the output file and start */
			try {
				mediaRecorder.setOutputFile(path);
				mediaRecorder.prepare();
				mediaRecorder.start();
				previewing = false;
				result = true;
			} catch (final Exception e) {
				e.printStackTrace();
				stopRecord();
				Crashlytics.logException(e);
			}
		}
		return result;
	}

	/**
	 * Relocks and reconnects the camera the recorder used, then restarts the preview with the
	 * cached parameters.
	 */
	public void stopRecord() {
		ErrorLogger.logText("CameraCallback", "stopRecord >>>>> " + cameraId);

		try {
			releaseRecorder();
			if (camera != null) {
				camera.lock();
				camera.reconnect();
				camera.stopPreview();
				applyParameters();
				camera.startPreview();
				previewing = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * stop can throw, for example when it is called right after start; the finally block still
	 * resets and releases the recorder and nulls it, so startRecord creates a new one.
	 */
	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.setOnInfoListener(null);
			mediaRecorder.setOnErrorListener(null);
			try {
				mediaRecorder.stop();
			} catch (final Exception e) {
				Crashlytics.logException(e);
			} finally {
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}

	/** 切换摄像头 */
	public void switchCamera(final boolean isFront) {
		// Releasing the camera first lets openCamera, reached through ensureParameters, open the
		// camera for the new facing and load that facing's saved photo size.
		stopPreview();
		useFrontCamera = isFront;
		getCameraInfo().facing = (isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		ensureParameters();
		ErrorLogger.logText("log", "switchCamera size =" + parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);
		startPreview();
	}

	/**
	 * Methods ---------------------------------------------------------------------------------
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean hasMultipleCameras() {
		return getCameraCount() > 1;
	}

	/** 获取可用相机数量 */
	private int getCameraCount() {
		try {
			Method m_get_camera_count = Camera.class.getMethod("getNumberOfCameras");
			if (m_get_camera_count != null) {
				final Object result = m_get_camera_count.invoke(camera);
				if (result != null) {
					return (Integer) result;
				}
			}
		} catch (final Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Keeps the size with the largest area, and the first one on ties. Example: 4000x3000
	 * (12,000,000) beats 4160x2340 (9,734,400).
	 */
	private void setLargestPictureSize(final Camera.Parameters p) {
		List<Size> sizes = p.getSupportedPictureSizes();
		if (sizes != null) {
			int targetSize = 0;
			int targetWidth = 0;
			int targetHeight = 0;
			for (int i = 0; i < sizes.size(); i++) {
				Size size = sizes.get(i);
				int thisSize = size.width * size.height;
				if (thisSize > targetSize) {
					targetSize = thisSize;
					targetWidth = size.width;
					targetHeight = size.height;
				}
			}
			ErrorLogger.logText("CameraCallback", "Pricutre size：" + targetWidth + " height:" + targetHeight);
			p.setPictureSize(targetWidth, targetHeight);
		}
	}

	/**
	 * Reading the parameters back keeps the cache matching what the driver kept. If pushing fails,
	 * the camera's current parameters replace the cache and the unaccepted changes are dropped.
	 */
	private void applyParameters() {
		try {
			openCamera().setParameters(parameters);
			parameters = openCamera().getParameters();
		} catch (Exception e) {
			ErrorLogger.logEvent("cameraCallback setParameters");
			Crashlytics.logException(e);
			Crashlytics.log("拿不到参数的异常：" + " width = " + parameters.getPictureSize().width + " height = " + parameters.getPictureSize().height);
			parameters = openCamera().getParameters();
		}
	}

	/**
	 * Builds the parameters once, then applies the saved photo size for the current facing, but
	 * only when both stored dimensions are positive; setPictureSize pushes it to the camera.
	 */
	private void ensureParameters() {
		if (parameters == null) {
			parameters = createParameters();
			if (parameters == null) {
				ErrorLogger.logEvent("initMParams mParameters == null");
				return;
			}
			int[] size = null;
			if (useFrontCamera) {
				size = SettingStore.loadPhotoSize(context);
			} else {
				size = SettingStore.loadBackPhotoSize(context);
			}
			ErrorLogger.logEvent("initMParams size = " + size[0] + "x" + size[1]);
			if (size[0] > 0 && size[1] > 0) {
				setPictureSize(size[0], size[1]);
			}
		}
	}

	public boolean isZoomSupported() {
		ensureParameters();
		return parameters.isZoomSupported();
	}

	public int getMaxZoom() {
		ensureParameters();
		return parameters.getMaxZoom();
	}

	public void setZoom(final int value) {
		ErrorLogger.logText("CameraCallback", "Zoom value:" + value);
		try {
			ensureParameters();
			parameters.setZoom(value);
			applyParameters();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public List<String> getSupportedWhiteBalance() {
		ensureParameters();
		return parameters.getSupportedWhiteBalance();
	}

	public void setWhiteBalance(final String value) {
		ensureParameters();
		parameters.setWhiteBalance(value);
		applyParameters();
	}

	public String getWhiteBalance() {
		ensureParameters();
		return parameters.getWhiteBalance();
	}

	public boolean isParametersNull() {
		ensureParameters();
		return parameters == null;
	}

	/**
	 * True only when auto, on and off are all supported.
	 */
	public boolean isFlashModesSupported() {
		ensureParameters();
		if (parameters == null) {
			ErrorLogger.logEvent("isSupportedFlashMode mParameters == null");
		} else {
			final List<String> supportedFlashMode = parameters.getSupportedFlashModes();
			if (supportedFlashMode == null || supportedFlashMode.size() == 0) {
				return false;
			}
			final boolean isFlashAuto = supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_AUTO);
			final boolean isFlashOn = supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_ON);
			final boolean isFlashOff = supportedFlashMode.contains(Camera.Parameters.FLASH_MODE_OFF);
			return isFlashAuto && isFlashOn && isFlashOff;
		}
		return false;
	}

	/**
	 * Flash codes are 0 for auto, 1 for on and 2 for off. Any other mode, or none, maps to -1.
	 */
	public int getFlashMode() {
		ensureParameters();
		final String flashMode = parameters.getFlashMode();
		return Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode) ? 0 : (Camera.Parameters.FLASH_MODE_OFF
				.equals(flashMode) ? 2 : (Camera.Parameters.FLASH_MODE_ON
				.equals(flashMode) ? 1 : -1));
	}

	/**
	 * Codes other than 0, 1 and 2 leave the flash unchanged but still reapply the parameters and
	 * restart the preview.
	 */
	public void setFlashMode(final int action) {
		ensureParameters();
		switch (action) {
		case 0: {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			break;
		}
		case 1: {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			break;
		}
		case 2: {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			break;
		}
		}
		applyParameters();
		openCamera().startPreview();
	}

	public int getMaxExposureCompensation() {
		ensureParameters();
		return parameters.getMaxExposureCompensation();
	}

	public int getMinExposureCompensation() {
		ensureParameters();
		return parameters.getMinExposureCompensation();
	}

	public int getExposureCompensation() {
		ensureParameters();
		return parameters.getExposureCompensation();
	}

	public void setExposureCompensation(final int value) {
		ensureParameters();
		parameters.setExposureCompensation(value);
		applyParameters();
	}

	/**
	 * Focus mode ---------------------------------------------------------------------------------
	 */
	protected void configureFocusMode(final Camera.Parameters params) {
		// Prefers continuous-picture, then auto; otherwise it keeps the driver's default mode.
		final List<String> modes = params.getSupportedFocusModes();
		if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	public List<String> getSupportedFocusModes() {
		ensureParameters();
		return parameters.getSupportedFocusModes();
	}

	public String getFocusMode() {
		ensureParameters();
		return parameters.getFocusMode();
	}

	public void setFocusMode(final String value) {
		ensureParameters();
		parameters.setFocusMode(value);
		applyParameters();
	}

	/**
	 * Scene mode ---------------------------------------------------------------------------------
	 */
	public List<String> getSupportedSceneModes() {
		ensureParameters();
		return parameters.getSupportedSceneModes();
	}

	public String getSceneMode() {
		ensureParameters();
		return parameters.getSceneMode();
	}

	public void setSceneMode(final String value) {
		ensureParameters();
		parameters.setSceneMode(value);
		applyParameters();
	}

	/**
	 * Color effect ---------------------------------------------------------------------------------
	 */
	public List<String> getSupportedColorEffects() {
		ensureParameters();
		return parameters.getSupportedColorEffects();
	}

	public String getColorEffect() {
		ensureParameters();
		return parameters.getColorEffect();
	}

	public void setColorEffect(final String value) {
		ensureParameters();
		parameters.setColorEffect(value);
		applyParameters();
	}

	/**
	 * Picture size ---------------------------------------------------------------------------------
	 */
	public List<Size> getSupportedPictureSizes() {
		ensureParameters();
		return parameters.getSupportedPictureSizes();
	}

	public Size getPictureSize() {
		// Unlike the other getters, this reads the camera directly and does not apply the saved
		// photo size.
		if (parameters == null) {
			parameters = openCamera().getParameters();
		}
		return parameters.getPictureSize();
	}

	public void setPictureSize(final Size picSize) {
		if (picSize != null) {
			setPictureSize(picSize.width, picSize.height);
		}
	}

	public void setPictureSize(final int width, final int height) {
		// Needs the parameters already built; this method does not call ensureParameters.
		parameters.setPictureSize(width, height);
		applyParameters();
	}

	public void setVideoSize(Size size) {
		videoSize = size;
	}

	/**
	 * Returns the chosen size, else the first supported video size, else null when the list is
	 * null or empty.
	 */
	public Size getVideoSize() {
		if (videoSize != null) {
			return videoSize;
		}
		final List<Size> sizes = getSupportedVideoSizes();
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		for (Size s : sizes) {
			ErrorLogger.logEvent("支持的 视频尺寸 width:" + s.width + " height: " + s.height);
		}
		return sizes.get(0);
	}

	public List<Size> getSupportedVideoSizes() {
		ensureParameters();
		return parameters.getSupportedVideoSizes();
	}

	/**
	 * SDCARD ---------------------------------------------------------------------------------
	 */
	private static long getAvailableStorage() {
		// Free bytes are available blocks times block size, computed in long; for example 1000
		// blocks of 4096 bytes give 4,096,000. Returns -1 when storage is not mounted or cannot be
		// read.
		try {
			if (isSdCardMounted()) {
				String storageDirectory = Environment.getExternalStorageDirectory().toString();
				StatFs stat = new StatFs(storageDirectory);
				long availableBlocks = stat.getAvailableBlocks();
				long size = stat.getBlockSize();
				long availableSpace = availableBlocks * size;
				return availableSpace;
			}
		} catch (final Exception e) {
			Log.e("CameraCallback", "Fail to access sdcard", e);
			Crashlytics.logException(e);
		}
		return -1;
	}

	private static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private boolean previewSizeFixed = false;

	/**
	 * Picks the preview size closest to the surface shape and resizes the SurfaceView to match;
	 * the new size is stored only in the cached parameters and reaches the camera on the next
	 * applyParameters. Needs CameraActivity.instance with measured header, footer and root views.
	 */
	private void updatePreviewSize(int width, int height) {
		try {
			camera = openCamera();
			camera.stopPreview();
			ensureParameters();
			Size bestPreviewSize = null;
			if (!previewSizeFixed) {
				bestPreviewSize = findBestPreviewSize(true, width, height);
				if (bestPreviewSize == null) {
					return;
				}

				float s = (float) bestPreviewSize.width / (float) bestPreviewSize.height;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView
						.getLayoutParams();

				// Example: width 1080 and a 1920x1080 preview give height 1920; with a 2340 root
				// and a 120 header plus 200 footer, 420 > 320, so the view sits below the header.
				lp.height = (int) (lp.width * s);
				ErrorLogger.logEvent("surfaceView 距离底部的距离" + surfaceView.getBottom());

				if((CameraActivity.instance.rootLayout.getMeasuredHeight()-  (int)(s * lp.width)) > (CameraActivity.instance.cameraHeader.getMeasuredHeight() + CameraActivity.instance.cameraFooter.getMeasuredHeight())){
					lp.setMargins(0, CameraActivity.instance.cameraHeader.getMeasuredHeight(), 0, 0);

				}else{
					lp.setMargins(0, 0, 0, 0);
				}

				adjustSurfaceView(true, bestPreviewSize);
				if (previewSizeFixed) {
					return;
				}
			}
			if (bestPreviewSize != null && parameters != null) {
				ErrorLogger.logEvent("最终决定的预览宽高: " + bestPreviewSize.width + "x"
						+ bestPreviewSize.height);
				parameters.setPreviewSize(bestPreviewSize.width,
						bestPreviewSize.height);
				previewSizeFixed = false;
			}
		} catch (Throwable e) {
			Crashlytics.logException(e);
		}

	}

	/**
	 * First looks for an exact match with the surface dimensions swapped, so a 1080x1920 surface
	 * matches 1920x1080. Otherwise it keeps the sizes whose ratio does not exceed the target.
	 * Example: target 1.778 against 1.333, 1.667 and 2.0 picks 1.667, because 2.0 gives a negative
	 * diff.
	 */
	private Size findBestPreviewSize(final boolean isPortrait, final int inputWidth, final int inputHeight) {
		int width = 0, height = 0;
		if (isPortrait) {
			width = inputWidth;
			height = inputHeight;
		} else {
			width = inputHeight;
			height = inputWidth;
		}
		for (Size size : previewSizes) {
			if (size.width == height && size.height == width) {
				ErrorLogger.logEvent("正好预览相同的宽高比：" + size.width + "x" + size.height);
				return size;
			}
		}
		Size bestSize = null;
		float targetRatio = (float) height / (float) width;
		float minDiffRatio = Float.MAX_VALUE;
		float finalRatio = 0;
		ErrorLogger.logEvent("期望的照片预览宽高比：" + targetRatio + " = " + inputWidth + "x" + inputHeight);
		if (previewSizes != null) {
			for (Size s : previewSizes) {
				float ratio = (float) s.width / (float) s.height;
				float diff = targetRatio - ratio;
				// A candidate with a smaller diff becomes the best size; among equal diffs the
				// wider one wins. If no size qualifies, the result is null.
				if (diff <= minDiffRatio && diff >= 0) {
					if (diff < minDiffRatio || s.width > bestSize.width) {
						bestSize = s;
						finalRatio = ratio;
					}
					minDiffRatio = diff;
				}
			}
		}
		ErrorLogger.logEvent("最终决定的照片预览宽高比：" + finalRatio);
		return bestSize;
	}

	/**
	 * Fits the preview aspect ratio to the display's shorter side; in portrait, a 1080-wide
	 * display with a 1920x1080 preview gives a height of 1920.
	 */
	protected boolean adjustSurfaceView(boolean isPortrait, Size previewSize) {
		if (previewSize == null) {
			return false;
		}
		ErrorLogger.logText("CameraCallback",
				"preview size: " + previewSize.width + " / " + previewSize.height);
		int previewWidth = previewSize.width;
		int previewHeight = previewSize.height;
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		int vw = dm.widthPixels;
		int vh = dm.heightPixels;
		double ratio = (double) previewWidth / previewHeight;
		if (vw > vh) {
			vw = (int) (ratio * vh);
		} else {
			vh = (int) (ratio * vw);
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.surfaceView
				.getLayoutParams();
		lp.width = vw;
		lp.height = vh;
		this.surfaceView.setLayoutParams(lp);
		return true;
	}

	/**
	 * Sets the preview display orientation from the sensor mounting angle and the current screen
	 * rotation.
	 */
	protected   void configureDisplayOrientation(final Camera camera,final int currentCameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(currentCameraId, info);
		int rotation = getDisplayRotation();
		int degrees = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front sensor at 270 with rotation 0 gives 270, then 360 - 270 = 90.
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
		} else { // back-facing
			// Example: a back sensor at 90 with rotation 90 gives 0.
			degrees = (info.orientation - rotation + 360) % 360;
		}
		camera.setDisplayOrientation(degrees);
	}

	/**
	 * Converts the display's Surface rotation constant to degrees; context must be an Activity for
	 * the cast to work.
	 */
	protected int getDisplayRotation() {
		int rotation = 0;
		switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		}
		return rotation;
	}

	
}
