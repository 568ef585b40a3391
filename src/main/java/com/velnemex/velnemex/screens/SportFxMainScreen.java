/*
 * Lets the user place sports-effect overlays, text stickers and crops over one video or one photo,
 * then passes the result to SportFxOverlayRenderer or, for profile and background pictures,
 * uploads it. The arguments choose photo or video mode. onCreateView builds the views, wires every
 * button, and either decodes the photo or starts a background re-encode of the video into the
 * cache. The lifecycle methods create and release a SimpleExoPlayer, and while the screen is
 * resumed a 5 ms polling loop keeps SportFx2View's play-head and the pause-frame still in step
 * with the player. The Mode field chooses which panels are shown, and Next becomes usable only
 * once both sportFxReady and videoReencodeReady are set, after which renderVideo captures and
 * renders the output.
 */
package com.velnemex.velnemex.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.photo.PhotoAspectRatio;
import com.velnemex.velnemex.reencode.Reencode;
import com.velnemex.velnemex.sportfx.SportFx2View;
import com.velnemex.velnemex.sportfx.SportFxEffect;
import com.velnemex.velnemex.sportfx.SportFxOverlayRenderer;
import com.velnemex.velnemex.sportfx.SportFxScroller;
import com.velnemex.velnemex.sportfx.SportFxState;
import com.velnemex.velnemex.sportfx.SportFxTimes;
import com.velnemex.velnemex.sportfx.SportFxWorkingStateMgr;
import com.velnemex.velnemex.widgets.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PlayerControlView.VisibilityListener with an empty callback, and playerView reports
 * controller visibility to it. Most view fields are assigned in onCreateView, and the lifecycle
 * and mode methods below read them without null checks, so they rely on onCreateView having built
 * the view.
 */
public class SportFxMainScreen extends SSFragment implements PlayerControlView.VisibilityListener {

    private static final String TAG = SportFxMainScreen.class.getSimpleName();

    /**
     * Holds one cell of the aspect-ratio grid: the label text, the selection image that also takes
     * the click, and the border image that onBindViewHolder reshapes to the cell's ratio.
     */
    public static class AspectRatioViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final ImageView selection;
        final ImageView aspectRatioBorder;

        AspectRatioViewHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.aspect_ratio_label);
            this.selection = (ImageView) view.findViewById(R.id.selection);
            this.aspectRatioBorder = (ImageView) view.findViewById(R.id.aspect_ratio_border);
        }
    }


    /**
     * Chooses which input set setModeOverlayInfo binds into userInputsFrame and what doRemove
     * deletes. SPOTLIGHT binds "spotlight", TEXTSTICKER binds "textSticker", and OVERLAY binds the
     * name held in selectedEffect.
     */
    public enum EditType {
        SPOTLIGHT,
        TEXTSTICKER,
        OVERLAY,
    }

    /**
     * When either flag is set, the screen only crops a photo and uploads it in renderVideo. The
     * overlay tools are hidden, and no overlay selection listener is installed.
     */
    private boolean profilePic;
    private boolean backgroundPic;
    /**
     * These two paths decide the mode in onCreateView: photo mode needs an empty videoPath and a
     * non-empty photoPath.
     */
    private String videoPath;
    private String photoPath;
    /**
     * Passed to SportFx2View, SportFxScroller and the renderer, and used as the key for the team
     * lookup in updateSportFxScroller. It is 0 when the arguments lack it.
     */
    private int gameId;

    private float lastAreaWidth;
    private float lastAreaHeight;

    /**
     * Maps an EXIF orientation attribute to a clockwise rotation in degrees: "6" gives 90, "3"
     * gives 180 and "8" gives 270. Any other value, including null, gives 0, so the bitmap is left
     * as decoded.
     */
    private static float getDegree(String orientationValue) {
        float degrees = 0;
        if ("6".equals(orientationValue)) {
            degrees = 90;
        } else if ("3".equals(orientationValue)) {
            degrees = 180;
        } else if ("8".equals(orientationValue)) {
            degrees = 270;
        }

        return degrees;
    }

    /**
     * Returns a new, filtered bitmap rotated by the given degrees. For 0 it returns null rather
     * than the input, so the caller tests the angle first. A 90 or 270 turn swaps the sides, so
     * 2048x1536 becomes 1536x2048.
     */
    private static Bitmap createRotatedBitmap(Bitmap bitmap,float degrees) {
        Bitmap ret = null;

        if (degrees != 0) {
            Matrix m = new Matrix();
            m.preRotate(degrees);
            ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        return ret;
    }

    /**
     * The arguments are parsed as soon as they are set, so the fields hold the caller's values
     * before onCreateView runs.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        handleArguments(args);
    }

    /**
     * A null bundle changes nothing. This matters because onCreateView passes savedInstanceState
     * here, which is null on a first creation, so the values read in setArguments are kept. A
     * non-null bundle overwrites every field, and gameId and seekPoint fall back to 0 when their
     * keys are missing.
     */
    private void handleArguments(Bundle args) {
        if (args != null) {
            profilePic = args.getBoolean("profile_pic", false);
            backgroundPic = args.getBoolean("background_pic", false);
            videoPath = args.getString("videoPath", null);
            photoPath = args.getString("photoPath", null);
            gameId = args.getInt("gameId");
            seekPoint = args.getLong("seekPoint", 0);

            AppScreen afterScreen = args.getParcelable("next");
        }
    }

    /**
     * Locks the activity to portrait and hides the action bar, the options menu and the drawer
     * while this editor is shown.
     */
    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.resetOptionsMenu();
            activity.hideActionBar();
            activity.setDrawerEnabled(false);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Here "enabled" means full opacity and clickable. Unlike setEnabledOverlayInfoButton, these
     * helpers never call setEnabled, so the view's enabled state is left untouched.
     */
    private void enableButton(ImageButton btn) {
        btn.setAlpha(1f);
        btn.setClickable(true);
    }

    private void enableButton(Button btn) {
        btn.setAlpha(1f);
        btn.setClickable(true);
    }

    /**
     * Half opacity plus setClickable(false) is the disabled look used for the tool buttons and for
     * Next.
     */
    private void disableButton(ImageButton btn) {
        btn.setAlpha(0.5f);
        btn.setClickable(false);
    }

    private void disableButton(Button btn) {
        btn.setAlpha(0.5f);
        btn.setClickable(false);
    }

    /**
     * The measured size of this container bounds the photo frame, the video and the effect view in
     * updateDisplaySize.
     */
    private RelativeLayout viewArea;

    private ImageButton overlayTextButton;
    private ImageButton overlayCropButton;
    private Button overlayInfoButton;
    private Button overlaysButton;
    private ImageButton filterButton;

    private LinearLayout userInputsFrame;
    private RelativeLayout actionButtons;
    private RelativeLayout toolButtons;
    private RelativeLayout bottomButtons;

    /**
     * Replaced on every updateSportFxScroller call. The previous instance is destroyed first and
     * its selected index is carried over to the new one.
     */
    private SportFxScroller sportFxScroller;
    private FrameLayout sportFxScrollerContainer;
    private ScrollView aspectRatioScroller;

    private ScrollView userInputsScroller;

    private Button removeButton;
    private Button applyButton;
    private Button nextButton;

    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private long seekPoint;
    private PlayerView playerView;
    private PlayerControlView playerCtrls;

    private ImageView photoFrame;
    private TouchImageView photoView;
    /**
     * The committed crop, re-applied to photoView on every layout. The prev* copies are the
     * snapshot that doCancel restores.
     */
    private Matrix cropMatrix;
    private PointF cropPoint;
    private float cropZoom;

    private Matrix prevCropMatrix;
    private PointF prevCropPoint;
    private float prevCropZoom;
    private PhotoAspectRatio prevPhotoAspectRatio;

    private Bitmap imageBitmap;

    /**
     * The panels currently shown; starts at NONE.
     */
    private Mode mode;

    private DefaultTimeBar timeBar;

    private EditType editType;

    private DefaultDataSourceFactory mediaDataSourceFactory;

    private Animation showScrollerAnim;
    private Animation hideScrollerAnim;
    private Animation panelTopDown;

    private SportFx2View sportFxView;

    /**
     * The pause window in milliseconds, taken from the state's pause effect in
     * buildPlaybackMediaSource. An offset of 0 means there is no window, and renderVideo passes
     * effectDuration to the renderer.
     */
    private long effectDuration;
    private long effectOffset;

    /**
     * Holds a still of the current video frame that covers the player during the pause window.
     */
    private ImageView videoFrame;
    private String selectedEffect;

    /**
     * The handler and runnable of the 5 ms polling loop, started in onResume and stopped in
     * onPause.
     */
    private Handler videoSeekHandler;
    private Runnable videoSeekRunnable;
    /**
     * The video size in pixels, taken from the player's size events. The initial 1x1 gives a ratio
     * of 1 and keeps the video branch of updateDisplaySize idle, because it is below that method's
     * 8-pixel floor.
     */
    private float videoWidth = 1.f;
    private float videoHeight = 1.f;

    private boolean photoMode = false;
    private PhotoAspectRatio photoAspectRatio;

    private RelativeLayout shade;

    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * fullDuration is in seconds. gotInitialDuration lets the first rendered frame replace the
     * value from SportFxWorkingStateMgr only once.
     */
    private boolean gotInitialDuration = false;
    private float fullDuration = 0.f;

    private RecyclerView aspectRatioList;
    private AspectRatioGridAdapter aspectRatioGridAdapter;

    private DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

    private int prevDestWidth;
    private int prevDestHeight;

    /**
     * Only the first onVideoSizeChanged rebuilds the overlay list with the real video ratio;
     * nothing in this class sets the flag back to true.
     */
    private boolean firstVideoSizeChanged = true;

    /**
     * Both must be true before enableNextButtonIfReady enables Next. The first is set one second
     * after SportFx2View reports ready. The second is set after re-encoding finishes, or at once
     * in photo mode.
     */
    private boolean sportFxReady = false;
    private boolean videoReencodeReady = false;

    /**
     * The cache file that the background re-encode writes and that renderVideo gives the renderer
     * as the source video.
     */
    private String videoOutputPath;

    /**
     * Builds the whole screen in one pass: loads the animations, creates SportFx2View inside
     * viewArea, wires every button, sets up the aspect-ratio grid, then decodes the photo or
     * starts the video re-encode. Returns null without building anything when there is no
     * SSActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        handleArguments(savedInstanceState);

        // The readiness flags are reset so that a newly created view cannot enable Next from the
        // results of an earlier one.
        sportFxReady = false;
        videoReencodeReady = false;

        final SSActivity activity = getSSActivity();
        if ( activity == null ) {
            return null;
        }

        gotInitialDuration = false;

        mediaDataSourceFactory =
                new DefaultDataSourceFactory(activity, Util.getUserAgent(activity, "VelneMex"), bandwidthMeter);

        mode = Mode.NONE;
        showScrollerAnim = AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_up);
        hideScrollerAnim = AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_down);
        // The hide animation only slides the inputs panel. Setting it GONE when the animation ends
        // keeps it visible until it has moved out.
        hideScrollerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userInputsScroller.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panelTopDown = AnimationUtils.loadAnimation(activity, R.anim.panel_top_down);

        View rootView = inflater.inflate(R.layout.sportfx_main_screen, container, false);

        shade = rootView.findViewById(R.id.shade);

        viewArea = rootView.findViewById(R.id.view_area);

        nextButton = rootView.findViewById(R.id.next_button);
        // Next hides every control and shows the loading screen at once, then runs renderVideo on
        // the main thread 200 ms later.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAll();
                activity.showLoadingScreen(true);
                nextButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        renderVideo();
                    }
                }, 200);
            }
        });

        // The effect view is added in code, above the player and the photo. Its duration comes
        // from SportFxWorkingStateMgr until the player's first frame supplies the real one.
        sportFxView = new SportFx2View(activity);
        viewArea.addView(sportFxView);
        fullDuration = SportFxWorkingStateMgr.getDuration();
        sportFxView.setDuration(fullDuration);
        // timeOffset is passed straight to seekTo, so it is treated as milliseconds. In photo mode
        // player is null and the callback does nothing.
        sportFxView.setOnPreviewChangedTimeListener(new SportFx2View.OnPreviewChangedTimeListener() {
            @Override
            public void onPreviewChangedTime(int timeOffset) {
                if (player == null) {
                    return;
                }

                player.seekTo(timeOffset);
            }
        });
        // Called when SportFx2View asks for playback to be rebuilt, so the pause effect is read
        // again from its state.
        sportFxView.setOnRebuildPlaybackListener(new SportFx2View.OnRebuildPlaybackListener() {
            @Override
            public void onRebuildPlayback() {
                buildPlaybackMediaSource();
            }
        });

        overlayCropButton = rootView.findViewById(R.id.overlay_crop_button);
        overlayCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeCropping();
            }
        });

        filterButton = rootView.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        disableButton(filterButton);

        overlayTextButton = rootView.findViewById(R.id.overlay_text_button);
        // A text sticker pauses the video first. Once SportFx2View has added the sticker, the
        // inputs panel opens with the Remove button shown.
        overlayTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!photoMode) {
                    player.setPlayWhenReady(false);
                }
                editType = EditType.TEXTSTICKER;
                sportFxView.addTextSticker(new SportFx2View.OnEffectAddedListener() {
                    @Override
                    public void onEffectAdded(int index, boolean applied) {
                        setModeOverlayInfo(true);
                    }
                });
            }
        });

        bottomButtons = rootView.findViewById(R.id.bottom_buttons);
        actionButtons = rootView.findViewById(R.id.action_buttons);
        toolButtons = rootView.findViewById(R.id.tool_buttons);
        panelTopDown = AnimationUtils.loadAnimation(activity, R.anim.panel_top_down);

        overlaysButton = rootView.findViewById(R.id.overlays_button);
        overlaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModeOverlays();
            }
        });

        // Every tool starts disabled. For profile or background pictures only Next is enabled
        // straight away; otherwise SportFx2View's ready callback enables the tools.
        disableButton(overlayTextButton);
        disableButton(overlayCropButton);
        disableButton(overlaysButton);
        disableButton(nextButton);

        if (profilePic || backgroundPic) {
            enableButton(nextButton);
        } else {
            // Crop is offered only for photos. Because sportFxReady is set one second after ready,
            // Next stays disabled for at least that long, and it still waits for the re-encode
            // flag.
            sportFxView.setOnReadyListener(new SportFx2View.OnReadyListener() {
                @Override
                public void onReady() {
                    enableButton(overlayTextButton);

                    if (photoMode) {
                        enableButton(overlayCropButton);
                    } else {
                        disableButton(overlayCropButton);
                    }

                    enableButton(overlaysButton);

                    nextButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sportFxReady = true;
                            enableNextButtonIfReady();
                        }
                    }, 1000);
                }
            });
        }

        sportFxView.setGameId(gameId);

        Button cancel = rootView.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        removeButton = rootView.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRemove();
            }
        });

        applyButton = rootView.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doApply();
            }
        });

        // Opens the inputs of the selected overlay without the Remove button, pausing the video
        // first.
        overlayInfoButton = rootView.findViewById(R.id.overlay_info_button);
        overlayInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editType = EditType.OVERLAY;
                if (!photoMode) {
                    player.setPlayWhenReady(false);
                }
                setModeOverlayInfo(false);
            }
        });

        playerCtrls = rootView.findViewById(R.id.player_ctrls);

        videoFrame = rootView.findViewById(R.id.video_frame);
        playerView = rootView.findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);

        timeBar = playerCtrls.findViewById(R.id.exo_progress);

        // videoFrame is kept the same size as playerView on every layout, so the captured still
        // lines up with the video it covers.
        playerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                int w = playerView.getWidth();
                int h = playerView.getHeight();

                ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
                lp.width = w;
                lp.height = h;

                videoFrame.setLayoutParams(lp);
            }
        });

        playerCtrls.setShowMultiWindowTimeBar(true);

        playerView.requestFocus();

        photoView = rootView.findViewById(R.id.photo_view);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        photoFrame = rootView.findViewById(R.id.photo_frame);

        sportFxScrollerContainer = rootView.findViewById(R.id.sportfx_scroller_container);

        sportFxScrollerContainer = rootView.findViewById(R.id.sportfx_scroller_container);

        aspectRatioScroller = rootView.findViewById(R.id.aspect_ratio_scroller);

        aspectRatioList = rootView.findViewById(R.id.aspect_ratio_list);
        // Three columns, so the five ratios fill two rows.
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 3);
        aspectRatioList.setLayoutManager(lm);

        aspectRatioGridAdapter = new AspectRatioGridAdapter(activity);
        aspectRatioList.setAdapter(aspectRatioGridAdapter);

        // A grid position maps to a preset in the order the adapter draws them: 0 is 16:9, 1 is
        // square, 2 is the "3:4" label (AR_4x3_PORTRAIT), 3 is 4:3, and 4 is the "9:16" label
        // (AR_16x9_PORTRAIT). Any other index keeps the current ratio. The frame is resized first,
        // then the overlay list is rebuilt for the new ratio.
        aspectRatioGridAdapter.setOnAspectRatioSelectedListener(new OnAspectRatioSelectedListener() {
            @Override
            public void onAspectRatioSelected(int selected) {
                switch ( selected ) {
                    case 0:
                        photoAspectRatio = PhotoAspectRatio.AR_16x9_LANDSCAPE;
                        break;
                    case 1:
                        photoAspectRatio = PhotoAspectRatio.AR_SQUARE;
                        break;
                    case 2:
                        photoAspectRatio = PhotoAspectRatio.AR_4x3_PORTRAIT;
                        break;
                    case 3:
                        photoAspectRatio = PhotoAspectRatio.AR_4x3_LANDSCAPE;
                        break;
                    case 4:
                        photoAspectRatio = PhotoAspectRatio.AR_16x9_PORTRAIT;
                        break;
                }
                updateDisplaySize();
                updateSportFxScroller(PhotoAspectRatio.getRatio(photoAspectRatio));
            }
        });

        // Video mode is chosen whenever videoPath is set, even if photoPath is set too, and also
        // when both are empty. Only a photoPath on its own gives photo mode.
        if ( !TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(photoPath) ) {
            disableButton(overlayCropButton);
            photoView.setVisibility(View.GONE);
            photoFrame.setVisibility(View.GONE);
        } else {
            photoMode = true;
            playerCtrls.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);

            // If decoding fails, decodeFile yields null, the isMutable call throws, and the catch
            // below logs the error, leaving imageBitmap null. The rest of this branch then runs
            // with no bitmap, and no aspect ratio is chosen.
            try {
                // Decode the bitmap
                imageBitmap = BitmapFactory.decodeFile(photoPath);

                // Ensure we get a mutable copy of the bitmap for drawing
                if ( !imageBitmap.isMutable() ) {
                    imageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                float pw = imageBitmap.getWidth();
                float ph = imageBitmap.getHeight();

                // The longer side is capped at 2048 pixels and the ratio is kept. For example,
                // 4000x3000 becomes 2048x1536, and 1500x3000 becomes 1024x2048. Images within the
                // cap are not resized.
                float scaleTo = 2048;
                if (pw > 2048 || ph > 2048) {
                    if (pw > ph) {
                        ph = scaleTo * (ph / pw);
                        pw = (float)scaleTo;
                    } else {
                        pw = scaleTo * (pw / ph);
                        ph = (float)scaleTo;
                    }

                    imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) pw, (int) ph, true);

                    // Ensure we get a mutable copy of the bitmap for drawing
                    if (!imageBitmap.isMutable()) {
                        imageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                }

                // The orientation is read from the file's EXIF data and applied after scaling, so
                // a 2048x1536 bitmap tagged 6 ends up 1536x2048.
                ExifInterface exif = new ExifInterface(photoPath);
                String orientValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if ( imageBitmap != null ) {
                    float degrees = getDegree(orientValue);
                    if (degrees != 0) {
                        imageBitmap = createRotatedBitmap(imageBitmap, degrees);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Unable to decode bitmap: " + ex);
            }

            photoView.setImageBitmap(imageBitmap);
            // The initial crop is whatever photoView shows after taking the bitmap, and a NaN
            // scroll position falls back to (0.5, 0.5). The prev* fields share the same objects,
            // so a cancel before any crop returns to this state.
            cropMatrix = photoView.getImageMatrix();
            cropPoint = photoView.getScrollPosition();
            if ( Float.isNaN(cropPoint.x) || Float.isNaN(cropPoint.y) ) {
                cropPoint = new PointF(.5f, .5f);
            }
            cropZoom = photoView.getCurrentZoom();

            prevCropMatrix = cropMatrix;
            prevCropPoint = cropPoint;
            prevCropZoom = cropZoom;

            // Profile pictures are forced to square and background pictures to 16:9 landscape.
            // Other photos get the preset closest to width over height; for example, 1536x2048
            // gives 0.75. The choice also sets the highlighted cell in the grid.
            if ( imageBitmap != null
                    && imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0 ) {
                if ( profilePic ) {
                    photoAspectRatio = PhotoAspectRatio.AR_SQUARE;
                } else if ( backgroundPic ) {
                    photoAspectRatio = PhotoAspectRatio.AR_16x9_LANDSCAPE;
                } else {
                    photoAspectRatio = PhotoAspectRatio.getClosest(
                            ((float) imageBitmap.getWidth()) / imageBitmap.getHeight());
                }
                prevPhotoAspectRatio = photoAspectRatio;
                aspectRatioGridAdapter.setDefaultAspectRatio(prevPhotoAspectRatio);
            }

            // Every layout of photoView re-applies the committed matrix, zoom and scroll position,
            // so the crop survives resizing by updateDisplaySize and the view being shown again.
            photoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    photoView.setImageMatrix(cropMatrix);
                    photoView.setZoom(cropZoom);
                    photoView.setScrollPosition(cropPoint.x, cropPoint.y);
                }
            });

            photoView.setVisibility(View.VISIBLE);
            photoFrame.setVisibility(View.GONE);
        }

        // Compares the new left, top, right and bottom with the old ones, and reloads media in
        // SportFx2View only when the bounds have moved.
        sportFxView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if ( i == i4 && i1 == i5 && i2 == i6 && i3 == i7) {
                    return;
                }

                sportFxView.updateMedia();
            }
        });

        userInputsScroller = rootView.findViewById(R.id.user_inputs_scroller);
        userInputsFrame = rootView.findViewById(R.id.user_inputs);

        // The overlay info button stays dimmed until an overlay with visible inputs is chosen.
        setEnabledOverlayInfoButton(false);

        sportFxView.bringToFront();

        // The re-encoded copy goes to a unique temp file in the cache. If that file cannot be
        // created, a fixed name in the cache is used instead.
        if ( !photoMode ) {
            videoOutputPath = null;
            try {
                File rf = File.createTempFile("reencoded", ".mp4", activity.getCacheDir());

                videoOutputPath = rf.getAbsolutePath();
            } catch ( Exception ex ) {
                videoOutputPath = activity.getCacheDir() + "/reencoded.mp4";
            }


            // Runs off the main thread. It reads the track formats with MediaExtractor, then
            // re-encodes videoPath into videoOutputPath with Reencode. Any exception leaves
            // videoReencodeReady false, so Next stays disabled, and shows an error dialog on the
            // UI thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        MediaExtractor mediaExtractor = new MediaExtractor();
                        // A failed setDataSource is only printed, and the track loop then runs
                        // over whatever getTrackCount reports.
                        try {
                            mediaExtractor.setDataSource(videoPath);
                        } catch ( IOException ex ) {
                            ex.printStackTrace();
                        }

                        // Defaults used when the file lacks a value: 30 fps, 1280x720, 44100 Hz,
                        // two channels and no rotation.
                        int frameRate = 30;
                        int videoWidth = 1280;
                        int videoHeight = 720;

                        boolean hasAudio = false;
                        int channelCount = 2;
                        int sampleRate = 44100;

                        int rotation = 0;

                        int trackCount = mediaExtractor.getTrackCount();
                        for (int i = 0; i < trackCount; i++) {
                            MediaFormat format = mediaExtractor.getTrackFormat(i);

                            String mimeType = format.getString(MediaFormat.KEY_MIME);

                            if (mimeType.startsWith("video/")) {
                                if ( format.containsKey(MediaFormat.KEY_FRAME_RATE) ) {
                                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                }
                                if ( format.containsKey(MediaFormat.KEY_ROTATION) ) {
                                    rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                                }

                                // Width and height are read as required keys, and when there are
                                // several video tracks the last one wins.
                                videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                            } else if (mimeType.startsWith("audio/")) {
                                if ( format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ) {
                                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                }
                                if ( format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ) {
                                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                }

                                hasAudio = true;
                            }
                        }

                        mediaExtractor.release();

                        // Without an audio track, the encoder is given a sample rate of zero and
                        // zero channels.
                        if ( !hasAudio ) {
                            sampleRate = 0;
                            channelCount = 0;
                        }

                        // A rotation of 90 or 270 swaps the sides, so a 1920x1080 track with
                        // rotation 90 is encoded as 1080x1920.
                        if ( rotation == 90 || rotation == 270 ) {
                            int t = videoWidth;
                            videoWidth = videoHeight;
                            videoHeight = t;
                        }

                        final int finalW = videoWidth;
                        final int finalH = videoHeight;
                        final int finalF = frameRate;
                        final int finalChannelCount = channelCount;
                        final int finalSampleRate = sampleRate;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("Busy");
                            }
                        });

                        // Blocks this background thread until re-encoding ends, while the Next
                        // label reads "Busy".
                        new Reencode().doReencode(finalW, finalH, finalF, finalChannelCount, finalSampleRate, videoPath, videoOutputPath);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("Next");

                                videoReencodeReady = true;
                                enableNextButtonIfReady();
                            }
                        });
                    } catch ( Exception ex ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setText("Next");

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

                                dialogBuilder.setTitle("Encoding Error")
                                        .setMessage("Unable to transcode local video:\n\n" + ex)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int choice) {
                                            }
                                        });
                                AlertDialog alert = dialogBuilder.create();
                                alert.show();
                            }
                        });
                    }
                    return null;
                }
            }.execute();
        } else {
            videoReencodeReady = true;
        }

        // Profile and background pictures get photo upload only: the shade is dropped, and every
        // overlay tool and the crop button are disabled or hidden.
        if ( profilePic || backgroundPic ) {
            shade.setVisibility(View.GONE);
            disableButton(overlayCropButton);
            disableButton(overlayTextButton);
            overlayInfoButton.setVisibility(View.GONE);
            overlaysButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Each readiness source sets its flag and then calls this, so whichever finishes last enables
     * Next.
     */
    private void enableNextButtonIfReady() {
        if ( sportFxReady && videoReencodeReady ) {
            enableButton(nextButton);
        }
    }

    // updateSportFxPosition: Make sure we set the sportfx play-head to the same position as the video
    private void updateSportFxPosition() {
        // updateSportFxPosition is only called from the polling loop, which checks player first.
        if ( sportFxView == null ) {
            return;
        }

        // The player reports milliseconds and SportFx2View seeks in seconds, so 4500 ms becomes
        // 4.5.
        long currentPosition = player.getCurrentPosition();
        float offset = ((float) currentPosition) / 1000.f;

        sportFxView.seek(offset);

        // The still covers the video while the position lies in [effectOffset, effectOffset +
        // effectDuration], with both bounds included. For example, an offset of 3000 and a
        // duration of 2000 show it from 3000 to 5000 ms. An offset of 0 always hides it.
        if ( effectOffset > 0 ) {
            if (currentPosition >= effectOffset && currentPosition <= effectOffset + effectDuration) {
                videoFrame.setVisibility(View.VISIBLE);
            } else {
                videoFrame.setVisibility(View.GONE);
            }
        } else {
            videoFrame.setVisibility(View.GONE);
        }

        // Audio is muted while the still shows and set back to full volume otherwise. The
        // threshold checks avoid calling setVolume on every 5 ms tick.
        float currentVolume = player.getVolume();

        if ( videoFrame.getVisibility() == View.VISIBLE ) {
            if ( currentVolume > 0.f ) {
                player.setVolume(0.f);
            }
        } else {
            if ( currentVolume < 0.5f ) {
                player.setVolume(1.f);
            }
        }
    }

    // updateSportFxScroller:  Setup the list of overlays the user can scroll/select
    private void updateSportFxScroller(float ratio) {
        updateDisplaySize();

        // The previous selection carries over to the new list. With no previous list, or nothing
        // selected (-1), index 1 is chosen.
        int prevSelectedIndex = 1;
        if ( sportFxScroller != null ) {
            prevSelectedIndex = sportFxScroller.getSelectedIndex();
            sportFxScroller.destroy();
        }

        int usePrevSelection = prevSelectedIndex;
        if ( usePrevSelection == -1 ) {
            usePrevSelection = 1;
        }

        SSActivity activity = getSSActivity();
        if ( activity != null ) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The scroller is inflated without a parent and becomes the only child of its
            // container, replacing the destroyed one.
            sportFxScroller = (SportFxScroller) inflater.inflate(R.layout.sportfx_scroller, null, false);

            sportFxScrollerContainer.removeAllViews();
            sportFxScrollerContainer.addView(sportFxScroller);

            sportFxScroller.setAspectRatio(ratio);

            final int finalSelectedIndex = usePrevSelection;

            // When the list's selection is ready, a saved state from SportFxWorkingStateMgr takes
            // priority: it is loaded together with the player, the shade is hidden, and the
            // carried-over index is not reapplied.
            sportFxScroller.setOnSelectedReadyListener(new SportFxScroller.OnSelectedReadyListener() {
                @Override
                public void onSelectedReady() {
                    final String state = SportFxWorkingStateMgr.getSaveState();
                    if ( !TextUtils.isEmpty(state) ) {
                        sportFxView.loadSaveState(state, player);
                        shade.setVisibility(View.GONE);
                        return;
                    }

                    sportFxScroller.setSelectionEvent(finalSelectedIndex);
                }
            });
            sportFxScroller.setGameId(gameId);

            // Finds the team id for the overlays. It reads "game/teamSelection" for this gameId,
            // or "game/_teamSelection" when that is empty. "away" picks awayTeamId, any other
            // non-empty value picks homeTeamId, and -1 remains when nothing is found.
            int selected = -1;

            if ( activity != null ) {
                VelneMexApplication app = activity.getApp();
                if (app != null) {
                    SSAPI api = app.getApi();

                    Map selector = new HashMap<>();

                    selector.put("gameId", gameId);

                    String teamSelection = api.collectionMan.getValueAsString("game/teamSelection", selector);
                    if ( TextUtils.isEmpty(teamSelection) ) {
                        teamSelection = api.collectionMan.getValueAsString("game/_teamSelection", selector);
                    }
                    if ( !TextUtils.isEmpty(teamSelection) ) {
                        if ( "away".equals(teamSelection) ) {
                            Integer teamId = (Integer) api.collectionMan.getValue("game/awayTeamId", selector);
                            if ( teamId != null ) {
                                selected = teamId;
                            }
                        } else {
                            Integer teamId = (Integer) api.collectionMan.getValue("game/homeTeamId", selector);
                            if ( teamId != null ) {
                                selected = teamId;
                            }
                        }
                    }
                }
            }

            // Profile and background pictures stop here, so no selection listener is installed and
            // choosing an item adds no overlay.
            if ( profilePic || backgroundPic ) {
                return;
            }

            final int finalSelected = selected;

            // Each selection runs a callback chain: add the overlay, set the team, then pause,
            // check for visible inputs and seek to the overlay's preview time. The shade shown
            // here stays up until the preview times arrive. Index 0 dims the info button at once.
            sportFxScroller.setOnSelectedListener(new SportFxScroller.OnSelectedListener() {
                @Override
                public void onSelectionChanged(int index) {
                    if ( index == 0 ) {
                        setEnabledOverlayInfoButton(false);
                    }

                    selectedEffect = sportFxScroller.getSelectedEffect();

                    shade.setVisibility(View.VISIBLE);

                    sportFxView.bringToFront();
                    sportFxView.setVisibility(View.VISIBLE);
                    sportFxView.addOverlay(selectedEffect, new SportFx2View.OnEffectAddedListener() {
                        @Override
                        public void onEffectAdded(int index, boolean applied) {
                            sportFxView.setTeamId(finalSelected, new SportFx2View.OnReadyListener() {
                                @Override
                                public void onReady() {
                                    if ( !photoMode ) {
                                        player.setPlayWhenReady(false);
                                    }

                                    sportFxView.overlayHasVisibleInputs(new SportFx2View.HasVisibleInputsListener() {
                                        @Override
                                        public void onTrue() {
                                            setEnabledOverlayInfoButton(true);
                                            sportFxView.setSelected(selectedEffect);
                                        }

                                        @Override
                                        public void onFalse() {
                                            setEnabledOverlayInfoButton(false);
                                        }
                                    });

                                    sportFxView.getPreviewFrameTimes(new SportFx2View.OnGetPreviewFrameTimes() {
                                        @Override
                                        public void onGetPreviewFrameTimes(SportFxTimes previewFrameTimes) {
                                            if ( player != null ) {
                                                if ( previewFrameTimes != null ) {
                                                    // mediaTime is scaled to milliseconds before the cast,
                                                    // so 2.7 seeks to 2700 ms.
                                                    player.seekTo((long) (previewFrameTimes.mediaTime * 1000));
                                                }
                                            }

                                            shade.setVisibility(View.GONE);
                                        }
                                    });

                                    updateDisplaySize();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * A photo gets a centred box at the chosen ratio, limited to 90 percent of viewArea: in a
     * 1000x1600 area the limit is 900x1440, and 16:9 gives 900x506 at x 50, y 547. Video is scaled
     * uniformly to fit the whole area: 1920x1080 in 1080x1500 scales by 0.5625 to 1080x607, placed
     * at y 446.5.
     */
    private void updateDisplaySize() {
        if ( photoMode ) {
            float maxWidth = viewArea.getMeasuredWidth() * .9f;
            float maxHeight = viewArea.getMeasuredHeight() * .9f;

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) photoFrame.getLayoutParams();

            float ratio = PhotoAspectRatio.getRatio(photoAspectRatio);
            if ( (maxWidth / maxHeight) > ratio ) {
                lp.width = (int) (maxHeight * ratio);
                lp.height = (int) maxHeight;
            } else {
                lp.width = (int) maxWidth;
                lp.height = (int) (maxWidth / ratio);
            }

            photoFrame.setLayoutParams(lp);

            photoView.setLayoutParams(lp);

            ViewGroup.LayoutParams fxlp = sportFxView.getLayoutParams();
            fxlp.width = lp.width;
            fxlp.height = lp.height;
            sportFxView.setLayoutParams(fxlp);

            int l = (viewArea.getMeasuredWidth() - fxlp.width) / 2;
            sportFxView.setX(l);

            int r = (viewArea.getMeasuredHeight() - fxlp.height) / 2;
            sportFxView.setY(r);
        } else {
            // Skips until a real size has arrived, since the initial 1x1 is below the 8-pixel
            // floor.
            if ( videoWidth < 8 || videoHeight < 8 ) {
                return;
            }

            int destWidth = viewArea.getMeasuredWidth();
            int destHeight = viewArea.getMeasuredHeight();

            prevDestWidth = destWidth;
            prevDestHeight = destHeight;

            float sx = ((float) destWidth) / videoWidth;
            float sy = ((float) destHeight) / videoHeight;

            float vs = Math.min(sx, sy);

            ViewGroup.LayoutParams lp = sportFxView.getLayoutParams();

            if (lp != null) {
                lp.width = (int) (vs * videoWidth);
                lp.height = (int) (vs * videoHeight);

                sportFxView.setLayoutParams(lp);

                float centerW = (destWidth - lp.width) / 2.f;
                sportFxView.setX(centerW);

                float centerH = (destHeight - lp.height) / 2.f;
                sportFxView.setY(centerH);
            }
        }

        sportFxView.bringToFront();
    }

    /**
     * Hides every control, the effect view and the player, so only the loading screen remains
     * during rendering.
     */
    private void disableAll() {
        actionButtons.setVisibility(View.GONE);
        toolButtons.setVisibility(View.GONE);
        sportFxView.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        playerCtrls.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.GONE);
    }

    /**
     * Saves the duration and state to SportFxWorkingStateMgr, pauses playback and destroys the
     * overlay list. Profile and background pictures are snapshotted from photoView and uploaded
     * through updatePhoto. Everything else is captured by SportFx2View and handed to
     * SportFxOverlayRenderer, whose ready listener starts render with effectDuration.
     */
    private void renderVideo() {
        SportFxWorkingStateMgr.setDuration(fullDuration);
        // The state is stored when getSaveState calls back.
        sportFxView.getSaveState(new SportFx2View.OnGotSaveStateListener() {
            @Override
            public void onGotSaveState(String state) {
                SportFxWorkingStateMgr.setState(state);
            }
        });


        if ( player != null ) {
            player.setPlayWhenReady(false);
        }
        if ( sportFxScroller != null ) {
            sportFxScroller.destroy();
        }

        final SSActivity activity = getSSActivity();
        final SportFxOverlayRenderer renderer = new SportFxOverlayRenderer(activity);
        renderer.setGameId(gameId);

        final SportFx2View.OnReadyListener onSportFxReadyListener = new SportFx2View.OnReadyListener() {
            @Override
            public void onReady() {
                Log.i(TAG, "SportFxPost onReady called...");
                renderer.render(sportFxView, effectDuration);
            }
        };

        if ( profilePic ) {
            ArrayList<Bitmap> files = new ArrayList<Bitmap>();
            Map<String, String> details = new HashMap<String, String>();

            // The snapshot is taken from the drawing cache, so it is what photoView shows, crop
            // included.
            photoView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(photoView.getDrawingCache());
            photoView.setDrawingCacheEnabled(false);

            files.add(bitmap);

            details.put("is_profile_pic", "true");

            updatePhoto(details, files);
            return;
        }
        else if ( backgroundPic ) {
            ArrayList<Bitmap> files = new ArrayList<Bitmap>();
            Map<String, String> details = new HashMap<String, String>();

            photoView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(photoView.getDrawingCache());
            photoView.setDrawingCacheEnabled(false);

            files.add(bitmap);

            details.put("is_background_pic", "true");

            updatePhoto(details, files);
            return;
        }

        // capturePreview delivers the overlay layer as a bitmap, which is stretched to the target
        // size and drawn over the media frame.
        sportFxView.capturePreview(new SportFx2View.OnCapturePreviewListener() {
            @Override
            public void onCapturePreview(Bitmap bitmap) {
                if ( !photoMode ) {
                    // The current video frame is copied from the player's TextureView at the
                    // video's pixel size. The cast requires playerView to render into a
                    // TextureView.
                    Bitmap fullImageBitmap = Bitmap.createBitmap(
                            (int) videoWidth, (int) videoHeight, Bitmap.Config.ARGB_8888);

                    TextureView textureView = (TextureView) playerView.getVideoSurfaceView();
                    textureView.getBitmap(fullImageBitmap);

                    Bitmap sizedBitmap = Bitmap.createScaledBitmap(bitmap,
                            (int) videoWidth, (int) videoHeight, true);

                    Canvas canvas = new Canvas(fullImageBitmap);
                    canvas.drawBitmap(sizedBitmap, 0, 0, null);
                    // Both the scaled copy and the bitmap from capturePreview are recycled once
                    // drawn, so neither may be used afterwards.
                    sizedBitmap.recycle();
                    bitmap.recycle();

                    renderer.setPreviewBitmap(fullImageBitmap);

                    if (activity != null) {
                        activity.showLoadingScreen(true);

                        renderer.setDuration(fullDuration);
                        renderer.setOriginalVideoFile(new File(videoOutputPath));

                        float vw = videoWidth;
                        float vh = videoHeight;

                        // The output is capped at 720x1280 for portrait or square video and at
                        // 1280x720 for landscape, and is never scaled up. For example, 1080x1920
                        // scales by 0.667 to 720x1280, 3840x2160 scales by 0.333 to 1280x720, and
                        // 640x480 stays as it is.
                        float ch = 1.f;
                        if (vh >= vw) {
                            if (vw > 720) {
                                float outH = 1280.f;
                                float outW = 720.f;
                                float scaleX = outW / vw;
                                float scaleY = outH / vh;
                                ch = Math.min(scaleX, scaleY);
                            }
                        } else {
                            if (vh > 720) {
                                float outW = 1280.f;
                                float outH = 720.f;
                                float scaleX = outW / vw;
                                float scaleY = outH / vh;
                                ch = Math.min(scaleX, scaleY);
                            }
                        }

                        vw *= ch;
                        vh *= ch;

                        // The renderer receives the capped size. When it calls the listener back,
                        // render starts with effectDuration.
                        renderer.setMediaSize((int) vw, (int) vh, onSportFxReadyListener);
                    }
                } else {
                    // For photos, photoView is drawn into a bitmap of its own size and the overlay
                    // is drawn over it, and the renderer is given a duration of 0.
                    int w = photoView.getWidth();
                    int h = photoView.getHeight();

                    Bitmap fullImageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                    Bitmap sizedBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

                    Canvas canvas = new Canvas(fullImageBitmap);
                    photoView.draw(canvas);
                    canvas.drawBitmap(sizedBitmap, 0, 0, null);
                    sizedBitmap.recycle();

                    renderer.setPreviewBitmap(fullImageBitmap);

                    renderer.setDuration(0.f);

                    photoView.setVisibility(View.GONE);

                    if (activity != null) {
                        activity.showLoadingScreen(true);

                        // The cropped photo is written as a JPEG at quality 100 to a new cache
                        // file, and photoPath is repointed to it. After this, photoPath no longer
                        // names the file passed in the arguments. A failure here is logged and the
                        // editing controls are shown again.
                        try {
                            photoView.setDrawingCacheEnabled(true);
                            Bitmap clipped = Bitmap.createBitmap(photoView.getDrawingCache());
                            photoView.setDrawingCacheEnabled(false);

                            File rf = File.createTempFile("clippedImage", ".jpg", activity.getCacheDir());
                            photoPath = rf.getAbsolutePath();

                            OutputStream out = new FileOutputStream(rf);
                            clipped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();

                            renderer.setOriginalPhotoFile(new File(photoPath));
                            renderer.setMediaSize(clipped.getWidth(), clipped.getHeight(), onSportFxReadyListener);
                        } catch ( Exception ex ) {
                            Log.i(TAG, "sportfx clipping problem: " + ex);
                            activity.showLoadingScreen(false);
                            photoView.setVisibility(View.VISIBLE);
                            sportFxView.setVisibility(View.VISIBLE);
                            // renderVideo destroyed the overlay list, so it is built again.
                            updateSportFxScroller(PhotoAspectRatio.getRatio(photoAspectRatio));
                            setModeNone();
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts a "users.update" binary request with the flags in details and the snapshot bitmaps.
     * When its apiCallback fires, the profile editor screen is opened on the UI thread as the new
     * top screen.
     */
    private void updatePhoto(Map details, ArrayList<Bitmap> files) {
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }

        Log.i(TAG, "ssdebug updatePhoto");

        mAPI.addBinaryRequest("users.update", details, files, 0, new apiCallback() {
            @Override
            public void methodCallback(SSMap results) {
            }

            @Override
            public void apiCallback(SSMap results) {
                Log.i(TAG, "ssdebug apiCallback");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "ssdebug runOnUiThread");
                        ScreenManager.activateScreen(activity, new NewEditProfileScreen(),
                                ScreenManager.ActivateFlags.NEW_TOP);
                    }
                });

            }

            @Override
            public void collectionCallback(String collectionName, SSMap results) {
            }
        });
    }


    /**
     * Unlike disableButton, this calls setEnabled and uses a 0.33 alpha, so the button ignores
     * presses while dimmed.
     */
    private void setEnabledOverlayInfoButton(boolean enabled) {
        if ( enabled ) {
            overlayInfoButton.setEnabled(true);
            overlayInfoButton.setAlpha(1.0f);
        } else {
            overlayInfoButton.setEnabled(false);
            overlayInfoButton.setAlpha((float)0.33);
        }
    }

    /**
     * On API levels above 23 the player lives from onStart to onStop; on 23 and below it lives
     * from onResume to onPause.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also creates the player when none exists. In photo mode none is ever created, so
        // initializePlayer also runs here on every resume.
        if ( Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }

        // Restores seekPoint, which comes from the arguments or from the last onPause.
        if ( player != null ) {
            player.seekTo(seekPoint);
        }

        // Any earlier loop is cancelled first, so only one chain of callbacks runs.
        if ( videoSeekRunnable != null ) {
            videoSeekHandler.removeCallbacks(videoSeekRunnable);
            videoSeekRunnable = null;
        }

        videoSeekHandler = new android.os.Handler();
        // Each tick syncs SportFx2View to the player and reposts itself 5 ms later. The chain ends
        // once player is null, so in photo mode the first tick finds no player and stops.
        videoSeekRunnable = new Runnable() {
            @Override
            public void run() {
                if ( player != null ) {
                    updateSportFxPosition();

                    if (sportFxView != null) {
                        videoSeekHandler.postDelayed(videoSeekRunnable, 5);
                    }
                }
            }
        };
        videoSeekHandler.postDelayed(videoSeekRunnable, 5);
        updateDisplaySize();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the position so that onResume can seek back after the player is recreated.
        if ( player != null ) {
            seekPoint = player.getCurrentPosition();
        }
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        // Stopping the loop here keeps it from reading the player after release.
        if ( videoSeekHandler != null ) {
            videoSeekHandler.removeCallbacks(videoSeekRunnable);
            videoSeekHandler = null;
            videoSeekRunnable = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the last overlay list and detaches the photo bitmap from photoView.
        sportFxScroller.destroy();

        if (photoView != null) {
            photoView.setImageBitmap(null);
        }
    }

    /**
     * Stops overlay editing and shows the aspect-ratio grid and the photo frame. Touches on
     * SportFx2View are forwarded to photoView, so pan and zoom reach the photo. The committed crop
     * is snapshotted for doCancel, then read again from photoView.
     */
    private void setModeCropping() {
        sportFxView.stopEditing();

        removeButton.setVisibility(View.GONE);
        mode = Mode.CROPPING;
        removeButton.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.GONE);
        toolButtons.setVisibility(View.GONE);
        sportFxScrollerContainer.setVisibility(View.GONE);
        actionButtons.setVisibility(View.VISIBLE);
        userInputsScroller.startAnimation(hideScrollerAnim);
        aspectRatioScroller.setVisibility(View.VISIBLE);
        sportFxView.forwardTouchEvent(photoView);
        photoFrame.setVisibility(View.VISIBLE);
        prevCropMatrix = cropMatrix;
        prevCropPoint = cropPoint;
        prevCropZoom = cropZoom;
        applyCropping();
    }

    /**
     * Returns to the main toolbar: hides the action panel, the lists and the inputs panel, stops
     * forwarding touches, and turns off touch on the effect view.
     */
    private void setModeNone() {
        sportFxView.stopEditing();

        removeButton.setVisibility(View.GONE);
        mode = Mode.NONE;
        bottomButtons.setVisibility(View.VISIBLE);
        toolButtons.setVisibility(View.VISIBLE);
        sportFxScrollerContainer.setVisibility(View.GONE);
        actionButtons.setVisibility(View.GONE);
        userInputsScroller.startAnimation(hideScrollerAnim);
        aspectRatioScroller.setVisibility(View.GONE);
        sportFxView.forwardTouchEvent(null);
        photoFrame.setVisibility(View.GONE);

        enableSportFxTouch(false);
    }

    /**
     * doApply, doCancel and doRemove switch on this value to decide what Apply, Cancel and Remove
     * do.
     */
    private enum Mode {
        NONE,
        OVERLAYS,
        OVERLAY_INFO,
        CROPPING
    }

    /**
     * Shows the overlay list with the action panel, while touch on the effect view stays off.
     */
    private void setModeOverlays() {
        removeButton.setVisibility(View.GONE);
        mode = Mode.OVERLAYS;
        bottomButtons.setVisibility(View.GONE);
        toolButtons.setVisibility(View.GONE);
        sportFxScrollerContainer.setVisibility(View.VISIBLE);
        actionButtons.setVisibility(View.VISIBLE);
        actionButtons.startAnimation(panelTopDown);
        userInputsScroller.setVisibility(View.GONE);
        aspectRatioScroller.setVisibility(View.GONE);
        sportFxView.forwardTouchEvent(null);
        photoFrame.setVisibility(View.GONE);

        enableSportFxTouch(false);
    }

    /**
     * Remove's visibility always follows showRemove. The inputs are bound and the panel animated
     * in only when entering this mode, so a second call while already in it changes nothing else.
     */
    private void setModeOverlayInfo(boolean showRemove) {
        if ( showRemove ) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
        }

        if ( mode != Mode.OVERLAY_INFO ) {
            mode = Mode.OVERLAY_INFO;

            switch (editType) {
                case SPOTLIGHT:
                    sportFxView.bindUserInputs(userInputsFrame, "spotlight");
                    break;
                case TEXTSTICKER:
                    sportFxView.bindUserInputs(userInputsFrame, "textSticker");
                    break;
                case OVERLAY:
                    sportFxView.bindUserInputs(userInputsFrame, selectedEffect);
                    break;
            }

            bottomButtons.setVisibility(View.GONE);
            toolButtons.setVisibility(View.GONE);
            sportFxScrollerContainer.setVisibility(View.GONE);
            actionButtons.setVisibility(View.VISIBLE);
            actionButtons.startAnimation(panelTopDown);
            userInputsScroller.setVisibility(View.VISIBLE);
            userInputsScroller.scrollTo(0, 0);
            userInputsScroller.startAnimation(showScrollerAnim);
            aspectRatioScroller.setVisibility(View.GONE);
            sportFxView.forwardTouchEvent(null);
            photoFrame.setVisibility(View.GONE);

            enableSportFxTouch(true);
        }
    }

    private void enableSportFxTouch(boolean b) {
        sportFxView.enableTouch(b);
    }

    /**
     * Dismisses the keyboard using applyButton's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = null;
        if ( getActivity() != null ) {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(applyButton.getWindowToken(), 0);
            }
        }
    }

    /**
     * Removal works only from the inputs panel. A spotlight is removed and playback is rebuilt
     * once SportFx2View reports ready. A text sticker is removed directly. An overlay is left in
     * place and only the panel closes.
     */
    private void doRemove() {
        switch (mode) {
            case OVERLAY_INFO: {
                hideKeyboard();
                if (editType == EditType.SPOTLIGHT) {
                    sportFxView.removeSpotlight(new SportFx2View.OnReadyListener() {
                        @Override
                        public void onReady() {
                            buildPlaybackMediaSource();
                        }
                    });
                } else if (editType == EditType.TEXTSTICKER) {
                    sportFxView.removeTextSticker();
                }
                setModeNone();
                break;
            }
            default: break;
        }
    }

    /**
     * Cancel discards input edits, restores the crop snapshot, or simply closes the overlay list,
     * depending on mode.
     */
    private void doCancel() {
        switch (mode) {
            case OVERLAY_INFO: {
                hideKeyboard();
                sportFxView.cancelInputChanges();
                setModeNone();
                break;
            }
            case CROPPING: {
                setModeNone();
                // setModeNone runs before the restore. The crop values are then pushed back into
                // photoView directly instead of waiting for a layout. If the ratio had changed, it
                // is reverted, the overlay list is rebuilt for it, and the grid highlight is
                // reset.
                cropMatrix = prevCropMatrix;
                cropPoint = prevCropPoint;
                cropZoom = prevCropZoom;
                photoView.setImageMatrix(cropMatrix);
                photoView.setZoom(cropZoom);
                photoView.setScrollPosition(cropPoint.x, cropPoint.y);
                if ( photoAspectRatio != prevPhotoAspectRatio ) {
                    photoAspectRatio = prevPhotoAspectRatio;

                    updateSportFxScroller(PhotoAspectRatio.getRatio(prevPhotoAspectRatio));

                    aspectRatioGridAdapter.setDefaultAspectRatio(photoAspectRatio);
                    aspectRatioGridAdapter.notifyDataSetChanged();
                }
                break;
            }
            case OVERLAYS: {
                setModeNone();
                break;
            }
            default: break;
        }
    }

    /**
     * Apply commits the crop from photoView and makes the current ratio the one a later cancel
     * returns to. For the inputs panel and the overlay list it only closes the panel, and in NONE
     * it only stops editing.
     */
    private void doApply() {
        sportFxView.stopEditing();

        switch (mode) {
            case CROPPING: {
                applyCropping();
                setModeNone();
                prevPhotoAspectRatio = photoAspectRatio;
                break;
            }
            case OVERLAY_INFO: {
                hideKeyboard();
                setModeNone();
                break;
            }
            case OVERLAYS: {
                setModeNone();
                break;
            }
        }
    }

    /**
     * Copies the current matrix, scroll position and zoom from photoView into the committed crop.
     */
    private void applyCropping() {
        cropMatrix = photoView.getImageMatrix();
        cropPoint = photoView.getScrollPosition();
        cropZoom = photoView.getCurrentZoom();
    }


    /**
     * Each call adds another layout listener to viewArea, which resizes the display when its
     * bounds change. A photo rebuilds the overlay list with the photo ratio and stops there. A
     * video builds the list with the current size ratio, which is 1 before the first size event,
     * and creates a player from videoPath if none exists.
     */
    private void initializePlayer() {
        viewArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if ( i == i4 && i1 == i5 && i2 == i6 && i3 == i7) {
                    return;
                }

                // update the display sizing
                updateDisplaySize();
            }
        });


        if ( photoMode ) {

            sportFxView.setPhotoMode(true);

            updateSportFxScroller(PhotoAspectRatio.getRatio(photoAspectRatio));

            return;
        }

        updateSportFxScroller(videoWidth / videoHeight);

        if (player == null) {
            if (getActivity() == null) {
                return;
            }

            MediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(Uri.parse(videoPath));

            initPlayerWithSource(mediaSource);
        }
    }

    /**
     * If the current state contains a pause effect, its offset and duration (seconds) set the pause
     * window in milliseconds, the current video frame is captured into videoFrame and the player
     * is left as it is. Otherwise the pause window is cleared and the
     * player is rebuilt from the original videoPath.
     */
    private void buildPlaybackMediaSource() {
        // Photos have no player, so there is nothing to rebuild.
        if ( photoMode ) {
            return;
        }

        final SSActivity activity = getSSActivity();

        if ( activity == null ) {
            return;
        }

        SportFxState sportFxState = sportFxView.getState();
        if ( sportFxState != null ) {
            SportFxEffect pause = sportFxState.findPauseEffect();
            if ( pause != null ) {
                // The pause offset and duration are seconds held as strings, so "1.5" becomes 1500
                // ms. A non-numeric string throws NumberFormatException out of this method.
                float duration = Float.parseFloat(pause.duration);
                float offset = Float.parseFloat(pause.offset);
                effectOffset = (long) (offset * 1000);
                effectDuration = (long) (duration * 1000);

                shade.setVisibility(View.VISIBLE);
                disableButton(nextButton);

                String destOutputPath = activity.getCacheDir() + "/fx_final.mp4";

                Bitmap fullImageBitmap = Bitmap.createBitmap(
                        (int) videoWidth, (int) videoHeight, Bitmap.Config.ARGB_8888);

                if ( fullImageBitmap == null ) {
                    Log.i(TAG, "ssdebug unexpected null bitmap");
                    return;
                }

                // The still is copied from the player's TextureView at the video's pixel size, and
                // updateSportFxPosition shows it during the window.
                TextureView textureView = (TextureView) playerView.getVideoSurfaceView();
                textureView.getBitmap(fullImageBitmap);

                videoFrame.setImageBitmap(fullImageBitmap);

                shade.setVisibility(View.GONE);
                enableButton(nextButton);

                return;
            }
        }

        // Without a pause effect, the window is cleared and a new player is built on videoPath.
        effectOffset = 0l;
        effectDuration = 0l;

        MediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(Uri.parse(videoPath));

        initPlayerWithSource(mediaSource);

        shade.setVisibility(View.GONE);
        enableButton(nextButton);
    }

    /**
     * Releases any existing player and builds a new one with a fresh track selector. The built-in
     * controller is off, and the separate playerCtrls is attached with a zero timeout so it does
     * not hide by itself. Playback starts paused.
     */
    private void initPlayerWithSource(MediaSource mediaSource) {
        FragmentActivity activity = getActivity();
        if ( activity == null ) {
            return;
        }

        if ( player != null ) {
            player.release();
        }

        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(activity).build();
        trackSelector = new DefaultTrackSelector(activity);
        trackSelector.setParameters(trackSelectorParameters);

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(mediaDataSourceFactory);

        player = new SimpleExoPlayer.Builder(activity)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .build();
        playerView.setPlayer(player);
        playerView.setUseController(false);

        player.setPlayWhenReady(false);
        playerCtrls.setShowTimeoutMs(0);
        playerCtrls.setPlayer(player);
        playerView.setShowMultiWindowTimeBar(true);

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);

        // Size events update videoWidth and videoHeight, and only the first one with a non-zero
        // height rebuilds the overlay list for the real ratio. The first rendered frame replaces
        // fullDuration with the player's duration; for example, 12500 ms becomes 12.5 s.
        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                videoWidth = (float) width;
                videoHeight = (float) height;
                if ( videoHeight != 0.f ) {
                    if ( firstVideoSizeChanged ) {
                        firstVideoSizeChanged = false;
                        updateSportFxScroller(videoWidth / videoHeight);
                    }
                }
            }
            @Override
            public void onRenderedFirstFrame() {
                if ( !gotInitialDuration ) {
                    gotInitialDuration = true;
                    fullDuration = ((float)player.getDuration()) / 1000.f;
                    sportFxView.setDuration(fullDuration);
                }
            }
        });

        player.prepare(mediaSource);
    }

    /**
     * Clears player and trackSelector so later code sees no player; onPause saves seekPoint before
     * this runs.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    // PlayerControlView.VisibilityListener implementation

    @Override
    public void onVisibilityChange(int visibility) {
    }

    private static interface OnTrimDoneListener {
        void onTrimDone();
    }

    /**
     * Five fixed ratio cells, where selected is the highlighted position, or -1 for none. Clicking
     * a cell's selection image highlights it, redraws all cells, and reports the position to the
     * listener.
     */
    private class AspectRatioGridAdapter
            extends RecyclerView.Adapter<AspectRatioViewHolder>
    {
        private final static String RATIO_16_9 = "16:9";
        private final static String RATIO_1_1 = "1:1";
        private final static String RATIO_3_4 = "3:4";
        private final static String RATIO_4_3 = "4:3";
        private final static String RATIO_9_16 = "9:16";

        private int selected = -1;

        private final Context ctx;

        private final List<String> aspectRatios;

        private OnAspectRatioSelectedListener aspectRatioSelectedListener;

        AspectRatioGridAdapter(Context ctx) {
            synchronized(this) {
                this.ctx = ctx;
                this.aspectRatios = new ArrayList<>();
                this.aspectRatios.add(RATIO_16_9);
                this.aspectRatios.add(RATIO_1_1);
                this.aspectRatios.add(RATIO_3_4);
                this.aspectRatios.add(RATIO_4_3);
                this.aspectRatios.add(RATIO_9_16);
            }
        }

        void setOnAspectRatioSelectedListener(OnAspectRatioSelectedListener listener) {
            aspectRatioSelectedListener = listener;
        }

        /**
         * Maps a preset to its grid position, in the same order as the labels in onBindViewHolder.
         * It does not redraw the grid; doCancel calls notifyDataSetChanged after it.
         */
        void setDefaultAspectRatio(PhotoAspectRatio AR) {
            switch(AR) {
                case AR_16x9_LANDSCAPE:
                    selected = 0;
                    break;
                case AR_SQUARE:
                    selected = 1;
                    break;
                case AR_4x3_PORTRAIT:
                    selected = 2;
                    break;
                case AR_4x3_LANDSCAPE:
                    selected = 3;
                    break;
                case AR_16x9_PORTRAIT:
                    selected = 4;
                    break;
            }
        }

        @Override
        public int getItemCount() {
            synchronized (this) {
                return aspectRatios != null ? aspectRatios.size() : 0;
            }
        }

        @Override
        public AspectRatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.aspect_ratio_item, parent,false);
            return new AspectRatioViewHolder(view);
        }

        /**
         * Sets the label and ratio for the position, draws the selected or plain square, and
         * attaches the click handler that captures this position.
         */
        @Override
        public void onBindViewHolder(AspectRatioViewHolder holder, final int position) {
            float ratio = 1.f;
            switch ( position ) {
                case 0:
                    holder.label.setText(RATIO_16_9);
                    ratio = 16.f / 9.f;
                    break;
                case 1:
                    holder.label.setText(RATIO_1_1);
                    ratio = 1.f / 1.f;
                    break;
                case 2:
                    holder.label.setText(RATIO_3_4);
                    ratio = 3.f / 4.f;
                    break;
                case 3:
                    holder.label.setText(RATIO_4_3);
                    ratio = 4.f / 3.f;
                    break;
                case 4:
                    holder.label.setText(RATIO_9_16);
                    ratio = 9.f / 16.f;
                    break;
            }

            if ( selected != position ) {
                holder.selection.setImageDrawable(ctx.getResources().getDrawable(R.drawable.aspect_ratio_square));
            } else {
                holder.selection.setImageDrawable(ctx.getResources().getDrawable(R.drawable.aspect_ratio_square_selected));
            }
            holder.selection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = position;
                    notifyDataSetChanged();
                    if ( aspectRatioSelectedListener != null ) {
                        aspectRatioSelectedListener.onAspectRatioSelected(selected);
                    }
                }
            });

            float finalRatio = ratio;
            final ImageView border = holder.aspectRatioBorder;
            // After the cell's first layout, the border is shaped to its ratio. A ratio of 1 or
            // more keeps the width and sets the height to width divided by ratio, so 90 pixels at
            // 16:9 gives 50. A narrower ratio keeps the height and sets the width to height times
            // ratio, so 90 at 3:4 gives 67. The listener removes itself, so it runs once per bind.
            border.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    border.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if ( finalRatio >= 1.f ) {
                        int w = border.getWidth();

                        ViewGroup.LayoutParams lp = border.getLayoutParams();
                        lp.height = (int) (((float) w) / finalRatio);
                        border.setLayoutParams(lp);
                    } else {
                        int h = border.getHeight();

                        ViewGroup.LayoutParams lp = border.getLayoutParams();
                        lp.width = (int) (((float) h) * finalRatio);
                        border.setLayoutParams(lp);
                    }
                }
            });
        }
    }

    /**
     * Receives the clicked grid position, 0 to 4, which the fragment's listener maps to a
     * PhotoAspectRatio.
     */
    interface OnAspectRatioSelectedListener {
        void onAspectRatioSelected(int selected);
    }
}
