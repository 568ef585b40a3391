/*
 * Drives a photo-editing screen for a still photo or a video. It loads the image, caps its size at
 * 2048 pixels, applies the EXIF rotation and saves a JPEG copy to the cache. The user can then
 * pick an aspect ratio, pan and zoom the photo, drag a rendered overlay and preview a filter.
 * handleArguments fills the shared editing state from the arguments or saved state, and
 * onCreateView wires the views. After the first layout, refreshLayout and updateAll size the frame
 * and start an overlay render. Overlay renders run in the background and use the
 * overlayPresentation counter to drop stale results, while updateGalleries rebuilds the adapter
 * thumbnails from the zoomed crop after a short delay. actionButtonClicked turns the state into
 * frame-relative values, passes them to storePhoto and moves on.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.adapters.FiltersAdapter;
import com.velnemex.velnemex.adapters.OverlayAdapter;
import com.velnemex.velnemex.photo.AspectInfo;
import com.velnemex.velnemex.photo.OverlayInfos;
import com.velnemex.velnemex.photo.OverlayRenderer;
import com.velnemex.velnemex.photo.PhotoAspectRatio;
import com.velnemex.velnemex.util.ContentHelper;
import com.velnemex.velnemex.widgets.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Keeps the editing state in fields: the aspect ratio, the overlay index, the filter index and the
 * overlay centre as fractions of the frame. handleArguments reads this state from arguments or
 * saved state, and onSaveInstanceState writes it back under the STATE_ keys, so both paths use the
 * same names.
 */
public class PhotoEditScreen extends SSFragment {
    private final String TAG = "PhotoEditScreen";

    /**
     * Marks an overlay position that has not been stored. updateCurrentOverlay checks both
     * coordinates against this value and falls back to the overlay's default centre when either
     * one is unset.
     */
    public static final float UNSET = -Float.MAX_VALUE;

    /**
     * The arguments and the saved state share these keys, which lets onCreateView merge the two
     * bundles and parse them with one handleArguments call.
     */
    public static final String STATE_ASPECT_RATIO_TYPE = "aspect_ratio_type";
    public static final String STATE_SELECTED_OVERLAY = "selected_overlay";
    private static final String STATE_SELECTED_FILTER = "selected_filter";
    public static final String STATE_X_POS = "x_pos";
    public static final String STATE_Y_POS = "y_pos";

    RelativeLayout rootView;

    RecyclerView gallery;
    /**
     * These two debounce gallery refreshes while the photo is touched: each touch reposts the
     * runnable, so it runs once, one second after the last touch.
     */
    Handler galleryHandler;
    Runnable galleryRunnable;
    RecyclerView filtersGallery;
    PhotoAspectRatio photoAspectRatio;
    ImageView photoFrame;
    TouchImageView photoView;
    ImageView fullPhotoView;
    ImageView overlayView;
    Bitmap imageBitmap;
    OverlayAdapter overlayAdapter;
    FiltersAdapter filtersAdapter;

    String photoPath = null;
    boolean profilePic;
    boolean backgroundPic;
    String videoUri;
    String videoPath;
    int gameId;
    LinearLayout controlPanel;
    LinearLayout filterPanel;

    RelativeLayout photoParentLayout;
    Button aspectRatioBtn;
    Button filterBtn;

    ImageButton filterApplyBtn;
    TextView filterApplyTextBtn;

    ImageButton filterCloseBtn;
    TextView filterCloseTextBtn;

    Animation bottomUpAnim;
    Animation bottomDownAnim;
    LinearLayoutManager layoutManager;

    /**
     * This handler and runnable are created lazily by updateGalleries, which reposts the runnable
     * so thumbnail crops are rebuilt 300 ms after the last request.
     */
    Runnable adapterDelayRunnable;
    Handler adapterDelayHandler;

    AppScreen nextScreen;
    /**
     * Holds the most recently started overlay render; the aspect-ratio button and onDestroy cancel
     * it.
     */
    AsyncTask<Integer, Void, Void> overlayRenderTask;

    /**
     * Offset between the raw touch point and the overlay's top-left corner, taken at ACTION_DOWN
     * so the grabbed point stays under the finger while dragging.
     */
    int overlayStartDragX;
    int overlayStartDragY;

    /**
     * Index 0 means no overlay, so the default of 1 selects the first real overlay. origFilter
     * keeps the filter that was active when the filter panel opened, so closing the panel can
     * restore it.
     */
    int selectedOverlay = 1;
    int origFilter = 0;
    int selectedFilter = 0;
    /**
     * The overlay centre as fractions of the photo frame, for example 0.5 for the middle. Only
     * actionButtonClicked updates these fields after they are loaded, so an unconfirmed drag is
     * not saved.
     */
    float overlayPercX;
    float overlayPercY;

    /**
     * A generation counter for overlay renders. Each updateCurrentOverlay call increments it, and
     * a background render compares its own snapshot with it at every stage, stopping as soon as a
     * newer render has started.
     */
    Integer overlayPresentation = 0;
    private final Object overlayPresentationLock = new Object();

