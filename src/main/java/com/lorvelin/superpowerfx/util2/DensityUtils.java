package com.lorvelin.superpowerfx.util2;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.kujo.superpower.R;

public class DensityUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A fullscreen (overlayFullscreen) overlay is square, so its side is the longer screen side
     * times the overlayScale fraction.
     */
    public static int getCloseOverlaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels);
        return (int) context.getResources().getFraction(R.fraction.overlayScale, side, 1);
    }
}
