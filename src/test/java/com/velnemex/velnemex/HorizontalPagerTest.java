/*
 * Checks that HorizontalPager lays out two children side by side, follows a drag and then snaps to
 * the next page.
 */
package com.velnemex.velnemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** ScoreScreen's scoreboard and box score pages are swiped between. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalPagerTest {

    @Test
    public void swipeSnapsToNextPage() {
        HorizontalPager pager = new HorizontalPager(RuntimeEnvironment.getApplication());
        pager.addView(new View(RuntimeEnvironment.getApplication()));
        pager.addView(new View(RuntimeEnvironment.getApplication()));
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 200);
        // Each child is one page wide, so the second child starts at x=400.
        assertEquals(400, pager.getChildAt(1).getLeft());

        // A slow drag just past half a page, released
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 100, 0));
        // Ten moves of 21 px, 100 ms apart, take the finger from 350 to 140. That is 210 px at 210
        // px/s, just past the 200 px half page.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 350 - 21 * i, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 140, 100, 0));
        // The test expects the content to have followed the finger exactly, 210 px.
        assertEquals(210, pager.getScrollX());

        // Advancing the clock one second lets the snap animation finish. computeScroll is called
        // by hand because nothing draws here, and the pager should then rest on page two, at 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        assertEquals(400, pager.getScrollX());
    }
}
