package com.lorvelin.superpowerfx;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Robolectric's media player and metadata retriever know only what a run registers. This gives
 * every player a short clip and registers a file's real duration, measured with ffprobe.
 */
public final class HostMedia {
    private HostMedia() {
    }

    /** Lets MediaPlayer.create and setDataSource succeed for the app's sounds and videos. */
    public static void allowPlayback() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Registers the file's duration (ms) with MediaMetadataRetriever and returns it. */
    public static long registerDuration(File file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()).redirectErrorStream(true).start();
        String line;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
            line = out.readLine();
        }
        probe.waitFor();
        long ms = Math.round(Double.parseDouble(line.trim()) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return ms;
    }
}
