/*
 * Runs one effect export as a chain of asynchronous stages, each started from the previous stage's
 * completion callback. start() runs a MirrorStage, whose resume() starts the effect pass; the
 * effect pass leads to the target pass when the config is attached, then an ffmpeg concat into
 * outputFile, then (for paused configs) a looped audio track, then a merge with that audio and
 * finally cleanup and onFinished. Every stage checks the shared cancelled flag before starting,
 * and each pass feeds one running progress sum through onProgress. Subclasses override the start,
 * concat, estimate and resume steps to insert extra passes.
 */
package com.lorvelin.superpowerfx.export;

import android.content.Context;

import com.lorvelin.superpowerfx.export.builder.ProcessorFactory;
import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.TempFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.DirectVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.EffectVisual;

import java.io.File;

public class EffectProcessor implements ProcessingHost {

    private Context context;
    EffectVisual config;
    MirrorStage mirror;
    private OverlayClip effectParams;

    /**
     * Caller's callback: it receives errors, the running progress sum and the final onFinished.
     */
    protected VideoProcessor.Callback listener;
    // final output video
    File outputFile;
    // background audio track used by the final merge
    private File mergedAudioFile;

    public boolean processing = false;
    private boolean effectDone = false;
    private boolean targetDone = false;
    private boolean mergeDone = false;
    protected boolean stopped = false;
    boolean cancelled = false;

    // progress durations
    long totalWork = 1;
    /**
     * Zero means not computed yet; getEstimatedSize fills it on first use.
     */
    long estimatedSize = 0;
    private long progress = 0;
    /**
     * Last cumulative value reported by the current pass; reset to 0 whenever a new pass starts so
     * that pass's deltas begin fresh.
     */
    long lastProgress = 0;
    /**
     * Duration of the effect audio, set only for paused configs; the default of 1 keeps the copy
     * count free of division by zero.
     */
    private long durationUnit = 1;
    protected long startTime;

    private VideoProcessor mergeProcessor;

    VideoProcessor effectProcessor;
    VideoProcessor targetProcessor;

