/*
 * Runs one export as a chain of asynchronous stages, where each stage's onFinished callback starts
 * the next. The probe runs through MirrorStage. After resume(), an optional effect pass and a cut
 * pass run over ranges from FrameTimer, then a render of request.linkedEffect, then an FFmpeg
 * concatenation of those parts, then the teleport pass on the shared overlayClip. When
 * request.paused is set, the effect audio is looped and merged into finalFile. Each stage starts
 * only while cancelled is false, and stage errors go straight to listener.onError. All stages
 * share lastProgress and processedTime, which turn per-stage times into one running total measured
 * against totalTime.
 */
package com.lorvelin.superpowerfx.export;

import android.content.Context;

import com.lorvelin.superpowerfx.export.builder.ProcessorConfigBuilder;
import com.lorvelin.superpowerfx.export.builder.ProcessorFactory;
import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.TempFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.DirectVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.TargetVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.timing.FrameTimer;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.EffectVisual;

import java.io.File;

/**
 * Class that perform export action of videos using {@link VideoProcessor}.
 *
 * @see MirrorStage
 */
public class StandardExporter implements ProcessingHost {

    private Context context;

    /**
     * Set true by start() and set false again by cancel() or finishAll().
     */
    public boolean running = false;
    private long startTime;
    private MirrorStage probeTask;
    private OverlayClip overlayClip;

    private VideoProcessor.Callback listener;

    private VideoProcessor cutProcessor;

    private TargetVideoProcessor effectProcessor;

    private VideoProcessor teleportProcessor;

    /**
     * Renders request.linkedEffect. Its output is the last part joined in concatParts.
     */
    private VideoProcessor standardProcessor;

    private VideoProcessor mergeProcessor;

    private EffectVisual request;

    private boolean videoDone = false;
    private boolean targetDone = false;
    private boolean mergeDone = false;
    private boolean paused = false;
    private boolean cancelled = false;

    private FrameTimer.TimingInfo timing;

    private File tempFile;
    private File finalFile;
    private File noAudioResultFile;

    /**
     * Length in milliseconds of the phase video, read once in computeDuration. The initial 1 is
     * replaced there, and becomes 0 if the file cannot be read.
     */
    private long duration = 1;
    /**
     * Estimated sum of all stage times. finishAll reports it as the final progress and
     * getEstimatedSize returns it.
     */
    private long totalTime = 0;
    /**
     * Running sum of progress differences across every stage, forwarded to listener.onProgress.
     */
    private long processedTime = 0;
    /**
     * Last time reported by the current stage. It is reset to 0 whenever a stage starts.
     */
    private long lastProgress = 0;
    /**
     * Length of the effect audio, read only when request.paused is set. mergeAudio divides by it
     * and falls back to one copy when it is 0.
     */
    private long referenceDuration = 1;

    /**
     * Creates instance of this class.
     *
     * @param context                Android context.
     * @param listener               Receives progress, errors and completion.
     * @param effectRequest          Export request.
     * @param overlayClip Overlay clip used by the teleport processor.
     */
    public StandardExporter(Context context, VideoProcessor.Callback listener, EffectVisual effectRequest,
                     OverlayClip overlayClip) {
        this.context = context;
        request = effectRequest;
        finalFile = new File(ResultFilePaths.finalVideoPath(effectRequest));
        tempFile = new File(FilePaths.mergedAudioPath(context));
        noAudioResultFile = new File(ResultFilePaths.resultNoAudioPath(effectRequest));
        this.listener = listener;
        this.overlayClip = overlayClip;

        // Called before timing exists, so overlayClip.getStart() here is the clip's initial start,
        // not timing.delay.
        computeDuration();
    }

    //region: Start & resume action

    /**
     * Starts exporting process.
     */
    @Override
    public void start() {

        // Used only for the elapsed-milliseconds log line in finishAll.
        startTime = System.nanoTime();

        running = true;

        // Only the probe starts here. The remaining stages begin from resume(), which must come
        // after this because startNext reads probeTask's output path.
        probe();
    }

    @Override
    public long getEstimatedSize() {
        return totalTime;
    }

    @Override
    public void cancel() {
        // The flag is set before FFmpeg is cancelled, so callbacks arriving during or after the
        // cancellation return without reporting an error or starting another stage.
        cancelled = true;

        FfmpegController.getInstance().cancel();

        running = false;
    }

    /**
     * Continues exporting with the timing prepared from the probe output.
     */
    @Override
    public void resume() {
        if (cancelled) return;

        startNext();
    }
    //endregion

    //region: Processors

    private void startEffectProcessor() {
        if (cancelled) return;

        // Renders the effect from timing.position over timing.duration into the first temp path.
        // This output becomes the first concatenated part.
        effectProcessor = new ProcessorConfigBuilder()
                .setContext(context)
                .setSettings(request)
                .setOutputPath(TempFilePaths.firstPath(request))
                .setRange(timing.position, timing.duration)
                .setListener(effectListener)
                .build();

        // Clearing lastProgress makes this stage's first report count in full, instead of as a
        // difference from the previous stage's last time.
        lastProgress = 0;
        effectProcessor.start();
    }

