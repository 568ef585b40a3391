package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velnemex.velnemex.R;

/**
 * An image view that enforces a specific height:width ratio.
 */
public class RatioImageView extends AppCompatImageView {
    // desired ratio
    private float heightRatio;

    public RatioImageView(Context context, AttributeSet set) {
        super(context, set);
        TypedArray a = context.getTheme().obtainStyledAttributes(set,R.styleable.RatioImageView,0,0);

        try{
            //allow for 0 ratio, which just means use native ratio
            heightRatio = a.getFloat(0,0.f);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Views created in code start with a ratio of 0, so they use native measurement until
     * setHeightRatio is called.
     */
    public RatioImageView(Context context){
        super(context);
    }


    /**
     * Set a new ratio. If value is different from current value, then
     * update size
     */
    public void setHeightRatio(float ratio){
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    public double getHeightRatio(){
        return (double) heightRatio;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec){
        //zero ratio means just use view's normal measurement which should be based on the drawable
        if (heightRatio > 0.0){
            // The width is taken from the spec whatever its mode, and the height spec is ignored.
            // For example, width 300 at ratio 0.5 gives a height of 150.
            int width = MeasureSpec.getSize(widthSpec);

            // set the image views size
            setMeasuredDimension(width,(int) (width * heightRatio));
        }
        else{
            super.onMeasure(widthSpec,heightSpec);
        }
    }

}
