/*
 * Copies an effect's bundled asset folders (frames, audio, video, overlay) into per-effect
 * directories on disk, and later checks that the copied files are there. createEffectDirs makes
 * the result and frame directories and stores the result path on the effect. prepareEffectSync or
 * prepareEffectAsync then copy into those directories, and isEffectReady tests for the videos and
 * the first and last frames. All target paths come from FilePaths, FrameFilePaths and
 * VideoFilePaths, so those helpers and the copy must agree on the same layout. Other helpers copy
 * two shared default assets, read effects.json, decode a bitmap, delete a file and report free
 * space on the data partition.
 */
package com.lorvelin.superpowerfx.media.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.paths.frames.FrameFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EffectFiles {

    /**
     * Throws an unchecked exception instead of returning a flag, so getPartFile fails before it
     * builds a path under a folder that is not there.
     */
    private static void ensureFolderExists(String fold) {
        if(!new File(fold).exists())
            throw new RuntimeException("Folder effect with path " + fold + " is not exist!");
    }

    /**
     * Returns true only when every file the effect needs is on disk. The parts checked are both
     * main parts plus the linked effect of each attached part.
     */
    public static boolean isEffectReady(Effect e) {
        List<EffectBase> fx = new ArrayList<>();
        fx.add(e.primaryPart);
        fx.add(e.secondaryPart);
        if (e.primaryPart.attached)
            fx.add(e.primaryPart.linkedEffect);
        // For an effect named "Heal", the secondary part's linked effect is left out of the check
        // even when it is attached.
        if (e.secondaryPart.attached && !e.effectName.equals("Heal"))
            fx.add(e.secondaryPart.linkedEffect);

        // Effects in category "oreo" skip the video check, but the frame check below still runs
        // for them.
        if(!e.category.equals("oreo")){
            File videoFile1 = new File(FilePaths.videoPath(e.primaryPart));
            File videoFile2 = new File(FilePaths.videoPath(e.secondaryPart));
            if (!videoFile1.exists() || !videoFile2.exists()) {
                return false;
            }
        }

        for (EffectBase effect : fx) {
            // A listed linked effect can be null, and it is skipped rather than failing the check.
            if (effect == null) continue;
            File imageFile1 = new File(FrameFilePaths.framePath(effect, 0));
            // Frames are indexed from 0, so slot - 1 is the last one; for example, slot 30 checks
            // frames 0 and 29. Frames in between are not checked.
            File imageFile2 = new File(FrameFilePaths.framePath(effect, effect.slot - 1));
            timber.log.Timber.d("Part type %s and first file path %s and last file path is %s",
                    effect.code, imageFile1.getAbsolutePath(), imageFile2.getAbsolutePath());
            if ((!imageFile1.exists() || !imageFile2.exists()))
                return false;
        }
        return true;

    }

    /**
     * One asset folder to copy: the listed files of sourceDir go into targetDir.
     */
    static class AssetCopyJob {
        final AssetManager assets;
        final String sourceDir;
        final String[] fileNames;
        final String targetDir;

        AssetCopyJob(AssetManager assets, String sourceDir, String[] fileNames, String targetDir) {
            this.assets = assets;
            this.sourceDir = sourceDir;
            this.fileNames = fileNames;
            this.targetDir = targetDir;
        }
    }

    /**
     * These calls come from the worker thread started in prepareEffectCore, not from the caller's
     * thread. onFailure always receives an empty message.
     */
    public interface CopyCallback {
        void onSuccess();

        void onFailure(String message);

        void onProgress();
    }

    /**
     * Copies each listed file from assetPath/name to targetPath/name in 1 KB chunks, overwriting
     * any file already there. An IOException stops the loop, and files copied before it stay on
     * disk.
     */
    private static void copyAssetFiles(AssetManager am, String assetPath,
                                       String[] files,
                                       String targetPath,
                                       CopyCallback callback) throws IOException {
        for (String name : files) {
            // Fires once per file, before the file is opened, so it also fires for a file whose
            // copy then fails.
            if (callback != null) callback.onProgress();
            InputStream in = am.open(assetPath + "/" + name);
            BufferedOutputStream out = new BufferedOutputStream(
                            new FileOutputStream(targetPath + "/" + name));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        }
    }

    /**
     * With a callback, copying runs on a new thread and this returns without waiting for it.
     * Without one, it copies on the calling thread. It returns 0 if listing the assets or a
     * synchronous copy throws.
     */
    private static int prepareEffectCore(Context context,
                                       final CopyCallback callback,
                                       final Effect effect) {

        AssetManager am = context.getAssets();

        // Assets are expected under a folder named after effect.name, with one subfolder per kind
        // of file.
        String assetPathFrameA = effect.name + "/" + "frame_A";
        String assetPathFrameB = effect.name + "/" + "frame_B";
        String assetPathFrameTarget = effect.name + "/" + "frame_target";
        String assetPathAudio = effect.name + "/" + "audio";
        String assetPathVideo = effect.name + "/" + "video";
        String assetPathOverlay = effect.name + "/" + "overlay";
        String assetPathAudioBg = effect.name + "/" + "audio_bg";

        // Frame folders go into per-part frame directories, while audio, audio_bg, video and
        // overlay all land together in the effect.token directory.
        String targetPathFrameA = FilePaths.framesPath(effect.primaryPart);
        String targetPathFrameB = FilePaths.framesPath(effect.secondaryPart);
        // frame_target always goes to the primary part's linked effect, even though
        // createEffectDirs only creates that directory when the primary part is attached.
        String targetPathFrameTarget = FilePaths.framesPath(effect.primaryPart.linkedEffect);

        // effect.token is set by createEffectDirs, so that method has to run first.
        // FileOutputStream does not create missing parent directories.
        String targetPathEffectDir = effect.token;

        try {
            // Every folder is listed before any copy starts, so an IOException here copies nothing
            // and the method returns 0.
            final String[] filesFrameA = am.list(assetPathFrameA);
            final String[] filesFrameB = am.list(assetPathFrameB);
            final String[] filesFrameTarget = am.list(assetPathFrameTarget);
            final String[] filesAudioBg = am.list(assetPathAudioBg);

            final String[] filesVideo = am.list(assetPathVideo);
            final String[] filesAudio = am.list(assetPathAudio);
            final String[] filesOverlay = am.list(assetPathOverlay);

            final List<AssetCopyJob> jobs = new ArrayList<>();

            jobs.add(new AssetCopyJob(am, assetPathFrameA, filesFrameA, targetPathFrameA));
            jobs.add(new AssetCopyJob(am, assetPathFrameB, filesFrameB, targetPathFrameB));
            jobs.add(new AssetCopyJob(am, assetPathFrameTarget, filesFrameTarget, targetPathFrameTarget));
            jobs.add(new AssetCopyJob(am, assetPathAudio, filesAudio, targetPathEffectDir));
            jobs.add(new AssetCopyJob(am, assetPathAudioBg, filesAudioBg, targetPathEffectDir));
            jobs.add(new AssetCopyJob(am, assetPathVideo, filesVideo, targetPathEffectDir));
            jobs.add(new AssetCopyJob(am, assetPathOverlay, filesOverlay, targetPathEffectDir));

            // The async branch starts the copy and goes straight on to count the files, without
            // waiting for the thread.
            if (callback != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // onSuccess is reached only if every job finished without an
                            // exception. Any failure goes to onFailure instead.
                            copyAll(jobs, callback);
                            callback.onSuccess();
                        } catch (Exception e) {
                            callback.onFailure("");
                        }
                    }
                }).start();
            } else {
                // Synchronous copy. An exception here jumps to the outer catch, so the method
                // returns 0 rather than the count.
                copyAll(jobs, callback);
            }

            // The count is the total number of listed files across all seven jobs, which equals
            // the number of onProgress calls in a full copy. For example, 20 + 20 + 10 + 1 + 1 + 1
            // + 1 gives 54. In async mode it is returned even if the copy later fails.
            int count = 0;
            for (AssetCopyJob job :jobs) {
                count += job.fileNames.length;
            }
            return count;

        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
        return 0;
    }

    public static void prepareEffectSync(final Context context, final Effect effect) {
        prepareEffectCore(context, null, effect);
    }

    public static int prepareEffectAsync(Context context, final CopyCallback callback, final Effect effect) {
        return prepareEffectCore(context, callback, effect);
    }

    private static void copyStream(InputStream sourceInputStream,
                                   OutputStream targetOutputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = sourceInputStream.read(buf)) != -1) {
            targetOutputStream.write(buf, 0, len);
        }
        sourceInputStream.close();
        targetOutputStream.flush();
        targetOutputStream.close();
    }

    /**
     * Runs the jobs in list order (frame_A, frame_B, frame_target, audio, audio_bg, video,
     * overlay). The first IOException aborts the remaining jobs.
     */
    private static void copyAll(List<AssetCopyJob> assetCopyJobs, CopyCallback callback) throws IOException {
        for (AssetCopyJob job : assetCopyJobs) {
            copyAssetFiles(job.assets, job.sourceDir, job.fileNames, job.targetDir, callback);
        }
    }

    /**
     * Both copies share one try, so if effect_bg.mp3 fails, watermark.png is not attempted. Errors
     * are only logged.
     */
    public static void copyDefaultAssets(Context context) {
        AssetManager am = context.getAssets();
        try {
            InputStream audioInputStream = am.open("effect_bg.mp3");
            OutputStream audioOutputStream = new FileOutputStream(FilePaths.effectAudioPath(context));
            copyStream(audioInputStream, audioOutputStream);

            InputStream waterMarkInputStream = am.open("watermark.png");
            OutputStream waterMarkOutputStream = new FileOutputStream(FilePaths.watermarkPath(context));
            copyStream(waterMarkInputStream, waterMarkOutputStream);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * Needs to run before prepareEffectSync or prepareEffectAsync, since those copy into
     * effect.token and into the frame directories made here.
     */
    public static void createEffectDirs(Context context, Effect effect){
        File resDir = new File(FilePaths.resultPath(context, effect));
        resDir.mkdirs();
        // The effect's token and its parts' sourceTag are set to the absolute path of its result
        // directory. Whether mkdirs succeeded is not checked.
        effect.setResultDir(resDir.getAbsolutePath());

        new File(FilePaths.framesPath(effect.primaryPart)).mkdirs();
        new File(FilePaths.framesPath(effect.secondaryPart)).mkdirs();

        // Linked-effect frame directories are made only for attached parts.
        if (effect.primaryPart.attached){
            new File(FilePaths.framesPath(effect.primaryPart.linkedEffect)).mkdirs();
        }
        if (effect.secondaryPart.attached){
            new File(FilePaths.framesPath(effect.secondaryPart.linkedEffect)).mkdirs();
        }
    }

    private static File newFile(String path){
        return new File(path);
    }

    /**
     * A null part gives a File with an empty path instead of throwing. A non-null part requires
     * its sourceTag folder to exist.
     */
    public static File getPartFile(EffectBase e){
        if (e == null){
            return new File("");
        }
        ensureFolderExists(e.sourceTag);
        return newFile(VideoFilePaths.phaseVideoPath(e));
    }

    public static void deleteFile(String path){
        // The boolean result of delete is ignored, so a missing or undeletable file passes
        // silently.
        new File(path).delete();
    }

    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Both factors are cast to long before multiplying so the product cannot overflow int. For
        // example, 4096 × 1,000,000 = 4,096,000,000, which is above the int maximum.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    public static String readEffectsJson(Context context) {
        String json = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("effects.json")));
            StringBuilder builder = new StringBuilder();
            String string;
            // Lines are joined without newlines; JSON treats newlines only as whitespace, so the
            // parsed content is unchanged.
            while ((string = reader.readLine()) != null) {
                builder.append(string);
            }
            reader.close();
            json = builder.toString();
        } catch (IOException ex) {
            timber.log.Timber.d("Error when trying read effects data from assets");
        }
        // Returns an empty string when effects.json cannot be read.
        return json;
    }

    public static Bitmap loadBitmap(File file) {
        // Try-with-resources closes the stream. decodeStream returns null for data it cannot
        // decode, and an open failure also returns null.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
