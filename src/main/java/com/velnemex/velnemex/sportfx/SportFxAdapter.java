/*
 * Backs a RecyclerView strip of effect thumbnails. A SportFxQueue holds and renders the effects,
 * and the adapter shows each rendered bitmap or reserves space for one that has no render yet.
 * setBitmap must be called before refresh or any binding, because both size thumbnails from the
 * source bitmap's aspect ratio at a fixed 120 dp height. A click on a rendered thumbnail stores
 * the selection, rebinds every row so the white highlight moves, and reports the new index to the
 * listener.
 */
package com.velnemex.velnemex.sportfx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.UIManager;

public class SportFxAdapter extends RecyclerView.Adapter<SportFxAdapter.SportFxViewHolder> {
    private final Context ctx;
    private final int whiteColor;
    private final int transparentColor;
    private Bitmap sourceBitmap = null;
    private int selectedIndex;
    private int gameId;
    private OnSelectedListener onSelectedListener;
    /**
     * Created only when the context is an SSActivity; addEffect, setGameId, refresh, binding and
     * getItemCount all go through it.
     */
    private SportFxQueue sportFxQueue;

    public SportFxAdapter(Context ctx) {
        this.ctx = ctx;
        Resources resources = ctx.getResources();
        whiteColor = resources.getColor(android.R.color.white);
        transparentColor = resources.getColor(android.R.color.transparent);
        if (ctx != null && ctx instanceof SSActivity) {
            sportFxQueue = new SportFxQueue((SSActivity) ctx);
        }
    }

    public void addEffect(String effectId) {
        sportFxQueue.addEffect(effectId);
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
        sportFxQueue.setGameId(gameId);
    }

    public void clear() {
        if (sourceBitmap != null) {
            sourceBitmap = null;
        }
    }

    /**
     * Sizes renders to the source aspect ratio at a 120 dp height, then hands this adapter to the
     * queue's asynchronous render. Example: a 1920x1080 source on a density 2 screen gives a
     * height of 240 px and a width of (int)(240 × 1.777…) = 426 px.
     */
    public void refresh() {
        float width = sourceBitmap.getWidth();
        float height = sourceBitmap.getHeight();
        int fixedHeight = (int) UIManager.dipToPixels(ctx, 120);
        float ratio = width / height;
        int w = (int) (fixedHeight * ratio);
        sportFxQueue.setSize(w, fixedHeight);
        sportFxQueue.renderAsync(this);
    }

    public void setSelection(int index) {
        selectedIndex = index;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    @Override
    public SportFxViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LinearLayout linearLayout = new LinearLayout(ctx);
        ImageView imageView = new ImageView(ctx);
        linearLayout.addView(imageView);
        SportFxViewHolder holder = new SportFxViewHolder(linearLayout, imageView);
        return holder;
    }

    @Override
    public void onBindViewHolder(SportFxViewHolder holder, int position) {
        // Binding is skipped unless the context is an Activity, which leaves the row exactly as
        // onCreateViewHolder built it.
        if (ctx == null || !(ctx instanceof Activity)) {
            return;
        }
        int px = (int) UIManager.dipToPixels(ctx, 8);
        int px2 = (int) UIManager.dipToPixels(ctx, 2);
        holder.layout.setPadding(px, px2, px, px2);
        holder.imageView.setAdjustViewBounds(true);
        holder.imageView.setPadding(px2, px2, px2, px2);
        holder.position = position;
        if (position == selectedIndex) {
            int bg = whiteColor;
            holder.imageView.setBackgroundColor(bg);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }
        Bitmap thumbbitmap = sportFxQueue.getBitmapAt(position);
        if (thumbbitmap == null) {
            // not rendered yet: reserve the thumbnail's space from the source aspect ratio
            holder.imageView.setImageDrawable(null);
            // Clearing the listener stops a recycled row from still selecting the position it
            // showed before.
            holder.imageView.setOnClickListener(null);
            float width = sourceBitmap.getWidth();
            float height = sourceBitmap.getHeight();
            int fixedHeight = (int) UIManager.dipToPixels(ctx, 120);
            float ratio = width / height;
            int w = (int) (fixedHeight * ratio);
            // Uses the same 120 dp height and aspect ratio that refresh asks the queue to render,
            // so the placeholder matches the final thumbnail size.
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            params.width = w;
            params.height = fixedHeight;
            holder.imageView.requestLayout();
            return;
        } else {
            finishBindViewHolder(holder, position, thumbbitmap);
        }
    }

    /**
     * Shows a rendered thumbnail and makes it clickable; the selection highlight is applied here
     * again as well as in onBindViewHolder.
     */
    private void finishBindViewHolder(SportFxViewHolder holder, final int position, Bitmap bitmap) {
        holder.imageView.setImageBitmap(bitmap);
        if (selectedIndex == position) {
            int bg = whiteColor;
            holder.imageView.setBackgroundColor(bg);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = position;
                // Rebinding every row is what clears the white background from the thumbnail that
                // was selected before.
                notifyDataSetChanged();
                if (onSelectedListener != null) {
                    onSelectedListener.onSelectionChanged(selectedIndex);
                }
            }
        });
        holder.layout.requestLayout();
    }


    @Override
    public int getItemCount() {
        // The row count comes from the queue, and positions whose bitmap is still null bind as
        // placeholders.
        return sportFxQueue.getSize();
    }

    /**
     * Holds the LinearLayout wrapper and the single ImageView that onCreateViewHolder puts inside
     * it.
     */
    public class SportFxViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout layout;
        final ImageView imageView;
        int position;

        public SportFxViewHolder(LinearLayout linearLayout, ImageView imageView) {
            super(linearLayout);
            layout = linearLayout;
            this.imageView = imageView;
        }
    }


    /**
     * Receives the index chosen by a click on a rendered thumbnail.
     */
    public interface OnSelectedListener {
        void onSelectionChanged(int selectedIndex);


    }

}
