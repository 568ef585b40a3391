/*
 * Lays its children out as equal-width pages in a row and moves between them by scrolling its own
 * content. onInterceptTouchEvent watches each gesture until it becomes a horizontal drag. Then
 * onTouchEvent follows the finger with scrollTo and, on release, snapToPage starts the Scroller,
 * which computeScroll advances frame by frame. currentPage, set only by snapToPage, is what
 * onLayout and flings count from.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children side by side, one page as wide as the pager each. A horizontal swipe drags
 * the pages, and on release they snap to the nearest page, or to the next one after a fling.
 * Taps and vertical drags are left to the children.
 */
public class HorizontalPager extends ViewGroup {
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    /**
     * Clamped to 0..childCount-1, or 0 with no children.
     */
    private int currentPage;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec,
                    getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The tallest child's height, limited by the parent's spec through resolveSize.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans i*width to (i+1)*width; with width 1080 the third child sits at
            // 2160..3240.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // A new width moves the pages, so the current one is put back in view
        if (scroller.isFinished()) {
            // Skipped while a snap runs, so a layout pass does not cut the animation short.
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch during a snap catches the pages
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // A drag needs horizontal travel past the slop that is also larger than the
                // vertical travel: with slop 24, dx 30 and dy 10 start one, while dy 40 leaves the
                // gesture to the child.
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Measured from here, so the pages do not jump by the slop already travelled.
                    lastX = ev.getX();
                    if (getParent() != null) {
                        // Stops an enclosing scrolling parent from taking the rest of the gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // Moving the finger left raises the scroll: lastX 500 and x 440 add 60 pixels.
                int x = (int) (getScrollX() + lastX - ev.getX());
                // Kept between the first and last page; with one child or none, maxScroll is 0.
                scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Nearest page: scrollX 1700 at width 1080 gives 1.57, rounded to 2; max(1, ...)
                // keeps a zero width from dividing by zero.
                int page = Math.round(getScrollX() / (float) Math.max(1, getWidth()));
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    // A fling counts from currentPage, not from where the drag stopped; a leftward
                    // finger has negative velocity and goes to the next page.
                    page = velocity < 0 ? currentPage + 1 : currentPage - 1;
                }
                snapToPage(page);
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                break;
        }
        return true;
    }

    private void snapToPage(int page) {
        currentPage = Math.max(0, Math.min(getChildCount() - 1, page));
        int dx = currentPage * getWidth() - getScrollX();
        // Duration is two ms per pixel, capped at 600: a 200 pixel snap takes 400 ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2));
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Asks for another frame, which calls computeScroll again until the Scroller finishes.
            postInvalidateOnAnimation();
        }
    }
}
