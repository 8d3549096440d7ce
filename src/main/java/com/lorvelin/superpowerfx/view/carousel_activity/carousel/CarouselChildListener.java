package com.lorvelin.superpowerfx.view.carousel_activity.carousel;

import android.view.View;

/**
 * Shrinks an item the farther it is from the centre: full size there, 60% at the edges.
 */
public class CarouselChildListener {
    public void onChildMoved(View child, float offset) {
        float scale = 1f - 0.4f * Math.min(1f, Math.abs(offset));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
