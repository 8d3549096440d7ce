package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

/**
 * Mirrors inputPath into outputPath with flipHorizontal; getOutputPath returns outputPath.
 */
public class OverlayVideoProcessor implements VideoProcessor{
    private Context context;

    /**
     * Starts true, so cancel before start is still forwarded to the shared controller.
     */
    private boolean running = true;

    private long startTime;
    private TimeParser timeParser;

    String outputPath;
    String inputPath;

    private Callback callback;


    public OverlayVideoProcessor(Context context, String inputPath, String outputPath, Callback callback) {
        this.context = context;

        this.inputPath = inputPath;
        this.outputPath = outputPath;

        this.callback = callback;

        this.timeParser = new TimeParser();
    }

    private void onProcessingDone() {
        running = false;
        Timber.d("Processing video file is successfully complete. Function execution time is: %s  milliseconds"
                , (System.nanoTime() - startTime) / 1000000);
        callback.onFinished();
    }

    /**
     * Exceptions thrown while starting are reported as onError with e.getCause(), a failed flip
     * as onError with its output. Success comes only through onFinish.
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
            // onFailure reports onError; otherwise onFinish is the only signal that the step
            // ended.
            @Override
            public void onSuccess(String output) {

            }

            @Override
            public void onFailure(String output) {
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
                if (running) onProcessingDone();
            }
        };
        FfmpegController.getInstance().flipHorizontal(inputPath, outputPath, listener);
    }

    /**
     * Cancels the shared FfmpegController job. Once finished, running is false and this does
     * nothing.
     */
    public void cancel(){
        if (!running) return;
        FfmpegController.getInstance().cancel();
    }

    public void start(){
        new Thread(() -> this.runTask()).start();
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }
}
