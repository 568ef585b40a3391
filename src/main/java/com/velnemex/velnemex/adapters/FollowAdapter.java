/*
 * Shows a list of users in a RecyclerView, one row per FollowInfo, with a profile thumbnail and a
 * rank badge. setData and clear swap the backing list and post notifyDataSetChanged to the UI
 * thread, so they can be called from other threads. onBindViewHolder looks up each user's
 * thumbnail URL and rank id through the app API's collection manager. It loads the image with
 * Picasso and fetches the rank data asynchronously. Row taps report the bound user id to the
 * listener given to setClickListener.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.util.RecyclerClickListener;
import com.velnemex.velnemex.util.Typefaces;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.RankView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {

    /**
     * Backing list; after setData it is the caller's own list object, and a null list is tolerated
     * by getItemCount and onBindViewHolder.
     */
    private ArrayList<FollowInfo> data = new ArrayList<>();
    private final SSActivity ctx;
    private final Typeface openSansCond;
    /**
     * Null until setClickListener is called; taps are ignored while it is null.
     */
    private RecyclerClickListener clickListener;

    /**
     * Replaces the list reference, then posts the change notification to the UI thread, where
     * RecyclerView must be notified; with a null activity no notification is posted.
     */
    public void setData(ArrayList<FollowInfo> data) {
        this.data = data;
        if(ctx != null) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void setClickListener(RecyclerClickListener listener) {
        clickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        final CirclePhoto profilePic;
        final RankView rankView;
        final TextView rankText;
        /**
         * User id of the row currently bound: onBindViewHolder sets it, clicks report it, and the
         * rank callback compares against it to detect a recycled holder.
         */
        int id;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            profilePic = (CirclePhoto) itemView.findViewById(R.id.profile_pic);
            profilePic.setBackgroundColor(0xffffff);
            profilePic.setColor(0xffffff);
            rankView = (RankView) itemView.findViewById(R.id.rank_badge);
            rankText = (TextView) itemView.findViewById(R.id.rank_text);

            // Without the condensed font, the rank text keeps the typeface from the layout.
            if(openSansCond != null) {
                rankText.setTypeface(openSansCond);
            }
        }

        @Override
        public void onClick(View view) {
            if(clickListener != null) {
                clickListener.onClick(id);
            }
        }
    }

    public FollowAdapter(SSActivity ctx) {
        super();

        this.ctx = ctx;

        openSansCond = Typefaces.get(ctx, "fonts/OpenSansCondensed.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_user_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder finalHolder, int position) {
        if(data == null || position >= data.size() || ctx == null) {
            return;
        }

        // Cancels any Picasso load still pending for this recycled image view, so a previous
        // user's picture cannot arrive after the rebind.
        Picasso.with(ctx).cancelRequest(finalHolder.profilePic.getImageView());

        final FollowInfo info = data.get(position);
        if(info == null) {
            return;
        }
        finalHolder.id = info.id;
        // Copy of the id for the async rank callback: if the holder is bound to user 7 and then
        // rebound to user 9 before rank data arrives, the callback sees 9 != 7 and leaves the
        // badge alone.
        final int boundId = info.id;
        // The badge starts hidden and appears only once rank data arrives for this same user.
        finalHolder.rankView.setVisibility(View.GONE);
        finalHolder.rankText.setVisibility(View.GONE);

        Map<String, Object> params = new HashMap<>();
        params.put("userId", finalHolder.id);

        String url = null;

        try {
            // Get image url
            url = (ctx.getApp().getApi().collectionMan.getValueAsString("user/imageThumbnailUrl", params));
            // A stored value that is not an Integer throws ClassCastException here, which the
            // catch below absorbs.
            Integer rankId = (Integer) ctx.getApp().getApi().collectionMan.getValue("user/userRankId", params);

            if(rankId != null) {
                Ranks ranks = new Ranks();
                ranks.getRankData(ctx.getApp().getApi(), rankId, new Ranks.onGotRankData() {
                    @Override
                    public void gotRankData(final Ranks.RankData data) {
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalHolder.id != boundId) {
                                    return;
                                }
                                if (data == null) {
                                    finalHolder.rankView.setVisibility(View.GONE);
                                    finalHolder.rankText.setVisibility(View.GONE);
                                } else if (!"NR".equals(data.abbreviationDisplay)) {
                                    finalHolder.rankView.setColor(data.color);
                                    finalHolder.rankText.setText(data.abbreviationDisplay);
                                    finalHolder.rankView.setVisibility(View.VISIBLE);
                                    finalHolder.rankText.setVisibility(View.VISIBLE);
                                } else {
                                    finalHolder.rankView.setVisibility(View.GONE);
                                    finalHolder.rankText.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Any failure in the lookups above, even one after the URL was read, drops the URL so
            // no image request is made.
            url = null;
        }

        // A null or empty URL skips loading.
        if (!TextUtils.isEmpty(url)) {
            // Load image
            Picasso.with(ctx)
                    .load(url)
                    .into(finalHolder.profilePic.getImageView());
        }
    }

    /**
     * Installs a new empty list rather than emptying the current one, so a list passed earlier to
     * setData is left unchanged.
     */
    public void clear() {
        data = new ArrayList<>();
        if(ctx != null && ctx instanceof Activity) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if(data == null) {
            return 0;
        } else {
            return data.size();
        }
    }
}
