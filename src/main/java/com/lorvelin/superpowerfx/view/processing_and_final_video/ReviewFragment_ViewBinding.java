/*
 * Connects the review layout to ReviewFragment's fields and click handler. Each required view is
 * looked up by id and cast to the field's type, and a missing or wrongly typed view fails with the
 * given field description. Six views route their clicks to onButtonClicked through debouncing
 * listeners: the video, the play/pause toggle, and the share, save, new and edit buttons. The edit
 * button gets no field. unbind clears the fields and listeners and may run only once.
 */
package com.lorvelin.superpowerfx.view.processing_and_final_video;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.kujo.superpower.R;

public class ReviewFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private ReviewFragment target;

    /**
     * The clickable views are kept only so that unbind can detach their listeners.
     */
    private View videoView;

    private View playPauseCheck;

    private View shareButton;

    private View saveButton;

    private View newButton;

    private View editButton;

    public ReviewFragment_ViewBinding(final ReviewFragment target, View source) {
        this.target = target;

        View view;
        // The description string names the field and method that need this view and appears in the
        // exception if the lookup fails.
        view = Utils.findRequiredView(source, R.id.videoView, "field 'mPlayer' and method 'onButtonClicked'");
        target.mPlayer = Utils.castView(view, R.id.videoView, "field 'mPlayer'", EMVideoView.class);
        videoView = view;
        // Butter Knife's debouncing listener ignores further clicks until the main thread has run
        // once after a click, so a quick double tap calls onButtonClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.playPause_check, "field 'mPlayPauseButton' and method 'onButtonClicked'");
        target.mPlayPauseButton = Utils.castView(view, R.id.playPause_check, "field 'mPlayPauseButton'", ToggleButton.class);
        playPauseCheck = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button, "field 'mShareButton' and method 'onButtonClicked'");
        target.mShareButton = Utils.castView(view, R.id.share_button, "field 'mShareButton'", Button.class);
        shareButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.save_button, "field 'mSaveButton' and method 'onButtonClicked'");
        target.mSaveButton = Utils.castView(view, R.id.save_button, "field 'mSaveButton'", Button.class);
        saveButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.new_button, "field 'mNewButton' and method 'onButtonClicked'");
        target.mNewButton = Utils.castView(view, R.id.new_button, "field 'mNewButton'", Button.class);
        newButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
        // These two views get no click handler, so they are only looked up and cast.
        target.mWatermarkLayout = Utils.findRequiredViewAsType(source, R.id.watermark_prepare_layout, "field 'mWatermarkLayout'", RelativeLayout.class);
        target.mWatermarkProgressBar = Utils.findRequiredViewAsType(source, R.id.watermark_progress_bar, "field 'mWatermarkProgressBar'", ProgressBar.class);
        // The edit button has no field and is bound for its click only.
        view = Utils.findRequiredView(source, R.id.edit_button, "method 'onButtonClicked'");
        editButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ReviewFragment target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fragment's view fields are nulled so that the fragment no longer refers to the old
        // views.
        target.mPlayer = null;
        target.mPlayPauseButton = null;
        target.mShareButton = null;
        target.mSaveButton = null;
        target.mNewButton = null;
        target.mWatermarkLayout = null;
        target.mWatermarkProgressBar = null;

        // Each listener is detached before its reference is dropped.
        videoView.setOnClickListener(null);
        videoView = null;
        playPauseCheck.setOnClickListener(null);
        playPauseCheck = null;
        shareButton.setOnClickListener(null);
        shareButton = null;
        saveButton.setOnClickListener(null);
        saveButton = null;
        newButton.setOnClickListener(null);
        newButton = null;
        editButton.setOnClickListener(null);
        editButton = null;
    }
}
