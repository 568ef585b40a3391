/*
 * Shows a live camera preview that takes photos and records videos into the shared
 * Pictures/VelneMex folder, and hands media picked from the gallery on to the photo-edit or
 * video-trim screens. Arguments decide the game id, the follow-up screen, the starting camera side
 * and whether a video tab exists. onCreateView builds the views and click handlers; onResume
 * checks runtime permissions and then finishResume opens the camera and registers the
 * accelerometer and camera listeners. Photos go from onPictureTaken through savePhoto into a JPEG
 * file and the media store, and videos go from recordVideo to finishVideoRecording; both paths
 * refresh the gallery-button thumbnail. recordingVideo, selectedTab, orient and settingsHide are
 * shared by the click handlers, timers and sensor callback, and handleLayout reapplies the control
 * layout and icon rotation whenever orientation or configuration changes.
 */
package com.velnemex.velnemex.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.util.ContentHelper;
import com.velnemex.velnemex.widgets.SlideMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Bundles passed to ScreenManager.activateScreen reuse the keys handleArguments reads (gameId,
 * next, profile_pic, background_pic), so these values follow the user from this screen to the
 * gallery, edit and trim screens.
 */
public class CameraScreen extends SSFragment {

    private final String TAG = "CameraScreen";
    /**
     * Total length in milliseconds of the capture-button pulse; each half (grow, then shrink back)
     * gets 140 / 2 = 70 ms.
     */
    private static final int CAPTURE_ANIMATION_TIME = 140;
    /**
     * The button scales around its centre from this factor up to CAPTURE_END_SCALE and back, so it
     * briefly grows to 1.5 times its size.
     */
    private static final float CAPTURE_START_SCALE = 1.0f;
    private static final float CAPTURE_END_SCALE = 1.5f;
    /**
     * Request code passed to requestPermissions in onResume and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_CAMERA = 101;
    /**
     * Request code matched in onActivityResult to take the photo branch; SELECT_VIDEO below
     * selects the video branch and is also used by the retry picker in videoFailureAlert.
     */
    public static final int SELECT_PHOTO = 4004;
    private static final int SELECT_VIDEO = 4444;
    /**
     * Milliseconds the settings bar stays open after the last settings interaction before the
     * runnable posted by hideSettingsOnDelay closes it.
     */
    private static final int SETTINGS_BAR_TIMEOUT = 5000;
    /**
     * Index of the photo tab in the slide menu; the video tab, when present, is index 1.
     */
    private static final int TAB_PHOTO = 0;

    /**
     * When either profilePic or backgroundPic is true, no VIDEO tab is added, so only photos can
     * be taken; both flags are forwarded to PhotoEditScreen and MediaSelectionScreen.
     */
    private boolean profilePic;
    private boolean backgroundPic;
    /**
     * Read from the "next" argument and forwarded unchanged to every screen this one opens.
     */
    private AppScreen nextScreen;

    // root view
    private RelativeLayout rootView;
    // controls bar
    private LinearLayout controls;
    private LinearLayout controlsParent;
    private SlideMenu tabs;
    private LinearLayout settings;
    private RelativeLayout videoTimerArea;
    private ImageView videoLed;
    private TextView videoTimer;
    private ProgressBar zoomIndicator;
    private CameraView cameraView;
    private ImageButton captureButton;
    private Button settingsButton;
    private ImageButton galleryButton;
    private ImageButton cameraSideButton;
    private ImageButton cameraFlashButton;
    private ImageButton cameraGridButton;
    /**
     * Defaults to -1 when the "gameId" argument is absent; forwarded to every screen opened from
     * here.
     */
    private int gameId;

    // accelerometer orientation listener
    private SensorEventListener sensorListener;

    /**
     * Index of the active tab, kept so finishResume can reselect it after the fragment comes back.
     */
    private int selectedTab = TAB_PHOTO;
    /**
     * Self-reposting runnable that blinks the LED and updates the timer while recording;
     * finishVideoRecording cancels it and sets it to null.
     */
    private Runnable videoLedRunnable;
    /**
     * Wall-clock milliseconds at recording start; the timer text shows the difference from this
     * value.
     */
    private long startTime;

    /**
     * Device orientation derived from the accelerometer in finishResume; it stays UNKNOWN until
     * the first reading that is not flat, and UNKNOWN leaves the icons at rotation 0 in
     * handleLayout.
     */
    private enum ORIENT {
        UNKNOWN,
        PORTRAIT,
        PORTRAIT_FLIPPED,
        LANDSCAPE,
        LANDSCAPE_FLIPPED
    }
    private FlashState flashState = FlashState.AUTO;
    /**
     * Mirrors the grid last set on cameraView; the grid button flips it and sets Grid.OFF or
     * Grid.DRAW_3X3 to match.
     */
    private GridState gridState = GridState.OFF;
    private ORIENT orient = ORIENT.UNKNOWN;
    /**
     * True from the capture tap that starts recording until finishVideoRecording; while it is true
     * the settings button stays hidden and the capture button is tinted red.
     */
    private boolean recordingVideo = false;
    /**
     * Path of the most recently started video; finishVideoRecording registers this file, and while
     * it is null no media-store entry is made.
     */
    private String videoPath;
    /**
     * The pending hide runnable, kept so a later settings interaction can cancel it and restart
     * the timeout.
     */
    private Runnable settingsHide;
    private boolean skipResume = false;

    /**
     * Starts as BACK, is replaced by the "camera_facing" argument when present, and is toggled by
     * the side button.
     */
    private Facing cameraFacing = Facing.BACK;

