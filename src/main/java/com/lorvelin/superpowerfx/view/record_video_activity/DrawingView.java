/*
 * Transparent overlay that draws a single light grey outline, 2 pixels wide, while highlighted;
 * CameraPreview sets the highlight on a touch and clears it shortly after.
 */
package com.lorvelin.superpowerfx.view.record_video_activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {
    private boolean highlighted = false;
    private Rect highlightRect;
    private Paint paint = new Paint();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xEED7D7D7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        highlighted = false;
    }

    public void setHighlight(boolean highlighted, Rect rect) {
        this.highlighted = highlighted;
        this.highlightRect = rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // highlightRect must be non-null while highlighted; setHighlight always sets both
        // together.
        if (highlighted) canvas.drawRect(highlightRect.left, highlightRect.top, highlightRect.right, highlightRect.bottom, paint);
    }
}
