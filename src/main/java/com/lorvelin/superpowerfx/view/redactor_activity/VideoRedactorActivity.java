/*
 * Drives a video player, a seek bar and two effect preview containers to choose where and when an
 * effect starts. onCreate reads the effect from the intent and shows the preview for the part
 * being edited. onResume loads that part's video, and onPrepared sets up the seek bar and replays
 * any saved position. Seek bar moves go through seekTo, where isSeeking allows one seek at a time,
 * and onSeekComplete records currentPosition and replays the last refused request. Confirming
 * builds an OverlayClip from the active preview and currentPosition, then either stores it and
 * switches parts or passes everything to VideoProcessingActivity.
 */
package com.lorvelin.superpowerfx.view.redactor_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.export.timing.FrameTimer;
import com.lorvelin.superpowerfx.export.paths.settings.VideoFilePaths;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.processing_and_final_video.VideoProcessingActivity;
import com.kujo.superpower.R;
import timber.log.Timber;

import java.io.File;

/**
 * Lets the user place an effect over the video and choose its start time. When useBuildupPart is set, the
 * linked buildup part is edited first, then the main part.
 */
public class VideoRedactorActivity extends BaseActivity implements OnPreparedListener, OnErrorListener, OnSeekCompletionListener
{

  /**
   * Static, so it outlives one activity instance. It holds the left padding that updateThumb uses
   * when the bar reports zero, and it is reset to 0 on a fresh onCreate and when the user confirms
   * leaving.
   */
  public static int seekBarPadding = 0;
  private final int invalidPosition = -1;
  @BindView(R.id.draggableContainer) EffectPreviewContainer mPartEffectPreview;
  @BindView(R.id.draggableBuildupContainer) EffectPreviewContainer mBuildupEffectPreview;
  @BindView(R.id.seekBar) SeekBar mSeekBar;
  @BindView(R.id.exo_video_view) EMVideoView mExoVideoView;
  @BindView(R.id.seekBarLayout) RelativeLayout mSeekBarLayout;
  @BindView(R.id.seekBarLine) ImageView mSeekBarLine;
  @BindView(R.id.confirmButton) Button mConfirmButton;
  private EffectPreviewContainer activePreview;
  private EffectVisual originalEffect;
  private EffectVisual currentEffect;
  private File effectVideoFile;
  private File buildupVideoFile;
  private boolean isPrepared = false;
  private int maxSeekPosition;
  private int currentPosition;
  private int pendingSeek;
  private int pendingProgress;
  /**
   * True from each issued seek until onSeekComplete, onPrepared or onResume clears it; while it is
   * true, seekTo and forceSeekTo refuse new seeks.
   */
  volatile boolean isSeeking = false;
  private int positionBeforeJump;
  private OverlayClip buildupRange;
  private OverlayClip partRange;
  private int jumpOffset;
  /**
   * isJumping marks jumpSeek's nudge and isResumingFromJump marks the seek back, so onSeekComplete
   * handles these two completions without changing currentPosition from the player.
   */
  boolean isJumping;
  private boolean isResumingFromJump;

  {
    // invalidPosition means nothing is pending.
    maxSeekPosition = 0;
    currentPosition = 0;
    pendingSeek = invalidPosition;
    pendingProgress = invalidPosition;
    positionBeforeJump = 0;
    jumpOffset = 0;
    isJumping = false;
    isResumingFromJump = false;
  }

  @OnClick public void onBackButtonClicked()
  {
    onBackPressed();
  }

  /**
   * On the buildup part the range is saved without asking the preview, and editing moves to the
   * main part, whose seek bar stays hidden until setupSeekBar fades it in. On the main part,
   * processing opens only when the preview reports it can be confirmed.
   */
  @OnClick public void onConfirmClicked(View view)
  {
    SoundManager.getInstance().playMenuSelect(this);
    if (currentEffect.isBuildup())
    {
      // Both flags stay false until the next loaded video calls onPrepared, which blocks seeks in
      // between.
      isSeeking = isPrepared = false;
      buildupRange = buildRange();
      Timber.d("onConfirmClicked: buildup start time: %d", buildupRange.getStart());
      currentEffect = originalEffect;
      switchPreview(mPartEffectPreview);
      restoreSeekBar();
      mSeekBarLayout.setAlpha(0f);
    } else if (activePreview.isReadyToConfirm())
    {
      isSeeking = isPrepared = false;
      openProcessing();
    }
  }

