package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the view with a left-to-right gradient between two colors, such as the away and home team
 * colors behind a scoreboard.
 */
public class HorizontalGradient extends View {
    private final Paint paint = new Paint();
    private int leftColor;
    private int rightColor;

    public HorizontalGradient(Context context) {
        super(context);
    }

    public HorizontalGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int leftColor, int rightColor) {
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, leftColor, rightColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
