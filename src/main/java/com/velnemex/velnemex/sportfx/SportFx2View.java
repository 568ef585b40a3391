/*
 * Hosts a JavaScript effects engine inside a WebView and drives it from Java. Setting the game id
 * builds the HTML page, registers a bridge for engine events and loads the page. After that, each
 * operation sends a script through evaluateJavascript and continues in that call's callback, so
 * multi-step work becomes nested callbacks that run in order. The view caches editor ids for the
 * overlay, spotlight and text sticker, and keeps a copy of the engine state parsed with Gson. When
 * an effect is edited, the view builds native input widgets from the effect's user-input
 * descriptions. Each widget writes into one shared value map, and that map is pushed back to the
 * engine with updateEffect.
 */
package com.velnemex.velnemex.sportfx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.rd.PageIndicatorView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.util.ColorIds;
import com.velnemex.velnemex.util.MaxLinesInputFilter;
import com.velnemex.velnemex.util.api.Game;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callbacks passed to evaluateJavascript run on the UI thread, so the nested callbacks below can
 * read and write these fields and touch views without extra synchronization. Methods on the
 * JavaScript bridge run on a background thread instead.
 */
public class SportFx2View extends WebView {
    /**
     * These four values are inserted unquoted into scripts such as "mediaType: %s". The page
     * therefore evaluates them as property paths on its own sportFx object rather than as string
     * literals, and any renamed constant must still resolve on the page.
     */
    public static final String MEDIA_MODE_STATIC = "sportFx.constants.MEDIA_MODES.static";
    public static final String MEDIA_MODE_ANIMATED = "sportFx.constants.MEDIA_MODES.animated";
    public static final String MEDIA_TYPES_VIDEO = "sportFx.constants.MEDIA_TYPES.video";
    public static final String MEDIA_TYPES_PICTURE = "sportFx.constants.MEDIA_TYPES.picture";
    private static final String TAG = "SportFx2View";

    /**
     * Used as the base URL when the generated page is loaded. Relative script paths in the page,
     * such as ./ui-components, resolve against this location, and %d carries the current game id
     * into the query.
     */
    public static final String URL_FORMAT = "file:///android_asset/sportFxMobile/index.html?gameId=%d&platform=android";

    /**
     * The page's only format slot is the env value filled in by getFormattedPage. Because the
     * template goes through String.format, any literal percent sign added to it must be written as
     * %%. The three window listeners forward each event's detail as JSON text to the same-named
     * methods of the SportFxBridge object, which setGameId registers.
     */
    private static final String PAGE_FORMAT =
            "<!doctype html>\n" +
                    "<html lang=\"en\">\n" +
                    "<head>\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1.0, " +
                    "maximum-scale=1.0, minimum-scale=1.0\"><style>\n" +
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
                    "window.addEventListener('sportFxStateChange', function(e) { SportFxBridge.sportFxStateChange" +
                    "(JSON.stringify(e.detail)); }, false);\n" +
                    "window.addEventListener('sportFxError', function(e) { SportFxBridge.sportFxError" +
                    "(JSON.stringify(e.detail)); }, false);\n" +
                    "window.addEventListener('sportFxFatalError', function(e) { " +
                    "SportFxBridge.sportFxFatalError(JSON.stringify(e.detail)); }, false);\n" +
                    "window.gData = {\n" +
                    "uiCdn : \"./ui-components\",\n" +
                    "env : '%s',\n" +
                    "};\n" +
                    "</script>\n" +
                    "<script src=\"./ui-components/sportfx2/mobile/renderEngineApi.bundle.js\" type=\"text" +
                    "/javascript\"></script></body>\n" +
                    "</html>";
    /**
     * Context captured by init. Several features, including bridge state callbacks, team names,
     * mascot names and the color picker, work only when this is an SSActivity, and they are
     * skipped silently otherwise.
     */
    private Context ctx;
    /**
     * Holds -1 until setGameId runs. addOverlay, addSpotlight and addTextSticker refuse to act
     * while the value is negative.
     */
    private int gameId = -1;
    private OnReadyListener onReadyListener;
    private OnStateChangeListener onStateChangeListener;
    /**
     * Set once the engine has been given its media area through sportFx.addMedia. initializeArea
     * checks it so that later effect additions skip a second addMedia call.
     */
    private boolean areaInitialized = false;
    /**
     * Records the overlay editor id when an overlay is added in preview mode.
     */
    private int previewId = -1;
    /**
     * This field and the next two hold the engine's editor ids for the current overlay, spotlight
     * and text sticker, with -1 meaning none exists. They are filled from a save state or from
     * engine state after an add, and are reset by removeEffect and reset().
     */
    private int overlayEditorId = -1;
    private int spotlightEditorId = -1;
    private int textStickerEditorId = -1;
    private String activeOverlayName;
    /**
     * Set to true when the media is a still preview. It chooses the picture media type unless
     * photoMode already forces that type. In addTextSticker and addSpotlight it also skips the
     * state refresh after the add.
     */
    private boolean isPreview = false;
    /**
     * Media length passed to sportFx.addMedia. It is in the same unit as seekTime, which is
     * seconds, because the listener receives seekTime multiplied by 1000 as milliseconds.
     */
    private float duration;
    private OnPreviewChangedTimeListener onPreviewChangedTimeListener;
    /**
     * Last position passed to seek(), in seconds. The time-picker inputs store it as their value,
     * and addSpotlight seeks to it before adding the effect.
     */
    private float seekTime = 0;
    /**
     * Most recent parsed engine state. It is replaced after adds, after removes and after each
     * applied input change, and getState() returns it.
     */
    private SportFxState state;
    /**
     * Engine state captured while an effect is being edited. Its editingEffect supplies the
     * starting values shown in the input widgets.
     */
    private SportFxState editEffectState = new SportFxState();
    /**
     * Inputs of the effect being edited, together with userEditorId. applyInputChanges sends
     * nothing unless both are non-null, so clearing them at the start of a new selection blocks
     * stale updates.
     */
    private ArrayList<SportFxInput> userInputs;
    /**
     * One map shared by every input widget, keyed by input name. applyInputChanges serializes the
     * whole map each time. Nothing in this class removes entries, so a value set for one input
     * keeps being sent with later updates.
     */
    private Map<String, Object> inputValues;
    /**
     * Editor id of the effect being edited, kept as the raw JSON text the engine returned. It is
     * spliced directly into later scripts and parsed with Integer.parseInt to compare against the
     * cached ids.
     */
    private String userEditorId;
    /**
     * Becomes true when input widgets are bound. cancelEditEffect and stopEditing act only while
     * it is true and clear it once the engine has answered.
     */
    private boolean isEditing = false;
    /**
     * Becomes true in onPageFinished. Before that, seek() only records the time and updateMedia
     * returns at once.
     */
    private boolean sportFxReady = false;
    /**
     * When true, every addMedia call uses the picture type whatever isPreview says.
     */
    private boolean photoMode = false;
    private OnRebuildPlaybackListener onRebuildPlaybackListener;
    /**
     * Frame and effect id from the last public bindUserInputs call. The save buttons on text
     * inputs use them to rebuild the whole panel.
     */
    private LinearLayout inputParentFrame;
    private String inputEffectId;

    /**
     * Each constructor defers to init so that the WebView settings are the same however the view
     * is created.
     */
    public SportFx2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SportFx2View(Context context) {
        super(context);
        init(context);
    }

    public SportFx2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnPreviewChangedTimeListener(OnPreviewChangedTimeListener onPreviewChangedTimeListener) {
        this.onPreviewChangedTimeListener = onPreviewChangedTimeListener;
    }

