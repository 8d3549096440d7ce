/*
 * Drives the screen that shares or saves a finished video. Each share button records a target on
 * the ShareManager, then either starts the WatermarkProcessor on the video or hands the
 * processor's output file straight to the ShareManager. The processor's callbacks drive a progress
 * overlay and share the output on completion. An error or a cancel only hides the overlay. After a
 * share returns, or after some dialogs are dismissed, the user is asked once to rate the app, or
 * is later shown an interstitial ad. Package-private methods such as onVideoSaved,
 * onFacebookShared and showNetworkError are entry points for other classes in this package.
 */
package com.lorvelin.superpowerfx.view.share_activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvelin.superpowerfx.common.AdGate;
import com.lorvelin.superpowerfx.common.EventTracker;
import com.lorvelin.superpowerfx.common.WatermarkChecker;
import com.lorvelin.superpowerfx.ui.DialogHelper;
import com.lorvelin.superpowerfx.media.processor.VideoProcessor;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kujo.superpower.R;

import java.io.File;

import timber.log.Timber;

public class ShareActivity extends BaseActivity {
    /**
     * Holds the watermarking state. isRunning and isWatermarked decide whether a click starts
     * processing or shares at once, and getOutputFile supplies the file to share in both cases.
     */
    private WatermarkProcessor processor;
    private ShareManager shareManager;
    private InterstitialAd interstitialAd;
    /**
     * Read from the launching intent before setUpProcessor runs, because the processor receives
     * this file when it is constructed.
     */
    private File videoFile;
    // Prevents stacking several "video saved" dialogs
    private boolean dialogShowing = false;
    /**
     * These view fields are filled by ShareActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate, and they are set back to null by its unbind.
     */
    @BindView(R.id.save_to_gallery_btn) ImageButton saveToGalleryButton;
    @BindView(R.id.cancel_button) Button mCancelButton;
    @BindView(R.id.facebookProgressLayout) RelativeLayout mFacebookProgressLayout;
    @BindView(R.id.facebook_share_layout) RelativeLayout mFacebookShareLayout;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;
    @BindView(R.id.title) EditText mTitle;
    @BindView(R.id.caption) EditText mCaption;
    @BindView(R.id.facebook_confirm_share) TextView mConfirmFacebookShare;
    @BindView(R.id.watermark_prepare_layout) RelativeLayout mWatermarkLayout;
    @BindView(R.id.watermark_progress_bar) ProgressBar mWatermarkProgressBar;

