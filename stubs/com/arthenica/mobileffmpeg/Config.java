// Stand-in for com.arthenica.mobileffmpeg.Config of mobile-ffmpeg (not served here): instead of
// the bundled native library, commands run on the system's ffmpeg (/usr/bin/ffmpeg), one process
// at a time. Its output goes to FFmpeg's command output, and its "time=" progress reports become
// statistics.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {

    // e.g. "time=00:01:02.50" in a progress line
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private static volatile StatisticsCallback statisticsCallback;
    private static volatile Statistics lastStatistics = new Statistics(0);
    private static volatile Process process;

    /**
     * Sets the callback that receives each progress report; null removes it.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /**
     * Resets the last received statistics.
     */
    public static void resetStatistics() {
        lastStatistics = new Statistics(0);
    }

    /**
     * Runs ffmpeg with the arguments as given, reading no input, and returns its exit code.
     */
    static int nativeExecute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Progress lines end in '\r', which readLine also takes as a line end.
            while ((line = reader.readLine()) != null) {
                FFmpeg.appendCommandOutput(line + "\n");
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    // e.g. 00:01:02.50 is 62500 ms
                    lastStatistics = new Statistics((Integer.parseInt(time.group(1)) * 3600
                            + Integer.parseInt(time.group(2)) * 60) * 1000
                            + (int) Math.round(Double.parseDouble(time.group(3)) * 1000));
                    StatisticsCallback callback = statisticsCallback;
                    if (callback != null) {
                        callback.apply(lastStatistics);
                    }
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            FFmpeg.appendCommandOutput(e + "\n");
            return 1;
        } finally {
            process = null;
        }
    }

    /**
     * Stops the running ffmpeg, if any; its execution then returns a non-zero code.
     */
    static void nativeCancel() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    /**
     * The version from the first line of "ffmpeg -version", e.g. "5.1.6-0+deb12u1".
     */
    static String getNativeVersion() {
        try {
            Process versionProcess = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            String firstLine = new BufferedReader(
                    new InputStreamReader(versionProcess.getInputStream())).readLine();
            versionProcess.waitFor();
            return firstLine.split(" ")[2];
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
