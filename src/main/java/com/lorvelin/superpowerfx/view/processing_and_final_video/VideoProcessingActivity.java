/*
 * Runs the effect export for the part chosen in the intent while showing a progress bar, a cancel
 * button and, on first run, a banner ad, then swaps in ReviewFragment once the video is ready.
 * startProcessing picks one of five exporters from the part and the effect, then starts it with
 * this activity as its callback. Progress animates the bar, an error leaves the screen, and
 * completion sets videoReady and shows the review unless the activity is paused, in which case
 * onResume shows it. videoReady survives recreation through the saved state. After an activity
 * result, it asks for a store rating until either rating button is pressed, and otherwise shows an
 * interstitial on first run.
 */
package com.lorvelin.superpowerfx.view.processing_and_final_video;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvelin.superpowerfx.export.EffectProcessor;
import com.lorvelin.superpowerfx.export.MirroredEffectProcessor;
import com.lorvelin.superpowerfx.export.OreoEffectProcessor;
import com.lorvelin.superpowerfx.export.ProcessingHost;
import com.lorvelin.superpowerfx.export.StandardExporter;
import com.lorvelin.superpowerfx.export.TeleportExporter;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.FirstRunState;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.export.ShareLauncher;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kujo.superpower.R;

import timber.log.Timber;

import java.io.File;

public class VideoProcessingActivity extends BaseActivity implements VideoProcessor.Callback {

    /**
     * Set by onFinished or restored from the saved state. It decides whether onResume shows the
     * review and whether onDestroy cancels.
     */
    private boolean videoReady = false;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    @BindView(R.id.cancel_button)
    Button mCancelButton;

    @BindView(R.id.ad_banner_view)
    AdView mAdView;

    private final String videoReadyKey = "thisVideoReady";

    private File videoFile;

    private EffectVisual part;
    private Effect effect;

    /**
     * Null until startProcessing runs. A recreated screen whose video is ready never creates one.
     */
    private ProcessingHost videoProcessor;
    private ShareLauncher intentLauncher;

    private OverlayClip processingOptions;
    private OverlayClip buildupOptions;

    private InterstitialAd interstitialAd;

    /**
     * Non-null once the review has been shown, which stops onResume from adding it a second time.
     */
    private Fragment reviewFragment;

