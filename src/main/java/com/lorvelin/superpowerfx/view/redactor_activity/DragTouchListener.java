package com.lorvelin.superpowerfx.view.redactor_activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger drags the preview; two fingers also scale it between minScale and maxScale. Pointer
 * positions are taken in the parent's coordinates, so moving or scaling the view does not feed
 * back into the gesture.
 */
public class DragTouchListener implements View.OnTouchListener
{

  public boolean touched;
  public float maxScale;
  public float minScale;
  public float currentScale;
  private final PositionCalculator calculator;
  private float lastX;
  private float lastY;
  private float lastSpan;

  public DragTouchListener(PositionCalculator calculator, float scale)
  {
    this.calculator = calculator;
    this.currentScale = scale;
  }

  @Override public boolean onTouch(View v, MotionEvent event)
  {
    MotionEvent parentEvent = MotionEvent.obtain(event);
    parentEvent.transform(v.getMatrix());
    parentEvent.offsetLocation(v.getLeft(), v.getTop());
    int count = parentEvent.getPointerCount();
    int action = parentEvent.getActionMasked();
    // A lifted pointer is still in the event; it is left out of the new focus and span.
    int lifted = action == MotionEvent.ACTION_POINTER_UP ? parentEvent.getActionIndex() : -1;
    float x = 0;
    float y = 0;
    int used = 0;
    float[] first = new float[4];
    for (int i = 0; i < count; i++)
    {
      if (i == lifted)
      {
        continue;
      }
      x += parentEvent.getX(i);
      y += parentEvent.getY(i);
      if (used < 2)
      {
        first[used * 2] = parentEvent.getX(i);
        first[used * 2 + 1] = parentEvent.getY(i);
      }
      used++;
    }
    parentEvent.recycle();
    x /= Math.max(used, 1);
    y /= Math.max(used, 1);
    float span = used < 2 ? 0 : (float) Math.hypot(first[0] - first[2], first[1] - first[3]);
    switch (action)
    {
      case MotionEvent.ACTION_MOVE:
        v.setX(v.getX() + x - lastX);
        v.setY(v.getY() + y - lastY);
        if (span > 0 && lastSpan > 0)
        {
          currentScale = Math.max(minScale, Math.min(maxScale, currentScale * span / lastSpan));
        }
        applyTo(v);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        touched = false;
        return true;
      default:
        touched = true;
    }
    lastX = x;
    lastY = y;
    lastSpan = span;
    return true;
  }

  public void applyTo(View view)
  {
    view.setScaleX(currentScale);
    view.setScaleY(currentScale);
    calculator.calculate();
    view.setX(Math.max(calculator.minX, Math.min(calculator.maxX, view.getX())));
    view.setY(Math.max(calculator.minY, Math.min(calculator.maxY, view.getY())));
  }

  public boolean canConfirm()
  {
    return !touched;
  }
}
