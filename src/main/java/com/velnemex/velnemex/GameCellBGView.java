/*
 * Paints a card background: a white rounded rectangle, an optional light-grey header band across
 * the top, and an optional grey outline. The header height is 20 dp, scaled by the display density
 * that init reads; for example, density 3 gives 60 px. Corner radii are a fixed 20 px at every
 * density. The two paths are reused and rebuilt on every draw, and both setters call invalidate so
 * the change appears on the next draw.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GameCellBGView extends View {
    float density = 2.0f;
    Path fill;
    Path headerFill;
    Paint paint;
    Paint outlineStroke;

    boolean drawHeader = true;
    boolean drawOutline = false;

    // All different constructors
    public GameCellBGView(Context context) {
        super(context);
        init(context);
    }

    public GameCellBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameCellBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setDrawHeader(boolean shouldDrawHeader) {
        drawHeader = shouldDrawHeader;
        invalidate();
    }

    public void setDrawOutline(boolean shouldDrawOutline) {
        drawOutline = shouldDrawOutline;
        if (drawOutline) {
            // Turning the outline on switches its colour to a darker grey (204). Turning it off
            // later leaves that colour set on the paint.
            outlineStroke.setColor(Color.argb(255, 204, 204, 204));
        }
        invalidate();
    }

    public void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(10, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);

         fill = new Path();
        headerFill = new Path();

        outlineStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlineStroke.setColor(Color.argb(255,235,235,235));
        outlineStroke.setStrokeWidth(1);
        outlineStroke.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float headerHeight = 20.0f * density;

        // rewind empties the reused paths. Without it, each draw would append another shape to the
        // paths from the previous frame.
        fill.rewind();
        headerFill.rewind();
        fill.addRoundRect(new RectF(0, 0, width, height), 20.0f, 20.0f, Path.Direction.CCW);

        paint.setColor(Color.WHITE);
        canvas.drawPath(fill, paint);

        if (drawOutline) {
            // The outline starts halfway down the header height. Because the header is painted
            // afterwards, the header band covers the outline's top edge whenever both are shown.
            RectF r = new RectF(0, headerHeight / 2.0f, width, height);
            canvas.drawRoundRect(r, 20.0f, 20.0f, outlineStroke);
        }

        if (drawHeader) {
            // header band across the top with rounded top corners
            headerFill.moveTo(0, headerHeight);
            // The path goes up the left edge to y=20, then follows a 90° arc of a 40x40 oval,
            // which forms a 20 px corner matching the card. It runs along the top to the mirrored
            // right-hand arc and then down to the header height. drawPath fills the shape as if it
            // were closed along the bottom.
            headerFill.lineTo(0, 20.0f);
            headerFill.arcTo(new RectF(0, 0, 40.0f, 40.0f), 180, 90);
            headerFill.lineTo(width - 20.0f, 0);
            headerFill.arcTo(new RectF(width - 40.0f, 0, width, 40.0f), 270, 90);
            headerFill.lineTo(width, headerHeight);

            paint.setColor(Color.argb(255, 235, 235, 235));
            canvas.drawPath(headerFill, paint);
        }
    }
}
