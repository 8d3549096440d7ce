package com.lorvelin.superpowerfx.util2;

import android.content.Context;

import com.lorvelin.superpowerfx.media.assets.EffectFiles;

public class StorageChecker {
    /**
     * Room asked for before a download: the package zip and its unpacked files.
     */
    private static final long requiredBytes = 50L * 1024 * 1024;

    public static boolean hasFreeSpace(Context context) {
        return EffectFiles.getAvailableStorageBytes() > requiredBytes;
    }
}
