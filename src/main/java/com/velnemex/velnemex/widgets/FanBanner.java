/*
 * Draws a banner made of two filled shapes: a primary trapezoid with one slanted side, and a
 * narrow secondary stripe parallel to that slant. The flipped attribute mirrors both shapes.
 * update rebuilds both paths from the cached width and height; onSizeChanged and setColors call
 * it, and dispatchDraw fills the paths.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velnemex.velnemex.R;

public class FanBanner extends View {
    public static final int DEFAULT_PRIMARY_COLOR = 0xFFCCCCCC;
    public static final int DEFAULT_SECONDARY_COLOR = 0xFFE6E6E6;

    private Paint primaryPaint;
    private Path primaryPath;
    private Paint secondaryPaint;
    private Path secondaryPath;
    private int width;
    private int height;
    private boolean flipped = false;

    public FanBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public FanBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public FanBanner(Context context) {
        super(context);

        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.fan_banner);
            // Index 0 of the fan_banner styleable; false when the attribute is absent.
            flipped = array.getBoolean(0, false);
            array.recycle();
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        primaryPaint.setColor(DEFAULT_PRIMARY_COLOR);

        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setColor(DEFAULT_SECONDARY_COLOR);
    }

    public void setColors(int primaryColor, int secondaryColor) {
        primaryPaint.setColor(primaryColor);
        secondaryPaint.setColor(secondaryColor);

        update();
        // postInvalidate lets setColors be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == oldw && h == oldh) {
            return;
        }

        width = getWidth();
        height = getHeight();

        update();
    }

    private void update() {
        // The slant spans half the width. A 200x50 banner gives diagWidth = 100, and that size is
        // used in the examples below.
        int diagWidth = (int)(width * 0.5f);

        primaryPath = new Path();

        if (flipped) {
            // Flipped primary: (199,0), (199,49), (0,49), (99,0). The trailing moveTo opens an
            // empty contour, and filling closes the quad back to its start.
            primaryPath.moveTo(width - 1, 0);
            primaryPath.lineTo(width - 1, height - 1);
            primaryPath.lineTo(0, height - 1);
            primaryPath.lineTo(width - 1 - diagWidth, 0);
            primaryPath.moveTo(width - 1, 0);
        } else {
            // With no moveTo the path starts at (0,0), giving (0,0), (99,0), (199,49), (0,49), so
            // the slant runs from top middle to bottom right.
            primaryPath.lineTo(diagWidth - 1, 0);
            primaryPath.lineTo(width - 1, height - 1);
            primaryPath.lineTo(0, height - 1);
            primaryPath.lineTo(0, 0);
        }

        // The stripe is 20% of the slant width (20 pixels in the example), and skewAdj (10) shifts
        // it off the slant.
        int stripeWidth = (int)(diagWidth * 0.2f);
        int skewAdj = (int)(stripeWidth * 0.5f);
        secondaryPath = new Path();

        if (flipped) {
            // Flipped stripe: (109,0), (129,0), (30,49), (10,49).
            secondaryPath.moveTo((diagWidth - 1) + skewAdj, 0);
            secondaryPath.lineTo((diagWidth - 1) + skewAdj + stripeWidth, 0);
            secondaryPath.lineTo(stripeWidth + skewAdj, height - 1);
            secondaryPath.lineTo(skewAdj, height - 1);
            secondaryPath.lineTo((diagWidth - 1) + skewAdj, 0);
        } else {
            // Unflipped stripe: (69,0), (89,0), (189,49), (169,49), which sits 10 pixels left of
            // the slant.
            secondaryPath.moveTo((diagWidth - 1 - stripeWidth) - skewAdj, 0);
            secondaryPath.lineTo(((diagWidth - 1) - skewAdj), 0);
            secondaryPath.lineTo(width - 1 - skewAdj, height - 1);
            secondaryPath.lineTo((width - 1 - stripeWidth) - skewAdj, height - 1);
            secondaryPath.lineTo((diagWidth - 1 - stripeWidth) - skewAdj, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The paths are null until the first update. A plain View's draw calls dispatchDraw after
        // onDraw, and the stripe is filled after the primary so it lies on top.
        if (primaryPath != null && primaryPath != null)
            canvas.drawPath(primaryPath, primaryPaint);

        if (secondaryPath != null && secondaryPath != null)
            canvas.drawPath(secondaryPath, secondaryPaint);
    }
}
