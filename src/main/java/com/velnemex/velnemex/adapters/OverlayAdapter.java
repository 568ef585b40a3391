/*
 * Feeds a RecyclerView strip of thumbnails. Slot 0 shows the source bitmap scaled to a 120dp-high
 * thumbnail. Each later slot shows that thumbnail with an overlay rendered onto it on a background
 * task. Finished thumbnails go into a position-keyed cache shared by the UI thread and the render
 * tasks, so rebinding a position reuses its bitmap. onBindViewHolder draws nothing while no source
 * bitmap is set. A tap moves the white-background selection and reports the new index to the
 * registered listener.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.photo.OverlayInfos;
import com.velnemex.velnemex.photo.OverlayRenderer;

import java.util.HashMap;

public class OverlayAdapter extends RecyclerView.Adapter<OverlayViewHolder> {
    /**
     * Optional; the tap handler installed by finishBindViewHolder calls it only when it is set,
     * passing the index just selected.
     */
    private OnSelectedListener onSelectedListener;

    public interface OnSelectedListener {
        void onSelectionChanged(int newSelection);
    }

    final static String TAG = "OverlayAdapter";
    private final Context ctx;
    private final int whiteColor;
    private final int transparentColor;
    private Bitmap sourceBitmap = null;
    /**
     * Thumbnails keyed by adapter position; onBindViewHolder guards reads and writes with
     * synchronized blocks, and entries are recycled only in clear().
     */
    private final HashMap<Integer,Bitmap> bitmapCache;
    /**
     * Position drawn with the white background; it starts at 0, the plain source slot.
     */
    private int selectedIndex;
    /**
     * Passed to OverlayRenderer when each render starts, so a change affects only thumbnails
     * rendered later; cached ones are reused until refresh() or clear().
     */
    private int gameId;

    public OverlayAdapter(Context ctx) {
        this.ctx = ctx;
        bitmapCache = new HashMap<>();
        Resources r = ctx.getResources();
        whiteColor = r.getColor(android.R.color.white);
        transparentColor = r.getColor(android.R.color.transparent);
    }

    public void setBitmap(Bitmap b) {
        this.sourceBitmap = b;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    /**
     * Recycles every cached thumbnail and drops the source bitmap; after this, binds leave image
     * views untouched until setBitmap supplies a new source.
     */
    public void clear() {
        if ( bitmapCache != null ) {
            for ( Bitmap bm : bitmapCache.values() ) {
                bm.recycle();
            }
            bitmapCache.clear();
        }
        if ( sourceBitmap != null ) {
            sourceBitmap = null;
        }
    }

    /**
     * Empties the cache without recycling, so the next binds render every overlay again; the
     * redraw is posted to the UI thread, and only when ctx is an Activity.
     */
    public void refresh() {
        bitmapCache.clear();
        if ( ctx != null && ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Changes the highlighted position without notifying, so the highlight moves on the next bind.
     */
    public void setSelection(int selection) {
        selectedIndex = selection;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    @NonNull
    @Override
    public OverlayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(ctx);

        ImageView imageView = new ImageView(ctx);
        layout.addView(imageView);

        return new OverlayViewHolder(layout, imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull final OverlayViewHolder holder, final int position) {
        // Row padding is 8dp on the sides and 2dp top and bottom; the 2dp padding inside the image
        // view frames the thumbnail with its background colour, which is what makes the highlight
        // visible.
        int horizontalPadding = (int)UIManager.dipToPixels(ctx, 8f);
        int verticalPadding = (int)UIManager.dipToPixels(ctx, 2f);
        holder.layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        holder.imageView.setAdjustViewBounds(true);
        holder.imageView.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
        // Records which position this reused holder now stands for; render callbacks compare
        // against it so a holder rebound during a render never receives another position's
        // thumbnail.
        holder.position = position;

        if ( position == selectedIndex ) {
            holder.imageView.setBackgroundColor(whiteColor);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }

        if ( sourceBitmap != null ) {
            Bitmap cachedBitmap = null;
            synchronized (bitmapCache) {
                cachedBitmap = bitmapCache.get(position);
            }
            // Cache miss: the image is blanked and taps are disabled until the thumbnail is ready,
            // so a recycled holder shows no stale picture and reports no selection meanwhile.
            if ( cachedBitmap == null ) {
                holder.imageView.setImageDrawable(null);
                holder.imageView.setOnClickListener(null);
                int bmWidth = sourceBitmap.getWidth();
                int bmHeight = sourceBitmap.getHeight();
                // Keeps the source aspect ratio at a fixed 120dp height; e.g. a 1600x1200 source
                // with 120dp = 360 px gives a ratio of 1.333 and a 480x360 thumbnail.
                float aspectRatio = bmWidth / (float)bmHeight;
                int height = (int)UIManager.dipToPixels(ctx, 120f);
                int width = (int)(height * aspectRatio);
                Bitmap bitmapToDisplay = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
                final Bitmap finalBm;
                // The renderer is handed this bitmap, so an immutable scaled result is replaced by
                // a mutable ARGB_8888 copy.
                if ( !bitmapToDisplay.isMutable() ) {
                    finalBm = bitmapToDisplay.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    finalBm = bitmapToDisplay;
                }

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Position 0 is the plain source slot; later positions are mapped to an
                        // overlay id by index through OverlayInfos.
                        if ( position > 0 ) {
                            try {
                                OverlayRenderer.renderOverlay(ctx, OverlayInfos.getInstance(ctx).getIdForIndex(position), gameId, finalBm);
                            } catch(Exception err) {
                                Log.e(TAG, "Overlay rendering failed", err);
                                if ( ctx instanceof Activity ) {
                                    ((Activity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if ( holder.position == position ) {
                                                finishBindViewHolder(holder, position);
                                            }
                                        }
                                    });
                                }
                                return null;
                            }
                        }

                        // Caching and display run on the UI thread; without an Activity context
                        // the result is neither cached nor shown.
                        if ( ctx != null && ctx instanceof Activity) {
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (bitmapCache) {
                                        bitmapCache.put(position, finalBm);
                                        if ( holder.position == position ) {
                                            if ( finalBm != null ) {
                                                holder.imageView.setImageBitmap(finalBm);
                                            }
                                            finishBindViewHolder(holder, position);
                                        }
                                    }
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
            } else {
                // Cache hit: the stored thumbnail is shown at once and the bind completes
                // synchronously.
                if ( cachedBitmap != null ) {
                    holder.imageView.setImageBitmap(cachedBitmap);
                }
                finishBindViewHolder(holder, position);
            }
        }
    }

    /**
     * Completes a bind once an image is in place or rendering failed; it reapplies the highlight,
     * because selectedIndex may have changed while rendering ran, and installs the tap handler.
     */
    private void finishBindViewHolder(OverlayViewHolder holder, final int position) {
        if ( selectedIndex == position ) {
            holder.imageView.setBackgroundColor(whiteColor);
        } else {
            holder.imageView.setBackgroundColor(transparentColor);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the tapped position and rebinds every item so the previous highlight is
                // cleared, then informs the listener.
                selectedIndex = position;
                notifyDataSetChanged();

                if ( onSelectedListener != null ) {
                    onSelectedListener.onSelectionChanged(selectedIndex);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One slot per OverlayInfos entry plus slot 0 for the unmodified source; e.g. 4 overlays
        // give 5 items, with positions 1 to 4 used as overlay indexes.
        return OverlayInfos.getInstance(ctx).getOverlayInfos().size() + 1;
    }
}
