/*
 * Trims inputPath into outputPath on a new thread through FFmpeg trimVideo, between trimStart and
 * trimEnd, and reports progress, failure or completion through Callback. The job always runs,
 * onBegin is never called, and getOutputPath always gives outputPath. cancel forwards to the
 * controller but leaves running true and does not notify the callback.
 */
package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

public class TargetVideoProcessor implements VideoProcessor{
    private Context context;

    /**
     * Starts true, so cancel before start still reaches the controller.
     */
    private boolean running = true;

    private long startTime;
    private TimeParser timeParser;

    private String inputPath;
    private String outputPath;
    private Callback callback;
    /**
     * trimStart and trimEnd are passed unchanged to trimVideo; nothing here checks their order or
     * range.
     */
    private long trimStart;
    private long trimEnd;

    public TargetVideoProcessor(Context context, String inputPath, String outputPath, long trimStart, long trimEnd, Callback callback) {
        this.context = context;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.callback = callback;

        this.timeParser = new TimeParser();
    }

    private void onProcessingDone() {
        // Cleared so that later cancel calls return early. The log divides nanoseconds by
        // 1,000,000, so 2,500,000,000 ns logs 2500 ms.
        running = false;
        Timber.d("Processing video file is successfully complete. Function execution time is: " + (System.nanoTime() - startTime) / 1000000 + " milliseconds");
        callback.onFinished();
    }

    /**
     * Exceptions thrown while starting go to onError, with e.getCause() in the message; a failed
     * trim goes there with its output.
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
        FfmpegController.FfmpegListener listener = new FfmpegController.FfmpegListener() {
            // onFailure reports onError. onFinish alone calls onProcessingDone and so onFinished,
            // unless the trim failed.
            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(String output) {
                // Not guarded by running, so a failure after cancel still reaches onError.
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
                // After onFailure, running is false, so onFinished is not reported as well.
                if (running) onProcessingDone();
            }
        };
        FfmpegController.getInstance().trimVideo(inputPath, outputPath, trimStart, trimEnd,  listener);
    }

    public void cancel(){
        if (!running) return;
        // running is left true, so what the callback hears after a cancel depends on whether the
        // controller calls onFailure before onFinish.
        FfmpegController.getInstance().cancel();
    }

    public void start(){
        // Each call starts a new thread and a new trim job.
        new Thread(() -> this.runTask()).start();
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }
}
