/*
 * Exports a video through a chain of asynchronous stages, where each stage's onFinished callback
 * starts the next. The MirrorStage probe comes first. After resume(), FrameTimer sets the ranges
 * for an optional effect pass and a cut pass, and FFmpeg joins these two parts. The teleport pass
 * then runs on the shared overlayClip. When request.paused is set, looped effect audio is merged
 * into finalFile. A cancelled flag stops every stage from starting, and errors pass directly to
 * listener.onError. Progress from all stages is summed through lastProgress and processedTime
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
 * @see MirrorStage
 */
public class TeleportExporter implements ProcessingHost {

    private Context context;

    /**
     * True from start() until cancel() or finishAll().
     */
    public boolean running = false;
    private long startTime;
    private MirrorStage probeTask;
    private OverlayClip overlayClip;

    private VideoProcessor.Callback listener;

    private VideoProcessor cutProcessor;

    private TargetVideoProcessor effectProcessor;

    private VideoProcessor teleportProcessor;

    private VideoProcessor mergeProcessor;

    private EffectVisual request;

    private boolean videoDone = false;
    private boolean targetDone = false;
    private boolean mergeDone = false;
    private boolean paused = false;
    private boolean cancelled = false;

    private FrameTimer.TimingInfo timing;
    private File finalFile;

    private File tempFile;
    private File noAudioResultFile;

    /**
     * Phase video length in milliseconds, set in computeDuration. It is 0 if the file cannot be
     * read.
     */
    private long duration = 1;
    /**
     * Estimate returned by getEstimatedSize and sent as the final progress by finishAll.
     */
    private long totalTime = 0;
    /**
     * Accumulated progress differences of all stages.
     */
    private long processedTime = 0;
    /**
     * Reset to 0 as each stage starts, so the stage's first report is counted from zero.
     */
    private long lastProgress = 0;
    /**
     * Effect audio length, read only when request.paused is set. It is the divisor for the copy
     * count in mergeAudio.
     */
    private long referenceDuration = 1;

    /**
     * Creates instance of this class.
     *
     * @param context              Android context.
     * @param listener             Receives progress, errors and completion.
     * @param effectRequest        Export request.
     * @param overlayClip Overlay clip used by the teleport processor.
     */
    public TeleportExporter(Context context, VideoProcessor.Callback listener, EffectVisual effectRequest, OverlayClip overlayClip) {
        this.context = context;
        request = effectRequest;
        finalFile = new File(ResultFilePaths.finalVideoPath(effectRequest));
        tempFile = new File(FilePaths.mergedAudioPath(context));
        noAudioResultFile = new File(ResultFilePaths.resultNoAudioPath(effectRequest));
        this.listener = listener;
        this.overlayClip = overlayClip;

        // Runs before any timing exists, so overlayClip.getStart() here is the start the clip came
        // with, not timing.delay.
        computeDuration();
    }

    //region: Start & resume action

    /**
     * Starts exporting process.
     */
    @Override
    public void start() {

        // Only feeds the elapsed-time log in finishAll.
        startTime = System.nanoTime();

        running = true;

        // Later stages wait for resume(), which needs probeTask to exist because startNext reads
        // its output path.
        probe();
    }

    /**
     * Continues exporting with the timing prepared from the probe output.
     */
    @Override
    public void resume() {
        if (cancelled) return;

        startNext();
    }

    @Override
    public long getEstimatedSize(){
        return totalTime;
    }

    @Override
    public void cancel() {
        // The flag comes before the FFmpeg cancel so that callbacks triggered by it return early
        // instead of reporting errors or advancing.
        cancelled = true;

        FfmpegController.getInstance().cancel();

        running = false;
    }
    //endregion

    //region: Processors

