/*
 * Shows a draggable, scalable preview of one effect frame and converts where the user left it into
 * effect coordinates. setEffect loads the frame bitmap into the child ScaledImageView that
 * onFinishInflate creates. Every changed layout calls recalculate, which builds a
 * PositionCalculator from the effect and the parent size, sizes the preview from a 640x360
 * reference frame, rebases the effect's zoom range, attaches a new DragTouchListener and places
 * the view. After the next global layout the drag listener is applied to the preview.
 * getEffectScaleCoefficient and getRealEffectPosition read the result back from the drag listener
 * and from the preview's on-screen position.
 */
package com.lorvelin.superpowerfx.view.redactor_activity;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvelin.superpowerfx.paths.frames.FrameFilePaths;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util.LayoutUtils;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import timber.log.Timber;

import java.io.File;

public class EffectPreviewContainer extends RelativeLayout
{

  private ScaledImageView previewView;
  private PositionCalculator positionCalculator;
  private DragTouchListener dragListener;
  private EffectVisual effect;
  private float scale;
  /**
   * Runs once per registration: after the next global layout it posts applyTo, so the drag
   * listener sees the preview with its new size and position, and then it unregisters itself.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
  {
    @Override public void onGlobalLayout()
    {
      previewView.post(new Runnable()
      {
        @Override public void run()
        {
          dragListener.applyTo(previewView);
        }
      });
      getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  };

  public EffectPreviewContainer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  private void addPreviewView()
  {
    previewView = new ScaledImageView(getContext());
    previewView.setScaleType(ImageView.ScaleType.FIT_XY);
    addView(previewView);
  }

  private void attachDragListener()
  {
    // A new listener is made on every recalculate, so earlier touch state is dropped. maxZoom and
    // minZoom must already be rebased by recalculate when this runs.
    dragListener = new DragTouchListener(positionCalculator, scale);
    dragListener.touched = false;
    dragListener.maxScale = effect.maxZoom;
    dragListener.minScale = effect.minZoom;
    previewView.setOnTouchListener(dragListener);
  }

  private void registerLayoutListener()
  {
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Factor that makes the 640x360 frame cover the view, taking the larger of the two axis ratios.
   * Example: a 1600x720 view gives max(2.5, 2.0) = 2.5, so the preview becomes 1600x900.
   */
  private float getDisplayCoefficient()
  {
    return Math.max(
        positionCalculator.getViewWidth() / 640F,
        positionCalculator.getViewHeight() / 360F
    );
  }

  /**
   * Ratio of the larger to the smaller of the view's aspect ratio and 16:9, so it is never below 1
   * and is exactly 1 for a 16:9 view. Example: 1600x720 has an aspect of 2.22, which gives 2.22 /
   * 1.78 = 1.25.
   */
  private float getDisplayCoefficientRate()
  {
    float viewAspectRatio = (float) positionCalculator.getViewWidth() / positionCalculator.getViewHeight();
    return Math.max(viewAspectRatio, 16F / 9F) / Math.min(viewAspectRatio, 16F / 9F);
  }

  private float getFrameCoefficient()
  {
    // Fixed multiplier applied to the drag listener's scale when the scale is reported to the
    // caller.
    return 2f;
  }

