package com.lorvelin.superpowerfx.paths.frames;

import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.request.EffectBase;

public class FrameFilePaths {
    public static String framePath(EffectBase config, int index) {
        // Effect and buildup frames are named frame_N.png, so index 3 gives frame_3.png. Target
        // configs use frame_target_N.png.
        if (config.isEffectPart() || config.isBuildup()) {
            return FilePaths.framesPath(config) + "/frame_" + index + ".png";
        }
        return FilePaths.framesPath(config) + "/frame_target_" + index + ".png";
    }
}
