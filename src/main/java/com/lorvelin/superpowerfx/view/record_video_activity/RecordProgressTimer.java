/*
 * Counts down one recording take and forwards each tick and the end to the activity, each posted
 * to its UI thread. onFinish sets recordFinished before posting FinishTask, so a stop tap is
 * accepted from the moment the take completes.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.os.CountDownTimer;

class RecordProgressTimer extends CountDownTimer {
    final RecordVideoActivity activity;
    final int maxProgress;

    RecordProgressTimer(RecordVideoActivity activity, long millisInFuture, long countDownInterval, int maxProgress) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.maxProgress = maxProgress;
    }

    @Override
    public void onFinish() {
        activity.recordFinished = true;
        activity.runOnUiThread(new FinishTask(this));
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        activity.runOnUiThread(new ProgressTickTask(this,millisUntilFinished));
    }
}
