package com.lorvelin.superpowerfx.view.redactor_activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.kujo.superpower.R;

/**
 * Binds each view id to the activity field named in its string. The confirm and back views also
 * get click handlers forwarding to the activity.
 */
public class VideoRedactorActivity_ViewBinding implements Unbinder
{

  private VideoRedactorActivity target;
  private View confirmButtonView;
  private View backButtonView;

  public VideoRedactorActivity_ViewBinding(final VideoRedactorActivity target, View source)
  {
    this.target = target;
    target.mPartEffectPreview =
        c_2.c(source, R.id.draggableContainer, "field 'mPartEffectPreview'", EffectPreviewContainer.class);
    target.mBuildupEffectPreview =
        c_2.c(source, R.id.draggableBuildupContainer, "field 'mBuildupEffectPreview'", EffectPreviewContainer.class);
    target.mExoVideoView = c_2.c(source, R.id.exo_video_view, "field 'mExoVideoView'", EMVideoView.class);
    target.mSeekBar = c_2.c(source, R.id.seekBar, "field 'mSeekBar'", SeekBar.class);
    target.mSeekBarLayout = c_2.c(source, R.id.seekBarLayout, "field 'mSeekBarLayout'", RelativeLayout.class);
    target.mSeekBarLine = c_2.c(source, R.id.seekBarLine, "field 'mSeekBarLine'", ImageView.class);
    // One lookup serves both the button field and its click handler.
    View confirmButton = c_2.b(source, R.id.confirmButton, "field 'mConfirmButton' and method 'onConfirmClicked'");
    target.mConfirmButton = c_2.a(confirmButton, R.id.confirmButton, "field 'mConfirmButton'", Button.class);
    // Kept so the view that received a listener stays referenced here.
    confirmButtonView = confirmButton;
    confirmButton.setOnClickListener(new b_2()
    {
      @Override public void a(View clicked)
      {
        target.onConfirmClicked(clicked);
      }
    });
    // The back view is not stored on the activity; only its clicks are forwarded.
    backButtonView = c_2.b(source, R.id.back_button, "method 'onBackButtonClicked'");
    backButtonView.setOnClickListener(new b_2()
    {
      @Override public void a(View clicked)
      {
        target.onBackButtonClicked();
      }
    });
  }

}
