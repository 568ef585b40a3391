/*
 * Wraps a SocialButton with a spinning indicator on top of it, both inflated from social_layout by
 * every constructor. Calls to set the service, state and decoration are passed on to the button,
 * and setCanClick sets clickability on both the frame and the button. The indicator starts hidden
 * and is shown and animated only on request.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SocialLayout extends FrameLayout {

    SocialButton button = null;
    ImageView imageView = null;


    public SocialLayout(Context context) {
        super(context);
        initView(context);

    }

    public SocialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public SocialLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setCanClick(Boolean val){
        super.setClickable(val);

        // The button is null when social_layout has no SocialButton with that id.
        if( button != null ){
            button.setClickable(val);
        }
    }


    public void setService(SocialButton.SocialService val){
        button.setService(val);
    }



    public void showProgressWheel(Boolean val){
        if(val) {
            // bringToFront makes the spinner draw above the button inside the FrameLayout.
            imageView.bringToFront();
            // spin_indicator must be an Animatable drawable, or the cast on the next line throws.
            imageView.setVisibility(View.VISIBLE);
            ((Animatable) (imageView.getDrawable())).start();
        } else {
            imageView.setVisibility(View.INVISIBLE);
            ((Animatable) (imageView.getDrawable())).stop();
        }
    }

    public void setState(Boolean val){
        button.setState(val);
    }

    public void setDecoration(SocialDecoration val){
        button.setDecoration(val);

    }

    private void initView(Context context){
        View view = inflate(context, R.layout.social_layout, this);
        button = (SocialButton) view.findViewById(R.id.SL_socialButton);
        imageView = (ImageView) view.findViewById(R.id.SL_indicator);
        imageView.setVisibility(View.INVISIBLE);
        // The image is set once here, so showProgressWheel only has to toggle visibility and the
        // animation.
        imageView.setImageResource(R.drawable.spin_indicator);
    }

}
