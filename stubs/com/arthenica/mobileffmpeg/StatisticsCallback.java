// Stand-in for com.arthenica.mobileffmpeg.StatisticsCallback of mobile-ffmpeg (not served here).
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {

    void apply(Statistics statistics);
}
