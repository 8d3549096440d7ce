package com.lorvelin.superpowerfx.view.carousel_activity.carousel;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * When a scroll stops, the item nearest the centre is scrolled into the centre.
 */
public class CarouselScrollListener extends RecyclerView.OnScrollListener {

    /**
     * The carousel screen passes itself; settling needs only the list.
     */
    public CarouselScrollListener(Activity activity) {
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || recyclerView.getChildCount() == 0) return;
        int center = recyclerView.getWidth() / 2;
        int dx = 0;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int offset = (child.getLeft() + child.getRight()) / 2 - center;
            if (i == 0 || Math.abs(offset) < Math.abs(dx)) dx = offset;
        }
        // An end item that cannot reach the centre stays where it is.
        if (dx != 0 && recyclerView.canScrollHorizontally(dx)) {
            recyclerView.smoothScrollBy(dx, 0);
        }
    }
}
