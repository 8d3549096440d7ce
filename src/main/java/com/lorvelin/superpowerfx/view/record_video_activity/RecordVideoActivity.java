/*
 * Drives the camera screen that records the takes for one effect part and then sends that part to
 * the editor screen. onCreate reads the part from the launching intent, resolves its output files,
 * checks permissions, opens the camera and picks the first part to record. A record tap starts the
 * camera listener, a progress timer and, for timed parts, an instruction timer. A running take can
 * be stopped only after the progress timer has finished, and stopRecording then chooses the next
 * take or opens the editor. currentPart, buildupMode, targetMode, recording and recordFinished
 * carry the flow between these steps, while onPause aborts a take and releases the camera and
 * onResume reopens it.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.timing.FrameTimer;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.CameraController;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.LayoutUtils;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.util2.DensityUtils;
import com.lorvelin.superpowerfx.util2.TouchDarkenListener;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.redactor_activity.EffectPreviewContainer;
import com.lorvelin.superpowerfx.view.redactor_activity.VideoRedactorActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.kujo.superpower.R;

import java.io.File;
import java.util.Locale;

public class RecordVideoActivity extends BaseActivity {
    /**
     * ButterKnife.bind in onCreate fills these views, so no field here may be read before that
     * call.
     */
    @BindView(R.id.teleportInstructionTextView)
    TextView mInstructionTextView;
    @BindView(R.id.record_progress_donutProgress)
    DonutProgress mRecordProgress;
    @BindView(R.id.border_container)
    RelativeLayout mBorderContainer;
    @BindView(R.id.back_button)
    Button mBackButton;
    @BindView(R.id.preview_holder_FrameLayout)
    FrameLayout mPreviewHolder;
    @BindView(R.id.touch_indicator_placement)
    DrawingView mTouchIndicatorPlacement;
    @BindView(R.id.overlay_view_imageView)
    ImageView mOverlayImageView;
    @BindView(R.id.overlay_left_view_imageView)
    ImageView mOverlayLeftImageView;
    @BindView(R.id.overlay_right_view_imageView)
    ImageView mOverlayRightImageView;
    @BindView(R.id.switch_cameraButton)
    ImageButton mSwitchCameraButton;
    @BindView(R.id.preloader_label)
    ImageView mPreloaderLabel;
    @BindView(R.id.preloader_background)
    ImageView mPreloaderBackground;
    @BindView(R.id.flashlights_toggleButton)
    ToggleButton mFlashlightsToggleButton;
    @BindView(R.id.record_button_imageView)
    ImageView mRecordButtonImageView;
    @BindView(R.id.target_seconds_ok_button)
    Button mTargetOkButton;
    @BindView(R.id.target_view_imageView)
    ImageView mTargetImageView;
    @BindView(R.id.bottom_bar_left)
    View mBottomLeftBar;
    @BindView(R.id.target_popup_layout)
    RelativeLayout mTargetPopupLayout;
    @BindView(R.id.instruction_dialog_ok_button)
    Button mPopupOkButton;
    @BindView(R.id.draggableContainer)
    EffectPreviewContainer mPartEffectPreview;
    @BindView(R.id.target_seconds_textView)
    TextView mTargetSecondsView;
    @BindView(R.id.buildup_popup_layout)
    RelativeLayout mBuildupPopupLayout;
    @BindView(R.id.buildup_dialog_ok_button)
    Button mBuildupOkButton;
    @BindView(R.id.record_popup_layout)
    RelativeLayout mInstructionPopupLayout;
    protected EffectVisual currentPart;
    /**
     * True from startRecording until stopRecording or abortRecording; onRecordButtonClicked starts
     * a take only while it is false.
     */
    protected boolean recording;
    /**
     * Set by RecordProgressTimer.onFinish once the take has reached its length; a tap stops a
     * running take only when this is true, and startRecording and openEditor clear it.
     */
    protected boolean recordFinished = false;
    /**
     * True while the take of the attached part's linkedEffect is due or running; it selects
     * targetFile, the target image and the target branch of computeRecordDuration.
     */
    protected boolean targetMode = false;
    protected CameraController cameraController;
    protected final int requestCode = 130;
    protected PermissionRequester permissionManager;
    protected CountDownTimer instructionTimer;
    protected CountDownTimer recordProgressTimer;
    protected File partFile;
    protected File targetFile;
    /**
     * Holds the same view as mPartEffectPreview once setupEffectPreview has run.
     */
    EffectPreviewContainer previewContainer;
    private File secondaryFile;
    /**
     * True while currentPart is the root's linkedPart; openEditor sets it again so onResume
     * restarts from that part.
     */
    private boolean buildupMode = false;
    /**
     * Set by the touch listeners so a record tap is ignored while the switch button is held, and a
     * switch tap while record is held.
     */
    private boolean recordButtonTouched = false;
    private boolean switchButtonTouched = false;
    private Animation instructionAnimation;
    /**
     * The part from the intent; currentPart is either this part or its linkedPart.
     */
    private EffectVisual rootPart;
    private EffectVisual previewPart;

    /**
     * Used by showControls in buildupMode. It loads only the single overlay view's drawable, then
     * places and shows the overlay and opens the buildup popup again.
     */
    private void restoreOverlayState() {
        mOverlayImageView.setImageDrawable(getOverlayDrawable());
        updateOverlayPosition();
        makeOverlayVisible();
        if (buildupMode)
            mBuildupPopupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs when the instruction timer ends outside target mode; the text blinks through
     * createInstructionBlinkAnimation and ends hidden.
     */
    private void showRemoveSubjectInstruction() {
        instructionAnimation = createInstructionBlinkAnimation();
        String removeSubjectString = getString(R.string.remove_subject);
        // SpaceTimeTravel part B and timed parts with useTeleportCustomInstruction both use the second superspeed text.
        if (currentPart.sound.equals("SpaceTimeTravel") && currentPart.code.equals("B"))
            removeSubjectString = getString(R.string.superspeed_second_instruction);
        // A timed part with useTeleportCustomInstruction overrides any earlier choice; otherwise
        // the string picked above is kept.
        removeSubjectString = currentPart.timed && currentPart.useTeleportCustomInstruction
                ? getString(R.string.superspeed_second_instruction)
                : removeSubjectString;
        mInstructionTextView.setText(removeSubjectString);
        mInstructionTextView.startAnimation(instructionAnimation);
    }

    /**
     * Called by showControls for timed parts before the take starts; a timed part with
     * useTeleportCustomInstruction gets the first superspeed text instead of the default.
     */
    private void showRecordSubjectInstruction() {
        instructionAnimation = createInstructionBlinkAnimation();
        String recordSubjectString = getString(R.string.record_subject);
        recordSubjectString = currentPart.timed && currentPart.useTeleportCustomInstruction
                ? getString(R.string.superspeed_first_instruction)
                : recordSubjectString;
        mInstructionTextView.setText(recordSubjectString);
        mInstructionTextView.startAnimation(instructionAnimation);
    }

    /**
     * Scales the target image on both axes by the part's coefficient, so 1.5 draws it at 150
     * percent.
     */
    private void applyTargetScale() {
        // A coefficient of 1 leaves the scale as it is.
        if (currentPart.targetOverlayCoefficient == 1f)
            return;
        mTargetImageView.setScaleX(currentPart.targetOverlayCoefficient);
        mTargetImageView.setScaleY(currentPart.targetOverlayCoefficient);
    }

    private void setupTouchListeners() {
        // A view holds one touch listener, so these also darken the held button as the flash
        // toggle's listener does.
        final TouchDarkenListener darkenListener = new TouchDarkenListener(this);
        mSwitchCameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_CANCEL also clears the flag, so an interrupted gesture does not leave the
                // other button blocked.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    switchButtonTouched = true;
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    switchButtonTouched = false;
                // Returning the darken listener's result keeps its choice of consuming the event,
                // and a consumed event skips the view's own click handling.
                return darkenListener.onTouch(v, event);
            }
        });
        mRecordButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    recordButtonTouched = true;
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    recordButtonTouched = false;
                return darkenListener.onTouch(v, event);
            }
        });
    }

    /**
     * Drawable.createFromPath can return null when the file cannot be decoded, which leaves the
     * view empty.
     */
    private Drawable getOverlayDrawable() {
        return Drawable.createFromPath(FilePaths.overlayPath(currentPart));
    }

    /**
     * Each pass fades over 500 ms; five repeats in REVERSE mode make six passes, 3000 ms in all,
     * ending at alpha 0.
     */
    private Animation createInstructionBlinkAnimation() {
        Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(5);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The animation's alpha multiplies the view's own alpha, so the view must be
                // opaque while it runs.
                mInstructionTextView.setAlpha(1.0f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the text hidden after the last pass instead of returning it to full alpha.
                mInstructionTextView.setAlpha(0.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return blinkAnimation;
    }

    private void expandTargetTouchArea() {
        // Enlarge the OK button's touch area by 10 on each side once it has been laid out
        final View parent = (View) mTargetOkButton.getParent();
        // Posting defers the work until after layout; before layout getHitRect gives an empty
        // rectangle and the delegate would cover nothing.
        parent.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                mTargetOkButton.getHitRect(rect);
                // The 10 is in dp and converted to pixels, so the margin has the same physical
                // size on any screen density.
                rect.top -= DensityUtils.dpToPx(10);
                rect.left -= DensityUtils.dpToPx(10);
                rect.bottom += DensityUtils.dpToPx(10);
                rect.right += DensityUtils.dpToPx(10);
                // The delegate sits on the parent because a TouchDelegate handles touches on the
                // view that holds it and forwards those inside the rectangle to the button.
                parent.setTouchDelegate(new TouchDelegate(rect, mTargetOkButton));
            }
        });
    }

    private void showTargetImage() {
        // Only parts with useExternalTargetOverlay load a target bitmap from disk. Otherwise, or if the file is absent,
        // the view keeps its current image.
        if (currentPart.useExternalTargetOverlay) {
            File f = new File(FilePaths.targetImagePath(currentPart));
            if (f.exists()) {
                mTargetImageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            }
        }
        mTargetImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once from onCreate after currentPart is chosen; applyTargetScale reads currentPart and
     * setupTargetText reads rootPart.
     */
    private void setupViews() {
        setupTargetText();
        setupInstructionFont();
        applyTargetScale();
        expandTargetTouchArea();
        setupTouchListeners();
    }

    private void setupEffectPreview() {
        mPartEffectPreview.setEffect(previewPart);
        this.previewContainer = mPartEffectPreview;
    }

    protected void updateOverlayPosition() {
        // Overlays with a size coefficient of 99 or more and no useTwoOverlay keep their layout position and size.
        if (currentPart.overlaySizeCoefficient >= 99 && !currentPart.useTwoOverlay)
            return;
        // Both sizes come from the same call, so the overlay is always square.
        int sizeX = LayoutUtils.getOverlaySize(getApplicationContext(), currentPart);
        int sizeY = LayoutUtils.getOverlaySize(getApplicationContext(), currentPart);
        Point p = LayoutUtils.getOverlayPosition(mPreviewHolder, currentPart, sizeX, sizeY);
        // useTwoOverlay draws two views; the right one sits at the left position mirrored across the
        // preview holder.
        if (currentPart.useTwoOverlay) {
            Point pMirrored = LayoutUtils.mirrorPointX(mPreviewHolder, p, sizeX);
            mOverlayLeftImageView.setTranslationX(p.x);
            mOverlayLeftImageView.setTranslationY(p.y);
            mOverlayRightImageView.setTranslationX(pMirrored.x);
            mOverlayRightImageView.setTranslationY(pMirrored.y);
            mOverlayLeftImageView.getLayoutParams().height = sizeY;
            mOverlayLeftImageView.getLayoutParams().width = sizeX;
            mOverlayRightImageView.getLayoutParams().height = sizeY;
            mOverlayRightImageView.getLayoutParams().width = sizeX;
        } else {
            mOverlayImageView.setTranslationX(p.x);
            mOverlayImageView.setTranslationY(p.y);
            mOverlayImageView.getLayoutParams().height = sizeY;
            mOverlayImageView.getLayoutParams().width = sizeX;
        }
    }

    /**
     * Shows the recording controls again and picks the image by mode: the target image in
     * targetMode, else the buildup overlay and popup in buildupMode, else the part's overlay.
     */
    public void showControls() {
        mBackButton.setVisibility(View.VISIBLE);
        mBottomLeftBar.setVisibility(View.VISIBLE);
        mSwitchCameraButton.setVisibility(View.VISIBLE);
        mRecordButtonImageView.setVisibility(View.VISIBLE);
        mInstructionTextView.setVisibility(View.VISIBLE);
        if (targetMode)
            showTargetImage();
        else if (buildupMode)
            restoreOverlayState();
        else
            showOverlayImages();
        // INVISIBLE, not GONE, keeps the toggle's layout space when the camera has no usable
        // flash.
        mFlashlightsToggleButton.setVisibility(cameraController.hasUsableFlash() ? View.VISIBLE : View.INVISIBLE);
        // Timed parts show the first instruction each time the controls return.
        if (currentPart.timed)
            showRecordSubjectInstruction();
    }

    /**
     * With useTwoOverlay the left and right views each get their own image and the single view is
     * left untouched; otherwise only the single view is set.
     */
    protected void showOverlayImages() {
        if (!currentPart.useTwoOverlay) {
            mOverlayImageView.setImageDrawable(getPartDrawable());
        } else {
            Drawable drawableLeft = getOverlayLeftDrawable();
            Drawable drawableRight = getOverlayRightDrawable();
            mOverlayLeftImageView.setImageDrawable(drawableLeft);
            mOverlayRightImageView.setImageDrawable(drawableRight);
        }
        updateOverlayPosition();
        makeOverlayVisible();
    }

    protected void showErrorDialog(String header, String message) {
        showDialog(header, message, false);
    }

    /**
     * The dialog is not cancelable, so only the OK button closes it; with pressBackAfter that tap
     * also runs onBackPressed and leaves the screen.
     */
    protected void showDialog(String header, String message, final boolean pressBackAfter) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(header)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (pressBackAfter)
                            onBackPressed();
                    }
                })
                .create();
        dialog.show();
        WindowUtil.showFullscreenDialog(dialog, this);
    }

    protected void showErrorAndExit(String header, String message) {
        showDialog(header, message, true);
    }

    protected void makeOverlayVisible() {
        if (currentPart.useTwoOverlay) {
            mOverlayLeftImageView.setVisibility(View.VISIBLE);
            mOverlayRightImageView.setVisibility(View.VISIBLE);
        } else
            mOverlayImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Switching cameras stays disabled until hideTargetSecondsPopup closes the popup;
     * stopRecording has already disabled the record button.
     */
    protected void showTargetPopup() {
        mTargetPopupLayout.setVisibility(View.VISIBLE);
        mSwitchCameraButton.setEnabled(false);
    }

    /**
     * Acts only while the controller is not previewing, so calls from both onCreate and onResume
     * do not restart a running camera.
     */
    protected void openCamera() {
        timber.log.Timber.d("onOpenCamera called");
        if (!cameraController.previewing) {
            timber.log.Timber.d("Camera loading setting to VIS");
            mPreloaderBackground.setVisibility(View.VISIBLE);
            mPreloaderLabel.setVisibility(View.VISIBLE);
            startCamera();
        }
    }

    /**
     * Any running instruction timer is cancelled first, so only one can fire.
     */
    public void startInstructionTimer() {
        cancelInstructionTimer();
        int time = currentPart.getDuration();
        // The interval equals the length, so ticks do nothing useful; only onFinish matters,
        // getDuration ms after start.
        instructionTimer = new CountDownTimer(time, time) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Posting keeps the view changes in onInstructionTimerFinished on the UI thread.
                RecordVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecordVideoActivity.this.onInstructionTimerFinished();
                    }
                });
            }
        }.start();
    }

    public void startProgressTimer() {
        cancelProgressTimer();
        int time = computeRecordDuration();
        // The bar's max and the timer's maxProgress are both the take length, so the bar counts in
        // milliseconds.
        mRecordProgress.setMax(time);
        mRecordProgress.setProgress(0);
        // A 16 ms interval gives about 60 progress updates per second.
        recordProgressTimer = new RecordProgressTimer(this, time, 16, time);
        recordProgressTimer.start();
    }

    /**
     * The output file follows the mode: secondaryFile for the buildup take, targetFile for the
     * linked effect's take, partFile otherwise.
     */
    protected void startRecording() {
        mSwitchCameraButton.setVisibility(View.INVISIBLE);
        File file;
        if (buildupMode)
            file = secondaryFile;
        else if (targetMode)
            file = targetFile;
        else
            file = partFile;
        mRecordButtonImageView.setImageResource(R.drawable.record_btn_red);
        cameraController.getListener().onRecordingStarted(file);
        recording = true;
        recordFinished = false;
        this.mBorderContainer.setBackgroundResource(R.drawable.border_red);
        // The progress timer starts on every take; the instruction timer only for timed parts.
        startProgressTimer();
        if (currentPart.timed)
            startInstructionTimer();
    }

    protected void cancelInstructionTimer() {
        if (instructionTimer != null)
            instructionTimer.cancel();
    }

    /**
     * Resets the bar even when no timer exists, so callers can use it to clear the display.
     */
    protected void cancelProgressTimer() {
        if (recordProgressTimer != null)
            recordProgressTimer.cancel();
        mRecordProgress.setProgress(0);
    }

    protected void stopRecording() {
        stopRecording(false);
    }

    /**
     * Ends the current take and advances the flow. A useBuildupPart root records its linked part first,
     * then the root, then the linked effect if attached, and only then opens the editor. The
     * record button is disabled first so no tap lands during the transition; each branch
     * re-enables it or leaves it for a popup.
     */
    protected void stopRecording(boolean aborted) {
        mRecordButtonImageView.setEnabled(false);
        mRecordButtonImageView.setImageResource(R.drawable.record_gray_background);
        cameraController.notifyListenerStopped();
        recording = false;
        mBorderContainer.setBackground(null);
        // An aborted take leaves target mode, closes every popup and returns before any next take
        // is chosen; the record button stays disabled until onResume enables it.
        if (aborted) {
            targetMode = false;
            mTargetImageView.setVisibility(View.GONE);
            mTargetPopupLayout.setVisibility(View.GONE);
            mBuildupPopupLayout.setVisibility(View.GONE);
            mInstructionPopupLayout.setVisibility(View.GONE);
            return;
        }
        mSwitchCameraButton.setVisibility(View.VISIBLE);
        // Buildup take done: switch to the root part and show its overlay. hideOverlayImages runs
        // before and after the swap so each part's useTwoOverlay picks the views to touch.
        if (buildupMode && currentPart.isBuildup()) {
            buildupMode = false;
            // The camera facing is stored on the part just recorded, before currentPart changes.
            currentPart.frontCamera = cameraController.isFrontCamera();
            hideOverlayImages();
            currentPart = rootPart;
            mRecordButtonImageView.setEnabled(true);
            mSwitchCameraButton.setEnabled(true);
            hideOverlayImages();
            showOverlayImages();
            if (rootPart.useBuildupPart)
                mInstructionPopupLayout.setVisibility(View.VISIBLE);
        } else if (!targetMode && currentPart.attached) {
            hideOverlayImages();
            showTargetPopup();
            targetMode = true;
            currentPart.frontCamera = cameraController.isFrontCamera();
        } else {
            // Reaching this branch with attached set means the linked effect's take just ended, so
            // its facing goes on linkedEffect; the root's facing was stored when the first take
            // ended.
            if (currentPart.attached)
                currentPart.linkedEffect.frontCamera = cameraController.isFrontCamera();
            if (!targetMode)
                currentPart.frontCamera = cameraController.isFrontCamera();
            openEditor();
        }
    }

    /**
     * recording is cleared and the progress timer is cancelled first, so the timer fires no
     * further callbacks for the aborted take.
     */
    protected void abortRecording() {
        recording = false;
        cancelProgressTimer();
        stopRecording(true);
    }

    /**
     * Returns without opening the camera when permissions are missing; onRequestPermissionsResult
     * and onResume both open it once permissions are granted.
     */
    protected void checkPermissionsAndOpenCamera() {
        PermissionRequester.PermissionResult res = permissionManager.requestPermissions();
        if (!res.isGranted())
            return;
        openCamera();
    }

    /**
     * targetFile exists only for attached roots and secondaryFile only for useBuildupPart roots.
     * startRecording reads each only in the matching mode.
     */
    protected void resolveOutputFiles() {
        partFile = EffectFiles.getPartFile(rootPart);
        if (rootPart.attached)
            targetFile = EffectFiles.getPartFile(rootPart.linkedEffect);
        if (rootPart.useBuildupPart)
            secondaryFile = EffectFiles.getPartFile(rootPart.linkedPart);
    }

    /**
     * The launching intent must carry a "part" extra; rootPart and previewPart both come from that
     * key, and previewPart goes to the preview container.
     */
    protected void readPartFromIntent() {
        rootPart = getIntent().getExtras().getParcelable("part");
        previewPart = getIntent().getExtras().getParcelable("part");
        setupEffectPreview();
    }

    protected Drawable getPartDrawable() {
        return Drawable.createFromPath(FilePaths.overlayPath(currentPart));
    }

    @OnClick
    public void hideBuildupInstructionDialog(View view) {
        SoundManager.getInstance().playInterfaceBeep(this);
        mBuildupPopupLayout.setVisibility(View.GONE);
    }

    @OnClick
    public void hideInstructionDialog(View view) {
        SoundManager.getInstance().playInterfaceBeep(this);
        mInstructionPopupLayout.setVisibility(View.GONE);
    }

    /**
     * Closing the target popup shows the target image and re-enables both buttons that
     * showTargetPopup and stopRecording disabled.
     */
    @OnClick
    public void hideTargetSecondsPopup(View view) {
        SoundManager.getInstance().playInterfaceBeep(this);
        mTargetPopupLayout.setVisibility(View.GONE);
        showTargetImage();
        mRecordButtonImageView.setEnabled(true);
        mSwitchCameraButton.setEnabled(true);
    }

    protected Drawable getOverlayLeftDrawable() {
        return Drawable.createFromPath(FilePaths.overlayLeftPath(currentPart));
    }

    protected Drawable getOverlayRightDrawable() {
        return Drawable.createFromPath(FilePaths.overlayRightPath(currentPart));
    }

    /**
     * Returns the recording length in ms. In target mode the linked slot count is turned into
     * seconds at 30 per second, rounded to one decimal, plus one second. For example, slot 90
     * gives "3.0", so 4000 ms, and "Heal" always gives 6.0 + 1, so 7000 ms. Otherwise slot 60
     * gives 2000 + 1000 = 3000 ms. Timed parts outside target mode get extra time on top.
     */
    protected int computeRecordDuration() {
        int duration = 0;
        if (targetMode) {
            String secondsText = currentPart.sound.equals("Heal")
                    ? String.format(Locale.ENGLISH, "%(.1f", 6.0333333f)
                    : String.format(Locale.ENGLISH, "%(.1f", currentPart.linkedEffect.slot / 30f);
            // Parsing the formatted text keeps the rounding to one decimal, e.g. slot 100 gives
            // 3.333, formatted as 3.3, so 4300 ms.
            Float seconds = Float.valueOf(secondsText);
            duration = (int) ((seconds + 1) * 1000);
        } else
            duration = (int) (((double) currentPart.slot) / 30 * 1000) + 1000;
        if (currentPart.timed && !targetMode) {
            if (currentPart.tag.equals("TeleportTypeA"))
                duration += 5500;
            else {
                // Any other timed part adds the FrameTimer time plus 5000 ms.
                duration += FrameTimer.toMillis(currentPart) + 3000 + 2000;
            }
        }
        return duration;
    }

    /**
     * Clears the record state and the progress bar before starting the editor so the screen is
     * clean when it returns; onResume sets the preloader label back to the camera text.
     */
    protected void openEditor() {
        mPreloaderLabel.setImageResource(R.drawable.starting_editor_label);
        mRecordButtonImageView.setEnabled(false);
        targetMode = false;
        mTargetImageView.setVisibility(View.GONE);
        recordFinished = false;
        recording = false;
        cancelProgressTimer();
        mRecordButtonImageView.setImageResource(R.drawable.record_gray_background);
        Intent intent = IntentHelper.newIntent(this, VideoRedactorActivity.class);
        intent = IntentHelper.putPart(intent, currentPart);
        intent = IntentHelper.withEffect(intent, getIntent().getExtras());
        startActivity(intent);
        // For a useBuildupPart root, onResume then moves currentPart back to the linked part when
        // the editor returns.
        if (rootPart.useBuildupPart)
            buildupMode = true;
    }

    /**
     * Uses GONE for all controls; showControls sets them back to VISIBLE.
     */
    public void hideAllControls() {
        mInstructionTextView.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE);
        mBottomLeftBar.setVisibility(View.GONE);
        mFlashlightsToggleButton.setVisibility(View.GONE);
        mRecordButtonImageView.setVisibility(View.GONE);
        hideOverlayImages();
        mTargetImageView.setVisibility(View.GONE);
        mSwitchCameraButton.setVisibility(View.GONE);
    }

    public void hideFlashlightButton() {
        mFlashlightsToggleButton.setVisibility(View.INVISIBLE);
    }

    @OnClick
    public void onBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        mInstructionTextView.setVisibility(View.INVISIBLE);
        SoundManager.getInstance().playInterfaceBeep(this);
        // Controls are hidden before the base class handles back, so they are gone while the
        // screen closes.
        hideAllControls();
        super.onBackPressed();
    }

    /**
     * Order matters: views are bound before the camera controller receives them, rootPart is read
     * before files are resolved, and currentPart is set before setupViews reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_video);
        ButterKnife.bind(this);
        readPartFromIntent();
        resolveOutputFiles();
        permissionManager = new PermissionRequester(this);
        cameraController = new CameraController(this, mPreviewHolder, mTouchIndicatorPlacement);
        targetMode = false;
        checkPermissionsAndOpenCamera();
        // A useBuildupPart root records its linked part first.
        if (rootPart.useBuildupPart) {
            currentPart = rootPart.linkedPart;
            buildupMode = true;
        } else
            currentPart = rootPart;
        setupViews();
    }

    @OnClick
    public void onFlashLightToggled(View view) {
        // isChecked already holds the toggled state; turning on sets the toggle to turnTorchOn's
        // result, turning off sets it to the inverse of turnTorchOff's result, so it shows what
        // the call reported.
        mFlashlightsToggleButton.setChecked(
                mFlashlightsToggleButton.isChecked()
                        ? cameraController.turnTorchOn()
                        : !cameraController.turnTorchOff());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the flow has finished nothing is torn down; onResume then finishes the activity.
        if (GlobalFlags.flowFinished)
            return;
        if (instructionAnimation != null)
            instructionAnimation.cancel();
        hideAllControls();
        // A take in progress is aborted, not kept, when the screen leaves the foreground.
        abortRecording();
        releaseCamera();
    }

    @OnClick
    public void onRecordButtonClicked(View view) {
        if (switchButtonTouched)
            return;
        // A running take stops only once recordFinished is set; taps before that do nothing.
        if (!recording)
            startRecording();
        else if (recordFinished)
            stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 172 is handled; a denial shows a dialog whose OK button leaves the screen.
        if (requestCode == 172) {
            PermissionRequester.PermissionResult res = permissionManager.onRequestPermissionsResult(permissions, grantResults);
            if (res.isGranted())
                openCamera();
            else
                showErrorAndExit(res.getTitle(), res.getMessage());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the editor returns for a useBuildupPart root, the next take starts again with the buildup
        // part.
        if (buildupMode)
            currentPart = rootPart.linkedPart;
        // Checked after the currentPart reset, so finishing returns before any camera work.
        if (GlobalFlags.flowFinished) {
            finish();
            return;
        }
        if (permissionManager.getAllGranted())
            openCamera();
        // Re-enables the record button that stopRecording, abortRecording or openEditor left
        // disabled.
        mRecordButtonImageView.setEnabled(true);
        mPreloaderLabel.setImageResource(R.drawable.starting_camera_label);
        WindowUtil.setImmersive(this);
        // The record and switch buttons keep the listeners onCreate gave them, which darken too.
        mFlashlightsToggleButton.setOnTouchListener(new TouchDarkenListener(this));
    }

    @OnClick
    public void onSwitchCameraButtonClicked(View view) {
        // Ignored while the record button is held; otherwise the flash toggle is cleared before
        // the switch and every control is hidden after it.
        if (recordButtonTouched)
            return;
        try {
            mFlashlightsToggleButton.setChecked(false);
            cameraController.switchCamera();
            hideAllControls();
        } catch (CameraController.CameraException ex) {
            // Only codes 144 and 211 show a dialog; other codes show nothing.
            switch (ex.getCode()) {
                case 144:
                    showErrorDialog(getString(R.string.only_one_camera_header), getString(R.string.only_one_camera_message));
                    break;
                case 211:
                    showErrorDialog(getString(R.string.low_cam_res_header), getString(R.string.low_cam_res_message));
                    break;
            }
        }
    }

    /**
     * Hides only the views that currentPart's useTwoOverlay selects, so it must run before
     * currentPart changes to hide the old part's views.
     */
    protected void hideOverlayImages() {
        if (currentPart.useTwoOverlay) {
            mOverlayLeftImageView.setVisibility(View.INVISIBLE);
            mOverlayRightImageView.setVisibility(View.INVISIBLE);
        } else
            mOverlayImageView.setVisibility(View.INVISIBLE);
    }

    protected void onInstructionTimerFinished() {
        timber.log.Timber.d("Instruction timer finished");
        // In target mode the remove-subject text is not shown.
        if (!targetMode)
            showRemoveSubjectInstruction();
    }

    /**
     * Called through FinishTask with maxProgress when the progress timer ends. Outside target mode
     * the take keeps running while the button and border turn green and the bar is set full, then
     * back to 0, so a tap can stop it; in target mode the take stops by itself.
     */
    protected void onRecordProgress(int length) {
        if (!targetMode) {
            mRecordProgress.setProgress(length);
            mRecordButtonImageView.setImageResource(R.drawable.record_green_background);
            mRecordProgress.setProgress(0);
            mBorderContainer.setBackgroundResource(R.drawable.border_green);
        } else
            stopRecording();
    }

    protected void setupTargetText() {
        // Does nothing unless the root has a linkedEffect, so other parts leave the text as it is.
        if (rootPart.linkedEffect == null)
            return;
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Gotham-BookIta.ttf");
        mTargetSecondsView.setTypeface(type);
        // The gradient runs vertically from the top of the text over one text size, between two
        // fixed colors.
        Shader textShader = new LinearGradient(0, 0, 0, mTargetSecondsView.getTextSize(),
                new int[]{0xFF8F8F91, 0xFFCCCDCB},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        mTargetSecondsView.getPaint().setShader(textShader);
        // Whole-number division here means slot 45 shows 1 while computeRecordDuration uses 1.5;
        // Heal always shows 6.
        int timeLeft = rootPart.sound.equals("Heal") ? 6 : rootPart.linkedEffect.slot / 30;
        mTargetSecondsView.setText(String.valueOf(timeLeft));
    }

    protected void startCamera() {
        cameraController.prepareCamera();
    }

    protected void setupInstructionFont() {
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Gotham-BookIta.ttf");
        mInstructionTextView.setTypeface(type);
    }

    /**
     * Also unchecks the flash toggle and stops the progress timer, since the camera no longer
     * runs.
     */
    public void releaseCamera() {
        cameraController.release();
        mFlashlightsToggleButton.setChecked(false);
        cancelProgressTimer();
    }
}
