/*
 * Shows the exported video for review with play/pause control and offers save, share, start-new
 * and back-to-edit actions. When EffectManager reports the effect enabled for this file and the
 * exporter has not finished, save and share first run a VideoExporter and remember the request in
 * pendingAction. The exporter's callbacks post to the main thread to show a progress overlay and
 * to enable the back callback, so back cancels the export. When the export finishes, the callbacks
 * deliver the output. Otherwise the exporter's output file is saved or shared at once. Playback
 * calls are gated on playerPrepared, and the player reloads the file after each completion so the
 * video can be replayed.
 */
package com.lorvelin.superpowerfx.view.processing_and_final_video;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.export.ShareLauncher;
import com.lorvelin.superpowerfx.view.export.VideoExporter;
import com.lorvelin.superpowerfx.view.export.VideoSaver;
import com.kujo.superpower.R;

import timber.log.Timber;

import java.io.File;
import java.util.Objects;

/**
 * Registers itself as the player's error, prepared and completion listener in setupPlayer, and
 * these callbacks drive playerPrepared.
 */
public class ReviewFragment extends Fragment implements OnErrorListener, OnPreparedListener, OnCompletionListener {

    @BindView(R.id.videoView)
    EMVideoView mPlayer;

    @BindView(R.id.playPause_check)
    ToggleButton mPlayPauseButton;

    @BindView(R.id.new_button)
    Button mNewButton;

    @BindView(R.id.save_button)
    Button mSaveButton;

    @BindView(R.id.share_button)
    Button mShareButton;

    @BindView(R.id.watermark_prepare_layout)
    RelativeLayout mWatermarkLayout;

    @BindView(R.id.watermark_progress_bar)
    ProgressBar mWatermarkProgressBar;

    /**
     * Every playback call is gated on this flag. onPrepared() sets it; onError() and releasePlayer() clear it.
     */
    private boolean playerPrepared = false;
    private boolean resumePending = false;

    private String videoPath;
    private File videoFile;

    private ShareLauncher shareLauncher;

    private static final String PATH_TO_VIDEO_INTENT_PARAM = "pathToVideo";

    /**
     * Which delivery to run once the export finishes. It is set just before
     * watermarkProcessor.start() and read in onProcessingFinished, and it keeps its last value
     * after delivery.
     */
    private PendingAction pendingAction = null;

    /**
     * Bound to the main looper in onCreate, so that exporter callbacks can post their view updates
     * through it.
     */
    private Handler mainHandler;

    /**
     * Created once in onCreate for videoFile. Its running and finished state decides whether save
     * and share start an export or use the output directly.
     */
    private VideoExporter watermarkProcessor;

    /**
     * Registered disabled. onProcessingStarted enables it only while the export overlay shows, and
     * onProcessingFinished disables it, so at all other times back presses pass on to the
     * activity.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            handleBackPressed();
        }
    };

    enum PendingAction {
        SHARE,
        SAVE
    }

    /**
     * The path travels in the arguments bundle under PATH_TO_VIDEO_INTENT_PARAM, and onCreate
     * insists on reading it back.
     */
    public static ReviewFragment newInstance(String pathToVideo) {

        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();

        args.putString(PATH_TO_VIDEO_INTENT_PARAM, pathToVideo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_review, container, false);

        // Fills every @BindView field and wires the click handler through
        // ReviewFragment_ViewBinding, so it must run before mPlayer is touched on the next line.
        ButterKnife.bind(this, result);
        mPlayer.setBackgroundColor(Color.TRANSPARENT);

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key yields the sentinel default, which is turned into an exception. A null
            // arguments bundle skips this block and leaves videoPath and videoFile unset.
            videoPath = getArguments().getString(PATH_TO_VIDEO_INTENT_PARAM, "paramNotFound");
            if (videoPath.equals("paramNotFound")) {
                throw new RuntimeException("Path to video required!");
            }

            videoFile = new File(videoPath);
        }

        mainHandler = new Handler(Looper.getMainLooper());

        shareLauncher = new ShareLauncher(getActivity());

        // Needs videoFile from above, because the exporter is built for that file.
        setupProcessor();

        // Passing this fragment as lifecycle owner ties the callback to the fragment's lifecycle,
        // so it is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private void setupProcessor() {

        // onError ends the export on screen as a cancel does: the overlay goes and nothing is
        // delivered.
        VideoProcessor.Callback exportCallback = new VideoProcessor.Callback() {
            @Override
            public void onBegin() {
                Timber.d("Processing started!");
                onProcessingStarted();
            }

            @Override
            public void onError(String msg) {
                Timber.d("Processing error with message %s", msg);
                onProcessingFinished(true);
            }

            @Override
            public void onProgress(long progressMs) {
                Timber.d("Processing progress update %s", progressMs);
                updateProgress(progressMs);
            }

            @Override
            public void onFinished() {
                Timber.d("Processing complete!");
                onProcessingFinished(false);
            }
        };