    private final VideoProcessor.Callback effectListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String msg) {
            timber.log.Timber.d("Video effect processing error!");

            if (cancelled) return;

            listener.onError(msg);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video effect processing started!");
        }

        @Override
        public void onProgress(long time) {
            StandardExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;
            timber.log.Timber.d("Processing complete!");

            // The cut pass always follows the effect pass, so both parts exist before
            // concatenation.
            startCutProcessor();
        }
    };

    private void probe() {
        // MirrorStage receives this exporter as its host, plus the phase video. startNext later
        // hands its output path to FrameTimer.
        probeTask = new MirrorStage(this, request, VideoFilePaths.phaseVideoPath(request));
        probeTask.start();
    }

    private void startCutProcessor() {
        if (cancelled) return;

        // Covers timing.deadline up to deadline plus interval, cast to long, and produces the
        // second concatenated part. It also runs when the effect pass was skipped.
        cutProcessor = new ProcessorConfigBuilder()
                .setContext(context)
                .setSettings(request)
                .setOutputPath(TempFilePaths.secondPath(request))
                .setRange(timing.deadline, (long) (timing.deadline + timing.interval))
                .setListener(trimListener)
                .build();

        lastProgress = 0;
        cutProcessor.start();
    }

    private final VideoProcessor.Callback trimListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String msg) {
            timber.log.Timber.d("Video effect processing error!");

            if (cancelled) return;

            listener.onError(msg);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video effect processing started!");
        }

        @Override
        public void onProgress(long time) {
            StandardExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;
            timber.log.Timber.d("Processing complete!");

            // The linkedEffect render starts only after the cut pass, so the parts are built one
            // at a time.
            startStandardProcessor();
        }

    };

    protected void startStandardProcessor() {
        if (cancelled) return;

        // A fresh clip at the frame rate of linkedEffect, so the shared overlayClip stays reserved
        // for the teleport stage.
        OverlayClip targetClip = new OverlayClip.Builder()
                .setFrameRate(request.linkedEffect.slot)
                .buildTargetFrames();

        // Built from request.linkedEffect rather than request. It uses targetListener, whose
        // onFinished triggers concatParts.
        standardProcessor = new ProcessorFactory().setContext(context)
                .setListener(targetListener)
                .setSettings(request.linkedEffect)
                .setOverlayClip(targetClip)
                .createProcessor("standardProcessor");

        lastProgress = 0;
        standardProcessor.start();
    }

    private void startTeleportProcessor() {
        if (cancelled) return;

        // Both values must be set before building, because overlayClip itself becomes the overlay
        // clip of the teleport processor.
        overlayClip.setStart(timing.delay);
        overlayClip.setOverlayLength(timing.overlayLength);

        teleportProcessor = new ProcessorFactory().setContext(context)
                .setListener(teleportListener)
                .setSettings(request)
                .setOverlayClip(overlayClip)
                .createProcessor("teleportProcessor");

        lastProgress = 0;
        teleportProcessor.start();
    }

    private final VideoProcessor.Callback teleportListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String msg) {
            timber.log.Timber.d("Video effect processing error!");

            if (cancelled) return;

            listener.onError(msg);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video effect processing started!");
        }

        @Override
        public void onProgress(long time) {
            StandardExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;

            // With request.paused the teleport output still needs the looped effect audio, so it
            // goes through mergeAudio. Otherwise it is renamed straight to finalFile and the
            // export ends.
            if (request.paused) {
                mergeAudio();
            } else {
                moveOutput(teleportProcessor.getOutputPath());
                finishAll();
            }
        }
    };

    private void startMerge() {
        // Reached from mergeAudio, which runs only when request.paused is set.
        // DirectVideoProcessor takes the teleport video and the looped audio in tempFile and
        // writes finalFile.
        if (request.paused) {

            mergeProcessor = new DirectVideoProcessor(
                    context,
                    teleportProcessor.getOutputPath(),
                    tempFile.getAbsolutePath(),
                    finalFile.getAbsolutePath(),
                    request.paused,
                    mergeListener
            );

            lastProgress = 0;
            mergeProcessor.start();
        } else
            finishAll();

    }

    private final VideoProcessor.Callback mergeListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String msg) {
            timber.log.Timber.d("Video target processing error!");

            if (cancelled) return;

            listener.onError(msg);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Merge with audio bg processing started!");
        }

        @Override
        public void onProgress(long time) {
            StandardExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            // The merge is the last stage, so finishAll follows directly.
            mergeDone = true;

            finishAll();
        }
    };

    private final VideoProcessor.Callback targetListener = new VideoProcessor.Callback() {

        @Override
        public void onError(String msg) {
            timber.log.Timber.d("Video target processing error!");

            if (cancelled) return;

            listener.onError(msg);
        }

        @Override
        public void onBegin() {
            timber.log.Timber.d("Video target processing started!");
        }

        @Override
        public void onProgress(long time) {
            StandardExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            targetDone = true;

            // Finishing the linkedEffect render is what triggers concatenation of all parts.
            concatParts();
        }
    };

    //endregion

    private void startNext() {
        // Uses overlayClip's start as it was constructed, since startTeleportProcessor has not yet
        // overwritten it, together with the probe output. The resulting timing sets the ranges of
        // every later stage.
        timing = new FrameTimer(overlayClip.getStart(), probeTask.getOutputPath(), request)
                .prepare();

        // When timing.enabled is false, the effect pass is skipped and concatParts passes an empty
        // path for it.
        if (timing.enabled)
            startEffectProcessor();
        else
            startCutProcessor();
    }

    void concatParts() {
        if (cancelled) return;

        // Empty when no standard processor was created.
        String standardPartPath = standardProcessor != null ? standardProcessor.getOutputPath() : "";
        String concatenatedPath = TempFilePaths.concatenatedPath(request);
        String effectPartPath = "";

        if (timing.enabled) {
            effectPartPath = effectProcessor.getOutputPath();
        }

        String cutPartPath = cutProcessor.getOutputPath();

        // Parts are passed in the order effect, cut, standard. onResult ignores the output text
        // and goes on to onComplete, where startTeleportProcessor checks for cancellation.
        FfmpegController.getInstance().concatFiles(concatenatedPath, new FfmpegController.ResultCallback() {
            @Override
            public void onResult(String output) {
                onComplete();
            }
        }, effectPartPath, cutPartPath, standardPartPath);
    }

    private void finishAll() {
        // Reports totalTime rather than processedTime, so the listener always ends on the value
        // getEstimatedSize returned.
        listener.onProgress(totalTime);

        timber.log.Timber.d("Processing all videos successfully complete! Function execution time is: %s milliseconds", (System.nanoTime() - startTime) / 1000000);

        deleteTempFiles();

        running = false;

        listener.onFinished();
    }

    private void onComplete() {
        timber.log.Timber.d("Processing complete!");
        // The effect and cut parts are no longer needed after concatenation. effectProcessor stays
        // null when timing was disabled.
        if (effectProcessor != null) {
            new File(effectProcessor.getOutputPath()).delete();
        }
        if (cutProcessor != null) {
            new File(cutProcessor.getOutputPath()).delete();
        }

        startTeleportProcessor();
    }

    /**
     * Repeats the effect audio often enough to cover the teleport video, then merges it in.
     */
    private void mergeAudio() {
        // Integer division plus one rounds up to whole copies. A 10500 ms teleport video with 4000
        // ms audio gives 10500/4000 = 2, so 3 copies (12000 ms) cover it. If the audio length read
        // as 0, one copy is used.
        int repeat = referenceDuration > 0 ? (int) (float) (MediaDurations.getMediaDuration(teleportProcessor.getOutputPath()) / referenceDuration) + 1 : 1;
        FfmpegController.getInstance().concatCopies(
                FilePaths.effectAudioPath(context),
                repeat,
                tempFile.getAbsolutePath(),
                new FfmpegController.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        timber.log.Timber.d("Processing complete!");
                        if (cancelled) return;
                        // startMerge runs only from here, after the looped audio has been written
                        // to tempFile.
                        startMerge();
                    }
                }
        );
    }

    /**
     * Deletes temporary files.
     */
    private void deleteTempFiles() {
        // Removes the looped audio and the no-audio result, and keeps finalFile.
        EffectFiles.deleteFile(tempFile.getAbsolutePath());
        EffectFiles.deleteFile(noAudioResultFile.getAbsolutePath());
    }

    /**
     * Moves final output video into result directory.
     *
     * @param path Path of source video.
     */
    private void moveOutput(String path) {
        // This local shadows the tempFile field: it is the source video, not the merged audio.
        File tempFile = new File(path);

        if (!tempFile.exists()) {
            // A missing source leaves finalFile untouched and returns without notice.
            return;
        }

        tempFile.renameTo(finalFile);
    }

    private void computeDuration() {
        // Runs from the constructor, so the estimate is fixed before any stage starts.
        duration = MediaDurations.getMediaDuration(VideoFilePaths.phaseVideoPath(request));

        if (request.keepFullLength) {
            totalTime = duration;
        }

        // Example: duration 10000 and start 2000 add 8000 + 5000 = 13000. With keepFullLength the
        // total starts at 10000 and becomes 23000.
        totalTime += (duration - overlayClip.getStart()) + (duration - overlayClip.getStart() - 3000);

        // The merge pass is counted as one more full duration. referenceDuration is needed only
        // for the audio loop.
        if (request.paused) {
            referenceDuration = MediaDurations.getMediaDuration(FilePaths.effectAudioPath(context));
            totalTime += duration;
        }
    }

    @Override
    public void onProgress(long time) {
        // Without this check, a report of 0 would add the whole of lastProgress again as a
        // difference.
        if (time == 0) {
            return;
        }

        // Example: reports of 1000 then 2500 add 1000 and then 1500. Taking abs keeps a backwards
        // report from lowering the total.
        long diff = Math.abs(time - lastProgress);
        lastProgress = time;

        processedTime += diff;

        listener.onProgress(processedTime);

        timber.log.Timber.d("New processed time %s and current processed time %s", time, processedTime);
    }

    @Override
    public Context getContext() {
        return context;
    }
}
