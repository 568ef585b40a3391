/*
 * Renders one effect to a bitmap with an off-screen WebView. render() fills an HTML template with
 * the media size, the game's cached collections JSON and the effect name. It loads the page under
 * an asset base URL so the page's relative ui-components paths resolve from the app assets. The
 * page reports state through the sportFxStateChange JavaScript interface; once the effect reports
 * it is drawn, the view's drawing cache is copied into a bitmap and passed to the render listener.
 * Image requests from the page are loaded through Picasso and re-encoded. setMediaSize and
 * setRenderListener must come before render.
 */
package com.velnemex.velnemex.sportfx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportFxRenderer {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * %d is the game id. The URL only serves as the base for relative paths; the markup itself
     * comes from PAGE_FORMAT.
     */
    private static final String URL_FORMAT = "file:///android_asset/sportFxMobile/index.html?gameId=%d&platform=android";
    /**
     * Placeholders are filled in order: width, height, collections JSON, effect name. The onload
     * script adds a picture media of that size, passes the collections and adds the effect.
     */
    private static final String PAGE_FORMAT =
            "<!doctype html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0\"><style>\n" +
            "body {\n" +
            "margin : 0;\n" +
            "padding : 0;\n" +
            "overflow: hidden;\n" +
            "}\n" +
            "</style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"sportfx-root\"></div>\n" +
            "<script type=\"text/javascript\">\n" +
            "window.gData = {\n" +
            "uiCdn : \"./ui-components\",\n" +
            "env : 'production',\n" +
            "};\n" +
            "window.onload = function() { sportFx.addMedia({mediaType: 'picture', width: %d, height: %d});\n" +
            "sportFx.receiveCollections(%s);\n" +
            "sportFx.addEffect('%s');\n" +
            "}\n" +
            "</script>\n" +
            "<script src=\"./ui-components/sportfx2/mobile/renderEngineApi.bundle.js\" type=\"text/javascript\"></script></body>\n" +
            "</html>";
    enum MediaType {
        PICTURE,
        VIDEO
    }

    /**
     * ADD_EFFECT arms the capture in notify, and returning to BEGIN disarms it.
     */
    private enum State {
        BEGIN,
        ADD_MEDIA,
        ADD_EFFECT,
    }

    private State currentState;
    private int gameId;
    private WebView webView;
    private String effectName;
    private MediaType mediaType = MediaType.PICTURE;
    private int mediaWidth;
    private int mediaHeight;
    private OnRenderListener onRenderListener;

    public interface OnRenderListener {
        void onRenderComplete(Bitmap bitmap);
    }

    public SportFxRenderer(final Activity ctx) {
        webView = new WebView(ctx);
        webView.setInitialScale(1);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Transparent background, so areas the page leaves unpainted stay transparent in the
        // captured bitmap.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setOffscreenPreRaster(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // JavaScript interface methods run on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new Object() {
                                           @JavascriptInterface
                                           public void finishRender() {
                                               // The WebView and its drawing cache may only be
                                               // touched on the UI thread, so the capture is posted
                                               // there.
                                               ctx.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       webView.invalidate();
                                                       webView.setDrawingCacheEnabled(true);
                                                       webView.buildDrawingCache();
                                                       // Copied out of the drawing cache, which is turned
                                                       // off again right after.
                                                       Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
                                                       webView.setDrawingCacheEnabled(false);
                                                       // Called unconditionally, so a listener must be set
                                                       // before render.
                                                       onRenderListener.onRenderComplete(bitmap);
                                                   }
                                               });
                                           }

                                           @JavascriptInterface
                                           public void notify(String data) {
                                               if (ctx != null) {
                                                   try {
                                                       JSONObject sportFxState = new JSONObject(data);
                                                       // currentState is null until the first render(). A
                                                       // report before that throws in the switch and is
                                                       // only logged by the catch below.
                                                       switch (currentState) {
                                                           case BEGIN:
                                                               break;
                                                           case ADD_MEDIA:
                                                               break;
                                                           case ADD_EFFECT:
                                                               // getJSONArray throws if "effectsList" is absent,
                                                               // and get(0) throws on an empty array; both end in
                                                               // the catch. Only the first entry's isDrawn counts.
                                                               // For example, {"effectsList":[{"isDrawn":true}]}
                                                               // triggers a capture, while isDrawn false waits for
                                                               // a later report.
                                                               JSONArray effectList = sportFxState.getJSONArray("effectsList");
                                                               if (effectList != null) {
                                                                   Object effectState = effectList.get(0);
                                                                   if (effectState != null) {
                                                                       if (effectState instanceof JSONObject) {
                                                                           boolean isDrawn = ((JSONObject) effectState).getBoolean("isDrawn");
                                                                           if (isDrawn) {
                                                                               // Reset before capturing so repeated reports for the
                                                                               // same drawn effect do not capture twice.
                                                                               currentState = State.BEGIN;
                                                                               finishRender();
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                               break;
                                                       }
                                                   } catch (Exception e) {
                                                       Log.e(TAG, "Problem with JSON data from sportFx: " + e);
                                                   }
                                               }
                                           }
                                       },
                "sportFxStateChange");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Guessed from the file extension: "a.png" gives "image/png" and "a.jpg" gives
                // "image/jpeg". Names without a known extension are not intercepted.
                String mimeType = URLConnection.guessContentTypeFromName(url);
                if (mimeType != null) {
                    if (mimeType.startsWith("image")) {
                        try {
                            // A blocking load is allowed here because shouldInterceptRequest runs
                            // off the UI thread.
                            Bitmap bitmap = Picasso.with(ctx).load(url).get();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            if (mimeType.endsWith("jpeg")) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            } else if (mimeType.endsWith("png")) {
                                // The quality argument has no effect for PNG.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            } else {
                                // Other image types, such as GIF, fall back to the WebView's own
                                // loading.
                                return super.shouldInterceptRequest(view, url);
                            }
                            // JPEG and PNG images are served from memory after re-encoding the
                            // decoded bitmap.
                            return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(baos.toByteArray()));
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to load image", e);
                            return super.shouldInterceptRequest(view, url);
                        }
                    }
                }

                Log.i(TAG, "gfm web req: " + url);
                return super.shouldInterceptRequest(view, url);
            }
        });
    }

    public void setGameId(int id) {
        gameId = id;
    }

    public void setEffect(String effectName) {
        this.effectName = effectName;
    }

    public void setMediaType(MediaType type) {
        this.mediaType = type;
    }

    /**
     * The off-screen WebView gets no size from a parent, so it is measured and laid out at exactly
     * width by height on the UI thread. This fixes the captured bitmap's size; for example, 426 x
     * 240 gives a 426 x 240 capture.
     */
    public void setMediaSize(Activity activity, int width, int height) {
        this.mediaWidth = width;
        this.mediaHeight = height;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           webView.measure(
                                                   View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY),
                                                   View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY));
                                           webView.layout(
                                                   0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
                                       }
                                   }
            );
        }
    }

    public void setRenderListener(OnRenderListener listener) {
        onRenderListener = listener;
    }

    public void render() {
        // Clears the previous page before the new one is loaded.
        webView.loadUrl("about:blank");
        // Set before loading so the first drawn report from the new page triggers the capture.
        currentState = State.ADD_EFFECT;
        String collections = SportFxCache.getInstance().get(gameId);
        // Without cached collections the page receives an empty object literal, which keeps the
        // script valid.
        if (TextUtils.isEmpty(collections)) {
            collections = "{}";
        }

        webView.loadDataWithBaseURL(String.format(URL_FORMAT, gameId),
                String.format(PAGE_FORMAT, mediaWidth, mediaHeight, collections, effectName),
                "text/html", "UTF-8", null);
    }
}
