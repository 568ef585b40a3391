/*
 * Fills a RecyclerView with media thumbnails, one per MediaInfo, and reports the game post id of a
 * tapped row to a registered listener. setData and clear swap the list on the calling thread and
 * post the refresh to the UI thread through the activity. Each bind looks up a thumbnail URL by
 * composite id from the app's collection manager and loads it with Picasso, clearing the image
 * when no URL is found.
 */
package com.velnemex.velnemex.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.util.RecyclerClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {

    /**
     * Starts empty rather than null; setData can still set null, which getItemCount and binding
     * treat as empty.
     */
    private ArrayList<MediaInfo> data = new ArrayList<>();
    /**
     * Used to post to the UI thread, as the Picasso context and to reach the app's API; when it is
     * null, no refresh is posted and rows bind nothing.
     */
    private final SSActivity ctx;
    private RecyclerClickListener clickListener;

    public MediaAdapter(SSActivity ctx) {
        this.ctx = ctx;
    }

    /**
     * Stores the given list itself rather than a copy.
     */
    public void setData(ArrayList<MediaInfo> data) {
        this.data = data;
        if (this.ctx != null) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public void setClickListener(RecyclerClickListener listener) {
        clickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view that displays each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A position past the end can occur when the list was swapped but the posted refresh has
        // not run yet.
        if (data == null || position >= data.size() || ctx == null) return;

        // Cancels any pending load into this recycled view so an earlier row's image cannot land
        // after this bind.
        Picasso.with(ctx).cancelRequest(holder.imageView);

        MediaInfo info = data.get(position);
        if (info == null) return;

        holder.id = info.gamePostId;

        String path = null;

        Map<String, Object> params = new HashMap<>();
        params.put("compositeId", info.compositeId);

        try {
            // Prefers the background picture thumbnail and falls back to the video thumbnail when
            // that is empty; any lookup failure leaves path null or empty, so the image is cleared
            // below.
            path = ctx.getApp().getApi().collectionMan.getValueAsString("composite/backgroundPictureThumbnailUrl", params);
            if (android.text.TextUtils.isEmpty(path))
                path = ctx.getApp().getApi().collectionMan.getValueAsString("composite/videoThumbnailUrl", params);
        } catch (Exception ignored) {}

        if (!android.text.TextUtils.isEmpty(path)) {
            Picasso.with(ctx)
                    .load(path)
                    .into(holder.imageView);
        } else {
            // Clearing matters because a recycled view may still show a previous row's picture.
            holder.imageView.setImageDrawable(null);
        }
    }

    public void clear() {
        this.data = new ArrayList<>();
        if (this.ctx != null) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (data == null) return 0;
        return data.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        int id;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable and forwards the id bound most recently, so a tap reports
            // the current row's game post.
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.media_image);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) clickListener.onClick(id);
        }
    }
}
