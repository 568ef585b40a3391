/*
 * Extends the circular photo widget with a user's thumbnail and a rank badge. setUserId looks up
 * the thumbnail URL through the app's API, loads it into the inherited imageView with Picasso, and
 * makes a tap open that user's profile screen. setRankId fetches rank data asynchronously, then on
 * the UI thread stores it, picks the badge color and invalidates the view. dispatchDraw paints the
 * badge over the children at the bottom-right corner. Lookups happen only when the activity passed
 * in is an SSActivity.
 */
package com.velnemex.velnemex.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.util.Typefaces;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class UserProfilePhoto extends CirclePhoto{

    private Ranks.RankData rankData;
    private Paint rankPaint, rankTextPaint;
    private Typeface openSansCond;

    public UserProfilePhoto(Context context) {
        super(context);
        init2(context);
    }

    public UserProfilePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        init2(context);
    }

    public UserProfilePhoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init2(context);
    }

    // Init --------------------------------------------------------------------------------------------------------------------------------

    private void init2(Context context) {
        // Clears the flag that lets the framework skip this view's own drawing.
        setWillNotDraw(false);
        openSansCond = Typefaces.get(context, "fonts/OpenSansCondensed.ttf");

        rankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rankPaint.setStyle(Paint.Style.FILL);
        // This value has zero alpha, so the badge circle is invisible until rank data supplies a
        // color.
        rankPaint.setColor(0xFFFFFF);

        rankTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rankTextPaint.setTypeface(openSansCond);
        rankTextPaint.setColor(0xffffffff);
        rankTextPaint.setTextAlign(Paint.Align.CENTER);
        setLayerType(View.LAYER_TYPE_SOFTWARE, rankTextPaint);
    }

    // Rank --------------------------------------------------------------------------------------------------------------------------------

    public void setRankId(final Activity activity, final int rankId) {

        // A rankId of -1 clears the badge at once rather than waiting for a lookup.
        if (rankId == -1) {
            rankData = null;
            invalidate();
        }

        if (activity != null && activity instanceof SSActivity) {
            final SSActivity ssActivity = (SSActivity) activity;

            final Ranks ranks = new Ranks();
            ranks.getRankData(ssActivity.getApp().getApi(), rankId, new Ranks.onGotRankData() {
                @Override
                public void gotRankData(final Ranks.RankData data) {
                    ssActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rankData = data;

                            if (rankData != null ) {
                                // 0x000000 also has zero alpha, so an unranked user gets an
                                // invisible circle, and dispatchDraw skips its text.
                                if ("NR".equals(rankData.abbreviationDisplay))
                                    rankPaint.setColor(0x000000);
                                else
                                    rankPaint.setColor(rankData.color);
                            }

                            invalidate();
                        }
                    });
                }
            });
        }
    }

    // Draw --------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (rankData != null) {

            float w = canvas.getWidth();
            float h = canvas.getHeight();

            // The badge diameter is 44% of the height, and its center sits one radius in from the
            // right and bottom edges; for a 100-pixel-high canvas the radius is 22 and the center
            // is at (w - 22, 78).
            float y = h - canvas.getHeight() * 0.44f / 2;
            float radius = canvas.getHeight() * 0.44f / 2;
            canvas.drawCircle(w - radius, y, radius, rankPaint);

            if (rankData.abbreviationDisplay != null && !"NR".equals(rankData.abbreviationDisplay)) {

                // Text size scales with the badge, giving 28.05 for a radius of 22, and the
                // baseline is raised by about a third of the line height so the centered text sits
                // within the circle.
                rankTextPaint.setTextSize(radius * 1.275f);

                Paint.FontMetrics metrics = rankTextPaint.getFontMetrics();
                int space = (int) Math.ceil(metrics.descent - metrics.ascent);

                canvas.drawText(rankData.abbreviationDisplay, w - radius, h - space * 0.325f, rankTextPaint);
            }
        }
    }

    public void setUserId(final Activity activity, final int id) {

        // An id of -1 clears the photo and returns before the click listener is touched, so any
        // earlier listener stays in place.
        if (id == -1) {
            imageView.setImageBitmap(null);
            return;
        }

        if (activity != null && activity instanceof SSActivity) {

            final SSActivity ssActivity = (SSActivity) activity;

            Map<String, Object> params = new HashMap<>();
            params.put("userId", id);

            String url = null;
            try {
                // Any lookup failure leaves url null, which falls through to the branch that
                // clears the photo.
                url = ssActivity.getApp().getApi().collectionMan.getValueAsString("user/imageThumbnailUrl", params);
            }
            catch (Exception e){
                // Don't really care if this fails... it just won't load a photo
            }

            if (!TextUtils.isEmpty(url))
                Picasso.with(activity).load(url).into(imageView);
            else {
                // Cancelling stops a pending load for an earlier user from filling the image after
                // it has been cleared.
                Picasso.with(activity).cancelRequest(imageView);
                imageView.setImageBitmap(null);
            }

            // Replaces any previous listener, and the captured id makes a tap open the profile of
            // the user from this call.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();
                    extras.putInt("profile_id", id);
                    ScreenManager.activateScreen(ssActivity, new NewProfileScreen(), extras);
                }
            });
        }
    }
}
