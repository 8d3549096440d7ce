/*
 * Drives VideoRedactorActivity over short clips that ffmpeg writes to the paths the app reads, and
 * checks the start, scale and parts it hands to VideoProcessingActivity. The VideoView plays
 * nothing, so prepared() reports the clip's duration and completes the editor's first seek, and
 * seek() and drag() fire the seek-complete callbacks by hand. The editor's later seeks advance
 * only as those callbacks arrive. A typical test loads an effect, records clips, opens the editor,
 * prepares it, then seeks, drags or pinches and confirms. ffmpeg is looked up on PATH and must
 * exit with 0.
 */
package com.lorvelin.superpowerfx.view.redactor_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.paths.frames.FrameFilePaths;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.view.processing_and_final_video.VideoProcessingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/**
 * The editor on a 16:9 landscape screen (the frame the app places effects in), over short videos
 * made with ffmpeg. Under Robolectric the VideoView inside the EMVideoView stand-in plays nothing:
 * the test reports it prepared with the file's real duration and completes its seeks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class VideoRedactorActivityTest {

    /**
     * Set by open(). player is set only by prepared(); drag() checks it for null so it also works
     * before any video is prepared.
     */
    private VideoRedactorActivity editor;
    private MediaPlayer player;

    @Test
    public void confirmOpensProcessingWithTheChosenStart() throws Exception {
        Effect effect = effect("Opticblast");
        EffectVisual part = effect.primaryPart;
        // A front-camera take is expected to be mirrored in the editor, which the scaleX of -1
        // below confirms.
        part.frontCamera = true; // taken with the front camera
        long ms = recordVideo(part, 4);
        open(part, effect);
        View videoView = editor.findViewById(R.id.exo_video_view);
        assertEquals(-1f, videoView.getScaleX(), 0f);
        assertEquals(new File(VideoFilePaths.phaseVideoPath(part)).getAbsolutePath(), video().getVideoURIString());
        ImageView preview = (ImageView) ((ViewGroup) editor.findViewById(R.id.draggableContainer)).getChildAt(0);
        assertEquals(64, preview.getDrawable().getIntrinsicWidth()); // the part's preview frame
        prepared(ms);
        SeekBar seekBar = editor.findViewById(R.id.seekBar);
        // The seek bar counts milliseconds of the clip.
        assertEquals(ms, seekBar.getMax());

        // Moves one finger from x 0 to 280 across the bar, completing each seek as it starts.
        drag(seekBar, 0, 0, 40, 0, 160, 0, 280, 0);
        int chosen = seekBar.getProgress();
        assertTrue(chosen > 15);
        // The video has been sought to exactly the progress the bar shows.
        assertEquals(chosen, position());
        confirm();

        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoProcessingActivity.class.getName(), next.getComponent().getClassName());
        OverlayClip clip = IntentHelper.getProcessingParams(next);
        assertEquals(chosen, clip.getStart());
        assertEquals(part.code, IntentHelper.getPart(next).code);
        assertEquals(effect.name, IntentHelper.getEffect(next).name);
    }

    @Test
    public void dragAndPinchStayWithinTheLockAndZoomLimits() throws Exception {
        Effect effect = effect("Laser Cannon"); // LockRight: held to the left edge, origin x 40
        EffectVisual part = effect.primaryPart;
        recordVideo(part, 2);
        open(part, effect);
        EffectPreviewContainer container = editor.findViewById(R.id.draggableContainer);
        View preview = container.getChildAt(0);
        // Half the unscaled width. getX() + half is the preview's center, and center − half ×
        // scale is its scaled left edge.
        float half = preview.getWidth() / 2f;
        // The 16:9 screen's rate is the lowest zoom; the effect's range (0.5 to 2) is kept above it.
        float min = 1f;
        float max = 2.5f;
        assertEquals(640, container.getWidth());

        // Within the limits the preview follows the finger.
        float x = preview.getX();
        float y = preview.getY();
        // The finger moves by (−60, +60), and the preview follows by the same amount.
        drag(container, 320, 180, 290, 210, 260, 240);
        assertEquals(x - 60, preview.getX(), 0.5f);
        assertEquals(y + 60, preview.getY(), 0.5f);
        // Dragged right: the scaled left edge stops at the origin.
        drag(container, 320, 180, 360, 180, 600, 180, 900, 180);
        assertEquals(40f, preview.getX() + half - half * preview.getScaleX(), 0.5f);
        // Dragged far left: the center stops at the screen's edge.
        drag(container, 320, 180, 0, 180, -600, 180);
        assertEquals(0f, preview.getX() + half, 0.5f);

        // Pinched out far: the maximum zoom; while fingers are down, confirm does nothing.
        touch(container, MotionEvent.ACTION_DOWN, 0, 100, 180);
        // A second finger lands 60 px from the first.
        touch(container, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 180, 160, 180);
        // Spreading the fingers to 640 px apart exceeds the maximum zoom, so the scale stops at
        // max.
        touch(container, MotionEvent.ACTION_MOVE, 0, 0, 180, 640, 180);
        assertEquals(max, preview.getScaleX(), 1e-4f);
        confirm();
        assertNull(shadowOf(editor).getNextStartedActivity());
        touch(container, MotionEvent.ACTION_POINTER_UP, 1, 0, 180, 640, 180);
        touch(container, MotionEvent.ACTION_UP, 0, 0, 180);
        // Pinched in far: the minimum zoom.
        touch(container, MotionEvent.ACTION_DOWN, 0, 100, 180);
        // Two fingers 400 px apart, pinched to 1 px apart, so the scale stops at min.
        touch(container, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 180, 500, 180);
        touch(container, MotionEvent.ACTION_MOVE, 0, 300, 180, 301, 180);
        assertEquals(min, preview.getScaleX(), 1e-4f);
        touch(container, MotionEvent.ACTION_POINTER_UP, 1, 300, 180, 301, 180);
        touch(container, MotionEvent.ACTION_UP, 0, 300, 180);

        confirm();
        OverlayClip clip = IntentHelper.getProcessingParams(shadowOf(editor).getNextStartedActivity());
        assertEquals(2 * min, clip.getScale(), 1e-4f);
    }

    @Test
    public void buildupIsEditedAndConfirmedBeforeThePart() throws Exception {
        // Powerup shows its buildup clip first, with the part's preview hidden. Confirming the
        // buildup moves on to the part. Both starts reach the processing intent.
        Effect effect = effect("Powerup");
        EffectVisual part = effect.primaryPart;
        long partMs = recordVideo(part, 4);
        long buildupMs = recordVideo(part.linkedPart, 3);
        open(part, effect);
        View buildupPreview = editor.findViewById(R.id.draggableBuildupContainer);
        View partPreview = editor.findViewById(R.id.draggableContainer);
        String buildupPath = video().getVideoURIString();
        assertEquals(new File(VideoFilePaths.phaseVideoPath(part.linkedPart)).getAbsolutePath(), buildupPath);
        assertEquals(View.VISIBLE, buildupPreview.getVisibility());
        assertFalse(partPreview.isShown());

        // The buildup clip is prepared, and its 2000 ms choice is confirmed.
        prepared(buildupMs);
        seek(2000);
        confirm();
        // Confirming the buildup does not leave the screen; the part's clip is loaded next.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(new File(VideoFilePaths.phaseVideoPath(part)).getAbsolutePath(), video().getVideoURIString());
        assertTrue(partPreview.isShown());
        assertFalse(buildupPreview.isShown());

        // Back from the part returns to the buildup; back from the buildup asks first.
        editor.onBackPressed();
        // Back from the part reloads the buildup clip without a dialog.
        assertEquals(buildupPath, video().getVideoURIString());
        assertTrue(buildupPreview.isShown());
        assertNull(ShadowDialog.getLatestDialog());
        // A second back asks first, and the screen stays open while the dialog shows.
        editor.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // The buildup is prepared again after returning to it. The later choice of 2500 replaces
        // the earlier 2000.
        prepared(buildupMs);
        seek(2500);
        confirm();
        prepared(partMs);
        seek(1200);
        confirm();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(2500, IntentHelper.getBuildupParams(next).getStart());
        assertEquals(1200, IntentHelper.getProcessingParams(next).getStart());
        assertEquals(part.linkedPart.code, ((EffectBase) next.getParcelableExtra("buildup")).code);
    }

    @Test
    public void seekIsClampedSoThePartFitsAndLateSeeksAreReplayed() throws Exception {
        Effect effect = effect("Opticblast");
        EffectVisual part = effect.primaryPart;
        long ms = recordVideo(part, 4);
        // The part's frames at 30 per second, in ms. For example, a slot of 60 is 2000 ms. The
        // start is clamped so that this much of the clip remains after it.
        int partMs = part.slot * 1000 / 30;
        open(part, effect);
        prepared(ms);
        SeekBar seekBar = editor.findViewById(R.id.seekBar);

        seekBar.setProgress(1000);
        assertEquals(1000, position());
        // Asked for while the first seek runs: clamped now, sought once the first completes.
        seekBar.setProgress((int) ms);
        assertEquals(ms - partMs, seekBar.getProgress());
        assertEquals(1000, position());
        // Completing the first seek makes the editor seek to the clamped request it held back.
        shadowOf(player).invokeSeekCompleteListener();
        assertEquals(ms - partMs, position());
        shadowOf(player).invokeSeekCompleteListener();
        // A tiny step is not sought.
        seekBar.setProgress((int) ms - partMs - 10);
        // This 10 ms step is below what the editor seeks for, so the position is unchanged.
        assertEquals(ms - partMs, position());

        confirm();
        assertEquals(ms - partMs, IntentHelper.getProcessingParams(shadowOf(editor).getNextStartedActivity()).getStart());
    }

    @Test
    public void seekingGoesOnAfterADeclinedLeaveAndARefusedConfirm() throws Exception {
        Effect effect = effect("Opticblast");
        EffectVisual part = effect.primaryPart;
        long ms = recordVideo(part, 4);
        open(part, effect);
        prepared(ms);

        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        seek(1000);
        assertEquals(1000, position());

        // While a finger is on the effect, confirm does nothing.
        View container = editor.findViewById(R.id.draggableContainer);
        // The finger stays down during the confirm, so the confirm is refused.
        touch(container, MotionEvent.ACTION_DOWN, 0, 320, 180);
        confirm();
        touch(container, MotionEvent.ACTION_UP, 0, 320, 180);
        assertNull(shadowOf(editor).getNextStartedActivity());
        seek(2000);
        assertEquals(2000, position());
    }

    // The catalogue as the app loads it, with the folders the app makes for each effect.
    private static Effect effect(String name) {
        // Reloads the catalogue and creates the effect's folders, so the clip and frame paths
        // below have directories to write into.
        HostMedia.allowPlayback();
        EffectManager manager = EffectManager.getInstance();
        manager.loadEffects(RuntimeEnvironment.getApplication());
        for (Effect effect : manager.getViewEffects()) {
            if (effect.effectName.equals(name)) {
                EffectFiles.createEffectDirs(RuntimeEnvironment.getApplication(), effect);
                return effect;
            }
        }
        throw new AssertionError(name);
    }

    // The take's phase video and the part's preview frame.
    private static long recordVideo(EffectVisual part, int seconds) throws Exception {
        // A 160x90, 30 fps test pattern of the given length is written to the phase video path. A
        // one-frame 64x36 red image is written as the part's preview frame, which explains the
        // drawable width of 64 checked earlier.
        File video = new File(VideoFilePaths.phaseVideoPath(part));
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x90:rate=30", "-pix_fmt", "yuv420p",
                video.getPath());
        File frame = new File(FrameFilePaths.framePath(part, part.count));
        frame.getParentFile().mkdirs();
        ffmpeg("-f", "lavfi", "-i", "color=red:size=64x36", "-frames:v", "1", frame.getPath());
        // The duration returned by HostMedia is the one later passed to prepared().
        return HostMedia.registerDuration(video);
    }

    private static void ffmpeg(String... args) throws Exception {
        // Prepends -y, which overwrites files left by earlier tests, and -v error. The exit code
        // must be 0, so a missing or failing ffmpeg fails the test.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    // As the record screen hands on: the part and the effect.
    private void open(EffectVisual part, Effect effect) {
        Intent intent = IntentHelper.newIntent(RuntimeEnvironment.getApplication(), VideoRedactorActivity.class);
        intent = IntentHelper.putEffect(IntentHelper.putPart(intent, part), effect);
        // setup() runs the activity up to resumed, and idling then runs the work it posted.
        editor = Robolectric.buildActivity(VideoRedactorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ButterKnife's click debouncing is let go on the next main-looper turn.
    private void confirm() {
        editor.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowVideoView video() {
        // The VideoView is the first child of exo_video_view.
        return shadowOf((VideoView) ((ViewGroup) editor.findViewById(R.id.exo_video_view)).getChildAt(0));
    }

    private int position() {
        return ((VideoView) ((ViewGroup) editor.findViewById(R.id.exo_video_view)).getChildAt(0)).getCurrentPosition();
    }

    // The player reports the loaded video prepared, then completes the editor's first seek.
    private void prepared(long ms) throws Exception {
        // The MediaPlayer is stored in player, so later seek-complete callbacks go to the same
        // instance the editor received.
        player = new MediaPlayer();
        player.setDataSource(video().getVideoURIString());
        video().setDuration((int) ms);
        video().getOnPreparedListener().onPrepared(player);
        // Completes the seek the editor starts once the video is prepared.
        shadowOf(player).invokeSeekCompleteListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void seek(int position) {
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(position);
        shadowOf(player).invokeSeekCompleteListener();
        shadowOf(player).invokeSeekCompleteListener();
    }

    // One finger from the first point through the others, then lifted; each seek it starts completes.
    private void drag(View view, float... xy) {
        // drag takes x,y pairs: DOWN at the first point, a MOVE at each following point, and UP at
        // the last.
        touch(view, MotionEvent.ACTION_DOWN, 0, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, 0, xy[i], xy[i + 1]);
            if (player != null) {
                shadowOf(player).invokeSeekCompleteListener();
            }
        }
        touch(view, MotionEvent.ACTION_UP, 0, xy[xy.length - 2], xy[xy.length - 1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // An event with one pointer per x,y pair, in the view's coordinates.
    private static void touch(View view, int action, int index, float... xy) {
        // The pointer count is half the number of coordinates. index goes into the action's
        // pointer-index bits, so for example ACTION_POINTER_DOWN with index 1 marks the second
        // pointer as the one that went down.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch so the obtained event is returned to the pool.
        event.recycle();
    }
}