        // requireNonNull throws if the fragment has no activity. In onCreate it is attached.
        watermarkProcessor = new VideoExporter(
                Objects.requireNonNull(getActivity()), videoFile, exportCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the player is not prepared, so setupPlayer loads the file. After
        // onPrepared, a return from a pause only nudges the position. If onError has cleared the
        // flag, the file is loaded again.
        if (playerPrepared) {
            nudgePosition();
        } else {
            setupPlayer();
        }
    }

    // Seeks forward, or backwards when too close to the end
    private void nudgePosition() {
        // Example with a 10000 ms video: at 2000 the seek goes to 2015. At 9990, 9990 + 15 exceeds
        // 10000, so the delta becomes -15 and the seek goes to 9975.
        int seekDelta = 15;

        int overallDuration = mPlayer.getDuration();
        int currPos = mPlayer.getCurrentPosition();

        if (currPos + seekDelta > overallDuration) {
            seekDelta = -seekDelta;
        }

        int seekTo = mPlayer.getCurrentPosition() + seekDelta;
        mPlayer.seekTo(seekTo);

    }

    /**
     * Listeners are attached before setVideoURI, so that the prepared callback for this load
     * reaches onPrepared.
     */
    private void setupPlayer() {
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setVideoURI(Uri.fromFile(new File(videoPath)));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (playerPrepared) {
            // pausePlayback also unchecks the toggle, so the button shows the paused state on
            // return.
            pausePlayback();
        }
    }

    @Override
    public boolean onError() {
        // Clearing the flag blocks togglePlayback and pausePlayback, and makes the next onResume
        // call setupPlayer again.
        playerPrepared = false;
        return false;
    }

    @Override
    public void onPrepared() {
        playerPrepared = true;
    }

    @Override
    public void onCompletion() {
        if (!playerPrepared) {
            return;
        }

        // Resets the toggle to paused, stops playback and reloads the same file so that a tap
        // replays it. playerPrepared is left as it is while the file reloads.
        mPlayPauseButton.setChecked(false);
        mPlayer.stopPlayback();

        setupPlayer();
    }

    /**
     * With no ids given, the binding class wires this method to the video, the toggle, and the
     * new, edit, save and share buttons.
     */
    @OnClick
    public void onButtonClicked(View sender) {

        switch (sender.getId()) {
            // Tapping the video flips the toggle, then falls through to apply it
            case R.id.videoView: {
                mPlayPauseButton.setChecked(!mPlayPauseButton.isChecked());
            }

            case R.id.playPause_check: {
                togglePlayback();
                break;
            }

            case R.id.new_button: {
                SoundManager.getInstance().playMenuSelect((BaseActivity) getActivity());
                confirmLeave();
                break;
            }

            case R.id.edit_button: {
                // Goes through the activity's onBackPressed, the same path that the system back
                // key takes.
                getActivity().onBackPressed();
                break;
            }
            case R.id.save_button: {
                saveVideo();
                break;
            }
            case R.id.share_button: {
                shareVideo();
                break;
            }

        }
    }


    private void saveVideo() {

        SoundManager.getInstance().playMenuSelect((BaseActivity) getActivity());

        // Taps are ignored while an export is in progress, so pendingAction cannot be replaced
        // mid-export.
        if (watermarkProcessor.isRunning()) {
            return;
        }

        // An export starts only when the effect is enabled for this file and no earlier export has
        // finished. Otherwise the existing output file is saved directly.
        if (EffectManager.isEnabledFor(videoFile.getAbsolutePath())
                && !watermarkProcessor.isFinished()) {
            pendingAction = PendingAction.SAVE;
            watermarkProcessor.start();
        } else {
            openVideoFile(watermarkProcessor.getOutputFile());
        }
    }


    private void shareVideo() {

        SoundManager.getInstance().playMenuSelect((BaseActivity) getActivity());

        // Same gating as saveVideo, except that the result is handed to the share launcher.
        if (watermarkProcessor.isRunning()) {
            return;
        }

        if (EffectManager.isEnabledFor(videoFile.getAbsolutePath())
                && !watermarkProcessor.isFinished()) {
            pendingAction = PendingAction.SHARE;
            watermarkProcessor.start();
        } else {
            shareLauncher.share(watermarkProcessor.getOutputFile());
        }
    }

