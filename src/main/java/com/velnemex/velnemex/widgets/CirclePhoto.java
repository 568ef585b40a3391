/*
 * Shows an ImageView cut to a circle, over a filled background circle, with an optional ring.
 * onSizeChanged derives the center, radius and clip path. dispatchDraw fills the background
 * circle, clips to the path, draws the image, then strokes the ring. setColor and setStrokeWidth
 * style the ring, and setBackgroundColor recolors the fill.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CirclePhoto extends RelativeLayout {
    ImageView imageView;
    Paint paint;
    Paint backgroundPaint;
    Path path;
    float halfWidth;
    float halfHeight;
    int r;

    public CirclePhoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public CirclePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CirclePhoto(Context context) {
        super(context);

        init(context);
    }

    public void init(Context context) {
        // Software layers on this view and the image are used because clipPath with a
        // non-rectangular path is not supported by hardware acceleration on older API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        path = new Path();

        imageView = new ImageView(context);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ViewGroup.LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        // CENTER_CROP fills the whole view, so the circle cut from it has no empty area.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        paint = new Paint();
        paint.setAntiAlias(true);
        // STROKE makes the ring an outline around the photo rather than a disc over it.
        paint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(getResources().getColor(android.R.color.darker_gray));

        addView(imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only the circle fill changes; super is not called, so the view's own background stays as
        // it was. Nothing is invalidated, so the color shows on the next draw.
        backgroundPaint.setColor(color);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float strokeWidth) {
        // r is derived from the stroke width in onSizeChanged. Setting a width after layout
        // changes the ring but not the radius until the size changes.
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == oldw && h == oldh) {
            return;
        }

        // Integer division happens before the float conversion, so a width of 201 gives 100.
        halfWidth = getWidth() / 2;
        halfHeight = getHeight() / 2;

        // The radius comes from the smaller half, so in a 200x100 view r is 50 minus the stroke
        // width and the circle fits within the shorter side.
        if (halfWidth < halfHeight) {
            r = (int)(halfWidth - paint.getStrokeWidth());
        } else {
            r = (int)(halfHeight - paint.getStrokeWidth());
        }

        // Until the first size change the path is empty, so the clip hides the image.
        path = new Path();
        path.addCircle(halfWidth, halfHeight, r, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore confine the clip to the image, so the ring drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.drawCircle(halfWidth, halfHeight, r, backgroundPaint);
        canvas.clipPath(path);

        imageView.draw(canvas);

        canvas.restore();

        // A stroke width of 0 means a one-pixel hairline in Paint, so the ring is skipped entirely
        // rather than drawn that thin.
        if (paint.getStrokeWidth() > 0)
            canvas.drawCircle(halfWidth, halfHeight, r, paint);
    }
}
