/*
 * Builds ffmpeg argument lists for the export steps and runs them through mobile-ffmpeg. The steps
 * are overlaying frame images and a sound on a video, mixing in faded audio, concatenating clips,
 * trimming, flipping and stamping an image. Every job goes through executeAsync onto one
 * single-thread executor, so jobs run one at a time in submit order. runFfmpeg forwards statistics
 * as progress while a job runs. It posts onStart, then onSuccess or onFailure, then onFinish to
 * the main thread. Paths come from EffectFiles, and timing, scale and position come from
 * OverlayClip.
 */
package com.lorvelin.superpowerfx.export.upload;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.lorvelin.superpowerfx.export.source.EffectFiles;
import com.lorvelin.superpowerfx.export.source.OverlayClip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FfmpegController {

    /**
     * Every listener callback is posted through this handler, so listeners run on the main looper.
     */
    private Handler mainHandler;
    /**
     * getInstance creates this shared instance lazily. The public constructor can still make
     * others, each with its own worker thread.
     */
    private static FfmpegController instance;
    /**
     * The executor has one worker thread, so a queued job waits until the running one ends.
     */
    private ExecutorService executor;

    public interface FfmpegListener {

        void onProgress(int percent);

        void onSuccess(String output);

        void onFailure(String output);

        void onStart();

        void onFinish();
    }

    /**
     * Used by the concat methods, which pass it the ffmpeg log on success and on failure alike.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    public FfmpegController() {
        executor = Executors.newFixedThreadPool(1);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static FfmpegController getInstance() {
        if (instance == null) {
            instance = new FfmpegController();
        }
        return instance;
    }

    private void logMessage(String message) {
        Log.d("FfmpegController:", message);
    }

    public void overlayFrames(EffectFiles files, OverlayClip clip, FfmpegListener listener) {
        // Times go from ms to seconds. For example, start 1500 and frameRate 60 give clipStart
        // 1.5, frameTime 2.0, clipEnd 3.5 and fadeOutStart 3.2.
        float clipStart = clip.getStart() / 1000f;
        float frameTime = clip.getFrameTimeMs() / 1000f;
        float clipEnd = clipStart + frameTime;

        String startPoint = String.valueOf(clipStart);
        String endPoint = String.valueOf(clipEnd);
        // The audio fade-out starts 0.3 s before clipEnd, so its 0.3 s length ends exactly there.
        String fadeOutStart = String.valueOf(clipEnd - 0.3f);
        // Overlay size is 640 by 360 times the clip scale. The default scale of 2 gives "1280.0"
        // by "720.0".
        String frmWidth = String.valueOf(640f * clip.getScale());
        String frmHeight = String.valueOf(360f * clip.getScale());
        String posX = String.valueOf(clip.getPosition().x);
        String posY = String.valueOf(clip.getPosition().y);
        // First image of the ordinary frame sequence, used as a still in the hold branch.
        String firstFrame = files.getFrameDirectory() + File.separator + "frame_0.png";
        List<String> command;
        // Holding applies only to ordinary frames. The still shows from t = 0 to clipStart + 0.66,
        // so a clipStart of 1.5 gives 2.16.
        if (clip.isHoldFirstFrame() && !clip.isTargetFrames()) {
            String firstEnd = String.valueOf(clipStart + 0.66f);

            // Inputs are 0 source video, 1 still first frame, 2 frame sequence and 3 audio, so the
            // mix reads [3:0]. -itsoffset delays the input after it, and -to, placed after the
            // last input, cuts the output at clipEnd. The escaped commas stop between() from
            // splitting the filter graph.
            command = Arrays.asList(
                    "-i", files.getInputPath(),
                    "-i", firstFrame,
                    "-itsoffset", startPoint,
                    "-framerate", "30",
                    "-i", files.getFrameDirectory() + "/" + clip.getFrameFileName(),
                    "-itsoffset", startPoint,
                    "-i", files.getAudioPath(),
                    "-to", endPoint,
                    "-filter_complex",
                    "[0:v]fps=fps=30[vsrcfps]" + ";" +
                            "[1:v]scale=" + frmWidth + ":" + frmHeight + "[scaledFirstFrame]" + ";" +
                            "[2:v]scale=" + frmWidth + ":" + frmHeight + "[scaledOvr]" + ";" +
                            "[vsrcfps][scaledFirstFrame]overlay=" + posX + ":" + posY +
                            ":enable='between(t\\,0\\," + firstEnd + ")'[withFirstFrame]" + ";" +
                            "[withFirstFrame][scaledOvr]overlay=" + posX + ":" + posY +
                            ":enable=between(t\\," + startPoint + "\\," + endPoint + ")" + ";" +
                            "[0:a][3:0]amix=inputs=2:duration=shortest", "-threads",
                    "0",
                    "-g", "2",
                    "-r", "30",
                    "-async", "1",
                    "-s", "1280x720",
                    "-vcodec", "libx264",
                    files.getIntermediatePath(),
                    "-y"
            );
        } else {
            // Inputs are 0 source video, 1 frame sequence and 2 audio. The mixed audio fades in
            // over its first 0.3 s and fades out over the 0.3 s before clipEnd.
            command = Arrays.asList(
                    "-i", files.getInputPath(),
                    "-itsoffset", startPoint,
                    "-framerate", "30",
                    "-i", files.getFrameDirectory() + "/" + clip.getFrameFileName(),
                    "-itsoffset", startPoint,
                    "-i", files.getAudioPath(),
                    "-to", endPoint,
                    "-filter_complex",
                    "[0:v]fps=fps=30[vsrcfps]" + ";" +
                            "[1:v]fps=fps=30[fpsedOvr]" + ";" +
                            "[fpsedOvr]scale=" + frmWidth + ":" + frmHeight + "[scaledOvr]" + ";" +
                            "[vsrcfps][scaledOvr]overlay=" + posX + ":" + posY +
                            ":enable=between(t\\," + startPoint + "\\," + endPoint + ")" + ";" +
                            "[0:a][2:0]amix=inputs=2:duration=2[au]" + ";" +
                            "[au]afade=t=out:st=" + fadeOutStart + ":d=0.3[aue]" + ";" +
                            "[aue]afade=t=in:ss=0:d=0.3", "-threads", "0",
                    "-g", "-1",
                    "-async", "1",
                    "-s", "1280x720",
                    "-vcodec", "libx264",
                    files.getIntermediatePath(),
                    "-y"
            );
        }
        executeAsync(command.toArray(new String[0]), listener);
    }

    public void fadeAudio(String videoPath, String audioPath, long videoDuration, String output, FfmpegListener listener) {
        // videoDuration in ms is truncated to whole seconds, and the fade starts one second
        // earlier. For example, 4500 gives 4 and then 3; at or below 1000 there is no step back.
        long start = videoDuration / 1000;
        long fadeStart = videoDuration > 1000 ? start - 1 : start;
        // The second input's audio fades out over one second from fadeStart and is then mixed with
        // the video's own audio. The video stream is copied without re-encoding. -shortest ends
        // the output with the shorter stream.
        String[] command = new String[]{
                "-i", videoPath,
                "-i", audioPath,
                "-safe", "0",
                "-filter_complex", "[1:a]afade=out:st=" + fadeStart + ":d=1[faded]" + ";"
                + "[faded][0:a]amix[audio]",
                "-map", "[audio]",
                "-map", "0:v",
                "-threads", "0",
                "-c:v", "copy",
                "-async", "1",
                "-shortest",
                output,
                "-y",
        };
        executeAsync(command, listener);
    }

    public void overlayFrameSequence(EffectFiles files, OverlayClip clip, FfmpegListener listener) {
        // The overlay shows from start until getOverlayLength()/1000 s later. The output length comes from
        // getDuration(); for example, 4000 gives "-to 4.0".
        float offset = clip.getStart() / 1000f;
        float overlayLength = clip.getOverlayLength() / 1000f;
        float endTime = offset + overlayLength;
        // Output length comes from the clip duration, not from endTime, so the result can run past
        // the overlay. A duration left at 0 gives "-to 0.0".
        float duration = clip.getDuration() / 1000f;

        String startPoint = String.valueOf(offset);
        String endPoint = String.valueOf(endTime);
        String outputEnd = String.valueOf(duration);
        String frmWidth = String.valueOf(640f * clip.getScale());
        String frmHeight = String.valueOf(360f * clip.getScale());
        String posX = String.valueOf(clip.getPosition().x);
        String posY = String.valueOf(clip.getPosition().y);
        // Inputs are 0 source video, 1 frame sequence and 2 audio, both offset to start. Unlike
        // overlayFrames, this command has no held first frame and no audio fade.
        String[] command = new String[]{
                "-i", files.getInputPath(),
                "-itsoffset", startPoint,
                "-framerate", "30",
                "-i", files.getFrameDirectory() + "/" + clip.getFrameFileName(),
                "-itsoffset", startPoint,
                "-i", files.getAudioPath(),
                "-to", outputEnd,
                "-filter_complex",
                "[0:v]fps=fps=30[vsrcfps]" + ";" +
                        "[1:v]scale=" + frmWidth + ":" + frmHeight + "[scaledOvr]" + ";" +
                        "[vsrcfps][scaledOvr]overlay=" + posX + ":" + posY +
                        ":enable=between(t\\," + startPoint + "\\," + endPoint + ")" + ";" +
                        "[0:a][2:0]amix=inputs=2",
                "-threads", "5",
                "-g", "2",
                "-r", "30",
                "-async", "1",
                "-s", "1280x720",
                "-vcodec", "libx264",
                files.getIntermediatePath(),
                "-y"
        };
        executeAsync(command, listener);
    }

    /**
     * Writes the paths to a temporary list and joins them with the concat demuxer using stream
     * copy, so the inputs need matching codec settings. -safe 0 lets the list hold absolute paths.
     */
    public void concatFiles(String output, ResultCallback callback, String... files) {
        File concat = writeConcatList(files);
        String[] concatenate = new String[]{
                "-f", "concat",
                "-safe", "0",
                "-i", concat.getAbsolutePath(),
                "-c", "copy",
                "-threads", "5",
                output,
                "-y"};
        executeAsync(concatenate, new FfmpegListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // All three callbacks are posted in order to one handler, so this runs after
                // onSuccess or onFailure. The list file is therefore deleted only once the result
                // callback has run.
                concat.delete();
            }

            @Override
            public void onSuccess(String output) {
                logMessage("onSuccess! " + output);
                callback.onResult(output);
            }

            @Override
            public void onFailure(String output) {
                logMessage("onFailure! " + output);
                callback.onResult(output);
            }
        });
    }

    /**
     * Lists the same file quantity times, so 3 plays it three times in a row. A count of 0 gives
     * an empty list, and a negative count throws NegativeArraySizeException before any job is
     * queued.
     */
    public void concatCopies(String file, int quantity, String output, ResultCallback callback) {
        String[] files = new String[quantity];
        Arrays.fill(files, file);
        File concat = writeConcatList(files);
        String[] concatenate = new String[]{
                "-f", "concat",
                "-safe", "0",
                "-i", concat.getAbsolutePath(),
                "-c", "copy",
                "-threads", "5",
                output,
                "-y"};
        executeAsync(concatenate, new FfmpegListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                concat.delete();
            }

            @Override
            public void onSuccess(String output) {
                logMessage("onSuccess! " + output);
                callback.onResult(output);
            }

            @Override
            public void onFailure(String output) {
                logMessage("onFailure! " + output);
                callback.onResult(output);
            }
        });
    }

    /**
     * Writes one "file '<path>'" line per non-empty path to a new file in the default temp folder,
     * the format the concat demuxer reads. On an IOException it prints the trace and returns a
     * File for "/" in place of a list.
     */
    private File writeConcatList(String[] files) {
        File concatListFile;
        BufferedWriter writer = null;
        try {
            concatListFile = File.createTempFile("ffmpetgConcatTempList", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(concatListFile)));
            for (String file : files) {
                if (file.isEmpty()) {
                    continue;
                }
                writer.write("file '" + file + "'\n");
                logMessage("Writing to list file: file '" + file + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new File("/");
        } finally {

            // The writer is closed even when writing fails. A failing close is only printed.
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logMessage("Wrote list file to " + concatListFile.getAbsolutePath());
        return concatListFile;
    }

    /**
     * Places the second input's image with its top-left corner at x 20, y 652 of the first input.
     * The audio stream is copied.
     */
    public void overlayImage(String inputPath, String watermarkPath, String output, FfmpegListener listener) {
        String[] command = new String[]{
                "-i", inputPath,
                "-i", watermarkPath,
                "-filter_complex",
                "overlay=20:652",
                "-threads", "0",
                "-c:a", "copy",
                "-async", "1",
                "-threads", "0",
                output,
                "-y"};
        executeAsync(command, listener);
    }

    /**
     * start and end are in milliseconds, so 2000 and 5500 give -ss 2.0 and -t 3.5. With -ss before
     * -i, ffmpeg seeks the input before decoding.
     */
    public void trimVideo(String inputPath, String outputPath, float start, float end, FfmpegListener listener) {
        float startPoint = start / 1000f;
        float duration = (end - start) / 1000f;
        executeAsync(new String[]{
                "-ss", String.valueOf(startPoint),
                "-i", inputPath,
                "-t", String.valueOf(duration),
                "-threads", "5",
                "-g", "2",
                "-r", "30",
                "-async", "1",
                "-s", "1280x720",
                "-c:v", "libx264",
                outputPath,
                "-y"}, listener);
    }

    /**
     * Mirrors the picture left to right and re-encodes it at 1280x720 and 30 fps. The audio stream
     * is copied.
     */
    public void flipHorizontal(String inputPath, String outputPath, FfmpegListener listener) {
        executeAsync(new String[]{
                "-i", inputPath,
                "-safe", "0",
                "-vf", "hflip",
                "-threads", "0",
                "-c:a", "copy",
                "-g", "2",
                "-r", "30",
                "-async", "1",
                "-s", "1280x720",
                "-vcodec", "libx264",
                outputPath,
                "-y",
        }, listener);
    }

    /**
     * Jobs run strictly in submit order on the single executor thread. The progress handler is
     * registered when the job starts, not when it is submitted.
     */
    private void executeAsync(String[] command, FfmpegListener listener) {
        // Runs on the calling thread at submit time, before the job is queued.
        Config.resetStatistics();
        executor.submit(() -> runFfmpeg(listener, command));
    }

    private void notifyProgress(FfmpegListener listener, Statistics stats) {
        // Passes the statistics time value as the progress argument. No percentage is computed
        // here.
        mainHandler.post(() -> listener.onProgress(stats.getTime()));
    }

    private void runFfmpeg(FfmpegListener listener, String[] command) {
        // The statistics callback is a global mobile-ffmpeg setting. It is set per job and cleared
        // after the run, so no more progress reaches this listener.
        Config.enableStatisticsCallback(statistics -> notifyProgress(listener, statistics));
        mainHandler.post(listener::onStart);
        // Blocks this worker thread until ffmpeg ends. The output and return code are read right
        // after, before another job can start on the single thread.
        FFmpeg.execute(command);
        String output = FFmpeg.getLastCommandOutput();
        if (FFmpeg.getLastReturnCode() == 0) {
            mainHandler.post(() -> listener.onSuccess(output));
        } else {
            mainHandler.post(() -> listener.onFailure(output));
        }
        Config.enableStatisticsCallback(null);
        Config.resetStatistics();
        mainHandler.post(() -> listener.onFinish());
    }

    public void cancel() {
        // Stops the ffmpeg run in progress. Jobs still queued on the executor stay queued and
        // start afterwards.
        FFmpeg.cancel();
    }
}
