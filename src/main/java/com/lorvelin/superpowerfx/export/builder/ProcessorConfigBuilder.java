/*
 * Collects the settings for one TargetVideoProcessor through chained setters, each returning the
 * builder, and build passes them all to its constructor. The input path comes from the effect
 * settings, while the output path, time range, context and callback are set directly. Any field
 * left unset keeps its default: empty path strings, times of 0, and a null context or listener.
 */
package com.lorvelin.superpowerfx.export.builder;

import android.content.Context;

import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.TargetVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.request.EffectBase;

public class ProcessorConfigBuilder {
    private Context context;
    private VideoProcessor.Callback listener;

    private String inputPath = "";
    private String outputPath = "";

    private long startTime = 0L;
    private long endTime = 0L;

    /**
     * Reads the fields only at call time, so setters may run in any order, and the builder can
     * build again after further changes.
     */
    public TargetVideoProcessor build() {
        return new TargetVideoProcessor(context, inputPath, outputPath, startTime, endTime, listener);
    }

    public ProcessorConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public ProcessorConfigBuilder setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    public ProcessorConfigBuilder setListener(VideoProcessor.Callback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Front-camera takes read the mirrored file and others the phase video. Settings must not be
     * null.
     */
    public ProcessorConfigBuilder setSettings(EffectBase settings) {
        inputPath = settings.frontCamera
                ? VideoFilePaths.mirroredPath(settings)
                : VideoFilePaths.phaseVideoPath(settings);
        return this;
    }

    /**
     * Stores both values as given, without checking that start comes before end.
     */
    public ProcessorConfigBuilder setRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        return this;
    }
}
