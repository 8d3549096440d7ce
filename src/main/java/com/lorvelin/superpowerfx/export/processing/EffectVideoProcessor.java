/*
 * Runs one FFmpeg overlayFrames job over effectFiles and overlayClip on a new thread and reports
 * its progress, failure or completion through Callback. startProcessing and createListener are
 * protected, so a subclass can change the job or the listener and still keep runTask's error
 * handling. cancel forwards to the controller but leaves running set and tells the callback
 * nothing.
 */
package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.source.EffectFiles;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

public class EffectVideoProcessor implements VideoProcessor {
    private Context context;

    /**
     * Starts true and is cleared by success or failure; cancel does not clear it.
     */
    private boolean running = true;

    private long startTime;
    private TimeParser timeParser;

    /**
     * These fields are package-private, so other classes in this package can read or swap them
     * before start.
     */
    EffectFiles effectFiles;
    OverlayClip overlayClip;

    private Callback callback;

    public EffectVideoProcessor(Context context, EffectFiles effectFiles, OverlayClip overlayClip, Callback callback) {
        this.context = context;

        this.effectFiles = effectFiles;
        this.overlayClip = overlayClip;

        this.callback = callback;
        this.timeParser = new TimeParser();
    }

    private void onProcessingDone() {
        running = false;
        Timber.d("Processing video file is successfully complete. Function execution time is: " + (System.nanoTime() - startTime) / 1000000 + " milliseconds");
        callback.onFinished();
    }

    private void runTask() {
        try {
            startTimer();
        } catch (Exception e) {
            callback.onError("Something wrong " + e.getCause());
        }
    }

    private void logEvent(String message) {
    }

    private void startTimer() {
        startTime = System.nanoTime();
        startProcessing();
    }

    protected void startProcessing() {
        FfmpegController.getInstance().overlayFrames(effectFiles, overlayClip, createListener());
    }

    /**
     * Returns a new listener on each call, and that listener writes this processor's running flag.
     */
    protected FfmpegController.FfmpegListener createListener() {
        return new FfmpegController.FfmpegListener() {
            @Override
            public void onSuccess(String output) {

            }

            // Failure is logged and reported through onError; onFinish then reports nothing.
            @Override
            public void onFailure(String output) {
                Timber.e("Error processing effect part: %s", output);
                running = false;
                callback.onError(output);
            }

            @Override
            public void onProgress(int progress) {
                // Every progress value is logged before it is passed on.
                Timber.d(String.valueOf(progress));
                callback.onProgress(progress);
            }

            @Override
            public void onStart() {
                logEvent("onStart");
            }

            @Override
            public void onFinish() {
                // Because cancel leaves running true, an onFinish that follows a cancel with no
                // onFailure still reports onFinished.
                if (running) onProcessingDone();
            }
        };
    }

    public void cancel() {
        if (!running) return;
        FfmpegController.getInstance().cancel();
    }

    public void start() {
        new Thread(() -> this.runTask()).start();
    }

    @Override
    public String getOutputPath() {
        // Taken from effectFiles and not from the job, so this path is returned even before a run
        // or after a failed one.
        return effectFiles.getIntermediatePath();
    }
}
