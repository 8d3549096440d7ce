// Stand-in for the statistics class of mobile-ffmpeg (com.arthenica.mobileffmpeg, not served
// here), under the name the app calls it by: one progress report of a running ffmpeg command.
package com.arthenica.mobileffmpeg;

public class g_2 {

    // processed time of the output, in ms
    private final int a;

    g_2(int time) {
        this.a = time;
    }

    public int d() {
        return a;
    }
}
