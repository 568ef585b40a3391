/*
 * Compound button that inflates quickshare_button and shows a blue Twitter or SMS icon for each
 * enabled channel. The setters only record flags; refresh applies them to the icons and the label
 * color.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.velnemex.R;

public class QuickShareButton extends LinearLayout {
    private Context ctx;

    private TextView textView;
    private ImageView twitterImage, smsImage;
    private boolean twitterEnabled, smsEnabled;

    public QuickShareButton(Context c, AttributeSet attrs) {
        super(c, attrs);
        ctx = c;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated views attach directly to this LinearLayout, which lets the findViewById
        // calls below find them.
        inflater.inflate(R.layout.quickshare_button, this, true);

        twitterImage = (ImageView)findViewById(R.id.twitter_image);
        smsImage = (ImageView)findViewById(R.id.sms_image);
        textView = (TextView)findViewById(R.id.qs_text);
    }

    public void setTwitterEnabled(boolean enable){
        twitterEnabled = enable;
    }

    public void setSMSEnabled(boolean enable){
        smsEnabled = enable;
    }

    /**
     * Enabled channels get their blue icon and disabled ones are hidden. If neither is enabled,
     * both icons return in grey with a grey label, so the button is never empty. Both label colors
     * use alpha 0xAA.
     */
    public void refresh(){
        boolean anyEnabled = false;

        if(twitterEnabled) {
            twitterImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.qs_twitter_blue));
            twitterImage.setVisibility(VISIBLE);
            anyEnabled = true;
        }else{
            twitterImage.setVisibility(GONE);
        }

        if(smsEnabled) {
            smsImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.qs_share_text_blue));
            smsImage.setVisibility(VISIBLE);
            anyEnabled = true;
        }else{
            smsImage.setVisibility(GONE);
        }

        if(!anyEnabled){
            twitterImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.qs_twitter_grey));
            twitterImage.setVisibility(VISIBLE);
            smsImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.qs_share_text_grey));
            smsImage.setVisibility(VISIBLE);
            textView.setTextColor(0xAABEBEBE);
        }else{
            textView.setTextColor(0xAA1B95E5);
        }
    }

}
