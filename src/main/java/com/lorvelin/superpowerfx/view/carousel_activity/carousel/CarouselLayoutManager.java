package com.lorvelin.superpowerfx.view.carousel_activity.carousel;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list that tells its child listener, after each layout and scroll, how far each
 * item sits from the centre.
 */
public class CarouselLayoutManager extends LinearLayoutManager {
    private CarouselChildListener childListener;

    public CarouselLayoutManager(Context context, int orientation, boolean reverse) {
        super(context, orientation, reverse);
    }

    public void setChildListener(CarouselChildListener childListener) {
        this.childListener = childListener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        updateChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        updateChildren();
        return scrolled;
    }

    private void updateChildren() {
        if (childListener == null || getWidth() == 0) return;
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
            // 0 in the centre, 1 at either edge of the list.
            childListener.onChildMoved(child, (childCenter - center) / center);
        }
    }
}
