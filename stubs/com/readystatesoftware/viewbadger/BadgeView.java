/*
 * Stand-in for BadgeView of the android-viewbadger library (not served by any registry here),
 * written from the app's calls: a small TextView laid over a corner of a target view, to show a
 * count. It puts the target and itself in a FrameLayout that takes the target's place in its parent.
 * It starts hidden; show() and hide() toggle it.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    /**
     * The colour is fixed here and has no setter, while the library's BadgeView lets callers
     * change the background colour with setBadgeBackgroundColor.
     */
    private static final int BADGE_COLOR = 0xFFD32F2F;

    public BadgeView(Context context, View target) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * density);
        background.setColor(BADGE_COLOR);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padH = (int) (5 * density);
        int padV = (int) (1 * density);
        setPadding(padH, padV, padH, padV);
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            parent.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setBadgePosition(POSITION_TOP_RIGHT);
    }

    public void setBadgePosition(int position) {
        int gravity;
        switch (position) {
            case POSITION_TOP_LEFT:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case POSITION_BOTTOM_RIGHT:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only the gravity is set, so the badge sits flush in its corner, while the library's
        // BadgeView also offsets it from that corner by a margin that setBadgeMargin can change.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
            setLayoutParams(params);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
