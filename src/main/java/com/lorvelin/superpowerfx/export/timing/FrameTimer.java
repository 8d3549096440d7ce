/*
 * Turns the config's priority and slot frame counts into milliseconds at 30 fps and combines them
 * with startTime and the measured duration of the media at mediaPath. prepare measures offset
 * first and only then runs computeTiming to fill the other fields, because lastTime copies offset.
 */
package com.lorvelin.superpowerfx.export.timing;

import com.lorvelin.superpowerfx.export.MediaDurations;
import com.lorvelin.superpowerfx.request.EffectBase;

/**
 * Builds the timing for the media at mediaPath from a start time and the config's frame counts.
 * Every call to prepare reuses and overwrites the same TimingInfo.
 */
public class FrameTimer {
    private String mediaPath = "";
    private EffectBase config;
    private long startTime = 0;
    private TimingInfo timing = new TimingInfo();

    public FrameTimer(long startTime, String mediaPath, EffectBase config) {
        this.mediaPath = mediaPath;
        this.config = config;
        this.startTime = startTime;
    }

    // Frame count at 30 fps converted to milliseconds.
    public static int toMillis(EffectBase config) {
        // The cast truncates, so priority 45 gives 1500 and priority 1 gives 33.
        return (int) ((float)config.priority / 30 * 1000f);
    }

    private void computeTiming() {
        timing.overlayLength = (int) ((float)config.slot / 30 * 1000f);
        long stopTime = toMillis(config);
        // With stopTime 1500, a startTime of 2000 gives delay 500 and duration 2000, while a
        // startTime of 1000 gives delay 0 and duration 1500.
        long delayTime = startTime - stopTime;
        long durationTime = stopTime;

        if (delayTime < 0) {
            delayTime = 0;
        } else {
            durationTime = startTime;
        }

        if (durationTime == 0) {
            // When both startTime and stopTime are 0, duration becomes 33, about 1000/30.
            durationTime = 33;
        }

        long deadline = 3000 + durationTime;

        // This value is not truncated: slot 60 and priority 45 give 14/30*1000, about 466.7, and a
        // slot not above priority gives a negative value.
        timing.interval = (float)(config.slot - config.priority - 1) / 30 * 1000;
        timing.enabled = true;
        timing.position = 0;
        timing.duration = durationTime;
        timing.delay = delayTime;
        timing.deadline = deadline;
        timing.lastTime = timing.offset;
    }

    public TimingInfo prepare() {
        timing.offset = MediaDurations.getMediaDuration(mediaPath);

        computeTiming();

        return timing;
    }

    public static class TimingInfo {
        public long offset = 0;
        public boolean enabled = false;
        public long position = 0;
        public long duration = 0;
        public long delay = 0;
        public long deadline = 0;
        public long lastTime = 0;
        public int overlayLength = 0;
        public double interval = 0;
    }
}
