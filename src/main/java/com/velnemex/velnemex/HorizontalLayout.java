/*
 * A horizontal strip that shows a team's composite thumbnails and opens a picture screen when one
 * is tapped. setAPI must come before setTeamId, which queues a "games.posts.search" request asking
 * for 20 posts. apiCallback maps each returned game post id to its composite id through the
 * collection manager, then on the UI thread replaces pics and rebuilds the children. Each child is
 * a square CompositeView sized by the last laid out height, and the strip stays hidden until pics
 * is non-empty. An optional text view shows search and empty status.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.ViewImageScreen;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HorizontalLayout extends LinearLayout implements apiCallback, View.OnClickListener {
    Context mContext;
    /**
     * Holds Integer composite ids; an entry can be null when a post has no composite, and
     * buildLayout skips such entries.
     */
    ArrayList pics;   // compositeIds
    SSAPI mAPI;
    /**
     * Stays 0 until the first layout, so views built before then get size 0 and the measured width
     * is computed as 0.
     */
    Integer mHeight;
    Integer currentTeamId;

    View mEmptyView;
    TextView mEmptyTextView;


    public HorizontalLayout(Context context) {
        super(context);
        mAPI = null;
        mContext = null;
        pics = new ArrayList();
        currentTeamId = mHeight = 0;
        mContext = context;
        mEmptyView = null;
        mEmptyTextView = null;
        init();
    }

    public HorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAPI = null;
        mContext = null;
        pics = new ArrayList();
        currentTeamId = mHeight = 0;
        mContext = context;
        mEmptyView = null;
        mEmptyTextView = null;
        init();
    }

    public HorizontalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAPI = null;
        mContext = null;
        pics = new ArrayList();
        currentTeamId = mHeight = 0;
        mContext = context;
        mEmptyView = null;
        mEmptyTextView = null;
        init();
    }

    public void init() {
        // Hidden from construction until buildLayout finds at least one picture.
        this.setVisibility(View.GONE);
    }

    public void setAPI(SSAPI api) {
        mAPI = api;
    }

    /**
     * A null id is ignored and sends no request; setAPI must already have supplied mAPI.
     */
    public void setTeamId(Integer teamId) {
        if (teamId == null) {
            return;
        }
        currentTeamId = teamId;

        Map param = new HashMap();
        param.put("teamId", currentTeamId);
        param.put("onlyComposites", true);
        param.put("count", 20);

        // The status text only appears if setEmptyTextView was called earlier.
        if (mEmptyTextView != null) {
            mEmptyTextView.setText("Looking for pictures...");
        }

        mAPI.addRequestWhenConnected("games.posts.search", param, this);
    }

    // Keep the laid out height; it sizes each composite view
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // For example, top 0 and bottom 120 give a height of 120, which is used as each
        // thumbnail's side.
        mHeight = b - t;
    }

    public Integer getArrayWidth(ArrayList list) {
        if (list == null) {
            return 0;
        }
        // Each thumbnail is as wide as the strip is high; for example a height of 120 with 5
        // pictures gives 600.
        return mHeight * list.size();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height comes from the parent's measure spec, while the width is computed from the
        // pictures.
        int mDesiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        Integer mDesiredWidth = getArrayWidth(pics);
        // The context must be an SSActivity, because the cast supplies the UI manager.
        SSActivity activity = (SSActivity) mContext;
        UIManager ui = activity.mApp.getUIManager();
        int sw = (int) ui.sw();

        // The width is never below ui.sw(); for example 600 against 1080 measures 1080.
        if (mDesiredWidth < sw) {
            mDesiredWidth = sw;
        }

        // Measure Width
        int chosenWidth = mDesiredWidth;
        int chosenHeight = mDesiredHeight;
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    protected void buildLayout() {
        // Every rebuild discards the previous children and creates new ones from pics.
        removeAllViews();

        if (pics == null || pics.size() == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        int t = pics.size();

        for (int i = 0; i < t; i++) {
            Object temp = null;
            Integer compositeId = null;

            // A non-Integer entry fails the cast, and the catch turns it into null so that entry
            // is skipped.
            try {
                temp = pics.get(i);
                compositeId = (Integer) temp;
            } catch (Exception e) {
                compositeId = null;
            }

            if (compositeId != null) {
                CompositeView cv = new CompositeView(mContext);

                // A fully transparent selection colour, so tapping leaves no visible tint.
                cv.mSelectedColor = Color.argb(0, 255, 255, 255);
                cv.setSize(mHeight, mHeight);
                // The tag carries the composite id that onClick reads back.
                cv.setTag(compositeId);
                cv.setOnClickListener(HorizontalLayout.this);
                cv.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                this.addView(cv);


                // The picture thumbnail is tried first, then the video thumbnail; with neither,
                // the view is hidden.
                Map param = new HashMap();
                param.put("compositeId", compositeId);
                String temps = mAPI.collectionMan.getValueAsString(
                        "composite/compositePictureThumbnailUrl", param);

                if ( temps != null && temps.length() > 0 ) {
                    cv.setVisibility(VISIBLE);

                    // Picasso loads the image asynchronously into the view.
                    Picasso.with(mContext).load(temps).into(cv);
                } else {
                    temps = mAPI.collectionMan.getValueAsString(
                            "composite/videoCompositeThumbnailUrl", param);
                    if (temps != null && temps.length() > 0) {
                        cv.setVisibility(VISIBLE);
                        Picasso.with(mContext).load(temps).into(cv);
                    } else {
                        cv.setVisibility(GONE);
                    }
                }
            }
        }
        invalidate();
    }

    public void setEmptyTextView(TextView view) {
        mEmptyTextView = view;
    }


    @Override
    public void apiCallback(SSMap method) {
        // Only "games.posts.search" results are handled; any other method name is ignored.
        String comp = method.getString("method");

        if (comp.compareTo("games.posts.search") == 0) {
            // The list is filled here and assigned to pics only inside the UI-thread runnable,
            // where buildLayout reads it.
            final ArrayList newPics = new ArrayList();

            SSMap resp = method.getMap("response");
            if (resp != null) {
                SSMap res = resp.getMap("result");
                if (res != null) {
                    ArrayList temp = (ArrayList) res.getObject("gamePostIds");
                    if (temp != null) {
                        for (Object gamePostId : temp) {
                            Map m = new HashMap();
                            m.put("gamePostId", gamePostId);
                            Object compositeId = mAPI.collectionMan.getValue(
                                    "gamePost/compositeId", m);
                            // A post without a composite adds null here, and buildLayout later
                            // skips it.
                            newPics.add((Integer) compositeId);
                        }
                    }
                }
            }
            ((SSActivity) mContext).runOnUiThread(new Runnable() {
                // Runs even when the response carries no ids, so the strip hides and the empty
                // message is shown.
                @Override
                public void run() {
                    pics = newPics;
                    buildLayout();

                    if (pics == null || pics.size() == 0) {
                        if (mEmptyTextView != null) {
                            mEmptyTextView.setText("No game photos for this team.");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void methodCallback(SSMap data) {

    }

    @Override
    public void collectionCallback(String collection, SSMap data) {

    }

    @Override
    public void onClick(View cview) {
        CompositeView iv = (CompositeView)cview;
        // Each tap flips the view's selected state.
        iv.setSelected(!iv.isSelected());

        Integer compositeId = (Integer) cview.getTag();

        // The id comes from the tag set in buildLayout.
        if (compositeId != null && compositeId instanceof Integer) {
            // open the screen
            Bundle bun = new Bundle();
            bun.putInt("compositeId", compositeId);


            Context context = this.getContext();
            // The screen opens only when the view is hosted in an SSActivity, and it receives the
            // composite id under "compositeId".
            if (context != null && context instanceof SSActivity) {

                SSActivity act = (SSActivity) context;
                ViewImageScreen screen = new ViewImageScreen();
                ScreenManager.activateScreen(act, screen, (Bundle) bun);
            }
        }
    }
}