    @OnClick(R.id.cancel_button)
    public void onCancelButtonClicked(View sender) {
        SoundManager.getInstance().playInterfaceBeep(this);
        // onBackPressed cancels any running export before the screen is left.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_processing);

        ButterKnife.bind(this);

        readIntentExtras();

        // After recreation a finished video is picked up; an unfinished one is processed again,
        // because the old screen's export was cancelled in onDestroy.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(videoReadyKey)) {
                videoReady = true;
                // A ready video needs no cancel button. onResume shows the review because
                // reviewFragment is still null.
                mCancelButton.setVisibility(View.GONE);
            } else {
                startProcessing();
            }

        } else {
            startProcessing();
        }

        intentLauncher = new ShareLauncher(this);

        setupInterstitialAd();
        loadBannerAd();
    }

    /**
     * Must run before startProcessing, which reads all of these fields. The output path is derived
     * from part.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        part = (EffectVisual) IntentHelper.getPart(intent);
        effect = IntentHelper.getEffect(intent);
        processingOptions = IntentHelper.getProcessingParams(intent);
        buildupOptions = IntentHelper.getBuildupParams(intent);

        // The output path comes from the part, and ReviewFragment later receives the same path.
        videoFile = new File(ResultFilePaths.finalVideoPath(part));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers completion while the screen was paused, because onFinished skips showing the
        // fragment in that case.
        if (videoReady && reviewFragment == null) {
            showReviewFragment();
        }

        WindowUtil.setImmersive(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished export is not left running for a screen that goes to be recreated; leaving
        // the screen has already cancelled it, and a cancel now would stop the next screen's job.
        if (videoProcessor != null && !videoReady && !isFinishing()) {
            videoProcessor.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the readiness flag is saved. Intent extras are read again in onCreate.
        outState.putBoolean(videoReadyKey, videoReady);
    }

    @Override
    public void onBackPressed() {
        // The processor is null when a ready video was restored, so there is nothing to cancel.
        if (videoProcessor != null) {
            videoProcessor.cancel();
        }

        SoundManager.getInstance().playInterfaceBeep(this);

        // The base class then finishes the back handling, as exitActivity does without the cancel
        // and beep.
        super.onBackPressed();
    }

    private void loadBannerAd() {
        // The banner is requested only on the first run, and otherwise it is hidden.
        if (FirstRunState.isFirstRun()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    private boolean isAppRatedBefore() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so a fresh install counts as not rated.
        return pref.getBoolean("appRatedBefore", false);
    }

    private void loadInterstitialAd() {
        // Avoids a second request while one is in flight.
        if (interstitialAd.isLoading()) {
            return;
        }

        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ADMOB_SHARE_SCREEN_INTERSTIAL_ID));

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // A closed ad is followed by a new load, so one is ready for the next
                // showInterstitialIfLoaded.
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Timber.d("On ad loaded!");
            }
        });

        loadInterstitialAd();
    }

    private void markAppRated() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.edit().putBoolean("appRatedBefore", true).apply();
    }

    private void showInterstitialIfLoaded() {
        // Nothing is shown if no ad has loaded yet, and the call does not wait for one.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void maybeShowRatingPrompt(){
        // Once rated, the prompt is never shown again, and the interstitial is offered instead, on
        // first run only.
        if (isAppRatedBefore()) {

            if (FirstRunState.isFirstRun()) {
                showInterstitialIfLoaded();
            }

            return;
        }

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both buttons mark the app as rated, so the prompt appears only until one of them
                // is pressed.
                markAppRated();

                intentLauncher.openStorePage(VideoProcessingActivity.this
                        .getPackageName());

                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markAppRated();
                dialog.dismiss();
            }
        };

        // Not cancelable, so the dialog closes only through one of its two buttons.
        AlertDialog dialog = new AlertDialog.Builder(VideoProcessingActivity.this)
                .setTitle(R.string.rate_header)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_positive, positive)
                .setNeutralButton(R.string.rate_negative, negative)
                .setCancelable(false)
                .create();

        WindowUtil.showFullscreenDialog(dialog, VideoProcessingActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned activity result leads to the rating prompt or to the interstitial.
        maybeShowRatingPrompt();
    }

    private void startProcessing() {
        // Timed requests pick an exporter by sound name. Untimed ones pick by effect name, then by
        // useBuildupPart.
        if (part.timed) {
            // These seven sound names use StandardExporter, and every other timed sound uses
            // TeleportExporter.
            if (part.sound.equals("BlazeRunner") || part.sound.equals("SpaceTimeTravel") ||
                    part.sound.equals("Incinerate") ||
                    part.sound.equals("LeopardDrop") ||
                    part.sound.equals("PhoenixDash") ||
                    part.sound.equals("RhinoAttack") ||
                    part.sound.equals("TRexCharge")) {

                videoProcessor = new StandardExporter(getApplicationContext(),
                        this, part, processingOptions);

            } else {
                videoProcessor = new TeleportExporter(getApplicationContext(),
                        this, part, processingOptions);
            }

        } else {
            // effect may be null; in that case a non-Oreo path is taken.
            if (effect != null && effect.name.equals(EffectManager.EffectKeys.oreodunkKey)) {
                videoProcessor = new OreoEffectProcessor(getApplicationContext(),
                        this, part, processingOptions, effect);
            } else {

                // A part that uses a buildup part gets the mirrored processor, which also receives
                // the linked part and the buildup options.
                if (!part.useBuildupPart) {
                    videoProcessor = new EffectProcessor(getApplicationContext(),
                            this, part, processingOptions);
                } else {
                    videoProcessor = new MirroredEffectProcessor(getApplicationContext(),
                            this, part, part.linkedPart, processingOptions, buildupOptions);
                }
            }
        }

        // Started before the progress bar is set up. Any progress callback is posted to the UI
        // thread, so it runs after this method returns.
        videoProcessor.start();
        // The estimated size becomes the bar's maximum, and onProgress feeds progressMs to the
        // same bar.
        int duration = (int) videoProcessor.getEstimatedSize();

        mProgressBar.setMax(duration);
        mProgressBar.setProgress(0);
    }

    @Override
    public void onBegin() {
        // Only posts an empty task, so the start of an export changes nothing on screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onError(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Back to the editor, as a cancel does; the export has already stopped.
                exitActivity();
            }
        });
    }

    @Override
    public void onProgress(final long progressMs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Animates toward the new value over 300 ms. The setProgress call below also
                // stores the value directly.
                ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar,
                        "progress", (int) progressMs);

                animation.setDuration(300);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();

                mProgressBar.setProgress((int) progressMs);
            }
        });
    }

    public void showReviewFragment() {

        // ReviewFragment receives the output path and throws if the path is missing.
        reviewFragment = ReviewFragment.newInstance(videoFile.getAbsolutePath());

        // Replaces whatever is in the container with the review screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, reviewFragment).commit();
    }

    public void exitActivity() {
        // Calls the base back handling directly, which skips this class's cancel and beep.
        super.onBackPressed();
    }

    @Override
    public void onFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);

                // Set before the isPaused check, so a paused screen still shows the review on its
                // next onResume.
                videoReady = true;

                if (!isPaused()) {
                    showReviewFragment();
                }
            }
        });
    }
}
