// Stand-in for com.arthenica.mobileffmpeg.Statistics of mobile-ffmpeg (not served here): one
// progress report of a running ffmpeg command.
package com.arthenica.mobileffmpeg;

public class Statistics {

    // processed time of the output, in ms
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