  private void applyMirror()
  {
    if (currentEffect.frontCamera)
    {
      mExoVideoView.setScaleX(-1f);
    } else
    {
      mExoVideoView.setScaleX(1f);
    }
  }

  /**
   * Same prepared and in-progress gates as seekTo, but without the same-position and under-15 ms
   * checks, so small corrections still go through.
   */
  private void forceSeekTo(int position)
  {
    if (!isPrepared)
    {
      Timber.d("forceSeekTo: won't seek %d. VideoView is not prepared", position);
      return;
    }
    if (isSeeking)
    {
      Timber.d("forceSeekTo: won't seek %d. Seek already in progress", position);
      return;
    }
    isSeeking = true;
    mExoVideoView.seekTo(position);
  }

  private void loadEffects()
  {
    // linkedPart is given to the buildup preview even when useBuildupPart is false, while
    // buildupVideoFile is set only when it is true.
    originalEffect = (EffectVisual) IntentHelper.getPart(getIntent());
    effectVideoFile = new File(VideoFilePaths.phaseVideoPath(originalEffect));
    if (originalEffect.useBuildupPart)
    {
      buildupVideoFile = new File(VideoFilePaths.phaseVideoPath(originalEffect.linkedPart));
    }
    mBuildupEffectPreview.setEffect(originalEffect.linkedPart);
    mPartEffectPreview.setEffect(originalEffect);
  }

  private OverlayClip buildRange()
  {
    // The start is currentPosition, which is the last position recorded by onSeekComplete.
    return new OverlayClip.Builder()
        .setScale(activePreview.getEffectScaleCoefficient())
        .setPosition(activePreview.getRealEffectPosition())
        .setFrameRate(currentEffect.slot)
        .setHoldFirstFrame(currentEffect.telekinesis)
        .setStart(currentPosition)
        .setTargetFrames(currentEffect.isOther())
        .build();
  }
  /**
   * Reached only from the main part's confirm. buildupRange, saved by the earlier buildup confirm,
   * is attached when useBuildupPart is set, and the incoming intent extras are carried over.
   */
  private void openProcessing()
  {
    Intent next = IntentHelper.newIntent(this, VideoProcessingActivity.class);
    partRange = buildRange();
    Timber.d("onConfirmClicked: part start time: %d", partRange.getStart());
    next = IntentHelper.putProcessingParams(next, partRange);

    if (originalEffect.useBuildupPart)
    {
      next = IntentHelper.putBuildupParams(next, buildupRange);
    }
    next = IntentHelper.putPart(next, originalEffect);
    next = currentEffect.useBuildupPart ? IntentHelper.putBuildup(next, originalEffect.linkedPart) : next;
    next = IntentHelper.withEffect(next, getIntent().getExtras());
    startActivity(next);
  }

  /**
   * Puts the seek bar back at the start saved for the part now being edited, or at 1 if none was
   * saved, then mirrors and loads that part's video. Example: going back from the main part to the
   * buildup reuses buildupRange's start.
   */
  private void restoreSeekBar()
  {
    int seek = currentEffect.isBuildup() ?
               (buildupRange == null ? 1 : (int) buildupRange.getStart()) :
               (partRange == null ? 1 : (int) partRange.getStart());
    mSeekBar.setProgress(seek);
    // Replayed by onPrepared once the newly loaded video is ready.
    pendingProgress = seek;
    applyMirror();
    loadVideo();
  }

