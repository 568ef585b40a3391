package com.velnemex.velnemex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Animates a thumbnail into a larger ImageView and back again. The views are held weakly so a
 * pending zoom does not keep them alive. undo() requires start() to have run first.
 */
public class ZoomImage {

    protected Animator currentAnimator;
    protected int duration;
    protected WeakReference<ImageView> thumbView;
    protected WeakReference<ImageView> expandedImageView;
    protected Rect startBounds;
    protected float startScale;
    protected float zoomX;
    protected float zoomY;
    protected OnZoomDone onZoomDone;
    protected PhotoViewAttacher attacher;

    public interface OnZoomDone {
        void onDone();
    }

    /**
     * Any running zoom and PhotoView attacher are dropped first, so two animations never drive the
     * same view.
     */
    public void start(final ImageView thumbView, final ImageView expandedImageView, OnZoomDone done, int duration) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        if (attacher != null) {
            attacher.cleanup();
            attacher = null;
        }

        // reset
        this.thumbView = new WeakReference<>(thumbView);
        this.expandedImageView = new WeakReference<>(expandedImageView);


        this.duration = duration;
        onZoomDone = done;

        // The resting position is saved so undoDone can put the view back after the animations
        // have moved it.
        zoomX = expandedImageView.getX();
        zoomY = expandedImageView.getY();

        // Show the thumbnail's drawable in the expanded view.
        expandedImageView.setBackgroundColor(Color.TRANSPARENT);
        expandedImageView.setImageDrawable(thumbView.getDrawable());

        // Calculate the starting and ending bounds for the zoomed-in image.
        final Rect finalBounds = new Rect();
        final Rect globalOffset = new Rect();
        final Point globalOffsetPoint = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the size of the expanded view placed at
        // the origin.
        thumbView.getGlobalVisibleRect(globalOffset);
        // startBounds is the same Rect as globalOffset, so undo() returns to the aspect-adjusted
        // bounds computed below, not the raw thumbnail rectangle.
        startBounds = globalOffset;
        expandedImageView.setVisibility(View.VISIBLE);
        expandedImageView.getGlobalVisibleRect(finalBounds, globalOffsetPoint);

        finalBounds.set(0,0, finalBounds.width(), finalBounds.height());

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).

        final float start;
        // A 100x100 thumbnail and a 1080x1920 target take the vertical branch: start = 100/1080 ≈
        // 0.093 and startHeight ≈ 178, so top and bottom each grow by about 39 px. Rect fields are
        // ints, so the shift is truncated.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) globalOffset.width() / globalOffset.height()) {
            // Extend start bounds horizontally
            start = (float) globalOffset.height() / finalBounds.height();
            startScale = start;
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - globalOffset.width()) / 2;
            globalOffset.left -= deltaWidth;
            globalOffset.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            start = (float) globalOffset.width() / finalBounds.width();
            startScale = start;
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - globalOffset.height()) / 2f;
            globalOffset.top -= deltaHeight;
            globalOffset.bottom += deltaHeight;
        }

        // Hide the thumbnail. When the animation begins, it will position
        // the zoomed-in view in the place of the thumbnail.
        thumbView.setAlpha(0f);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        // undo() fades from this same color back to transparent, so the two values must stay in
        // step.
        final ValueAnimator backgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, 0xE6000000);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Inside start(), expandedImageView names the parameter, which shadows the weak
                // field. This listener therefore holds the view strongly for the animation's
                // lifetime.
                if (expandedImageView != null) {
                    expandedImageView.setBackgroundColor((int) animation.getAnimatedValue());
                }
            }
        });

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        // Screen coordinates are used as View.X and View.Y, which are parent-relative. The start
        // position lines up only when the expanded view's parent begins at the screen origin.
        set
                .play(ObjectAnimator.ofFloat(expandedImageView, View.X,
                        globalOffset.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
                        globalOffset.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView,
                        View.SCALE_Y, startScale, 1f))
                .with(backgroundAnimator);
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
                if (cancelled) {
                    return;
                }
                // PhotoView pinch-zoom is attached after the zoom animation, and both undo() and
                // start() detach it.
                attacher = new PhotoViewAttacher(expandedImageView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    public void undo() {
        final Rect globalOffset = startBounds;
        float startScale = this.startScale;

        // The user's pinch zoom is reset and the attacher detached before the reverse animation,
        // so scaling starts from the unzoomed image.
        if (attacher != null) {
            attacher.setScale(1.0f);
            attacher.cleanup();
            attacher = null;
        }
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        final ValueAnimator horizontalBackgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xE6000000, Color.TRANSPARENT);
        horizontalBackgroundAnimator.setDuration(duration);
        horizontalBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (expandedImageView.get() != null) {
                    expandedImageView.get().setBackgroundColor((int) animation.getAnimatedValue());
                }
            }
        });

        // Each animator gets only an end value, so it starts from the view's current state, for
        // example midway through an interrupted zoom. If the view has been collected, nothing runs
        // and undoDone is not called.
        if (expandedImageView.get() != null) {
            // Animate the four positioning/sizing properties in parallel,
            // back to their original values.
            AnimatorSet set = new AnimatorSet();
            set
                    .play(ObjectAnimator.ofFloat(expandedImageView.get(), View.X, globalOffset.left))
                    .with(ObjectAnimator.ofFloat(expandedImageView.get(),
                            View.Y, globalOffset.top))
                    .with(ObjectAnimator.ofFloat(expandedImageView.get(),
                            View.SCALE_X, startScale))
                    .with(ObjectAnimator.ofFloat(expandedImageView.get(),
                            View.SCALE_Y, startScale))
                                    .with(horizontalBackgroundAnimator);
            set.setDuration(duration);
            set.setInterpolator(new AccelerateInterpolator());
            // Either end or cancel finishes the undo, once, so the thumbnail is shown again even
            // when the animation is interrupted.
            set.addListener(new AnimatorListenerAdapter() {
                private boolean finished;

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!finished) {
                        finished = true;
                        undoDone();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!finished) {
                        finished = true;
                        undoDone();
                    }
                }
            });
            set.start();
            currentAnimator = set;
        }
    }

    /**
     * Restores the thumbnail, notifies the listener, then hides the expanded view. Each reference
     * may already be null or collected.
     */
    protected void undoDone() {
        if (thumbView != null && thumbView.get() != null) {
            thumbView.get().setAlpha(1f);
        }

        if (onZoomDone != null) {
            onZoomDone.onDone();
        }

        if (expandedImageView != null && expandedImageView.get() != null) {
            expandedImageView.get().setVisibility(View.GONE);
            // reset so that the next start works without issue
            expandedImageView.get().setX(zoomX);
            expandedImageView.get().setY(zoomY);
        }
        currentAnimator = null;
    }
}
