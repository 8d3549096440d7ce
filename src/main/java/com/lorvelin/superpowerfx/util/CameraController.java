/*
 * Drives the legacy android.hardware.Camera for the recording screen. prepareCamera opens the
 * selected camera on a worker thread, then on the UI thread sets the preview size, wraps the
 * camera in a CameraPreview added to the container, and hides the flashlight button when there is
 * no flash. release() detaches the preview and frees the camera; switchCamera stops the listener,
 * releases, flips between the back and front ids and prepares again. The preparing and
 * releaseRequested flags handle calls that arrive while a camera is still opening, and the torch
 * is switched through flash-mode parameters.
 */
package com.lorvelin.superpowerfx.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lorvelin.superpowerfx.view.record_video_activity.DrawingView;
import com.lorvelin.superpowerfx.view.record_video_activity.RecordVideoActivity;

import timber.log.Timber;

import java.io.File;
import java.util.List;

public class CameraController implements Camera.AutoFocusCallback {

    private ViewGroup container;
    private Display display;
    private RecordVideoActivity activity;
    private com.lorvelin.superpowerfx.view.record_video_activity.CameraPreview preview;
    private DrawingView touchArea;
    /**
     * True only after a preview has been attached, and cleared by release(); setTorch does nothing
     * while it is false.
     */
    public boolean previewing;

    private boolean torchOn= false;

    private Camera camera;
    private Camera.CameraInfo cameraInfo;

    /**
     * The facing constant is passed directly as the camera id to Camera.open and getCameraInfo;
     * switchCamera toggles it.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean hasMultipleCameras = Camera.getNumberOfCameras() > 1;
    /**
     * Volatile because the worker thread (through checkVideoSupport) and the UI thread both write
     * it.
     */
    private volatile boolean releaseRequested = false;
    private volatile boolean flashSupported = true;
    /**
     * Null until the first preparation's worker thread computes it; later preparations reuse that
     * result.
     */
    private Boolean videoSizeSupported = null;
    private boolean preparing = false;

