/*
 * Shows a camera's live preview on a surface and records it to a file through MediaRecorder. The
 * surface callbacks start the preview. surfaceChanged restarts it with a one-shot frame callback
 * that scales the view from 0 to 1 and, when the host is RecordVideoActivity, shows its controls
 * and hides the preloader. A touch sets a camera focus area and briefly outlines the touched
 * square on the DrawingView given to setTouchArea. onRecordingStarted and onRecordingStopped come
 * from CameraController.CameraListener: they build, start, stop and release the recorder,
 * unlocking the camera for it and locking it again on release.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lorvelin.superpowerfx.util.CameraController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, CameraController.CameraListener {

    private final static String TAG = String.valueOf(CameraPreview.class);

    private Context context;

    private SurfaceHolder surfaceHolder;
    /**
     * Size given to the surface buffer in applyFixedSize, apart from the view's size on screen.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;

    /**
     * Must be non-null, because onTouchEvent unboxes it on every touch.
     */
    private Boolean touchDisabled;

    private DrawingView touchIndicator;
    private Camera camera;
    private boolean released = false;
    private boolean recording = false;
    /**
     * Starts true, so the first recording that starts re-applies the last touched focus area once;
     * after that it stays false.
     */
    private boolean focusPending = true;
    private MediaRecorder mediaRecorder;
    /**
     * Last touched focus area in camera coordinates (-1000..1000); null until the first touch, and
     * setFocusArea ignores null.
     */
    Rect focusRect;

    public CameraPreview(Context context, Camera camera, Boolean touchDisabled) {
        super(context);
        this.context = context;
        this.camera = camera;
        this.touchDisabled = touchDisabled;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        // Zero scale keeps the view invisible until the first preview frame reaches the callback
        // set in surfaceChanged.
        setScaleX(0);
        setScaleY(0);
    }

    private void applyFixedSize() {
        surfaceHolder.setFixedSize(previewWidth, previewHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            applyFixedSize();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceCreated has already started the preview while the surface is being created, so
        // nothing is restarted then.
        if (holder.isCreating()) {
            // surface is not ready so do not do anything
            return;
        }

        if (surfaceHolder.getSurface() == null) return;

        try {
            // The preview is stopped before the callback and display are set again; a failure here
            // is only logged, so the restart below still runs.
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping camera preview: " + e.getMessage());
        }

        try {
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    setScaleX(1);
                    setScaleY(1);

                    // The callback removes itself, so the reveal runs only on the first frame
                    // after each surfaceChanged.
                    CameraPreview.this.camera.setPreviewCallback(null);
                    if (context instanceof RecordVideoActivity) {
                        RecordVideoActivity activity = (RecordVideoActivity) context;
                        activity.showControls();

                        timber.log.Timber.d("Camera loading setting to INVIS");
                        activity.mPreloaderBackground.setVisibility(View.INVISIBLE);
                        activity.mPreloaderLabel.setVisibility(View.INVISIBLE);
                    }
                }
            });

            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            // A 200x200 pixel square centred on the touch, in view coordinates; the indicator
            // draws this same rect.
            Rect touchRect = new Rect(
                    (int) (x - 100),
                    (int) (y - 100),
                    (int) (x + 100),
                    (int) (y + 100));

            // map the touch area to the camera's -1000..1000 focus coordinates, clipped to them
            // for touches near an edge
            final Rect targetFocusRect = new Rect(
                    touchRect.left * 2000 / this.getWidth() - 1000,
                    touchRect.top * 2000 / this.getHeight() - 1000,
                    touchRect.right * 2000 / this.getWidth() - 1000,
                    touchRect.bottom * 2000 / this.getHeight() - 1000);
            // Example on a 1000x1000 view: a touch at (50, 500) gives left = -50*2000/1000-1000 =
            // -1100 and right = 150*2000/1000-1000 = -700, and intersect clips left to -1000.
            targetFocusRect.intersect(-1000, -1000, 1000, 1000);

            this.focusRect = targetFocusRect;
            setFocusArea(focusRect);
            if (touchIndicator != null) {
                touchIndicator.setHighlight(true, touchRect);
                touchIndicator.invalidate();
                // The highlight is cleared 300 ms later on the thread that created this Handler,
                // the UI thread that delivers touches.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        touchIndicator.setHighlight(false, new Rect(0, 0, 0, 0));
                        touchIndicator.invalidate();
                    }
                }, 300);
            }
        }
        // Returning false on ACTION_DOWN means the rest of the gesture is not delivered here, so
        // only the first contact of a gesture sets focus.
        return false;
    }

    public void setTouchArea(DrawingView view) {
        touchIndicator = view;
    }

    /**
     * Empty, because a SurfaceView has no children to place.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing to do here
    }

    @Override
    public void onRecordingStarted(File outputFile) {
        try {
            // prepareRecorder releases the recorder itself and returns false when prepare fails;
            // an exception thrown while configuring is logged here and leaves recording unchanged.
            recording = prepareRecorder(outputFile);

        } catch (Exception err) {
            timber.log.Timber.e(err);
        }

        if (recording) {
            // start() can still fail, e.g. when the camera or microphone is busy; the recorder is
            // then released as after a failed prepare.
            try {
                // If start throws, the recorder is released and the camera relocked, the same as
                // after a failed prepare.
                mediaRecorder.start();
            } catch (RuntimeException startException) {
                timber.log.Timber.e(startException);
                releaseRecorder();
                recording = false;
                return;
            }
            // Runs once, on the first successful start; setFocusArea ignores a null area, so
            // nothing happens if there has been no touch yet.
            if (focusPending) {
                setFocusArea(focusRect);
                focusPending = false;
            }
            timber.log.Timber.d("Mediarecorder started!");
        }
    }

    @Override
    public void onRecordingStopped() {
        // stop is called only on a recorder that started. A failure, such as stopping before any
        // data was recorded, is logged and the recorder is still released.
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException stopException) {
                timber.log.Timber.e(stopException);
            }
        }
        releaseRecorder();
        recording = false;
    }

    /**
     * Returns true when the recorder is prepared and ready for start. On false, the recorder has
     * already been released and the camera relocked.
     */
    private boolean prepareRecorder(File outputFile) {
        prepareMediaRecorder(outputFile.getAbsolutePath());
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Illegal state exception while preparing Media Recorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IO exception while preparing Media Recorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        Log.d(TAG, "Prepared recorder successfully");
        return true;
    }

    /**
     * After a successful focus it calls cancelAutoFocus; errors from the camera are only logged.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                try {
                    CameraPreview.this.camera.cancelAutoFocus();
                } catch (Exception e) {
                    timber.log.Timber.e(e);
                }
            }
        }
    };

    /**
     * The steps follow the order MediaRecorder requires: unlock and attach the camera, set the
     * sources, set the profile (output format and encoders), then set the output file, all before
     * prepare.
     */
    private void prepareMediaRecorder(String outputFile) {
        Log.d(TAG, "Started preparing media recorder");
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The 720p profile, with its codec and container set to H.264 in MPEG-4.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        mediaRecorder.setProfile(profile);
        timber.log.Timber.d("Going to record to file: %s", outputFile);
        mediaRecorder.setOutputFile(outputFile);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                timber.log.Timber.d("On info!");
            }
        });
    }

    /**
     * Does nothing when there is no recorder, so it can run after a failed prepare and again on
     * stop. reset and release come before camera.lock so that this code gets the camera back only
     * after the recorder has let go of it.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (IllegalStateException e) {
                timber.log.Timber.e(e);
            }
            try {
                camera.lock();
            } catch (RuntimeException e) {
                timber.log.Timber.e(e);
            }
            mediaRecorder = null;
        }
    }

    /**
     * Sets one focus area with weight 1000, the highest, then starts autofocus. Any camera error
     * is printed and logged, not thrown.
     */
    public void setFocusArea(Rect focusArea) {
        if (focusArea == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();

            List<Camera.Area> focusAreas = new ArrayList<>();
            Camera.Area area = new Camera.Area(focusArea, 1000);
            focusAreas.add(area);

            parameters.setFocusAreas(focusAreas);
            camera.setParameters(parameters);

            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Unable to autofocus");
        }
    }
}
