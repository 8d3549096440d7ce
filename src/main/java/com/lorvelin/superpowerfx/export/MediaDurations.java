/*
 * Reads a media file's length in milliseconds through MediaMetadataRetriever, and returns 0
 * whenever opening, reading or parsing fails.
 */
package com.lorvelin.superpowerfx.export;

import android.media.MediaMetadataRetriever;

public class MediaDurations {

    public static long getMediaDuration(String path) {
        long time = 0;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);

            String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // A missing duration comes back as null, which parseLong rejects, so the catch leaves
            // time at 0.
            time = Long.parseLong(timeString);

        } catch (Exception e) {
            timber.log.Timber.e(e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }

        return time;
    }
}