    public CameraController(RecordVideoActivity activity, ViewGroup container, DrawingView touchArea) {
        this.activity = activity;
        this.container = container;
        this.touchArea = touchArea;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Calls made while a preparation is running start no other one, but keep the camera it opens;
     * preparing is cleared on the UI thread once the preview is attached or acquisition fails.
     */
    public void prepareCamera() {
        // Clears an earlier release request so that the camera being opened, or opened now, is
        // kept.
        releaseRequested = false;
        if (preparing) {
            return;
        }

        preparing = true;
        Timber.d("Started to prepare camera");

        new Thread() {
            @Override
            public void run() {
                // The check opens and releases the front camera through the camera field, so it
                // runs before the selected camera is opened below.
                if (videoSizeSupported == null) {
                    videoSizeSupported = checkVideoSupport();
                }

                // Null on failure; the UI step below checks for that. The camera field is set
                // only there, so release() never meets a camera that is still being opened.
                final Camera opened = openCamera(cameraId);
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                Timber.d("Acquired camera");
                flashSupported = hasFlash(opened);
                // The view changes and the camera field assignment happen on the UI thread, which
                // release() and the views also use.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camera = opened;
                        // If release() was called while the camera was opening, the newly opened
                        // camera is released here, before anything is built on it.
                        if (releaseRequested) {
                            release();
                        } else if (camera == null) {
                            Timber.d("Camera is null, sth went wrong in camera acquisition");
                        } else {
                            configurePreview();
                            Timber.d("Camera not null, set camera orientation");
                            preview = new com.lorvelin.superpowerfx.view.record_video_activity.CameraPreview(activity, camera, isFrontCamera());
                            preview.setTouchArea(touchArea);
                            // Clearing the container first leaves exactly one preview in it after
                            // repeated preparations.
                            container.removeAllViews();
                            container.addView(preview);
                            if (!flashSupported) {
                                activity.hideFlashlightButton();
                            }
                            Timber.d("Added preview view");
                            previewing = true;
                        }
                        preparing = false;
                    }
                });
            }
        }.start();
    }

    private static Camera openCamera(int id) {
        // Any exception from Camera.open, such as a RuntimeException when the camera cannot be
        // connected, is logged and turned into null.
        Camera c = null;
        try {
            c = Camera.open(id);
        } catch (Exception e) {
            Timber.d("Camera opening exception: " + e.getMessage());
            e.printStackTrace();
        }
        return c;
    }


    private void configurePreview() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            int useWidth = 1280;
            int useHeight = 720;
            // The first listed size that matches wins: exactly 1280x720 keeps the defaults, or a
            // size narrower than 1280 whose ratio rounds to 1.7 is taken. For example, with
            // 1920x1080, 800x480 and 1280x720, the first is too wide, and 800/480 = 1.667 rounds
            // to 1.7, so 800x480 is used. If nothing matches, 1280x720 is set anyway.
            for (Camera.Size s : sizes) {
                if (s.width == 1280 && s.height == 720) {
                    break;
                } else if (s.width < 1280 && roundToDecimals((double) s.width / s.height, 1) == 1.7) {
                    useWidth = s.width;
                    useHeight = s.height;
                    break;
                }
            }
            parameters.setPreviewSize(useWidth, useHeight);
            parameters.setPictureSize(useWidth, useHeight);
            camera.setParameters(parameters);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Setting the flag first makes a preparation that is still opening release its camera when it
     * reaches the UI thread; with no camera held, the flag is the only change.
     */
    public void release() {
        Timber.d("Releasing camera");
        releaseRequested = true;

        if (camera != null) {
            // This runs before previewing is cleared, because setTorch does nothing unless
            // previewing is true.
            turnTorchOff();
            previewing = false;
            camera.setPreviewCallback(null);
            // Removes the preview as a surface callback, so it no longer reacts to surface events
            // for a released camera.
            if (preview != null && preview.getHolder() != null) {
                preview.getHolder().removeCallback(preview);
            }
            if (container != null) {
                // runOnUiThread runs the removal at once on the UI thread and posts it from any
                // other thread, so from a worker thread it can happen after camera.release()
                // below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(preview);
                    }
                });
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * The listener is the preview, so this does nothing before the first preview has been built.
     */
    public void notifyListenerStopped() {
        if (getListener() != null) {
            getListener().onRecordingStopped();
        }
    }

    /**
     * Carries the numeric code that switchCamera throws with; a different code is used for a
     * single-camera device than for missing front video size support.
     */
    public static class CameraException extends Exception {
        private int code;

        CameraException(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public void switchCamera() throws CameraException {
        if (!hasMultipleCameras) {
            throw new CameraException(144);
        }
        // This is the front camera's 1280x720 result, so switching is refused in either direction
        // when that check failed.
        if (!videoSizeSupported) {
            throw new CameraException(211);
        }
        // The listener is told to stop while the camera is still held, before it is released and
        // the id is flipped.
        notifyListenerStopped();
        release();
        cameraId = (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        prepareCamera();
    }

    // checks whether the front camera can record 1280x720 video
    private boolean checkVideoSupport() {
        if (!hasMultipleCameras) {
            return false;
        }
        camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (camera == null) {
            return false;
        }

        try {
            if (camera.getParameters() == null) {
                release();
                // release() sets releaseRequested; clearing it keeps the selected camera, opened
                // next on the same thread, from being released on arrival.
                releaseRequested = false;
                return false;
            }
            List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();
            // Null when the camera has no separate video output; it then records at preview sizes.
            if (sizes == null)
                sizes = camera.getParameters().getSupportedPreviewSizes();
            int useWidth = 1280;
            int useHeight = 720;
            // The camera is released before the loop because only the size list already read is
            // needed.
            release();
            releaseRequested = false;
            for (Camera.Size s : sizes) {
                if (s.width == useWidth && s.height == useHeight) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            // The front camera is not kept open when its parameters cannot be read.
            release();
            releaseRequested = false;
            return false;
        }
        return false;
    }

    private boolean hasFlash(Camera c) {
        if (c == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = c.getParameters();
            if (parameters.getFlashMode() == null) {
                // no flash modes support flash in any mode
                return false;
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null || flashModes.isEmpty()) {
                return false;
            }
            if (flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                // the only flash mode is the flash being off which doesn't make sense to support
                return false;
            }
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
        return true;
    }


    /**
     * Rounds half up to the given decimals, at least 1. For example, 1.667 with 1 decimal gives
     * 16.67, then 17, then 1.7; 1.778 gives 1.8.
     */
    private double roundToDecimals(double value, int decimals) {
        int factor = 10;
        for (int i = 1; i < decimals; i++) factor *= 10;
        double scaled = value * factor;
        int rounded = (int) (scaled - (int) scaled >= 0.5 ? scaled+1 : scaled);
        return (double) rounded / factor;
    }

    /**
     * On success, this cancels focus on the controller's own camera field rather than on the
     * camera passed in.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            this.camera.cancelAutoFocus();
        }
    }

    /**
     * Before any preparation it returns true, since flashSupported starts true and cameraInfo is
     * still null.
     */
    public boolean hasUsableFlash() {
        return !isFrontCamera() && flashSupported;
    }

    /**
     * False until a preparation has filled in cameraInfo, even when cameraId is the front id.
     */
    public boolean isFrontCamera() {
        return cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }


    /**
     * Returns true only when the new flash mode was applied. It returns false when no preview is
     * running, no camera is held, the front id is selected, or setParameters throws.
     */
    private boolean setTorch(boolean newState) {
        // the cameraId check keeps the torch off on the front camera
        if (previewing && camera != null && cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            try {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(newState ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * torchOn records the requested state even when setTorch cannot apply it.
     */
    public boolean turnTorchOff() {
        torchOn = false;
        return setTorch(torchOn);
    }



    public boolean turnTorchOn() {
        torchOn = true;

        return setTorch(torchOn);
    }

    /**
     * The preview doubles as the listener; it is null before the first preparation, and release()
     * does not clear it.
     */
    public CameraListener getListener() {
        return preview;
    }

    public interface CameraListener {
        void onRecordingStarted(File file);

        void onRecordingStopped();
    }


}
