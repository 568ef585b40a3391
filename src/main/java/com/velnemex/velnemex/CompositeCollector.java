/*
 * Builds a vertical LinearLayout holding a horizontal scroller that wraps a HorizontalLayout,
 * followed by a text view inflated from empty_view. That text view starts blank and is handed to
 * the HorizontalLayout. Every constructor funnels into init.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompositeCollector extends LinearLayout {
    LayoutInflater inflater = null;
    HorizontalScrollView mHorizScrollView = null;
    HorizontalLayout mHorizLayout = null;
    Integer currentTeamId = null;
    SSAPI mAPI = null;
    Context mContext = null;
    TextView mEmptyText = null;

    public CompositeCollector(Context context) {
        super(context);
        init(context);
    }

    public CompositeCollector(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    public CompositeCollector(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        mHorizScrollView = new HorizontalScrollView(context);
        mHorizLayout = new HorizontalLayout(context);
        addView(mHorizScrollView);
        mHorizScrollView.addView(mHorizLayout);

        mContext = context;
        // The context is cast to SSActivity to borrow its inflater, so this view can only be built
        // from an SSActivity context. The inflated view is not attached here but added explicitly
        // below.
        View vx2 = ((SSActivity)mContext).getLayoutInflater().inflate(R.layout.empty_view,this,false);
        mEmptyText = (TextView) vx2.findViewById(R.id.empty_text);
        mEmptyText.setText("");
        LayoutParams grvParams = new LayoutParams(LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        mEmptyText.setLayoutParams(grvParams);
        addView(vx2);
        if(null != mEmptyText) mHorizLayout.setEmptyTextView(mEmptyText);
        // The API and team id are forwarded only when they already hold values.
        if(null != mAPI) mHorizLayout.setAPI(mAPI);
        if(null != currentTeamId) mHorizLayout.setTeamId(currentTeamId);
    }
}
