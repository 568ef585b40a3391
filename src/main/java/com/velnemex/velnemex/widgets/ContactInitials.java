/*
 * Draws a gray gradient circle with a line of bold white text, "GM" by default, centered on the
 * view. onDraw rebuilds the gradient and radius only when the canvas height changes. setInitials
 * swaps the text, redraws and remeasures.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ContactInitials extends View {
    /**
     * -1 differs from any real height, so the first onDraw always builds the shader.
     */
    private int previousHeight = -1;
    private float radius = 1f;
    private String initials = "GM";

    private Paint paint;
    private Paint textPaint;

    public ContactInitials(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public ContactInitials(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ContactInitials(Context context) {
        super(context);

        init(context);
    }

    public void setInitials(String initials) {
        this.initials = initials;
        invalidate();
        requestLayout();
    }

    protected void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This solid color is covered by the gradient shader set in onDraw.
        paint.setColor(0xFF656565);

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(
                Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 15dp converted to pixels for the current screen density.
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = canvas.getHeight();

        if (previousHeight != height) {
            previousHeight = height;
            // The gradient runs from the top to half the height; CLAMP repeats the end color, so
            // the lower half is solid 0xFF999999.
            paint.setShader(new LinearGradient(
                    0, 0, 0, height / 2, 0xFFD0D0D0, 0xFF999999, Shader.TileMode.CLAMP));
            radius = height * 0.5f;
        }
        // The circle is centered at (radius, radius), so it hugs the left edge. In a 100x40 view
        // it spans x 0 to 40, while the text is centered at x = 50.
        canvas.drawCircle(radius, radius, radius, paint);

        int xPos = canvas.getWidth() / 2;
        // ascent is negative. With ascent -14 and descent 4 the baseline is h/2 + 5, which puts
        // the glyph box in the vertical middle.
        int yPos = (int) (height / 2 - (textPaint.descent() + textPaint.ascent()) / 2) ;
        canvas.drawText(initials, xPos, yPos, textPaint);
    }
}
