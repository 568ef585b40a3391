/*
 * RelativeLayout whose background is a GradientDrawable with rounded corners; setColor changes the
 * fill of that shape behind the children.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundedRectLayout extends RelativeLayout{

    GradientDrawable shape;

    public RoundedRectLayout(Context context) {
        super(context);
        init();
    }

    public RoundedRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedRectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        shape = new GradientDrawable();
        // The radius is 12 raw pixels, not density-scaled, so the corners look smaller on denser
        // screens.
        shape.setCornerRadius(12);

        setBackground(shape);
    }

    public void setColor(int color){
        shape.setColor(color);
    }
}
