package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom and drag to pan. Zoom 1 shows the image as its scale
 * type places it (FIT_CENTER, or CENTER_CROP); zoom goes from 1 to MAX_ZOOM. Positions are
 * fractions of the image: the scroll position is the image point at the centre of the view, and
 * the zoomed rect is the part of the image in view. The image never leaves a gap at an edge it
 * overflows, and is centred on an axis it does not fill.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private final Matrix matrix = new Matrix();
    private ScaleType baseScaleType;
    private float zoom = 1f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private boolean zoomEnabled = true;
    private boolean isGameCardImage;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Card images take no gestures, so a tap reaches their click listener.
     */
    public void setIsGameCardImage(boolean isGameCardImage) {
        this.isGameCardImage = isGameCardImage;
    }

    // Called by ImageView's constructor too, before this class's fields are set
    @Override
    public void setScaleType(ScaleType scaleType) {
        baseScaleType = scaleType;
        super.setScaleType(ScaleType.MATRIX);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setZoom(float scale) {
        setZoom(scale, centerX, centerY);
    }

    /**
     * The focus is the image point, in fractions, to put at the centre of the view. The view need
     * not be laid out yet: the values apply once it is.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        centerX = focusX;
        centerY = focusY;
        updateMatrix();
    }

    public void setScrollPosition(float focusX, float focusY) {
        setZoom(zoom, focusX, focusY);
    }

    /**
     * Returns NaN coordinates while there is no image or the view has no size.
     */
    public PointF getScrollPosition() {
        if (!hasLayout()) {
            return new PointF(Float.NaN, Float.NaN);
        }
        return new PointF(centerX, centerY);
    }

    /**
     * With zoom disabled the rect is the whole image.
     */
    public RectF getZoomedRect() {
        if (!zoomEnabled || !hasLayout()) {
            return new RectF(0, 0, 1, 1);
        }
        float[] v = new float[9];
        matrix.getValues(v);
        float imageWidth = getDrawable().getIntrinsicWidth() * v[Matrix.MSCALE_X];
        float imageHeight = getDrawable().getIntrinsicHeight() * v[Matrix.MSCALE_Y];
        return new RectF(
                Math.max(0f, -v[Matrix.MTRANS_X] / imageWidth),
                Math.max(0f, -v[Matrix.MTRANS_Y] / imageHeight),
                Math.min(1f, (getWidth() - v[Matrix.MTRANS_X]) / imageWidth),
                Math.min(1f, (getHeight() - v[Matrix.MTRANS_Y]) / imageHeight));
    }

    public void resetZoom() {
        setZoom(1f, 0.5f, 0.5f);
    }

    public void disableZoom() {
        zoomEnabled = false;
        resetZoom();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putFloat("zoom", zoom);
        state.putFloat("centerX", centerX);
        state.putFloat("centerY", centerY);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        setZoom(bundle.getFloat("zoom"), bundle.getFloat("centerX"), bundle.getFloat("centerY"));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isGameCardImage || !zoomEnabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep scrolling parents from taking the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && hasLayout()) {
                    float[] v = new float[9];
                    matrix.getValues(v);
                    centerX -= (event.getX() - lastX) / (getDrawable().getIntrinsicWidth() * v[Matrix.MSCALE_X]);
                    centerY -= (event.getY() - lastY) / (getDrawable().getIntrinsicHeight() * v[Matrix.MSCALE_Y]);
                    updateMatrix();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    // Scales by factor while the image point under (focusX, focusY) in the view stays put
    private void zoomAround(float factor, float focusX, float focusY) {
        if (!hasLayout()) {
            return;
        }
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        float[] v = new float[9];
        matrix.getValues(v);
        float imageWidth = getDrawable().getIntrinsicWidth() * v[Matrix.MSCALE_X] * factor;
        float imageHeight = getDrawable().getIntrinsicHeight() * v[Matrix.MSCALE_Y] * factor;
        float transX = focusX - (focusX - v[Matrix.MTRANS_X]) * factor;
        float transY = focusY - (focusY - v[Matrix.MTRANS_Y]) * factor;
        zoom = newZoom;
        centerX = (getWidth() / 2f - transX) / imageWidth;
        centerY = (getHeight() / 2f - transY) / imageHeight;
        updateMatrix();
    }

    private boolean hasLayout() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    // Builds the image matrix from zoom and centre, keeping the image over the view, and notes
    // where the centre ended up
    private void updateMatrix() {
        if (scaleDetector == null || !hasLayout()) {
            return;
        }
        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float fitX = getWidth() / drawableWidth;
        float fitY = getHeight() / drawableHeight;
        float scale = (baseScaleType == ScaleType.CENTER_CROP ? Math.max(fitX, fitY) : Math.min(fitX, fitY)) * zoom;
        float imageWidth = drawableWidth * scale;
        float imageHeight = drawableHeight * scale;
        float transX = clampTranslation(getWidth() / 2f - centerX * imageWidth, getWidth(), imageWidth);
        float transY = clampTranslation(getHeight() / 2f - centerY * imageHeight, getHeight(), imageHeight);
        centerX = (getWidth() / 2f - transX) / imageWidth;
        centerY = (getHeight() / 2f - transY) / imageHeight;

        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onMove();
        }
    }

    private static float clampTranslation(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        return Math.max(viewSize - imageSize, Math.min(0f, trans));
    }
}
