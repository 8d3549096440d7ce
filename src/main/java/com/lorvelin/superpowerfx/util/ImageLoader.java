/*
 * Resolves an effect's iconName to a drawable resource id by name lookup in the app's package, and
 * asks Glide to preload that drawable. The loader is a lazily created singleton.
 */
package com.lorvelin.superpowerfx.util;

import android.content.Context;

import com.bumptech.glide.Glide;

import com.lorvelin.superpowerfx.request.Effect;

public class ImageLoader {

    private static ImageLoader instance;

    private ImageLoader() {

    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static int getDrawableId(Context context, Effect effect) {
        return context.getResources().getIdentifier(effect.iconName, "drawable", context.getPackageName());
    }


    /**
     * Overwrites effect.drawableId with the drawable id; getIdentifier returns 0 when no drawable
     * matches iconName.
     */
    public void loadImage(Effect effect, Context context) {
        effect.drawableId = getDrawableId(context, effect);
        // preload() loads into Glide's cache with no target view, so a later load of the same id
        // can be served from that cache.
        Glide.with(context).load(effect.drawableId).preload();
    }
}
