package com.lorvelin.superpowerfx.export;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ProgressBar;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.processing.BackgroundVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.DirectVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.OverlayVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.TargetVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.EffectFiles;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.upload.FfmpegController;
import com.lorvelin.superpowerfx.paths.frames.FrameFilePaths;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.view.processing_and_final_video.VideoProcessingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Renders the catalogue's effects with ffmpeg through VideoProcessingActivity, opened with the
 * editor's extras, from 1280x720 takes with sound and one-colour frames and sounds laid out as the
 * effects CDN packs them (Fireball: copied from the assets by the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderTest.Probe.class)
public class RenderTest {

    private static final int[] BLUE = {0, 0, 255}, GREEN = {0, 255, 0}, RED = {255, 0, 0}, ORANGE = {255, 120, 0};

    /** As on a device, each file the app measures has its real duration, registered when first asked. */
    @Implements(MediaMetadataRetriever.class)
    public static class Probe extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        protected String extractMetadata(int key) {
            String value = super.extractMetadata(key);
            if (value == null && key == MediaMetadataRetriever.METADATA_KEY_DURATION && new File(path).exists()) {
                try {
                    value = String.valueOf(HostMedia.registerDuration(new File(path)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return value;
        }
    }

    @Before
    public void setUp() {
        HostMedia.allowPlayback();
        EffectManager.getInstance().loadEffects(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rendersAPlainEffectOnTheTake() throws Exception {
        EffectVisual part = install("Laser Cannon", "blue", 2);
        VideoProcessingActivity activity = start(part, clip(part, 500, 100, 50), null);
        File result = finished(activity, part);

        // 320x180 frames at (100, 50) from 0.5 s to the end of the effect, where the take is cut
        assertEquals(800, activity.<ProgressBar>findViewById(R.id.progress_bar).getMax());
        assertEquals(result.getAbsolutePath(), activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer).getArguments().getString("pathToVideo"));
        assertEquals(0.8, seconds(result), 0.06);
        assertEquals("video,1280,720\naudio\n", exec("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height",
                "-of", "csv=p=0", result.getPath()));
        assertFalse(shows(result, 0.2, 260, 140, BLUE));
        assertTrue(shows(result, 0.7, 260, 140, BLUE));
    }

    @Test
    public void joinsTheFinalTargetTakeAfterTheEffect() throws Exception {
        Effect fireball = effect("Fireball");
        com.lorvelin.superpowerfx.media.assets.EffectFiles.prepareEffectSync(RuntimeEnvironment.getApplication(), fireball);
        EffectVisual part = fireball.primaryPart;
        take(2, "sine", VideoFilePaths.phaseVideoPath(part));
        take(1.1, "sine", VideoFilePaths.phaseVideoPath(part.linkedEffect));
        File result = finished(start(part, clip(part, 500, 0, 0), null), part);

        // effect 0.5 + 0.3 s, then the target take with the target frames over the whole picture
        assertEquals(1.1, seconds(result), 0.06);
        assertFalse(shows(result, 0.7, 640, 360, ORANGE));
        assertTrue(shows(result, 1.0, 640, 360, ORANGE));
    }

    @Test
    public void rendersTheBuildupBeforeThePart() throws Exception {
        EffectVisual part = install("Powerup", "blue", 2);
        install(part.linkedPart, "lime", 1.1);
        File result = finished(start(part, clip(part, 500, 0, 0), clip(part.linkedPart, 100, 0, 0)), part);

        // buildup 0.1 + 0.3 s, then the part 0.5 + 0.3 s
        assertEquals(1.2, seconds(result), 0.06);
        assertTrue(shows(result, 0.3, 160, 90, GREEN));
        assertTrue(shows(result, 1.1, 160, 90, BLUE));
    }

    @Test
    public void oreoRendersPartsAThenBThenTheTarget() throws Exception {
        EffectVisual part = install("Oreo dunk", "blue", 2);
        install(effect("Oreo dunk").secondaryPart, "lime", 0);
        install(part.linkedEffect, "red", 1.1);
        File result = finished(start(part, clip(part, 500, 0, 0), null), part);

        // A 0.5 + 0.3 s, then B on the same take 0.3 s and the target 0.3 s, both over the whole picture
        assertEquals(1.4, seconds(result), 0.06);
        assertTrue(shows(result, 0.7, 160, 90, BLUE));
        assertTrue(shows(result, 0.95, 640, 360, GREEN));
        assertTrue(shows(result, 1.25, 640, 360, RED));
    }

    @Test
    public void standardExporterJoinsEffectCutAndTarget() throws Exception {
        EffectVisual part = install("BlazeRunner", "blue", 5.5);
        install(part.linkedEffect, "red", 1.1);
        // the editor starts a timed part at its duration less 120 ms
        File result = finished(start(part, clip(part, 1880, 0, 0), null), part);

        // take up to 1.88 s, the cut 3 s later of (9 - 1 - 1) frames, then the target 0.3 s
        assertEquals(1.88 + 7 / 30.0 + 0.3, seconds(result), 0.06);
        assertTrue(shows(result, 2.3, 640, 360, RED));
        // the part's 9 frames over the join, from 1 frame before it, for 0.3 s
        assertTrue(shows(result, 2.0, 160, 90, BLUE));
    }

    @Test
    public void teleportExporterJoinsEffectAndCutToTheEnd() throws Exception {
        EffectVisual part = install("Teleport", "blue", 5.5);
        File result = finished(start(part, clip(part, 1880, 0, 0), null), part);

        // take up to 1.88 s, then from 3 s later to the end of the take
        assertEquals(1.88 + seconds(new File(VideoFilePaths.phaseVideoPath(part))) - 4.88, seconds(result), 0.06);
        assertFalse(shows(result, 1.5, 160, 90, BLUE));
        assertTrue(shows(result, 2.0, 160, 90, BLUE));
    }

    @Test
    public void cancelStopsTheRender() throws Exception {
        EffectVisual part = install("Laser Cannon", "blue", 2);
        VideoProcessingActivity activity = start(part, clip(part, 500, 0, 0), null);
        activity.findViewById(R.id.cancel_button).performClick();

        // each stage a render could still start queues on the controller before these end
        drain();
        drain();
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertFalse(new File(ResultFilePaths.finalVideoPath(part)).exists());
    }

    @Test
    public void controllerCommandsOverlayConcatFadeAndTrim() throws Exception {
        FfmpegController ffmpeg = FfmpegController.getInstance();
        EffectVisual part = install("Laser Cannon", "blue", 2);
        String take = VideoFilePaths.phaseVideoPath(part);

        // overlay holding the first frame from the start (a telekinesis part): drawn before 0.5 s
        EffectFiles files = EffectFiles.create(RuntimeEnvironment.getApplication(), part, take);
        OverlayClip hold = new OverlayClip.Builder().setScale(0.5f).setFrameRate(part.slot).setHoldFirstFrame(true)
                .setStart(500).build();
        assertTrue(run(l -> ffmpeg.overlayFrames(files, hold, l)));
        File held = new File(files.getIntermediatePath());
        assertEquals(0.8, seconds(held), 0.06);
        assertTrue(shows(held, 0.2, 160, 90, BLUE));

        // trim 0.5 s to 1.5 s
        File trimmed = new File(part.sourceTag, "trimmed.mp4");
        assertTrue(run(l -> ffmpeg.trimVideo(take, trimmed.getPath(), 500, 1500, l)));
        assertEquals(1.0, seconds(trimmed), 0.06);

        // concat list: empty entries are left out
        File joined = new File(part.sourceTag, "joined.mp4");
        run(l -> ffmpeg.concatFiles(joined.getPath(), l, trimmed.getPath(), "", held.getPath()));
        assertEquals(1.8, seconds(joined), 0.1);

        // fade: on a 2 s take without sound, the track fades out over the last second
        File silent = new File(part.sourceTag, "silent.mp4"), track = new File(part.sourceTag, "track.mp3");
        take(2, "anullsrc", silent.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=3", track.getPath());
        File faded = new File(part.sourceTag, "faded.mp4");
        assertTrue(run(l -> ffmpeg.fadeAudio(silent.getPath(), track.getPath(), 2000, faded.getPath(), l)));
        assertEquals(2.0, seconds(faded), 0.1);
        assertTrue(loudness(faded, 0.2) > loudness(faded, 1.92) + 15);
    }

    @Test
    public void aFailedStageReportsItsErrorAndNoFinish() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EffectVisual part = install("Laser Cannon", "blue", 2);
        String take = VideoFilePaths.phaseVideoPath(part), none = part.sourceTag + "/none.mp4";
        File out = new File(part.sourceTag, "out.mp4");
        // a missing take watermarked, mirrored and cut; a missing track mixed into the take
        assertFalse(ends(l -> new BackgroundVideoProcessor(app, none, out.getPath(), true, l).start()));
        assertFalse(ends(l -> new OverlayVideoProcessor(app, none, out.getPath(), l).start()));
        assertFalse(ends(l -> new TargetVideoProcessor(app, none, out.getPath(), 0, 500, l).start()));
        assertFalse(ends(l -> new DirectVideoProcessor(app, take, none, out.getPath(), true, l).start()));

        // cancelled as it starts: the mix runs, but is reported neither finished nor failed
        Done done = new Done();
        VideoProcessor mix = new DirectVideoProcessor(app, take, FilePaths.audioPath(part), out.getPath(), true, done);
        mix.cancel();
        mix.start();
        waitFor(out::exists);
        drain();
        assertNull(done.ok);
    }

    @Test
    public void exportsReportAFailedStage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a front-camera take that cannot be mirrored
        EffectVisual shockwave = install("Shockwave", "blue", 0), teleport = install("Teleport", "blue", 5.5);
        shockwave.frontCamera = true;
        assertFalse(ends(export(l -> new EffectProcessor(app, l, shockwave, clip(shockwave, 500, 0, 0)))));
        // the part's sound missing where the teleport stage lays it over the joined take
        new File(FilePaths.audioPath(teleport)).delete();
        assertFalse(ends(export(l -> new TeleportExporter(app, l, teleport, clip(teleport, 1880, 0, 0)))));

        // attached parts whose target take is missing
        EffectVisual fireball = install("Fireball", "blue", 2), blaze = install("BlazeRunner", "blue", 5.5);
        install(fireball.linkedEffect, "red", 0);
        install(blaze.linkedEffect, "red", 0);
        assertFalse(ends(export(l -> new EffectProcessor(app, l, fireball, clip(fireball, 500, 0, 0)))));
        assertFalse(ends(export(l -> new StandardExporter(app, l, blaze, clip(blaze, 1880, 0, 0)))));
    }

    @Test
    public void pausedExportsReportAnUnreadableEffectSound() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EffectVisual laser = install("Laser Cannon", "blue", 2), blaze = install("BlazeRunner", "blue", 5.5),
                teleport = install("Teleport", "blue", 5.5);
        install(blaze.linkedEffect, "red", 1.1);
        laser.paused = blaze.paused = teleport.paused = true;
        // the effect sound missing: its length reads 0, and the merge with its copies fails
        new File(FilePaths.effectAudioPath(app)).delete();
        assertFalse(ends(export(l -> new EffectProcessor(app, l, laser, clip(laser, 500, 0, 0)))));
        assertFalse(ends(export(l -> new StandardExporter(app, l, blaze, clip(blaze, 1880, 0, 0)))));
        assertFalse(ends(export(l -> new TeleportExporter(app, l, teleport, clip(teleport, 1880, 0, 0)))));
    }

    @Test
    public void aHealTargetPartUsesTheSharedTargetFrames() {
        EffectBase target = effect("Fireball").primaryPart.linkedEffect;
        target.sourceTag += "/heal";
        assertEquals(FilePaths.targetFramesPath(target),
                EffectFiles.create(RuntimeEnvironment.getApplication(), target, "").getFrameDirectory());
    }

    private static Effect effect(String name) {
        return EffectManager.getInstance().getViewEffects().stream().filter(e -> e.effectName.equals(name)).findFirst().get();
    }

    private static EffectVisual install(String effect, String colour, double take) throws Exception {
        install(effect(effect).primaryPart, colour, take);
        return effect(effect).primaryPart;
    }

    /** The part's frames in one colour and its sound, and its take unless 0 s long. */
    private static void install(EffectBase part, String colour, double take) throws Exception {
        new File(FilePaths.framesPath(part)).mkdirs();
        ffmpeg("-f", "lavfi", "-i", "color=" + colour + ":s=64x64", "-frames:v", "" + part.slot,
                "-start_number", "0", FrameFilePaths.framePath(part, 0).replace("_0.png", "_%d.png"));
        ffmpeg("-f", "lavfi", "-i", "sine=f=880:d=0.5", FilePaths.audioPath(part));
        if (take > 0) take(take, "sine", VideoFilePaths.phaseVideoPath(part));
    }

    private static void take(double seconds, String sound, String path) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25:duration=" + seconds, "-f", "lavfi", "-i", sound,
                "-t", "" + seconds, "-preset", "ultrafast", "-pix_fmt", "yuv420p", path);
    }

