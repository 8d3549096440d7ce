/*
 * Measures the duration of effectFiles' input, stores it on overlayClip, then runs FFmpeg
 * overlayFrameSequence on a new thread and reports through Callback. The duration is written into
 * the caller's OverlayClip, so the caller sees it after start. cancel forwards to the controller
 * only; running stays true and the callback is not told.
 */
package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.MediaDurations;
import com.lorvelin.superpowerfx.export.source.EffectFiles;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

public class MergeVideoProcessor implements VideoProcessor {
    private Context context;

    /**
     * Starts true, so cancel before start still reaches the shared controller.
     */
    private boolean running = true;

    private long startTime;
    private TimeParser timeParser;

    private EffectFiles effectFiles;
    private OverlayClip overlayClip;

    private Callback callback;

    public MergeVideoProcessor(Context context, EffectFiles effectFiles, OverlayClip overlayClip, Callback callback) {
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

    /**
     * Exceptions thrown while starting reach onError, with e.getCause() in the message; a failed
     * job reaches it with its output.
     */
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

    private void startProcessing() {
        // Measured on the worker thread at start, not at construction. This line is inside
        // runTask's try, so a throw here reaches onError as "Something wrong ...".
        this.overlayClip.setDuration(MediaDurations.getMediaDuration(effectFiles.getInputPath()));

        FfmpegController.FfmpegListener listener = new FfmpegController.FfmpegListener() {
            // onFailure reports onError. onFinish alone ends the step, unless the job failed.
            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(String output) {
                // Not guarded by running, so a failure after a cancel is still reported.
                running = false;
                callback.onError(output);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onStart() {
                logEvent("onStart");
            }

            @Override
            public void onFinish() {
                // running is false after a failure, so an onFinish that follows one reports
                // nothing.
                if (running) onProcessingDone();
            }
        };
        FfmpegController.getInstance().overlayFrameSequence(effectFiles, overlayClip,   listener);
    }

    public void cancel() {
        // running is cleared only by success or failure, so every cancel call before the job ends
        // is forwarded to the controller.
        if (!running) return;
        FfmpegController.getInstance().cancel();
    }

    public void start() {
        new Thread(() -> this.runTask()).start();
    }

    @Override
    public String getOutputPath() {
        // Same intermediate path that EffectVideoProcessor returns for the same EffectFiles.
        return effectFiles.getIntermediatePath();
    }
}