    private void togglePlayback() {
        if (!playerPrepared) {
            return;
        }

        // A checked toggle means playing. The caller sets the toggle first, and this method then
        // brings the player in line with it.
        if (mPlayPauseButton.isChecked()) {
            mPlayer.start();
        } else {
            mPlayer.pause();
        }
    }

    private void pausePlayback() {
        mPlayPauseButton.setChecked(false);
        togglePlayback();
    }

    /**
     * Listeners are detached before mPlayer.release(), so no later player event reaches this fragment.
     */
    private void releasePlayer() {
        playerPrepared = false;

        mPlayer.setOnErrorListener(null);
        mPlayer.setOnPreparedListener(null);
        mPlayer.setOnCompletionListener(null);

        mPlayer.release();
    }

    // Mirrors the button's pressed state onto its background image
    private void setupPressedState(Button button, final int backgroundId) {

        // Needs the inflated view, which is why it is only called from onViewCreated.
        final ImageView imageView = getView().findViewById(backgroundId);

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imageView.setPressed(false);
                }

                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });
    }

    private void openVideoFile(File file) {

        FragmentActivity activity = getActivity();

        // The file is only saved when the host is VideoProcessingActivity. With any other host
        // nothing happens.
        if (activity instanceof VideoProcessingActivity) {
            VideoSaver.saveToGallery((VideoProcessingActivity) activity, file);
        }
    }

    private void confirmLeave() {

        DialogInterface.OnClickListener leaveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before the player is released and the screen is left.
                GlobalFlags.flowFinished = true;
                releasePlayer();
                ((VideoProcessingActivity) getActivity()).exitActivity();
            }
        };

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_leave_review_header)
                .setMessage(R.string.confirm_leave_review_message)
                .setPositiveButton(R.string.yes, leaveListener)
                .setNegativeButton(R.string.no, cancel)
                .create();

        WindowUtil.showFullscreenDialog(dialog, getActivity());
    }

    private void onProcessingFinished(final boolean aborted) {

        // Posted to the main thread because the exporter callback reaches here through onFinished
        // and onError.
        // When aborted is true, the output is not delivered.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!aborted) {
                    // Fills the bar to its maximum before delivery, whatever the last progress
                    // update was.
                    mWatermarkProgressBar.setProgress(mWatermarkProgressBar.getMax());

                    switch (pendingAction) {
                        case SHARE: {
                            shareLauncher.share(watermarkProcessor.getOutputFile());
                            break;
                        }

                        case SAVE: {
                            openVideoFile(watermarkProcessor.getOutputFile());
                            break;
                        }
                    }
                }

                // Back presses go to the activity again once the overlay is gone.
                backCallback.setEnabled(false);

                mWatermarkLayout.setVisibility(View.GONE);
                mPlayPauseButton.setVisibility(View.VISIBLE);
            }
        });
    }


    private void onProcessingStarted() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWatermarkProgressBar.setProgress(0);
                // The exporter's duration becomes the bar's maximum, so the millisecond values
                // from onProgress fill it proportionally.
                mWatermarkProgressBar.setMax((int) watermarkProcessor.getDuration());

                // Playback is paused while the overlay covers the player, and the toggle is hidden
                // until the export finishes.
                mPlayer.pause();
                backCallback.setEnabled(true);

                mWatermarkLayout.setVisibility(View.VISIBLE);
                mPlayPauseButton.setVisibility(View.GONE);
            }
        });
    }

    private void cancelProcessing() {
        // The overlay reset is posted and runs later, while cancel acts at once. The toggle is
        // shown immediately rather than waiting for the posted run.
        onProcessingFinished(true);
        watermarkProcessor.cancel();
        mPlayPauseButton.setVisibility(View.VISIBLE);
    }

    private void updateProgress(final long newProgress) {

        // Skip updates that would move the progress backwards
        if (mWatermarkProgressBar.getProgress() > newProgress) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Animates the bar toward the new value over 300 ms with deceleration. The
                // setProgress call below also stores the value directly.
                ObjectAnimator animation = ObjectAnimator.ofInt(mWatermarkProgressBar,
                        "progress", (int) newProgress);

                animation.setDuration(300);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();

                mWatermarkProgressBar.setProgress((int) newProgress);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each button's pressed state is mirrored onto its separate background image view.
        setupPressedState(mNewButton, R.id.new_button_background);
        setupPressedState(mShareButton, R.id.share_button_background);
        setupPressedState(mSaveButton, R.id.save_button_background);
    }

    public void handleBackPressed() {
        // Only acts while an export runs, which is also the only time backCallback is enabled.
        if (watermarkProcessor.isRunning()) {
            cancelProcessing();
        }
    }
}
