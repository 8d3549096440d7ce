/*
 * Runs one FFmpeg overlayImage job on a new thread, passing inputPath and the image at
 * FilePaths.watermarkPath and writing to outputPath. It reports through Callback: onBegin, then
 * progress, then onFinished or onError. When useSecondary is false no job runs, onFinished is
 * reported at once and getOutputPath gives inputPath. The running and cancelled flags are shared
 * between the caller, the start thread and the listener, and the listener reads them to decide
 * what gets reported.
 */
package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

public class BackgroundVideoProcessor implements VideoProcessor {
    private Context context;

    /**
     * True only from just before onBegin until success or failure, so cancel does nothing before
     * start, after the end or on the skip path.
     */
    private volatile boolean running = false;
    /**
     * Set by cancel and never cleared; once it is set, the listener's onFailure and onFinish stay
     * silent.
     */
    private volatile boolean cancelled = false;

    private long startTime;
    private TimeParser timeParser;

    private String inputPath;
    private String outputPath;
    private String watermarkPath;

    private Callback callback;

    private boolean useSecondary = true;

    public BackgroundVideoProcessor(
            Context context,
            String inputPath,
            String outputPath,
            boolean useSecondary,
            Callback callback
    ) {
        this.context = context;
        this.watermarkPath = FilePaths.watermarkPath(context);
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.useSecondary = useSecondary;
        this.callback = callback;
        this.timeParser = new TimeParser();
    }

    private void onProcessingDone() {
        running = false;
        // The nanoTime difference divided by 1,000,000 gives milliseconds, so 2,500,000,000 ns
        // logs 2500.
        Timber.d("Processing video file is successfully complete. Function execution time is: %s  milliseconds", (System.nanoTime() - startTime) / 1000000);
        callback.onFinished();
    }

    private void runTask() {
        if (!useSecondary) {
            callback.onFinished();
            return;
        }

        try {
            // Set before onBegin and the job, so a cancel that arrives while the job runs reaches
            // the controller.
            this.running = true;
            callback.onBegin();
            startTimer();
        } catch (Exception e) {
            // e.getCause() reads null when the exception has no cause, which gives "Something
            // wrong null".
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
        FfmpegController.FfmpegListener listener = new FfmpegController.FfmpegListener() {
            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(String output) {
                if (cancelled) return;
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
                // After cancel or a failure, the controller's onFinish is ignored, so the callback
                // sees onError("Cancelled") or the failure instead of onFinished.
                if (running && !cancelled) {
                    onProcessingDone();
                }
            }
        };
        FfmpegController.getInstance().overlayImage(inputPath, watermarkPath, outputPath, listener);
    }

    public void cancel() {
        if (!running) return;
        this.cancelled = true;
        FfmpegController.getInstance().cancel();
        callback.onError("Cancelled");
    }

    public void start() {
        // runTask runs on this new thread, so onBegin and the skip path's onFinished are reported
        // off the caller's thread, while cancel's onError is reported on whichever thread calls
        // cancel.
        new Thread(() -> this.runTask()).start();
    }

    @Override
    public String getOutputPath() {
        return useSecondary ? outputPath : inputPath;
    }
}