    private void startEffectProcessor() {
        if (cancelled) return;

        // Effect pass over timing.position and timing.duration. Its output in the first temp path
        // is the first concatenated part.
        effectProcessor = new ProcessorConfigBuilder()
                .setContext(context)
                .setSettings(request)
                .setOutputPath(TempFilePaths.firstPath(request))
                .setRange(timing.position, timing.duration)
                .setListener(effectListener)
                .build();

        // Each stage restarts its progress from zero, so a differences sum against the previous
        // stage's last time would overcount.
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
            TeleportExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;

            timber.log.Timber.d("Processing complete!");
            // The cut pass always follows, whether or not the effect pass ran.
            startCutProcessor();
        }
    };

    private void probe() {
        // The probe gets this exporter as host and reads the phase video. Its output path is read
        // later by startNext.
        probeTask = new MirrorStage(this, request, VideoFilePaths.phaseVideoPath(request));
        probeTask.start();
    }

    private void startCutProcessor() {
        if (cancelled) return;

        // Cuts timing.deadline to timing.lastTime into the second temp path. This is the last part
        // joined by finishVideo.
        cutProcessor = new ProcessorConfigBuilder()
                .setContext(context)
                .setSettings(request)
                .setOutputPath(TempFilePaths.secondPath(request))
                .setRange(timing.deadline, timing.lastTime)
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
            TeleportExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;
            timber.log.Timber.d("Processing complete!");
            // The finished cut triggers concatenation of the effect and cut parts.
            finishVideo();
        }
    };

    private void startTeleportProcessor() {
        if (cancelled) return;

        // Both values must be set before the processor is built, because this same clip object is
        // handed to it as its overlay clip.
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
            TeleportExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            videoDone = true;

            // Paused requests need the effect audio merged in, so they go to mergeAudio. Others
            // rename the teleport output to finalFile and finish.
            if (request.paused) {
                mergeAudio();
            } else {
                moveOutput(teleportProcessor.getOutputPath());
                finishAll();
            }
        }
    };

    private void startMerge() {
        // Called only after the looped audio exists in tempFile. The teleport video and that audio
        // are combined into finalFile.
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
            TeleportExporter.this.onProgress(time);
        }

        @Override
        public void onFinished() {
            if (cancelled) return;

            mergeDone = true;

            // The merge ends the chain.
            finishAll();
        }
    };
    //endregion

    private void startNext() {
        // overlayClip's start at this point is still its initial value. The teleport stage
        // overwrites it with timing.delay only later.
        timing = new FrameTimer(overlayClip.getStart(), probeTask.getOutputPath(), request).prepare();

        // A disabled timing skips the effect pass, and finishVideo then passes an empty effect
        // path.
        if (timing.enabled)
            startEffectProcessor();
        else
            startCutProcessor();
    }

    private void finishVideo() {
        if (cancelled) return;

        String concatenatedPath = TempFilePaths.concatenatedPath(request);
        String effectPartPath = "";

        if (timing.enabled) {
            effectPartPath = effectProcessor.getOutputPath();
        }

        String cutPartPath = cutProcessor.getOutputPath();

        // Only two parts are joined, effect then cut. The callback goes to onComplete, and
        // cancellation is checked in startTeleportProcessor.
        FfmpegController.getInstance().concatFiles(concatenatedPath, new FfmpegController.ResultCallback() {
            @Override
            public void onResult(String output) {
                onComplete();
            }
        }, effectPartPath, cutPartPath);
    }

    private void finishAll() {
        // Sends totalTime as the last progress, so the listener ends on the getEstimatedSize value
        // even when summed differences fall short of it.
        listener.onProgress(totalTime);

        timber.log.Timber.d("Processing all videos successfully complete! Function execution time is: %s milliseconds", (System.nanoTime() - startTime) / 1000000);

        deleteTempFiles();

        running = false;

        listener.onFinished();
    }

    private void onComplete() {
        timber.log.Timber.d("Processing complete!");
        // Deletes the two concatenated parts. effectProcessor is null when the effect pass was
        // skipped.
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
        // Rounds up to whole copies. For example, 9000 ms of video and 4000 ms of audio give
        // 9000/4000 = 2, plus 1 = 3 copies. A zero audio length falls back to 1.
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
                        // Merging waits for the concatenated audio to be written to tempFile.
                        startMerge();
                    }
                }
        );
    }

    /**
     * Deletes temporary files.
     */
    private void deleteTempFiles() {
        // Deletes the looped audio and the no-audio result, but not finalFile.
        EffectFiles.deleteFile(tempFile.getAbsolutePath());
        EffectFiles.deleteFile(noAudioResultFile.getAbsolutePath());
    }

    /**
     * Moves final output video into result directory.
     *
     * @param path Path of source video.
     */
    private void moveOutput(String path) {
        // A local name for the source video that hides the tempFile field.
        File tempFile = new File(path);

        if (!tempFile.exists()) {
            // If the source is missing, finalFile is left as it was.
            return;
        }

        tempFile.renameTo(finalFile);
    }

    private void computeDuration() {
        // Called from the constructor, before any stage runs.
        duration = MediaDurations.getMediaDuration(VideoFilePaths.phaseVideoPath(request));

        if (request.keepFullLength) {
            totalTime = duration;
        }

        // Example: duration 10000 and start 2000 give 2000 + 5000 + 7000 = 14000. keepFullLength
        // raises this to 24000.
        totalTime += overlayClip.getStart() + (duration - overlayClip.getStart() - 3000) + (duration - 3000);

        // Paused exports add one more duration for the audio merge and read the audio length for
        // mergeAudio.
        if (request.paused) {
            referenceDuration = MediaDurations.getMediaDuration(FilePaths.effectAudioPath(context));
            totalTime += duration;
        }
    }

    @Override
    public void onProgress(long time) {
        // A report of 0 is skipped, because it would otherwise add all of lastProgress again.
        if (time == 0) {
            return;
        }

        // Example: reports of 3000 and 4200 add 3000 and then 1200. abs keeps a report lower than
        // the last one from shrinking the total.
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
