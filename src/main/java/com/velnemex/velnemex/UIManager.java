/*
 * Gathers screen and drawing helpers for the app's Android UI: dp and pixel conversion and
 * margins, a kilobyte-bounded LRU bitmap cache, sport background and icon lookups, tinting and
 * overlay compositing, EXIF-based photo rotation, and relative time labels. Most instance methods
 * read the current activity from the application object passed to the constructor, so that
 * activity must be set when they are called. The bitmap getters share one pattern: look up a
 * string key in the cache, decode on a miss, and store only non-null results. The display size
 * calls also refresh the shared orientation and density fields, which getDensity later reuses.
 */
package com.velnemex.velnemex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.velnemex.screens.ScoreScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UIManager {

    /**
     * Application object whose currentActivity supplies resources, the window manager and display
     * metrics for most instance methods.
     */
    private VelneMexApplication mApp;
    /**
     * Shared bitmap cache keyed by strings such as sport names, "res" plus a resource id, or
     * "mask" plus id and color; its capacity is counted in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Both density and orientation are read only when an activity is already current; otherwise
     * density stays 0 and getDensity retries later.
     */
    public UIManager (VelneMexApplication app) {
        mApp = app;

        if(mApp != null && mApp.currentActivity != null) {
            density = mApp.currentActivity.getResources().getDisplayMetrics().density;
        }

        Display display = null;
        if(mApp != null && mApp.currentActivity != null) {
            display = mApp.currentActivity.getWindowManager().getDefaultDisplay();
        }

        if(display != null) {

            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Rotation constants run 0 to 3, so the remainder is 0 for natural or upside-down
            // rotation and 1 for either quarter turn.
            orientation = display.getRotation() % 2;
        }

        // Get the max memory of this VM, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory()/1024l);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // Example: with a 256 MB heap limit, maxMemory/1024 is 262144 KB, so the cache holds about
        // 32768 KB of bitmaps before evicting the least recently used.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Margins are given in dp and converted before use; each result is truncated to whole pixels.
     * Views whose layout params lack margins are left untouched.
     */
    public static void setMargins (View v, Context ctx, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins((int)UIManager.dipToPixels(ctx, l),
                    (int)UIManager.dipToPixels(ctx, t),
                    (int)UIManager.dipToPixels(ctx, r),
                    (int)UIManager.dipToPixels(ctx, b) );
            // Changing the params object in place does not re-measure the view, so a new layout
            // pass is requested explicitly.
            v.requestLayout();
        }
    }

    public static float pixelsToDip (Context ctx, int pixels) {
        // Divides by the density ratio densityDpi/160; for example, on a 480 dpi screen the ratio
        // is 3.0, so 300 px gives 100 dp.
        return (pixels / (float)(ctx.getResources().getDisplayMetrics().densityDpi / 160f));
    }
    public static float dipToPixels (Context ctx, float dip) {
        // Multiplies dp by the display's density factor; for example, 16 dp at density 2.0 yields
        // 32.0 px, left unrounded as a float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Keeps the first bitmap stored under a key; a second call with the same key leaves the cached
     * one in place. The lookup also marks the entry as recently used.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    int orientation;

    /**
     * Needs a current activity; updates only orientation, leaving the cached density as it was.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Display display = mApp.currentActivity.getWindowManager().getDefaultDisplay();

        orientation = display.getRotation() % 2;
    }

    /**
     * Each sport maps to its own cache key and drawable; some backgrounds are 640 px wide
     * resources and others 1920 px wide, so their memory cost in the cache differs a lot.
     */
    public Bitmap getSportScoreBG(ScoreScreen.Sport sport) {
        switch (sport) {
            case FOOTBALL: {
                Bitmap b = getBitmapFromMemCache("football");

                if (b == null) {
                    // A failed decode returns null and is not cached, so the next call for the
                    // same sport tries to decode again.
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.football_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("football", b);
                    }
                }
                return b;
            }
            case BASEBALL: {

                Bitmap b = getBitmapFromMemCache("baseball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.baseball_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("baseball", b);
                    }
                }
                return b;
            }
            case SOFTBALL: {
                Bitmap b = getBitmapFromMemCache("softball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.softball_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("softball", b);
                    }
                }
                return b;
            }
            case BASKETBALL: {
                Bitmap b = getBitmapFromMemCache("basketball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.basketball_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("basketball", b);
                    }
                }
                return b;
            }
            case SOCCER: {
                Bitmap b = getBitmapFromMemCache("soccer");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.soccer_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("soccer", b);
                    }
                }
                return b;
            }
            case HOCKEY: {
                Bitmap b = getBitmapFromMemCache("hockey");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.hockey_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("hockey", b);
                    }
                }
                return b;
            }
            case LACROSSE: {
                Bitmap b = getBitmapFromMemCache("lacrosse");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.lacrosse_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("lacrosse", b);
                    }
                }
                return b;
            }
            case WATER_POLO: {
                Bitmap b = getBitmapFromMemCache("waterpolo");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.waterpolo_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("waterpolo", b);
                    }
                }
                return b;
            }
            case VOLLEYBALL: {
                Bitmap b = getBitmapFromMemCache("volleyball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.volleyball_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("volleyball", b);
                    }
                }
                return b;
            }
            case RUGBY: {
                Bitmap b = getBitmapFromMemCache("rugby");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.rugby_w640);
                    if (b != null) {
                        addBitmapToMemoryCache("rugby", b);
                    }
                }
                return b;
            }
            case FIELD_HOCKEY: {
                Bitmap b = getBitmapFromMemCache("fieldhockey");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.fieldhockey_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("fieldhockey", b);
                    }
                }
                return b;
            }

            case ULTIMATE_FRISBEE: {
                Bitmap b = getBitmapFromMemCache("ultimatefrisbee");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.ultimatefrisbee_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("ultimatefrisbee", b);
                    }
                }
                return b;
            }

            case WRESTLING: {
                Bitmap b = getBitmapFromMemCache("wrestling");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.wrestling_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("wrestling", b);
                    }
                }
                return b;
            }

            case NETBALL: {
                Bitmap b = getBitmapFromMemCache("netball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.netball_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("netball", b);
                    }
                }
                return b;
            }

            case HANDBALL: {
                Bitmap b = getBitmapFromMemCache("handball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.handball_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("handball", b);
                    }
                }
                return b;
            }

            case FLAG_FOOTBALL: {
                Bitmap b = getBitmapFromMemCache("flagfootball");

                if (b == null) {
                    b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.flagfootball_w1920);
                    if (b != null) {
                        addBitmapToMemoryCache("flagfootball", b);
                    }
                }
                return b;
            }

        }

        // Reached for any sport value without a case above, which falls back to the football
        // background under the same cache key.
        Bitmap b = getBitmapFromMemCache("football");

        if (b == null) {
            b = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.football_w640);
            if (b != null) {
                addBitmapToMemoryCache("football", b);
            }
        }
        return b;
    }

    /**
     * Caches any drawable under "res" followed by its numeric id. Any failure, including running
     * out of memory or having no current activity, yields null instead of throwing.
     */
    public Bitmap getResourceBitmap(int rid) {
        Activity context = mApp.currentActivity;
        try {

            String str = "res"+new Integer(rid).toString();
            Bitmap b = this.getBitmapFromMemCache(str);
            if (b == null ) {
                b = BitmapFactory.decodeResource(context.getResources(), rid);

                if (b != null) {
                    addBitmapToMemoryCache(str, b);
                }
            }
            return b;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Maps a lowercase sport key, the same spelling used as cache keys above, to its mask
     * drawable; unknown keys and null both return the generic scoreboard mask because equals is
     * called on the literal.
     */
    public static int getSportIconId(String sport) {
        int icon = R.drawable.scoreboard_mask;

        if ("baseball".equals(sport)) {
			icon = R.drawable.baseball_mask;
        } else if ("softball".equals(sport)) {
            icon = R.drawable.softball_mask;
        } else if ("basketball".equals(sport)) {
            icon = R.drawable.basketball_mask;
        } else if ("football".equals(sport)) {
            icon = R.drawable.football_mask;
        } else if ("soccer".equals(sport)) {
            icon = R.drawable.soccer_mask;
        } else if ("lacrosse".equals(sport)) {
            icon = R.drawable.lacrosse_mask;
        } else if ("waterpolo".equals(sport)) {
            icon = R.drawable.waterpolo_mask;
        } else if ("rugby".equals(sport)) {
            icon = R.drawable.rugby_mask;
        } else if ("hockey".equals(sport)) {
            icon = R.drawable.hockey_mask;
        } else if ("volleyball".equals(sport)) {
            icon = R.drawable.volleyball_mask;
        } else if ("fieldhockey".equals(sport)) {
            icon = R.drawable.fieldhockey_mask;
        } else if ("ultimatefrisbee".equals(sport)) {
            icon = R.drawable.ultimatefrisbee_mask;
        } else if ("wrestling".equals(sport)) {
            icon = R.drawable.wrestling_mask;
        } else if ("netball".equals(sport)) {
            icon = R.drawable.netball_mask;
        } else if ("handball".equals(sport)) {
            icon = R.drawable.handball_mask;
        } else if ("flagfootball".equals(sport)) {
            icon = R.drawable.flagfootball_mask;
        }

        return icon;
    }

    /**
     * Reads density lazily when the constructor ran before an activity existed; while it is still
     * unknown, 2.0 is returned without being stored, so later calls retry.
     */
    public float getDensity() {

         if (density == 0.0f) {

        if (mApp != null && mApp.currentActivity != null) {
            density = mApp.currentActivity.getResources().getDisplayMetrics().density;
        }
         }
        if (density > 0) {
            return density;
        }
        return 2.0f; // default to retina
    }

    /**
     * Public and shared: 0 means not yet known; sw and sh overwrite it each time they run.
     */
    public float density = 0.0f;
    /**
     * Returns the default display's current width in pixels, which swaps with the height on
     * rotation; also refreshes orientation and density. Needs a current activity.
     */
    public float sw() {
        Display display = mApp.currentActivity.getWindowManager().getDefaultDisplay();

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        orientation = display.getRotation() % 2;

        density = mApp.currentActivity.getResources().getDisplayMetrics().density;

        return metrics.widthPixels;
    }

    /**
     * Height counterpart of sw with the same side effects and precondition.
     */
    public float sh() {
        Display display = mApp.currentActivity.getWindowManager().getDefaultDisplay();

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        orientation = display.getRotation() % 2;

        density = mApp.currentActivity.getResources().getDisplayMetrics().density;

        return metrics.heightPixels;
    }

    /**
     * Produces a solid silhouette in the given color that keeps the alpha of the drawable. The
     * cache key joins id and color, for example id 5 with opaque red gives "mask5--65536", so each
     * color gets its own entry.
     */
    public Bitmap maskImageInColor(int id, int color) {
        Activity context = mApp.currentActivity;
        try {
            String id2 = "mask"+new Integer(id).toString()+"-"+new Integer(color).toString();
            Bitmap b = getBitmapFromMemCache(id2);
            if (b == null) {
                Bitmap source = BitmapFactory.decodeResource(context.getResources(), id);
                Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                Paint paint2 = new Paint();
                paint2.setColor(color);

                // The whole canvas is first filled with the target color; this fill becomes the
                // destination for the blend below.
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint2);

                // DST_IN keeps the destination color only where the source pixels have alpha,
                // scaled by that alpha, so transparent parts of the drawable become transparent in
                // the result.
                canvas.drawBitmap(source, 0, 0, paint);
                paint.setXfermode(null);

                if (bitmap != null)
                    addBitmapToMemoryCache(id2, bitmap);

                return bitmap;
            } else {
                return b;
            }
        } catch (Throwable e) {
            return null;
        }

    }

    /**
     * Same tint as above for a bitmap the caller already holds; the result is not cached and the
     * source bitmap is neither changed nor recycled.
     */
    public Bitmap maskImageInColor(Bitmap source, int color) {
        Activity context = mApp.currentActivity;
        try {
            context.getResources();
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            Paint paint2 = new Paint();
            paint2.setColor(color);

            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint2);

            canvas.drawBitmap(source, 0, 0, paint);

            paint.setXfermode(null);

            return bitmap;
        } catch (Throwable e) {
            return null;
        }

    }

    /**
     * Builds a dimmed overlay with see-through cut-outs, blue outlines, pictures and captions. The
     * lists are untyped: circles and holes hold Path objects, while images and labels hold maps,
     * and any element of another type is skipped.
     */
    public Bitmap buildCoachBitmap(Rect bounds, ArrayList circles, ArrayList holes, ArrayList images, ArrayList labels) {
        Activity context = mApp.currentActivity;
        Rect rectf = bounds;

        // With no bounds the overlay covers the whole display as measured by sh and sw at call
        // time.
        if (bounds == null) {
            rectf = new Rect();
            rectf.top = 0;
            rectf.bottom = (int)sh();
            rectf.left = 0;
            rectf.right = (int)sw();
        }

        // Only bottom and right are tested, so an empty result from a missing display size returns
        // null before createBitmap could fail.
        if (rectf.bottom == 0 || rectf.right == 0) {
            return null;
        }

        try {
            context.getResources();
            // Drawing uses bitmap-local coordinates from 0 to width and height; the offset of a
            // non-zero left or top is not applied to the shapes.
            int w = rectf.width();
            int h = rectf.height();
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            Paint paint2 = new Paint();
            // Alpha 180 of 255 darkens the content below by roughly 70 percent.
            paint2.setColor(Color.argb(180, 0, 0, 0));

            canvas.drawRect(0, 0, w, h, paint2);

            // CLEAR replaces the earlier DST_IN mode, so each circle path punches a fully
            // transparent hole through the dark layer.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            for(Object c:circles) {
                if (c instanceof Path) {
                    canvas.drawPath((Path) c, paint);
                }
            }

            Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint4.setColor(Color.argb(255, 34, 99, 199));
            // Outline width and glow scale with density, for example a 4 px stroke and 2 px glow
            // at density 2.0.
            paint4.setStrokeWidth(2*getDensity());
            paint4.setStyle(Paint.Style.STROKE);
            paint4.setShadowLayer(1*getDensity(), 0, 0, Color.argb(220, 75, 160, 220));

            // Holes are only outlined, never cleared; to show a ring around an opening, the same
            // path would go into both lists.
            for(Object c:holes) {
                if (c instanceof Path) {
                    canvas.drawPath((Path) c, paint4);
                }
            }

            Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint5.setColor(Color.WHITE);
            paint5.setStrokeWidth(4);

            // Each image map needs "rectf" and "bitmap"; maps missing either are skipped, and the
            // bitmap is stretched to fill the whole destination rectangle.
            for (Object o : images) {
                if (o instanceof Map) {
                    Map h1 = (Map) o;
                    RectF r = (RectF)h1.get("rectf");
                    Bitmap b = (Bitmap)h1.get("bitmap");

                    if (r != null && b != null) {
                        int bw = b.getWidth();
                        int bh = b.getHeight();

                        Rect destRect = new Rect((int)r.left,(int)r.top, (int)r.right, (int)r.bottom );
                        canvas.drawBitmap(b, null, destRect, paint5);
                    }
                }
            }

            Paint paint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint6.setColor(Color.argb(255, 255, 255, 255));
            paint6.setTextAlign(Paint.Align.CENTER);
            paint6.setShadowLayer(2*getDensity(), 0, 1*getDensity(), Color.BLACK);

            // Each label map must hold "text", "xyPoint" and "textSize"; a missing value throws,
            // which the catch below turns into a null result for the whole overlay.
            for (Object o : labels) {
                if (o instanceof Map) {
                    Map h1 = (Map)o;
                    String text = (String)h1.get("text");
                    Point p = (Point)h1.get("xyPoint");
                    Integer i = (Integer)h1.get("textSize");

                    paint6.setTextSize(i);
                    // Center alignment makes the point's x the middle of the text, while y is the
                    // text baseline.
                    canvas.drawText(text, p.x, p.y, paint6);
                }
            }

            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the given manager unchanged when present, otherwise the one held by the global
     * application; null when no application context is available.
     */
    public static UIManager getUiMan (UIManager uiman) {
        if (uiman != null) {
            return uiman;
        } else {
            VelneMexApplication app = (VelneMexApplication)VelneMexApplication.getAppContext();
            if (app != null) {
                UIManager uim = app.getUIManager();
                return uim;
            }
        }
        return null;
    }

    /**
     * Starts from the team's stored dark variant of its first color, then prefers the first color
     * itself when it is flagged dark, else the second color when that one is flagged dark.
     * Example: color1 not dark and color2 dark gives color2.
     */
    public int getTeamFollowButtonColor(int teamId, SSAPI api) {
        HashMap tags = new HashMap();
        tags.put("teamId", teamId);

        Object temp = api.collectionMan.getValueAsColor("team/color1", tags);
        int tcolor = (Integer)temp;

        Object temp2 = api.collectionMan.getValue("team/color1/isDark", tags);
        Boolean isDark1 = (Boolean) temp2;

        Object temp3 = api.collectionMan.getValueAsColor("team/color1/darkColor", tags);
        int tcolor2 = (Integer)temp3;

        Object temp4 = api.collectionMan.getValueAsColor("team/color2", tags);
        int tcolor4 = (Integer)temp4;

        Object temp5 = api.collectionMan.getValue("team/color2/isDark", tags);
        Boolean isDark2 = (Boolean) temp5;

        // Comparing against true unboxes the Boolean, so the null check must come first.
        if (isDark1 != null && isDark1 == true) {
            tcolor2 = tcolor;
        } else if (isDark2 != null && isDark2 == true) {
            tcolor2 = tcolor4;
        }

        return tcolor2;
    }

    /* EXIF orientation to degrees: 1->0 3->180 6->90 8->270 */
    public static int getImageOrientation(String path) {
        int orientation = 0;
        try {
            File file = new File(path);

            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // A missing tag defaults to 1; values without a case, such as the mirrored
            // orientations, fall to the default and give 0.
            switch( exif.getAttributeInt("Orientation", 1) )
            {
                default:
                case 1: orientation = 0;   break;
                case 3: orientation = 180; break;
                case 6: orientation = 90;  break;
                case 8: orientation = 270; break;
            }
        } catch ( IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Returns the original path for upright photos; otherwise writes an upright, downscaled JPEG
     * to a temp file in the cache directory and returns that new path, which the caller then owns.
     * Returns null if the temp file cannot be opened.
     */
    public String processAndRotatePhoto(Activity act, String path) {
        final String SCALED_PREFIX = "rotatedImg";

        int rotation = getImageOrientation(path);

        if (rotation == 0)
        {
            return path;
        } // if rotation

        // Create a new temp file in the cache dir for the rotated picture
        File f = act.getCacheDir();
        String scaledPicPath = null;
        OutputStream os = null;
        File pictureFile = null;
        try {
            pictureFile = File.createTempFile(SCALED_PREFIX, ".jpg", f);

            scaledPicPath = pictureFile.getAbsolutePath();
            os = new FileOutputStream(pictureFile);
        } catch (Exception e1) { }

        if (os == null) {
            return null;
        }

        // Longest side limit: for example 4000x3000 scales to 2048 by 3000*2048/4000 = 1536,
        // keeping the aspect ratio with integer truncation.
        final int PIC_W = 2048;
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap s = null;
        Bitmap r = null;

        try {

            s = null;
            try {
                s = BitmapFactory.decodeFile( path );
            } catch (OutOfMemoryError e) {
            }

            // An undecodable source still leaves the (empty) output file behind
            if (s != null) {

                /* scale */
                int w = s.getWidth(), h = s.getHeight();
                int w2 = w, h2 = h;
                if (w > h)
                {
                    if (w > PIC_W)
                    {
                        w2 = PIC_W;
                        h2 = (h * w2) / w;
                    }
                }
                else if (h > w)
                {
                    if (h > PIC_W)
                    {
                        h2 = PIC_W;
                        w2 = (w * h2) / h;
                    }
                }
                else /* w == h */
                {
                    // Square images skip the ratio arithmetic, since both sides scale to the same
                    // limit.
                    if (w > PIC_W)
                    {
                        w2 = h2 = PIC_W;
                    }
                }

                Bitmap sb = null;
                try {
                    // When no scaling is needed the decoded bitmap is reused as is, avoiding a
                    // second full-size copy.
                    sb = (w2 == w && h2 == h) ? s : Bitmap.createScaledBitmap(s, w2, h2, false);
                } catch (Exception | OutOfMemoryError e) {
                }

                // Frees the full-size decode as soon as a scaled copy exists, so the large and
                // scaled bitmaps are not both held during rotation.
                if (sb != s)
                {
                    s.recycle();
                }

                /* rotate */
                r = null;
                if (sb != null)
                {
                    try {
                        // Rotation is always non-zero here because upright images returned early;
                        // the source rectangle is the scaled size and filtering smooths the turned
                        // pixels.
                        r = rotation != 0? Bitmap.createBitmap(sb, 0, 0, w2, h2, m, true): sb;
                    } catch (OutOfMemoryError e) {
                    }
                }

                if (r != sb) sb.recycle();

                if (r != null) {
                    try {
                        // Quality 100 keeps as much detail as JPEG allows; this write can still
                        // fail for lack of memory, which is only logged.
                        r.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    r.recycle();
                }
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();


        }

        // The stream is flushed and closed on every path after it was opened, even when decoding,
        // scaling or rotation failed.
        try {
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scaledPicPath;
    } // processAndRotatePhoto()


    /**
     * Long form, for example "Now" or "3h", as opposed to the short form below.
     */
    public static String getTimeString(java.util.Date dateCreated) {
        return getTimeString(dateCreated, false);
    }

    /**
     * Builds a compact label for the time elapsed since the date. Going by the helpers'
     * arithmetic, hours holds whole minutes, hoursFrac whole hours and minutesTrue whole seconds;
     * a null date throws.
     */
    public static String getTimeString(java.util.Date dateCreated, boolean short_form) {
        String dateString = "";

        java.util.Date dc = dateCreated;
        long dcLong = dc.getTime();
        java.util.Date dateCreatedLocal = new Date(dcLong);
        int days = 0;
        int hours = 0;

        StringBuffer strBuf = new StringBuffer();

        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(dateCreatedLocal);
        Calendar calendarB = Calendar.getInstance();
        days = daysBetween(calendarA.getTime(), calendarB.getTime());
        hours = hoursBetween(calendarA.getTime(), calendarB.getTime());
        // Example: 150 elapsed minutes gives hoursFrac 2, and since 150 exceeds 60 the label is
        // "2h".
        int hoursFrac = hours / 60;

        if (days == 0) {
            int minutesTrue = minuteBetween(calendarA.getTime(), calendarB.getTime());

            // Exactly 60 minutes is not above 60, so it falls to the branch below and prints
            // "60m".
            if (hours > 60) {

                if (hoursFrac >= 1 && hoursFrac <= 24) {

                    strBuf.append(hoursFrac);
                    strBuf.append("h");
                }
            } else {

                if (short_form) {

                    // Short form: under a minute prints seconds, as in 45 seconds giving "45s";
                    // otherwise minutes, as in 5 minutes giving "5m".
                    if (minutesTrue < 60) {
                        strBuf.append(minutesTrue);
                        strBuf.append("s");
                    } else if (minutesTrue >= 60 && hours <= 60) {
                        strBuf.append(hours);
                        strBuf.append("m");
                    }
                } else {
                    // Long form: up to 10 seconds gives "Now", 11 to 30 seconds a fixed phrase, 31
                    // to 60 seconds a count such as "45s", then minutes. A future date gives
                    // negative values, which land in the "Now" branch here.
                    if (minutesTrue <= 10) {
                        strBuf.append("Now");
                    } else if (minutesTrue > 10 && minutesTrue <= 30) {
                        strBuf.append("few seconds ago");
                    } else if (minutesTrue > 30 && minutesTrue <= 60) {
                        strBuf.append(minutesTrue);
                        strBuf.append("s");
                    } else if (minutesTrue >= 60 && hours <= 60) {
                        strBuf.append(hours);
                        strBuf.append("m");
                    }
                }
            }
        } else {
            // hoursFrac equals 24 at exactly one day, so that case goes to the platform's
            // abbreviated relative span, as do spans beyond 30 days; 2 to 30 days print like "5d".
            if (hoursFrac > 24 && days <= 30) {
                strBuf.append(days);
                strBuf.append("d");
            } else {
                strBuf.append(android.text.format.DateUtils.getRelativeTimeSpanString(dateCreated.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL));
            }
        }
        dateString = strBuf.toString();
        return dateString;
    }

    /**
     * Returns whole seconds from dateA to dateB, truncated toward zero and negative when dateA is
     * later.
     */
    public static int minuteBetween(Date dateA, Date dateB) {
        long diff = (dateB.getTime() - dateA.getTime());
        return (int) ((diff) / (1000));
    }

    /**
     * Returns whole minutes from dateA to dateB, truncated toward zero; for example, 90 seconds
     * gives 1.
     */
    public static int hoursBetween(Date dateA, Date dateB) {
        long diff = (dateB.getTime() - dateA.getTime());
        long diff1 = ((diff) / (1000 * 60));
        return (int)diff1;
    }

    /**
     * Returns whole 24-hour periods from dateA to dateB; for example, 47 hours gives 1, with no
     * regard for calendar midnight.
     */
    public static int daysBetween(Date dateA, Date dateB) {
        long diff = (dateB.getTime() - dateA.getTime());
        long diff1 = ((diff) / (1000 * 60 * 60 * 24));
        return (int) diff1;
    }

}
