/*
 * A toggle button for choosing a share target: it draws a service icon centred over a background
 * that depends on whether it is selected, and can overlay a lock or a red X. setService loads the
 * icon bitmaps through the application's UIManager and sets the icon scale. setState, clicked and
 * chooserCallbackRefresh change or re-apply the background. onDraw sizes the icon from the shorter
 * canvas side, keeping its aspect ratio. setService does nothing if no activity was captured at
 * construction, so the icon then stays unset.
 */
package com.velnemex.velnemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class SocialButton extends Button implements chooserCallback {
    /**
     * The service-specific background is used only when this is true and a service has been set.
     */
    boolean selected = false;
    Activity mActivity;
    Boolean clickable = true;
    VelneMexApplication mApp;
    protected Bitmap bmp, lockBmp, redxBmp;

    public enum SocialService {
        FACEBOOK_SVC,
        TWITTER_SVC,
        VELNEMEX_SVC,
        MESSAGE_SVC
    }
    SocialService service = null;

    /**
     * The fraction of the shorter canvas side that the icon's longer edge fills; setService
     * overwrites it per service.
     */
    float iconScale = 0.6f;

    SocialDecoration mDecoration = SocialDecoration.DECOR_NONE;

    public SocialButton(Context context, AttributeSet attr) {
        super(context, attr);
        // The application context must be a VelneMexApplication. The activity is captured only
        // once, here.
        mApp  = (VelneMexApplication) VelneMexApplication.getAppContext();
        mActivity = mApp.currentActivity;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * The disabled drawable is used whenever the button is unselected or no service is set yet, so
     * calling setState before setService shows the disabled look.
     */
    public void setBackground() {
        if (selected && service != null) {
            switch (service) {
                case FACEBOOK_SVC:
                    setBackgroundResource(R.drawable.share_facebook_button);
                    break;
                case TWITTER_SVC:
                    setBackgroundResource(R.drawable.share_twitter_button);
                    break;
                case VELNEMEX_SVC:
                    setBackgroundResource(R.drawable.share_velnemex_button);
                    break;
                case MESSAGE_SVC:
                    setBackgroundResource(R.drawable.share_messages_button);
                    break;
            }
        } else {
            setBackgroundResource(R.drawable.share_disabled_button);
        }
    }

    public void setService(SocialService newSvc) {
        if (mActivity == null) {
            return;
        }
        UIManager uiman = mApp.getUIManager();

        service = newSvc;
        // The red X is loaded for every service, so DECOR_REDX can be drawn whichever service is
        // active.
        redxBmp = uiman.getResourceBitmap(R.drawable.redx);

        switch (newSvc) {
            case FACEBOOK_SVC:
                iconScale = 0.8f;
                bmp = uiman.maskImageInColor(R.drawable.share_facebook_mask, Color.WHITE);
                break;
            case TWITTER_SVC:
                iconScale = 0.6f;
                bmp = uiman.maskImageInColor(R.drawable.share_twitter_mask, Color.WHITE);
                break;
            case VELNEMEX_SVC:
                iconScale = 0.6f;
                bmp = uiman.getResourceBitmap(R.drawable.share_velnemex_logo);
                lockBmp = uiman.getResourceBitmap(R.drawable.tiny_lock);
                // Only the VelneMex service sets a decoration. The other services keep whatever
                // decoration was set before.
                setDecoration(SocialDecoration.DECOR_LOCK);
                break;
            case MESSAGE_SVC:
                iconScale = 0.7f;
                bmp = uiman.maskImageInColor(R.drawable.share_message_mask, Color.WHITE);
                break;
        }

        // Re-applied so that a selection made earlier picks up the new service's drawable.
        setBackground();
    }

    public void setDecoration(SocialDecoration dec) {
        mDecoration = dec;
    }

    public void setState(Boolean state) {
        selected = state;
        setBackground();
    }

    public void chooserCallbackRefresh() {
        setBackground();
    }
    /**
     * This takes a Boolean, so it overloads rather than overrides View.setClickable(boolean); a
     * call with a primitive argument goes to the framework method and leaves the clickable field
     * unchanged.
     */
    public void setClickable(Boolean state) {
        super.setClickable(state);
        this.clickable = state;
    }

    public void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        Rect r = null;

        int w = 0;
        int h = 0;
        int ww = canvas.getWidth();
        int hh = canvas.getHeight();
        if (ww > hh) {
            ww = hh;    // min of W,H
        }

        if (bmp != null) {
            // Example: a 100x80 canvas gives ww=80; a 200x100 bitmap at scale 0.6 gives w=48 and
            // h=24, so x=(100-48)/2=26 and y=(80-24)/2=28.
            if (bmp.getWidth() > bmp.getHeight()) {
                w = (int) (ww * iconScale);
                h = (int) (w * ((float) bmp.getHeight()/(float) bmp.getWidth()));
            } else {
                h = (int) (ww * iconScale);
                w = (int) (h * ((float) bmp.getWidth()/(float) bmp.getHeight()));
            }
        }
        // With no bitmap, w and h stay 0, so x and y mark the canvas centre and the lock overlay
        // is anchored there.
        int x = (canvas.getWidth() - w) / 2;
        int y = (canvas.getHeight() - h) / 2;

        if (bmp != null) {
            r = new Rect(x, y, x + w, y + h);
            Rect sr = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            canvas.drawBitmap(bmp, sr, r, paint);
        }

        if (this.mDecoration == SocialDecoration.DECOR_LOCK && lockBmp != null) {
            // overlay lock in bottom right
            int lw = lockBmp.getWidth() / 2;
            int lh = lockBmp.getHeight() / 2;
            int lx = x + w, ly = y + h - lh / 2;

            Rect lr = null;
            lr = new Rect(lx, ly, lx + lw, ly + lh);
            Rect lsr = new Rect(0, 0, lockBmp.getWidth(), lockBmp.getHeight());
            canvas.drawBitmap(lockBmp, lsr, lr, paint);
        } else if (this.mDecoration == SocialDecoration.DECOR_REDX && redxBmp != null) {
            // overlay red x in bottom right
            int lx = canvas.getWidth() - redxBmp.getWidth();
            int ly = canvas.getHeight() - redxBmp.getHeight();
            canvas.drawBitmap(redxBmp, lx, ly, paint);
        }
    }


    /**
     * button is clicked by user.  Toggle the state from selected to not selected,
     * or the reverse.
     */

    public void clicked(View v) {
        // The flag is toggled without checking the clickable field.
        selected = !selected;
        setBackground();
    }
}
