/*
 * Draws a horizontal pill in one fill color: two circles as wide as the view is tall at each end,
 * joined by a rectangle. The paint starts fully transparent, so nothing shows until setColor
 * supplies a visible color. Each setColor call invalidates the view and requests a new layout.
 */
package com.velnemex.velnemex.widgets;

public class LongRankView extends android.view.View {

    private android.graphics.Paint paint;

    public LongRankView(android.content.Context context) {
        super(context);
        init(context);
    }

    public LongRankView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LongRankView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(android.content.Context context) {
        paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Alpha 0 makes the view invisible until a color is set.
        paint.setColor(0x00FFFFFF);
    }

    public void setColor(int color) {
        this.paint.setColor(color);
        update();
    }

    private void update() {
        this.invalidate();
        this.requestLayout();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        float width = (float)canvas.getWidth();
        float height = (float)canvas.getHeight();

        // The radius is half the height. For a 100×30 canvas the circles are centred at x=15 and
        // x=85, and the rectangle spans 15 to 85.
        canvas.drawCircle(height*0.5f, height*0.5f, height*0.5f, paint);
        canvas.drawCircle(width - height*0.5f, height*0.5f, height*0.5f, paint);
        canvas.drawRect(height*0.5f, 0, width - height*0.5f, height, paint);
    }
}
