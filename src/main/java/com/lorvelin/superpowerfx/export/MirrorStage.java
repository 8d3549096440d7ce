/*
 * Runs up to two OverlayVideoProcessor passes one after the other: the phase's own video, then the
 * linked phase video when the phase is attached. Each pass is skipped when its take is not
 * front-camera. Every path, including a mirroring error, ends in exactly one host.resume(), so the
 * host's pipeline continues either way. Progress from both passes is forwarded to the host.
 */
package com.lorvelin.superpowerfx.export;

import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.OverlayVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.request.EffectVisual;

import java.io.File;

// mirrors the main and the linked phase videos when they are front-camera takes, then resumes
// the host
public class MirrorStage {

    private VideoProcessor processor;
    private ProcessingHost host;
    private boolean cancelled = false;
    private File sourceFile;
    private File backgroundSourceFile;
    private File mirroredFile;
    private File backgroundMirroredFile;
    private EffectVisual config;

    protected MirrorStage(ProcessingHost processingHost, EffectVisual phase) {
        host = processingHost;
        config = phase;
        sourceFile = new File(VideoFilePaths.phaseVideoPath(phase));
        backgroundSourceFile = new File(VideoFilePaths.phaseVideoPath(phase.linkedEffect));
        mirroredFile = new File(VideoFilePaths.mirroredPath(phase));
        backgroundMirroredFile = new File(VideoFilePaths.mirroredPath(phase.linkedEffect));
    }

    /**
     * Same as the other constructor, except that the main video is read from the given path
     * instead of the phase's own path.
     */
    protected MirrorStage(ProcessingHost processingHost, EffectVisual phase, String phasePath) {
        host = processingHost;
        config = phase;
        sourceFile = new File(phasePath);
        backgroundSourceFile = new File(VideoFilePaths.phaseVideoPath(phase.linkedEffect));
        mirroredFile = new File(VideoFilePaths.mirroredPath(phase));
        backgroundMirroredFile = new File(VideoFilePaths.mirroredPath(phase.linkedEffect));
    }

    private void resumeHost() {
        host.resume();
    }

    /**
     * When the main take is not front-camera, it goes straight to the linked video.
     */
    private void startForegroundMirror() {
        if (!config.frontCamera) {
            startBackgroundMirror();
            return;
        }
        processor = new OverlayVideoProcessor(host.getContext(), sourceFile.getAbsolutePath(), mirroredFile.getAbsolutePath(), foregroundListener);
        processor.start();
    }

    private void startBackgroundMirror() {
        // The linked video is mirrored only when the phase is attached and the linked take is
        // front-camera; otherwise the host resumes at once.
        if (!config.attached || !config.linkedEffect.frontCamera) {
            resumeHost();
            return;
        }
        processor = new OverlayVideoProcessor(host.getContext(), backgroundSourceFile.getAbsolutePath(), backgroundMirroredFile.getAbsolutePath(), backgroundListener);
        processor.start();
    }

    private VideoProcessor.Callback foregroundListener = new VideoProcessor.Callback() {
        @Override
        public void onError(String message) {
            timber.log.Timber.d("Video mirroring error!");
            // A mirroring error is only logged and the host still resumes, so the export carries
            // on.
            if (cancelled) return;
            resumeHost();
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video mirroring started!");
        }

        @Override
        public void onProgress(long progress) {
            host.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            startBackgroundMirror();
        }
    };

    private VideoProcessor.Callback backgroundListener = new VideoProcessor.Callback() {
        @Override
        public void onError(String message) {
            timber.log.Timber.d("Video mirroring error!");
            if (cancelled) return;
            resumeHost();
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video mirroring started!");
        }

        @Override
        public void onProgress(long progress) {
            host.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            resumeHost();
        }
    };

    /**
     * The mirrored copy when the main take was mirrored, otherwise the unchanged source.
     */
    public String getOutputPath() {
        return (config.frontCamera) ? mirroredFile.getAbsolutePath() : sourceFile.getAbsolutePath();
    }

    protected void start() {
        // When neither video needs mirroring, the host is resumed directly without creating a
        // processor.
        if (!config.frontCamera && !(config.attached && config.linkedEffect.frontCamera)) resumeHost();
        else startForegroundMirror();
    }
}
