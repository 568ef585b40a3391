/*
 * Draws a solid bar whose right end comes to an arrow-like point, and sizes it to one team's share
 * of a fan total. setRelativeWidth writes a new width into the layout params. The resulting size
 * change reaches onSizeChanged, which stores the size and rebuilds the outline through update, and
 * dispatchDraw fills that outline with the shared paint. setColor rebuilds the outline from the
 * last stored size and posts a redraw. Until the first size change the path is null, so nothing is
 * drawn.
 */
package com.velnemex.velnemex.widgets;

import android.view.View;

public class FanSupportBar extends android.view.View {

    public static final int DEFAULT_COLOR = 0xFFCCCCCC;
    private android.graphics.Paint paint;
    private int width, height;
    private android.graphics.Path path;
    private int dpi;

    public FanSupportBar(android.content.Context context) {
        super(context);
        init(context, null);
    }

    public FanSupportBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FanSupportBar(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(android.content.Context context, android.util.AttributeSet attrs) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setColor(DEFAULT_COLOR);
    }

    public void setColor(int color) {
        this.paint.setColor(color);
        update();
        this.postInvalidate();
    }


    public void setDpi(int dpi) {
        this.dpi = dpi;
    }


    /**
     * Picks one of three widths. With zero fans the bar gets its minimum width, and when the count
     * reaches or passes the total it gets the full width. Otherwise the width is a proportional
     * slice: for 25 of 100 fans, a window of 1000 and padding of 40, maxWidth is 1000 - 60 = 940
     * and the width is 235. This needs the view to already have layout params. A totalFans of 0
     * with nonzero fans takes the full-width branch, so no division by zero happens.
     */
    public void setRelativeWidth(int startingTeamFans, int totalFans, int windowWidth, int padding) {
        if (startingTeamFans == 0) {
            setMinWidth();
        } else if (startingTeamFans >= totalFans) {
            // we have all the fans supporting this team!
            setMaxWidth(windowWidth, padding);
        } else {
            android.view.ViewGroup.LayoutParams params = this.getLayoutParams();

            float maxWidth = windowWidth - (padding * 1.5f);
            // Equals startingTeamFans / totalFans. It is reached only with a nonzero count below
            // the total, so the divisor is nonzero.
            float factor = 1f / ((float) (totalFans) / (float) startingTeamFans);
            params.width = (int) (maxWidth * factor);
            this.setLayoutParams(params);
        }
    }

    private void setMinWidth() {
        android.view.ViewGroup.LayoutParams params = this.getLayoutParams();

        final float MIN_WIDTH = 0.2f;
        // The minimum is 20% of the layout height. A MATCH_PARENT (-1) or WRAP_CONTENT (-2) height
        // truncates to 0, so only a fixed height gives a nonzero width.
        params.width = (int) (params.height * MIN_WIDTH);
        this.setLayoutParams(params);
    }

    private void setMaxWidth(int windowWidth, int padding) {
        android.view.ViewGroup.LayoutParams params = this.getLayoutParams();
        // Subtracts the same 1.5 × padding as the proportional branch, so a full share matches a
        // factor of 1.
        params.width = (int) (windowWidth - (padding * 1.5f));
        this.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            width = this.getWidth();
            height = this.getHeight();
            update();
        }
    }

    private void update() {
        path = new android.graphics.Path();
        // The tab is 20% of the height: a 50 px bar has a 10 px point. With no moveTo the outline
        // starts at (0,0). It runs along the top, out to the tip at mid-height on the right edge,
        // back along the bottom and up the left side. Using width-1 and height-1 keeps the outline
        // inside the last pixel.
        int tabWidth = (int) (height * 0.2f);
        path.lineTo(width - 1 - tabWidth, 0);
        path.lineTo(width - 1, (int) (height * 0.5f));
        path.lineTo(width - 1 - tabWidth, height - 1);
        path.lineTo(0, height - 1);
        path.lineTo(0, 0);
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas c) {
        // The path stays null until the first size change.
        if (path != null) {
            c.drawPath(path, paint);
        }
    }
}
