/*
 * Checks TouchImageView's visible image region, as fractions of the image, under Robolectric: a
 * 200×100 bitmap in a 100×100 view, then zoom and synthetic horizontal drags.
 */
package com.velnemex.velnemex.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo crop (PhotoEditScreen, SportFxMainScreen) is read back as zoom and image fractions. */
@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    @Test
    public void zoomedRectFollowsZoomAndDrag() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        // CENTER_CROP scales by max(100/200, 100/100) = 1, so only 100 of the 200 px width show.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        // Cropped to the middle half at zoom 1
        assertRect(new RectF(0.25f, 0f, 0.75f, 1f), view.getZoomedRect());

        view.setZoom(2);
        assertEquals(2f, view.getCurrentZoom(), 0f);
        // Zoom 2 makes the image 400×200, and the centred 100 px window covers x 150–250 and y
        // 50–150.
        assertRect(new RectF(0.375f, 0.25f, 0.625f, 0.75f), view.getZoomedRect());

        // A 40 px drag to the left shows 40 px (0.1 of the 400 px wide image) further right
        drag(view, 80, 40);
        assertRect(new RectF(0.475f, 0.25f, 0.725f, 0.75f), view.getZoomedRect());
        // The scroll position is the window's centre: 240 of 400 px = 0.6.
        assertEquals(0.6f, view.getScrollPosition().x, 1e-6f);
        // Dragging past the edge stops at the image's right edge
        drag(view, 100, -50);
        // A 150 px drag would reach x 340–440, so it is held at 300–400 of 400.
        assertRect(new RectF(0.75f, 0.25f, 1f, 0.75f), view.getZoomedRect());
    }

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(actual.toString(), expected.left, actual.left, 1e-5f);
        assertEquals(actual.toString(), expected.top, actual.top, 1e-5f);
        assertEquals(actual.toString(), expected.right, actual.right, 1e-5f);
        assertEquals(actual.toString(), expected.bottom, actual.bottom, 1e-5f);
    }

    /**
     * All three events share one down time, and y stays 50, so each drag pans only horizontally.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 50, 0));
    }
}
