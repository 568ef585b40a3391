/*
 * Renders a SportFx effect setup into media files by replaying it in an offscreen WebView that
 * runs the bundled sportFxMobile page, then uploads them. render() copies collections, media
 * details, effects and the timeline into that page; startPost() then requests resource ticket ids,
 * builds the job parameters, starts a background capture and opens the compose screen. Video
 * capture seeks the page frame by frame and feeds two H.264 encoders, one for the colors and one
 * for a white-on-black alpha matte, and muxes each into its own MP4. Photo capture draws one frame
 * over the original image into a PNG. Set the files, game id, duration and size before calling
 * render().
 */
package com.velnemex.velnemex.sportfx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.ComposeScreen;
import com.velnemex.velnemex.screens.ScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SportFxOverlayRenderer {
    private final static String TAG = "SportFxOverlayRenderer";
    /**
     * Seconds between frames, the inverse of FRAMES_PER_SECOND; frame 45 seeks the page to 45 / 30
     * = 1.5 s.
     */
    private static final float SEEK_TIME_PER_FRAME = 1 / 30f;
    private static final int FRAMES_PER_SECOND = 30;
    public static final int VIDEO_BIT_RATE = 2000000;
    private static final String MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL = 10;
    /**
     * Wait in microseconds for each dequeue call in encode(), which is 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    /**
     * The white SRC_IN filter repaints every drawn pixel white but keeps its alpha; alphaBitmap()
     * uses this to turn the overlay into a matte.
     */
    private Paint alphaPaint;
    private Runnable bufferRunnable;
    private WebView webView;
    private Activity ctx;
    private Canvas canvas;
    private Canvas alphaCanvas;
    /**
     * startFrameCapture sets this to true and encode() clears it once both encoders report end of
     * stream; it drives the capture thread's loop and the loop inside encode().
     */
    private boolean running;
    /**
     * Index of the next frame to seek, render and queue; only encode() advances it, and when it
     * reaches frames, end of stream is queued instead of a frame.
     */
    private int currentFrame;
    private int frames;
    private MediaCodec mediaCodec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat mediaFormat;
    private Bitmap bitmap;
    private Bitmap alphaBitmap;
    /**
     * Pixel and NV12 buffers sized by prepareYuv() and reused for every frame, so encode()
     * allocates no per-frame arrays.
     */
    private int[] argb;
    private int[] alphaArgb;
    private byte[] yuv;
    private byte[] alphaYuv;
    private int frameSize;
    private int trackIndex;
    private int alphaTrackIndex;
    private File outputFile;
    private File alphaOutputFile;
    private MediaMuxer mediaMuxer;
    private MediaMuxer alphaMediaMuxer;
    private MediaCodec alphaMediaCodec;
    private MediaCodec.BufferInfo alphaBufferInfo;
    /**
     * Overlay length in seconds, including the render delay; it stays -1 until render() sets it,
     * and startFrameCapture derives the frame count from it.
     */
    private float sportFxDuration = -1.0f;
    private long startTime;

    private int gameId;
    private float duration;

    /**
     * The original files are uploaded unchanged; the photo is also decoded as the background of
     * the rendered image.
     */
    private File originalVideoFile = null;
    private File originalPhotoFile = null;

    private int mediaWidth;
    private int mediaHeight;
    /**
     * JSON text of the visible editor's media timeline, read in render() and parsed into the job
     * data in startPost().
     */
    private String mediaTimelineString;
    /**
     * These ids are assigned from the resources.tickets.create response in startPost() before
     * capture begins, and uploadFiles() reads them to tag each uploaded file.
     */
    Integer opaqueOverlayVideoResourceTicketId;
    Integer alphaMaskOverlayVideoResourceTicketId;
    Integer originalVideoResourceTicketId;
    Integer originalImageResourceTicketId;
    Integer renderedImageResourceTicketId;

    /**
     * PNG written by photo capture and uploaded with renderedImageResourceTicketId.
     */
    private File renderedPhotoFile = null;

    /**
     * Optional image passed to the compose screen as "previewImage"; it is left out of the bundle
     * when null.
     */
    private Bitmap previewBitmap;

    /**
     * Builds the offscreen WebView. The software layer lets draw(Canvas) render the page into the
     * capture bitmap, and the transparent background keeps uncovered pixels at alpha 0, which the
     * matte depends on.
     */
    public SportFxOverlayRenderer(Activity ctx) {
        this.ctx = ctx;

        alphaPaint = new Paint();
        alphaPaint.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));

        webView = new WebView(ctx);
        webView.setInitialScale(1);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setOffscreenPreRaster(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setTextZoom(100);

        // The page reports state changes and errors through SportFxBridge; these handlers only
        // log, so a page error does not stop a capture.
        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void sportFxStateChange(String message)
            {
                Log.v(TAG, "sportFxStateChange: " + message);
            }

            @JavascriptInterface
            public void sportFxError(String message)
            {
                Log.e(TAG, "sportFxError: " + message);
            }

            @JavascriptInterface
            public void sportFxFatalError(String message)
            {
                Log.e(TAG, "sportFxFatalError: " + message);
            }
        }, "SportFxBridge");
    }

    public void setOriginalVideoFile(File file) {
        originalVideoFile = file;
        // Choosing a video file switches to video mode, so whichever of the two file setters is
        // called last decides the mode.
        photoMode = false;
    }

    public void setOriginalPhotoFile(File file) {
        originalPhotoFile = file;
        photoMode = true;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
    /**
     * Microsecond timestamp for a frame at 30 fps; frame 45 gives 1000000 * 45 / 30 = 1,500,000.
     * Multiplying in long arithmetic before dividing keeps frame 1 at 33,333 instead of 0.
     */
    private static long computePresentationTime(int frameIndex) {
        return 1000000L * frameIndex / FRAMES_PER_SECOND;
    }

    /**
     * Measures and lays out the WebView at exactly the media size, so drawing it fills a bitmap of
     * that size; the listener is called synchronously afterwards.
     */
    public void setMediaSize(int width, int height, SportFx2View.OnReadyListener listener) {
        mediaWidth = width;
        mediaHeight = height;
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY);
        webView.measure(widthSpec, heightSpec);
        webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        if (listener != null) {
            listener.onReady();
        }
    }
    /**
     * True for photo media; setOriginalPhotoFile sets it and setOriginalVideoFile clears it. It
     * picks the media type sent to the page, the ticket count, the capture path and the set of
     * uploads.
     */
    private boolean photoMode = false;

    /**
     * Loads the page, and once it has finished, chains JavaScript calls, each started from the
     * previous callback so they run in order. Effects and the timeline are read from renderView,
     * the visible editor, and replayed into this renderer's own WebView.
     */
    public void render(final SportFx2View renderView, final long delay) {
        // The delay is in milliseconds and is added to a duration in seconds: a 4.0 s duration
        // with a 500 ms delay gives 4.5 s, or 135 frames at 30 fps.
        sportFxDuration = duration + ((float)delay / 1000);
        Log.i(TAG, "SportFxPost: render start");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String collections = SportFxCache.getInstance().get(gameId);
                Log.i(TAG, "SportFxPost: onPageFinished");
                // When the game has no cached collections, an empty JSON object is passed so the
                // call is still valid JavaScript.
                if (TextUtils.isEmpty(collections)) {
                    collections = "{}";
                }
                webView.evaluateJavascript(String.format("sportFx.receiveCollections(%s);", collections), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i(TAG, "SportFxPost: received collections.");
                        // Locale.US keeps a decimal point in %f; a comma-decimal locale would turn
                        // 4.5 into "4,500000", which JavaScript would parse differently inside the
                        // object literal.
                        webView.evaluateJavascript(String.format(Locale.US, "sportFx.addMedia({mediaType: %s, width: %d, height: %d, duration: %f})",
                                photoMode ? "sportFx.constants.MEDIA_TYPES.picture" : "sportFx.constants.MEDIA_TYPES.video",
                                mediaWidth, mediaHeight, duration
                        ), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.i(TAG, "SportFxPost: added media.");
                                renderView.evaluateJavascript("sportFx.getSaveState().effects.effectsList;", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String effectsList) {
                                        Log.i(TAG, "SportFxPost: got effects list");
                                        // The effects JSON is spliced in as a literal, and each
                                        // effect loses its editorId before sportFx.addEffect
                                        // receives it.
                                        String script = String.format("(function f() {\n" +
                                                        "var effectsList = %s;\n" +
                                                        "var len = effectsList.length;\n" +
                                                        "for (var i = 0; i < len; i++) {\n" +
                                                        " var eff = effectsList[i];\n" +
                                                        " var effectId = eff['effectId'];\n" +
                                                        " console.log('effectId: ' + effectId);\n" +
                                                        " delete eff['editorId'];\n" +
                                                        " sportFx.addEffect(effectId, eff);" +
                                                        "} }());\n",
                                                effectsList);
                                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                webView.evaluateJavascript("sportFx.getSaveState().effects.effectsList;", new ValueCallback<String>() {
                                                    @Override
                                                    public void onReceiveValue(String effectsList) {
                                                        Log.i(TAG, "SportFxPost: got updated effects list");
                                                        renderView.evaluateJavascript("sportFx.getState().mediaTimeline;", new ValueCallback<String>() {
                                                            @Override
                                                            public void onReceiveValue(String mediaTimelineString) {
                                                                Log.i(TAG, "SportFxPost: got media timeline");
                                                                // Stored for startPost, which folds it into the job
                                                                // data; startPost runs only after every earlier step
                                                                // in the chain has called back.
                                                                SportFxOverlayRenderer.this.mediaTimelineString = mediaTimelineString;
                                                                startPost();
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
                });
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        // The base URL points into the app's assets and carries the game id and platform in the
        // query, so relative resources of the formatted page load from sportFxMobile.
        webView.loadDataWithBaseURL(String.format("file:///android_asset/sportFxMobile/index.html?gameId=%d&platform=android", gameId),
                SportFx2View.getFormattedPage(this.ctx),
                "text/html", "UTF-8", null);

    }

    // Encoder setup //

    private void prepareEncoder() {
        // Both encoders share one format: H.264 at the media size, 2 Mbit/s, 30 fps, semi-planar
        // YUV 4:2:0 input and a key frame every 10 s. Failures are only logged; a missing codec or
        // muxer then throws inside encode(), the capture thread catches it, and nothing is
        // uploaded.
        try {
            bufferInfo = new MediaCodec.BufferInfo();
            alphaBufferInfo = new MediaCodec.BufferInfo();
            mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            alphaMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);

            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mediaWidth, mediaHeight);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SECOND);
            // Semi-planar input matches encodeYUV420SP(), which writes the Y plane followed by
            // interleaved U and V bytes.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();

            alphaMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            alphaMediaCodec.start();

            try {
                File cacheDir = ctx.getCacheDir();

                // The matte and the color track go to separate temporary files in the cache
                // directory, and uploadFiles() sends these paths.
                alphaOutputFile = File.createTempFile("alpha_", ".mp4", cacheDir);
                alphaMediaMuxer = new MediaMuxer(alphaOutputFile.toString(),
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                outputFile = File.createTempFile("color_", ".mp4", cacheDir);
                mediaMuxer = new MediaMuxer(outputFile.toString(),
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                Log.i(TAG, "MediaMuxer creation failed: " + ioe);
            }
        } catch (IOException exception) {
            Log.i(TAG, "MediaCodec error: " + exception);
        }
    }

    // Start //

    private void startPhotoModeCapture() {
        // Runs on a new thread because renderNextFrame() blocks until the UI thread has run the
        // seeks. It renders the frame at currentFrame, then draws the original photo at its own
        // pixel size in the top-left corner with the overlay on top.
        this.bufferRunnable = new Runnable() {
            @Override
            public void run() {
                boolean rendered = false;
                try {
                    prepareWebview();
                    prepareBitmap();
                    renderNextFrame();

                    renderBitmap();
                    File cacheDir = ctx.getCacheDir();

                    renderedPhotoFile = File.createTempFile("img", ".png", cacheDir);

                    final Bitmap image = BitmapFactory.decodeFile(originalPhotoFile.getAbsolutePath());
                    // The output takes the overlay's size and config, so a larger original photo
                    // is cropped and a smaller one leaves transparent area under the overlay.
                    Bitmap outputImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(outputImage);
                    canvas.drawBitmap(image, new Matrix(), null);
                    canvas.drawBitmap(bitmap, new Matrix(), null);
                    try (FileOutputStream out = new FileOutputStream(renderedPhotoFile)) {
                        // PNG is lossless, so the quality argument has no effect; rendered is true
                        // only if compress reports success, and the finally block uploads only in
                        // that case.
                        rendered = outputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    bitmap.recycle();
                    outputImage.recycle();
                    image.recycle();

                } catch (Exception exception) {
                    Log.i(TAG, "sportfx problem: " + exception);
                } finally {
                    // trigger upload here

                    if (ctx instanceof SSActivity) {
                        if (ctx != null) {
                           ((SSActivity)ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        webView.destroy();
                                    }
                                }
                            });
                        }
                        if (rendered) {
                            uploadFiles();
                        }
                    }
                }
            }
        };
        new Thread(bufferRunnable).start();
    }

    private void startFrameCapture() {
        startTime = System.currentTimeMillis();
        // Duration times 30, truncated: both 4.5 s and 4.51 s give 135 frames.
        frames = (int)(sportFxDuration * FRAMES_PER_SECOND);
        currentFrame = 0;
        running = true;

        this.bufferRunnable = new Runnable() {
            @Override
            public void run() {
                prepareEncoder();
                prepareWebview();
                prepareBitmap();
                prepareYuv();
                boolean encoded = false;
                try {
                    // encode() keeps looping internally until both encoders reach end of stream,
                    // and it clears running itself.
                    while (running) {
                        encode();
                    }
                    encode();
                    encoded = true;
                } catch (Exception exception) {
                    Log.i(TAG, "sportfx problem: " + exception);
                } finally {
                    // release() runs on success and on failure so the codecs and muxers are
                    // stopped; stopping the muxers completes the MP4 files before they are
                    // uploaded.
                    long endTime = System.currentTimeMillis();
                    Log.i(TAG, "sportfx Running time (sec): " + ((float)(endTime - startTime)/1000));
                    release();

                    // trigger upload here

                    if (ctx instanceof SSActivity) {
                        if (ctx != null) {
                            ((SSActivity)ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        webView.destroy();
                                    }
                                }
                            });
                        }
                        if (encoded) {
                            uploadFiles();
                        }
                    }
                }
            }
        };
        new Thread(bufferRunnable).start();
    }

    // Preview //

    public void setPreviewBitmap(Bitmap previewBitmap) {
        // Must be set before startPost's screen switch runs to reach the compose screen.
        this.previewBitmap = previewBitmap;
    }

    /* posting to api */
    private void uploadFiles() {
        // Uploads the photo or video set chosen by photoMode, pairing each file with the ticket id
        // set in startPost; the callback only logs the API response.
        Log.i(TAG, "SportFxPost: uploadFiles");
        Runnable encodeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (ctx instanceof SSActivity) {
                        SSActivity ssActivity = (SSActivity)ctx;
                        VelneMexApplication app = ssActivity.getApp();
                        if (app != null) {
                            SSAPI api = app.getApi();
                            if (api != null) {
                                apiCallback cb = new apiCallback() {
                                    @Override
                                    public void apiCallback(SSMap callbackData) {
                                        Log.i(TAG, "apiCallbackData: " + callbackData);
                                    }

                                    @Override
                                    public void collectionCallback(String collectionName, SSMap params) {

                                    }

                                    @Override
                                    public void methodCallback(SSMap params) {

                                    }
                                };

                                if (photoMode) {
                                    // The original photo is sent as JPEG when its name ends in
                                    // .jpg or .jpeg in any letter case, and as PNG otherwise; the
                                    // rendered composite is always sent as PNG.
                                    String lc = originalPhotoFile.getName().toLowerCase();
                                    if (lc.endsWith(".jpeg") || lc.endsWith(".jpg")) {
                                        api.addJpegResource(
                                                gameId,
                                                originalImageResourceTicketId,
                                                originalPhotoFile,
                                                cb);
                                    } else {
                                        api.addPngResource(
                                                gameId,
                                                originalImageResourceTicketId,
                                                originalPhotoFile,
                                                cb);
                                    }

                                    api.addPngResource(
                                            gameId,
                                            renderedImageResourceTicketId,
                                            renderedPhotoFile,
                                            cb);

                                } else {
                                    Log.i(TAG, "SportFxDebug uploadFiles originalVideoFile: " + originalVideoFile);
                                    Log.i(TAG, "SportFxDebug uploadFiles alphaOutputFile: " + alphaOutputFile);
                                    Log.i(TAG, "SportFxDebug uploadFiles outputFile: " + outputFile);

                                    // Three uploads: the untouched original video, the
                                    // white-on-black matte, then the color overlay.
                                    api.addVideoResource(
                                            gameId,
                                            originalVideoResourceTicketId,
                                            originalVideoFile,
                                            cb);

                                    api.addVideoResource(
                                            gameId,
                                            alphaMaskOverlayVideoResourceTicketId,
                                            alphaOutputFile, // alpha
                                            cb);

                                    api.addVideoResource(
                                            gameId,
                                            opaqueOverlayVideoResourceTicketId,
                                            outputFile, // opaque
                                            cb);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.i(TAG, "thread: " + ex);
                }
            }
        };
        new Thread(encodeRunnable).run();
    }
    /**
     * Does nothing unless the context is an SSActivity. It reads the save state and preview frame
     * times from the page, asks the API for ticket ids (two for a photo, three for a video), and
     * in the response builds the job parameters, starts capture and switches to ComposeScreen. A
     * response without a resourceTicketIds list leads to no capture and no screen switch.
     */
    private void startPost() {
        Log.i(TAG, "SportFxPost: startPost");
        if (ctx instanceof SSActivity) {
            Log.i(TAG, "SportFxPost: is Activity");
            SSActivity activity = (SSActivity)ctx;
            // request new resources ids (tokens) from api
            webView.evaluateJavascript("sportFx.getSaveState();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String saveState) {
                    Log.i(TAG, "SportFxPost: getSaveState");
                    webView.evaluateJavascript("sportFx.getPreviewFrameTimes();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String previewFrameTimes) {
                            Log.i(TAG, "SportFxPost: previewFrameTimes");
                            VelneMexApplication app = activity.getApp();
                            if (app != null) {
                                SSAPI api = app.getApi();
                                if (api != null) {
                                    Log.i(TAG, "SportFxPost: api: " + api);
                                    Map<String, Object> params = new HashMap<>();

                                    if (photoMode) {
                                        params.put("count", 2);
                                    } else {
                                        params.put("count", 3);
                                    }
                                    api.addRequestWhenConnected("resources.tickets.create", params, new apiCallback() {
                                        @Override
                                        public void apiCallback(SSMap callbackData) {
                                            Log.i(TAG, "SportFxPost: resources.tickets.create");
                                            SSMap response = callbackData.getMap("response");
                                            if (response != null) {
                                                SSMap result = response.getMap("result");
                                                if (result != null) {
                                                    Object resourceTicketIdsObj = result.getObject("resourceTicketIds");
                                                    if (resourceTicketIdsObj != null && resourceTicketIdsObj instanceof ArrayList) {
                                                        ArrayList<Integer> resourceTicketIds = (ArrayList<Integer>)resourceTicketIdsObj;

                                                        // now we have the api response
                                                        final Map<String,Object> params = new HashMap<>();
                                                        params.put("gameId",gameId);
                                                        Map<String, Object> map = new HashMap<>();
                                                        map.put("gameId", gameId);
                                                        // Team selection is looked up under
                                                        // game/teamSelection, then game/_teamSelection, and
                                                        // falls back to "home" when both are empty.
                                                        String isHomeString = api.collectionMan.getValueAsString("game/teamSelection",map);
                                                        if (TextUtils.isEmpty(isHomeString)) {
                                                            isHomeString = api.collectionMan.getValueAsString("game/_teamSelection",map);
                                                        }
                                                        if (TextUtils.isEmpty(isHomeString)) {
                                                            isHomeString = "home";
                                                        }
                                                        params.put("teamSelection", isHomeString);
                                                        params.put("userText", "");

                                                        Map<String,Object> saveStateMap = new HashMap<>();
                                                        try
                                                        {
                                                            // Page JSON is parsed into maps and lists where
                                                            // possible; a save state that fails to parse is kept
                                                            // as its raw string, and a bad timeline becomes an
                                                            // empty list.
                                                            saveStateMap.put("saveState", new Gson().fromJson(saveState, Map.class));
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            saveStateMap.put("saveState", saveState);
                                                        }
                                                        try
                                                        {
                                                            saveStateMap.put("mediaTimeline", new Gson().fromJson(mediaTimelineString, ArrayList.class));

                                                        }
                                                        catch(Exception e)
                                                        {
                                                            saveStateMap.put("mediaTimeline", new ArrayList<>());
                                                        }

                                                        try
                                                        {
                                                            saveStateMap.put("previewFrameTimes", new Gson().fromJson(previewFrameTimes, Map.class));
                                                        }
                                                        catch(Exception e)
                                                        {
                                                            // previewFrameTimes is left out when it can't be parsed
                                                        }

                                                        params.put("jobData", saveStateMap);


                                                        // Ids are assigned by position in the returned list.
                                                        // These fields must be set here, before capture
                                                        // starts, because uploadFiles() reads them when
                                                        // capture finishes.
                                                        if (photoMode) {
                                                            originalImageResourceTicketId = resourceTicketIds.get(0);
                                                            renderedImageResourceTicketId = resourceTicketIds.get(1);
                                                            params.put("originalImageResourceTicketId", originalImageResourceTicketId);
                                                            params.put("renderedImageResourceTicketId", renderedImageResourceTicketId);
                                                        } else {
                                                            originalVideoResourceTicketId = resourceTicketIds.get(0);
                                                            alphaMaskOverlayVideoResourceTicketId = resourceTicketIds.get(1);
                                                            opaqueOverlayVideoResourceTicketId = resourceTicketIds.get(2);
                                                            params.put("originalVideoResourceTicketId", originalVideoResourceTicketId);
                                                            params.put("alphaMaskOverlayVideoResourceTicketId", alphaMaskOverlayVideoResourceTicketId);
                                                            params.put("opaqueOverlayVideoResourceTicketId", opaqueOverlayVideoResourceTicketId);
                                                        }

                                                        Log.i(TAG, "SportFxPost: params ready");
                                                        // Capture runs on its own thread, so the screen
                                                        // switch below goes ahead while frames are still
                                                        // being rendered and encoded.
                                                        if (photoMode) {
                                                            Log.i(TAG, "SportFxPost: startPhotoModeCapture");
                                                            startPhotoModeCapture();
                                                        } else {
                                                            Log.i(TAG, "SportFxPost: startFrameCapture");
                                                            startFrameCapture();
                                                        }
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Log.i(TAG, "SportFxPost: screen switch");
                                                                // switch screens here


                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("gameId",gameId);
                                                                bundle.putBoolean("isSportFxPost", true);
                                                                // params carries gameId, teamSelection, userText,
                                                                // jobData and the ticket ids to the compose screen.
                                                                bundle.putSerializable("sportFxParams", (Serializable) params);
                                                                if (previewBitmap != null) {
                                                                    bundle.putParcelable("previewImage", previewBitmap);
                                                                }

                                                                VelneMexApplication app = activity.getApp();
                                                                if (app != null) {
                                                                    SSAPI api = app.getApi();
                                                                    if (api != null) {
                                                                        Map<String,Object> tempGame = api.getTempGame(gameId);
                                                                        if (tempGame != null) {
                                                                            // The temporary game's postText is reset to empty
                                                                            // before the compose screen opens.
                                                                            tempGame.put("postText", "");
                                                                        }
                                                                    }
                                                                }
                                                                ScreenManager.activateScreen(activity, new ComposeScreen(),bundle);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void collectionCallback(String collectionName, SSMap params) {

                                        }

                                        @Override
                                        public void methodCallback(SSMap params) {

                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });


        }
    }

    /**
     * Turns on the drawing cache that renderBitmap() builds before each draw.
     */
    private void prepareWebview() {
        webView.setDrawingCacheEnabled(true);
    }

    /**
     * Both bitmaps are ARGB_8888 at the media size and are reached through canvas and alphaCanvas.
     * This needs positive sizes from setMediaSize, because createBitmap rejects a width or height
     * of zero.
     */
    private void prepareBitmap() {
        bitmap = Bitmap.createBitmap(mediaWidth, mediaHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        alphaBitmap = Bitmap.createBitmap(mediaWidth, mediaHeight, Bitmap.Config.ARGB_8888);
        alphaCanvas = new Canvas(alphaBitmap);
    }

    /**
     * Clearing to fully transparent first means pixels the page leaves empty have alpha 0 and
     * nothing from the previous frame carries over.
     */
    private void renderBitmap() {
        webView.buildDrawingCache();
        bitmap.eraseColor(0x00000000);
        webView.draw(canvas);
    }

    // Encode //

    public void encode() {
        // Each pass feeds at most one frame to both encoders, then drains at most one output
        // buffer from each. Frames go in until currentFrame equals frames, after which each
        // encoder gets end of stream, and the loop ends when both report it on output. Must run
        // off the UI thread, because renderNextFrame() waits for that thread.
        boolean inputDone = false;
        boolean colorDone = false;
        boolean alphaDone = false;
        while (running) {
            int encoderStatus;
            // Once end of stream has been queued, no more input buffers are requested and passes
            // only drain output.
            int index = inputDone ? -1 : mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            long presentationTimeUs = computePresentationTime(currentFrame);
            if (index >= 0 && currentFrame == frames) {
                // After the last frame, both encoders receive an empty end-of-stream buffer.
                mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                alphaMediaCodec.queueInputBuffer(alphaMediaCodec.dequeueInputBuffer(-1), 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else if (index >= 0) {

                renderNextFrame();
                renderBitmap();

                bitmap.getPixels(argb, 0, mediaWidth, 0, 0, mediaWidth, mediaHeight);
                encodeYUV420SP(argb, yuv);

                // The color track keeps only RGB, so pixels the page left transparent come out
                // black here; the matte records where the overlay actually is.
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                inputBuffer.clear();
                inputBuffer.put(yuv);
                mediaCodec.queueInputBuffer(index, 0, yuv.length, presentationTimeUs, 0);

                // Alpha Encoding

                int alphaIndex = alphaMediaCodec.dequeueInputBuffer(-1);

                alphaBitmap();
                encodeYUV420SP(alphaArgb, alphaYuv);

                // The alpha index came from dequeueInputBuffer(-1), which waits without limit, so
                // every color frame gets a matte frame with the same presentation time and the two
                // files stay frame-aligned.
                ByteBuffer alphaInputBuffer = alphaMediaCodec.getInputBuffer(alphaIndex);
                alphaInputBuffer.clear();
                alphaInputBuffer.put(alphaYuv);
                alphaMediaCodec.queueInputBuffer(alphaIndex, 0, alphaYuv.length, presentationTimeUs, 0);

                // Advances only after both frames are queued, so the next pass seeks the page 1/30
                // s further.
                currentFrame++;
            }

            encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "encoderStatus: MediaCodec.INFO_TRY_AGAIN_LATER");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder reports its output format, including codec-specific data, before the
                // first encoded buffer. Only then can the track be added and the muxer started,
                // and writeSampleData needs a started muxer.
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
            } else if (encoderStatus < 0) {
                Log.i(TAG, "encoder.dequeueOutputBuffer: " + encoderStatus);
            } else if (bufferInfo.size != 0) {
                ByteBuffer encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    Log.i(TAG, "encoderOutputBuffer " + encoderStatus + " was null");
                } else {
                    // Position and limit narrow the buffer to the bytes the encoder filled, as
                    // bufferInfo describes them.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    mediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                }
            }
            if (encoderStatus >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                colorDone = true;
            }

            // The matte encoder is drained the same way, into its own muxer and track.
            encoderStatus = alphaMediaCodec.dequeueOutputBuffer(alphaBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "encoderStatus (alpha): MediaCodec.INFO_TRY_AGAIN_LATER");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = alphaMediaCodec.getOutputFormat();
                alphaTrackIndex = alphaMediaMuxer.addTrack(newFormat);
                alphaMediaMuxer.start();
            } else if (encoderStatus < 0) {
                Log.i(TAG, "encoder.dequeueOutputBuffer (alpha): " + encoderStatus);
            } else if (alphaBufferInfo.size != 0) {
                ByteBuffer encodedData = alphaMediaCodec.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    Log.i(TAG, "encoderOutputBuffer (alpha) " + encoderStatus + " was null");
                } else {
                    encodedData.position(alphaBufferInfo.offset);
                    encodedData.limit(alphaBufferInfo.offset + alphaBufferInfo.size);
                    alphaMediaMuxer.writeSampleData(alphaTrackIndex, encodedData, alphaBufferInfo);
                    alphaMediaCodec.releaseOutputBuffer(encoderStatus, false);
                }
            }
            if (encoderStatus >= 0 && (alphaBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                alphaDone = true;
            }

            // running is cleared only when both encoders have output their end-of-stream buffer.
            // This also ends the outer loop in startFrameCapture.
            if (colorDone && alphaDone) {
                running = false;
            }
        }
    }

    /**
     * Paints the overlay onto a black frame with alphaPaint: opaque pixels become white,
     * transparent ones stay black and partial alpha gives gray, so alpha 128 comes out near
     * mid-gray. The result is read into alphaArgb for encoding.
     */
    private void alphaBitmap() {
        alphaBitmap.eraseColor(0xff000000);

        alphaCanvas.drawBitmap(bitmap, 0, 0, alphaPaint);

        alphaBitmap.getPixels(alphaArgb, 0, mediaWidth, 0, 0, mediaWidth, mediaHeight);
    }

    /**
     * Posts the seeks to the UI thread and blocks on the latch until the second seek's callback,
     * so the page shows the frame before renderBitmap() draws it. If called on the UI thread it
     * would wait forever, because that callback needs the same thread. An interrupted wait is only
     * logged, and the frame is drawn anyway.
     */
    private void renderNextFrame() {

        final CountDownLatch latch = new CountDownLatch(1);
        // Frame 45 seeks to 45 * (1/30) = 1.5 s; Locale.US below keeps the decimal point in the
        // seek argument.
        final float seekTime = currentFrame * SEEK_TIME_PER_FRAME;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Seek twice, then release the waiting thread.

                final ValueCallback seek2 =  new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        latch.countDown();
                    }
                };

                final ValueCallback seek1 = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        webView.evaluateJavascript(String.format(Locale.US, "sportFx.seek(%f);", seekTime), seek2);
                    }
                };

                webView.evaluateJavascript(String.format(Locale.US, "sportFx.seek(%f);", seekTime), seek1);
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.i(TAG, "await InterruptedException: " + e);
        }
    }

    /**
     * NV12 needs width x height bytes of Y plus half as many again for U and V: 1280 x 720 gives
     * 921,600 pixels and 1,382,400 bytes.
     */
    private void prepareYuv() {
        frameSize = mediaWidth * mediaHeight;
        argb = new int[frameSize];
        yuv = new byte[frameSize * 3 / 2];

        alphaYuv = new byte[frameSize * 3 / 2];
        alphaArgb = new int[frameSize];
    }

    /**
     * Converts ARGB pixels to NV12 with integer BT.601 limited-range coefficients and ignores
     * alpha. White maps to Y = ((220 * 255 + 128) >> 8) + 16 = 235, and black to 16.
     */
    private void encodeYUV420SP(int[] argb, byte[] yuv) {
        final int frameSize = this.frameSize;

        int Y, U, V;
        int index = 0;
        int yIndex = 0;
        // U and V bytes start right after the Y plane, at offset frameSize.
        int uvIndex = frameSize;
        int R, G, B;
        for (int j = 0; j < mediaHeight; j++) {
            for (int i = 0; i < mediaWidth; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken only from the top-left pixel of each 2x2 block (even row, even
                // column). With an odd width or height the last column or row gets no pair of its
                // own, so the pairs fit the frameSize / 2 bytes after the Y plane.
                if (j % 2 == 0 && i % 2 == 0 && i + 1 < mediaWidth && j + 1 < mediaHeight) {
                    // U comes before V in each pair. A 4 x 4 frame takes pairs from rows 0 and 2
                    // and columns 0 and 2, so four pairs fill all 8 chroma bytes; a 5 x 3 frame
                    // takes two pairs, which is 4 of its 7 bytes.
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
    }

    // Release //

    private void release() {

        // Stops and releases each codec before its muxer, then nulls the field so a repeated call
        // skips it.
        Log.i(TAG, "SportFxDebug: Release called on [" + this + "]");

        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        if (mediaMuxer != null) {
            mediaMuxer.stop();
            mediaMuxer.release();
            mediaMuxer = null;
        }

        if (alphaMediaCodec != null) {
            alphaMediaCodec.stop();
            alphaMediaCodec.release();
            alphaMediaCodec = null;
        }
        if (alphaMediaMuxer != null) {
            alphaMediaMuxer.stop();
            alphaMediaMuxer.release();
            alphaMediaMuxer = null;
        }
    }
}