  /**
   * Listeners are set before the path, so this activity receives the callbacks for the newly
   * loaded video; the buildup file is used whenever the current effect is a buildup.
   */
  private void loadVideo()
  {
    mExoVideoView.setOnPreparedListener(this);
    mExoVideoView.setOnErrorListener(this);
    mExoVideoView.setOnSeekCompletionListener(this);
    mExoVideoView.setVideoPath(
        (currentEffect.isBuildup() ? buildupVideoFile : effectVideoFile).getAbsolutePath()
    );
  }

  /**
   * maxSeekPosition keeps the whole part inside the video. Example: a 10000 ms video with a
   * non-timed slot of 60 gives 10000 - 2000 = 8000, so later progress is clamped to 8000 while the
   * bar's max stays 10000.
   */
  private void setupSeekBar()
  {
    int duration = mExoVideoView.getDuration();
    maxSeekPosition = duration - getPartDuration();

    mSeekBar.setMax(duration);
    mSeekBar.setProgress(1);
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
      {
        updateThumb(progress);
        if (progress > maxSeekPosition)
        {
          progress = maxSeekPosition;
          seekBar.setProgress(maxSeekPosition);
        }
        // Kept so onSeekComplete can replay it if seekTo is refused while a seek is running.
        pendingSeek = progress;
        Timber.d("Seek bar changed! Current value is %s; max is %s", pendingSeek, seekBar.getMax());
        seekTo(pendingSeek);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });

