/*
 * Renders a list of named effects into bitmaps one at a time and serves them by position to an
 * adapter. Callers set the game id and size, add effect names, then call renderAsync. Each
 * finished render is cached under its position, the adapter item is refreshed on the UI thread,
 * and the next effect is taken from the front of the list. Renders never overlap because each one
 * is started from the previous one's completion callback.
 */
package com.velnemex.velnemex.sportfx;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.velnemex.velnemex.SSActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SportFxQueue {
    private SSActivity ctx;
    private int queueSize;
    /**
     * Pending effect names, consumed from index 0 as each render starts.
     */
    private ArrayList<String> effectList = new ArrayList<>();
    private SportFxRenderer sportFxRenderer;
    /**
     * Index of the render in progress. The completion callback advances it, and renderAsync resets
     * it to 0.
     */
    private int position;
    /**
     * Bitmaps keyed by position, guarded by its own lock because render callbacks write it while
     * the adapter reads it.
     */
    private final Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    public SportFxQueue(SSActivity ctx) {
        this.ctx = ctx;
        this.sportFxRenderer = new SportFxRenderer(ctx);
    }

    public void setGameId(int id) {
        sportFxRenderer.setGameId(id);
    }

    public void setSize(int width, int height) {
        sportFxRenderer.setMediaType(SportFxRenderer.MediaType.PICTURE);
        sportFxRenderer.setMediaSize(ctx, width, height);
    }

    public void addEffect(String effectName) {
        effectList.add(effectName);
        // queueSize keeps the total added, so getSize does not shrink as effects are consumed.
        queueSize = effectList.size();
    }

    private void renderNext() {
        if (this.ctx != null) {
            this.ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty list ends the chain, because no further completion callback will
                    // arrive.
                    if (effectList.size() > 0) {
                        sportFxRenderer.setEffect(effectList.get(0));
                        effectList.remove(0);
                        sportFxRenderer.render();
                    }
                }
            });
        }
    }

    public int getSize() {
        return queueSize;
    }

    public Bitmap getBitmapAt(int position) {
        synchronized (bitmapCache) {
            return bitmapCache.get(position);
        }
    }

    public void renderAsync(final SportFxAdapter adapter) {
        queueSize = effectList.size();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                position = 0;
                if (effectList.size() > 0) {
                    // The listener must be set before the first renderNext, since each completion
                    // starts the next render.
                    sportFxRenderer.setRenderListener(
                            new SportFxRenderer.OnRenderListener() {
                                @Override
                                public void onRenderComplete(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        // Captured before the increment below so the deferred
                                        // adapter update targets the item just rendered. For
                                        // example, the first completion stores at 0 and notifies
                                        // item 0, then position becomes 1.
                                        final int renderedPosition = position;
                                        synchronized (bitmapCache) {
                                            bitmapCache.put(renderedPosition, bitmap);
                                        }
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemChanged(renderedPosition);
                                            }
                                        });
                                    }

                                    // Advanced even when the bitmap is null, so a failed capture
                                    // leaves an empty slot instead of shifting later positions.
                                    position++;
                                    renderNext();
                                }
                            }
                    );
                    renderNext();
                }
                return null;
            }
        }.execute();
    }
}