  // Scales the 640x360 reference frame to the view size
  private void resizePreview()
  {
    int width = (int) (640 * getDisplayCoefficient());
    int height = (int) (360 * getDisplayCoefficient());

    previewView.getLayoutParams().height = height;
    previewView.getLayoutParams().width = width;
    previewView.requestLayout();
    previewView.setScaleX(scale);
    previewView.setScaleY(scale);
  }
  /**
   * Needs resizePreview to have run first, since the non-centered branch reads the layout-param
   * width and height it set, and the centered branch reads the scaled size that depends on its
   * scale.
   */
  private void layoutPreview()
  {
    int x;
    int y;
    int width = positionCalculator.getViewWidth();
    int height = positionCalculator.getViewHeight();
    // Center types ignore all other types
    if (effect.isNeutral() || "Oreo dunk".equals(effect.sound) || "Center".equals(effect.position))
    {
      // Centered effects divide the scaled size by the display coefficient before centering.
      Point position = LayoutUtils.centerPoint(
          width, height,
          (int) (previewView.getScaledWidth() / getDisplayCoefficientRate()),
          (int) (previewView.getScaledHeight() / getDisplayCoefficientRate())
      );
      x = position.x;
      y = position.y;
    } else
    {
      // Each axis uses either an edge offset reduced by both coefficients or plain centering, and
      // origin then shifts the result in reference units multiplied by the display coefficient.
      if (effect.left)
      {
        x = (int) (((float) width - previewView.getLayoutParams().width) / getDisplayCoefficient() / getDisplayCoefficientRate());
      } else
      {
        x = (width - previewView.getLayoutParams().width) / 2;
      }
      if (effect.origin != null)
      {
        x += effect.origin.x * getDisplayCoefficient();
      }
      if (effect.up)
      {
        y = (int) (((float) height - previewView.getLayoutParams().height) / getDisplayCoefficient() / getDisplayCoefficientRate());
      } else
      {
        y = (height - previewView.getLayoutParams().height) / 2;
      }
      if (effect.origin != null)
      {
        y += effect.origin.y * getDisplayCoefficient();
      }
    }
    previewView.setX(x);
    previewView.setY(y);
    // Registered after every layout, so the drag listener is reapplied once the new position has
    // been laid out.
    registerLayoutListener();
  }

  /**
   * Requires setEffect to have run, since it reads and changes effect. Order matters: scale and
   * the rebased zoom limits must exist before resizePreview and attachDragListener, and
   * layoutPreview reads the sizes that resizePreview set.
   */
  public void recalculate()
  {
    Timber.d("Creating new position calculator for %s x %s view", getWidth(), getHeight());
    positionCalculator = new PositionCalculator(effect, previewView, getWidth(), getHeight());
    scale = getDisplayCoefficientRate();
    // Keep the scale range, moving its lower bound to the new scale
    float scaleRange = effect.maxZoom - effect.minZoom;
    // Example: maxZoom 3 and minZoom 1 with a new scale of 1.11 become 3.11 and 1.11. This changes
    // the shared effect object.
    effect.minZoom = scale;
    effect.maxZoom = scale + scaleRange;
    resizePreview();

    positionCalculator.calculate();
    attachDragListener();
    layoutPreview();
  }

  /**
   * Delegates to the drag listener made by the last recalculate, so at least one recalculate must
   * come first.
   */
  public boolean isReadyToConfirm()
  {
    return dragListener.canConfirm();
  }

  public float getEffectScaleCoefficient()
  {
    return dragListener.currentScale * getFrameCoefficient();
  }

  /**
   * Maps the preview's parent-relative top-left into a 1280x720 frame. Example: in a 640x360 view
   * both rates are 0.5, so a preview at (100, 50) reports (200, 100). Compensation is added in
   * reference units multiplied by the display coefficient, and the compound assignment truncates
   * the sum to int.
   */
  public Point getRealEffectPosition()
  {
    Point result = new Point();
    float yRate = positionCalculator.getViewHeight() / 720f;
    float xRate = positionCalculator.getViewWidth() / 1280f;
    result.x = Math.round(previewView.getScaledX() / xRate);
    result.y = Math.round(previewView.getScaledY() / yRate);
    if (effect.compensation != null)
    {
      result.x += effect.compensation.x * getDisplayCoefficient() / xRate;
      result.y += effect.compensation.y * getDisplayCoefficient()/ yRate;
    }
    return result;
  }

  /**
   * Must run after onFinishInflate, since it writes into the preview view. Loads the frame at
   * index effect.count and returns this for chaining.
   */
  public EffectPreviewContainer setEffect(EffectVisual effect)
  {
    Timber.d("[TOUCH] scale is %s", effect.midZoom);
    this.effect = effect;
    // This starting scale is replaced by the display coefficient on the next recalculate.
    this.scale = effect.midZoom;
    previewView.setImageBitmap(EffectFiles.loadBitmap(new File(FrameFilePaths.framePath(
        this.effect,
        this.effect.count
    ))));
    return this;
  }

  /**
   * Creates the single preview child once the inflated children exist; splitting lets different
   * pointers be delivered to different children.
   */
  @Override protected void onFinishInflate()
  {
    super.onFinishInflate();
    addPreviewView();
    setMotionEventSplittingEnabled(true);
  }

  /**
   * Recalculates only when the bounds changed, which includes the first layout.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    if (changed)
    {
      recalculate();
    }
  }
}
