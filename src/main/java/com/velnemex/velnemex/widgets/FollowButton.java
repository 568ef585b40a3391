/*
 * Acts as a rounded button that wraps an inflated icon-and-label layout, filling its background
 * with a set color. It switches between follow, following, edit-profile and a spinning wait state.
 * init inflates the child and adds it, onLayout rebuilds the rounded outline for the current size
 * and stretches the child over it, and dispatchDraw clips to that outline, fills it, then draws
 * the child. setColor must be called before anything appears, because dispatchDraw skips even the
 * children until then. setFollowing reads profileMode and followSuffix, so those are set first. A
 * waitSpin state lasts until setFollowing clears it.
 */
package com.velnemex.velnemex.widgets;

import com.velnemex.velnemex.R;

public class FollowButton extends android.widget.LinearLayout {

    protected android.content.Context ctx = null;

    android.widget.LinearLayout layoutView;
    android.graphics.Paint fillPaint = null;
    android.graphics.Path path = null;
    android.graphics.RectF rect = null;
    android.widget.TextView followText;
    android.widget.ImageView imageView;

    boolean colorSet = false;

    String followSuffix = " Team";
    boolean isFollowing;
    boolean profileMode = false;
    android.graphics.drawable.AnimationDrawable waitIndicator;


    public FollowButton(android.content.Context context) {
        super(context);
        init(context);
    }

    public FollowButton(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public void init(android.content.Context context) {
        ctx = context;
        // Inflating with a null root ignores the XML root's layout_* attributes; the child is
        // sized by hand in onLayout instead.
        this.layoutView = (android.widget.LinearLayout)android.view.LayoutInflater.from(context).inflate(R.layout.team_follow_button, null);
        this.imageView = (android.widget.ImageView)layoutView.findViewById(R.id.image);
        // The white filter stays on the ImageView, so every icon later swapped in by setFollowing
        // is tinted white too.
        this.imageView.setColorFilter(0xFFFFFFFF);
        this.followText = (android.widget.TextView)layoutView.findViewById(R.id.followText);
        path = new android.graphics.Path();
        rect = new android.graphics.RectF();
        fillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.addView(layoutView);
        this.setWillNotDraw(false);
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        // One AnimationDrawable instance is loaded here and reused by every waitSpin call.
        waitIndicator = (android.graphics.drawable.AnimationDrawable)ctx.getResources().getDrawable(R.drawable.spin_indicator);
    }

    public void setColor(int color) {
        colorSet = true;
        fillPaint.setColor(color);
    }


    public void setEditProfileMode(boolean profileMode) {
        this.profileMode = profileMode;
        this.invalidate();
    }

    public void setFollowSuffix(String followSuffix) {
        this.followSuffix = followSuffix;
    }

    public boolean getIsFollowing() {
        return this.isFollowing;
    }

    /**
     * Undoes what waitSpin changed: it clears the spinner background and restores the 1× scale. In
     * profile mode the flag is still stored, but the label and icon are fixed to the edit-profile
     * ones.
     */
    public void setFollowing(boolean following) {
        this.isFollowing = following;
        this.imageView.setBackgroundDrawable(null);
        this.imageView.setScaleX(1f);
        this.imageView.setScaleY(1f);

        if (profileMode) {
            this.followText.setText("Edit Profile");
            this.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_edit));
            return;
        }


        if (this.isFollowing) {
            // followSuffix fills the placeholder in the string resource. Its default " Team"
            // carries its own leading space.
            this.followText.setText(String.format(getResources().getString(R.string.following), followSuffix));
            this.imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_solid_icon_mask));
        } else {
            this.followText.setText(String.format(getResources().getString(R.string.follow), followSuffix));
            this.imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_icon_mask));
        }
    }


    /**
     * Replaces the icon with the spinner as the background, shrunk to 55%. The start is posted to
     * the image view's queue, so it runs on a later main-thread pass rather than inside this call.
     * setVisible(true, true) restarts the frames from the first one each time.
     */
    public void waitSpin() {
        this.imageView.setImageDrawable(null);
        this.imageView.setBackgroundDrawable(waitIndicator);
        this.imageView.setScaleX(0.55f);
        this.imageView.setScaleY(0.55f);

        this.imageView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        waitIndicator.setVisible(true, true);
                        waitIndicator.start();
                    }
                });
    }

    @Override
    public void onLayout(boolean a, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // The corner radius is 10% of the height: a 40 px tall button gets 4 px corners.
        float radius = h * 0.1f;

        // Resetting first leaves only the rectangle for the current size in the path.
        path.reset();
        rect.set(0, 0, w, h);
        this.path.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW);

        // LinearLayout's own arrangement is bypassed here. The single child always covers the
        // whole button.
        this.layoutView.layout(0, 0, w, h);
    }


    @Override
    protected void dispatchDraw(android.graphics.Canvas c) {
        if (!colorSet) {
            return;
        }
        if (path != null && fillPaint != null) {
            // The clip stays active through super.dispatchDraw, so the child is also cut to the
            // rounded corners.
            c.clipPath(path);
            c.drawPath(path, fillPaint);
        }
        super.dispatchDraw(c);
    }
}
