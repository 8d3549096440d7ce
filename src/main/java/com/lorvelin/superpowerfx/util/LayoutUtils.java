package com.lorvelin.superpowerfx.util;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.util2.DensityUtils;
import com.kujo.superpower.R;

public class LayoutUtils {

    /**
     * Top-left corner that centers a box, using integer division; e.g. a 101-wide container and a
     * 50-wide box give 50 - 25 = 25.
     */
    public static Point centerPoint(int containerWidth, int containerHeight, int widthToCenter, int heightToCenter) {
        int x = containerWidth / 2 - widthToCenter / 2;
        int y = containerHeight / 2 - heightToCenter / 2;
        return new Point(x, y);
    }

    /**
     * Scales the container center before subtracting half the box; e.g. width 200, scale 1.5 and
     * box 40 give 100 * 1.5 - 20 = 130.
     */
    private static Point scaledCenterPoint(int containerWidth, int containerHeight, float scaleX, float scaleY, int widthToCenter, int heightToCenter) {
        int x = (int) ((containerWidth / 2) * (scaleX)- widthToCenter / 2);
        int y = (int) ((containerHeight / 2) *scaleY - heightToCenter / 2);
        return new Point(x, y);
    }

    public static Point getOverlayPosition(View parent, EffectVisual part, int overlayWidth, int overlayHeight) {
        // positionCoefficientX scales x and positionCoefficientY scales y.
        return scaledCenterPoint(parent.getWidth(), parent.getHeight(), part.positionCoefficientX, part.positionCoefficientY, overlayWidth, overlayHeight);
    }

    // mirrors the point's x across the container's vertical center line
    public static Point mirrorPointX(View container, Point point, int boxWidth) {
        // Both branches shift the result left by boxWidth; e.g. width 100, x 30 and boxWidth 10
        // give 50 + 20 - 10 = 60.
        int x;
        if (point.x - container.getWidth() / 2 < 0) {
            x = container.getWidth() / 2 + (((point.x - container.getWidth() / 2) * -1) - boxWidth);
        } else {
            x = container.getWidth() / 2 - ((point.x - container.getWidth() / 2) + boxWidth);
        }
        return new Point(x, point.y);
    }

    /**
     * Fullscreen overlays use a fixed size. Otherwise the size is 130dp in pixels times
     * overlaySizeCoefficient times the overlayScale fraction; e.g. a coefficient of 0.5 with a
     * fraction of 1 gives 65dp.
     */
    public static int getOverlaySize(Context context, EffectVisual part) {
        if (part.overlayFullscreen) {
            return DensityUtils.getCloseOverlaySize(context);
        }
        float scale = context.getResources().getFraction(R.fraction.overlayScale, 1 ,1);
        return (int) (DensityUtils.dpToPx(130) * part.overlaySizeCoefficient * scale);
    }
}
