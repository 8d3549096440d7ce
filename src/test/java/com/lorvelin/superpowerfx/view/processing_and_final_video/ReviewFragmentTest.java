/*
 * Runs real ffmpeg processes on the host, both to render short black test clips and to measure
 * pixel levels in results. The app's own FFmpeg jobs go through FfmpegController and finish
 * asynchronously, so the tests poll with await, which also idles the main looper. showReview opens
 * VideoProcessingActivity already in its finished state on a rendered final video. process opens
 * it on freshly rendered phase clips, so the export itself runs. The fields activity and
 * finalVideo are set by these openers and read by the helpers, so a helper works only after one of
 * them has run.
 */
package com.lorvelin.superpowerfx.view.processing_and_final_video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.view.export.VideoExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The review step on a finished video: save and share go through the watermark (FFmpeg) unless the
 * effect is exempt, then to MediaStore or a chooser, followed by the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewFragmentTest {
    private VideoProcessingActivity activity;
    private File finalVideo;

    /** A 1280x720 black clip rendered for the effect's first part, shown as a finished export. */
    private void showReview(String effectName) throws Exception {
        Effect effect = effect(effectName);
        // The final video path is derived from the effect's primary part, the same path the
        // activity reads.
        finalVideo = new File(ResultFilePaths.finalVideoPath(effect.primaryPart));
        render(finalVideo);

        Intent intent = IntentHelper.newIntent(RuntimeEnvironment.getApplication(), VideoProcessingActivity.class);
        intent = IntentHelper.putEffect(IntentHelper.putPart(intent, effect.primaryPart), effect);
        // The state VideoProcessingActivity keeps once its export has finished.
        Bundle finished = new Bundle();
        finished.putBoolean("thisVideoReady", true);
        // setup(Bundle) passes the bundle as saved instance state, so the activity starts in its
        // post-export state instead of exporting.
        activity = Robolectric.buildActivity(VideoProcessingActivity.class, intent).setup(finished).get();
        idle();
    }

    private static Effect effect(String name) {
        HostMedia.allowPlayback();
        // The catalogue is reloaded on every call. An unknown name fails with an AssertionError
        // carrying that name.
        EffectManager.getInstance().loadEffects(RuntimeEnvironment.getApplication());
        for (Effect e : EffectManager.getInstance().getViewEffects()) {
            if (e.name.equals(name)) return e;
        }
        throw new AssertionError(name);
    }

    /** A 1 s 1280x720 black clip with sound. */
    private static void render(File video) throws Exception {
        // Two lavfi inputs, a black 30 fps color source and a sine tone, each one second long.
        // -shortest ends the output with the shorter input and -y overwrites an existing file.
        // inheritIO sends ffmpeg's errors to the test output.
        Process render = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "color=c=black:s=1280x720:d=1:r=30", "-f", "lavfi", "-i", "sine=d=1", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-shortest", "-y", video.getPath()).inheritIO().start();
        // A nonzero exit code fails the test before the clip is used.
        assertEquals(0, render.waitFor());
        HostMedia.registerDuration(video);
    }

    /** The processing screen on fresh Fireball takes, opened as the editor opens it. */
    private static ActivityController<VideoProcessingActivity> process() throws Exception {
        Effect fireball = effect("fireball");
        // The effect's files are prepared synchronously, before any clip is written for it.
        EffectFiles.prepareEffectSync(RuntimeEnvironment.getApplication(), fireball);
        EffectBase part = fireball.primaryPart;
        render(new File(VideoFilePaths.phaseVideoPath(part)));
        // Both the primary part and its linked effect need a phase clip.
        render(new File(VideoFilePaths.phaseVideoPath(part.linkedEffect)));
        OverlayClip clip = new OverlayClip.Builder().setScale(0.5f).setPosition(new Point(0, 0))
                .setFrameRate(part.slot).setStart(300).build();
        Intent intent = IntentHelper.newIntent(RuntimeEnvironment.getApplication(), VideoProcessingActivity.class);
        intent = IntentHelper.putEffect(IntentHelper.putPart(IntentHelper.putProcessingParams(intent, clip), part), fireball);
        // No saved state is passed, so the activity starts the export.
        return Robolectric.buildActivity(VideoProcessingActivity.class, intent).setup();
    }

    /** Waits until FFmpeg jobs queued so far have run. */
    private void drain() throws InterruptedException {
        AtomicBoolean drained = new AtomicBoolean();
        // The file in the cache directory is not created by this test. The callback sets the flag
        // whatever result it gets, so only the fact that it ran is used.
        FfmpegController.getInstance().concatFiles(new File(activity.getCacheDir(), "none.mp4").getPath(),
                result -> drained.set(true));
        await(drained::get);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first: ButterKnife re-enables clicks through a posted task, and a test that ends with
     * it still queued leaves every later ButterKnife click in the run ignored.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds, idling the main looper between polls so posted
        // results are delivered.
        long deadline = System.currentTimeMillis() + 60_000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        // The condition is checked once more, so one that becomes true on the last poll still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private AlertDialog shownDialog(int messageId) {
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check. The
        // first showing dialog whose message matches is returned, or null if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null
                    && message.getText().toString().equals(activity.getString(messageId))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private boolean rated() {
        // Reads the default shared preferences, where an absent key gives false.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("appRatedBefore", false);
    }

    /** Mean grey level of the watermark's place (64x16 at 20:652) in the first frame. */
    private static int watermarkLevel(File video) throws Exception {
        // Crops 64x16 pixels at x 20, y 652 from the first frame, which lies near the bottom left
        // of a 720-pixel-high frame. It outputs one grey byte per pixel, so 1024 bytes.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(), "-vf",
                "crop=64:16:20:652", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] pixels = p.getInputStream().readAllBytes();
        p.waitFor();
        int sum = 0;
        // Masking with 0xff reads each byte as 0 to 255. The sum over 1024 pixels divided by 1024
        // gives the mean level.
        for (byte b : pixels) sum += b & 0xff;
        return sum / pixels.length;
    }

    private Uri sharedStream() throws InterruptedException {
        // peek does not consume the intent, so the get on the next line still finds it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Delivering RESULT_OK back to the activity acts as the return from the chooser, which is
        // what brings up the rating prompt in the share test.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void saveWatermarksTheVideoIntoMediaStoreAndShowsTheSavedDialog() throws Exception {
        showReview("fireball");
        // The MediaStore write is sent into this temp file, so its bytes can be compared
        // afterwards.
        File saved = File.createTempFile("saved", ".mp4");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The next insert gets id 1, so the inserted URI is the external video URI with id 1, the
        // one the supplier below is registered for.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), () -> {
                    try {
                        return new FileOutputStream(saved);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

        view(R.id.save_button).performClick();
        // It waits for the watermark layout to appear, then for the saved dialog. This proves the
        // save went through the watermark step.
        await(() -> view(R.id.watermark_prepare_layout).getVisibility() == View.VISIBLE);
        await(() -> shownDialog(R.string.video_saved_message) != null);

        assertEquals(View.GONE, view(R.id.watermark_prepare_layout).getVisibility());
        assertEquals("video/mp4", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Video.Media.MIME_TYPE));
        File watermarked = new File(ResultFilePaths.appVideoPath(activity));
        // The saved bytes equal the app's watermarked file, so what was saved is that file, not
        // the original render.
        assertArrayEquals(Files.readAllBytes(watermarked.toPath()), Files.readAllBytes(saved.toPath()));
        // The watermark area must be more than 60 grey levels brighter than the same area of the
        // black source.
        assertTrue(watermarkLevel(saved) > watermarkLevel(finalVideo) + 60);

        // The rating prompt came with it; "not now" marks the app rated and opens nothing.
        AlertDialog prompt = shownDialog(R.string.rate_message);
        // The neutral button is the "not now" answer.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(rated());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheWatermarkedFileAndRatingOpensTheStorePage() throws Exception {
        showReview("fireball");
        view(R.id.share_button).performClick();

        File watermarked = new File(ResultFilePaths.appVideoPath(activity));
        assertEquals(Uri.fromFile(watermarked), sharedStream());
        // The shared file itself carries the watermark.
        assertTrue(watermarkLevel(watermarked) > watermarkLevel(finalVideo) + 60);

        // Coming back from the chooser brings the rating prompt.
        idle();
        // The positive button opens the store page for this package and also marks the app as
        // rated.
        shownDialog(R.string.rate_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertTrue(rated());
    }

    @Test
    public void theOreoEffectIsSharedAsRenderedWithoutWatermark() throws Exception {
        showReview(EffectManager.EffectKeys.oreodunkKey);
        view(R.id.share_button).performClick();

        // The exempt effect shares the rendered file directly. No watermark layout appears and no
        // app video file is written.
        assertEquals(Uri.fromFile(finalVideo), sharedStream());
        assertEquals(View.GONE, view(R.id.watermark_prepare_layout).getVisibility());
        assertFalse(new File(ResultFilePaths.appVideoPath(activity)).exists());
    }

    @Test
    public void backDuringTheWatermarkCancelsTheSave() throws Exception {
        showReview("fireball");
        view(R.id.save_button).performClick();
        await(() -> view(R.id.watermark_prepare_layout).getVisibility() == View.VISIBLE);

        // Back while the watermark runs hides the layout but keeps the activity open.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.watermark_prepare_layout).getVisibility());
        assertFalse(activity.isFinishing());

        // FFmpeg jobs run one at a time: once a later job reports, the watermark job has ended.
        drain();
        // The short sleep and idle give any result already posted a chance to arrive before
        // checking that no insert and no saved dialog happened.
        Thread.sleep(200);
        idle();
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(shownDialog(R.string.video_saved_message));
    }

    @Test
    public void aFailedWatermarkGivesTheReviewBack() throws Exception {
        showReview("fireball");
        // The fragment in fragmentContainer holds the watermark exporter, and the exporter holds
        // the callback that reports to the review. Both fields are private, so they are reached by
        // reflection.
        Field exporter = ReviewFragment.class.getDeclaredField("watermarkProcessor");
        Field listener = VideoExporter.class.getDeclaredField("callback");
        exporter.setAccessible(true);
        listener.setAccessible(true);
        VideoProcessor.Callback review = (VideoProcessor.Callback) listener.get(exporter.get(
                activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)));

        // As the watermark exporter reports a run that fails.
        review.onBegin();
        idle();
        review.onError("overlay failed");
        idle();
        assertEquals(View.GONE, view(R.id.watermark_prepare_layout).getVisibility());
        // The play/pause control is back, so the review is usable again.
        assertEquals(View.VISIBLE, view(R.id.playPause_check).getVisibility());
        activity.onBackPressed();
        // With no watermark running, back now finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedExportReturnsToTheEditor() throws Exception {
        ActivityController<VideoProcessingActivity> screen = process();
        activity = screen.get();
        // The export error is reported directly on the activity.
        activity.onError("merge failed");
        idle();
        assertTrue(activity.isFinishing());
        // Destroying and then draining lets the FFmpeg jobs queued by the export finish within
        // this test rather than during a later one.
        screen.pause().stop().destroy();
        drain();
        drain();
    }

    @Test
    public void anExportCutShortByRecreationIsDoneAgain() throws Exception {
        ActivityController<VideoProcessingActivity> screen = process();
        // The activity is recreated while its export is in progress.
        screen.recreate();
        activity = screen.get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        // The final video exists once the recreated activity shows its fragment, so the export ran
        // through to the end after recreation.
        assertTrue(new File(ResultFilePaths.finalVideoPath(effect("fireball").primaryPart)).exists());
    }
}
