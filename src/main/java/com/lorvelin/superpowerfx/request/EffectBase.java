/*
 * EffectBase holds the fields shared by every effect part: identifying strings, timing and camera
 * flags, a slot and priority, and optional links to another part. The code string sorts a part
 * into buildup, effect-part or other, and getDuration turns the timed flag plus FrameTimer into a
 * length in milliseconds.
 */
package com.lorvelin.superpowerfx.request;

import android.os.Parcelable;

import com.lorvelin.superpowerfx.export.timing.FrameTimer;

public abstract class EffectBase implements Parcelable {

    public String code;
    public String effectName;
    public String title;
    public String subtitle;
    public String position;
    public String sound;
    public String key;

    public String sourceTag;

    public boolean frontCamera = false;
    public boolean timed = false;
    public String tag = "";
    public int priority = 0;
    public int slot;

    public EffectBase linkedEffect;
    public EffectVisualPart linkedPart;

    public boolean useTeleportCustomInstruction = false;
    public boolean telekinesis = false;

    /**
     * Untimed parts report 0. Timed ones get FrameTimer.toMillis(this) with a floor of 2000 ms, so
     * 1500 gives 2000 and 3500 gives 3500.
     */
    public int getDuration() {
        if (!timed) {
            return 0;
        }
        if (FrameTimer.toMillis(this) > 2000) {
            return FrameTimer.toMillis(this);
        } else {
            return 2000;
        }
    }

    public boolean isBuildup() {
        // Switching on a null code throws NullPointerException, and the same holds for
        // isEffectPart and isOther.
        switch (code) {
            case "Buildup_A":
            case "Buildup_B":
                return true;
            default:
                return false;
        }
    }

    // Only the plain "A" and "B" codes count; "target_A" and "target_B" do not.
    public boolean isEffectPart() {
        switch (code) {
            case "A":
            case "B":
                return true;
            default:
                return false;
        }
    }

    public boolean isOther() {
        return !isBuildup() && !isEffectPart();
    }
}
