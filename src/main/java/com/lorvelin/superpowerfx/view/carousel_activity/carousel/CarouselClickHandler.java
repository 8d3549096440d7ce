/*
 * Hooks every item view of a RecyclerView as it is attached and forwards its taps, together with
 * the list and its layout manager, to one CarouselClickListener. Views that the list recycles are
 * hooked again on each attach.
 */
package com.lorvelin.superpowerfx.view.carousel_activity.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on any item of the list while the list is enabled.
 */
public class CarouselClickHandler {

    public static void attachClickListener(final CarouselClickListener listener, final RecyclerView recyclerView,
                                           final CarouselLayoutManager layoutManager) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each attach replaces the view's earlier listener, so a recycled view never holds
                // two.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked at tap time, so disabling the list blocks taps on items that are
                        // already attached.
                        if (recyclerView.isEnabled()) {
                            listener.onItemClick(recyclerView, layoutManager, v);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public interface CarouselClickListener {
        void onItemClick(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View view);
    }
}
