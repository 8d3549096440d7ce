/*
 * Connects ShareActivity's layout to its view fields and its single click handler. The constructor
 * looks up each required view in the source view and casts those that back a field. It keeps
 * references to the eleven clickable views and gives each a DebouncingOnClickListener that
 * forwards to onButtonClicked. unbind reverses this: it nulls the activity's view fields and
 * removes every listener. Together the two methods bracket the time during which the activity may
 * touch its views.
 */
package com.lorvelin.superpowerfx.view.share_activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kujo.superpower.R;

public class ShareActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are active. unbind clears it, so a second unbind call throws.
   */
  private ShareActivity target;

  /**
   * These view references are kept only so unbind can detach the click listeners. Several of these
   * buttons have no field on the activity.
   */
  private View saveToGalleryView;
  private View cancelView;
  private View confirmFacebookView;
  private View otherShareView;
  private View showFacebookLayoutView;
  private View instagramShareView;
  private View youtubeShareView;
  private View messengerShareView;
  private View facebookCancelView;
  private View videoshopShareView;
  private View emailShareView;

  @UiThread
  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.save_to_gallery_btn, "field 'saveToGalleryButton' and method 'onButtonClicked'");
    // castView checks that the found view is of the field's declared type before it is assigned,
    // so a layout change of widget type is reported here.
    target.saveToGalleryButton = Utils.castView(view, R.id.save_to_gallery_btn, "field 'saveToGalleryButton'", ImageButton.class);
    saveToGalleryView = view;
    // The debouncing listener filters rapid repeat clicks before forwarding the clicked view,
    // whose id onButtonClicked switches on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onButtonClicked'");
    target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    // Views that have a field but no click handler use findRequiredViewAsType, which combines the
    // lookup and the cast; they keep no separate reference for unbind.
    target.mFacebookProgressLayout = Utils.findRequiredViewAsType(source, R.id.facebookProgressLayout, "field 'mFacebookProgressLayout'", RelativeLayout.class);
    target.mFacebookShareLayout = Utils.findRequiredViewAsType(source, R.id.facebook_share_layout, "field 'mFacebookShareLayout'", RelativeLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", EditText.class);
    target.mCaption = Utils.findRequiredViewAsType(source, R.id.caption, "field 'mCaption'", EditText.class);
    view = Utils.findRequiredView(source, R.id.facebook_confirm_share, "field 'mConfirmFacebookShare' and method 'onButtonClicked'");
    target.mConfirmFacebookShare = Utils.castView(view, R.id.facebook_confirm_share, "field 'mConfirmFacebookShare'", TextView.class);
    confirmFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    target.mWatermarkLayout = Utils.findRequiredViewAsType(source, R.id.watermark_prepare_layout, "field 'mWatermarkLayout'", RelativeLayout.class);
    target.mWatermarkProgressBar = Utils.findRequiredViewAsType(source, R.id.watermark_progress_bar, "field 'mWatermarkProgressBar'", ProgressBar.class);
    // The buttons from here on have no field on the activity, so only the lookup and the listener
    // are needed.
    view = Utils.findRequiredView(source, R.id.other_share_btn, "method 'onButtonClicked'");
    otherShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.show_facebook_layout_btn, "method 'onButtonClicked'");
    showFacebookLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.instagram_share_btn, "method 'onButtonClicked'");
    instagramShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.youtube_share_btn, "method 'onButtonClicked'");
    youtubeShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.fb_messenger_share_btn, "method 'onButtonClicked'");
    messengerShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.facebook_cancel, "method 'onButtonClicked'");
    facebookCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.videoshop_share_btn, "method 'onButtonClicked'");
    videoshopShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.email_share_btn, "method 'onButtonClicked'");
    emailShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareActivity target = this.target;
    // Guards against unbinding twice; target is nulled before the fields so the guard trips on any
    // repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any activity method that touches these fields, such as onBackPressed or
    // onWatermarkDone, hits a NullPointerException.
    target.saveToGalleryButton = null;
    target.mCancelButton = null;
    target.mFacebookProgressLayout = null;
    target.mFacebookShareLayout = null;
    target.mProgressBar = null;
    target.mTitle = null;
    target.mCaption = null;
    target.mConfirmFacebookShare = null;
    target.mWatermarkLayout = null;
    target.mWatermarkProgressBar = null;

    // Removing the listeners releases the anonymous listener objects, which capture the activity
    // through target.
    saveToGalleryView.setOnClickListener(null);
    saveToGalleryView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    confirmFacebookView.setOnClickListener(null);
    confirmFacebookView = null;
    otherShareView.setOnClickListener(null);
    otherShareView = null;
    showFacebookLayoutView.setOnClickListener(null);
    showFacebookLayoutView = null;
    instagramShareView.setOnClickListener(null);
    instagramShareView = null;
    youtubeShareView.setOnClickListener(null);
    youtubeShareView = null;
    messengerShareView.setOnClickListener(null);
    messengerShareView = null;
    facebookCancelView.setOnClickListener(null);
    facebookCancelView = null;
    videoshopShareView.setOnClickListener(null);
    videoshopShareView = null;
    emailShareView.setOnClickListener(null);
    emailShareView = null;
  }
}
