/*
 * An ImageView that renders its image at 90% size into an offscreen bitmap, then places that
 * bitmap on the real canvas with a 5% margin. When the view is selected, a thin rounded border in
 * mSelectedColor is drawn first. Its measured size comes only from setSize.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompositeView extends ImageView {
    Integer mWidth = null;
    Integer mHeight = null;
    /**
     * The border color used while selected; its initial value of 0 is fully transparent.
     */
    int mSelectedColor = 0;


    public CompositeView(Context context) {
        super(context);
        init(context);
    }

    public CompositeView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public CompositeView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context);
    }

    public void init(Context context){

        setBackgroundColor(Color.argb(0, 255, 255, 255));
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Must run before the first measure pass, because onMeasure unboxes these fields and ignores
     * the parent's measure specs.
     */
    public void setSize(Integer width, Integer height){
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        setMeasuredDimension(mWidth,mHeight);

    }

    @Override
    protected void onDraw(Canvas canvas){

        // The bitmap is 90% of the canvas, and scaling by 0.9 shrinks the normal ImageView drawing
        // to fit it. For example, a 200x100 canvas gives a 180x90 bitmap.
        Bitmap bm = Bitmap.createBitmap((int)(canvas.getWidth()*.9d),(int)(canvas.getHeight()*.9d), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.scale(.9f, .9f);
        super.onDraw(c);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if(isSelected()) {
            Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selPaint.setColor(mSelectedColor);
            selPaint.setStyle(Paint.Style.STROKE);
            selPaint.setStrokeWidth(2);


            // The border is inset 2% on each side and drawn before the image bitmap, so the image
            // paints over any overlap.
            RectF rect = new RectF(
                    (float) (canvas.getWidth() * .02d),
                    (float) (canvas.getHeight() * .02d),
                    (float) (canvas.getWidth() * .98d),
                    (float) (canvas.getHeight() * .98d)
            );
            canvas.drawRoundRect(rect, 2.0f, 2.0f, selPaint);

        }

        Drawable d = getDrawable();

        // Without a drawable the bitmap is never drawn, though the selection border may already be
        // on the canvas.
        if(null != d) {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            // A 5% offset centers the 90% bitmap on that axis, since 0.05 + 0.9 + 0.05 = 1. Images
            // more than 2% wider than tall are centered only horizontally, taller ones only
            // vertically, and near-square ones on both axes. For example, on a 200-wide canvas the
            // x offset is 10.
            if (width > height * 1.02d) {
                canvas.drawBitmap(bm, (int) (canvas.getWidth() * .05d), 0, paint);

            } else if (height > width * 1.02d) {
                canvas.drawBitmap(bm, 0, (int) (canvas.getHeight() * .05d), paint);

            } else {
                canvas.drawBitmap(bm, (int) (canvas.getWidth() * .05d), (int) (canvas.getHeight() * .05d), paint);
            }
        }
    }
}
