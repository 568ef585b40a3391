package com.velnemex.velnemex.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.screens.ScreenManager;

/**
 * Shrinks the activity's root view to the area the soft keyboard leaves visible, while the given
 * screen is current.
 */
public class SoftInputAssist {
    private SSActivity activity;
    private SSFragment screen;
    private View rootView;
    private ViewGroup contentContainer;
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private FrameLayout.LayoutParams rootViewLayout;
    private Rect contentAreaOfWindowBounds = new Rect();
    private int usableHeightPrevious = 0;
    private int initialHeight;

    public SoftInputAssist(SSActivity activity, SSFragment screen) {
        this.activity = activity;
        this.screen = screen;

        contentContainer = activity.findViewById(android.R.id.content);

        rootView = contentContainer.getChildAt(0);
        rootViewLayout = (FrameLayout.LayoutParams) rootView.getLayoutParams();

        // If the root view is not measured yet this is 0, and onDestroy restores that value.
        initialHeight = rootView.getMeasuredHeight();

        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
    }

    /**
     * Expects onResume to have run first, since viewTreeObserver is only set there.
     */
    public void onPause() {
        // unlink the layout listener
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }
    }

    public void onResume() {
        // set layout listener
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            // keep the observer so the listener can be removed from it later
            viewTreeObserver = rootView.getViewTreeObserver();
        }
        // A dead observer cannot take listeners, hence the fresh one fetched above.
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    /**
     * Afterwards the object holds no views and must not be resumed again.
     */
    public void onDestroy() {
        // remove all traces of an activity from the "guts" of this SoftInputAssist object
        rootViewLayout.height = initialHeight;
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnGlobalLayoutListener(listener);
        }

        activity = null;
        rootView = null;
        contentContainer = null;
        viewTreeObserver = null;
        listener = null;
    }

    private void possiblyResizeChildOfContent() {
        // Other screens share this root view, so only the current screen may resize it.
        if (screen == ScreenManager.getCurrentScreen(activity)) {
            // compute the visible height of the content area on the screen, i.e. the portion not covered by the keyboard popup
            contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
            int usableHeightNow = contentAreaOfWindowBounds.height();
            // Skipping unchanged heights ends the loop where requestLayout causes another global
            // layout and another call here.
            if (usableHeightNow != usableHeightPrevious) {
                // set the root view's height to be the same as the computed usable height
                rootViewLayout.height = usableHeightNow;

                // lay out the rootview so everything outside this bounds is not covered by the keyboard popup
                rootView.layout(contentAreaOfWindowBounds.left, contentAreaOfWindowBounds.top, contentAreaOfWindowBounds.right, contentAreaOfWindowBounds.bottom);

                // call requestLayout so the new height gets populated
                rootView.requestLayout();

                // reset the usable height for future reference
                usableHeightPrevious = usableHeightNow;
            }
        }
    }
}
