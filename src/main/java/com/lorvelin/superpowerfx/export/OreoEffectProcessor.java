/*
 * startTargetProcessor acts as a three-state switch driven by firstPartDone and partsMerged. The
 * first call records part A's output, replaces config with effect.secondaryPart and runs the oreo
 * pass. The second call records part B's output and concatenates A and B. The concat callback
 * makes the third call, which runs the inherited target pass. Because config is replaced, every
 * later stage reads the secondary part's settings. The switch is reached only from the effect
 * listener while the current config is attached.
 */
package com.lorvelin.superpowerfx.export;

import android.content.Context;

import com.lorvelin.superpowerfx.export.builder.ProcessorFactory;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectVisual;

import java.io.File;

// processes the effect in two parts (A and B), merges them, then runs the target part
public class OreoEffectProcessor extends EffectProcessor {

    private final Effect effect;

    private boolean firstPartDone = false;
    private boolean partsMerged = false;

    private String firstPartPath;
    private String mergedPath;
    private String mergeOutputPath;

    public OreoEffectProcessor(Context context, VideoProcessor.Callback listener, EffectVisual config, OverlayClip effectParams, Effect effect) {
        super(context, listener, config, effectParams);
        this.effect = effect;
    }

    /**
     * Reads config.slot when called, which is after config has been switched, so the frames come
     * from the secondary part.
     */
    private OverlayClip buildMergeParams() {
        return new OverlayClip.Builder()
                .setFrameRate(config.slot)
                .buildFrames();
    }

    private void mergeParts() {
        // String.replace changes every occurrence: "/tmp/effect_a.mp4" becomes "/tmp/merge_a.mp4".
        mergeOutputPath = firstPartPath.replace("effect", "merge");
        FfmpegController.getInstance().concatFiles(mergeOutputPath, new FfmpegController.ResultCallback() {
            @Override
            public void onResult(String path) {
                // The A+B result replaces part B's file, so the effect pass's output path now
                // points at the merged video for the final concat and cleanup.
                new File(mergeOutputPath).renameTo(new File(mergedPath));
                startTargetProcessor();
            }
        }, firstPartPath, mergedPath);
    }

    @Override
    protected void startEffectProcessor() {
        super.startEffectProcessor();
    }

    private void startOreoProcessor() {
        if (cancelled) return;
        effectProcessor = new ProcessorFactory()
                .setContext(getContext())
                .setListener(effectListener)
                .setSettings(config)
                .setOverlayClip(buildMergeParams())
                .createProcessor("oreoProcessor");
        lastProgress = 0;
        effectProcessor.start();
    }

    @Override
    protected void startTargetProcessor() {
        timber.log.Timber.d("startTargetProcessor: finished A-B processing part");
        if (!firstPartDone) {
            firstPartPath = effectProcessor.getOutputPath();
            timber.log.Timber.d("startTargetProcessor: starting B part");
            // Switched before startOreoProcessor so the oreo pass is built from the secondary
            // part.
            config = effect.secondaryPart;
            startOreoProcessor();
            firstPartDone = true;
        } else if (!partsMerged) {
            timber.log.Timber.d("startTargetProcessor: starting merging A-B part");
            mergedPath = effectProcessor.getOutputPath();
            partsMerged = true;
            mergeParts();
        } else {
            timber.log.Timber.d("startTargetProcessor: starting finish part");
            super.startTargetProcessor();
        }
    }
}
