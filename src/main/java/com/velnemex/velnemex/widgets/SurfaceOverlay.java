/*
 * Draws a bitmap fetched from a URL onto a transparent SurfaceView that is layered as a media
 * overlay. load() asks Picasso for the image, and its callback scales the image to the current
 * view size and calls drawBitmap(). drawBitmap() locks the surface canvas and runs the normal draw
 * pass, so onDraw paints the scaled bitmap. Size changes go through resize(), which reloads the
 * stored URL so the bitmap is rescaled to the new dimensions. Surface creation and surface changes
 * also repaint.
 */
package com.velnemex.velnemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SurfaceOverlay extends SurfaceView {

    private String TAG = getClass().getSimpleName();

    // ** Variables **

    String url;
    Context context;
    int width, height;
    SurfaceHolder surfaceHolder;
    /**
     * Stays null until a load completes while width and height are both positive, and onDraw
     * paints nothing until then.
     */
    Bitmap scaledBitmap;
    /**
     * Kept in a field because Picasso holds targets only weakly; without this reference the
     * callback could be collected before the image arrives.
     */
    Target target;

    public SurfaceOverlay(Context context) {
        super(context);
        init(context);
    }

    public SurfaceOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SurfaceOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // LOAD --------------------------------------------------------------------------------------------------------------------------------

    protected void init(Context context3){

        context = context3;
        width = 0;
        height = 0;

        // Puts this surface above a regular SurfaceView in the same window but still behind the
        // window itself, so it can sit over another surface.
        setZOrderMediaOverlay(true);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                drawBitmap();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                drawBitmap();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    // DRAW --------------------------------------------------------------------------------------------------------------------------------

    public void drawBitmap(){
        if (surfaceHolder == null) return;

        synchronized (surfaceHolder) {
            // A transparent format lets any area the bitmap does not cover show what lies beneath
            // the surface.
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            Canvas canvas = surfaceHolder.lockCanvas(null);
            if (canvas != null){
                // draw() runs the view's drawing pass, which reaches onDraw and paints
                // scaledBitmap at the origin.
                draw(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    // LOAD --------------------------------------------------------------------------------------------------------------------------------

    public void resize(int w, int h) {
        width = w;
        height = h;

        // Reloads rather than rescaling the cached bitmap: a change to 400x300 fetches the URL
        // again and scales the result to 400x300.
        if (!TextUtils.isEmpty(url))
            load(url);
    }

    public void load(final String url2) {

        url = url2;

        target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                if (width > 0 && height > 0)
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                drawBitmap();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e(TAG, "Bitmap load failure...");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        Picasso.with(context)
                .load(url2)
                .into(target);
    }

    @Override
	protected void onSizeChanged(int width2, int height2, int oldw, int oldh) {
		super.onSizeChanged(width2, height2, oldw, oldh);
        resize(width2, height2);
	}

    @Override
    protected void onDraw(Canvas canvas){
        if (scaledBitmap != null)
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
    }
}
