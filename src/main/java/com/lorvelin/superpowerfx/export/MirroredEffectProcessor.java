/*
 * Inserts a local effect pass before the inherited effect pass. resume() first mirrors the
 * mirrorSettings phase when it is a front-camera take, then runs the local pass; the local pass's
 * completion starts the inherited effect pass, and from there the parent's chain continues.
 * concatParts joins the local, effect and target outputs in that order, and estimateSize adds the
 * local pass to the progress totals.
 */
package com.lorvelin.superpowerfx.export;

import android.content.Context;

import com.lorvelin.superpowerfx.export.builder.ProcessorFactory;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.request.EffectVisualPart;

public class MirroredEffectProcessor extends EffectProcessor {
    private EffectVisualPart mirrorSettings;
    private OverlayClip processorParams;
    /**
     * Output of the local pass; it is the first part in the final concat.
     */
    private VideoProcessor localProcessor;
    private boolean buildupDone = false;

    public MirroredEffectProcessor(Context context, VideoProcessor.Callback listener, EffectVisual config, EffectVisualPart mirrorSettings, OverlayClip effectParams, OverlayClip processorParams) {
        super(context, listener, config, effectParams);
        this.mirrorSettings = mirrorSettings;
        this.processorParams = processorParams;
    }

    private void startLocalEffectProcessor() {
        if (cancelled) return;
        localProcessor = new ProcessorFactory()
                .setContext(getContext())
                .setListener(localListener)
                .setSettings(mirrorSettings)
                .setOverlayClip(processorParams)
                .createProcessor("standardProcessor");
        // Reset so the local pass's progress deltas start from zero.
        lastProgress = 0;
        localProcessor.start();
    }

    private final VideoProcessor.Callback localListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String message) {
            timber.log.Timber.d("Video effect processing error!");
            if (cancelled) return;
            listener.onError(message);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video effect processing started!");
        }

        @Override
        public void onProgress(long progress) {
            MirroredEffectProcessor.this.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            buildupDone = true;
            // The inherited effect pass runs only after the local pass has finished.
            startEffectProcessor();
        }
    };

    @Override
    public void resume() {
        if (cancelled) return;
        // The mirror stage calls resume() again when it is done. Clearing frontCamera after
        // starting it makes that second call take the other branch and run the local pass instead
        // of mirroring again.
        if (mirrorSettings.frontCamera) {
            mirror = new MirrorStage(this, mirrorSettings);
            mirror.start();
            mirrorSettings.frontCamera = false;
        } else {
            startLocalEffectProcessor();
        }
    }

    @Override
    void concatParts() {
        if (cancelled) return;
        // ########################
        // START CONCAT STAGE
        // ########################
        String pathMain = outputFile.getAbsolutePath();
        String pathTarget = (targetProcessor != null) ? targetProcessor.getOutputPath(): "";
        FfmpegController.getInstance().concatFiles(pathMain, new FfmpegController.ResultCallback() {
            @Override
            public void onResult(String path) {
                onProcessingComplete();
            }
        }, localProcessor.getOutputPath(), effectProcessor.getOutputPath(), pathTarget);
    }

    // adds the durations of the local effect pass to the progress total
    @Override
    void estimateSize() {
        super.estimateSize();
        long effectDuration = (long) (processorParams.getStart() + processorParams.getFrameTimeMs());
        if (mirrorSettings.frontCamera) estimatedSize += effectDuration;
        if (config.paused) estimatedSize += (2*effectDuration);
        else estimatedSize += effectDuration;
        totalWork += effectDuration;
    }
}
