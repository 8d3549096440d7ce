/*
 * Darkens a view while it is pressed. On ACTION_DOWN a color filter from R.color.darkenButton is
 * applied with SRC_ATOP, and on ACTION_UP or ACTION_CANCEL the filter is cleared and the view
 * redrawn. Image views get the filter on their image; other views get it on their background
 * drawable, which must exist because it is used unchecked.
 */
package com.lorvelin.superpowerfx.util2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.kujo.superpower.R;

public class TouchDarkenListener implements View.OnTouchListener {
    private final Context context;

    public TouchDarkenListener(Context context) {
        this.context = context;
    }

    /**
     * Optional fixed target. When set, it is darkened instead of whichever view was touched; it
     * stays null with the context-only constructor.
     */
    private View v;

    public TouchDarkenListener(View v, Context context) {
        this.v = v;
        this.context = context;
    }

    private void darkenImage(MotionEvent event, ImageView v) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setColorFilter(ContextCompat.getColor(context, R.color.darkenButton), PorterDuff.Mode.SRC_ATOP);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.clearColorFilter();
            v.invalidate();
        }
    }

    private void darkenBackground(MotionEvent event, View v) {
        Drawable drawable = v.getBackground();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.darkenButton), PorterDuff.Mode.SRC_ATOP);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            drawable.clearColorFilter();
            v.invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.v != null) v = this.v;
        if (v instanceof ImageView) {
            darkenImage(event, (ImageView) v);
        } else {
            darkenBackground(event, v);
        }
        // Returning false leaves the event unconsumed, so the view's own click and touch handling
        // still runs.
        return false;
    }
}
