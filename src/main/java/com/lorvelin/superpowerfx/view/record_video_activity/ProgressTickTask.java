/*
 * Moves the record progress bar for one countdown tick, on the UI thread, as posted by
 * RecordProgressTimer.onTick.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

class ProgressTickTask implements Runnable {

    final RecordProgressTimer timer;
    final long millisUntilFinished;

    ProgressTickTask(RecordProgressTimer timer, long millisUntilFinished) {
        this.timer = timer;
        this.millisUntilFinished = millisUntilFinished;
    }

    @Override
    public void run() {
        // Progress counts up while the timer counts down
        int value = (int) (timer.maxProgress - millisUntilFinished);
        // For example, maxProgress 3000 with 2984 ms left sets the bar to 16.
        timer.activity.mRecordProgress.setProgress(value);
    }
}
