/*
 * Draws a filled circle whose diameter is the view height, anchored at the top-left corner;
 * setColor changes the fill and redraws.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RankView extends View {

    Paint paint;

    public RankView(Context context) {
        super(context);
        init(context);
    }

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // 0xFFFFFF has alpha zero, so the circle is invisible until setColor gives a color with
        // alpha.
        paint.setColor(0xFFFFFF);
    }

    public void setColor(int color){
        paint.setColor(color);
        update();
    }

    public void update()
    {
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius comes only from the height, so in a view wider than tall the circle sits at
        // the left edge.
        float radius = 0.5f * canvas.getHeight();

        canvas.drawCircle(radius, radius, radius, paint);
    }
}