    protected VideoProcessor.Callback effectListener = new VideoProcessor.Callback() {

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
            EffectProcessor.this.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            effectDone = true;
            // Attached configs go through the target pass before concatenating; others concatenate
            // the effect output alone.
            if (config.attached)  startTargetProcessor();
            else concatParts();
        }
    };


    private VideoProcessor.Callback targetListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String message) {
            timber.log.Timber.d("Video target processing error!");
            if (cancelled) return;
            listener.onError(message);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video target processing started!");
        }

        @Override
        public void onProgress(long progress) {
            EffectProcessor.this.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            targetDone = true;
            concatParts();
        }
    };

    private VideoProcessor.Callback mergeListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String message) {
            timber.log.Timber.d("Video target processing error!");
            if (cancelled) return;
            listener.onError(message);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Merge with audio bg processing started!");
        }

        @Override
        public void onProgress(long progress) {
            EffectProcessor.this.onProgress(progress);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;
            mergeDone = true;
            onMergeFinished();
        }
    };

    public EffectProcessor(Context context, VideoProcessor.Callback listener, EffectVisual config, OverlayClip effectParams) {
        this.context = context;
        this.config = config;
        outputFile = new File(ResultFilePaths.finalVideoPath(config));
        mergedAudioFile = new File(FilePaths.mergedAudioPath(context));
        this.listener = listener;
        this.effectParams = effectParams;
    }

    private void startMergeProcessor() {
        if (cancelled) return;
        // ########################
        // START MERGE STAGE
        // ########################
        File sourceFile = new File(TempFilePaths.tempPath(getContext()));
        // Moves the concatenated result aside so the merge can write its output under the final
        // file's name.
        outputFile.renameTo(sourceFile);
        mergeProcessor = new DirectVideoProcessor(context, sourceFile.getAbsolutePath(), mergedAudioFile.getAbsolutePath(), outputFile.getAbsolutePath(), config.paused, mergeListener);
        lastProgress = 0;
        mergeProcessor.start();
    }

    private void onMergeFinished() {
        // ########################
        // ALL COMPLETE!
        // ########################
        listener.onProgress(getEstimatedSize());
        File result = new File(mergeProcessor.getOutputPath());
        result.renameTo(outputFile);
        timber.log.Timber.d("Processing all videos successfully complete! Function execution time is: %s milliseconds", ((System.nanoTime() - startTime) / 1000000));

        cleanupTempFiles();
        processing = false;
        listener.onFinished();
    }

    private void finishStage() {
        if (!config.paused) {
            startMergeProcessor();
        } else {
            // ########################
            // START MERGE MIXED STAGE
            // ########################
            int reps = durationUnit > 0 ? (int) (float) (totalWork / durationUnit) + 1 : 1;
            String audio = FilePaths.effectAudioPath(context);
            FfmpegController.getInstance().concatCopies(audio, reps, mergedAudioFile.getAbsolutePath(), new FfmpegController.ResultCallback() {
                @Override
                public void onResult(String path) {
                    timber.log.Timber.d("Processing complete!");
                    startMergeProcessor();
                }
            });
        }
    }

    private void cleanupTempFiles() {
        EffectFiles.deleteFile(mergedAudioFile.getAbsolutePath());
        EffectFiles.deleteFile(effectProcessor.getOutputPath());
        if (config.attached) {
            // The target output exists only for attached configs, which are the only ones that run
            // the target pass.
            EffectFiles.deleteFile(targetProcessor.getOutputPath());
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        FfmpegController.getInstance().cancel();
        processing = false;
    }

    @Override
    public long getEstimatedSize() {
        if (estimatedSize == 0) estimateSize();
        return estimatedSize;
    }

    @Override
    public void start() {
        // Nanosecond start mark, logged as elapsed milliseconds when the export completes.
        startTime = System.nanoTime();
        processing = true;
        mirror = new MirrorStage(this, config);
        mirror.start();
    }

    @Override
    public void onProgress(long progress) {
        // Adds the distance from the last report to the sum: a pass reporting 1000 and then 2500
        // adds 1000 and then 1500. A zero report is ignored, so it neither adds nor resets the
        // last value.
        if (progress == 0) return;
        long received = Math.abs(progress - lastProgress);
        lastProgress = progress;
        this.progress += received;
        listener.onProgress(this.progress);
    }

    @Override
    public Context getContext() {
        return context;
    }

    void concatParts() {
        if (cancelled) return;
        // ########################
        // START CONCAT STAGE
        // ########################
        String pathMain = outputFile.getAbsolutePath();
        // An empty string stands in for the target part when no target pass ran.
        String pathTarget = (targetProcessor != null) ? targetProcessor.getOutputPath(): "";
        FfmpegController.getInstance().concatFiles(pathMain, new FfmpegController.ResultCallback() {
            @Override
            public void onResult(String path) {
                onProcessingComplete();
            }
        }, effectProcessor.getOutputPath(), pathTarget);
    }

    void onProcessingComplete() {
        timber.log.Timber.d("Processing complete!");
        finishStage();
    }

    // sums the durations of every processing pass; used as the progress total
    void estimateSize() {
        // Effect length is the clip's start offset plus its frame time, in milliseconds.
        long effectDuration = (long) (effectParams.getStart() + effectParams.getFrameTimeMs());
        long mirroredDuration = (config.attached) ? MediaDurations.getMediaDuration(VideoFilePaths.phaseVideoPath(config.linkedEffect)): 0;
        estimatedSize = (int) (effectDuration + mirroredDuration);
        totalWork = estimatedSize;
        if (config.paused) {
            durationUnit = MediaDurations.getMediaDuration(FilePaths.effectAudioPath(context));
            estimatedSize *= 2;
        }
        if (config.frontCamera) estimatedSize += effectDuration;
        if (config.linkedEffect.frontCamera) estimatedSize += mirroredDuration;
    }

    protected void startEffectProcessor() {
        if (cancelled) return;
        effectProcessor = new ProcessorFactory()
                .setContext(context)
                .setListener(effectListener)
                .setSettings(config)
                .setOverlayClip(effectParams)
                .createProcessor("standardProcessor");
        // Reset so this pass's first progress report is measured from zero.
        lastProgress = 0;
        effectProcessor.start();
    }

    protected void startTargetProcessor() {
        EffectVisual setup = config;
        // "Heal" uses a fixed frame value for the target side
        int targetFrameCount = (setup.sound.equals("Heal")) ? 181 : setup.linkedEffect.slot;
        if (cancelled) return;
        // The target clip is built from the frame count alone.
        OverlayClip targetEffectParams = new OverlayClip.Builder()
                .setFrameRate(targetFrameCount)
                .buildTargetFrames();
        targetProcessor = new ProcessorFactory()
                .setContext(context)
                .setListener(targetListener)
                .setSettings(setup.linkedEffect)
                .setOverlayClip(targetEffectParams)
                .createProcessor("standardProcessor");
        lastProgress = 0;
        targetProcessor.start();
    }

    @Override
    public void resume() {
        if (cancelled) return;
        // Called by the mirror stage once mirroring has finished, failed or been skipped.
        startEffectProcessor();
    }
}
