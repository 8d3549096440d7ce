/*
 * Builds and reads activity intents. newIntent creates an Intent for a target activity, and each
 * put/get pair stores a Parcelable under a fixed extra key (effect, part, buildup,
 * processingParams, buildupProcessingParams), so readers must use the same key as the writer.
 * buildup is written here but never read back in this class.
 */
package com.lorvelin.superpowerfx.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvelin.superpowerfx.export.source.OverlayClip;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.request.EffectVisual;

public class IntentHelper {

    /**
     * Every intent built here first calls blockMusicPause on the SoundManager instance.
     */
    public static Intent newIntent(Context context, Class<?> activityClass) {
        SoundManager.getInstance().blockMusicPause();
        return new Intent(context, activityClass);
    }

    public static Intent putEffect(Intent intent, Effect effect) {
        intent.putExtra("effect", effect);
        return intent;
    }

    /**
     * savedInstanceState must not be null, since containsKey is called on it; without an effect
     * key, the intent is returned unchanged.
     */
    public static Intent withEffect(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("effect")) {
            Effect effect = savedInstanceState.getParcelable("effect");
            return putEffect(intent, effect);
        }
        return intent;
    }

    public static Intent putBuildup(Intent intent, EffectVisual buildup) {
        intent.putExtra("buildup", buildup);
        return intent;
    }

    /**
     * The intent must carry extras, because getExtras() returns null when it has none; a missing
     * part key yields null.
     */
    public static EffectBase getPart(Intent intent) {
        return intent.getExtras().getParcelable("part");
    }

    public static Effect getEffect(Intent intent) {
        return intent.getExtras().getParcelable("effect");
    }

    public static Intent putProcessingParams(Intent intent, OverlayClip overlayClip) {
        intent.putExtra("processingParams", overlayClip);
        return intent;
    }

    /**
     * The value is fetched untyped and cast, so anything other than an OverlayClip stored under
     * this key throws ClassCastException.
     */
    public static OverlayClip getProcessingParams(Intent intent) {
        return (OverlayClip) intent.getExtras().get("processingParams");
    }

    public static Intent putBuildupParams(Intent intent, OverlayClip overlayClip) {
        intent.putExtra("buildupProcessingParams", overlayClip);
        return intent;
    }

    public static OverlayClip getBuildupParams(Intent intent) {
        return (OverlayClip) intent.getExtras().get("buildupProcessingParams");
    }

    public static Intent putPart(Intent intent, EffectBase part) {
        intent.putExtra("part", part);
        return intent;
    }

}
