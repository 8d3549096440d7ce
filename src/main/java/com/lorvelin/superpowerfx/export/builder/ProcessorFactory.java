package com.lorvelin.superpowerfx.export.builder;

import android.content.Context;

import com.lorvelin.superpowerfx.export.paths.settings.TempFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.EffectVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.MergeVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.EffectFiles;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.request.EffectBase;

public class ProcessorFactory {
    private Context context;
    private VideoProcessor.Callback listener;
    private OverlayClip overlayClip;
    private EffectFiles effectFiles;

    private String path = "";

    /**
     * Unknown types throw, and so does a null type, because switching on a String dereferences it.
     * Call setSettings first, or effectFiles is still null here.
     */
    public VideoProcessor createProcessor(String type) {
        switch (type) {
            case "standardProcessor":
                return new EffectVideoProcessor(context, effectFiles, overlayClip, listener);
            case "teleportProcessor":
                return new MergeVideoProcessor(context, effectFiles, overlayClip, listener);
            case "oreoProcessor":
                // Switches the shared EffectFiles to its intermediate file before the processor
                // receives it. Later processors from this factory get the same effectFiles until
                // setSettings runs again.
                effectFiles.useIntermediate();
                return new EffectVideoProcessor(context, effectFiles, overlayClip, listener);
            default:
                throw new RuntimeException("Type not found!");
        }
    }

    public ProcessorFactory setContext(Context context) {
        this.context = context;
        return this;
    }

    public ProcessorFactory setListener(VideoProcessor.Callback listener) {
        this.listener = listener;
        return this;
    }

    public ProcessorFactory setOverlayClip(OverlayClip overlayClip) {
        this.overlayClip = overlayClip;
        return this;
    }

    /**
     * Call after setContext, because effectFiles is created here with the context held at this
     * moment. A timed effect uses the concatenated temp file even if it is also a front-camera
     * take.
     */
    public ProcessorFactory setSettings(EffectBase settings) {
        path = settings.timed
                ? TempFilePaths.concatenatedPath(settings)
                : settings.frontCamera
                ? VideoFilePaths.mirroredPath(settings)
                : VideoFilePaths.phaseVideoPath(settings);

        effectFiles = EffectFiles.create(context, settings, path);
        return this;
    }
}
