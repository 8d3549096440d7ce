package com.lorvelin.superpowerfx.export.upload;

/**
 * Static no-op helpers; neither method touches the listener it is given.
 */
public final class FfmpegCallbacks {
    // Default progress handling: does nothing.
    public static void forwardProgress(FfmpegController.FfmpegListener listener, int percent) {
    }

    // Default start handling: does nothing.
    public static void forwardStart(FfmpegController.FfmpegListener listener) {
    }
}