    @OnClick({R.id.save_to_gallery_btn, R.id.cancel_button, R.id.facebook_cancel,
            R.id.other_share_btn, R.id.fb_messenger_share_btn, R.id.youtube_share_btn,
            R.id.instagram_share_btn, R.id.videoshop_share_btn, R.id.facebook_confirm_share,
            R.id.show_facebook_layout_btn, R.id.email_share_btn})
    public void onButtonClicked(final View button) {
        // Every handled button except cancel_button is tracked, including facebook_cancel and
        // facebook_confirm_share.
        if (button.getId() != R.id.cancel_button)
            EventTracker.getInstance().trackButtonClick(this);
        switch (button.getId()) {
            // Both cancel buttons go through onBackPressed, so they unwind the overlays just as
            // the system back key does, and they return before any share logic.
            case R.id.cancel_button:
            case R.id.facebook_cancel:
                onBackPressed();
                return;
            case R.id.other_share_btn:
                shareManager.target = ShareManager.ShareTarget.OTHER;
                break;
            case R.id.save_to_gallery_btn:
                shareManager.target = ShareManager.ShareTarget.GALLERY;
                break;
            case R.id.show_facebook_layout_btn:
                shareManager.target = ShareManager.ShareTarget.FACEBOOK;
                break;
            case R.id.fb_messenger_share_btn:
                shareManager.target = ShareManager.ShareTarget.MESSANGER;
                break;
            case R.id.youtube_share_btn:
                shareManager.target = ShareManager.ShareTarget.YOUTUBE;
                break;
            case R.id.instagram_share_btn:
                shareManager.target = ShareManager.ShareTarget.INSTAGRAM;
                break;
            case R.id.videoshop_share_btn:
                shareManager.target = ShareManager.ShareTarget.VIDEOSHOP;
                break;
            case R.id.email_share_btn:
                shareManager.target = ShareManager.ShareTarget.EMAIL;
                break;
            // Returns before the processing check, so this button never starts a watermark run or
            // a share from here.
            case R.id.facebook_confirm_share:
                return;
        }
        // A click during a run still overwrites shareManager.target above, but it starts no second
        // run.
        if (processor.isRunning())
            return;
        // Watermark the video first if it still needs one, otherwise share right away
        if (WatermarkChecker.needsWatermark(videoFile.getAbsolutePath()) && !processor.isWatermarked()) {
            // Sharing then happens later, from onComplete through onWatermarkDone(false), not
            // here.
            processor.start();
        } else {
            // This branch runs when no watermark is needed or one was already applied.
            shareManager.share(processor.getOutputFile());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound before anything touches them, videoFile is read
        // before setUpProcessor passes it on, and shareManager exists before clicks or onResume
        // use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.bind(this);
        readVideoPath();
        shareManager = new ShareManager(this);
        setUpProcessor();
        setUpAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogHelper.attach(this);
        // The flag is cleared before the dialog or ad is shown, so each request produces one
        // prompt on the next resume only.
        if (shareManager.rateRequested) {
            shareManager.rateRequested = false;
            showRateOrAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShareManager sees the result first; the rate prompt or ad then follows for every result
        // code, including cancellations.
        shareManager.handleActivityResult(requestCode, resultCode, data);
        Timber.d("request:%d, result:%d, intent:%s", requestCode, resultCode, data == null ? "null" : data.toString());
        showRateOrAd();
    }

    private void readVideoPath() {
        // If the "pathToVideo" extra is absent, getStringExtra returns null and the File
        // constructor throws NullPointerException, which aborts onCreate.
        videoFile = new File(getIntent().getStringExtra("pathToVideo"));
    }

    private void setUpProcessor() {
        // The callbacks may arrive on any thread, so each handler below forwards to a method that
        // posts its view work through runOnUiThread.
        processor = new WatermarkProcessor(this, videoFile, new VideoProcessor.ProcessingListener() {
            @Override
            public void onStart() {
                Timber.d("Processing started!");
                onProcessingStarted();
            }

            @Override
            public void onProgress(long millis) {
                Timber.d("Processing progress update %s", millis);
                updateWatermarkProgress(millis);
            }

            @Override
            public void onError(String message) {
                // Ends the run as a cancel does: the layout is hidden and nothing is shared.
                Timber.d("Processing error with message %s", message);
                onWatermarkDone(true);
            }

            @Override
            public void onComplete() {
                Timber.d("Processing complete!");
                onWatermarkDone(false);
            }
        });
    }

    private void updateWatermarkProgress(final long millis) {
        // Drops updates below the bar's current value so the bar never moves backwards. For
        // example, with the bar at 4000 an update of 3500 is ignored.
        if (mWatermarkProgressBar.getProgress() > millis)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the animation and the final setProgress use milliseconds as the progress
                // unit, matching the max that onProcessingStarted sets from the duration.
                ObjectAnimator animator = ObjectAnimator.ofInt(mWatermarkProgressBar, "progress", (int) millis);
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                mWatermarkProgressBar.setProgress((int) millis);
            }
        });
    }

    private void onProcessingStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWatermarkProgressBar.setProgress(0);
                // Setting max to the duration in milliseconds lets progress values map directly.
                // For a 12000 ms video, an update of 6000 fills half the bar.
                mWatermarkProgressBar.setMax((int) processor.getDuration());
                mWatermarkLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The cancelled flag is true for both a processor error and a user cancel. Either way, only
     * the overlay is hidden.
     */
    private void onWatermarkDone(final boolean cancelled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    // On success, the bar is filled and the output is shared before the overlay is
                    // hidden.
                    mWatermarkProgressBar.setProgress(mWatermarkProgressBar.getMax());
                    shareManager.share(processor.getOutputFile());
                }
                mWatermarkLayout.setVisibility(View.GONE);
            }
        });
    }

    private void cancelWatermark() {
        // The overlay is hidden before the processor is cancelled. If the processor then reports
        // onError, this method runs again and merely hides an already hidden layout.
        onWatermarkDone(true);
        processor.cancel();
    }

    private void clearTextFields() {
        mTitle.setText("");
        mCaption.setText("");
    }

    private void showDialog(final int title, final int message) {
        // The flag is checked and set on the calling thread before the dialog is posted, so a
        // second call returns until OK is pressed. The dialog is not cancelable, so OK is the only
        // way to clear the flag.
        if (dialogShowing)
            return;
        dialogShowing = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.show(new AlertDialog.Builder(ShareActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                dialogShowing = false;
                                // Dismissing the saved dialog leads into the rate prompt or the
                                // interstitial.
                                showRateOrAd();
                            }
                        })
                        .setCancelable(false)
                        .create(), ShareActivity.this);
            }
        });
    }

    private void showRateOrAd() {
        // A user who has rated sees an ad only when AdGate is ready and an ad is loaded. A user
        // who has not rated gets the rate dialog instead, and no ad.
        if (isAppRated()) {
            if (AdGate.isReady()) showInterstitial();
        } else {
            DialogHelper.show(new AlertDialog.Builder(this)
                    .setTitle(R.string.rate_header)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons mark the app as rated, so this non-cancelable dialog
                            // appears until it is answered once.
                            markAppRated();
                            // Passes this app's package name, rather than a video file, to
                            // ShareManager's share.
                            shareManager.share(getPackageName());
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.rate_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markAppRated();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false).create(), this);
        }
    }

    private boolean isAppRated() {
        // Reads "appRatedBefore" from the default shared preferences; the value is false when it
        // has never been written.
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("appRatedBefore", false);
    }

    private void markAppRated() {
        // apply writes asynchronously, but a later isAppRated call reads the updated value from
        // the in-memory preferences.
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("appRatedBefore", true)
                .apply();
    }

    private void showInterstitial() {
        // When no ad has loaded, nothing is shown and no new load is started here.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void setUpAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ADMOB_SHARE_SCREEN_INTERSTIAL_ID));
        // Reloading in onAdClosed keeps an ad ready for the next showRateOrAd; the first load
        // starts at the end of this method.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Timber.d("On ad loaded!");
            }
        });
        loadInterstitial();
    }

    private void loadInterstitial() {
        // Skips the call while a request is already in flight, so onAdClosed and setUpAds never
        // overlap their requests.
        if (interstitialAd.isLoading()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the watermark overlay first, then the Facebook
        // layout, then leaving the screen.
        if (mWatermarkLayout.getVisibility() != View.GONE) {
            cancelWatermark();
        } else {
            if (mFacebookShareLayout.getVisibility() != View.GONE) {
                // Hides the Facebook layout and clears its text before telling ShareManager to
                // cancel.
                onFacebookShared();
                shareManager.cancel();
            } else {
                super.onBackPressed();
                EventTracker.getInstance().trackBackPressed(this);
            }
        }
    }

    void onVideoSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-enables the button that disableSaveButton turned off, then shows the saved
                // dialog, which showDialog limits to one at a time.
                saveToGalleryButton.setEnabled(true);
                EventTracker.getInstance().trackSaveToGallery(ShareActivity.this);
                showDialog(R.string.video_saved_header, R.string.video_saved_message);
            }
        });
    }

    void disableSaveButton() {
        // Unlike onVideoSaved, this runs directly rather than being posted, so callers must
        // already be on the main thread.
        saveToGalleryButton.setEnabled(false);
    }

    void onFacebookShared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also hides the progress layout, which resetFacebookLayout leaves visible.
                resetFacebookLayout();
                mFacebookProgressLayout.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Touches views directly, so callers must be on the main thread; onFacebookShared posts it
     * there.
     */
    void resetFacebookLayout() {
        mCancelButton.setVisibility(View.VISIBLE);
        mFacebookShareLayout.setVisibility(View.GONE);
        clearTextFields();
    }

    void showNetworkError() {
        // This dialog keeps AlertDialog's default cancelable setting, so dismissing it with back
        // skips showRateOrAd; only OK leads on to it.
        DialogHelper.show(new AlertDialog.Builder(this)
                .setTitle(R.string.network_unavailable_header)
                .setMessage(R.string.network_unavailable_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        showRateOrAd();
                    }
                })
                .create(), this);
    }
}
