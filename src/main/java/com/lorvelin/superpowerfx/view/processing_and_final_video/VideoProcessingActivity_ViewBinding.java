/*
 * Connects VideoProcessingActivity's ad banner, progress bar and cancel button fields to views
 * found by id. Cancel clicks go to onCancelButtonClicked through a debouncing listener. unbind
 * clears the three fields and the listener, and throws if it is called a second time.
 */
package com.lorvelin.superpowerfx.view.processing_and_final_video;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.kujo.superpower.R;

public class VideoProcessingActivity_ViewBinding implements Unbinder {
    private VideoProcessingActivity target;

    /**
     * The cancel button is kept only so that unbind can remove its click listener.
     */
    private View cancelButton;

    public VideoProcessingActivity_ViewBinding(final VideoProcessingActivity target, View source) {
        this.target = target;

        View view;
        // The ad and the progress bar have no click handler, so each is looked up and cast in one
        // step.
        target.mAdView = Utils.findRequiredViewAsType(source, R.id.ad_banner_view, "field 'mAdView'", AdView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.cancel_button, "field 'mCancelButton' and method 'onCancelButtonClicked'");
        target.mCancelButton = Utils.castView(view, R.id.cancel_button, "field 'mCancelButton'", Button.class);
        cancelButton = view;
        // The debouncing listener drops a repeated tap that arrives before the main thread has run
        // again, so back handling starts once per burst of taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelButtonClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        VideoProcessingActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mAdView = null;
        target.mProgressBar = null;
        target.mCancelButton = null;

        // The listener is detached before the reference is dropped, so a late click cannot reach
        // the cleared activity.
        cancelButton.setOnClickListener(null);
        cancelButton = null;
    }
}
