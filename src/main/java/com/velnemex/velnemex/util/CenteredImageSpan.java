/*
 * ImageSpan that centres its drawable vertically on the text line. getSize gives the line the
 * text's own font metrics, so the image does not change the line height, and reports the
 * drawable's right bound as the span width. draw moves the canvas so the image's middle lines up
 * with the middle of the text. getCachedDrawable keeps the drawable behind a weak reference and
 * reloads it through getDrawable after it is collected.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int id) {
        super(context, id);
    }

    /*
     * Update the text line height
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        // Copying the paint's metrics into fm keeps the line at text height instead of growing it
        // to fit the image.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;

            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getCachedDrawable();
        // Save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();

        // This starts from a bottom-aligned position, then adds half the gap between image and
        // text height. For example, with bottom 100, bounds bottom 60, intrinsic height 60, ascent
        // -30 and descent 10: 100-60 = 40, plus (60-10-30)/2 = 10, gives 50.
        int transY = bottom - d.getBounds().bottom;
        // this is the key
        transY += ((d.getIntrinsicHeight() - paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent) / 2);

        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    // Redefined locally because it is a private member from DynamicDrawableSpan
    private WeakReference<Drawable> mDrawableRef;

    /**
     * A cleared or never-set reference is refilled from getDrawable, so the drawable is created
     * only when the cached one is gone.
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }
}
