/*
 * Image view whose size and position accessors include its scale and translation, so
 * EffectPreviewContainer can center the preview and read back where the user dragged it; offset
 * calls are logged before they are applied.
 */
package com.lorvelin.superpowerfx.view.redactor_activity;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import timber.log.Timber;

public class ScaledImageView extends AppCompatImageView
{

  public ScaledImageView(Context context)
  {
    super(context);
  }

  /**
   * Uses the layout-param size rather than the measured size, so it reflects resizePreview's
   * values before the next layout pass. Example: a width of 1280 at scale 1.25 gives 1600.
   */
  public float getScaledHeight()
  {
    return getLayoutParams().height * getScaleY();
  }

  public float getScaledWidth()
  {
    return getLayoutParams().width * getScaleX();
  }
  public float getScaledX()
  {
    // The window location includes translation and scale; subtracting the parent's window
    // location makes it parent-relative.
    int[] location = new int[2];
    getLocationInWindow(location);
    int result = location[0];
    if (getParent() instanceof View)
    {
      ((View) getParent()).getLocationInWindow(location);
      result -= location[0];
    }
    return result;
  }
  /**
   * Vertical counterpart of getScaledX.
   */
  public float getScaledY()
  {
    int[] location = new int[2];
    getLocationInWindow(location);
    int result = location[1];
    if (getParent() instanceof View)
    {
      ((View) getParent()).getLocationInWindow(location);
      result -= location[1];
    }
    return result;
  }

  @Override public void offsetLeftAndRight(int offset)
  {
    Timber.d("Offset left %s", offset);
    super.offsetLeftAndRight(offset);
  }

  @Override public void offsetTopAndBottom(int offset)
  {
    Timber.d("Offset top %s", offset);
    super.offsetTopAndBottom(offset);
  }
}
