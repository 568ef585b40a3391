/*
 * Draws a rule-of-thirds grid of two vertical and two horizontal semi-transparent white lines over
 * its whole area. onSizeChanged caches the size that onDraw uses. setOff hides the grid and
 * switches the view to a software layer; the first draw after the grid is turned back on restores
 * the layer type captured in init.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraGrid extends View {
    Paint paint;

    int width;
    int height;
    boolean off = false;

    int origLayerType;

    public CameraGrid(Context context) {
        super(context);

        init(context);
    }

    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CameraGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    protected void init(Context context) {
        setWillNotDraw(false);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(android.R.color.white));
        // Alpha 180 of 255 lets the camera image under the lines show through.
        paint.setAlpha(180);

        // Captured before any setOff call so onDraw can undo the software layer.
        origLayerType = getLayerType();
    }

    protected void setOff(boolean off) {
        this.off = off;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.width = getWidth();
        this.height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While off, drawing stops here and the software layer stays in place.
        if (off) return;

        if (getLayerType() != origLayerType)
            setLayerType(origLayerType, null);

        // For a 300x600 view the lines sit at x = 100 and 200 and at y = 200 and 400.
        float col1 = width / 3f;
        float col2 = width / 3f * 2f;
        canvas.drawLine(col1, 0, col1, height, paint);
        canvas.drawLine(col2, 0, col2, height, paint);

        float row1 = height / 3f;
        float row2 = height / 3f * 2f;
        canvas.drawLine(0, row1, width, row1, paint);
        canvas.drawLine(0, row2, width, row2, paint);
    }
}
