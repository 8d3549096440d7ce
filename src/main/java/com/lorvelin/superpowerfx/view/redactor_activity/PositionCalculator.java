package com.lorvelin.superpowerfx.view.redactor_activity;

import android.view.View;

import com.lorvelin.superpowerfx.request.EffectVisual;

/**
 * Works out the range of the preview's X and Y (the view's getX/getY, scaled about its center) for
 * its current scale. The scaled preview's center stays inside the view; a lock flag keeps the
 * preview's edge on that side at or beyond the view's edge, moved by origin (640x360 reference
 * units, scaled like EffectPreviewContainer does).
 */
public class PositionCalculator
{

  private final EffectVisual effect;
  private final View view;
  private final int width;
  private final int height;
  float minX;
  float maxX;
  float minY;
  float maxY;

  public PositionCalculator(EffectVisual effect, View view, int width, int height)
  {
    this.effect = effect;
    this.view = view;
    this.width = width;
    this.height = height;
  }

  public int getViewWidth()
  {
    return width;
  }

  public int getViewHeight()
  {
    return height;
  }

  public void calculate()
  {
    float halfWidth = view.getLayoutParams().width / 2f;
    float halfHeight = view.getLayoutParams().height / 2f;
    float halfScaledWidth = halfWidth * view.getScaleX();
    float halfScaledHeight = halfHeight * view.getScaleY();
    float coefficient = Math.max(width / 640F, height / 360F);
    float originX = effect.origin == null ? 0 : effect.origin.x * coefficient;
    float originY = effect.origin == null ? 0 : effect.origin.y * coefficient;
    minX = -halfWidth;
    maxX = width - halfWidth;
    minY = -halfHeight;
    maxY = height - halfHeight;
    if (effect.left)
    {
      maxX = Math.min(maxX, originX + halfScaledWidth - halfWidth);
    }
    if (effect.right)
    {
      minX = Math.max(minX, width + originX - halfScaledWidth - halfWidth);
    }
    if (effect.up)
    {
      maxY = Math.min(maxY, originY + halfScaledHeight - halfHeight);
    }
    if (effect.down)
    {
      minY = Math.max(minY, height + originY - halfScaledHeight - halfHeight);
    }
  }
}
