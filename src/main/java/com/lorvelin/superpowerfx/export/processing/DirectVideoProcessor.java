/*
 * Runs one FFmpeg fadeAudio job on a new thread. It combines inputPath with secondaryPath, uses
 * the inputPath duration measured at construction, and writes outputPath. When useSecondary is
 * false no job runs, onFinished is reported at once and getOutputPath gives inputPath. onBegin is
 * never called, and cancel tells only the controller, so a cancelled job reports neither onError
 * nor onFinished to the callback.
 */
package com.lorvelin.superpowerfx.export.processing;

import android.content.Context;

import com.lorvelin.superpowerfx.export.MediaDurations;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.export.upload.TimeParser;

import timber.log.Timber;

public class DirectVideoProcessor implements VideoProcessor{
        private Context context;

        /**
         * Starts true, so cancel is forwarded to the controller even before start.
         */
        private boolean running = true;

        private long startTime;
        private TimeParser timeParser;

        private String inputPath;
        private String outputPath;
        private String secondaryPath;
        private Callback callback;
        /**
         * Boxed duration from MediaDurations, measured once and passed unchanged to fadeAudio.
         */
        private Long duration;

        private boolean useSecondary = true;

        public DirectVideoProcessor(
                Context context,
                String inputPath,
                String secondaryPath,
                String outputPath,
                boolean useSecondary,
                Callback callback

        ) {
            this.context = context;
            this.secondaryPath = secondaryPath;
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.callback = callback;
            // Measured at construction, so changes to inputPath between construction and start are
            // not seen.
            this.duration = MediaDurations.getMediaDuration(inputPath);
            this.useSecondary = useSecondary;

            this.timeParser = new TimeParser();
        }

        private void onProcessingDone() {
            // Cleared first so that a later cancel returns early.
            running = false;
            Timber.d("Processing video file is successfully complete. Function execution time is: %s  milliseconds", (System.nanoTime() - startTime) / 1000000);
            callback.onFinished();
        }

        private void runTask() {
            // On this skip path there is no job and no onBegin, and running stays true, so a later
            // cancel still reaches the controller.
            if (!useSecondary) {
                callback.onFinished();
                return;
            }

            // Exceptions thrown while starting reach onError with e.getCause() in the message,
            // which reads "null" when there is no cause; a failed job reaches it with its output.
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
                // A failure is reported through onError. Completion is reported only through
                // onFinish, unless the job failed or was cancelled.
                @Override
                public void onSuccess(String output) {

                }

                @Override
                public void onFailure(String output) {
                    // running is already false after cancel, so a failure caused by the cancel is
                    // dropped.
                    if (!running) return;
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
                    // running is false after cancel or failure, so only a job that neither failed
                    // nor was cancelled reports onFinished.
                    if (running) onProcessingDone();
                }
            };
            FfmpegController.getInstance().fadeAudio(inputPath, secondaryPath,  duration,  outputPath, listener);
        }

        public void cancel(){
            if (!running) return;
            // Cleared before the controller is cancelled, so any onFailure or onFinish that
            // follows finds it false and reports nothing.
            running = false;
            FfmpegController.getInstance().cancel();
        }

        public void start(){
            new Thread(() -> this.runTask()).start();
        }

    @Override
    public String getOutputPath() {
        // Matches runTask: outputPath is returned only when the fadeAudio job was run.
        return useSecondary ? outputPath : inputPath;
    }
}
