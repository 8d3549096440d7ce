/*
 * Binds RecordVideoActivity's fields to views found under a layout root, attaches click listeners,
 * and clears the fields on unbind. The constructor looks up each view by id through Butter Knife's
 * Utils, which throws if a required view is missing or has the wrong type. It attaches debouncing
 * click listeners that call the activity's handlers. Each OK button and the clickable background
 * of its popup call the same handler, so tapping either one closes that popup. unbind can run only
 * once: it nulls the activity's fields and throws on a second call.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorvelin.superpowerfx.view.redactor_activity.EffectPreviewContainer;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.kujo.superpower.R;

public class RecordVideoActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are set; unbind sets it to null to mark the binding as cleared.
   */
  private RecordVideoActivity target;

  /**
   * Buildup popup OK button; a click hides the buildup instruction dialog.
   */
  private View buildupOkButtonView;

  /**
   * Clickable background of the instruction popup; it has a listener but no activity field.
   */
  private View instructionPopupBackgroundView;

  /**
   * Back button; a click calls onBackButtonClicked with no argument.
   */
  private View backButtonView;

  /**
   * Flash toggle; a click passes the view to onFlashLightToggled.
   */
  private View flashlightsToggleView;

  /**
   * Camera switch button; a click calls onSwitchCameraButtonClicked.
   */
  private View switchCameraView;

  /**
   * Record button; a click calls onRecordButtonClicked.
   */
  private View recordButtonView;

  /**
   * Target seconds popup OK button; it shares hideTargetSecondsPopup with that popup's background.
   */
  private View targetOkButtonView;

  /**
   * Instruction popup OK button; it shares hideInstructionDialog with that popup's background.
   */
  private View popupOkButtonView;

  /**
   * Clickable background of the buildup popup; it has a listener but no activity field.
   */
  private View buildupPopupBackgroundView;

  /**
   * Clickable background of the target seconds popup; it has a listener but no activity field.
   */
  private View targetPopupBackgroundView;

  public RecordVideoActivity_ViewBinding(final RecordVideoActivity target, View source) {
    this.target = target;

    // Reused for every view that gets a listener, with or without a field.
    View view;
    // Views without a listener use findRequiredViewAsType, which finds and casts in one step; the
    // quoted text names the field in the error if the lookup fails.
    target.mPreviewHolder = Utils.findRequiredViewAsType(source, R.id.preview_holder_FrameLayout, "field 'mPreviewHolder'", FrameLayout.class);
    target.mTouchIndicatorPlacement = Utils.findRequiredViewAsType(source, R.id.touch_indicator_placement, "field 'mTouchIndicatorPlacement'", DrawingView.class);
    target.mInstructionTextView = Utils.findRequiredViewAsType(source, R.id.teleportInstructionTextView, "field 'mInstructionTextView'", TextView.class);
    // Views with a listener are found as a plain View first and then cast into the field, so the
    // same View object gets the listener; the text names both the field and the method for errors.
    view = Utils.findRequiredView(source, R.id.record_button_imageView, "field 'mRecordButtonImageView' and method 'onRecordButtonClicked'");
    target.mRecordButtonImageView = Utils.castView(view, R.id.record_button_imageView, "field 'mRecordButtonImageView'", ImageView.class);
    recordButtonView = view;
    // The debouncing listener ignores further clicks until the main thread has handled the first
    // one, so a quick double tap runs the handler once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecordButtonClicked(p0);
      }
    });
    target.mRecordProgress = Utils.findRequiredViewAsType(source, R.id.record_progress_donutProgress, "field 'mRecordProgress'", DonutProgress.class);
    target.mTargetImageView = Utils.findRequiredViewAsType(source, R.id.target_view_imageView, "field 'mTargetImageView'", ImageView.class);
    target.mOverlayImageView = Utils.findRequiredViewAsType(source, R.id.overlay_view_imageView, "field 'mOverlayImageView'", ImageView.class);
    target.mOverlayLeftImageView = Utils.findRequiredViewAsType(source, R.id.overlay_left_view_imageView, "field 'mOverlayLeftImageView'", ImageView.class);
    target.mOverlayRightImageView = Utils.findRequiredViewAsType(source, R.id.overlay_right_view_imageView, "field 'mOverlayRightImageView'", ImageView.class);
    // CameraPreview hides the preloader image and label on its first preview frame.
    target.mPreloaderBackground = Utils.findRequiredViewAsType(source, R.id.preloader_background, "field 'mPreloaderBackground'", ImageView.class);
    target.mPreloaderLabel = Utils.findRequiredViewAsType(source, R.id.preloader_label, "field 'mPreloaderLabel'", ImageView.class);
    target.mTargetSecondsView = Utils.findRequiredViewAsType(source, R.id.target_seconds_textView, "field 'mTargetSecondsView'", TextView.class);
    target.mTargetPopupLayout = Utils.findRequiredViewAsType(source, R.id.target_popup_layout, "field 'mTargetPopupLayout'", RelativeLayout.class);
    target.mBuildupPopupLayout = Utils.findRequiredViewAsType(source, R.id.buildup_popup_layout, "field 'mBuildupPopupLayout'", RelativeLayout.class);
    target.mInstructionPopupLayout = Utils.findRequiredViewAsType(source, R.id.record_popup_layout, "field 'mInstructionPopupLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.back_button, "field 'mBackButton' and method 'onBackButtonClicked'");
    target.mBackButton = Utils.castView(view, R.id.back_button, "field 'mBackButton'", Button.class);
    backButtonView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClicked();
      }
    });
    // Found without a cast, so the field holds a plain View.
    target.mBottomLeftBar = Utils.findRequiredView(source, R.id.bottom_bar_left, "field 'mBottomLeftBar'");
    view = Utils.findRequiredView(source, R.id.flashlights_toggleButton, "field 'mFlashlightsToggleButton' and method 'onFlashLightToggled'");
    target.mFlashlightsToggleButton = Utils.castView(view, R.id.flashlights_toggleButton, "field 'mFlashlightsToggleButton'", ToggleButton.class);
    flashlightsToggleView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlashLightToggled(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_cameraButton, "field 'mSwitchCameraButton' and method 'onSwitchCameraButtonClicked'");
    target.mSwitchCameraButton = Utils.castView(view, R.id.switch_cameraButton, "field 'mSwitchCameraButton'", ImageButton.class);
    switchCameraView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchCameraButtonClicked(p0);
      }
    });
    target.mBorderContainer = Utils.findRequiredViewAsType(source, R.id.border_container, "field 'mBorderContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.target_seconds_ok_button, "field 'mTargetOkButton' and method 'hideTargetSecondsPopup'");
    target.mTargetOkButton = Utils.castView(view, R.id.target_seconds_ok_button, "field 'mTargetOkButton'", Button.class);
    targetOkButtonView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideTargetSecondsPopup(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buildup_dialog_ok_button, "field 'mBuildupOkButton' and method 'hideBuildupInstructionDialog'");
    target.mBuildupOkButton = Utils.castView(view, R.id.buildup_dialog_ok_button, "field 'mBuildupOkButton'", Button.class);
    buildupOkButtonView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideBuildupInstructionDialog(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.instruction_dialog_ok_button, "field 'mPopupOkButton' and method 'hideInstructionDialog'");
    target.mPopupOkButton = Utils.castView(view, R.id.instruction_dialog_ok_button, "field 'mPopupOkButton'", Button.class);
    popupOkButtonView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideInstructionDialog(p0);
      }
    });
    target.mPartEffectPreview = Utils.findRequiredViewAsType(source, R.id.draggableContainer, "field 'mPartEffectPreview'", EffectPreviewContainer.class);
    // Popup backgrounds have only a listener and no activity field, so their text names just the
    // method.
    view = Utils.findRequiredView(source, R.id.target_recording_popup_layout_clickable_bg, "method 'hideTargetSecondsPopup'");
    targetPopupBackgroundView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideTargetSecondsPopup(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.buildup_recording_popup_layout_clickable_bg, "method 'hideBuildupInstructionDialog'");
    buildupPopupBackgroundView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideBuildupInstructionDialog(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.recording_popup_layout_clickable_bg, "method 'hideInstructionDialog'");
    instructionPopupBackgroundView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideInstructionDialog(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RecordVideoActivity target = this.target;
    // A second call throws, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears all 24 fields bound in the constructor, in the same order; the three popup
    // backgrounds had no field to clear.
    target.mPreviewHolder = null;
    target.mTouchIndicatorPlacement = null;
    target.mInstructionTextView = null;
    target.mRecordButtonImageView = null;
    target.mRecordProgress = null;
    target.mTargetImageView = null;
    target.mOverlayImageView = null;
    target.mOverlayLeftImageView = null;
    target.mOverlayRightImageView = null;
    target.mPreloaderBackground = null;
    target.mPreloaderLabel = null;
    target.mTargetSecondsView = null;
    target.mTargetPopupLayout = null;
    target.mBuildupPopupLayout = null;
    target.mInstructionPopupLayout = null;
    target.mBackButton = null;
    target.mBottomLeftBar = null;
    target.mFlashlightsToggleButton = null;
    target.mSwitchCameraButton = null;
    target.mBorderContainer = null;
    target.mTargetOkButton = null;
    target.mBuildupOkButton = null;
    target.mPopupOkButton = null;
    target.mPartEffectPreview = null;
  }
}
