// Stand-in for com.arthenica.mobileffmpeg.AbiDetect of mobile-ffmpeg (not served here): commands
// run on the system's ffmpeg, which is not a mobile-ffmpeg LTS build.
package com.arthenica.mobileffmpeg;

public class AbiDetect {

    public static boolean isNativeLTSBuild() {
        return false;
    }
}
