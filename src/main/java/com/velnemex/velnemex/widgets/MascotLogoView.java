/*
 * Draws either a single letter or a loaded logo image. setData resets the view, sets the letter
 * colors and starts a Picasso load with this view as the target. The Target callbacks store or
 * clear logoBitmap and invalidate the view. onDraw picks its branch only on whether logoBitmap is
 * null. The border and background flags are read at draw time, so they apply from the next redraw.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velnemex.velnemex.util.Typefaces;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MascotLogoView extends View implements Target{

    private Matrix transform;
    private Paint paint, fillPaint, strokePaint;
    private RectF rect;
    private Path path;

    private String letter = "";
    /**
     * Null means the letter is drawn; onBitmapLoaded sets it, while setData and the failure and
     * prepare callbacks clear it.
     */
    private Bitmap logoBitmap = null;
    /**
     * textPaint draws the outer typeface with a shadow, and textPaint2 draws the inner typeface at
     * the same spot on top, so the two glyphs layer into one two-color letter.
     */
    private Paint textPaint, textPaint2;

    private boolean drawBorder = false;
    private boolean transparentBackground = false;

    public MascotLogoView(Context context) {
        super(context);
        init();
    }

    public MascotLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MascotLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        path = new Path();
        rect = new RectF();
        transform = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.argb(255, 255, 255, 255));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(255, 137, 137, 137));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint2.setAntiAlias(true);
        // The layout editor skips the font assets and falls back to the default typeface.
        if(!isInEditMode()) {
            textPaint.setTypeface(Typefaces.get(getContext(), "fonts/CollegiateSSOutside-Regular.ttf"));
            textPaint2.setTypeface(Typefaces.get(getContext(), "fonts/CollegiateSSInside-Regular.ttf"));
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint2.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.argb(255, 123, 123, 123));
        // Only the outer layer gets the shadow: a 2 px blur, shifted 2 px down.
        textPaint.setShadowLayer(2, 0, 2, Color.BLACK);
    }

    public void setTransparentBackground(boolean transparentBackground){
        this.transparentBackground = transparentBackground;
    }

    public void setDrawBorder(boolean drawBorder){
        this.drawBorder = drawBorder;
    }

    public void setData(int colorOutside, int colorInside, char letter, String url){
        setData(colorOutside, colorInside, letter, url, false);
    }

    public void setData(int colorOutside, int colorInside, char letter, final String logoUrl, boolean loadNow){
        // Cancelling any pending load for this view keeps a late result for an earlier URL from
        // replacing the new data; the letter shows until the new image arrives.
        Picasso.with(getContext()).cancelRequest(this);
        logoBitmap = null;
        this.letter = "" + letter;

        textPaint.setColor(colorOutside);
        textPaint2.setColor(colorInside);

        //W is drawn at 70% width
        if(letter == 'W') {
            textPaint.setTextScaleX(.7f);
            textPaint2.setTextScaleX(.7f);
        }else {
            textPaint.setTextScaleX(1f);
            textPaint2.setTextScaleX(1f);
        }

        // With loadNow false, the load is posted to run after a 1 ms delay instead of inside this
        // call. Both paths treat a null or empty URL as no logo and just redraw the letter.
        if(loadNow) {
            if (!TextUtils.isEmpty(logoUrl)) {
                Picasso.with(getContext()).load(logoUrl).into(MascotLogoView.this);
            } else {
                logoBitmap = null;
                invalidate();
            }
        }else{
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(logoUrl)) {
                        Picasso.with(getContext()).load(logoUrl).into(MascotLogoView.this);
                    } else {
                        logoBitmap = null;
                        invalidate();
                    }
                }
            }, 1);
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if(logoBitmap == null){
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // The font size equals the view height, so the glyph scales with the view.
            textPaint.setTextSize(h);
            textPaint2.setTextSize(h);

            float descent = textPaint.descent();
            // ascent is negative, so textH is minus the text height. For example, ascent -80,
            // descent 20 and h 100 give textH -60 and yy = 50 - (-30 + 2) = 78.
            float textH = textPaint.ascent() + descent;
            int xx = w/2;
            int yy = (int)(h/2 - (textH/2 + (descent * .1)));

            canvas.drawText(letter, xx, yy, textPaint);
            canvas.drawText(letter, xx, yy, textPaint2);

        }else{
            int bmpW = logoBitmap.getWidth();
            int bmpH = logoBitmap.getHeight();

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            float s;
            // The outline is 2.5% of the width, and the image leaves four outlines of margin. For
            // example, w = h = 200 gives outline 5 and inset 20, and a 400x200 bitmap scales by
            // 180/400 = 0.45 to 180x90 at x 10, y 55.
            float outlineWidth = w*.025f;
            int inset = (int)(outlineWidth * 4);

            // The longer bitmap side is fitted to the view minus the inset; square bitmaps fit by
            // height.
            if(bmpW > bmpH){
                s = (w - inset) / (float)bmpW;
            }else{
                s = (h - inset) / (float)bmpH;
            }

            float x = (w - bmpW*s)/2;
            float y = (h - bmpH*s)/2;

            strokePaint.setStrokeWidth(outlineWidth);
            path.reset();
            rect.set(0, 0, w, h);
            float rad = w * .1f;
            // The radius is 10% of the width; the same path clips the image, fills the background
            // and draws the border.
            path.addRoundRect(rect, rad, rad, Path.Direction.CW);
            canvas.clipPath(path);

            transform.reset();
            // Scaling happens before translating, so x and y stay in view pixels.
            transform.preScale(s, s);
            transform.postTranslate(x, y);

            if(!transparentBackground)
                canvas.drawPath(path, fillPaint);

            canvas.drawBitmap(logoBitmap, transform, paint);

            if(drawBorder)
                canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        logoBitmap = bitmap;
        invalidate();
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        logoBitmap = null;
        invalidate();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // The bitmap is cleared without invalidating, so the letter appears on the next redraw.
        logoBitmap = null;
    }


}
