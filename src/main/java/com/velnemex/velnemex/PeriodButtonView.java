/*
 * A custom View that draws a score string as centered white text inside a translucent rounded box.
 * setText stores the string and requests a new layout and redraw. onMeasure picks a width from the
 * string length scaled by screen density, with a fixed height of 90 pixels, and honors EXACTLY and
 * AT_MOST specs. onDraw splits the string on newlines and draws each line twice, first with a wide
 * soft shadow and then with a tight offset shadow.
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

public class PeriodButtonView extends View {

    Context context;
    VelneMexApplication mApp;
    String score = "";
    Typeface font = null;

    public PeriodButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PeriodButtonView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        font = Typefaces.get(context, "fonts/RobotoCondensed-Regular.ttf");
        // The application object supplies the UI manager used for density in measuring and
        // drawing.
        mApp = (VelneMexApplication) VelneMexApplication.getAppContext();

        isInEditMode();
    }

    public void setText(final String score) {
        // A new text can change the measured width, so layout is requested as well as a redraw.
        this.score = score;
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 100;
        // Width steps with text length, for example "12" gives 55, and empty or longer strings get
        // 80 before scaling.
        if(score.length() == 1) {
            width = 40;
        } else if(score.length() == 2) {
            width = 55;
        } else if(score.length() == 3) {
            width = 70;
        } else {
            width = 80;
        }
        UIManager m = mApp.getUIManager();
        // With density 3, "12" measures 165 pixels; without a UI manager a factor of 2 gives 110.
        if (m != null) width = (int) (width * m.getDensity());
        else width = (int) (width * 2);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = 90;
        // Under an UNSPECIFIED spec the computed width and the height of 90 are used unchanged.
        int finalW = width, finalH = desiredHeight;

        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            finalW = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            finalW = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            finalH = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            finalH = Math.min(desiredHeight, heightSize);
        }

        //MUST CALL THIS
        setMeasuredDimension(finalW, finalH);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Unlike onMeasure, drawing requires the UI manager to be present.
        float d = mApp.getUIManager().getDensity();

        // For example, density 2 gives an edge of 15; density 3 gives 22, which the shadow radius
        // below caps at 20.
        final int edge = (int) (d * 7.5);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // first draw transparent box
        int transAlpha = 70;
        int alpha = 140;
        // The box is filled at alpha 70 and then outlined at alpha 140 with a stroke one density
        // unit wide.
        paint.setColor(Color.argb(transAlpha, 255, 255, 255));
        paint.setAntiAlias(true);
        Path path = new Path();
        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        float roundRadius = 10 * d;
        path.addRoundRect(rectF, roundRadius, roundRadius, Path.Direction.CCW);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(Color.argb(alpha, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((int)d);
        canvas.drawPath(path, paint);

        // draw text with solid color and a soft shadow, then again with a tighter shadow
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.argb(255,255,255,255));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The text is 40 percent of the view height, for example 36 pixels for a 90-pixel view.
        mTextPaint.setTextSize((int)(canvas.getHeight() * 0.40));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(font);

        mTextPaint.setShadowLayer(edge > 20 ? 20 : edge, 0, 0, Color.BLACK);
        int textWidth = canvas.getWidth()/2;
        // ascent is negative, so subtracting half of descent plus ascent centers the glyphs
        // vertically on the midline.
        int textHeight = (int)((canvas.getHeight()/2) - (mTextPaint.descent() + mTextPaint.ascent()) / 2 - (mTextPaint.descent()*0));

        String[] texts;

        if(score.contains("\n")) {
            // Multi-line text starts a quarter of the height higher so the lines sit around the
            // center.
            textHeight -= canvas.getHeight()/4f;
        }
        texts = score.split("\n");
        // A separate counter keeps textHeight unchanged, so the second pass starts at the same
        // baseline.
        int lineHeight = textHeight;
        for (String line: texts) {
            canvas.drawText(line, textWidth, lineHeight, mTextPaint);
            lineHeight +=  (mTextPaint.descent() - mTextPaint.ascent());
        }


        // The second pass redraws over the first with a small shadow offset 2 pixels downward.
        mTextPaint.setShadowLayer((int)d, 0, 2, 0xFF000000);
        texts = score.split("\n");

        for (String line: texts) {
            canvas.drawText(line, textWidth, textHeight, mTextPaint);
            textHeight += (mTextPaint.descent() - mTextPaint.ascent());
        }
    }
}