    // Timed effects start 120 ms before the effect's own duration instead of at 1.
    if (currentEffect.timed)
    {
      int progress = currentEffect.getDuration() - 120;
      mSeekBar.setProgress(progress);
      seekTo(progress);
    }
    mSeekBarLayout.animate().alpha(1f).setDuration(250).start();
  }

  /**
   * Part length in ms. Example: a non-timed slot of 45 gives 45 / 30 * 1000 = 1500; timed parts
   * add 3000 to FrameTimer's conversion.
   */
  private int getPartDuration()
  {
    return currentEffect.timed ?
           /*frames to millis*/FrameTimer.toMillis(currentEffect) + 3000 :
           (int) /*frames at 30 fps to millis*/(((float) currentEffect.slot / 30) * 1000);
  }

  /**
   * Mirrors the button's press state onto the separate background image; returning false leaves
   * the click to the button.
   */
  private void setupConfirmButton()
  {
    final ImageView background = findViewById(R.id.confirm_button_background);
    mConfirmButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          background.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP)
        {
          background.setPressed(false);
        }
        return false;
      }
    });
  }

  /**
   * Used on resume when the player is already prepared: it nudges 15 ms forward, or back when at
   * the end, and onSeekComplete then seeks back to currentPosition. An offset of exactly 15 passes
   * seekTo's under-15 filter when the player sits at currentPosition. After 1 s the runnable
   * redraws the thumb and fades the hidden bar in.
   */
  private void jumpSeek()
  {
    int duration = mExoVideoView.getDuration();
    int position = mExoVideoView.getCurrentPosition();
    jumpOffset = position >= duration ? -15 : 15;
    isJumping = true;
    positionBeforeJump = position;
    seekTo(mExoVideoView.getCurrentPosition() + jumpOffset);
    new Handler().postDelayed(new Runnable()
    {
      @Override public void run()
      {
        updateThumb(currentPosition);
        mSeekBarLayout
            .animate()
            .alpha(1f)
            .setDuration(350)
            .start();
      }
    }, 1000L);
  }

  /**
   * Gates run in order: nothing while unprepared or mid-seek, and nothing when the target equals
   * the player position or is within 15 ms of currentPosition. Example: with currentPosition 5000,
   * a request for 5010 is dropped and 5015 is sent.
   */
  private void seekTo(int position)
  {
    if (!isPrepared)
    {
      Timber.d("seekTo: won't seek %d. VideoView is not prepared", position);
      return;
    }
    if (isSeeking)
    {
      Timber.d("seekTo: won't seek %d. Seek already in progress", position);
      return;
    }
    if (mExoVideoView.getCurrentPosition() == position)
    {
      //No need to seek in this case
      return;
    }
    if (Math.abs(position - currentPosition) < 15)
    {
      //Do not use tiny seek jumps
      return;
    }
    Timber.d("seekTo: seeking %d", position);
    isSeeking = true;
    mExoVideoView.seekTo(position);
  }

  /**
   * Gives the current effect to the matching container and makes it the active preview, which
   * buildRange and the confirm handler read.
   */
  private void showEffectPreview()
  {
    if (currentEffect.isBuildup())
    {
      mBuildupEffectPreview.setEffect(currentEffect);
      activePreview = mBuildupEffectPreview;
    } else
    {
      mPartEffectPreview.setEffect(currentEffect);
      activePreview = mPartEffectPreview;
    }
    activePreview.setVisibility(View.VISIBLE);
  }

  /**
   * Draws the thumb as a bar whose width is the part's share of the video, never narrower than the
   * min-width dimension, placed by position and clamped at the right edge. Example: width 1000,
   * duration 10000, part 2000 and paddings of 20 give a 200 px thumb; position 9000 puts it at
   * 920, which overruns 1000 - 20, so it moves to 800.
   */
  private void updateThumb(int position)
  {
    int width;

    int thumbWidth;
    int seekBarWidth;
    int xOffset;
    int seekPosition;
    int duration = mExoVideoView.getDuration();
    width = mSeekBar.getWidth();
    float minWidth = getResources().getDimension(R.dimen.timing_thumb_min_width);

    float widthRelativeToSeekBar = Math.min(((float) getPartDuration()) / duration, 1f);
    thumbWidth = (int) (width * Math.max(widthRelativeToSeekBar, minWidth / width));

    int leftPadding = mSeekBar.getPaddingLeft();
    int rightPadding = mSeekBar.getPaddingRight();
    // When the bar reports no left padding, the static value from an earlier call or the margin
    // dimension is used.
    if (leftPadding > 0)
    {
      seekBarPadding = leftPadding;
    } else
    {
      if (seekBarPadding == 0)
      {
        seekBarPadding = (int) getResources().getDimension(R.dimen.timing_seekbar_margin);
      }
      leftPadding = seekBarPadding;
    }

    seekBarWidth = width + leftPadding;
    xOffset = (int) ((float) Math.max(position, 0) / duration * width) + leftPadding;

    if (xOffset + thumbWidth > seekBarWidth - rightPadding)
    {
      xOffset = (seekBarWidth - thumbWidth - rightPadding);
    }
    seekPosition = xOffset;
    Drawable thumb = mSeekBar.getThumb();
    thumb.setBounds(seekPosition, 0, seekPosition + thumbWidth, mSeekBar.getHeight());
    mSeekBar.setThumb(thumb);
  }

  /**
   * Hides the old container before showing the new one, so only one preview is visible.
   */
  private void switchPreview(EffectPreviewContainer previewContainer)
  {
    activePreview.setVisibility(View.INVISIBLE);
    activePreview = previewContainer;
    activePreview.setVisibility(View.VISIBLE);
  }

  /**
   * isPrepared is set before setupSeekBar so its timed seek can run, and isSeeking is cleared
   * afterwards so forceSeekTo of the pending progress goes through even if that seek was just
   * started. Only non-timed parts move the bar to the pending value; timed ones keep the progress
   * setupSeekBar chose.
   */
  @Override public void onPrepared()
  {
    isPrepared = true;
    setupSeekBar();
    isSeeking = false;
    if (pendingProgress != invalidPosition)
    {
      forceSeekTo(pendingProgress + 1);
      if (!currentEffect.timed)
      {
        mSeekBar.setProgress(pendingProgress);
      }
      pendingProgress = invalidPosition;
    }
  }

  /**
   * Shows the leave dialog when there is no buildup step or the buildup is being edited. On the
   * main part of a two-part effect it returns to the buildup instead, reloading its video and
   * saved start.
   */
  @Override public void onBackPressed()
  {
    if (!originalEffect.useBuildupPart || currentEffect.isBuildup())
    {

      SoundManager.getInstance().playInterfaceBeep(this);
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.confirm_leave_redactor_header)
          .setMessage(R.string.confirm_leave_redactor_message)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
          {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              seekBarPadding = 0;
              VideoRedactorActivity.super.onBackPressed();
            }
          })
          .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
          {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          })
          .create();
      WindowUtil.showFullscreenDialog(dialog, this);
    } else
    {
      isSeeking = isPrepared = false;
      currentEffect = originalEffect.linkedPart;
      switchPreview(mBuildupEffectPreview);
      restoreSeekBar();
      mSeekBarLayout.setAlpha(0f);
    }
  }

  /**
   * loadEffects must run before currentEffect is chosen, and currentEffect must be set before
   * showEffectPreview and applyMirror read it. seekBarPadding survives recreation and is reset
   * only on a fresh start.
   */
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_redactor);
    ButterKnife.bind(this);
    setupConfirmButton();
    loadEffects();
    // With useBuildupPart, editing starts on the buildup part.
    currentEffect = originalEffect.useBuildupPart ? originalEffect.linkedPart : originalEffect;
    showEffectPreview();
    applyMirror();
    if (savedInstanceState == null)
    {
      seekBarPadding = 0;
    }
  }

  /**
   * Handles three kinds of completion: the jump nudge, which seeks back to currentPosition
   * (snapped to 0 at 30 ms or less); the seek back, which fades the bar in after 850 ms; and
   * normal seeks, which record currentPosition and replay a refused request.
   */
  @Override public void onSeekComplete()
  {
    if (isJumping)
    {
      isJumping = false;
      isResumingFromJump = true;
      isSeeking = false;
      if (currentPosition <= 30)
      {
        currentPosition = 0;
      }
      forceSeekTo(currentPosition);
      return;
    } else if (isResumingFromJump)
    {
      isSeeking = false;
      isResumingFromJump = false;
      new Handler().postDelayed(new Runnable()
      {
        @Override public void run()
        {
          updateThumb(currentPosition);
          mSeekBarLayout
              .animate()
              .alpha(1f)
              .setDuration(350)
              .start();
        }
      }, 850);
      return;
    } else if (currentEffect.timed)
    {
      // Timed parts cap the position so the part fits before the end; slot / 30 is integer
      // division, so a slot of 45 subtracts 1000 ms.
      currentPosition = Math.min(mExoVideoView.getCurrentPosition(),
          mExoVideoView.getDuration() - (currentEffect.slot / 30) * 1000 - getPartDuration()
      );
    } else
    {
      currentPosition = mExoVideoView.getCurrentPosition();
    }
    // isSeeking is cleared first so seekTo can send the replayed request, and pendingSeek is then
    // reset so the request is replayed only once.
    if (pendingSeek != invalidPosition && pendingSeek != currentPosition)
    {
      Timber.d("Need additional seeking from %s to %s", currentPosition, pendingSeek);
      isSeeking = false;
      seekTo(pendingSeek);
      pendingSeek = invalidPosition;
      return;
    }
    isSeeking = false;
  }

  @Override public boolean onError()
  {
    // Marking the player unprepared makes seekTo and forceSeekTo refuse seeks until the next
    // onPrepared.
    isPrepared = false;
    Timber.d("On error when trying to scroll ");
    return false;
  }

  @Override protected void onPause()
  {
    super.onPause();
  }

  @Override protected void onResume()
  {
    super.onResume();
    // Finishes at once when GlobalFlags.flowFinished is set. Otherwise the bar is hidden until a
    // jump or setupSeekBar fades it in, and an unprepared player reloads its video while
    // onPrepared replays currentPosition.
    if (GlobalFlags.flowFinished)
    {
      finish();
      return;
    }
    mSeekBarLayout.setAlpha(0f);
    if (isPrepared)
    {
      jumpSeek();
    } else
    {
      loadVideo();
      pendingProgress = currentPosition;
    }
    isSeeking = false;
    WindowUtil.setImmersive(this);
  }

}