    /** The range the editor builds for the part. */
    private static OverlayClip clip(EffectBase part, long start, int x, int y) {
        return new OverlayClip.Builder().setScale(0.5f).setPosition(new Point(x, y)).setFrameRate(part.slot)
                .setHoldFirstFrame(part.telekinesis).setStart(start).setTargetFrames(part.isOther()).build();
    }

    /** Opens the processing screen with the extras VideoRedactorActivity puts. */
    private static VideoProcessingActivity start(EffectVisual part, OverlayClip range, OverlayClip buildupRange) {
        Intent intent = IntentHelper.newIntent(RuntimeEnvironment.getApplication(), VideoProcessingActivity.class);
        IntentHelper.putProcessingParams(intent, range);
        if (part.useBuildupPart) IntentHelper.putBuildupParams(intent, buildupRange);
        IntentHelper.putPart(intent, part);
        if (part.useBuildupPart) IntentHelper.putBuildup(intent, part.linkedPart);
        IntentHelper.putEffect(intent, effect(part.sound));
        return Robolectric.buildActivity(VideoProcessingActivity.class, intent).setup().get();
    }

    /** Waits for the review; the result. */
    private static File finished(VideoProcessingActivity activity, EffectBase part) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        return new File(ResultFilePaths.finalVideoPath(part));
    }

    /** Waits for the controller's queue to run empty (an empty list fails at once). */
    private static void drain() throws Exception {
        run(l -> FfmpegController.getInstance().concatFiles("none.mp4", l));
    }

    /** Starts the export as the processing screen does. */
    private static Consumer<Done> export(Function<Done, ProcessingHost> exporter) {
        return l -> {
            ProcessingHost host = exporter.apply(l);
            host.start();
            host.getEstimatedSize();
        };
    }

    /** Runs a stage or an export; false when it reported an error and, once the controller's queue ran empty, no finish. */
    private static boolean ends(Consumer<Done> stage) throws Exception {
        Done done = new Done();
        stage.accept(done);
        waitFor(() -> done.ok != null);
        drain();
        return done.ok;
    }

    /** Runs one controller command; true when ffmpeg succeeded (a concat always reports so). */
    private static boolean run(Consumer<Done> command) throws Exception {
        Done done = new Done();
        command.accept(done);
        waitFor(() -> done.ok != null);
        return done.ok;
    }

    private static class Done implements FfmpegController.FfmpegListener, FfmpegController.ResultCallback, VideoProcessor.Callback {
        volatile Boolean ok;

        public void onProgress(int percent) {}
        public void onStart() {}
        public void onFinish() {}
        public void onSuccess(String output) { ok = true; }
        public void onFailure(String output) { ok = false; }
        public void onResult(String output) { ok = true; }
        public void onBegin() {}
        public void onProgress(long position) {}
        public void onFinished() { ok = true; }
        public void onError(String error) { ok = false; }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static double seconds(File file) throws Exception {
        assertTrue(file + " missing", file.exists());
        return HostMedia.registerDuration(file) / 1000.0;
    }

    /** Whether the picture at (x, y) has the colour at the given second. */
    private static boolean shows(File video, double second, int x, int y, int[] colour) throws Exception {
        byte[] rgb = exec("ffmpeg", "-v", "error", "-ss", "" + second, "-i", video.getPath(), "-frames:v", "1",
                "-vf", "crop=2:2:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes("ISO-8859-1");
        for (int i = 0; i < 3; i++) {
            if (Math.abs((rgb[i] & 0xff) - colour[i]) > 40) return false;
        }
        return true;
    }

    /** Peak level (dB) of the sound in the 0.08 s from the given second. */
    private static double loudness(File video, double second) throws Exception {
        return Double.parseDouble(exec("ffmpeg", "-ss", "" + second, "-t", "0.08", "-i", video.getPath(), "-af", "volumedetect",
                "-f", "null", "-").replaceAll("(?s).*max_volume: (\\S+) dB.*", "$1"));
    }

    private static void ffmpeg(String... arguments) throws Exception {
        exec(Stream.concat(Stream.of("ffmpeg", "-v", "error", "-y"), Stream.of(arguments)).toArray(String[]::new));
    }

    private static String exec(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "ISO-8859-1");
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
