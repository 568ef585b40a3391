/*
 * An image button for a share toolbar that shows one of five service icons, gray when deselected
 * and in a service colour when selected. setService records the type and a default icon scale. The
 * first onLayout with a non-zero width tints the matching mask, scales it to width × scale with
 * its aspect ratio kept, and builds both bitmaps. refresh then shows whichever bitmap matches the
 * selection state. setActivity must be called before the first layout, because onLayout reads the
 * UIManager through mActivity.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ToolbarImageButton extends ImageButton {

	/**
	 * These are the only codes setService and onLayout act on; any other value leaves both bitmaps
	 * null.
	 */
	public static final int SERVICE_FACEBOOK = 1;
	public static final int SERVICE_TWITTER = 2;
	public static final int SERVICE_MESSAGES = 3;
	public static final int SERVICE_PHOTO = 4;
	public static final int SERVICE_HASHTAG = 5;
	
	private Integer mServiceType = 0;
	/**
	 * This is the fraction of the button width the icon fills. 0 means unset, so setService fills
	 * in a default only then, and a scale set earlier survives later setService calls.
	 */
	private double mScale = 0;
	
	protected int disabledColor = Color.argb(255, 137, 137, 137);
	
	/**
	 * Both bitmaps are built once in onLayout and stay null before that, so an earlier refresh
	 * shows no image.
	 */
	private Bitmap selectedBitmap;
	private Bitmap deselectedBitmap;
	
	private SSActivity mActivity;
	
    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // specify a transparent bg
        this.setBackgroundColor(Color.argb(0, 255, 255, 255));
        
    }
    
    public void setActivity(SSActivity activity) {
    	mActivity = activity;
    }
    
    /**
     * Overridden so that every change of selection immediately swaps the shown bitmap.
     */
    public void setSelected(boolean selected) {
    	super.setSelected(selected);
    	this.refresh();
    }
    
    public void setService(Integer service) {
    	mServiceType = service;
    	switch (mServiceType) {
		case SERVICE_PHOTO:
			if (mScale == 0) {
				mScale = 0.6;
			}
			break;
		case SERVICE_FACEBOOK:
			if (mScale == 0) {
				mScale = 0.5;
			}
			break;
		case SERVICE_TWITTER:
			if (mScale == 0) {
				mScale = 0.5;
			}
			break;
		case SERVICE_MESSAGES:
			if (mScale == 0) {
				mScale = 0.5;
			}
			break;
		case SERVICE_HASHTAG:
			if (mScale == 0) {
				mScale = 0.6;
			}
			break;
		default:
			break;
		}
    	this.refresh();
    }
    
    
    /**
     * Only picks between the two cached bitmaps and never builds them.
     */
    public void refresh() {
    	if (this.isSelected()) {
			this.setImageBitmap(selectedBitmap);
		} else {
			this.setImageBitmap(deselectedBitmap);
		}
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	Bitmap original;
    	float width = (right-left);
    	
    	UIManager uiMan = mActivity.mApp.getUIManager();
    	
    	// Bitmaps are built once. Later layouts, even at a different width, keep the first ones.
    	if (width != 0 && deselectedBitmap == null) {   		
    		switch (mServiceType) {
			case SERVICE_FACEBOOK:
				original = uiMan.maskImageInColor(R.drawable.share_facebook_mask_box, disabledColor);
				
				// For example, a 200-pixel button at scale 0.5 gives a 100-pixel icon, and an
				// 80×60 mask then gets a height of (60/80)×100 = 75.
				width = (float)(width * mScale);
	        	float hTemp = ((float)original.getHeight()/(float)original.getWidth()) * width;
	        	int height = (int)hTemp;
	        	
	        	// Both sizes are truncated to whole pixels.
	        	Bitmap scaled = Bitmap.createScaledBitmap(original, (int)width, height, true);
	        	if (scaled != null) {
		        	// Both states come from the same scaled shape and differ only in tint.
		        	deselectedBitmap = uiMan.maskImageInColor(scaled, disabledColor);
	        		selectedBitmap = uiMan.maskImageInColor(scaled, Color.argb(255, 59, 89, 152)); // facebook selection blue
	        	}
				break;
			case SERVICE_TWITTER:
				original = uiMan.maskImageInColor(R.drawable.share_twitter_mask, disabledColor);
				
				width = (float)(width * mScale);
	        	float hTemp2 = ((float)original.getHeight()/(float)original.getWidth()) * width;
	        	int height2 = (int)hTemp2;
	        	
	        	Bitmap scaled2 = Bitmap.createScaledBitmap(original, (int)width, height2, true);
	        	if (scaled2 != null) {
		        	deselectedBitmap = uiMan.maskImageInColor(scaled2, disabledColor);
		        	selectedBitmap = uiMan.maskImageInColor(scaled2, Color.argb(255, 95, 175, 239)); // twitter selection blue		        	
	        	}
				break;
			case SERVICE_MESSAGES:
				original = uiMan.maskImageInColor(R.drawable.share_message_mask, disabledColor);
				
				width = (float)(width * mScale);
	        	float hTemp3 = ((float)original.getHeight()/(float)original.getWidth()) * width;
	        	int height3 = (int)hTemp3;
	        	
	        	Bitmap scaled3 = Bitmap.createScaledBitmap(original, (int)width, height3, true);
	        	if (scaled3 != null) {
	        		deselectedBitmap = uiMan.maskImageInColor(scaled3, disabledColor);
		        	// For this service the selected tint is white instead of a brand colour.
		        	selectedBitmap = uiMan.maskImageInColor(scaled3, Color.argb(255, 255, 255, 255)); // white
	        	}

				break;
			case SERVICE_PHOTO:
				original = uiMan.maskImageInColor(R.drawable.camera_mask, disabledColor);
					
				width = (float)(width * mScale);
	        	float hTemp4 = ((float)original.getHeight()/(float)original.getWidth()) * width;
	        	int height4 = (int)hTemp4;
	        	
	        	Bitmap scaled4 = Bitmap.createScaledBitmap(original, (int)width, height4, true);
	        	if (scaled4 != null) {
	        		deselectedBitmap = uiMan.maskImageInColor(scaled4, disabledColor);
		        	selectedBitmap = uiMan.maskImageInColor(scaled4, Color.argb(255, 22, 118, 185));
	        	}
	        	
				break;
			case SERVICE_HASHTAG:
				original = uiMan.maskImageInColor(R.drawable.hashtag_mask, disabledColor);
				
				width = (float)(width * mScale);
	        	float hTemp5 = ((float)original.getHeight()/(float)original.getWidth()) * width;
	        	int height5 = (int)hTemp5;
	        	
	        	Bitmap scaled5 = Bitmap.createScaledBitmap(original, (int)width, height5, true);
	        	if (scaled5 != null) {
		        	deselectedBitmap = uiMan.maskImageInColor(scaled5, disabledColor);
		        	selectedBitmap = uiMan.maskImageInColor(scaled5, Color.argb(255, 22, 118, 185));
	        	}
	        	
				break;
			default:
				break;
			}
    		
        	// Shows the new bitmap at once instead of waiting for the next setSelected.
        	this.refresh();
    	}
    	
    	
    }
}
