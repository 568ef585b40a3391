/*
 * Shows one thumbnail per Filter value, in enum order, with the selected one on a white
 * background. onBindViewHolder scales the bitmap given to setBitmap down to a thumbnail, passes it
 * through filterBitmap and caches the result by position. A tap records the new index, rebinds
 * every row to move the highlight and notifies the OnSelectedListener. refresh drops the cache and
 * redraws on the UI thread. clear recycles the cached thumbnails and leaves the cache null, so
 * refresh must run after clear before thumbnails are bound from a new source.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.UIManager;

import java.util.HashMap;

public class FiltersAdapter extends RecyclerView.Adapter<FilterViewHolder> {
    private final String TAG = "FiltersAdapter";

    private final Context ctx;
    /**
     * Thumbnails keyed by position: filled lazily in onBindViewHolder, replaced by refresh, and
     * recycled and set to null by clear.
     */
    private HashMap<Integer, Bitmap> bitmapCache;
    private Bitmap sourceBitmap = null;
    /**
     * Index of the highlighted filter; starts at 0, which is NONE.
     */
    private int selectedIndex;
    private final int whiteColor;
    private final int transparentColor;

    public interface OnSelectedListener
    {
        void onSelectionChanged(int selectedIndex);
    }

    private OnSelectedListener onSelectedListener;

    public FiltersAdapter(Context ctx) {
        this.ctx = ctx;
        bitmapCache = new HashMap<>();
        Resources resources = ctx.getResources();
        // Both colors are resolved once here, so each bind only applies the stored value.
        whiteColor = resources.getColor(android.R.color.white);
        transparentColor = resources.getColor(android.R.color.transparent);
    }

    // No filter is applied yet; every filter returns the source bitmap
    public static Bitmap filterBitmap(Context ctx, Bitmap src, Filter filter)
    {
        Bitmap bitmap = null;
        switch (filter) {
            case NONE:
                break;
            case GRAYSCALE:
                break;
            case CONTRAST:
                break;
            case SEPIA:
                break;
            case SKETCH:
                break;
            case TOON:
                break;
        }
        if (bitmap == null) {
            bitmap = src;
        }
        return bitmap;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(ctx);

        ImageView imageView = new ImageView(ctx);
        layout.addView(imageView);

        FilterViewHolder holder = new FilterViewHolder(layout, imageView);
        return holder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        // Padding is converted from dp to pixels on each bind: 8 dp left and right, and 2 dp top,
        // bottom and around the image.
        int paddingLeftRight = (int)UIManager.dipToPixels(ctx, 8.0f);
        int padding = (int)UIManager.dipToPixels(ctx, 2.0f);
        holder.layout.setPadding(paddingLeftRight, padding, paddingLeftRight, padding);

        holder.imageView.setAdjustViewBounds(true);
        holder.imageView.setPadding(padding, padding, padding, padding);

        holder.position = position;

        if (position == selectedIndex) {
            holder.imageView.setBackgroundColor(whiteColor);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }

        if (sourceBitmap != null) {
            float sourceWidth = sourceBitmap.getWidth();
            float sourceHeight = sourceBitmap.getHeight();

            // Reusing the cached thumbnail means each filter is scaled and filtered only once per
            // source bitmap.
            Bitmap bitmap = bitmapCache.get(position);
            // The sourceHeight > 0 check avoids dividing by zero in the aspect ratio; a
            // zero-height source leaves the image unset.
            if (bitmap == null && sourceHeight > 0) {
                float thumbHeight = (int) UIManager.dipToPixels(ctx, 120.0f);
                // The width keeps the source aspect ratio at the fixed height; for example, a
                // 1600x1200 source and a 240 px height give 320 px.
                float thumbWidth = (int)(thumbHeight * (sourceWidth/sourceHeight));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)thumbWidth, (int)thumbHeight, true);
                // Positions map to Filter constants by ordinal, which holds because getItemCount
                // is the number of constants.
                bitmap = filterBitmap(ctx, scaledBitmap, Filter.values()[position]);
                bitmapCache.put(position, bitmap);
            }
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }
        if (selectedIndex == position) {
            holder.imageView.setBackgroundColor(whiteColor);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind stays correct because the list is the fixed set of
                // Filter constants. notifyDataSetChanged then rebinds every row so the old
                // highlight is cleared.
                selectedIndex = position;
                notifyDataSetChanged();
                if (FiltersAdapter.this.onSelectedListener != null) {
                    FiltersAdapter.this.onSelectedListener.onSelectionChanged(selectedIndex);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return Filter.values().length;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, which stay constant because items never move.
        return position;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        // Does not clear the cache or notify; refresh must be called so the thumbnails are rebuilt
        // from the new bitmap.
        sourceBitmap = bitmap;
    }

    public void refresh() {
        // The fresh map drops cached thumbnails without recycling them. The redraw is posted to
        // the UI thread and happens only when ctx is an Activity.
        bitmapCache = new HashMap<>();
        if (ctx != null && ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FiltersAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public void clear() {
        if (bitmapCache != null) {
            for (Bitmap bitmap : bitmapCache.values()) {
                // A recycled bitmap can no longer be drawn, so views still showing one need new
                // images before they draw again.
                bitmap.recycle();
            }
            bitmapCache = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap = null;
        }
    }

    public void setSelection(int newFilterIndex) {
        // Does not notify; the highlight moves at the next bind.
        selectedIndex = newFilterIndex;
    }

    /**
     * Declaration order sets each filter's list position, and the number of constants sets the
     * number of thumbnails.
     */
    public enum Filter
    {
        NONE,
        GRAYSCALE,
        CONTRAST,
        SEPIA,
        SKETCH,
        TOON
    }
}
