/*
 * An ImageView that sets its bitmap to null when detached from the window, before the superclass
 * detach runs; its three constructors only pass through to ImageView.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JImageView extends ImageView {
    public JImageView(Context context) {
        super(context);
    }

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Release the bitmap once the view is detached.
        this.setImageBitmap(null);
        super.onDetachedFromWindow();
    }
}