    /**
     * Starts as null; RectF.equals(null) is false, so the first delayed gallery update always
     * builds crops.
     */
    RectF prevZoomedRectF;
    /**
     * -1 means no source composite; the id is forwarded to the next screen only when it differs
     * from -1.
     */
    int sourceCompositeId = -1;
    boolean isVideoView = false;
    
    
    /**
     * Parses the arguments as soon as they are set, so the bitmap is decoded before any view
     * exists. onCreateView parses them again, merged with any saved state.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        
        handleArguments(args);
    }
    
    /**
     * Maps an EXIF orientation string to a clockwise rotation in degrees: "6" gives 90, "3" gives
     * 180 and "8" gives 270. Any other value, including null or a mirrored orientation, gives 0.
     * Calling equals on the literal means a null attribute cannot throw.
     */
    public static float getDegree(String value) {
        float result = 0F;
        if("6".equals(value)) {
            result = 90;
        }
        else if("3".equals(value)) {
            result = 180;
        }
        else if("8".equals(value)) {
            result = 270;
        }
        return result;
    }
    
    /**
     * Returns null when the angle is 0, so callers only use it with a non-zero angle. Otherwise it
     * returns a new bitmap rotated about the origin with filtering, and a 90 or 270 degree turn
     * swaps the sides, so 2048x1536 becomes 1536x2048.
     */
    public static Bitmap createRotatedBitmap(@NonNull Bitmap bitmap, float angle) {
        Bitmap result = null;
        if(angle != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(angle);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return result;
    }
    
    /**
     * Each call decodes the photo or bitmap again and, when an activity is available, writes a
     * fresh cache JPEG. For video input it only records the URI or path, and onCreateView builds
     * the thumbnail.
     */
    protected void handleArguments(@Nullable Bundle args) {
        if(args != null) {
            profilePic = args.getBoolean("profile_pic", false);
            backgroundPic = args.getBoolean("background_pic", false);
            videoUri = args.getString("videoUri", null);
            videoPath = args.getString("videoPath", null);

            // The overlay and filter defaults match the field defaults, and both position
            // fractions default to UNSET so a first visit uses each overlay's own default centre.
            gameId = args.getInt("gameId");
            nextScreen = args.getParcelable("next");
            sourceCompositeId = args.getInt("sourceCompositeId", -1);

            selectedOverlay = args.getInt(STATE_SELECTED_OVERLAY, 1);
            selectedFilter = args.getInt(STATE_SELECTED_FILTER, 0);
            overlayPercX = args.getFloat(STATE_X_POS, UNSET);
            overlayPercY = args.getFloat(STATE_Y_POS, UNSET);

            // Video input clears the bitmap here, so the photo-specific branch, including the
            // aspect-ratio lookup, is skipped entirely.
            if(videoUri != null || videoPath != null) {
                imageBitmap = null;
            } else {
                videoUri = null;
                videoPath = null;
                photoPath = args.getString("photoPath", null);

                // The activity comes from the inherited mApp. Without an activity, the code takes
                // the "photoBitmap" branch below even when a photo path was given.
                SSActivity activity = null;
                if(mApp != null) {
                    activity = mApp.getCurrentActivity();
                }

                if (photoPath != null && activity != null) {
                    try {
                        imageBitmap = BitmapFactory.decodeFile(photoPath);
                        final SSActivity dialogActivity = activity;
                        // decodeFile yields null for a missing or unreadable file. The dialog
                        // sends the user back, and the return skips scaling, saving and the
                        // aspect-ratio choice.
                        if (imageBitmap == null) {
                            // No photo to display--just return to the previous screen
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Unable to read selected photo!")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ScreenManager.popBackStack(dialogActivity);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        }

                        // Makes sure the held bitmap is a mutable ARGB_8888 copy.
                        if(!imageBitmap.isMutable()) {
                            imageBitmap = imageBitmap.copy(Config.ARGB_8888, true);
                        }

                        // Limit the resolution to 2048x2048
                        float width = imageBitmap.getWidth();
                        float height = imageBitmap.getHeight();
                        if (width > 2048 || height > 2048) {
                            float ratio = height / width;
                            if (width > height) {
                                width = 2048;
                                height = width * ratio;
                            } else {
                                height = 2048;
                                width = height / ratio;
                            }
                            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)width, (int)height, true);

                            if(!imageBitmap.isMutable()) {
                                imageBitmap = imageBitmap.copy(Config.ARGB_8888, true);
                            }
                        }

                        // The EXIF data comes from the original file, but the rotation is applied
                        // to the already scaled bitmap. If ExifInterface throws, the catch below
                        // keeps the unrotated bitmap.
                        ExifInterface exif = new ExifInterface(photoPath);
                        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        if(imageBitmap != null) {
                            float angle = getDegree(orientation);
                            if (angle != 0) {
                                imageBitmap = createRotatedBitmap(imageBitmap, angle);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception decoding bitmap", e);
                    }


                    // Writes the normalised (scaled and rotated) bitmap as a quality-100 JPEG with
                    // a unique cache name. photoPath is then pointed at this copy, so storePhoto
                    // later uploads the copy rather than the original file.
                    if (imageBitmap != null && activity != null) {
                        try {
                            File cacheDir = activity.getCacheDir();
                            File photo = File.createTempFile(
                                    "composite_" + java.util.UUID.randomUUID().toString(),  /* prefix */
                                    ".jpg",         /* suffix */
                                    cacheDir      /* directory */
                            );
                            photoPath = photo.getAbsolutePath();

                            FileOutputStream out = new FileOutputStream(photo);
                            // The finally block closes the stream even if compress throws. Any
                            // failure is only logged, and photoPath has already been replaced by
                            // then.
                            try {
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to save composite photo", e);
                        }
                    }
                } else {
                    // Here the bitmap comes in as a Parcelable. It gets the same 2048 cap but no
                    // EXIF rotation, and it is copied to a mutable bitmap only when it was scaled.
                    imageBitmap = args.getParcelable("photoBitmap");
                    // Limit the resolution to 2048x2048
                    float width = imageBitmap.getWidth();
                    float height = imageBitmap.getHeight();
                    if (width > 2048 || height > 2048) {
                        float ratio = height / width;
                        if (width > height) {
                            width = 2048;
                            height = width * ratio;
                        } else {
                            height = 2048;
                            width = height / ratio;
                        }
                        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)width, (int)height, true);

                        if(!imageBitmap.isMutable()) {
                            imageBitmap = imageBitmap.copy(Config.ARGB_8888, true);
                        }
                    }

                    // This branch is also taken when no activity exists. In that case nothing is
                    // written and photoPath keeps the value it was given.
                    if (imageBitmap != null && activity != null) {
                        try {
                            File cacheDir = activity.getCacheDir();
                            File photo = File.createTempFile(
                                    "composite_" + java.util.UUID.randomUUID().toString(),  /* prefix */
                                    ".jpg",         /* suffix */
                                    cacheDir      /* directory */
                            );
                            photoPath = photo.getAbsolutePath();

                            FileOutputStream out = new FileOutputStream(photo);
                            try {
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to save composite photo", e);
                        }
                    }
                }

                // Picks the preset closest to the bitmap's width-to-height ratio, for example
                // 2048/1536 ≈ 1.33. The size check avoids a zero division.
                if(imageBitmap != null && imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0) {
                    photoAspectRatio = PhotoAspectRatio.getClosest(((float)imageBitmap.getWidth() / (float)imageBitmap.getHeight()));
                }

                // An aspect ratio stored in the arguments or saved state overrides the computed
                // one, which is how the user's choice survives recreation.
                Object extra = args.getSerializable(STATE_ASPECT_RATIO_TYPE);
                if(extra != null) {
                    photoAspectRatio = (PhotoAspectRatio)extra;
                }
            }
        }
    }
    
    /**
     * Locks the screen to portrait and shows the action button labelled with the "next" title
     * string.
     */
    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if(activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.resetOptionsMenu();
            activity.setActionBarTitle(activity.getResources().getString(R.string.photo_edit_title));
            activity.setActionTitle(activity.getResources().getString(R.string.next_title));
            activity.setActionVisible(true);
            activity.showActionBar();
            activity.invalidateOptionsMenu();
        }
    }
    
    /**
     * Writes under the same keys that handleArguments reads. The position fractions are the loaded
     * values or the ones captured at the last action press, not the live drag position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the current overlay state
        outState.putSerializable(STATE_ASPECT_RATIO_TYPE, photoAspectRatio);
        outState.putInt(STATE_SELECTED_OVERLAY, selectedOverlay);
        outState.putInt(STATE_SELECTED_FILTER, selectedFilter);
        outState.putFloat(STATE_X_POS, overlayPercX);
        outState.putFloat(STATE_Y_POS, overlayPercY);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the pending delayed runnables and the overlay render, so none of them touch the
        // views after destruction. cancel(true) also makes the render's isCancelled checks stop it
        // at its next stage.
        if(galleryHandler != null) { galleryHandler.removeCallbacks(galleryRunnable); }
        if(adapterDelayHandler != null) { adapterDelayHandler.removeCallbacks(adapterDelayRunnable); }
        if(overlayRenderTask != null) { overlayRenderTask.cancel(true); }
        
        if(photoView != null) { photoView.setImageBitmap(null); }
        if(fullPhotoView != null) { fullPhotoView.setImageBitmap(null); }
        if(imageBitmap != null) { imageBitmap.isRecycled(); }

        // Detaches every listener and clears both adapters, so callbacks that arrive late find
        // nothing to update.
        if(overlayAdapter != null) { overlayAdapter.setOnSelectedListener(null); }

        if(overlayView != null) { overlayView.setOnTouchListener(null); }

        if(photoView != null) {
            photoView.setOnTouchImageViewListener(null);
            photoView.setOnTouchListener(null);
        }

        if(filtersAdapter != null) { filtersAdapter.setOnSelectedListener(null); }
        if(filterApplyBtn != null) { filterApplyBtn.setOnClickListener(null); }
        if(filterApplyTextBtn != null) { filterApplyTextBtn.setOnClickListener(null); }
        if(filterCloseBtn != null) { filterCloseBtn.setOnClickListener(null); }
        if(filterCloseTextBtn != null) { filterCloseTextBtn.setOnClickListener(null); }

        if(aspectRatioBtn != null) { aspectRatioBtn.setOnClickListener(null); }
        if(filterBtn != null) { filterBtn.setOnClickListener(null); }

        if(overlayAdapter != null) { overlayAdapter.clear(); }
        if(filtersAdapter != null) { filtersAdapter.clear(); }
    }
    
    /**
     * Confirms the edit: it hides the action button, swaps in a no-op selection listener so
     * gallery taps no longer re-render, and disables the overlay gallery and dragging. 200 ms
     * later, on the UI thread, it collects the results.
     */
    @Override
    public void actionButtonClicked(View v) {
        final SSActivity activity = getSSActivity();
        if(activity != null) {
            activity.setActionVisible(false);
            activity.invalidateOptionsMenu();
        }

        overlayAdapter.setOnSelectedListener(new OverlayAdapter.OnSelectedListener() {
            @Override
            public void onSelectionChanged(int selectedOverlay) {
                // Do nothing!
            }
        });
        gallery.setEnabled(false);
        gallery.setClickable(false);
        overlayView.setEnabled(false);
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The rest runs only when there is a next screen or a profile or background pick;
                // otherwise the controls simply stay disabled.
                if(nextScreen != null || profilePic || backgroundPic) {
                    final Bundle args = new Bundle();

                    args.putInt("gameId", gameId);

                    int photoWidth = 0;
                    int photoHeight = 0;
                    Rect zoomedRect = null;
                    if(imageBitmap != null) {
                        photoWidth = imageBitmap.getWidth();
                        photoHeight = imageBitmap.getHeight();

                        // The zoomed rect is used as fractions of the image and converted to
                        // bitmap pixels, so left 0.25 on a 2048-wide bitmap gives 512. When there
                        // is no bitmap, the sizes stay 0 and the rect stays null.
                        RectF zoomedRectF = photoView.getZoomedRect();
                        zoomedRect = new Rect(
                                (int)(zoomedRectF.left * photoWidth),
                                (int)(zoomedRectF.top * photoHeight),
                                (int)(zoomedRectF.right * photoWidth),
                                (int)(zoomedRectF.bottom * photoHeight)
                        );
                    }
                    if(videoUri != null) {
                        args.putString("videoUri", videoUri);
                        args.putParcelable("previewImage", imageBitmap);
                    }
                    if(sourceCompositeId != -1) {
                        args.putInt("sourceCompositeId", sourceCompositeId);
                    }

                    final int photoFrameWidth = photoFrame.getWidth();
                    final int photoFrameHeight = photoFrame.getHeight();
                    int overlayViewWidth = overlayView.getWidth();
                    int overlayViewHeight = overlayView.getHeight();

                    // Turns the overlay centre into a fraction of the frame. With the frame at
                    // x=90 and 900 wide, and the overlay at x=390 and 300 wide: 390-90=300, plus
                    // 150 gives 450, and 450/900=0.5. An unmeasured frame keeps 0.5.
                    float percentX = 0.5f;
                    float percentY = 0.5f;
                    if(photoFrameWidth > 0) {
                        float overlayViewX = overlayView.getX() - photoFrame.getX();
                        float overlayViewCenterX = overlayViewX + (overlayViewWidth / 2f);
                        percentX = overlayViewCenterX / (float) photoFrameWidth;
                    }

                    if(photoFrameHeight > 0) {
                        float overlayViewY = overlayView.getY() - photoFrame.getY();
                        float overlayViewCenterY = overlayViewY + (overlayViewHeight / 2f);
                        percentY = overlayViewCenterY / (float) photoFrameHeight;
                    }

                    // These are the only assignments of the position fields after loading, so the
                    // next save keeps this confirmed position.
                    overlayPercX = percentX;
                    overlayPercY = percentY;

                    if(activity != null) {
                        // The gallery index is turned into an overlay id before it is passed on.
                        // The upload gets the photo path, its pixel size, the crop rect, the
                        // filter index and the centre fractions.
                        final int overlayId = OverlayInfos.getInstance(activity).getIdForIndex(selectedOverlay);
                        activity.getApp().getApi().storePhoto(photoPath, photoWidth, photoHeight, -1, gameId, zoomedRect, activity, selectedFilter, overlayId, percentX, percentY, profilePic, backgroundPic);
                    }

                    // For a video file, the overlay is first drawn onto the preview thumbnail on
                    // the UI thread. A background task then builds an overlay bitmap at the
                    // video's size, and only then does navigation happen.
                    if(videoPath != null) {
                        OverlayRenderer.renderOverlay(activity, OverlayInfos.getInstance(activity).getIdForIndex(selectedOverlay), gameId, imageBitmap, overlayPercX, overlayPercY);
                        args.putParcelable("previewImage", imageBitmap);
                        args.putString("videoPath", videoPath);
                        activity.showLoadingScreen(true);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Determine preview frame dimensions
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(videoPath);
                                String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                // A missing rotation counts as 0. 90 or 270 degrees, in either
                                // sign, marks a portrait video, which gets a fixed 720x1280
                                // whatever the metadata says. Otherwise the metadata width and
                                // height are used, falling back to 1280x720 when either is
                                // missing.
                                int rotation = TextUtils.isEmpty(rotationString) ? 0 : Integer.parseInt(rotationString);

                                int videoWidth = 1280;
                                int videoHeight = 720;

                                boolean vertical = Math.abs(rotation) == 90 || Math.abs(rotation) == 270;
                                if(vertical) {
                                    videoWidth = 720;
                                    videoHeight = 1280;
                                } else {
                                    String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                    videoWidth = TextUtils.isEmpty(widthString) ? videoWidth : Integer.parseInt(widthString);
                                    String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                    videoHeight = TextUtils.isEmpty(heightString) ? videoHeight : Integer.parseInt(heightString);
                                }

                                // An error while releasing the retriever is ignored, since the
                                // dimensions have already been read.
                                try {
                                    retriever.release();
                                } catch(Exception e) {
                                    // Ignore this error
                                }

                                // A new ARGB_8888 bitmap starts fully transparent, so
                                // "videoOverlay" carries only the overlay pixels, placed at the
                                // confirmed centre fractions.
                                Bitmap videoPreviewBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Config.ARGB_8888);

                                OverlayRenderer.renderOverlay(activity, OverlayInfos.getInstance(activity).getIdForIndex(selectedOverlay), gameId, videoPreviewBitmap, overlayPercX, overlayPercY);
                                args.putParcelable("videoOverlay", videoPreviewBitmap);
                                args.putInt("videoOverlayId", OverlayInfos.getInstance(activity).getIdForIndex(selectedOverlay));

                                // Navigation has to happen on the UI thread, so the task hides the
                                // loading screen and activates the next screen from there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.showLoadingScreen(false);

                                        ScreenManager.activateScreen(activity, nextScreen, args);
                                    }
                                });

