/*
 * A Button that shows a two-line title, a home/away label over a team name, and, when selected,
 * tints the whole text, bolds the first line and paints a check-circle bitmap near its top-right
 * corner. setTitles and setState both store their values and then rebuild the styled text through
 * setupTitle, so the labels and the selected flag always pass through the same styling code.
 * onDraw lets Button draw itself first and then overlays the icon. The constructor takes resources
 * and the font from the application's current activity, so that activity must be set before the
 * button is inflated.
 */
package com.velnemex.velnemex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velnemex.velnemex.util.Typefaces;

public class RootingButton extends Button
{
    boolean selected = false;
    /**
     * Fraction of the canvas used for the icon's longer side: canvas width when the bitmap is
     * wider than tall, canvas height otherwise.
     */
    float iconScale = 0.3f;
    String teamName = "";
    String homeOrAway = "";
    Typeface robotoBold = null;
    VelneMexApplication mApp;
    Activity mActivity;
    protected Bitmap bmp;

    public RootingButton(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Resources and the typeface come from mApp.currentActivity, not from the context passed
        // in; a null currentActivity makes the next lines throw.
        mApp = (VelneMexApplication)VelneMexApplication.getAppContext();
        mActivity = mApp.currentActivity;
        this.bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.check_circle);
        robotoBold = Typefaces.get(mActivity, "fonts/Roboto-Bold.ttf");
    }


    public void setTitles(String homeOrAway, String teamName)
    {
        this.homeOrAway = homeOrAway;
        this.teamName = teamName;
        setupTitle();
    }

    public void setupTitle()
    {
        // Example: homeOrAway "Home" and teamName "Lions" give "Home\nLions" (length 10); the 0.8
        // size span then runs from 5 to 10, starting one past the label so it skips the newline
        // and covers only "Lions".
        SpannableString ss2=  new SpannableString(homeOrAway + "\n" + teamName);

        if (teamName != null && homeOrAway != null)
        {
            ss2.setSpan(new RelativeSizeSpan(0.8f), homeOrAway.length()+1, ss2.length(), 0);
        }

        if (selected)
        {
            // Selected state colours the whole text and switches only the first line, from 0 to
            // homeOrAway.length(), to the bold font.
            ss2.setSpan(new ForegroundColorSpan(SSColor.VELNEMEX_BLUE.value), 0, ss2.length(), 0);
            if (homeOrAway != null)
                ss2.setSpan(new CustomTypefaceSpan( robotoBold), 0, homeOrAway.length(), 0);
        }

        setText(ss2);
    }

    public boolean getSelected()
    {
        return selected;
    }

    /**
     * Only flips the flag and restyles the text; onDraw reads the same flag, so the check icon
     * follows the text state on the next draw.
     */
    public void setState(Boolean state)
    {
        selected = state;
        setupTitle();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        int drawWidth, drawHeight;

        // Keeps the bitmap's aspect ratio. For a 100x50 bitmap on a 400x200 canvas: drawWidth =
        // 400*0.3 = 120 and drawHeight = 120*0.5 = 60; a square bitmap on the same canvas takes
        // the else branch, giving 60x60.
        if (bmp.getWidth() > bmp.getHeight())
        {
            drawWidth = (int)(canvas.getWidth() * iconScale);
            drawHeight = (int)(drawWidth * ((float)bmp.getHeight() / bmp.getWidth()));
        }
        else
        {
            drawHeight = (int)(canvas.getHeight() * iconScale);
            drawWidth = (int)(drawHeight * ((float)bmp.getWidth() / bmp.getHeight()));
        }

        // With canvas width 400 and drawWidth 60, a "Neutral" button puts the icon at x = 310
        // (half an icon in from the edge), any other label at x = 340 (flush right); both start
        // 10% of the height down.
        int offsetLeftNeutral = (int)(canvas.getWidth()-drawWidth*1.5);
        int offsetLeftRight = (canvas.getWidth()-drawWidth);
        int offsetTop = (int)(canvas.getHeight()*0.1);

        if (bmp != null && selected)
        {
            // Case-sensitive exact match on "Neutral"; every other label, including empty, takes
            // the flush-right position.
            if (homeOrAway != null && homeOrAway.compareTo("Neutral") == 0)
            {
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new Rect(offsetLeftNeutral, offsetTop, offsetLeftNeutral + drawWidth, offsetTop + drawHeight), paint);
            }
            else
            {
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                        new Rect(offsetLeftRight, offsetTop, offsetLeftRight + drawWidth, offsetTop + drawHeight), paint);
            }
        }


    }

    /**
     * Signature fits an XML onClick handler; it only ever selects, never deselects.
     */
    public void clicked(View view)
    {
        setState(true);
    }

}
