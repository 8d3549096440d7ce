/*
 * Returns fixed scratch file names, one in the app's data directory and three under
 * config.sourceTag.
 */
package com.lorvelin.superpowerfx.export.paths.settings;

import android.content.Context;

import com.lorvelin.superpowerfx.request.EffectBase;

public class TempFilePaths {
    public static String tempPath(Context context){
        return context.getApplicationInfo().dataDir +  "/temp.mp4";
    }

    public static String firstPath(EffectBase config){
        // These names carry no code or sound, so every config with the same sourceTag gets the
        // same three files.
        return config.sourceTag + "/first_temp.mp4";
    }

    public static String secondPath(EffectBase config){
        return  config.sourceTag + "/second_temp.mp4";
    }

    public static String concatenatedPath(EffectBase config){
        return  config.sourceTag + "/concatenated_temp.mp4";
    }
}
