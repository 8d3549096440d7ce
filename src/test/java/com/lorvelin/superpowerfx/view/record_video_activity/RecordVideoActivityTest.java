/*
 * Drives RecordVideoActivity under Robolectric with shadow cameras, chosen permission grants and a
 * registered 720p camcorder profile, and checks each take through the state and output path of the
 * MediaRecorder that CameraPreview holds. A typical test registers cameras with addCameras, grants
 * permissions, opens the screen and waits with waitFor until the preview view appears, because the
 * camera opens on CameraController's own thread. Taps go through tapRecord and time passes only
 * through elapse, so the take's timers fire only when the test advances the main looper. setUp
 * resets shared static state before every test.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.request.FinalTargetPart;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.view.redactor_activity.VideoRedactorActivity;
import com.lorvelin.superpowerfx.view.select_effect_part.SelectEffectPartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import timber.log.Timber;

/**
 * The record screen on the host's camera and recorder stand-ins (ShadowCamera, ShadowMediaRecorder):
 * no real video is written, so the takes are checked through the recorder's output file.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoActivityTest {
    /**
     * Robolectric's application, used for permission grants, catalogue loading and building
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. GlobalFlags and the EffectManager singleton are static, so a value
     * one test leaves behind would otherwise carry into the next.
     */
    @Before
    public void setUp() {
        HostMedia.allowPlayback();
        GlobalFlags.flowFinished = false;
        // Fills the catalogue that effect() searches by name.
        EffectManager.getInstance().loadEffects(app);
        // The back camera's 720p profile, which CameraPreview records with (the host has none).
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                4000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
    }

    /**
     * Camera id 0 faces back and every higher id faces front. For example, addCameras(2) gives
     * back camera 0 and front camera 1, which the switch tests reach with Camera.open(1).
     */
    private static void addCameras(int count) {
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the shadow clock by ms and runs the delayed tasks that fall due, such as the end of
     * a timed take.
     */
    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Matches on effectName. A missing name throws AssertionError carrying that name, so the
     * failure says which effect was not found.
     */
    private static Effect effect(String name) {
        for (Effect e : EffectManager.getInstance().getViewEffects())
            if (e.effectName.equals(name)) return e;
        throw new AssertionError(name);
    }

    /** The intent SelectEffectPartActivity builds for scene A. */
    private Intent recordIntent(String name) {
        // Carries the effect's primary part and the effect itself, as the record screen expects.
        Effect e = effect(name);
        return IntentHelper.putEffect(IntentHelper.putPart(
                IntentHelper.newIntent(app, RecordVideoActivity.class), e.primaryPart), e);
    }

    /** Bounded wait for CameraController's thread, idling the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 s and idles the main looper between polls, so callbacks
        // the camera thread posts to the main thread get to run. The final assert makes a timeout
        // fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen and waits for the camera preview in the preview holder. */
    private static RecordVideoActivity open(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume. The preview is added later, so the method waits
        // until the first child of mPreviewHolder is a CameraPreview.
        RecordVideoActivity a = Robolectric.buildActivity(RecordVideoActivity.class, intent).setup().get();
        waitFor(() -> a.mPreviewHolder.getChildAt(0) instanceof CameraPreview);
        return a;
    }

    private static void tapRecord(RecordVideoActivity a) {
        a.mRecordButtonImageView.performClick();
        idle();
    }

    /** The recorder of the running take (CameraPreview's own). */
    private static ShadowMediaRecorder recorder(RecordVideoActivity a) throws Exception {
        // The recorder is a private field of CameraPreview and is read by reflection. A null field
        // gives null here, which failedRecorderStartReleasesTheRecorder checks.
        Field f = CameraPreview.class.getDeclaredField("mediaRecorder");
        f.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) f.get(a.mPreviewHolder.getChildAt(0));
        return recorder == null ? null : shadowOf(recorder);
    }

    /**
     * The width of 1280 comes from the 720p profile registered in setUp, so this also shows the
     * take uses that profile.
     */
    private static void assertTakeInto(RecordVideoActivity a, File file) throws Exception {
        ShadowMediaRecorder r = recorder(a);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        assertEquals(file.getAbsolutePath(), r.getOutputPath());
        assertEquals(1280, r.getVideoWidth());
    }

    private static void assertEditorOpened(RecordVideoActivity a, String effectName) {
        // getNextStartedActivity removes the intent it returns, so a second check would not see
        // the same start.
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoRedactorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("A", ((EffectVisual) editor.getParcelableExtra("part")).code);
        assertEquals(effectName, ((Effect) editor.getParcelableExtra("effect")).effectName);
    }

    private static void assertDialog(String title, String message) {
        // Reads the title and message views of the newest dialog, so whichever dialog was shown
        // last is the one checked.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void recordsTakeAndOpensEditor() throws Exception {
        // Two cameras and both permissions let the preview open. The intent comes from
        // SelectEffectPartActivity's A button, so it is the intent that screen really builds.
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent fromCarousel = new Intent(app, SelectEffectPartActivity.class).putExtra("effect", effect("Laser Cannon"));
        SelectEffectPartActivity select = Robolectric.buildActivity(SelectEffectPartActivity.class, fromCarousel).setup().get();
        select.findViewById(R.id.a_button).performClick();
        RecordVideoActivity a = open(shadowOf(select).getNextStartedActivity());

        tapRecord(a);
        assertTakeInto(a, EffectFiles.getPartFile(a.currentPart));
        // Kept before the take ends, so its final state can still be checked afterwards.
        ShadowMediaRecorder take = recorder(a);
        tapRecord(a); // too early: the take goes on
        assertTrue(a.recording);
        // Advancing by exactly computeRecordDuration() is enough to finish the take.
        elapse(a.computeRecordDuration());
        assertTrue(a.recordFinished);
        // peek leaves the queue as it is. No editor has started yet because a finished take still
        // waits for another tap.
        assertNull(shadowOf(a).peekNextStartedActivity());

        // This tap, after the take has finished, releases the recorder and opens the editor.
        tapRecord(a);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, take.getState());
        assertEditorOpened(a, "Laser Cannon");
    }

    /** A recorder that prepares but cannot start, as when the camera or microphone is busy. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = BusyRecorder.class)
    public void failedRecorderStartReleasesTheRecorder() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity a = open(recordIntent("Laser Cannon"));
        tapRecord(a);
        // After the failed start, CameraPreview no longer holds a recorder.
        assertNull(recorder(a));
    }

    @Test
    public void deniedPermissionShowsItsMessageAndLeaves() throws Exception {
        addCameras(2);
        // Only CAMERA is granted, so the screen asks for RECORD_AUDIO alone.
        grant(Manifest.permission.CAMERA);
        RecordVideoActivity a = Robolectric.buildActivity(RecordVideoActivity.class, recordIntent("Laser Cannon")).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(172, asked.requestCode);
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);

        // Robolectric does not answer permission requests, so the test calls the result callback
        // itself with a denial.
        a.onRequestPermissionsResult(172, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertDialog(a.getString(R.string.access_denied_microphone_header), a.getString(R.string.access_denied_microphone_msg));
        // No preview was added after the denial.
        assertEquals(0, a.mPreviewHolder.getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the denial dialog finishes the screen.
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void interruptedPermissionRequestIsNoGrant() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA);
        RecordVideoActivity a = Robolectric.buildActivity(RecordVideoActivity.class, recordIntent("Laser Cannon")).setup().get();
        // Empty arrays, which is what an interrupted request delivers. The screen shows the same
        // denial dialog and records no grant.
        a.onRequestPermissionsResult(172, new String[0], new int[0]);
        idle();
        assertDialog(a.getString(R.string.access_denied_microphone_header), a.getString(R.string.access_denied_microphone_msg));
        assertFalse(a.permissionManager.getAllGranted());
    }

    @Test
    public void finalTargetPartAsksForTargetTakeThatStopsByItself() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity a = open(recordIntent("Fireball"));
        tapRecord(a);
        elapse(a.computeRecordDuration());
        tapRecord(a);
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals(View.VISIBLE, a.mTargetPopupLayout.getVisibility());
        assertFalse(a.mSwitchCameraButton.isEnabled());

        a.mTargetOkButton.performClick();
        idle();
        assertEquals(View.GONE, a.mTargetPopupLayout.getVisibility());
        assertEquals(View.VISIBLE, a.mTargetImageView.getVisibility());
        tapRecord(a);
        assertTakeInto(a, EffectFiles.getPartFile(a.currentPart.linkedEffect));
        elapse(a.computeRecordDuration());
        assertEditorOpened(a, "Fireball");
    }

    @Test
    public void buildupIsRecordedBeforeThePart() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity a = open(recordIntent("Powerup"));
        EffectVisual root = effect("Powerup").primaryPart;
        // A two-overlay buildup part, whose views go when the root's single overlay comes.
        a.currentPart.useTwoOverlay = true;
        // Applied after useTwoOverlay is set, so the two overlay views are showing before the
        // take.
        a.makeOverlayVisible();
        tapRecord(a);
        assertTakeInto(a, EffectFiles.getPartFile(root.linkedPart));
        elapse(a.computeRecordDuration());
        tapRecord(a);
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertEquals(View.VISIBLE, a.mInstructionPopupLayout.getVisibility());
        assertEquals(View.INVISIBLE, a.mOverlayLeftImageView.getVisibility());
        assertEquals(View.INVISIBLE, a.mOverlayRightImageView.getVisibility());

        tapRecord(a);
        assertTakeInto(a, EffectFiles.getPartFile(root));
        elapse(a.computeRecordDuration());
        tapRecord(a);
        assertEditorOpened(a, "Powerup");
    }

    @Test
    public void switchCameraTogglesOrExplainsWhyNot() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        addCameras(1);
        RecordVideoActivity one = open(recordIntent("Laser Cannon"));
        one.mSwitchCameraButton.performClick();
        idle();
        assertDialog(one.getString(R.string.only_one_camera_header), one.getString(R.string.only_one_camera_message));

        // The stand-in's front camera lists no 1280x720 video size.
        addCameras(2);
        RecordVideoActivity two = open(recordIntent("Laser Cannon"));
        two.mSwitchCameraButton.performClick();
        idle();
        assertDialog(two.getString(R.string.low_cam_res_header), two.getString(R.string.low_cam_res_message));
        assertFalse(two.cameraController.isFrontCamera());

        // Given 1280x720, the switch opens the front camera, where the torch cannot be turned on.
        Camera front = Camera.open(1);
        // The test relies on this parameter still being set when the screen opens camera 1 again.
        front.getParameters().set("video-size-values", "1280x720");
        front.release();
        RecordVideoActivity three = open(recordIntent("Laser Cannon"));
        three.mFlashlightsToggleButton.performClick();
        idle();
        // With the back camera the torch toggle stays on.
        assertTrue(three.mFlashlightsToggleButton.isChecked());
        three.mSwitchCameraButton.performClick();
        waitFor(() -> three.cameraController.previewing && three.cameraController.isFrontCamera());
        three.mFlashlightsToggleButton.performClick();
        idle();
        // On the front camera a tap leaves the toggle unchecked.
        assertFalse(three.mFlashlightsToggleButton.isChecked());
    }

    @Test
    public void pauseAndResumeWhileTheCameraOpensKeepIt() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CountDownLatch opened = new CountDownLatch(1), handOver = new CountDownLatch(1);
        // Holds CameraController's thread once it has opened the camera.
        Timber.Tree hold = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // Every other log message passes through without blocking.
                if (!message.equals("Acquired camera")) return;
                opened.countDown();
                try {
                    handOver.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        Timber.plant(hold);
        try {
            ActivityController<RecordVideoActivity> c = Robolectric.buildActivity(RecordVideoActivity.class, recordIntent("Laser Cannon")).setup();
            // Waits until the camera thread is parked inside the tree.
            assertTrue(opened.await(20, TimeUnit.SECONDS));
            c.pause().resume();
            handOver.countDown();
            waitFor(() -> c.get().mPreviewHolder.getChildAt(0) instanceof CameraPreview);
            assertTrue(c.get().cameraController.previewing);
        } finally {
            // Counted down again in finally so the camera thread is never left blocked after a
            // failed assert. The tree is uprooted so it does not hold up later tests.
            handOver.countDown();
            Timber.uproot(hold);
        }
    }

    @Test
    public void recordTapIsIgnoredWhileTheSwitchButtonIsHeld() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity a = open(recordIntent("Laser Cannon"));
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN with no ACTION_UP, so the button stays held. The color filter shows the held
        // state.
        a.mSwitchCameraButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(a.mSwitchCameraButton.getColorFilter());
        tapRecord(a);
        assertFalse(a.recording);
    }

    @Test
    public void switchesToAFrontCameraThatRecordsAtPreviewSizes() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // No separate video sizes (the stand-in lists none), but a 1280x720 preview.
        Camera front = Camera.open(1);
        front.getParameters().set("preview-size-values", "640x480,1280x720");
        front.release();
        RecordVideoActivity a = open(recordIntent("Laser Cannon"));
        a.mSwitchCameraButton.performClick();
        waitFor(() -> a.cameraController.previewing && a.cameraController.isFrontCamera());
    }

    @Test
    public void computeRecordDuration() throws Exception {
        addCameras(2);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity a = open(recordIntent("Laser Cannon"));
        EffectVisual part = new EffectVisual();
        part.sound = "Laser Cannon";
        part.slot = 60;
        part.linkedEffect = new FinalTargetPart();
        part.linkedEffect.slot = 90;
        a.currentPart = part;
        assertEquals(3000, a.computeRecordDuration());

        part.timed = true;
        part.priority = 45;
        // Marking the part timed with priority 45 adds 1500 + 5000 ms to the untimed 3000.
        assertEquals(3000 + 1500 + 5000, a.computeRecordDuration());
        part.tag = "TeleportTypeA";
        // The TeleportTypeA tag replaces those two additions with a single 5500.
        assertEquals(3000 + 5500, a.computeRecordDuration());

        // The target take: the target's frames at 30 per second, one decimal, plus a second.
        a.targetMode = true;
        assertEquals(4000, a.computeRecordDuration());
        // 100 frames at 30 per second is 3.33 s, kept as 3.3 s, plus one second, which gives 4300.
        part.linkedEffect.slot = 100;
        assertEquals(4300, a.computeRecordDuration());
        // Only the sound changes here, yet the target duration moves to 7000, so the sound name
        // also enters the target take's duration.
        part.sound = "Heal";
        assertEquals(7000, a.computeRecordDuration());
    }
}
