/*
 * A horizontally scrolling strip of effect thumbnails with a leading "none" item, tracking one
 * selected index. setGameId runs once: it looks up the user's team in the game collections, asks
 * an off-screen SportFx2View for the available overlay effects, and builds one framed thumbnail
 * per effect. It then fills the thumbnails one after another by loading each effect into the
 * off-screen view and drawing that view into a bitmap. Item 0 means no effect, and item i maps to
 * effects[i - 1]. setAspectRatio must run before the effects arrive so items get a size, and
 * destroy stops the preview chain and frees the thumbnails.
 */
package com.velnemex.velnemex.sportfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.UIManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SportFxScroller extends HorizontalScrollView {
    private static final String TAG = "SportFxScroller";
    private Context ctx;
    private LinearLayout sportfxChildren;
    private OnSelectedReadyListener onSelectedReadyListener;
    private OnSelectedListener onSelectedListener;
    /**
     * -1 means unset; setGameId accepts only the first id.
     */
    private int gameId = -1;
    private final ArrayList<String> effects = new ArrayList<>();
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * -1 means nothing is selected; 0 is the "none" item.
     */
    private int selectedIndex = -1;
    /**
     * Index of the last item whose preview was started; 0 means the chain has not begun.
     */
    private int initIndex = 0;
    /**
     * Stays -1 when the game has no team selection.
     */
    private int teamId = -1;
    private boolean destroyed = false;
    /**
     * Used only to render previews, which are drawn into bitmaps; it is not added to this view's
     * children.
     */
    private SportFx2View offscreenView;

    public interface OnSelectedReadyListener {
        void onSelectedReady();
    }

    public interface OnSelectedListener {
        void onSelectionChanged(int index);
    }

    public SportFxScroller(Context context) {
        super(context);
        init(context);
    }

    public SportFxScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SportFxScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ctx = context;
        offscreenView = new SportFx2View(ctx);
        offscreenView.setIsPreview(true);
        offscreenView.setDrawingCacheEnabled(true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The children container exists only after inflation, which is why setSelected checks it
        // for null.
        sportfxChildren = (LinearLayout) findViewById(R.id.sportfx_children);
    }

    /**
     * Updates the highlight only and never notifies the listener; setSelectionEvent does both. For
     * example, going from 2 to 3 repaints item 2 dark grey and item 3 white.
     */
    public void setSelection(int index) {
        if (this.selectedIndex != -1) {
            setSelected(this.selectedIndex, false);
        }

        selectedIndex = index;

        if (selectedIndex != -1) {
            setSelected(selectedIndex, true);
        }
    }

    public void setSelectionEvent(int index) {
        setSelection(index);
        if (onSelectedListener != null) {
            onSelectedListener.onSelectionChanged(index);
        }
    }

    private void setSelected(int index, boolean selected) {
        if (sportfxChildren != null) {
            // An index with no child yields null and is ignored. addChild later applies the
            // highlight when it creates the selected index.
            FrameLayout child = (FrameLayout) sportfxChildren.getChildAt(index);
            if (child != null) {
                if (selected) {
                    child.setBackgroundColor(0xFFFFFFFF);
                    // smooth scroll to the selected view
                    smoothScrollTo((int) (child.getX() + child.getMeasuredWidth() / 2) - getMeasuredWidth() / 2, 0);
                } else {
                    child.setBackgroundColor(0xFF333333);
                }
            }
        }
    }

    public void setOnSelectedReadyListener(OnSelectedReadyListener listener) {
        onSelectedReadyListener = listener;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    public void setGameId(int id) {
        // Later calls return early, so the effect list and thumbnails are built only once.
        if (gameId != -1) {
            return;
        } else {
            gameId = id;
        }

        // Get the team id from the game data
        if (ctx instanceof SSActivity) {
            VelneMexApplication app = ((SSActivity) ctx).getApp();
            if (app != null) {
                SSAPI api = app.getApi();
                HashMap<String, Object> queryParams = new HashMap<>();
                queryParams.put("gameId", gameId);
                String teamSelection = api.collectionMan.getValueAsString("game/teamSelection", queryParams);
                if (TextUtils.isEmpty(teamSelection)) {
                    // Falls back to the underscore-prefixed key when the first lookup is empty.
                    teamSelection = api.collectionMan.getValueAsString("game/_teamSelection", queryParams);
                }
                if (!TextUtils.isEmpty(teamSelection)) {
                    // Any other non-empty value selects the home team id.
                    if ("away".equals(teamSelection)) {
                        Integer awayId = (Integer) api.collectionMan.getValue("game/awayTeamId", queryParams);
                        if (awayId != null) {
                            teamId = awayId;
                        }
                    } else {
                        // Assume home if not specified
                        Integer homeId = (Integer) api.collectionMan.getValue("game/homeTeamId", queryParams);
                        if (homeId != null) {
                            teamId = homeId;
                        }
                    }
                }
            }
        }

        // Registered before setGameId below so the ready callback is in place when the view
        // starts.
        offscreenView.setOnReadyListener(new SportFx2View.OnReadyListener() {
            @Override
            public void onReady() {
                if (offscreenView != null) {
                    offscreenView.getOverlayEffects("sportFx.constants.MEDIA_MODES.animated",
                            "sportFx.constants.MEDIA_TYPES.video",
                            "football", new SportFx2View.OnGotOverlayEffectsListener() {
                                @Override
                                public void onGotOverlayEffects(ArrayList<SportFxEffect> effectsList) {
                                    for (SportFxEffect effect : effectsList) {
                                        // Thumbnail item i + 1 shows effects.get(i).
                                        effects.add(effect.effectId);
                                    }

                                    // Items are created only once the effect list is known.
                                    addChildren();

                                    if (onSelectedReadyListener != null) {
                                        onSelectedReadyListener.onSelectedReady();
                                    }
                                }
                            });
                }
            }
        });
        offscreenView.setGameId(gameId);
    }

    private void addChildren() {
        // Item spacing of 6dp in total, half on each side. At density 2 the margin is 12 px,
        // giving a 6 px inset on each side.
        final int margin = (int) UIManager.dipToPixels(ctx, 6.0f);

        // Extra "none" child
        addChild(margin, 0);

        if (effects != null) {
            for (int index = 1; index <= effects.size(); index++) {
                addChild(margin, index);
            }
        }

        // Start rendering the previews one after another
        if (initIndex == 0) {
            loadNextOverlay();
        }
    }

    private void addChild(int margin, final int index) {
        final ImageView imageView = new ImageView(ctx);
        // Special treatment for the first one ("none")
        if (index == 0) {
            imageView.setImageDrawable(ctx.getDrawable(R.drawable.ic_not_interested));
            imageView.setColorFilter(0xFF333333);
        }
        imageView.setBackgroundColor(0xFF505050);

        final FrameLayout imageLayout = new FrameLayout(ctx);
        imageLayout.addView(imageView);
        // Added before reading the layout params, so the frame and image get their parents'
        // default param types, which the casts below rely on.
        sportfxChildren.addView(imageLayout);
        final int halfMargin = margin / 2;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // The image is smaller than its frame by the margin, so the frame background shows as a
        // border marking selection: white when selected, dark grey otherwise. For example, a 426 x
        // 240 item with a 12 px margin holds a 414 x 228 image.
        layoutParams.width = itemWidth - margin;
        layoutParams.height = itemHeight - margin;
        layoutParams.setMargins(halfMargin, halfMargin, halfMargin, halfMargin);
        imageView.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) imageLayout.getLayoutParams();
        frameParams.width = itemWidth;
        frameParams.height = itemHeight;
        imageLayout.setLayoutParams(frameParams);

        if (index == selectedIndex) {
            imageLayout.setBackgroundColor(0xFFFFFFFF);
        } else {
            imageLayout.setBackgroundColor(0xFF333333);
        }

        // Consumes every touch and selects on release, notifying the listener the same way
        // setSelectionEvent does.
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setSelection(index);
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelectionChanged(index);
                    }
                }
                return true;
            }
        });
    }

    public String getSelectedEffect() {
        // 0 ("none"), -1 and out-of-range indices give an empty string. For example, selectedIndex
        // 2 returns effects.get(1).
        if (selectedIndex > 0 && effects.size() >= selectedIndex) {
            return effects.get(selectedIndex - 1);
        }
        return "";
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void destroy() {
        // Checked by loadNextOverlay, so the preview chain stops at its next step.
        destroyed = true;

        // Starts at 1 because item 0 holds a drawable resource rather than a rendered bitmap; only
        // preview bitmaps are recycled.
        for (int index = 1; index <= effects.size(); index++) {
            FrameLayout frame = (FrameLayout) sportfxChildren.getChildAt(index);
            ImageView backgroundImage = (ImageView) frame.getChildAt(0);
            if (backgroundImage != null) {
                Drawable drawable = backgroundImage.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }
        sportfxChildren.removeAllViews();
        if (effects != null) {
            effects.clear();
        }
        onSelectedReadyListener = null;
        if (offscreenView != null) {
            // The reference is dropped 8000 ms later rather than at once. Callbacks that check
            // offscreenView for null do nothing after that.
            offscreenView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    offscreenView = null;
                }
            }, 8000);
        }
    }

    public void setAspectRatio(float ratio) {
        // Item height is fixed at 120dp and the width follows the ratio. At density 2 with ratio
        // 16/9, that gives 240 px high and 426 px wide. The off-screen view is given the same
        // exact size, so its drawing fits the thumbnail bitmap.
        itemHeight = (int) UIManager.dipToPixels(ctx, (float) 120);
        itemWidth = (int) (itemHeight * ratio);

        offscreenView.measure(
                MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

        offscreenView.layout(0, 0, offscreenView.getMeasuredWidth(), offscreenView.getMeasuredHeight());
    }

    private void loadNextOverlay() {
        if (destroyed) {
            return;
        }

        // Advanced first because item 0 is "none", so the first call renders item 1 from
        // effects.get(0).
        initIndex += 1;
        final FrameLayout imageFrame = (FrameLayout) sportfxChildren.getChildAt(initIndex);
        // Past the last item, getChildAt returns null and the chain ends.
        if (imageFrame != null) {
            // Position 0 is used for the "none" option
            final ImageView imageView = (ImageView) imageFrame.getChildAt(0);
            final String effectId = effects.get(initIndex - 1);
            imageView.measure(
                    MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            if (offscreenView != null) {
                imageView.layout(0, 0, offscreenView.getMeasuredWidth(), offscreenView.getMeasuredHeight());
                imageFrame.requestLayout();

                // Two-stage handshake. The first ready after adding the overlay applies the team,
                // and the listener is swapped so the next ready captures the preview.
                offscreenView.setOnStateChangeListener(new SportFx2View.OnStateChangeListener() {
                    @Override
                    public void onReady() {
                        if (offscreenView != null) {
                            if (ctx instanceof SSActivity) {
                                offscreenView.setOnStateChangeListener(new SportFx2View.OnStateChangeListener() {
                                    @Override
                                    public void onReady() {
                                        // Cleared before drawing so later ready events do not
                                        // capture this preview again.
                                        offscreenView.setOnStateChangeListener(null);
                                        Bitmap bitmap = Bitmap.createBitmap(itemWidth, itemHeight,
                                                Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(bitmap);
                                        offscreenView.buildDrawingCache();
                                        // Cleared to transparent so areas the view does not paint
                                        // stay transparent.
                                        bitmap.eraseColor(0x00000000);
                                        offscreenView.draw(canvas);
                                        imageView.setImageBitmap(bitmap);
                                        // The next item starts only after this one is drawn, so
                                        // all previews share the single off-screen view in turn.
                                        loadNextOverlay();
                                    }
                                });

                                offscreenView.setTeamId(teamId, new SportFx2View.OnReadyListener() {
                                    @Override
                                    public void onReady() {

                                    }
                                });
                            }
                        }
                    }
                });

                // Loads the effect; the state listener set above reacts once the view reports
                // ready.
                offscreenView.addOverlay(effectId, new SportFx2View.OnEffectAddedListener() {
                    @Override
                    public void onEffectAdded(int index, boolean isVideo) {
                    }
                });
            }
        }
    }
}
