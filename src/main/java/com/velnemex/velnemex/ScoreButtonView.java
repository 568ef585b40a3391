/*
 * Draws a score string as white text inside a translucent rounded box. setText stores the string
 * and asks for a new layout and redraw. onMeasure picks a width from the string's length, scaled
 * by the UIManager density, and onDraw fills and outlines the box and then draws the text twice
 * with different shadows. init takes the application context as a VelneMexApplication, which both
 * measuring and drawing depend on.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velnemex.velnemex.util.Typefaces;

public class ScoreButtonView extends View {
    /**
     * Starts empty rather than null, so onMeasure can take its length before setText is called.
     */
    String score = "";
    VelneMexApplication mApp;
    Context context;
    Typeface font = null;

    public ScoreButtonView(Context context) {
        super(context);
        init( context );
    }

    public ScoreButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }

    protected void init(Context context)  {
        this.context = context;
        font = Typefaces.get(context, "fonts/RobotoCondensed-Bold.ttf");
        // The cast assumes the static application context is the VelneMexApplication set in its
        // onCreate.
        mApp = (VelneMexApplication) VelneMexApplication.getAppContext();
        isInEditMode();
    }

    /**
     * Width depends on text length, so a new layout is needed, not only a redraw.
     */
    public void setText(String score) {
        this.score = score;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widths are in dp by character count: one character gives 40, two give 55, three give 70,
        // and any other length keeps 40. For example, "12" at density 2.0 gives 110 px.
        int desiredDP = 40;
        // Height is used as raw pixels and is not scaled by density.
        int desiredHeight = 45;

        if ( score.length() == 1 ) {
            desiredDP = 40;
        }
        else if ( score.length() == 2 ) {
            desiredDP = 55;
        }
        else if ( score.length() == 3) {
            desiredDP = 70;
        }

        UIManager uiman = mApp.getUIManager();
        // Without a UIManager, the dp value is doubled, as if the density were 2.
        int desiredWidth = uiman != null ? (int)(desiredDP * uiman.getDensity()) : desiredDP * 2 ;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // getUIManager builds the manager on first use, so it is not null here.
        float density = mApp.getUIManager().getDensity();

        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(Color.argb(70, 255, 255, 255));
        pnt.setAntiAlias(true);
        Path circle = new Path();
        RectF rectf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        // Corner radius is 10 dp; at density 3 that is 30 px.
        circle.addRoundRect(rectf, 10 * density, 10*density, Path.Direction.CCW);
        pnt.setStyle(Paint.Style.FILL);
        canvas.drawPath(circle, pnt);
        pnt.setColor( Color.argb(140,255,255,255) );
        // Stroke width is truncated to whole pixels: density 1.5 gives 1.
        pnt.setStrokeWidth((int)density);
        pnt.setStyle(Paint.Style.STROKE);
        canvas.drawPath(circle, pnt);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(255,255,255,255));
        paint.setTextAlign(Paint.Align.CENTER);
        // Text fills 90% of the view height; a 45 px view gives 40 px text.
        paint.setTextSize( (int)(canvas.getHeight() * 0.9));
        paint.setAntiAlias(true);
        paint.setTypeface(font);

        // Glow radius is 7.5 dp, capped at 20 px: density 2 gives 15, and density 3 gives 22,
        // which is capped to 20.
        int rad = (int)(density * 7.5);
        if ( rad > 20 ) rad = 20;
        paint.setShadowLayer(rad, 0, 0, Color.BLACK);

        int xPos = (canvas.getWidth() / 2);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyph box sits centred on the midline; the descent * 0.0 term adds nothing.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2 + (paint.descent()*0.0)));

        canvas.drawText(score, xPos, yPos, paint);

        // The second pass draws over the glow with a tight shadow shifted 2 px down.
        paint.setShadowLayer((int)density, 0, 2, Color.BLACK);

        canvas.drawText(score, xPos, yPos, paint);

    }
}