    /**
     * The arguments are read as soon as they are set, so the fields already hold the caller's
     * values before onCreateView runs.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    /**
     * A null Bundle leaves every field unchanged. A non-null one resets all five fields: gameId
     * falls back to -1, the flags to false, and a missing "camera_facing" to BACK.
     */
    private void handleArguments(Bundle args) {
        if (args != null) {
            gameId = args.getInt("gameId", -1);
            profilePic = args.getBoolean("profile_pic", false);
            backgroundPic = args.getBoolean("background_pic", false);
            nextScreen = args.getParcelable("next");
            cameraFacing = (Facing)args.getSerializable("camera_facing");
            if (cameraFacing == null) {
                cameraFacing = Facing.BACK;
            }
        }
    }

    /**
     * Makes the camera full screen: clears the options menu, hides the action bar and disables the
     * navigation drawer. It does nothing if no activity is attached.
     */
    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            activity.hideActionBar();
            activity.setDrawerEnabled(false);
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PHOTO) {
            if (data != null) {
                final Uri uri = data.getData();
                SSActivity activity = getSSActivity();
                if (activity != null) {
                    // attempt to decode bitmap locally
                    try {
                        // Any failure here, including a null stream or an image BitmapFactory
                        // cannot decode, jumps to the catch block and the file-path fallback.
                        InputStream is = activity.getContentResolver().openInputStream(uri);
                        if (is == null) {
                            throw new Exception("Photo input stream is null");
                        }
                        Bitmap photoBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        if (photoBitmap == null) {
                            throw new Exception("Unable to decode null photo bitmap");
                        }
                        // An immutable decode is copied into a mutable ARGB_8888 bitmap and the
                        // original is recycled, so only the mutable copy is passed on.
                        if (!photoBitmap.isMutable()) {
                            Bitmap newBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            photoBitmap.recycle();
                            photoBitmap = newBitmap;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("gameId", gameId);
                        // The decoded bitmap itself travels to PhotoEditScreen inside the Bundle
                        // as a Parcelable.
                        bundle.putParcelable("photoBitmap", photoBitmap);
                        bundle.putParcelable("next", nextScreen);
                        bundle.putBoolean("profile_pic", profilePic);
                        bundle.putBoolean("background_pic", backgroundPic);
                        ScreenManager.activateScreen(getSSActivity(), new PhotoEditScreen(), bundle);
                        // Returning here keeps the catch-block fallback from also opening a second
                        // edit screen.
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to decode bitmap locally", e);
                        // attempt to find photo uri on filesystem
                        final String filePath = ContentHelper.getUriPath(getActivity(), uri);
                        if (filePath != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("gameId", gameId);
                            bundle.putString("photoPath", filePath);
                            bundle.putParcelable("next", nextScreen);
                            bundle.putBoolean("profile_pic", profilePic);
                            bundle.putBoolean("background_pic", backgroundPic);
                            ScreenManager.activateScreen(getSSActivity(), new PhotoEditScreen(), bundle);
                        }
                    }
                }
            }
        } else if (requestCode == SELECT_VIDEO) {
            if (data != null) {
                SSActivity activity = getSSActivity();
                if (activity != null) {
                    Uri videoUri = data.getData();
                    // MediaPlayer.create returns null when the uri cannot be opened as playable
                    // media, which is reported as a read error.
                    MediaPlayer mp = MediaPlayer.create(activity, videoUri);
                    if (mp == null) {
                        videoFailureAlert("Video Read Error", "An error occurred while reading this video.");
                    } else {
                        // Only the duration is needed, so the player is released at once.
                        int duration = mp.getDuration();
                        mp.release();
                        // toSeconds truncates, so 3999 ms becomes 3 s and is rejected as too
                        // short, while 4000 ms becomes 4 s and is accepted.
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
                        if (seconds < 4) {
                            videoFailureAlert("Video Too Short", "Video must be at least 4 seconds long.");
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("gameId", gameId);
                            // The video goes to the trim screen as a uri string rather than as a
                            // path or decoded data.
                            bundle.putString("videoUri", videoUri.toString());
                            bundle.putParcelable("next", nextScreen);
                            ScreenManager.activateScreen(activity, new VideoTrimScreen(), bundle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows an alert whose OK button dismisses it and opens the video picker again with
     * SELECT_VIDEO, so the new choice returns to the video branch of onActivityResult and is
     * checked again. Cancelling the dialog with back closes it without a picker.
     */
    private void videoFailureAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // initiate video picking intent
                        Uri uri = Uri.parse(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getPath() + File.separator + "VelneMex");
                        Intent video = new Intent(Intent.ACTION_GET_CONTENT);
                        video.setDataAndType(uri, "video/*");
                        startActivityForResult(video, SELECT_VIDEO);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fades the button out, swaps in the new drawable when the fade-out ends, then fades it back
     * in. The drawable is loaded before the animation starts; if the fragment has lost its
     * activity by the time the fade-out ends, the swap and fade-in are skipped.
     */
    private void swapIconWithFade(final ImageButton button, int resId) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.button_fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.button_fade_in);
        final Drawable newImage = activity.getResources().getDrawable(resId);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    button.setImageDrawable(newImage);
                    button.startAnimation(fadeIn);
                }
            }
        });
        button.startAnimation(fadeOut);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        SSActivity activity = getSSActivity();

        handleArguments(bundle);

        rootView = (RelativeLayout) inflater.inflate(R.layout.camera_screen, container, false);

        // initialize locals
        controls = rootView.findViewById(R.id.controls);
        controlsParent = rootView.findViewById(R.id.controls_parent);
        settings = rootView.findViewById(R.id.settings);
        videoTimerArea = rootView.findViewById(R.id.video_timer_area);
        videoLed = rootView.findViewById(R.id.video_led);
        videoTimer = rootView.findViewById(R.id.video_timer);
        zoomIndicator = rootView.findViewById(R.id.zoom_indicator);
        // A maximum of 100 matches onZoomChanged, which maps zoom values from 0 to 1 onto 0 to
        // 100.
        zoomIndicator.setMax(100);

        cameraView = rootView.findViewById(R.id.camera_view);
        // Starts in picture mode; the tab listener switches between PICTURE and VIDEO.
        cameraView.setMode(Mode.PICTURE);
        // Keeps sizes whose sides are both at most 1920, then inserts the first 1920x1080 or
        // 1080x1920 size at index 0. For example, from 4000x3000, 1920x1080 and 1280x720 the
        // filter drops 4000x3000, and the full-HD entry is placed ahead of the rest. Without a
        // full-HD size the filtered list is returned as it is, and it is empty when every size
        // exceeds 1920.
        cameraView.setPictureSize(new SizeSelector() {
            @NonNull
            @Override
            public List<Size> select(@NonNull List<Size> source) {
                List<Size> of_valid = new ArrayList<>();
                for (Size sz : source) {
                    if (sz.getHeight() <= 1920 && sz.getWidth() <= 1920) {
                        of_valid.add(sz);
                    }
                }
                // put a full HD size at the top of the list
                for (Size sz : source) {
                    if (sz.getHeight() == 1920 && sz.getWidth() == 1080) {
                        of_valid.add(0, sz);
                        return of_valid;
                    } else if (sz.getHeight() == 1080 && sz.getWidth() == 1920) {
                        of_valid.add(0, sz);
                        return of_valid;
                    }
                }
                return of_valid;
            }
        });

        // Clickable bars consume touches themselves instead of letting them reach the views
        // behind.
        controlsParent.setClickable(true);
        settings.setClickable(true);
        // The tab menu is created in code and added to controlsParent before controls is moved
        // behind it in handleLayout.
        tabs = new SlideMenu(activity);
        controlsParent.addView(tabs);

        // Each tab is described by a map with title, bgColor and widthPercW entries; both tabs use
        // a width fraction of 0.5.
        ArrayList tabsMap = new ArrayList<>();
        tabsMap.add(new HashMap() { {
            put("title", "PHOTO");
            put("bgColor", activity.getResources().getColor(android.R.color.transparent));
            put("widthPercW", 0.5f);
        } });
        // The VIDEO tab is left out for profile and background pictures, so in those modes the
        // menu has only index 0.
        if (!profilePic && !backgroundPic) {
            tabsMap.add(new HashMap() {{
                put("title", "VIDEO");
                put("bgColor", 0);
                put("widthPercW", 0.5f);
            }});
        }
        tabs.setMenuTitles(tabsMap);
        tabs.setHighlightColor(Color.WHITE);
        tabs.setSliderColor(Color.WHITE);
        tabs.setSelectedButton(TAB_PHOTO);
        // A tab change during recording first stops and registers the video. It then shows the
        // settings button, closes the settings bar and switches the camera mode, the flash button
        // and the timer area.
        tabs.setOnMenuItemSelectedListener(new SlideMenu.OnSlideMenuListener() {
            @Override
            public void OnMenuItemSelected(int selectedItem) {
                if (recordingVideo) {
                    finishVideoRecording();
                }
                selectedTab = selectedItem;
                if (!recordingVideo) {
                    settingsButton.setVisibility(View.VISIBLE);
                }
                settings.setVisibility(View.GONE);
                if (selectedTab == TAB_PHOTO) {
                    cameraFlashButton.setVisibility(View.VISIBLE);
                    videoTimerArea.setVisibility(View.GONE);
                    cameraView.setMode(Mode.PICTURE);
                } else {
                    cameraFlashButton.setVisibility(View.GONE);
                    cameraView.setMode(Mode.VIDEO);
                    // The same size filter as for pictures is applied to video sizes each time the
                    // video tab is selected.
                    cameraView.setVideoSize(new SizeSelector() {
                        @NonNull
                        @Override
                        public List<Size> select(@NonNull List<Size> source) {
                            List<Size> of_valid = new ArrayList<>();
                            for (Size sz : source) {
                                if (sz.getHeight() <= 1920 && sz.getWidth() <= 1920) {
                                    of_valid.add(sz);
                                }
                            }
                            // put a full HD size at the top of the list
                            for (Size sz : source) {
                                if (sz.getHeight() == 1920 && sz.getWidth() == 1080) {
                                    of_valid.add(0, sz);
                                    return of_valid;
                                } else if (sz.getHeight() == 1080 && sz.getWidth() == 1920) {
                                    of_valid.add(0, sz);
                                    return of_valid;
                                }
                            }
                            return of_valid;
                        }
                    });
                    videoTimerArea.setVisibility(View.VISIBLE);
                }

                tabs.setSelectedButton(selectedItem);
                // activity is the one captured in onCreateView; without it the capture icon cannot
                // be reloaded.
                if (activity == null) {
                    return;
                }
                // Index 1 is the video tab, so it gets the videocam icon; every other index gets
                // the shutter icon.
                int drawableId = (selectedItem == 1) ? R.drawable.ic_videocam : R.drawable.camera_shoot;
                captureButton.setImageDrawable(activity.getResources().getDrawable(drawableId));
            }
        });


        settingsButton = rootView.findViewById(R.id.settings_button);
        // Opening the settings bar hides its button and starts the timeout that closes the bar
        // again.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsButton.setVisibility(View.GONE);
                settings.setVisibility(View.VISIBLE);
                hideSettingsOnDelay();
            }
        });

        cameraSideButton = rootView.findViewById(R.id.camera_side_button);
        // Flips the camera between FRONT and BACK. The icon shows the side the next tap would
        // switch to: after switching to FRONT the rear icon appears, and after switching to BACK
        // the front icon appears. Each tap also restarts the settings timeout.
        cameraSideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSettingsOnDelay();
                int resId = R.drawable.ic_camera_front;
                switch (cameraFacing) {
                    case FRONT:
                        cameraFacing = Facing.BACK;
                        break;
                    case BACK:
                        cameraFacing = Facing.FRONT;
                        resId = R.drawable.ic_camera_rear;
                        break;
                }
                cameraView.setFacing(cameraFacing);
                swapIconWithFade(cameraSideButton, resId);
            }
        });

        cameraFlashButton = rootView.findViewById(R.id.camera_flash_button);
        // Cycles the camera flash AUTO, ON, OFF and back to AUTO, reading the current mode from
        // cameraView, and fades in the icon of the new mode.
        cameraFlashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSettingsOnDelay();
                int resId = R.drawable.ic_flash_on;
                switch (cameraView.getFlash()) {
                    case AUTO:
                        cameraView.set(Flash.ON);
                        break;
                    case ON:
                        cameraView.set(Flash.OFF);
                        resId = R.drawable.ic_flash_off;
                        break;
                    case OFF:
                        cameraView.set(Flash.AUTO);
                        resId = R.drawable.ic_flash_auto;
                        break;
                }
                swapIconWithFade(cameraFlashButton, resId);
            }
        });

        cameraGridButton = rootView.findViewById(R.id.camera_grid_button);
        // Toggles between no grid and a 3x3 grid, keeping gridState in step with the camera view.
        cameraGridButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSettingsOnDelay();
                int resId = R.drawable.ic_grid_off;
                switch (gridState) {
                    case ON:
                        gridState = GridState.OFF;
                        cameraView.set(Grid.OFF);
                        break;
                    case OFF:
                        gridState = GridState.ON;
                        cameraView.set(Grid.DRAW_3X3);
                        resId = R.drawable.ic_grid_on;
                        break;
                }
                swapIconWithFade(cameraGridButton, resId);
            }
        });

        galleryButton = rootView.findViewById(R.id.gallery_button);
        // Opens the media selection screen with the same game id, next screen and picture flags.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("gameId", gameId);
                bundle.putParcelable("next", nextScreen);
                bundle.putBoolean("profile_pic", profilePic);
                bundle.putBoolean("background_pic", backgroundPic);
                ScreenManager.activateScreen(activity, new MediaSelectionScreen(), bundle);
            }
        });

        captureButton = rootView.findViewById(R.id.capture_button);

        // Restores the capture button 1500 ms after each tap; this delay is the only thing that
        // turns the button back on.
        final Runnable enableHandler = new Runnable() {
            @Override
            public void run() {
                captureButton.setVisibility(View.VISIBLE);
                captureButton.setEnabled(true);
            }
        };

        captureButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MediaSelectionScreen.setPhotoPath(activity, null);
                // Hiding and disabling the button for 1500 ms blocks repeated taps; it also
                // applies after a recording starts, so a video cannot be stopped from this button
                // within 1.5 s of starting.
                captureButton.setEnabled(false);
                captureButton.setVisibility(View.INVISIBLE);
                captureButton.postDelayed(enableHandler, 1500);
                if (selectedTab == TAB_PHOTO) {
                    // photo capture
                    takePhoto();
                } else {
                    // In the video tab each tap toggles recording: the first starts it with a stop
                    // icon, and the next stops it and restores the videocam icon and settings
                    // button.
                    if (!recordingVideo) {
                        // start video recording
                        settingsButton.setVisibility(View.GONE);
                        settings.setVisibility(View.GONE);
                        recordingVideo = true;
                        captureButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_stop));
                        recordVideo();
                    } else {
                        // stop video recording
                        finishVideoRecording();
                        recordingVideo = false;
                        captureButton.clearColorFilter();
                        captureButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam));
                        settingsButton.setVisibility(View.VISIBLE);
                    }
                }
                // Clearing any running animation and resetting the scale makes a fast second tap
                // restart the pulse from its normal size.
                captureButton.clearAnimation();
                captureButton.setScaleX(1);
                captureButton.setScaleY(1);
                // First half of the pulse: grow from 1.0 to 1.5 around the centre in 70 ms, tinted
                // blue from the start. When it ends, a second 70 ms animation shrinks the button
                // back, clears the tint and, if a recording is running, tints the drawable red.
                ScaleAnimation scale = new ScaleAnimation(CAPTURE_START_SCALE, CAPTURE_END_SCALE,
                        CAPTURE_START_SCALE, CAPTURE_END_SCALE,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(CAPTURE_ANIMATION_TIME / 2);
                Animation.AnimationListener startAnimation = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        captureButton.setColorFilter(activity.getResources().getColor(R.color.button_sel_blue));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ScaleAnimation scale = new ScaleAnimation(CAPTURE_END_SCALE, CAPTURE_START_SCALE,
                                CAPTURE_END_SCALE, CAPTURE_START_SCALE,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(CAPTURE_ANIMATION_TIME / 2);

                        scale.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                captureButton.clearColorFilter();
                                if (recordingVideo) {
                                    captureButton.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                                }
                            }
                        });

                        captureButton.startAnimation(scale);
                    }
                };

                scale.setAnimationListener(startAnimation);

                captureButton.startAnimation(scale);
            }
        });

        // once laid out, set the camera side icon and show the gallery thumbnail of the last taken media
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so the icon setup and thumbnail load run
                        // once, after the gallery button has a measured size that the thumbnail
                        // scaling uses.
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (cameraFacing == Facing.FRONT) {
                            cameraSideButton.setImageDrawable(
                                    ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_camera_rear, null));
                        } else {
                            cameraSideButton.setImageDrawable(
                                    ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_camera_front, null));
                        }
                        showGalleryThumbnail();
                    }
                });

        return rootView;
    }

    /**
     * Shows the newest .jpg, .jpeg or .mp4 file in the photo folder as the gallery-button image.
     * Listing, decoding and rotation run on an AsyncTask background thread; only the scaling to
     * the button's size and setImageBitmap run on the UI thread. If there is no folder, no
     * matching file, or an undecodable file, the button stays empty.
     */
    private void showGalleryThumbnail() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The old image is cleared first, so a failed lookup leaves no stale thumbnail behind.
            galleryButton.setImageResource(0);
            AsyncTask<Void, Void, Void> hideSettings = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    final File photoFolder = MediaSelectionScreen.getPhotoPath(activity);
                    if (photoFolder != null && photoFolder.isDirectory()) {
                        // Names are compared in lower case, so ".JPG" matches; folder.* cover
                        // images and any name containing "albumart" are excluded.
                        File[] files = photoFolder.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                String filename = s.toLowerCase();
                                if (filename.equals("folder.jpg") ||
                                        filename.equals("folder.jpeg") ||
                                        filename.equals("folder.png") ||
                                        filename.contains("albumart")) {
                                    return false;
                                }
                                return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".mp4");
                            }
                        });

                        if (files != null && files.length > 0) {
                            // Sorted by lastModified in ascending order, so the last element is
                            // the most recently written file.
                            Arrays.sort(files, new Comparator<File>() {
                                public int compare(File f1, File f2) {
                                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                                }
                            });
                            String lastPhoto = files[files.length - 1].getAbsolutePath();
                            if (!lastPhoto.toLowerCase().endsWith(".mp4")) {
                                Bitmap bmp = BitmapFactory.decodeFile(lastPhoto);

                                if (bmp == null) {
                                    return null;
                                }

                                // The decoded image is copied to a mutable ARGB_8888 bitmap before
                                // any rotation.
                                if (!bmp.isMutable()) {
                                    bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
                                }

                                // The rotation comes from the EXIF orientation tag through
                                // PhotoEditScreen.getDegree; an IOException leaves it at 0, and
                                // the bitmap is used unrotated.
                                float rotation = 0;
                                try {
                                    ExifInterface exif = new ExifInterface(lastPhoto);
                                    rotation = PhotoEditScreen.getDegree(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                                } catch (IOException ignored) {}

                                final Bitmap finalBmp;
                                if (rotation == 0) {
                                    finalBmp = bmp;
                                } else {
                                    finalBmp = PhotoEditScreen.createRotatedBitmap(bmp, rotation);
                                }

                                // The scaling runs on the UI thread because it reads the button's
                                // current width and height there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap scaled = scaleBitmap(finalBmp, galleryButton.getWidth(), galleryButton.getHeight());
                                        galleryButton.setImageBitmap(scaled);
                                    }
                                });
                            } else {
                                // A MINI_KIND frame from the video; if none can be made, the
                                // button stays empty.
                                final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(lastPhoto,
                                        MediaStore.Images.Thumbnails.MINI_KIND);
                                if (thumb == null) {
                                    return null;
                                }
                                final Bitmap videoOverlay = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_videocam);
                                Canvas canvas = new Canvas(thumb);

                                // The videocam icon is drawn in the bottom-left corner, 2 dp from
                                // the edges. For example, with a 384-pixel-tall thumbnail, a
                                // 48-pixel icon and a 4-pixel pad, top = 384 − 48 − 4 = 332.
                                int pad = (int) UIManager.dipToPixels(activity, 2);
                                int start = pad;
                                int top = thumb.getHeight() - videoOverlay.getHeight() - pad;
                                canvas.drawBitmap(videoOverlay, start, top, null);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap scaled = scaleBitmap(thumb, galleryButton.getWidth(), galleryButton.getHeight());
                                        galleryButton.setImageBitmap(scaled);
                                    }
                                });
                            }
                        }
                    }
                    return null;
                }
            };
            hideSettings.execute();
        }
    }

    /**
     * Restarts the settings-bar timeout: any pending hide is cancelled and a new one is posted, so
     * the bar closes 5000 ms after the most recent interaction. When it fires it closes the bar
     * and shows the settings button again unless a video is recording.
     */
    private void hideSettingsOnDelay() {
        if (settingsHide != null) {
            settings.removeCallbacks(settingsHide);
            settingsHide = null;
        }
        settingsHide = new Runnable() {
            @Override
            public void run() {
                settings.setVisibility(View.GONE);
                if (!recordingVideo) {
                    settingsButton.setVisibility(View.VISIBLE);
                }
            }
        };
        settings.postDelayed(settingsHide, SETTINGS_BAR_TIMEOUT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleLayout();
    }

    /**
     * Builds a File named "JPEG_" plus a second-resolution timestamp plus "_.jpg" inside
     * Pictures/VelneMex, creating the folder if it is missing. It does not create the file itself,
     * and two captures in the same second produce the same name.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_" + ".jpg";
        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "VelneMex");
        if (!path.exists()) {
            path.mkdirs();
        }
        return new File(path + File.separator + imageFileName);
    }

    /**
     * Scales the bitmap to fit inside the requested box while keeping its aspect ratio
     * (ScaleToFit.CENTER). For example, 4000x3000 into 200x200 uses a scale of 0.05 and gives
     * about 200x150. A null bitmap, or any size below 1 such as a button not yet laid out, returns
     * the input unchanged.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {

        if (bitmap == null || bitmap.getWidth() < 1 || bitmap.getHeight() < 1
                || wantedHeight < 1 || wantedWidth < 1) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, wantedWidth,
                wantedHeight), Matrix.ScaleToFit.CENTER);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return scaledBitmap;
    }

    /**
     * The thumbnail is updated first; then the full bitmap is written as a JPEG at quality 80 to
     * Pictures/VelneMex and registered in the media store. A failure to create or write the
     * file stops before registration. A failure to register is only logged.
     */
    private void savePhoto(final byte[] data) {
        // The activity is captured before the asynchronous decode, so the background task can post
        // to the UI thread and reach the content resolver.
        final SSActivity finalActivity = getSSActivity();
        // get bitmap from provided photo byte data
        CameraUtils.decodeBitmap(data, new BitmapCallback() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                // The button size is read in the callback, before the background task starts, and
                // the task scales the thumbnail to it.
                final int finalWidth = galleryButton.getWidth();
                final int finalHeight = galleryButton.getHeight();

                AsyncTask<Void, Void, Void> resizeTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Only the thumbnail is scaled; the full-size decoded bitmap is what gets
                        // written to the file below.
                        Bitmap photoThumb = scaleBitmap(bitmap, finalWidth, finalHeight);
                        final Bitmap finalPhotoThumb = photoThumb;

                        finalActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                galleryButton.setImageBitmap(finalPhotoThumb);
                            }
                        });

                        File photoFile;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException e) {
                            Log.e(TAG, "unable to create photo file", e);
                            return null;
                        }

                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(photoFile);
                        } catch (Exception e) {
                            Log.e(TAG, "unable to create photo file output stream", e);
                            return null;
                        }

                        // JPEG at quality 80; the boolean result of compress is not checked, so
                        // only exceptions from flush or close stop the media-store step.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, "unable to write to photo file", e);
                            return null;
                        }

                        ContentValues values;
                        try {
                            values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "VelneMex");
                            values.put(MediaStore.Images.Media.DESCRIPTION, "VelneMex");
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                            // Add the path of the image to the media store
                            values.put(MediaStore.Images.ImageColumns.DATA, photoFile.getAbsolutePath());
                            finalActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (Exception e) {
                            Log.e(TAG, "unable to write to insert image", e);
                        }

                        return null;
                    }
                };

                resizeTask.execute();
            }
        });
    }

    /**
     * Closes the settings bar and asks the camera for a picture; the result comes back through
     * onPictureTaken in finishResume, which calls savePhoto.
     */
    private void takePhoto() {
        settings.setVisibility(View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        if (cameraView != null) {
            cameraView.takePicture();
        }
    }

    /**
     * Reapplies the control layout. The bars always stay at the bottom, laid out horizontally, and
     * only the icon rotation follows the device orientation, because finishResume locks the
     * activity to portrait. It is called from finishResume, on configuration changes, and from the
     * sensor listener when the orientation changes.
     */
    private void handleLayout() {
        settings.setVisibility(View.GONE);
        if (!recordingVideo) {
            settingsButton.setVisibility(View.VISIBLE);
        }

        if (getActivity() == null || cameraView == null) {
            // we are in the process of being dismissed
            return;
        }

        LinearLayout.LayoutParams controlsParams = (LinearLayout.LayoutParams) controls.getLayoutParams();
        RelativeLayout.LayoutParams settingsParams = (RelativeLayout.LayoutParams) settings.getLayoutParams();
        LinearLayout.LayoutParams cameraSideParams = (LinearLayout.LayoutParams) cameraSideButton.getLayoutParams();
        LinearLayout.LayoutParams cameraFlashParams = (LinearLayout.LayoutParams) cameraFlashButton.getLayoutParams();
        LinearLayout.LayoutParams cameraGridParams = (LinearLayout.LayoutParams) cameraGridButton.getLayoutParams();

        float targetRotation = 0;
        // LANDSCAPE rotates the icons −90°, LANDSCAPE_FLIPPED 90°, PORTRAIT_FLIPPED 180° and
        // PORTRAIT 0; UNKNOWN keeps 0.
        switch (orient) {
            case LANDSCAPE:
                targetRotation = -90;
                break;
            case PORTRAIT:
                targetRotation = 0;
                break;
            case PORTRAIT_FLIPPED:
                targetRotation = 180;
                break;
            case LANDSCAPE_FLIPPED:
                targetRotation = 90;
                break;
        }

        captureButton.setRotation(targetRotation);
        galleryButton.setRotation(targetRotation);
        cameraSideButton.setRotation(targetRotation);
        cameraFlashButton.setRotation(targetRotation);
        cameraGridButton.setRotation(targetRotation);
        settingsButton.setRotation(targetRotation);

        RelativeLayout.LayoutParams controlsParentParams = (RelativeLayout.LayoutParams) controlsParent.getLayoutParams();
        // Anchors the controls to the bottom; a rule value of 0 removes any left-alignment rule.
        controlsParentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlsParentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        controlsParentParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // 120 dp is the sum of the 40 dp tab strip and the 80 dp controls row stacked inside it.
        controlsParentParams.height = (int) UIManager.dipToPixels(getActivity(), 120);
        controlsParent.setOrientation(LinearLayout.VERTICAL);
        // Removing and re-adding controls makes it the last child, so in the vertical parent it
        // sits below the tab strip.
        controlsParent.removeView(controls);
        controlsParent.addView(controls);

        LinearLayout.LayoutParams tabsParams = (LinearLayout.LayoutParams) tabs.getLayoutParams();
        tabsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        tabsParams.height = (int) UIManager.dipToPixels(getActivity(), 40);

        controls.setOrientation(LinearLayout.HORIZONTAL);
        settings.setOrientation(LinearLayout.HORIZONTAL);
        controlsParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        controlsParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        settingsParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        settingsParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // Zero width with weight 1 for each of the three settings buttons shares the bar's width
        // equally among them.
        cameraSideParams.width = 0;
        cameraSideParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        cameraSideParams.weight = 1;
        cameraFlashParams.width = 0;
        cameraFlashParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        cameraFlashParams.weight = 1;
        cameraGridParams.width = 0;
        cameraGridParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        cameraGridParams.weight = 1;

        // The params are set back on each view so the new sizes take effect.
        controls.setLayoutParams(controlsParams);
        settings.setLayoutParams(settingsParams);
        cameraSideButton.setLayoutParams(cameraSideParams);
        cameraFlashButton.setLayoutParams(cameraFlashParams);
        cameraGridButton.setLayoutParams(cameraGridParams);
    }

    /**
     * Stops the recording, the LED blink and the timer, and clears recordingVideo. When an
     * activity and a videoPath exist, it restores the videocam icon, adds the file to the video
     * media store, starts a media scan of it and refreshes the gallery thumbnail a second later. A
     * failed insert is logged, and the scan and refresh are skipped.
     */
    private void finishVideoRecording() {
        cameraView.stopVideo();
        videoLed.setVisibility(View.GONE);
        if (videoLedRunnable != null) {
            videoLed.removeCallbacks(videoLedRunnable);
            videoLedRunnable = null;
        }
        // The timer goes back to zero for the next recording.
        videoTimer.setText("00:00:00");
        recordingVideo = false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (videoPath == null) {
            return;
        }

        captureButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_videocam));
        captureButton.clearColorFilter();

        ContentValues values;
        try {
            values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "VelneMex");
            values.put(MediaStore.Images.Media.DESCRIPTION, "VelneMex");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");
            // The entry is registered with the recorded file's path and the mp4 MIME type.
            values.put(MediaStore.Video.VideoColumns.DATA, videoPath);
            activity.getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "unable to write to insert video", e);
            return;
        }
        // The scan is started only after a successful insert.
        MediaScannerConnection.scanFile(activity, new String[]{videoPath}, new String[]{"video/mp4"}, null);

        // The thumbnail refresh is delayed by 1000 ms, then showGalleryThumbnail picks the newest
        // file in the folder.
        captureButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGalleryThumbnail();
            }
        }, 1000);
    }

    /**
     * Starts the LED blink and elapsed-time display, then records to a new "VID_" plus timestamp
     * plus "_.mp4" file in Pictures/VelneMex, creating the folder if needed. Without an attached
     * activity nothing starts, although the caller has already set recordingVideo.
     */
    private void recordVideo() {
        if (getActivity() == null) {
            return;
        }

        // start timer for video recording time elapsed
        startTime = new Date().getTime();
        videoLedRunnable = new Runnable() {
            @Override
            public void run() {
                // The LED toggles on each 500 ms tick, so it blinks with a one-second period.
                if (videoLed.getVisibility() == View.VISIBLE) {
                    videoLed.setVisibility(View.GONE);
                } else {
                    videoLed.setVisibility(View.VISIBLE);
                }
                // Elapsed time as hours:minutes:seconds. For example, 3,725,000 ms gives 1 hour,
                // 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, which prints "01:02:05".
                long millis = (new Date().getTime()) - startTime;
                videoTimer.setText(String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
                ));
                videoLed.postDelayed(videoLedRunnable, 500);
            }
        };
        videoLed.postDelayed(videoLedRunnable, 500);

        // The start time is taken again just before the file is set up and takeVideo is called.
        startTime = new Date().getTime();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "VID_" + timeStamp + "_" + ".mp4";
        String videoFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "VelneMex" + File.separator;
        File path = new File(videoFolder);
        if (!path.exists()) {
            path.mkdirs();
        }
        // Stored so finishVideoRecording can register this exact file.
        videoPath = videoFolder + imageFileName;
        File videoFile = new File(videoPath);
        cameraView.takeVideo(videoFile);
    }

    /**
     * Stops any recording on the camera, unregisters the accelerometer listener and releases the
     * camera. The stop here does not clear recordingVideo or register the file; that happens only
     * through finishVideoRecording.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recordingVideo) {
            cameraView.stopVideo();
        }
        Activity activity = getActivity();
        if (activity != null && sensorListener != null) {
            SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            // The listener is set to null after unregistering, and finishResume creates a new one.
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
        cameraView.close();
        cameraView.destroy();
    }

    /**
     * Destroys the camera view again when the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    /**
     * Remaps accelerometer x and y for the display rotation (0 to 3, the row index). Columns 0 and
     * 1 are signs, and columns 2 and 3 are the source indices. For rotation 1, row {-1, -1, 1, 0}
     * gives adjusted[0] = −values[1] and adjusted[1] = −values[0]. z is copied unchanged, and a
     * rotation outside 0 to 3 would index past the table.
     */
    private float[] adjustAccelOrientation(int rotation, float[] values) {
        int[][] sign = { {1, -1, 0, 1}, {-1, -1, 1, 0}, {-1, 1, 0, 1}, {1, 1, 1, 0}};
        float[] adjusted = new float[3];
        adjusted[0] = sign[rotation][0] * values[sign[rotation][2]];
        adjusted[1] = sign[rotation][1] * values[sign[rotation][3]];
        adjusted[2] = values[2];
        return adjusted;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first onResume after a permission request returns here and clears the flag, so the
        // request is not issued again; finishResume then runs from onRequestPermissionsResult.
        if (skipResume) {
            skipResume = false;
            return;
        }

        final Activity activity = getActivity();
        if (activity != null) {

            // From Android 13 (TIRAMISU) the media-specific read permissions are requested; on
            // earlier versions the external-storage read and write permissions are requested
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // request permissions
                    skipResume = true;
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.RECORD_AUDIO}, PERMISSIONS_CAMERA);
                }
            } else {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // request permissions
                    skipResume = true;
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO}, PERMISSIONS_CAMERA);
                }
            }

            if (!skipResume) {
                skipResume = false;
                finishResume();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final SSActivity activity = getSSActivity();
        if (activity != null) {
            // If request is cancelled, the result arrays are empty.
            switch (requestCode) {
                case PERMISSIONS_CAMERA: {
                    if (grantResults.length >= 4 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                        finishResume();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.camera_permission_failed_title);
                        builder.setMessage(R.string.camera_permission_failed_message);
                        builder.setCancelable(true);
                        builder.setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        ScreenManager.popBackStack(activity);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Restores the selected tab, starts orientation tracking and opens the camera with the chosen
     * facing. The order matters: the camera listener that saves photos and drives the zoom
     * indicator is attached here, and handleLayout runs last, once the views and orientation state
     * are in place.
     */
    private void finishResume() {
        final Activity activity = getActivity();

        if (activity != null) {
            if (tabs != null) {
                tabs.setSelectedButton(selectedTab);
                // refresh the selected tab once more after a short delay
                tabs.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabs.refreshSelectedButton();
                    }
                }, 1000);
                tabs.callSelectedListener();
            }
        }

        if (activity != null) {
            final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            // Turns accelerometer readings into an ORIENT value and calls handleLayout only when
            // the value changes.
            sensorListener = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {

                    //recalculate the rotation angle for all the views

                    ORIENT oldOrient = orient;
                    int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    float newRotation[] = adjustAccelOrientation(displayRotation, sensorEvent.values);
                    // An adjusted z beyond ±6 m/s² means the device is lying nearly flat, for
                    // example about 9.8 on a table. Such readings are ignored and the previous
                    // orientation is kept.
                    if (newRotation[2] > 6 || newRotation[2] < -6) {
                        // flat to ground
                        return;
                    }
                    Float g_norm_Z = Math.abs(newRotation[1]);
                    Float g = 9f;
                    // With g = 9 the test |9 − |y|| > |y| holds exactly when |y| < 4.5. For
                    // example, y = 2 gives 7 > 2, which is landscape, and y = 8 gives 1 > 8,
                    // false, which is portrait.
                    if (Math.abs(g - g_norm_Z) > g_norm_Z) {
                        // left or right
                        if (sensorEvent.values[0] < 0) {
                            orient = ORIENT.LANDSCAPE;
                        } else {
                            orient = ORIENT.LANDSCAPE_FLIPPED;
                        }
                    } else {
                        // top or bottom
                        if (sensorEvent.values[1] < 0) {
                            orient = ORIENT.PORTRAIT_FLIPPED;
                        } else {
                            orient = ORIENT.PORTRAIT;
                        }
                    }
                    if (oldOrient != orient) {
                        handleLayout();
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {}
            };
            // Readings arrive at the UI sensor rate. The activity is locked to portrait, so
            // orientation changes appear only as icon rotation from handleLayout.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        cameraView.open();
        cameraView.setFacing(cameraFacing);
        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                final byte[] data = result.getData();
                // The JPEG bytes of each picture go to savePhoto, which updates the thumbnail and
                // writes the file.
                savePhoto(data);
            }

            @Override
            public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingerPoints) {
                super.onZoomChanged(newValue, bounds, fingerPoints);

                // Zoom values from 0 to 1 become progress from 0 to 100; for example, 0.35 shows
                // as 35.
                zoomIndicator.setProgress((int) (newValue * 100));

                // Each zoom event restarts a 2-second fade that shows the indicator fully opaque
                // at the start and hides it at the end.
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(2000);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        zoomIndicator.setVisibility(View.VISIBLE);
                        zoomIndicator.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        zoomIndicator.setAlpha(0.0f);
                        zoomIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                zoomIndicator.startAnimation(animation);
            }
        });

        // do this after loading layout
        handleLayout();
    }

    enum FlashState {
        AUTO,
        ON,
        OFF
    }

    /**
     * The two states the grid button switches between; OFF is the starting state.
     */
    enum GridState {
        ON,
        OFF
    }
}
