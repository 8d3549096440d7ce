/*
 * Connects VideoRedactorActivity's fields and click handlers to the views of its inflated layout.
 * The constructor looks up each required view by id, casts it to the field's type and assigns it.
 * It also attaches debouncing click listeners that call onConfirmClicked and onBackButtonClicked.
 * unbind clears the fields and can run once per binding; a second call throws.
 */
package com.lorvelin.superpowerfx.view.redactor_activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.kujo.superpower.R;

public class VideoRedactorActivity_ViewBinding implements Unbinder
{

  private VideoRedactorActivity target;
  private View confirmButtonView;
  private View backButtonView;

  public VideoRedactorActivity_ViewBinding(final VideoRedactorActivity target, View source)
  {
    this.target = target;
    // The activity's fields are package-private so this same-package class can assign them; each
    // string names the field in the error raised when the view is missing or has the wrong type.
    target.mPartEffectPreview =
        Utils.findRequiredViewAsType(source, R.id.draggableContainer, "field 'mPartEffectPreview'", EffectPreviewContainer.class);
    target.mBuildupEffectPreview =
        Utils.findRequiredViewAsType(source, R.id.draggableBuildupContainer, "field 'mBuildupEffectPreview'", EffectPreviewContainer.class);
    target.mExoVideoView = Utils.findRequiredViewAsType(source, R.id.exo_video_view, "field 'mExoVideoView'", EMVideoView.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'mSeekBar'", SeekBar.class);
    target.mSeekBarLayout = Utils.findRequiredViewAsType(source, R.id.seekBarLayout, "field 'mSeekBarLayout'", RelativeLayout.class);
    target.mSeekBarLine = Utils.findRequiredViewAsType(source, R.id.seekBarLine, "field 'mSeekBarLine'", ImageView.class);
    // One lookup serves both the field and the click handler, so the view is cast to Button in a
    // separate step.
    View confirmButton = Utils.findRequiredView(source, R.id.confirmButton, "field 'mConfirmButton' and method 'onConfirmClicked'");
    target.mConfirmButton = Utils.castView(confirmButton, R.id.confirmButton, "field 'mConfirmButton'", Button.class);
    confirmButtonView = confirmButton;
    confirmButton.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override public void doClick(View clicked)
      {
        target.onConfirmClicked(clicked);
      }
    });
    backButtonView = Utils.findRequiredView(source, R.id.back_button, "method 'onBackButtonClicked'");
    backButtonView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override public void doClick(View clicked)
      {
        target.onBackButtonClicked();
      }
    });
  }

  @Override
  public void unbind()
  {
    // target is nulled before the fields are cleared, so a repeat call throws
    // IllegalStateException; the click listeners stay attached to the views.
    VideoRedactorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPartEffectPreview = null;
    target.mBuildupEffectPreview = null;
    target.mExoVideoView = null;
    target.mSeekBar = null;
    target.mSeekBarLayout = null;
    target.mSeekBarLine = null;
    target.mConfirmButton = null;
  }
}
