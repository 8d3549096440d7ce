/*
 * Posted by RecordProgressTimer.onFinish to pass the full progress value to the activity's
 * onRecordProgress on the UI thread.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

class FinishTask implements Runnable {
    final RecordProgressTimer timer;

    FinishTask(RecordProgressTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        timer.activity.onRecordProgress(timer.maxProgress);
    }
}
