/*
 * Picks per-phase intermediate video names under config.sourceTag from the config's effect and
 * buildup flags.
 */
package com.lorvelin.superpowerfx.export.paths.settings;

import com.lorvelin.superpowerfx.request.EffectBase;

public class VideoFilePaths {
    public static String mirroredPath(EffectBase config){
        if (config.isEffectPart()) {
            return config.sourceTag + "/_mirrored_effect.mp4";
        } else {
            // There is no buildup case here, so buildup configs share _mirrored_target.mp4 with
            // target configs, unlike in phaseVideoPath.
            return config.sourceTag + "/_mirrored_target.mp4";
        }
    }

    public static String phaseVideoPath(EffectBase config){
        if (config.isEffectPart()) {
            return config.sourceTag + "/_effect.mp4";
        } else if (config.isBuildup()) {
            return config.sourceTag + "/_buildup.mp4";
        } else {
            return config.sourceTag + "/_target.mp4";
        }
    }
}
