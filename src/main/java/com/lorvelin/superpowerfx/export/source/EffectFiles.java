/*
 * Gathers the paths one effect export needs: the source video, the frame image folder, the audio
 * track and a temporary result path. create fills every field at once from the request, the
 * context and the video path. The getters then supply these paths to the ffmpeg commands.
 */
package com.lorvelin.superpowerfx.export.source;

import android.content.Context;

import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.request.EffectBase;

public class EffectFiles {

    private String intermediatePath;
    private String effectType;
    private String audioPath;
    private String inputPath;
    private String frameDirectory;
    private String workDirectory;

    private EffectFiles() {
    }

    /**
     * Replaces every occurrence of "effect" in the result path with "intermediate". create must
     * set the path first, because a null path throws here.
     */
    public void useIntermediate() {
        intermediatePath = intermediatePath.replace("effect", "intermediate");
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getFrameDirectory() {
        return frameDirectory;
    }

    public String getIntermediatePath() {
        return intermediatePath;
    }

    public String getInputPath() {
        return inputPath;
    }

    public static EffectFiles create(Context context, EffectBase request, String videoPath) {
        EffectFiles files = new EffectFiles();
        // Frames come from the target folder only when the tag contains "heal" and isOther()
        // holds. A null tag takes the ordinary frame folder.
        if (request.sourceTag != null &&
                request.sourceTag.contains("heal") &&
                request.isOther()) {
            files.frameDirectory = FilePaths.targetFramesPath(request);
        } else {
            files.frameDirectory = FilePaths.framesPath(request);
        }
        files.intermediatePath = ResultFilePaths.tempResultPath(request);
        files.audioPath = FilePaths.audioPath(request);
        files.effectType = request.sourceTag;
        files.inputPath = videoPath;
        files.workDirectory = FilePaths.effectAudioPath(context);
        return files;
    }
}