    public void setOnRebuildPlaybackListener(OnRebuildPlaybackListener onRebuildPlaybackListener) {
        this.onRebuildPlaybackListener = onRebuildPlaybackListener;
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void setPhotoMode(boolean photoMode) {
        this.photoMode = photoMode;
    }

    /**
     * Asks the page for its current effects list. The listener receives the JSON text that
     * evaluateJavascript produces for that array, which is the same format loadSaveState accepts.
     */
    public void getSaveState(final OnGotSaveStateListener onGotSaveStateListener) {
        evaluateJavascript("sportFx.getSaveState().effects.effectsList;", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String saveState) {
                if (onGotSaveStateListener != null) {
                    onGotSaveStateListener.onGotSaveState(saveState);
                }
            }
        });

    }

    /**
     * Restores effects from a JSON array that getSaveState produced. It first records which editor
     * ids belong to the sticker, the spotlight and the overlay. It then runs four steps in
     * sequence: hand the cached collections to the engine, create the media area, re-add every
     * saved effect, and finally report the seek time and nudge the player.
     */
    public void loadSaveState(final String saveState, final SimpleExoPlayer player) {
        // Cached collection data for this game is injected as a JavaScript literal. An empty or
        // missing cache becomes an empty object so that the script stays valid.
        final String collections = SportFxCache.getInstance().get(gameId);
        String localCollections;
        if (TextUtils.isEmpty(collections)) {
            localCollections = "{}";
        } else {
            localCollections = collections;
        }
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final Gson gson = new Gson();
        // Gson returns null for null input or the JSON null literal. The check below turns that
        // into an empty list so that the loop runs zero times.
        ArrayList<SportFxEffect> effectList =
                gson.fromJson(saveState, new TypeToken<List<SportFxEffect>>() {
                }.getType());
        if (effectList == null) {
            effectList = new ArrayList<>();
        }
        // Sorts ids by effectId. Any effect that is neither a text sticker nor a spotlight counts
        // as the overlay, so if there are several such effects the last one in the list wins.
        for (SportFxEffect effect : effectList) {
            if (effect != null) {
                if ("textSticker".equals(effect.effectId)) {
                    textStickerEditorId = effect.editorId;
                } else if ("spotlight".equals(effect.effectId)) {
                    spotlightEditorId = effect.editorId;
                } else {
                    overlayEditorId = effect.editorId;
                }
            }
        }
        // Each following step starts only in the previous step's callback. As a result, effects
        // are added after the collections and the media area exist.
        evaluateJavascript(String.format("sportFx.receiveCollections(%s);", localCollections), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Locale.US keeps the decimal point in %f. For example, a duration of 12.5 gives
                // 12.500000 rather than a comma form that would break the script.
                evaluateJavascript(String.format(Locale.US,
                        "sportFx.addMedia({mediaType: %s, width: %d, height: %d, duration: %f})",
                        photoMode ? MEDIA_TYPES_PICTURE : MEDIA_TYPES_VIDEO, width, height, duration),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // The area is marked ready here so that later addOverlay,
                                // addSpotlight and addTextSticker calls do not send a second
                                // addMedia.
                                areaInitialized = true;
                                // Each saved effect has its editorId deleted before
                                // sportFx.addEffect receives it, so the engine assigns ids of its
                                // own. The ids cached in the loop above come from the saved list.
                                evaluateJavascript(
                                        String.format("(function f() {\n" +
                                                "var effectsList = %s;\n" +
                                                "var len = effectsList.length;\n" +
                                                "for (var i = 0; i < len; i++) {\n" +
                                                " var eff = effectsList[i];\n" +
                                                " var effectId = eff['effectId'];\n" +
                                                " console.log('effectId: ' + effectId);\n" +
                                                " delete eff['editorId'];\n" +
                                                " sportFx.addEffect(effectId, eff);" +
                                                "} " +
                                                "}());\n", saveState),
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String o) {
                                                // Reports seekTime converted to milliseconds. For
                                                // example, 3.25 seconds is sent as 3250.
                                                if (onPreviewChangedTimeListener != null) {
                                                    onPreviewChangedTimeListener
                                                            .onPreviewChangedTime(
                                                                    (int) (1000 * seekTime));
                                                }
                                                // Sets playWhenReady to true and then restores the
                                                // earlier value. The player's final setting is
                                                // unchanged, but it passes through a true state
                                                // along the way.
                                                if (player != null) {
                                                    boolean playWhenReady = player.getPlayWhenReady();
                                                    player.setPlayWhenReady(true);
                                                    player.setPlayWhenReady(playWhenReady);
                                                }
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * Parses the engine's frame times into SportFxTimes. The listener is called only when parsing
     * gives a non-null object, so a null result produces no callback at all.
     */
    public void getPreviewFrameTimes(final OnGetPreviewFrameTimes onGetPreviewFrameTimes) {
        evaluateJavascript("sportFx.getPreviewFrameTimes();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Gson gson = new Gson();
                SportFxTimes sportFxTimes = gson.fromJson(s, SportFxTimes.class);
                if (onGetPreviewFrameTimes != null && sportFxTimes != null) {
                    onGetPreviewFrameTimes.onGetPreviewFrameTimes(sportFxTimes);
                }
            }
        });
    }

    /**
     * Passing false installs a touch listener that consumes every event, so the WebView never
     * handles touches. Passing true removes the listener. This method and forwardTouchEvent share
     * the same single listener slot, so each call replaces the other's setting.
     */
    public void enableTouch(boolean enableTouch) {
        if (!enableTouch) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Sends this view's touch events to another view, and that view's return value decides whether
     * they are consumed. A null target clears the listener and restores normal handling.
     */
    public void forwardTouchEvent(final View forwardTo) {
        if (forwardTo != null) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return forwardTo.dispatchTouchEvent(motionEvent);
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Configures the WebView once per instance and creates the shared input-value map before any
     * widget can write into it.
     */
    private void init(Context context) {
        this.ctx = context;
        inputValues = new HashMap<>();
        // Software layer rendering applies to this whole view, including the draw(Canvas) call
        // that capturePreview uses.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        getSettings().setOffscreenPreRaster(true);
        // Together with wide viewport and overview mode, this starts the page fully zoomed out.
        // The viewport meta tag in PAGE_FORMAT then fixes the scale.
        setInitialScale(1);
        // Fully transparent background, so whatever is drawn behind this view shows through the
        // page's empty areas.
        setBackgroundColor(0x00000000);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setJavaScriptEnabled(true);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        // A fixed 100 percent text zoom keeps page text from following the system font-size
        // setting.
        getSettings().setTextZoom(100);
    }

    public void setOnReadyListener(OnReadyListener onReadyListener) {
        this.onReadyListener = onReadyListener;
    }

    public int getGameId() {
        return gameId;
    }

    /**
     * Captures a bitmap of the effects at the engine's preview frame. It seeks to that media time,
     * waits, reports the time in milliseconds and then renders this view into an ARGB_8888 bitmap
     * the size of the view. If the engine returns no frame times, neither listener is called.
     */
    public void capturePreview(final OnCapturePreviewListener onCapturePreviewListener) {
        setDrawingCacheEnabled(true);
        getPreviewFrameTimes(new OnGetPreviewFrameTimes() {
            @Override
            public void onGetPreviewFrameTimes(final SportFxTimes times) {
                if (times != null) {
                    // The media time is in seconds, and Locale.US keeps the decimal point in %f.
                    // For example, 2.5 becomes sportFx.seek(2.500000).
                    evaluateJavascript(
                            String.format(Locale.US, "sportFx.seek(%f);", times.mediaTime),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // The bitmap is drawn one second after the seek returns, on
                                    // the UI thread, instead of inside the evaluateJavascript
                                    // callback.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onPreviewChangedTimeListener != null) {
                                                onPreviewChangedTimeListener
                                                        .onPreviewChangedTime(
                                                                (int) (times.mediaTime * 1000));
                                            }

                                            if (onCapturePreviewListener != null) {
                                                // The bitmap uses the current laid-out width and
                                                // height. Bitmap.createBitmap throws if either is
                                                // zero, so this should run only after layout.
                                                Bitmap bmp = Bitmap.createBitmap((SportFx2View
                                                                .this.getWidth()),
                                                        (SportFx2View.this.getHeight()), Bitmap.Config.ARGB_8888);
                                                Canvas bmpCanvas = new Canvas(bmp);
                                                // Render this view into the bitmap
                                                draw(bmpCanvas);
                                                onCapturePreviewListener.onCapturePreview(bmp);
                                            }
                                        }
                                    }, 1000);
                                }
                            });
                } else {
                    // Renders the view as it is now, without seeking first.
                    if (onCapturePreviewListener != null) {
                        Bitmap bmp = Bitmap.createBitmap((SportFx2View.this.getWidth()),
                                (SportFx2View.this.getHeight()), Bitmap.Config.ARGB_8888);
                        Canvas bmpCanvas = new Canvas(bmp);
                        // Render this view into the bitmap
                        draw(bmpCanvas);
                        onCapturePreviewListener.onCapturePreview(bmp);
                    }
                }
            }
        });
    }

    /**
     * Starts the engine for a game. It installs the resource and navigation client, the console
     * logger and the event bridge, and then loads the generated page. The bridge must be
     * registered before loadDataWithBaseURL, because a JavaScript interface becomes visible only
     * on the next page load.
     */
    public void setGameId(int gameId) {
        this.gameId = gameId;
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest
                    request) {
                // Guesses the MIME type from the URL's file name. Only requests that look like
                // images take the custom path, and everything else loads normally.
                String urlPath = request.getUrl().toString();
                String mimeType = URLConnection.guessContentTypeFromName(urlPath);

                if (mimeType != null && mimeType.startsWith("image")) {
                    try {
                        // Picasso's get() is synchronous. That works here because WebView calls
                        // shouldInterceptRequest on a background thread rather than the UI thread.
                        Bitmap bitmap = Picasso.with(ctx)
                                .load(urlPath)
                                .get();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // JPEG and PNG images are decoded and then recompressed at quality 100 in
                        // their own format, and the bytes are returned as the response.
                        if (mimeType.endsWith("jpeg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        } else if (mimeType.endsWith("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        } else {
                            // Image types other than JPEG and PNG fall back to the WebView's
                            // default loading, even though the bitmap has already been fetched.
                            return super.shouldInterceptRequest(view, request);
                        }

                        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                        return new WebResourceResponse(mimeType, "UTF-8", bis);
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to load image", e);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation to the sportfxstatechange scheme is only logged and then blocked by
                // returning true. All other URLs load as usual.
                if (url != null && url.startsWith("sportfxstatechange://")) {
                    Log.i(TAG, "state change: " + url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Marks the page as loaded, which enables seek and updateMedia, and notifies the
                // ready listener. onPageFinished runs on the UI thread.
                sportFxReady = true;
                if (SportFx2View.this.onReadyListener != null) {
                    SportFx2View.this.onReadyListener.onReady();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Copies page console output into logcat with its source line and file, which is
                // how console.log calls in the injected scripts become visible.
                String outputMsg = cm.message() + " -- jsdebug From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId();
                Log.d(TAG, outputMsg);
                return super.onConsoleMessage(cm);
            }
        });
        // Bridge object exposed to the page as SportFxBridge. Its three methods receive the JSON
        // text of the event details that the window listeners in PAGE_FORMAT forward.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void sportFxStateChange(String data) {
                Log.v(TAG, "sportFxStateChange: " + data);
                final Gson gson = new Gson();
                final SportFxState stateDetail = gson.fromJson(data, SportFxState.class);
                // The bridge runs on a background thread, so the listener is posted to the UI
                // thread. A context that is not an SSActivity drops the event after it is logged.
                if (SportFx2View.this.ctx != null && SportFx2View.this.ctx instanceof SSActivity) {
                    ((SSActivity) SportFx2View.this.ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onStateChangeListener != null) {
                                // Only the ready flag of the new state is passed on. Other state
                                // changes are logged but not reported.
                                if (stateDetail.isReady()) {
                                    onStateChangeListener.onReady();
                                }
                            }
                        }
                    });
                }
            }

            @JavascriptInterface
            public void sportFxError(String data) {
                Log.e(TAG, "sportFxError: " + data);
            }

            @JavascriptInterface
            public void sportFxFatalError(String data) {
                Log.e(TAG, "sportFxFatalError: " + data);
            }
        }, "SportFxBridge");
        // The generated HTML is loaded with the asset URL as its base, so relative scripts and the
        // ./ui-components path resolve against bundled assets.
        loadDataWithBaseURL(String.format(URL_FORMAT, gameId),
                getFormattedPage(ctx),
                "text/html", "UTF-8", null);
    }

    /**
     * Highlights a team on the current overlay. If teamId is -1 or there is no overlay, nothing is
     * sent and the listener is called at once, so callers always get exactly one onReady.
     */
    public void setTeamId(final int teamId, final OnReadyListener requestListener) {
        if (teamId != -1 && overlayEditorId != -1) {
            // This uses the default-locale String.format with %d for both ids.
            evaluateJavascript(String.format("sportFx.updateEffect(%d, {\"highlightedTeamId\": %d});",
                    overlayEditorId, teamId),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if (requestListener != null) {
                                requestListener.onReady();
                            }
                        }
                    });
        } else {
            if (requestListener != null) {
                requestListener.onReady();
            }
        }
    }

    /**
     * Fills the page template with the environment name for this context.
     */
    public static String getFormattedPage(Context ctx) {
        return String.format(PAGE_FORMAT, getEnv(ctx));
    }

    /**
     * Returns development only when the context is an SSActivity whose app and API exist and the
     * API reports the dev system. Any missing link in that chain gives production.
     */
    private static String getEnv(Context ctx) {
        if (ctx instanceof SSActivity) {
            SSActivity ssActivity = (SSActivity) ctx;
            VelneMexApplication app = ssActivity.getApp();
            if (app != null) {
                SSAPI api = app.getApi();
                if (api != null && api.getUsingDevSystem()) {
                    return "development";
                }
            }
        }

        return "production";
    }

    /**
     * Forgets all three cached editor ids before asking the engine to reset. Later adds therefore
     * create new effects instead of reusing old ids.
     */
    private void reset() {
        overlayEditorId = -1;
        textStickerEditorId = -1;
        spotlightEditorId = -1;
        evaluateJavascript("sportFx.reset();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Do nothing
            }
        });
    }

    /**
     * Reverts the effect being edited and notifies the listener once the engine answers. When
     * nothing is being edited, no script is sent and the listener is not called.
     */
    public void cancelEditEffect(final OnCancelledEditEffectListener onCancelledEditEffectListener) {
        if (isEditing) {
            evaluateJavascript("sportFx.revertEditEffect();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    isEditing = false;
                    if (onCancelledEditEffectListener != null) {
                        onCancelledEditEffectListener.onCancelled();
                    }
                }
            });
        }
    }

    /**
     * Builds a script that returns the editorId of the first effect in the list whose effectId
     * equals the effect argument. The list and the name are spliced in as written. For example,
     * the list [{"effectId":"spotlight","editorId":5}] with spotlight gives 5, and no match gives
     * undefined.
     */
    private String getFindScript(String effectList, String effect) {
        StringBuilder sb = new StringBuilder();
        sb.append("var effectsList = ").append(effectList).append(";\n\n");
        sb.append("function findId(effectId) {\n");
        sb.append(" for (var i = 0; i < effectsList.length; i++) {\n");
        sb.append("   if (effectsList[i].effectId === '").append(effect).append("') {\n");
        sb.append("       return effectsList[i].editorId;\n");
        sb.append("   }\n");
        sb.append(" }\n}\n");
        sb.append("findId('").append(effect).append("');\n");
        return sb.toString();
    }

    /**
     * Sends the engine's cancelEditEffect, unlike cancelEditEffect above, which sends
     * revertEditEffect. Nothing is sent when not editing.
     */
    public void stopEditing() {
        if (isEditing) {
            evaluateJavascript("sportFx.cancelEditEffect();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    isEditing = false;
                }
            });
        }
    }

    public void updateMedia() {
        updateMedia(null);
    }

    /**
     * Sends the view's measured size to the engine, creating the media area first if needed. The
     * listener is called exactly once whether the update runs or is skipped.
     */
    public void updateMedia(final OnReadyListener onReadyListener) {
        if (!sportFxReady) {
            if (onReadyListener != null) {
                onReadyListener.onReady();
            }
            return;
        }
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // A size of zero means layout has not happened yet, so the update is skipped rather than
        // sending a zero-sized area.
        if (height == 0 || width == 0) {
            if (onReadyListener != null) {
                onReadyListener.onReady();
            }
            return;
        }
        // initializeArea may send addMedia first. updateMedia then follows in that call's
        // callback.
        initializeArea(new OnReadyListener() {
            @Override
            public void onReady() {
                evaluateJavascript(String.format("sportFx.updateMedia({width: %d, height: %d});",
                        width, height), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (onReadyListener != null) {
                            onReadyListener.onReady();
                        }
                    }
                });
            }
        });
    }

    /**
     * Selects an effect for editing without building widgets. It finds the effect's editor id,
     * opens it in the engine's editor, loads its user inputs and state, and then pushes the
     * current input values to it.
     */
    public void setSelected(final String effectId) {
        userInputs = null;
        userEditorId = null;
        // Each step waits for the previous script's result. The find script needs the effects
        // list, and editEffect needs the id the find script returns.
        evaluateJavascript("sportFx.getSaveState().effects.effectsList;", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                evaluateJavascript(getFindScript(s, effectId),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(final String editorId) {
                                evaluateJavascript(String.format("sportFx.editEffect(%s);",
                                        editorId), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        userEditorId = editorId;
                                        evaluateJavascript(String.format("sportFx.getUserInputs(%s);",
                                                editorId), new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String inputsObject) {
                                                Gson gson = new Gson();
                                                userInputs = gson.fromJson(inputsObject,
                                                        new TypeToken<List<SportFxInput>>() {
                                                        }.getType());
                                                // If the inputs cannot be parsed, the chain stops
                                                // here and userInputs stays null. That keeps
                                                // applyInputChanges from sending anything.
                                                if (userInputs == null) return;

                                                evaluateJavascript("sportFx.getState();",
                                                        new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String state) {
                                                                final Gson gson = new Gson();
                                                                editEffectState = gson.fromJson(state,
                                                                        SportFxState.class);
                                                                // Pushes the whole shared value map to the newly
                                                                // selected effect as soon as its state is known.
                                                                applyInputChanges();
                                                            }
                                                        });

                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Clears the frame and then fetches the chosen effect's editor id, inputs and state through
     * the same chain as setSelected. Once the edit state is stored, it builds one widget per
     * supported input into the frame. The frame and effect id are remembered so that save buttons
     * can run this again.
     */
    public void bindUserInputs(final LinearLayout parentFrame, final String effectId) {
        userInputs = null;
        userEditorId = null;
        // Old widgets are removed before the scripts run, so the frame stays empty until the
        // engine answers.
        parentFrame.removeAllViews();
        inputParentFrame = parentFrame;
        inputEffectId = effectId;
        evaluateJavascript("sportFx.getSaveState().effects.effectsList;", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                evaluateJavascript(getFindScript(s, effectId),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(final String editorId) {
                                evaluateJavascript(String.format("sportFx.editEffect(%s);",
                                        editorId), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        userEditorId = editorId;
                                        evaluateJavascript(String.format("sportFx.getUserInputs(%s);",
                                                editorId), new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String inputsObject) {
                                                Gson gson = new Gson();
                                                userInputs = gson.fromJson(inputsObject,
                                                        new TypeToken<List<SportFxInput>>() {
                                                        }.getType());
                                                if (userInputs == null) return;

                                                evaluateJavascript("sportFx.getState();",
                                                        new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String state) {
                                                                final Gson gson = new Gson();
                                                                editEffectState = gson.fromJson(state,
                                                                        SportFxState.class);
                                                                // editEffectState has just been refreshed, so the
                                                                // widgets start from the engine's current values.
                                                                bindUserInputs(parentFrame);
                                                            }
                                                        });
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Builds a widget for each input type it recognizes, and types it does not recognize add
     * nothing. Each widget writes to inputValues under the input's name and pushes the change to
     * the engine. isEditing is set even when there are no inputs, so a later cancel still reverts
     * the edit.
     */
    private void bindUserInputs(final LinearLayout parentFrame) {
        isEditing = true;
        if (userInputs == null) return;
        for (final SportFxInput input : userInputs) {
            // Team chooser: shows the home and away mascots and short names, and stores the chosen
            // team's id.
            if ("gameTeamIdChooser".equals(input.inputType)) {
                final CardView teamLayout = (CardView) LayoutInflater.from(ctx)
                        .inflate(R.layout.sportfx_userinput_teamchooser, parentFrame, false);
                final MascotLogoView homeMascotLogo = teamLayout.findViewById(R.id.home_mascot_view);
                final MascotLogoView awayMascotLogo = teamLayout.findViewById(R.id.away_mascot_view);
                final TextView homeName = teamLayout.findViewById(R.id.home_name);
                final TextView awayName = teamLayout.findViewById(R.id.away_name);

                // Both ids default to 0 and keep that value when the game record or one of its
                // team ids is missing.
                int homeTeamId = 0;
                int awayTeamId = 0;
                if (ctx instanceof SSActivity) {
                    SSActivity activity = (SSActivity) ctx;
                    VelneMexApplication app = activity.getApp();
                    if (app != null) {
                        SSAPI api = app.getApi();
                        if (api != null) {
                            Game.setMascotView(api, homeMascotLogo, "homeTeam", gameId);
                            Game.setMascotView(api, awayMascotLogo, "awayTeam", gameId);
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("gameId", gameId);
                            homeName.setText(api.collectionMan.getValueAsString("game/homeTeam/minTeamName", params));
                            awayName.setText(api.collectionMan.getValueAsString("game/awayTeam/minTeamName", params));
                            SSMap game = ((SSMap) api.collectionMan.getValue("game", params));
                            if (game != null) {
                                Integer value = game.getInteger("homeTeamId");
                                if (value != null) {
                                    homeTeamId = value;
                                }
                                value = game.getInteger("awayTeamId");
                                if (value != null) {
                                    awayTeamId = value;
                                }
                            }
                        }
                    }
                }

                final LinearLayout homeTeam = teamLayout.findViewById(R.id.home_team);
                final LinearLayout awayTeam = teamLayout.findViewById(R.id.away_team);
                final ImageView homeCheck = teamLayout.findViewById(R.id.home_check);
                final ImageView awayCheck = teamLayout.findViewById(R.id.away_check);
                // Copies into final locals so the click listeners can capture them.
                final int finalHomeTeamId = homeTeamId;

                // Each side's click marks that side as selected and the other as unselected,
                // stores that side's team id and pushes the change.
                homeTeam.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        homeCheck.setVisibility(View.VISIBLE);
                        awayCheck.setVisibility(View.GONE);

                        homeTeam.setBackground(ctx.getDrawable(R.drawable.team_select_bg_selected));
                        awayTeam.setBackground(ctx.getDrawable(R.drawable.team_select_bg));

                        inputValues.put(input.name, finalHomeTeamId);
                        applyInputChanges();
                    }
                });
                final int finalAwayTeamId = awayTeamId;
                awayTeam.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        homeCheck.setVisibility(View.GONE);
                        awayCheck.setVisibility(View.VISIBLE);

                        homeTeam.setBackground(ctx.getDrawable(R.drawable.team_select_bg));
                        awayTeam.setBackground(ctx.getDrawable(R.drawable.team_select_bg_selected));

                        inputValues.put(input.name, finalAwayTeamId);
                        applyInputChanges();
                    }
                });

                parentFrame.addView(teamLayout);

                // The initial choice is made by clicking both sides in order, so the side clicked
                // last ends up selected. Each click also pushes an update to the engine.
                Object teamId = inputValues.get("highlightedTeamId");
                if (teamId == null) {
                    if (ctx instanceof SSActivity) {
                        SSActivity activity = (SSActivity) ctx;
                        VelneMexApplication app = activity.getApp();
                        if (app != null) {
                            SSAPI api = app.getApi();
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("gameId", gameId);
                            String teamSelection = api.collectionMan.getValueAsString("game/teamSelection", params);
                            if (TextUtils.isEmpty(teamSelection)) {
                                teamSelection = api.collectionMan.getValueAsString("game/_teamSelection", params);
                            }
                            // With no stored choice, the game's team selection decides. For
                            // example, away clicks home and then away, leaving away selected with
                            // its id stored, while any other value, including an empty one, leaves
                            // home selected.
                            if ("away".equals(teamSelection)) {
                                homeTeam.performClick();
                                awayTeam.performClick();
                            } else {
                                awayTeam.performClick();
                                homeTeam.performClick();
                            }
                        }
                    }
                } else {
                    // A stored id equal to the home team's id selects home, and any other stored
                    // value selects away.
                    if ((Integer) teamId == homeTeamId) {
                        awayTeam.performClick();
                        homeTeam.performClick();
                    } else {
                        homeTeam.performClick();
                        awayTeam.performClick();
                    }
                }
            } else if ("gameScore".equals(input.inputType)) {
                // Score input: this is shown only when the effect being edited has a last score.
                // Labels use each team's mascot name followed by a colon, or Home: and Away: when
                // the name is empty.
                String homeTx = "Home:";
                String awayTx = "Away:";
                if (editEffectState != null && editEffectState.editingEffect != null
                        && editEffectState.editingEffect.lastScore != null) {
                    final SportFxScore lastScore = editEffectState.editingEffect.lastScore;

                    if (ctx instanceof SSActivity) {
                        SSActivity activity = (SSActivity) ctx;
                        VelneMexApplication app = activity.getApp();
                        if (app != null) {
                            SSAPI api = app.getApi();
                            if (api != null) {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("gameId", gameId);
                                String mascotName = api.collectionMan.getValueAsString("game/awayTeam/mascot1", params);
                                if (!TextUtils.isEmpty(mascotName)) {
                                    awayTx = mascotName + ":";
                                }
                                mascotName = api.collectionMan.getValueAsString("game/homeTeam/mascot1", params);
                                if (!TextUtils.isEmpty(mascotName)) {
                                    homeTx = mascotName + ":";
                                }
                            }
                        }
                    }

                    CardView scoreLayout = (CardView) LayoutInflater.from(ctx)
                            .inflate(R.layout.sportfx_userinput_gamescore, parentFrame, false);
                    parentFrame.addView(scoreLayout);

                    MaterialEditText awayScore = scoreLayout.findViewById(R.id.away_score);
                    awayScore.setFloatingLabelText(awayTx);
                    // The starting score is set before the watcher is attached, so filling the
                    // field does not send an update.
                    awayScore.setText(lastScore.awayTeamScore);
                    awayScore.setFocusFraction(1.f);
                    awayScore.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit writes straight into the shared score object and resends
                            // both scores together with the unchanged game segment id.
                            lastScore.awayTeamScore = editable.toString();
                            updateScore(input.name, lastScore);
                        }
                    });

                    MaterialEditText homeScore = scoreLayout.findViewById(R.id.home_score);
                    homeScore.setFloatingLabelText(homeTx);
                    homeScore.setText(lastScore.homeTeamScore);
                    homeScore.setFocusFraction(1.f);
                    homeScore.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            lastScore.homeTeamScore = editable.toString();
                            updateScore(input.name, lastScore);
                        }
                    });

                }
            } else if ("variationSwapper".equals(input.inputType) && input.inputParams != null) {
                // Variation swapper: each tap on the target moves to the next option and wraps
                // around, stores that option's value and pushes the change. When the edited effect
                // is the spotlight, playback is also asked to rebuild.
                LinearLayout variationLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(R.layout.sportfx_userinput_variation, parentFrame, false);
                TextView label = variationLayout.findViewById(R.id.label);
                label.setText(input.label);
                final PageIndicatorView pageIndicator = variationLayout.findViewById(R.id.page_indicator);
                RelativeLayout touchTarget = variationLayout.findViewById(R.id.click_target);
                // userEditorId is the JSON text of the editor id, so it must be a plain integer
                // here for the comparison with the cached spotlight id.
                boolean localIsSpotlight = Integer.parseInt(userEditorId) == spotlightEditorId;

                if (input.inputParams.options != null) {
                    pageIndicator.setCount(input.inputParams.options.size());

                    final ArrayList<String> variationNames = new ArrayList<>();
                    String selectedStr = "";
                    if (editEffectState != null && editEffectState.editingEffect != null) {
                        selectedStr = editEffectState.editingEffect.getVariation(input.name);
                    }
                    int selected = 0;

                    // The selected index is the last option whose value equals the effect's
                    // current variation, and it stays 0 when nothing matches.
                    for (SportFxOption option : input.inputParams.options) {
                        variationNames.add(option.value);
                        if (selectedStr.equals(option.value)) {
                            selected = variationNames.size() - 1;
                        }
                    }
                    final boolean isSpotlight = localIsSpotlight;
                    touchTarget.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Advances with wrap-around. For example, with three options and index
                            // 2 selected, 3 reaches the count, so the selection goes back to 0.
                            int selection = pageIndicator.getSelection() + 1;
                            if (selection >= pageIndicator.getCount()) {
                                selection = 0;
                            }
                            pageIndicator.setSelection(selection);
                            inputValues.put(input.name, variationNames.get(selection));
                            applyInputChanges(new OnInputChangesAppliedListener() {
                                @Override
                                public void onInputChangesApplied() {
                                    // After the engine applies the new variation, the preview
                                    // frame time is fetched again and reported in milliseconds.
                                    getPreviewFrameTimes(new OnGetPreviewFrameTimes() {
                                        @Override
                                        public void onGetPreviewFrameTimes(SportFxTimes times) {
                                            if (onPreviewChangedTimeListener != null && times != null) {
                                                onPreviewChangedTimeListener.onPreviewChangedTime((int) (times.mediaTime * 1000));
                                            }
                                        }
                                    });
                                    if (isSpotlight) {
                                        if (onRebuildPlaybackListener != null) {
                                            onRebuildPlaybackListener.onRebuildPlayback();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // Shows the option that matches the effect's current value.
                    pageIndicator.setSelected(selected);
                }
                parentFrame.addView(variationLayout);
            } else if ("string".equals(input.inputType)) {
                // Single-line text input. The input named playText uses a layout with a save
                // button, and other layouts may have no save button at all.
                int layoutId = R.layout.sportfx_userinput_string;
                if ("playText".equals(input.name)) {
                    layoutId = R.layout.sportfx_userinput_string_save;
                }

                LinearLayout stringLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(layoutId, parentFrame, false);
                final MaterialEditText text = stringLayout.findViewById(R.id.edit_string);
                parentFrame.addView(stringLayout);
                text.setFloatingLabelText(input.label);
                final Button saveButton = stringLayout.findViewById(R.id.save_btn);

                // Starting text comes from the edit state and is set before the watcher is
                // attached, so it does not trigger an update.
                if (editEffectState != null && editEffectState.editingEffect != null) {
                    text.setText(editEffectState.editingEffect.getStringValue(input.name));
                }
                if (input.inputParams != null && !TextUtils.isEmpty(input.inputParams.placeholderText)) {
                    text.setHint(input.inputParams.placeholderText);
                }

                text.setFocusFraction(1.f);
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit stores the whole text under the input name and pushes it
                        // immediately, so the save button does not gate updates.
                        inputValues.put(input.name, editable.toString());
                        applyInputChanges();
                    }
                });
                // The save button appears only while the field has focus. Pressing it hides the
                // keyboard and rebuilds the whole panel from the engine's current state.
                if (saveButton != null) {
                    saveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ctx instanceof SSActivity) {
                                SSActivity activity = (SSActivity) ctx;
                                activity.hideKeyboard();
                            }
                            // Rebuilding asks the engine again for the same effect's id, inputs
                            // and state, then replaces every widget in the remembered frame.
                            if (inputParentFrame != null) {
                                bindUserInputs(inputParentFrame, inputEffectId);
                            }
                        }
                    });
                    text.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                saveButton.setVisibility(View.VISIBLE);
                            } else {
                                saveButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else if ("textarea".equals(input.inputType)) {
                // Multi-line text input. It uses a save layout for playText and otherwise behaves
                // like the single-line input.
                int layoutId = R.layout.sportfx_userinput_textarea;
                if ("playText".equals(input.name)) {
                    layoutId = R.layout.sportfx_userinput_textarea_save;
                }
                LinearLayout stringLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(layoutId, parentFrame, false);
                final MaterialEditText text = stringLayout.findViewById(R.id.edit_string);
                Button saveButton = stringLayout.findViewById(R.id.save_btn);
                parentFrame.addView(stringLayout);
                text.setFloatingLabelText(input.label);

                if (editEffectState != null && editEffectState.editingEffect != null) {
                    text.setText(editEffectState.editingEffect.getStringValue(input.name));
                }
                if (input.inputParams != null && !TextUtils.isEmpty(input.inputParams.placeholderText)) {
                    text.setHint(input.inputParams.placeholderText);
                }

                text.setFocusFraction(1.f);
                // playText and bigPhrase are limited to three lines by the input filter.
                if ("playText".equals(input.name) || "bigPhrase".equals(input.name)) {
                    text.setFilters(new InputFilter[]{new MaxLinesInputFilter(3)});
                }
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        inputValues.put(input.name, editable.toString());
                        applyInputChanges();
                    }
                });
                if (saveButton != null) {
                    saveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ctx instanceof SSActivity) {
                                SSActivity activity = (SSActivity) ctx;
                                activity.hideKeyboard();
                            }
                            if (inputParentFrame != null) {
                                bindUserInputs(inputParentFrame, inputEffectId);
                            }
                        }
                    });
                    text.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                saveButton.setVisibility(View.VISIBLE);
                            } else {
                                saveButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }

            } else if ("arrayOfStrings".equals(input.inputType)) {
                // List input: the field shows one list element per line, and each edit sends the
                // lines back as an array.
                LinearLayout stringLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(R.layout.sportfx_userinput_textarea, parentFrame, false);
                final MaterialEditText text = stringLayout.findViewById(R.id.edit_string);
                parentFrame.addView(stringLayout);
                text.setFloatingLabelText(input.label);

                // The effect's text value is shown first and may be replaced below when the input
                // name matches one of the three list fields.
                if (editEffectState != null && editEffectState.editingEffect != null && !TextUtils.isEmpty(editEffectState.editingEffect.text)) {
                    text.setText(editEffectState.editingEffect.text);
                }

                if (input != null && "gameDayMultiLine".equals(input.name) &&
                        editEffectState != null && editEffectState.editingEffect != null &&
                        editEffectState.editingEffect.gameDayMultiLine != null) {

                    ArrayList<String> multiLine = editEffectState.editingEffect.gameDayMultiLine;

                    if (multiLine != null) {
                        // A list is joined with newlines and trimmed, so ["A","B"] becomes "A" and
                        // "B" on two lines. A null first element shows an empty field instead.
                        if (multiLine.get(0) == null) {
                            text.setText("");
                        } else {
                            StringBuilder gameDayMultilineString = new StringBuilder();
                            for (int j = 0; j < multiLine.size(); j++) {
                                gameDayMultilineString.append(multiLine.get(j) + "\n");
                            }
                            text.setText(gameDayMultilineString.toString().trim());
                        }
                    }

                } else if (input != null && "cornerText".equals(input.name) &&
                        editEffectState != null && editEffectState.editingEffect != null
                        && editEffectState.editingEffect.cornerText != null) {
                    ArrayList<String> cornerTexts = editEffectState.editingEffect.cornerText;

                    if (cornerTexts != null) {
                        if (cornerTexts.get(0) == null) {
                            text.setText("");
                        } else {
                            StringBuilder cornerTextsString = new StringBuilder();
                            for (int j = 0; j < cornerTexts.size(); j++) {
                                cornerTextsString.append(cornerTexts.get(j) + "\n");
                            }
                            text.setText(cornerTextsString.toString().trim());
                        }
                    }

                } else if (input != null && "playerStats".equals(input.name) &&
                        editEffectState != null && editEffectState.editingEffect != null && editEffectState.editingEffect.playerStats != null) {
                    ArrayList<String> stats = editEffectState.editingEffect.playerStats;

                    if (stats != null) {
                        if (stats.get(0) == null) {
                            text.setText("");
                        } else {
                            StringBuilder statsString = new StringBuilder();
                            for (int j = 0; j < stats.size(); j++) {
                                statsString.append(stats.get(j) + "\n");
                            }
                            text.setText(statsString.toString().trim());
                        }
                    }
                }

                if (input.inputParams != null && !TextUtils.isEmpty(input.inputParams.placeholderText)) {
                    text.setHint(input.inputParams.placeholderText);
                }

                // The default is nine rows. rowsMax from the input's parameters replaces it when
                // it parses as an integer and is ignored otherwise.
                int maxRows = 9;
                if (input.inputParams != null && !TextUtils.isEmpty(input.inputParams.rowsMax)) {
                    try {
                        maxRows = Integer.parseInt(input.inputParams.rowsMax);
                    } catch (NumberFormatException ignored) {
                        // Do nothing
                    }
                }

                text.setFocusFraction(1.f);
                text.setFilters(new InputFilter[]{new MaxLinesInputFilter(maxRows)});

                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String raw = editable.toString();
                        // Gson sends the array as a JSON array. split drops trailing empty
                        // strings, so "A\nB\n" gives ["A","B"], while an empty field gives one
                        // empty string.
                        final String[] words = raw.split("\n");
                        inputValues.put(input.name, words);
                        applyInputChanges();
                    }
                });
            } else if ("timePicker".equals(input.inputType) || "offsetTimePicker".equals(input.inputType)) {
                // Time inputs: the button stores the current seek time as the input's value. For
                // the sticker and the spotlight, the labels are replaced with fixed display-time
                // wording.
                LinearLayout timeLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(R.layout.sportfx_userinput_show_here, parentFrame, false);
                Button showHereBtn = timeLayout.findViewById(R.id.show_here_btn);

                final boolean isSpotlight;
                if (!TextUtils.isEmpty(input.label)) {
                    TextView labelTv = timeLayout.findViewById(R.id.show_here_text);
                    // userEditorId must parse as an integer here. It is compared with the cached
                    // ids to tell a sticker or spotlight apart from the overlay.
                    int currentEditorId = Integer.parseInt(userEditorId);
                    isSpotlight = currentEditorId == spotlightEditorId;
                    if (labelTv != null) {
                        if (currentEditorId == textStickerEditorId) {
                            labelTv.setText("Text Sticker Display Time");
                        } else if (currentEditorId == spotlightEditorId) {
                            labelTv.setText("Spotlight Display Time");
                        } else {
                            labelTv.setText(input.label);
                        }
                    }
                    if (currentEditorId == textStickerEditorId || currentEditorId == spotlightEditorId) {
                        showHereBtn.setText("Start At Current Time");
                    } else {
                        showHereBtn.setText(input.label);
                    }
                } else {
                    isSpotlight = false;
                }

                showHereBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The time is read at click time, not at bind time. For the big scoreboard
                        // input, values below 0.1 are raised to 0.1, so a click at time 0 stores
                        // 0.1.
                        float value = seekTime;
                        if ("When to show big scoreboard".equals(input.label) && value < 0.1f) {
                            value = 0.1f;
                        }
                        inputValues.put(input.name, value);
                        applyInputChanges(new OnInputChangesAppliedListener() {
                            @Override
                            public void onInputChangesApplied() {
                                // Changing the spotlight's time also asks playback to rebuild once
                                // the engine has applied the value.
                                if (isSpotlight) {
                                    if (onRebuildPlaybackListener != null) {
                                        onRebuildPlaybackListener.onRebuildPlayback();
                                    }
                                }
                            }
                        });
                    }
                });
                parentFrame.addView(timeLayout);
            } else if ("colorIdPicker".equals(input.inputType)) {
                // Color input: this is built only when the context is an SSActivity with an app
                // and API, because the preset colors come from the API's collections.
                if (ctx != null && ctx instanceof SSActivity) {
                    SSActivity ssActivity = (SSActivity) ctx;
                    VelneMexApplication app = ssActivity.getApp();
                    if (app != null) {
                        final SSAPI api = app.getApi();
                        if (api != null) {
                            LinearLayout colorLayout = (LinearLayout) LayoutInflater.from(ctx)
                                    .inflate(R.layout.sportfx_userinput_color_picker, parentFrame, false);
                            TextView labelTv = colorLayout.findViewById(R.id.label);
                            labelTv.setText(input.label);
                            Button pickColorBtn = colorLayout.findViewById(R.id.pick_color_btn);
                            pickColorBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // One preset is made per known color id, in the same order, so
                                    // a preset's index maps back to its color id.
                                    final int[] presets = new int[ColorIds.ids.length];
                                    Map<String, Object> props = new HashMap<>();
                                    int selectedColor = -1;
                                    int selectedColorId = ColorIds.ids[0];
                                    if (editEffectState != null && editEffectState.editingEffect != null) {
                                        selectedColorId = editEffectState.editingEffect.colorId;
                                    }
                                    for (int i = 0; i < ColorIds.ids.length; i++) {
                                        props.put("colorId", ColorIds.ids[i]);
                                        // Each id's color is looked up through the collections.
                                        // The id that matches the effect's current color id
                                        // decides the dialog's initial color, which stays -1 if
                                        // none matches.
                                        presets[i] = api.collectionMan.getValueAsColor("color", props);
                                        if (ColorIds.ids[i] == selectedColorId) {
                                            selectedColor = presets[i];
                                        }
                                    }

                                    ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder()
                                            .setColor(selectedColor)
                                            .setDialogTitle(R.string.color_picker_title)
                                            .setColorShape(0)
                                            .setSelectedButtonText(R.string.color_picker_button_title)
                                            .setAllowCustom(false)
                                            .setPresets(presets)
                                            .setShowColorShades(false)
                                            .create();
                                    colorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                                        @Override
                                        public void onColorSelected(int dialogId, int color) {
                                            // Maps the chosen color back to the first color id
                                            // with the same preset value, and falls back to the
                                            // first id when none matches. If two ids share a
                                            // color, the earlier one is stored.
                                            int colorId = ColorIds.ids[0];
                                            for (int i = 0; i < presets.length; i++) {
                                                if (presets[i] == color) {
                                                    colorId = ColorIds.ids[i];
                                                    break;
                                                }
                                            }
                                            inputValues.put(input.name, colorId);
                                            applyInputChanges();
                                        }

                                        @Override
                                        public void onDialogDismissed(int dialogId) {
                                            // Do nothing
                                        }
                                    });
                                    // The context is cast to Activity so the dialog can use the
                                    // platform fragment manager.
                                    colorPickerDialog.show(((Activity) ctx).getFragmentManager(), "Color");
                                }
                            });
                            parentFrame.addView(colorLayout);
                        }
                    }
                }
            } else if ("fontPicker".equals(input.inputType) && input.inputParams != null) {
                // Font input: a spinner of fonts whose selection stores the chosen font name and
                // pushes it.
                LinearLayout fontLayout = (LinearLayout) LayoutInflater.from(ctx)
                        .inflate(R.layout.sportfx_userinput_font_picker, parentFrame, false);
                TextView labelTv = fontLayout.findViewById(R.id.label);
                labelTv.setText(input.label);
                Spinner spinner = fontLayout.findViewById(R.id.spinner);
                final SportFxFontAdapter adapter = new SportFxFontAdapter(ctx);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String fontName = adapter.getFontAt(i);
                        inputValues.put(input.name, fontName);
                        applyInputChanges();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Do nothing
                    }
                });
                // The listener is attached before the effect's saved font is selected, so
                // restoring the selection can also send that font back through applyInputChanges.
                if (editEffectState != null && editEffectState.editingEffect != null && !TextUtils.isEmpty(editEffectState.editingEffect.font)) {
                    spinner.setSelection(adapter.getIndexFor(editEffectState.editingEffect.font));
                }
                parentFrame.addView(fontLayout);
            }
        }
        // Appends an empty 50dp view after the inputs. applyDimension converts this to pixels, for
        // example 100 pixels at a density of 2.0.
        Resources r = ctx.getResources();
        View padding = new View(ctx);
        padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension
                        (TypedValue.COMPLEX_UNIT_DIP, 50,
                                r.getDisplayMetrics())));
        parentFrame.addView(padding);
    }

    /**
     * Stores the score as a map holding both team scores and the segment id under the input's
     * name, then pushes all values.
     */
    private void updateScore(final String inputName, final SportFxScore sportFxScore) {
        Map<String, Object> scoreMap = new HashMap<>();
        scoreMap.put("awayTeamScore", sportFxScore.awayTeamScore);
        scoreMap.put("homeTeamScore", sportFxScore.homeTeamScore);
        scoreMap.put("gameSegmentId", sportFxScore.gameSegmentId);
        inputValues.put(inputName, scoreMap);
        applyInputChanges();
    }

    /**
     * Sends revertEditEffect without checking isEditing and without changing it.
     */
    public void cancelInputChanges() {
        evaluateJavascript("sportFx.revertEditEffect();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Do nothing
            }
        });
    }

    private void applyInputChanges() {
        applyInputChanges(null);
    }

    /**
     * Pushes all collected values to the effect being edited, then reloads engine state into both
     * state fields before notifying the listener. When no inputs or editor id are set, nothing is
     * sent and the listener is not called.
     */
    private void applyInputChanges(final OnInputChangesAppliedListener onInputChangesAppliedListener) {
        if (userInputs != null && userEditorId != null) {
            // The entire map is sent each time, not just the changed key. The engine receives
            // every value set so far in one updateEffect call.
            String inputValuesAsJson = new Gson().toJson(inputValues);
            evaluateJavascript(String.format("sportFx.updateEffect(%s, %s);",
                    userEditorId, inputValuesAsJson), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    evaluateJavascript("sportFx.getState();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String state) {
                                    final Gson gson = new Gson();
                                    editEffectState = gson.fromJson(state,
                                            SportFxState.class);
                                    // The edit state becomes the view's public state as well, so
                                    // getState() reflects the latest edit.
                                    SportFx2View.this.state = editEffectState;
                                    if (onInputChangesAppliedListener != null) {
                                        onInputChangesAppliedListener.onInputChangesApplied();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Reports whether the current overlay has at least one input of a type that bindUserInputs can
     * show. The listener must not be null, because it is called without a check.
     */
    public void overlayHasVisibleInputs(final HasVisibleInputsListener hasVisibleInputsListener) {
        if (overlayEditorId == -1) {
            hasVisibleInputsListener.onFalse();
        } else {
            evaluateJavascript(String.format("sportFx.getUserInputs(%d);", overlayEditorId),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String inputsObject) {
                            Gson gson = new Gson();
                            ArrayList<SportFxInput> userInputs = gson.fromJson(inputsObject,
                                    new TypeToken<List<SportFxInput>>() {
                                    }.getType());
                            // If the inputs cannot be parsed, neither onTrue nor onFalse is
                            // called.
                            if (userInputs == null) {
                                return;
                            }
                            for (SportFxInput input : userInputs) {
                                if ("string".equals(input.inputType) ||
                                        "fontPicker".equals(input.inputType) ||
                                        "textarea".equals(input.inputType) ||
                                        "timePicker".equals(input.inputType) ||
                                        "offsetTimePicker".equals(input.inputType) ||
                                        "colorIdPicker".equals(input.inputType) ||
                                        "arrayOfStrings".equals(input.inputType) ||
                                        "variationSwapper".equals(input.inputType) ||
                                        "gameScore".equals(input.inputType) ||
                                        "gameTeamIdChooser".equals(input.inputType)) {
                                    hasVisibleInputsListener.onTrue();
                                    return;
                                }
                            }
                            hasVisibleInputsListener.onFalse();
                        }
                    });
        }
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Requests the engine's overlay effects for a play. The first two arguments are inserted as
     * raw script expressions, while the text is wrapped in single quotes.
     */
    public void getOverlayEffects(String bigPlayStat, String bigPlayStatTeam,
                                  String bigPlayText, final OnGotOverlayEffectsListener
                                          onGotOverlayEffectsListener) {
        evaluateJavascript(String.format("sportFx.getOverlayEffects(%s, %s, '%s');",
                bigPlayStat, bigPlayStatTeam, bigPlayText),
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String overlayEffectsString) {
                        Gson gson = new Gson();
                        ArrayList<SportFxEffect> overlayEffects = gson.fromJson(overlayEffectsString,
                                new TypeToken<List<SportFxEffect>>() {
                                }.getType());
                        if (overlayEffects == null) {
                            overlayEffects = new ArrayList<>();
                        }
                        // Remove the first _blank effect
                        for (int i = 0; i < overlayEffects.size(); i++) {
                            SportFxEffect effect = overlayEffects.get(i);
                            if ("_blank".equals(effect.effectId)) {
                                overlayEffects.remove(i);
                                break;
                            }
                        }
                        if (onGotOverlayEffectsListener != null) {
                            onGotOverlayEffectsListener.onGotOverlayEffects(overlayEffects);
                        }
                    }
                });
    }

    /**
     * Records the new time and seeks the engine only when the value changes. Before the page has
     * loaded, the time is stored but not sent, and a repeat of the same value is never resent.
     */
    public void seek(float value) {
        if (value != seekTime) {
            seekTime = value;
            if (sportFxReady) {
                evaluateJavascript(String.format(Locale.US, "sportFx.seek(%f);", value),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // Do nothing
                            }
                        });
            }
        }
    }

    /**
     * Adds a text sticker once per view. An existing sticker is reported with isNewEffect set to
     * false. After a new add, the sticker's id is read from the refreshed state, and if that state
     * has no sticker the listener is not called.
     */
    public void addTextSticker(final OnEffectAddedListener onEffectAddedListener) {
        if (gameId < 0) {
            Log.i(TAG, "Invalid game id for SportFx view in addTextSticker: " + gameId);
            return;
        }
        // Reuses the cached sticker instead of adding a second one.
        if (textStickerEditorId != -1) {
            if (onEffectAddedListener != null) {
                onEffectAddedListener.onEffectAdded(textStickerEditorId, false);
            }
            return;
        }
        initializeArea(new OnReadyListener() {
            @Override
            public void onReady() {
                evaluateJavascript("sportFx.addEffect('textSticker');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // In preview mode the state is not refreshed, so the listener receives the
                        // id as it is at that moment, and it was -1 when the add began.
                        if (isPreview) {
                            if (onEffectAddedListener != null) {
                                onEffectAddedListener.onEffectAdded(textStickerEditorId, true);
                            }
                            return;
                        }
                        evaluateJavascript("sportFx.getState();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String stateObject) {
                                try {
                                    Gson gson = new Gson();
                                    state = gson.fromJson(stateObject, SportFxState.class);
                                    // Parsing and lookup errors are caught and logged. In that
                                    // case the cached id stays -1 and the listener is not called.
                                    if (SportFxState.hasStateAndEffects(state)
                                            && state.getEffectById("textSticker") != null) {
                                        textStickerEditorId = state.getEffectById("textSticker").editorId;
                                        if (onEffectAddedListener != null) {
                                            onEffectAddedListener.onEffectAdded(
                                                    textStickerEditorId, true);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i(TAG, "GSON Error: " + e);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public SportFxState getState() {
        return state;
    }

    /**
     * Works like addTextSticker for the spotlight, except that the engine is first positioned at
     * the current seek time.
     */
    public void addSpotlight(final OnEffectAddedListener onEffectAddedListener) {
        if (gameId < 0) {
            Log.i(TAG, "Invalid game id for SportFx view in addSpotlight: " + gameId);
            return;
        }
        if (spotlightEditorId != -1) {
            if (onEffectAddedListener != null) {
                onEffectAddedListener.onEffectAdded(spotlightEditorId, false);
            }
            return;
        }
        initializeArea(new OnReadyListener() {
            @Override
            public void onReady() {
                // The seek and the add run in one script, so the add happens after the engine is
                // positioned at seekTime.
                evaluateJavascript(String.format(Locale.US, "sportFx.seek(%f); sportFx.addEffect('spotlight');",
                        seekTime), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (isPreview) {
                            if (onEffectAddedListener != null) {
                                onEffectAddedListener.onEffectAdded(spotlightEditorId, true);
                            }
                            return;
                        }
                        evaluateJavascript("sportFx.getState();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String stateObject) {
                                try {
                                    Gson gson = new Gson();
                                    state = gson.fromJson(stateObject, SportFxState.class);
                                    if (SportFxState.hasStateAndEffects(state)
                                            && state.getEffectById("spotlight") != null) {
                                        spotlightEditorId = state.getEffectById("spotlight").editorId;
                                        if (onEffectAddedListener != null) {
                                            onEffectAddedListener.onEffectAdded(
                                                    spotlightEditorId, true);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i(TAG, "GSON Error: " + e);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public String getActiveOverlayName() {
        return activeOverlayName;
    }

    /**
     * Sends addMedia only the first time. After that, the callback runs immediately and
     * synchronously.
     */
    private void initializeArea(final OnReadyListener onReady) {
        if (areaInitialized) {
            if (onReady != null) {
                onReady.onReady();
            }
            return;
        }
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The type is a picture in photo mode, otherwise a picture when previewing and a video
        // when not.
        final String type = isPreview ? MEDIA_TYPES_PICTURE : MEDIA_TYPES_VIDEO;
        evaluateJavascript(String.format(Locale.US, "sportFx.addMedia({mediaType: %s, width: %d, height: %d, duration: %f});",
                photoMode ? MEDIA_TYPES_PICTURE : type, width, height, duration), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                areaInitialized = true;
                if (onReady != null) {
                    onReady.onReady();
                }
            }
        });
    }

    /**
     * Removes the spotlight and then calls onReady. If there is no spotlight, onReady is never
     * called.
     */
    public void removeSpotlight(final OnReadyListener onReady) {
        if (spotlightEditorId != -1) {
            removeEffect(spotlightEditorId, onReady);
        }
    }

    /**
     * Removes the text sticker if one exists and gives no completion callback.
     */
    public void removeTextSticker() {
        if (textStickerEditorId != -1) {
            removeEffect(textStickerEditorId, null);
        }
    }

    /**
     * Clears whichever cached id matches before asking the engine to remove the effect. It then
     * reloads state and always calls onReady, even when parsing the state fails.
     */
    private void removeEffect(final int editorId, final OnReadyListener onReady) {
        if (editorId == -1) {
            if (onReady != null) {
                onReady.onReady();
            }
            return;
        }
        // One editor id can clear more than one cache field if they happen to hold the same value.
        if (spotlightEditorId != -1 && editorId == spotlightEditorId) {
            spotlightEditorId = -1;
        }
        if (textStickerEditorId != -1 && editorId == textStickerEditorId) {
            textStickerEditorId = -1;
        }
        if (overlayEditorId != -1 && editorId == overlayEditorId) {
            overlayEditorId = -1;
        }
        evaluateJavascript(String.format("sportFx.removeEffects([%d]);", editorId),
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        evaluateJavascript("sportFx.getState();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String stateObject) {
                                // A parse failure leaves the previous state in place and is
                                // ignored, so onReady still runs.
                                try {
                                    Gson gson = new Gson();
                                    state = gson.fromJson(stateObject, SportFxState.class);
                                } catch (Exception e) {
                                }
                                if (onReady != null) {
                                    onReady.onReady();
                                }
                            }
                        });
                    }
                });
    }

    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    /**
     * Creates a video media area with explicit size and duration, ignoring photoMode and
     * isPreview.
     */
    public void addMediaVideo(int width, int height, float duration) {
        evaluateJavascript(String.format(Locale.US, "sportFx.addMedia({mediaType: %s, width: %d, height: %d, duration: %f});", MEDIA_TYPES_VIDEO, width, height, duration),
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i(TAG, TAG);
                    }
                });
        // The area is marked ready at once, without waiting for the script, so later adds skip
        // initializeArea's addMedia.
        areaInitialized = true;
    }

    /**
     * Replaces the current overlay. A single wrapped script removes the old overlay, adds the new
     * one and returns the engine state. An empty name removes the overlay and reports -1. The
     * active overlay name is updated even when the game id is invalid.
     */
    public void addOverlay(final String overlayName, final OnEffectAddedListener isNewEffect) {
        activeOverlayName = overlayName;
        if (gameId < 0) {
            Log.i(TAG, "Invalid game id for SportFx view: " + gameId);
            return;
        }

        // For example, with overlay id 4 and a new overlay named board, the script becomes
        // (function func() {sportFx.removeEffects([4]);sportFx.addEffect('board');return
        // sportFx.getState(); }());
        String cmdStack = "(function func() {";

        if (overlayEditorId != -1) {
            cmdStack += String.format("sportFx.removeEffects([%d]);", overlayEditorId);
        }
        // With no name, only the removal runs, and the listener then receives -1 with isNewEffect
        // set to true.
        if (TextUtils.isEmpty(overlayName)) {
            cmdStack += " }());";
            evaluateJavascript(cmdStack, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    overlayEditorId = -1;
                    if (isNewEffect != null) {
                        isNewEffect.onEffectAdded(overlayEditorId, true);
                    }
                }
            });
            return;
        }

        if (!TextUtils.isEmpty(overlayName)) {
            cmdStack += String.format("sportFx.addEffect('%s');", overlayName);
        }
        cmdStack += "return sportFx.getState();";
        cmdStack += " }());";
        final String finalCmdStack = cmdStack;
        // When the area has not been created yet, addMedia runs first and the overlay script
        // follows in its callback.
        if (!areaInitialized) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            final String type = isPreview ? MEDIA_TYPES_PICTURE : MEDIA_TYPES_VIDEO;
            evaluateJavascript(
                    String.format(Locale.US, "sportFx.addMedia({mediaType: %s, width: %d, height: %d, duration: %f});",
                            photoMode ? MEDIA_TYPES_PICTURE : type, width, height, duration),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            finishAddOverlay(finalCmdStack, overlayName, isNewEffect);
                        }
                    });
            // The flag is set as soon as addMedia has been requested rather than in its callback.
            areaInitialized = true;
        } else {
            finishAddOverlay(finalCmdStack, overlayName, isNewEffect);
        }
    }

    /**
     * Runs the overlay script, whose return value is the engine state. The new overlay's id is
     * read from that state and passed to the listener.
     */
    private void finishAddOverlay(final String cmdStack, final String overlayName,
                                  final OnEffectAddedListener isNewEffect) {
        evaluateJavascript(cmdStack, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String stateObject) {
                Log.i(TAG, TAG);
                try {
                    Gson gson = new Gson();
                    state = gson.fromJson(stateObject, SportFxState.class);
                    if (SportFxState.hasStateAndEffects(state)) {
                        // Takes the id of the effect whose id matches the overlay name. Any
                        // exception while parsing or looking it up is logged, and the listener is
                        // not called.
                        overlayEditorId = state.getEffectById(overlayName).editorId;
                        if (isPreview) {
                            previewId = overlayEditorId;
                        }
                    }
                    if (isNewEffect != null) {
                        isNewEffect.onEffectAdded(overlayEditorId, true);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "GSON Error: " + e);
                }
            }
        });
    }

    /**
     * Receives the editor id of an overlay, sticker or spotlight, where -1 means none. The flag is
     * false only when an existing sticker or spotlight was reused.
     */
    public interface OnEffectAddedListener {
        void onEffectAdded(int overlayEditorId, boolean isNewEffect);
    }

    public interface OnInputChangesAppliedListener {
        void onInputChangesApplied();
    }

    public interface OnGotOverlayEffectsListener {
        void onGotOverlayEffects(ArrayList<SportFxEffect> overlayEffects);
    }

    public interface OnRebuildPlaybackListener {
        void onRebuildPlayback();
    }

    public interface OnStateChangeListener {
        void onReady();
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Receives a media time in milliseconds, computed from seconds by multiplying by 1000.
     */
    public interface OnPreviewChangedTimeListener {
        void onPreviewChangedTime(int timeMs);
    }

    public interface OnGotSaveStateListener {
        void onGotSaveState(String saveState);
    }

    /**
     * Exactly one of these is called per check, unless the inputs returned by the engine cannot be
     * parsed.
     */
    public interface HasVisibleInputsListener {
        public void onTrue();

        public void onFalse();
    }

    public interface OnCapturePreviewListener {
        void onCapturePreview(Bitmap bitmap);
    }

    public interface OnGetPreviewFrameTimes {
        void onGetPreviewFrameTimes(SportFxTimes sportFxTimes);
    }

    /**
     * Called once the engine has reverted the edit, and only when an edit was active.
     */
    interface OnCancelledEditEffectListener {
        void onCancelled();
    }
}