                                return null;
                            }
                        }.execute();
                        // Returning here keeps the shared navigation below from running a second
                        // time for video files.
                        return;
                    }

                    // Profile and background picks end the sub-task instead of opening nextScreen.
                    if(profilePic || backgroundPic) {
                        ScreenManager.endSubTask(activity);
                    } else {
                        ScreenManager.activateScreen(activity, nextScreen, args);
                    }
                }
            }
        }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restores state saved by onSaveInstanceState on top of the fragment arguments, which were
        // already applied in setArguments.
        Bundle restoreState = savedInstanceState;
        // The fields already hold the argument values from setArguments; this merges the saved
        // values over a copy of the arguments so the saved ones win, and with no saved state the
        // call re-reads nothing.
        if(savedInstanceState != null && getArguments() != null) {
            restoreState = new Bundle(getArguments());
            restoreState.putAll(savedInstanceState);
        }
        handleArguments(restoreState);

        bottomUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_bottom_up);
        bottomDownAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_bottom_down);

        rootView = (RelativeLayout)inflater.inflate(R.layout.photo_edit_screen, container, false);

        photoParentLayout = rootView.findViewById(R.id.photo_parent_layout);

        final Activity activity = getActivity();

        // A video thumbnail replaces the bitmap, and its aspect ratio overrides any restored ratio
        // because this runs after handleArguments.
        if(videoPath != null) {
            imageBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 2);

            if(imageBitmap != null && imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0) {
                photoAspectRatio = PhotoAspectRatio.getClosest(((float)imageBitmap.getWidth() / (float)imageBitmap.getHeight()));
            }
        } else if(videoUri != null) {
            imageBitmap = ThumbnailUtils.createVideoThumbnail(ContentHelper.getUriPath(activity, Uri.parse(videoUri)), 2);

            if(imageBitmap != null && imageBitmap.getWidth() > 0 && imageBitmap.getHeight() > 0) {
                photoAspectRatio = PhotoAspectRatio.getClosest(((float)imageBitmap.getWidth() / (float)imageBitmap.getHeight()));
            }
        }

        // The Handler is created on the UI thread, so its runnable already runs there and the
        // runOnUiThread call executes the updates straight away.
        galleryHandler = new Handler();
        galleryRunnable = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFullPhotoView();
                        updateGalleries();
                    }
                });
            }
        };

        // With no bitmap (a failed thumbnail or decode), the screen goes back to the default
        // screen and no view is returned.
        if (imageBitmap == null) {
            ScreenManager.activateScreen(getSSActivity(), AppScreen.DEFAULT);
            return null;
        }

        // The overlay adapter starts with the full bitmap; updateGalleries later swaps in the
        // current zoom crop.
        overlayAdapter = new OverlayAdapter(getActivity());
        overlayAdapter.setGameId(gameId);
        overlayAdapter.setBitmap(imageBitmap);

        gallery = rootView.findViewById(R.id.gallery);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gallery.setLayoutManager(layoutManager);

        isVideoView = videoUri != null || videoPath != null;

        gallery.setAdapter(overlayAdapter);

        photoView = rootView.findViewById(R.id.photo_view);
        fullPhotoView = rootView.findViewById(R.id.full_photo_view);
        fullPhotoView.setScaleType(ImageView.ScaleType.MATRIX);

        // Choosing an overlay passes false, so the new overlay is placed at its own default centre
        // rather than at the stored fractions.
        overlayAdapter.setOnSelectedListener(new OverlayAdapter.OnSelectedListener() {
            @Override
            public void onSelectionChanged(int selectedOverlay) {
                PhotoEditScreen.this.selectedOverlay = selectedOverlay;
                updateCurrentOverlay(false);
            }
        });

        overlayView = rootView.findViewById(R.id.overlay_view);
        overlayView.setScaleType(ImageView.ScaleType.CENTER);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Stores the finger's offset from the view's x and y in raw screen
                        // coordinates. Because ACTION_MOVE subtracts the same offset from raw
                        // coordinates, the mismatch between screen and parent coordinates cancels
                        // out.
                        overlayStartDragX = (int)(event.getRawX() - overlayView.getX());
                        overlayStartDragY = (int)(event.getRawY() - (int)overlayView.getY());
                      break;

                    case MotionEvent.ACTION_MOVE:
                        // The overlay's top-left is clamped so the whole overlay stays inside the
                        // frame. With the frame from x=50 to x=950 and an overlay 300 wide, x
                        // stays between 50 and 650.
                        int frameMinX = photoFrame.getLeft();
                        int frameMinY = photoFrame.getTop();

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)overlayView.getLayoutParams();
                        int overlayWidth = layoutParams.width;
                        int overlayHeight = layoutParams.height;

                        int frameMaxX = photoFrame.getRight() - overlayWidth;
                        int frameMaxY = photoFrame.getBottom() - overlayHeight;

                        int x = (int)event.getRawX() - overlayStartDragX;
                        int y = (int)event.getRawY() - overlayStartDragY;

                        // Keep the overlay inside the photo frame
                        if(x < frameMinX) {
                            x = frameMinX;
                        } else if(x > frameMaxX) {
                            x = frameMaxX;
                        }
                        if(y < frameMinY) {
                            y = frameMinY;
                        } else if(y > frameMaxY) {
                            y = frameMaxY;
                        }

                        overlayView.setX(x);
                        overlayView.setY(y);

                      break;
                }
                // Consuming every event is what keeps ACTION_MOVE events arriving after
                // ACTION_DOWN.
                return true;
            }
        });

        // Videos keep a fixed view with no zoom, so neither listener that mirrors the photo into
        // fullPhotoView is installed.
        if(isVideoView) {
            photoView.disableZoom();
        } else {
            photoView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMove() {
                    updateFullPhotoView();
                }
            });
            // Every touch syncs the mirrored view and restarts the one-second gallery timer.
            // Returning false lets TouchImageView still handle the gesture.
            photoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    updateFullPhotoView();
                    galleryHandler.removeCallbacks(galleryRunnable);
                    galleryHandler.postDelayed(galleryRunnable, 1000);

                    return false;
                }
            });
        }

        photoFrame = rootView.findViewById(R.id.photo_frame);
        // photoView starts with CENTER_CROP, while fullPhotoView uses MATRIX so
        // updateFullPhotoView can copy photoView's matrix into it.
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(imageBitmap != null) {
            photoView.setImageBitmap(imageBitmap);
            fullPhotoView.setImageBitmap(imageBitmap);
        }

        controlPanel = rootView.findViewById(R.id.control_panel);

        // The filter panel is inflated on its own, added to the root hidden, and shown by the
        // filter button.
        filterPanel = (LinearLayout)inflater.inflate(R.layout.filter_panel, container, false);
        filterPanel.setVisibility(View.GONE);
        rootView.addView(filterPanel);

        filtersGallery = filterPanel.findViewById(R.id.filters_gallery);

        final LinearLayoutManager filtersGalleryLayoutManager = new LinearLayoutManager(getActivity());
        filtersGalleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filtersGallery.setLayoutManager(filtersGalleryLayoutManager);

        filtersAdapter = new FiltersAdapter(getActivity());
        filtersAdapter.setBitmap(imageBitmap);

        filtersGallery.setAdapter(filtersAdapter);
        // Each filter tap re-renders the preview at once; applying or closing the panel decides
        // whether the choice is kept.
        filtersAdapter.setOnSelectedListener(new FiltersAdapter.OnSelectedListener() {
            @Override
            public void onSelectionChanged(int selectedFilter) {
                PhotoEditScreen.this.selectedFilter = selectedFilter;
                updateCurrentFilter();
            }
        });

        // Apply slides the panel down and hides it when the animation ends, keeping selectedFilter
        // as chosen.
        View.OnClickListener applyFilterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDownAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }
                });

                filterPanel.startAnimation(bottomDownAnim);
            }
        };
        filterApplyBtn = filterPanel.findViewById(R.id.filter_apply_btn);
        filterApplyTextBtn = filterPanel.findViewById(R.id.filter_apply_text_btn);

        filterApplyBtn.setOnClickListener(applyFilterListener);
        filterApplyTextBtn.setOnClickListener(applyFilterListener);

        // Both listeners set a new listener on the shared bottomDownAnim, replacing the previous
        // one. Close restores origFilter only after the slide-out ends, then re-renders the
        // preview.
        View.OnClickListener closeFilterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDownAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Ignore
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        selectedFilter = origFilter;
                        updateCurrentFilter();
                        filterPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Ignore
                    }
                });

                filterPanel.startAnimation(bottomDownAnim);
            }
        };

        filterCloseBtn = filterPanel.findViewById(R.id.filter_close_btn);
        filterCloseTextBtn = filterPanel.findViewById(R.id.filter_close_text_btn);

        filterCloseBtn.setOnClickListener(closeFilterListener);
        filterCloseTextBtn.setOnClickListener(closeFilterListener);

        aspectRatioBtn = rootView.findViewById(R.id.aspect_ratio_btn);
        // Cancels any render still running before the frame shape changes, moves to the next
        // aspect preset, resets the zoom and relays out. Passing false places the overlay at its
        // default centre.
        aspectRatioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayRenderTask != null && !overlayRenderTask.isCancelled()) {
                    overlayRenderTask.cancel(true);
                }

                photoAspectRatio = PhotoAspectRatio.getNext(photoAspectRatio);
                photoView.resetZoom();
                updateAll(false);
            }
        });

        filterBtn = rootView.findViewById(R.id.filter_btn);
        // Sizes the filter panel to the control panel's measured height at the bottom of the root,
        // syncs and scrolls the filter selection, and records origFilter before showing the panel.
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int controlPanelHeight = controlPanel.getMeasuredHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)filterPanel.getLayoutParams();
                layoutParams.height = controlPanelHeight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                filterPanel.setLayoutParams(layoutParams);

                filtersAdapter.setSelection(selectedFilter);
                filtersAdapter.refresh();
                filtersGalleryLayoutManager.scrollToPosition(selectedFilter);
                updateGalleries();

                filterPanel.startAnimation(bottomUpAnim);

                origFilter = selectedFilter;

                filterPanel.setVisibility(View.VISIBLE);
            }
        });

        overlayAdapter.setSelection(selectedOverlay);

        // Runs once, after the first layout, when the parent's measured size is known. The
        // listener removes itself first, and after 250 ms the frame is sized and updateAll(true)
        // applies any stored overlay position.
        photoFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                photoFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                photoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout();
                        updateAll(true);
                    }
                }, 250);
            }
        });

        // Videos disable both the aspect-ratio and filter buttons. Profile and background picks
        // disable the aspect ratio and hide the overlay gallery and dragging, but keep filters.
        if(isVideoView) {
            aspectRatioBtn.setEnabled(false);
            aspectRatioBtn.setAlpha(0.25f);

            filterBtn.setEnabled(false);
            filterBtn.setAlpha(0.25f);
        } else {
            if(profilePic || backgroundPic) {
                aspectRatioBtn.setEnabled(false);
                aspectRatioBtn.setAlpha(0.25f);

                gallery.setVisibility(View.GONE);
                overlayView.setEnabled(false);
            } else {
                aspectRatioBtn.setEnabled(true);
                aspectRatioBtn.setAlpha(1.0f);
            }

            filterBtn.setEnabled(true);
            filterBtn.setAlpha(1.0f);
        }

        return rootView;
    }

    /**
     * Copies photoView's image matrix into fullPhotoView, shifted by the offset between the two
     * views, so fullPhotoView draws the image at the same screen position. If photoView sits at
     * x=60 and fullPhotoView at x=0, the matrix is shifted by +60.
     */
    protected void updateFullPhotoView() {
        float translateX = photoView.getX() - fullPhotoView.getX();
        float translateY = photoView.getY() - fullPhotoView.getY();

        Matrix matrix = new Matrix(photoView.getImageMatrix());
        matrix.postTranslate(translateX, translateY);

        fullPhotoView.setImageMatrix(matrix);
        fullPhotoView.invalidate();
    }

    /**
     * Clears the old overlay and resizes the frame, then waits for the next layout pass before
     * re-rendering. The wait matters because updateCurrentOverlay reads the frame's new width and
     * height.
     */
    protected void updateAll(final boolean applyPercXY) {
        overlayView.setImageBitmap(null);
        refreshLayout();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                layoutManager.scrollToPosition(selectedOverlay);
                updateCurrentOverlay(applyPercXY);
                updateGalleries();
                updateFullPhotoView();
            }
        });
    }

    /**
     * Every call bumps the generation under the lock, so any render still running sees the
     * mismatch and stops.
     */
    protected void updateCurrentOverlay(final boolean applyPercXY) {
        synchronized(overlayPresentationLock) {
            overlayPresentation++;
        }

        // Overlay index zero means no overlay is shown
        if(selectedOverlay == 0) {
            // photoView's state is saved before and restored after the overlay view changes, so
            // its zoom and pan are put back.
            Parcelable photoState = photoView.onSaveInstanceState();
            overlayView.setImageBitmap(null);
            photoView.onRestoreInstanceState(photoState);
        } else {
            final Activity activity = getActivity();
            if (activity != null) {
                final int photoWidth = photoFrame.getWidth();
                final int photoHeight = photoFrame.getHeight();

                // Nothing is rendered while the frame is unmeasured; the layout listeners call
                // this again once the frame has a size.
                if (photoWidth >= 1) {
                    overlayRenderTask = new AsyncTask<Integer, Void, Void>() {
                        @Override
                        protected Void doInBackground(Integer...overlayPresentationVals) {
                            int currentOverlayPresentation = overlayPresentationVals[0];

                            // The overlay canvas matches the frame's on-screen size in pixels. The
                            // generation check is repeated after each costly step, so stale work
                            // stops as early as possible.
                            final Bitmap overlayBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Config.ARGB_8888);
                            synchronized(overlayPresentationLock) {
                                if(isCancelled() || overlayPresentation != currentOverlayPresentation) {
                                    return null;
                                }
                            }

                            final int overlayId = OverlayInfos.getInstance(activity).getIdForIndex(selectedOverlay);

                            // Note: we always clip the width and height to fit the overlay frame, instead of showing
                            //       the overlay with blank space around it!
                            final Bitmap thumbnailOverlay = OverlayRenderer.renderClippedOverlay(activity, overlayId, gameId, overlayBitmap, 0.5f, 0.5f);
                            synchronized(overlayPresentationLock) {
                                if(isCancelled() || overlayPresentation != currentOverlayPresentation) {
                                    return null;
                                }
                            }

                            // The default position comes from this overlay's map of aspect infos,
                            // keyed by the preset closest to the frame's own width-to-height
                            // ratio.
                            Map aspectRatioMap = (Map) OverlayInfos.getInstance(activity).getOverlayInfos().get(overlayId);
                            PhotoAspectRatio originalAspectRatio = PhotoAspectRatio.getClosest(((float)photoWidth / (float)photoHeight));
                            final AspectInfo aspectInfo = (AspectInfo) aspectRatioMap.get(originalAspectRatio);
                            synchronized(overlayPresentationLock) {
                                if(isCancelled() || overlayPresentation != currentOverlayPresentation) {
                                    return null;
                                }
                            }

                            // A null render leaves the overlay view untouched.
                            if (thumbnailOverlay != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The overlay view is sized first. Positioning waits for
                                        // the following layout pass so the new size is in place,
                                        // and the generation is checked again on each UI step.
                                        Parcelable photoState = photoView.onSaveInstanceState();
                                        // Size the overlay view to the rendered overlay
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                                        layoutParams.width = thumbnailOverlay.getWidth();
                                        layoutParams.height = thumbnailOverlay.getHeight();
                                        overlayView.setLayoutParams(layoutParams);
                                        photoView.onRestoreInstanceState(photoState);

                                        synchronized(overlayPresentationLock) {
                                            if(isCancelled() || overlayPresentation != currentOverlayPresentation) {
                                                return;
                                            }
                                        }

                                        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                synchronized(overlayPresentationLock) {
                                                    if(isCancelled() || overlayPresentation != currentOverlayPresentation) {
                                                        return;
                                                    }
                                                }

                                                overlayView.setImageBitmap(thumbnailOverlay);

                                                float xPerc;
                                                float yPerc;
                                                // Stored fractions are used only when the caller
                                                // asked for them and both are set; otherwise the
                                                // overlay's AspectInfo default centre is used.
                                                if(applyPercXY && overlayPercX != UNSET && overlayPercY != UNSET) {
                                                    xPerc = overlayPercX;
                                                    yPerc = overlayPercY;
                                                } else {
                                                    xPerc = aspectInfo.overlayCenterPercentX;
                                                    yPerc = aspectInfo.overlayCenterPercentY;
                                                }

                                                // Turns the centre fraction into a top-left
                                                // coordinate. With the frame at x=45 and 900 wide, a
                                                // fraction of 0.5 and an overlay 300 wide:
                                                // 45+450-150=345. The half width uses integer
                                                // division.
                                                float overlayX = photoFrame.getX() + (photoWidth * xPerc) - (thumbnailOverlay.getWidth() / 2);
                                                overlayView.setX(overlayX);

                                                float overlayY = photoFrame.getY() + (photoHeight * yPerc) - (thumbnailOverlay.getHeight() / 2);
                                                overlayView.setY(overlayY);
                                            }
                                        });
                                    }
                                });
                            }

                            return null;
                        }
                    };
                    overlayRenderTask.execute(overlayPresentation);
                }
            }
        }
    }

    /**
     * The filter is applied only to a preview 320 dp high that keeps the bitmap's ratio, for
     * example 2048x1536 at 960 px gives 1280x960. imageBitmap itself stays unfiltered, and
     * storePhoto receives only the filter index, which must be a valid Filter ordinal.
     */
    protected void updateCurrentFilter() {
        final FragmentActivity activity = getActivity();

        if(activity != null && imageBitmap != null) {
            float width = imageBitmap.getWidth();
            float height = imageBitmap.getHeight();

            int targetHeight = (int) UIManager.dipToPixels(activity, 320);
            float targetWidth = targetHeight * (width / height);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)targetWidth, targetHeight, true).copy(Bitmap.Config.ARGB_8888, true);
            Bitmap filteredBitmap = FiltersAdapter.filterBitmap(activity, scaledBitmap, FiltersAdapter.Filter.values()[selectedFilter]);
            if(filteredBitmap != null && !filteredBitmap.isRecycled()) {
                photoView.setImageBitmap(filteredBitmap);
                fullPhotoView.setImageBitmap(filteredBitmap);
                updateFullPhotoView();
            } else {
                photoView.setImageBitmap(null);
                fullPhotoView.setImageBitmap(null);
            }
        }
    }

    /**
     * Each call cancels the pending run and schedules it 300 ms later, so rapid calls lead to a
     * single thumbnail rebuild.
     */
    protected void updateGalleries() {
        if(adapterDelayHandler == null) {
            adapterDelayHandler = new Handler();
            adapterDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    if(imageBitmap != null) {
                        int width = imageBitmap.getWidth();
                        int height = imageBitmap.getHeight();

                        RectF zoomedRectF = photoView.getZoomedRect();

                        // Only apply filters to newly zoomed regions
                        if (!zoomedRectF.equals(prevZoomedRectF)) {
                            Rect zoomedRect = new Rect(
                                    (int)(zoomedRectF.left * width),
                                    (int)(zoomedRectF.top * height),
                                    (int)(zoomedRectF.right * width),
                                    (int)(zoomedRectF.bottom * height)
                            );

                            // Empty crops are skipped, and prevZoomedRectF is not updated in that
                            // case, so the same region is tried again on the next call. Both
                            // adapters get the same crop.
                            if(zoomedRect.width() >= 1 && zoomedRect.height() >= 1) {
                                Bitmap croppedBitmap = Bitmap.createBitmap(imageBitmap, zoomedRect.left, zoomedRect.top, zoomedRect.width(), zoomedRect.height());

                                filtersAdapter.setBitmap(croppedBitmap);
                                filtersAdapter.refresh();

                                overlayAdapter.setBitmap(croppedBitmap);
                                overlayAdapter.refresh();

                                prevZoomedRectF = zoomedRectF;
                            }
                        }
                    }
                }
            };
        }

        adapterDelayHandler.removeCallbacks(adapterDelayRunnable);
        adapterDelayHandler.postDelayed(adapterDelayRunnable, 300);
    }

    /**
     * Fits a frame of the chosen aspect ratio inside 90 percent of the parent's measured size. For
     * a 1000x1200 parent the maximum is 900x1080. A ratio of 1.0 gives 900x900; a ratio of 0.5
     * gives 540x1080, because 900/1080 ≈ 0.83 is larger than 0.5.
     */
    protected void refreshLayout() {
        if(imageBitmap != null) {
            int parentWidth = photoParentLayout.getMeasuredWidth();
            int parentHeight = photoParentLayout.getMeasuredHeight();

            float maxWidth = parentWidth * 0.9f;
            float maxHeight = parentHeight * 0.9f;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoFrame.getLayoutParams();
            float aspectRatio = PhotoAspectRatio.getRatio(photoAspectRatio);
            if(maxWidth / maxHeight > aspectRatio) {
                params.width = (int)(maxHeight * aspectRatio);
                params.height = (int)maxHeight;
            } else {
                params.width = (int)maxWidth;
                params.height = (int)(maxWidth / aspectRatio);
            }

            // photoFrame and photoView receive the same LayoutParams instance, so they always get
            // the same size and rules.
            photoFrame.setLayoutParams(params);
            photoView.setLayoutParams(params);

            updateFullPhotoView();
        }
    }
}
