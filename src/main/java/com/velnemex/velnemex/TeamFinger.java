/*
 * A view that paints a tinted foam-finger shape over a translucent drop shadow and can play a
 * grow-then-shrink "cheer" pulse. cheerAnimation sets the animating flag and starts the grow
 * animation. When that ends, onAnimationEnd clears the flag and starts the shrink, so a second
 * cheer during the pulse is ignored. setColors only stores the tints, which onDraw reads on its
 * next pass. The width field picks which set of mask drawables is used.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

public class TeamFinger extends View {
	
	/**
	 * The default outline is opaque gray; the inner colour 0 is fully transparent until setColors
	 * is called.
	 */
	int outsideColor = Color.argb(255, 123, 123, 123);
	int insideColor = 0;
	/**
	 * Compared exactly in onDraw, where only 26 and 32 select a mask set.
	 */
	float width = 26;
	float height = 26;
	
	/**
	 * True from the start of the grow animation until it ends; it guards against overlapping
	 * cheers.
	 */
	Boolean animating = false;
	
	public TeamFinger(Context context) {
		super(context);
		
		if (isInEditMode()) {
			
		} 
	}
	
	public TeamFinger(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) {
			
		} 
	}
	
	public void setColors(int inside, int outside) {
		outsideColor = outside;
		insideColor = inside;
	}
	
	/**
	 * Runs after either animation ends; the flag tells them apart, so the end of the shrink finds
	 * it false and the chain stops.
	 */
	public void onAnimationEnd() {
		super.onAnimationEnd();
		
		if (animating) {
			animating = false;
			// The pivot (0, 80) is in pixels from the view's left and top, so growing and
			// shrinking happen around that point.
			ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, 0, 80);
			anim.setDuration(200);
			startAnimation(anim);
		}
	}
	
	public void cheerAnimation() {
		if (animating) {
			return;
		}
		
		animating = true;
		ScaleAnimation anim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, 0, 80);
		anim.setDuration(200);
		startAnimation(anim);
	}
	
    @Override
    public void onDraw(Canvas canvas) {
        
        if (isInEditMode()) {
            // no go
        } else {
            // Masks are tinted through the application-wide UIManager, so the application context
            // must be the app's own application class.
            UIManager uiMan = ((VelneMexApplication)VelneMexApplication.getAppContext()).getUIManager();
            
            // select the appropriate mask
            Bitmap outsideMask = null, insideMask = null, shadowMask = null;
            if (width == 26) {
            	outsideMask = uiMan.maskImageInColor(R.drawable.foam_finger_masks_w52, outsideColor);
            	insideMask = uiMan.maskImageInColor(R.drawable.foam_finger_masks_front_w52, insideColor);
            	// The shadow is the outline mask tinted black at alpha 50 of 255.
            	shadowMask = uiMan.maskImageInColor(R.drawable.foam_finger_masks_w52, Color.argb(50, 0, 0, 0));
            } else if (width == 32) {
            	outsideMask = uiMan.maskImageInColor(R.drawable.foam_finger_bg_mask_w64, outsideColor);
            	insideMask = uiMan.maskImageInColor(R.drawable.foam_finger_fg_mask_w64, insideColor);
            	shadowMask = uiMan.maskImageInColor(R.drawable.foam_finger_bg_mask_w64, Color.argb(50, 0, 0, 0));
            }
            
            // draw the drop shadow
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            
            // Keeps the mask's aspect ratio at full canvas width; for example, a 52×80 mask on a
            // 26-pixel-wide canvas gives a height of 40.
            float scaledHeight = ((float)outsideMask.getHeight()/(float)outsideMask.getWidth()) * canvas.getWidth();
            // The shadow is pinned to the canvas bottom while the shapes are drawn from the top,
            // so the shadow sits lower by the spare height.
            float top = canvas.getHeight() - scaledHeight;
            if (shadowMask != null) {
            	canvas.drawBitmap(shadowMask, new Rect(0,0,outsideMask.getWidth(),outsideMask.getHeight()), new Rect(0,(int)top,canvas.getWidth(),(int)(top+scaledHeight)), paint);
            }
            
            // draw the outside shape
            if (outsideMask != null) {
            	canvas.drawBitmap(outsideMask, new Rect(0,0,outsideMask.getWidth(),outsideMask.getHeight()), new Rect(0,0,canvas.getWidth(),(int)scaledHeight), paint);
            }
            
            // draw the inside shape
            if (insideMask != null) {
            	// A fresh anti-aliased paint is used for the inner layer.
            	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            	canvas.drawBitmap(insideMask, new Rect(0,0,insideMask.getWidth(),insideMask.getHeight()), new Rect(0,0,canvas.getWidth(),(int)scaledHeight), paint);
            }
            
        }
    }
	

}
