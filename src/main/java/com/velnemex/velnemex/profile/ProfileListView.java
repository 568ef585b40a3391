/*
 * Extends ListView so it takes the full height of all its rows instead of scrolling them within a
 * limited height.
 */
package com.velnemex.velnemex.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ProfileListView extends ListView {

    public ProfileListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ProfileListView(Context context){
        super(context);
    }

    public ProfileListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int width, int height){
        // The height spec is replaced by AT_MOST with the largest size a MeasureSpec can hold, so
        // the list measures every row and sizes itself to their total; the width spec passes
        // through unchanged.
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
