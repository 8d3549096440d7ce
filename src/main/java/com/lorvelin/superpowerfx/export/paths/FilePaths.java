/*
 * Builds file paths for the export steps from an EffectBase config or an Android Context.
 * Config-based paths are plain string concatenations under config.sourceTag, mostly keyed by
 * config.code, while Context-based paths sit directly in the app's files directory under fixed
 * names.
 */
package com.lorvelin.superpowerfx.export.paths;

import android.content.Context;

import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;

public class FilePaths {
    public static String framesPath(EffectBase config) {
        // Effect and buildup configs both use effectFrames_. Only a config that is neither uses
        // targetFrames_.
        if (config.isEffectPart()) {
            // With sourceTag "dir" and code "7", this gives dir/effectFrames_7.
            return config.sourceTag + "/effectFrames_" + config.code;
        } else if (!config.isBuildup()) {
            return config.sourceTag + "/targetFrames_" + config.code;
        }
        return config.sourceTag + "/effectFrames_" + config.code;
    }

    public static String targetFramesPath(EffectBase config) {
        // Ignores config.code, so every config with the same sourceTag gets the same
        // dir/targetFrames_A folder.
        return config.sourceTag + "/targetFrames_A";
    }

    public static String videoPath(EffectBase config) {
        return config.sourceTag + "/" + config.code + ".mp4";
    }

    public static String audioPath(EffectBase config) {
        return config.sourceTag + "/" + config.code + ".mp3";
    }

    public static String targetImagePath(EffectBase config) {
        return config.sourceTag + "/target_" + config.code + ".png";
    }

    public static String overlayLeftPath(EffectBase config) { return config.sourceTag + "/overlay_" + config.code + "_left.png"; }

    public static String overlayRightPath(EffectBase config) { return config.sourceTag + "/overlay_" + config.code + "_right.png"; }

    public static String overlayPath(EffectBase config) { return config.sourceTag + "/overlay_" + config.code + ".png"; }

    public static String watermarkPath(Context context) {
        // Fixed name in getFilesDir, shared by all configs; the same holds for the two audio paths
        // below.
        return context.getFilesDir().getAbsolutePath() + "/watermark.png";
    }

    public static String effectAudioPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/effect_bg.mp3";
    }

    public static String mergedAudioPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/merged_effect_bg.mp3";
    }

    public static String resultPath(Context context, Effect effect) {
        // Uses effect.name as the file name as it stands, with no extension added.
        return context.getFilesDir().getAbsolutePath() + "/" + effect.name;
    }
}
