/*
 * Names the temporary and finished video files for a config under config.sourceTag, plus one fixed
 * app video in the files directory.
 */
package com.lorvelin.superpowerfx.export.paths.settings;

import android.content.Context;

import com.lorvelin.superpowerfx.request.EffectBase;

public class ResultFilePaths {
    public static String tempResultPath(EffectBase config){
            // isEffectPart is tested first, so a config that is also a buildup still gets
            // temp_effect_result.mp4.
            if (config.isEffectPart()) {
                return config.sourceTag + "/temp_effect_result.mp4";
            } else if (config.isBuildup()) {
                return config.sourceTag + "/temp_buildup_result.mp4";
            } else {
                return config.sourceTag + "/temp_target_result.mp4";
            }
        }

    public static String resultNoAudioPath(EffectBase config){
        // Keyed by config.sound rather than code; finalVideoPath below does the same and keeps a
        // space in the file name.
        return config.sourceTag + "/" +  config.sound + "_result_without_audio_bg.mp4";
    }

    public static String appVideoPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/SuperPowerFX.mp4";
    }

    public static String finalVideoPath(EffectBase config){
        return config.sourceTag + "/SuperPowerFx " + config.sound + ".mp4";
    }
}
