package com.lorvelin.superpowerfx.export.processing;

/**
 * One asynchronous FFmpeg step. start launches it, and getOutputPath names the file it leaves.
 */
public interface VideoProcessor {
    void start();

    void cancel();

    String getOutputPath();

    /**
     * Of the processors here, only BackgroundVideoProcessor calls onBegin.
     */
    interface Callback {
        void onBegin();

        void onProgress(long position);

        void onFinished();

        void onError(String error);
    }
}
