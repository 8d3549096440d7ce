/*
 * Seek bar whose user input comes only from drag gestures. A touch listener consumes every event,
 * reports down and up to the client listener as start and stop tracking, and feeds a
 * GestureDetector. Its onScroll moves the progress by the horizontal drag, scaled by bar width,
 * max and factor. The client listener is stored apart from the framework one, which is a
 * ProgressForwarder passing on only programmatic changes; the sliding flag keeps a gesture's own
 * setProgress from being reported twice. seekBarListener is used without a null check, so it must
 * be set before touches arrive.
 */
package com.lorvelin.superpowerfx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SlideSeekBar extends AppCompatSeekBar {

    private class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * distanceX is the previous x minus the current x, so a drag to the right is negative and
         * raises progress. Example: width 500, max 100, factor 1, dragging 50 px right gives
         * 50/500*100 = +10; factor 0.5 gives +5. The cast truncates, so a move worth less than one
         * step gives no change.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Horizontal drag distance relative to the bar width, scaled by the factor
            int newProgress = getProgress() + (int) (((-distanceX / (getRight() - getLeft())) * getMax()) * factor);
            if (newProgress == getProgress()) {
                return true;
            }
            sliding = true;
            setProgress(newProgress);
            sliding = false;
            // Reports the progress after setProgress has clamped it to the bar's range, with
            // fromUser true.
            seekBarListener.onProgressChanged(SlideSeekBar.this, getProgress(), true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Consumes taps without changing progress, so a tap does not jump the thumb.
            return true;
        }
    }

    // Forwards only programmatic progress changes; user changes come from the gesture listener.
    class ProgressForwarder implements OnSeekBarChangeListener {
        ProgressForwarder() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set from code arrives with fromUser false and is passed on. A gesture's
            // setProgress is dropped here while sliding is set, because onScroll reports it
            // itself.
            if (!fromUser && !sliding) {
                seekBarListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    GestureDetector gestureDetector;
    /**
     * Multiplies the drag. At 1.0, dragging across the full bar width spans the whole range.
     */
    private float factor = 1.0f;
    // Set while the gesture moves the bar, so the forwarder leaves that change to the gesture.
    private boolean sliding = false;
    private OnSeekBarChangeListener seekBarListener;

    public SlideSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandling();
    }

    public void initTouchHandling() {
        this.gestureDetector = new GestureDetector(getContext(), new SlideGestureListener());
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    seekBarListener.onStartTrackingTouch(SlideSeekBar.this);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekBarListener.onStopTrackingTouch(SlideSeekBar.this);
                }
                gestureDetector.onTouchEvent(event);
                // Returning true consumes every event, so the seek bar's built-in touch dragging
                // never runs.
                return true;
            }
        });
    }

    public float getFactor() {
        return this.factor;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener seekbarListener) {
        this.seekBarListener = seekbarListener;
        // The client listener is never given to super directly. Super always gets a new forwarder
        // that filters for it.
        super.setOnSeekBarChangeListener(new ProgressForwarder());
    }
}
