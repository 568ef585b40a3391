/*
 * Lets the user choose a start and end point within a video, preview that range, and pass the
 * resulting file on to the SPORTFX_MAIN screen. onCreateView loads the URI into the VideoView.
 * Once the player is prepared, it reads the duration and the first and last frames. After two 400
 * ms delays, initTrimArea fills a strip of thumbnails and updateTrimControls places the start and
 * end handles over it. Dragging a handle turns pixel movement into a microsecond offset through
 * map, and tapping the video plays only the selected range. The action button checks the length,
 * trims in the background with TrimVideo, and opens the next screen; startTime, endTime and
 * duration are shared by all of these and are held in microseconds.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.sportfx.SportFxWorkingStateMgr;
import com.velnemex.velnemex.util.ContentHelper;
import com.velnemex.velnemex.util.TrimVideo;

import java.util.concurrent.TimeUnit;

public class VideoTrimScreen extends SSFragment {

    private final String TAG = "VideoTrimScreen";

    private LinearLayout rootView;
    private VideoView videoView;
    private ImageView playIndicator;
    private FrameLayout trimArea;
    private ImageView trimStartLine;
    private ImageView trimEndLine;
    private ImageView trimTopLine;
    private ImageView trimBottomLine;
    private RelativeLayout trimStart;
    private RelativeLayout trimEnd;
    private TextView trimTime;
    /**
     * Game id passed through unchanged to the next screen; getInt gives 0 when the argument is
     * absent.
     */
    private int gameId;
    private AppScreen nextScreen;
    private LinearLayout thumbnailContainer;
    /**
     * Pixel width of one thumbnail, set by initTrimArea; the drag handlers and updateTrimControls
     * multiply it by the child count to get the strip width.
     */
    private int imageWidth = 0;
    /**
     * Width divided by height of the first frame, used to size thumbnails to the container height.
     */
    private float videoAspectRatio;
    /**
     * Scaled first and last frames, kept across redraws so initTrimArea can reuse them; they are
     * never recycled there.
     */
    private Bitmap firstBitmap;
    private Bitmap lastBitmap;
    /**
     * Video length in microseconds, taken from the player once prepared; it stays 0 if that read
     * fails, which makes the layout methods return early.
     */
    private long duration;
    /**
     * Selection bounds in microseconds, kept within 0..duration by the drag handlers.
     */
    private long startTime;
    private long endTime;
    private String videoUri;
    private MediaPlayer mediaPlayer;
    /**
     * Guards against running the trim and navigation twice; it is cleared only when an error or
     * too-long dialog is dismissed.
     */
    private boolean actionButtonWasClicked = false;
    /**
     * Allows exactly one reload of the URI per created view after a playback error.
     */
    private boolean videoReloaded = false;

    /**
     * Posts the delayed pause that ends preview playback at endTime; see initStopHandler.
     */
    private Handler stopHandler;
    private Runnable stopRunnable;

    /**
     * Called from both setArguments and onCreateView, so the fields are filled whether the
     * arguments arrive before or after the view is created; a null bundle leaves the fields
     * unchanged.
     */
    private void handleArguments(Bundle args) {
        if (args != null) {
            gameId = args.getInt("gameId");
            nextScreen = args.getParcelable("next");
            videoUri = args.getString("videoUri", null);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if(activity != null) {
            activity.resetOptionsMenu();
            activity.setActionVisible(true);
            activity.setDrawerEnabled(true);
            activity.setActionTitle(activity.getResources().getString(R.string.next_title));
            activity.setActionBarTitle("Trim Video");
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public synchronized void actionButtonClicked(final View view) {
        if (actionButtonWasClicked) {
            return;
        } else {
            Log.i(TAG, "action button clicked!!!");
            actionButtonWasClicked = true;
        }
        final SSActivity activity = getSSActivity();
        if (activity != null) {


            // Both bounds are in microseconds and toSeconds truncates, so a 30.9 s selection
            // counts as 30 and passes, while 31.0 s is rejected with a dialog.
            if (TimeUnit.MICROSECONDS.toSeconds(endTime - startTime) > 30) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Video Too Long");
                builder.setMessage("Video must be 30 seconds or less.");
                builder.setCancelable(true);
                builder.setNeutralButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                                actionButtonWasClicked = false;
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                // The trim runs off the UI thread; both the error dialog and the navigation are
                // posted back with runOnUiThread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Resolves the content URI to a file path, which is used both as
                        // TrimVideo's input and as the result when no trim is needed.
                        String inputPath = ContentHelper.getUriPath(activity, Uri.parse(videoUri));
                        String outputPath = inputPath;
                        try {
                            // Trimming is skipped when the selection still covers the whole video,
                            // and the original path is passed on instead.
                            if (startTime != 0 || endTime != duration) {
                                // Each trim writes to the same file in the external cache
                                // directory, replacing any earlier result.
                                String outputFilePath = activity.getExternalCacheDir().getAbsolutePath() + "/trimmedVideo.mp4";
                                // Microseconds are converted to seconds as doubles; for example,
                                // startTime 2,500,000 becomes 2.5.
                                TrimVideo.trim(inputPath, outputFilePath, (double) startTime / 1000000, (double) endTime / 1000000);
                                outputPath = outputFilePath;
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Video Trim Error");
                                    builder.setMessage("Encoding error, unable to trim video...");
                                    builder.setCancelable(true);
                                    builder.setNeutralButton(
                                            android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    actionButtonWasClicked = false;
                                                }
                                            });
                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                }
                            });
                            // On failure the method returns without navigating, and the dialog's
                            // OK button clears the click guard so the user can try again.
                            return null;
                        }

                        final String finalOutpath = outputPath;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the SportFx working state before opening its main screen
                                // with the game id, next screen and video path.
                                SportFxWorkingStateMgr.reset();
                                Bundle args = new Bundle();
                                args.putInt("gameId", gameId);
                                args.putParcelable("next", nextScreen);
                                args.putString("videoPath", finalOutpath);
                                ScreenManager.activateScreen(activity, AppScreen.SPORTFX_MAIN, args);
                            }
                        });

                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // View width before the configuration change takes effect
        final int oldWidth = thumbnailContainer.getWidth();

        // Wait for the new layout so the thumbnails can be redrawn at the new size
        ViewTreeObserver viewTreeObserver = thumbnailContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Global layout can fire several times before the new size appears, so the
                // listener stays registered and does nothing until the width differs.
                if(thumbnailContainer.getWidth() != oldWidth) {
                    // New size is available, remove the listener again
                    thumbnailContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Redraw the thumbnails with the new size and update the start/end trim controls
                    initTrimArea();
                    updateTrimControls();
                }
            }
        });
    }

    /**
     * Linear rescale with integer arithmetic, truncating toward zero. For example, a 30 px drag on
     * a 600 px strip of a 60,000,000 µs video gives 30*60,000,000/600 = 3,000,000 µs; negative
     * drags give negative offsets.
     */
    private long map(long x, long in_min, long in_max, long out_min, long out_max)
    {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    /**
     * Ensures exactly one pending pause is scheduled for the length of the selection; for example,
     * start 2 s and end 10 s gives an 8000 ms delay.
     */
    private void initStopHandler() {
        // The runnable is created once and reused, so that removeCallbacks can cancel the post
        // from a previous play.
        if(stopRunnable == null) {
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            // After the pause it seeks back to the start, so the next tap plays
                            // the selection again from its beginning.
                            mediaPlayer.seekTo((int) TimeUnit.MICROSECONDS.toMillis(startTime));
                            playIndicator.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {}
                }
            };
        }
        if(stopHandler != null && stopRunnable != null) {
            stopHandler.removeCallbacks(stopRunnable);
        } else {
            // Created on the first call with the no-argument constructor, which binds it to the
            // calling thread's looper; this is the UI thread here, since the call comes from a
            // touch handler.
            stopHandler = new Handler();
        }
        stopHandler.postDelayed(stopRunnable, TimeUnit.MICROSECONDS.toMillis(endTime - startTime));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Values are read from the fragment arguments, which are kept when the fragment is recreated.
        handleArguments(getArguments());
        // Reset for each new view, so a recreated screen can act again and can retry the video
        // once more.
        actionButtonWasClicked = false;
        videoReloaded = false;

        rootView = (LinearLayout) inflater.inflate(R.layout.video_trim, container, false);

        videoView = (VideoView) rootView.findViewById(R.id.video_view);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
                // The first error triggers a reload of the same URI; any later error falls through
                // to VideoView's default handling.
                if (videoReloaded) {
                    // A repeated error is left to VideoView, which tells the user the video cannot be played.
                    return false;
                }
                videoReloaded = true;
                try {
                    videoView.setVideoURI(Uri.parse(videoUri));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to load video: " + videoUri, e);
                }
                // Reloads the same URI once and reports the error as handled.
                return true;
            }
        });

        playIndicator = (ImageView) rootView.findViewById(R.id.play_indicator);

        trimArea = (FrameLayout) rootView.findViewById(R.id.trim_area);

        trimStart = (RelativeLayout) rootView.findViewById(R.id.trim_start);
        trimStartLine = (ImageView) rootView.findViewById(R.id.trim_start_line);
        trimTopLine = (ImageView) rootView.findViewById(R.id.trim_top_line);


        trimStart.setOnTouchListener(new View.OnTouchListener() {
            // Last raw X of the gesture, so each MOVE applies only the distance since the previous
            // event.
            float prevX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() != R.id.trim_start)
                    return false;

                // Pause the video if playing when user is using the trim start control
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIndicator.setVisibility(View.VISIBLE);
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Raw screen coordinates are used because the handle itself moves during
                        // the drag, which would shift view-relative X.
                        prevX = event.getRawX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        float newX = event.getRawX();
                        float xTravel = newX - prevX;

                        prevX = newX;
                        // Pixel width of the thumbnail strip, which stands for the whole duration.
                        long timeTraveled = (thumbnailContainer.getChildCount() * imageWidth);
                        long mappedTime = map((long) xTravel, 0, timeTraveled, 0, duration);
                        long tmpStartTime = startTime;
                        startTime += mappedTime;

                        // A quarter of the handle width, converted to time, is the closest the
                        // start may come to the end.
                        long apronWidth = (long)(trimEnd.getWidth()*0.25);
                        long startTimeApron = map((long)apronWidth, 0, timeTraveled, 0, duration);
                        long trimEndMinTime = endTime - startTimeApron;
                        // Clamped into the range 0..endTime minus the apron before the
                        // minimum-length check.
                        if(startTime < 0) {
                            startTime = 0;
                        } else if (startTime > trimEndMinTime) {
                            startTime = trimEndMinTime;
                        }

                        // If the selection would fall below 4,000,000 µs (4 s), the whole move is
                        // undone and the previous start kept.
                        if ((endTime - startTime) < 4000000) {
                            startTime = tmpStartTime;
                        }

                        updateTrimControls();
                        // Seeks the preview to the new start so the frame shown matches the
                        // handle.
                        mediaPlayer.seekTo((int) TimeUnit.MICROSECONDS.toMillis(startTime));

                        break;
                    }
                }

                return true;
            }
        });

        trimTime = (TextView) rootView.findViewById(R.id.trim_time);

        trimEnd = (RelativeLayout) rootView.findViewById(R.id.trim_end);
        trimEndLine = (ImageView) rootView.findViewById(R.id.trim_end_line);
        trimBottomLine = (ImageView) rootView.findViewById(R.id.trim_bottom_line);
        trimEnd.setOnTouchListener(new View.OnTouchListener() {
            float prevX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Mirrors the start handler, but moves endTime, clamps it between startTime plus
                // the apron and duration, and keeps the same 4 s minimum.
                if (view.getId() != R.id.trim_end)
                    return false;

                // Pause the video if playing when user is using the trim end control
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIndicator.setVisibility(View.VISIBLE);
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        prevX = event.getRawX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        float newX = event.getRawX();
                        float xTravel = newX - prevX;

                        prevX = newX;
                        long timeTraveled = (thumbnailContainer.getChildCount() * imageWidth);
                        long mappedTime = map((long) xTravel, 0, timeTraveled, 0, duration);
                        long tmpEndTime = endTime;
                        endTime += mappedTime;

                        long apronWidth = (long)(trimEnd.getWidth()*0.25);
                        long endTimeApron = map((long)apronWidth, 0, timeTraveled, 0, duration);
                        long trimStartMinTime = startTime + endTimeApron;
                        if(endTime > duration) {
                            endTime = duration;
                        } else if (endTime < trimStartMinTime) {
                            endTime = trimStartMinTime;
                        }

                        if ((endTime - startTime) < 4000000) {
                            endTime = tmpEndTime;
                        }

                        // Seeks the preview to the new end so the user sees the last frame of the
                        // selection.
                        mediaPlayer.seekTo((int) TimeUnit.MICROSECONDS.toMillis(endTime));
                        updateTrimControls();

                        break;
                    }
                }

                return true;
            }
        });

        ViewGroup vg = (ViewGroup)trimArea.getParent();
        if (vg != null) {
            // Lets the handles, which are centred on the strip edges, draw outside the parent's
            // bounds.
            vg.setClipChildren(false);
        }

        thumbnailContainer = (LinearLayout) rootView.findViewById(R.id.thumbnail_container);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mediaPlayer != null && motionEvent != null) {
                    // Only ACTION_DOWN toggles the preview: it either plays from startTime with
                    // the stop timer set, or pauses and rewinds to startTime.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mediaPlayer.isPlaying()) {
                            playIndicator.setVisibility(View.INVISIBLE);
                            mediaPlayer.seekTo((int) TimeUnit.MICROSECONDS.toMillis(startTime));
                            initStopHandler();
                            mediaPlayer.start();
                        } else {
                            playIndicator.setVisibility(View.VISIBLE);
                            mediaPlayer.pause();
                            mediaPlayer.seekTo((int) TimeUnit.MICROSECONDS.toMillis(startTime));
                        }
                    }
                }
                // Returning false passes the event on to VideoView's own touch handling.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // Keeps the prepared player; the other listeners check it for null because they
                // can fire before this point.
                VideoTrimScreen.this.mediaPlayer = mediaPlayer;

                // Starting and then pausing straight away leaves playback paused at the beginning.
                videoView.start();
                videoView.pause();

                // Wait until the view is fully rendered before reading the video frames
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            Uri uriVideo = Uri.parse(videoUri);
                            // A separate retriever reads frames from the resolved file path; if it
                            // cannot open the file, it is released and no thumbnails or handles
                            // are set up.
                            retriever.setDataSource(ContentHelper.getUriPath(getActivity(), uriVideo));
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to load video retriever: " + videoUri, e);
                            try {
                                retriever.release();
                            } catch (Exception ignored) {
                            }
                            return;
                        }

                        // Get the duration of the video
                        try {
                            duration = TimeUnit.MILLISECONDS.toMicros(VideoTrimScreen.this.mediaPlayer.getDuration());
                        } catch (IllegalStateException e) {
                            duration = 0;
                        }

                        // Each prepare resets the selection to the whole video.
                        startTime = 0;
                        endTime = duration;

                        Bitmap frameBitmap = retriever.getFrameAtTime(0);
                        videoAspectRatio = (float) frameBitmap.getWidth() / frameBitmap.getHeight();
                        // Scaling into 256x256 keeps the aspect ratio; a 1920x1080 frame becomes
                        // 256x144.
                        firstBitmap = resize(frameBitmap, 256, 256);

                        // Step back from the end one second at a time until a frame is found
                        Bitmap lastFrame = null;
                        // Tries duration, then duration minus 1 s, and so on; for 12.5 s it tries
                        // 12.5, 11.5, and so on down to 0.5 s. If every attempt returns null or
                        // duration is 0, the first frame is reused as the last bitmap.
                        for (int i = 0; lastFrame == null; i++) {
                            if (duration - (1000000 * i) > 0) {
                                lastFrame = retriever.getFrameAtTime(duration - (1000000 * i), MediaMetadataRetriever.OPTION_NEXT_SYNC);
                            } else {
                                break;
                            }
                        }
                        if (lastFrame != null) {
                            frameBitmap = lastFrame;
                        }

                        lastBitmap = resize(frameBitmap, 256, 256);

                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }

                        // Wait until the view is fully rendered before laying out the trim controls
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initTrimArea();
                                updateTrimControls();
                            }
                        }, 400);
                    }
                }, 400);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When playback reaches the end of the file, the play indicator is shown again.
                setIsPlayingUI(false);
            }
        });

        try {
            Uri uriVideo = Uri.parse(videoUri);
            // A load failure is only logged; the error listener handles playback errors that come
            // later.
            videoView.setVideoURI(uriVideo);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load video: " + videoUri, e);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending stop and pauses, so playback does not continue while the screen is
        // hidden.
        if(stopHandler != null && stopRunnable != null) {
            stopHandler.removeCallbacks(stopRunnable);
        }

        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {}
    }

    /**
     * Updates the trim handles, lines and time label from the current start/end times
     */
    private void updateTrimControls() {

        // Before the video is prepared, or if its duration is unknown, the handles stay as laid
        // out and the positions are not computed.
        if (getActivity() == null || duration <= 0)
            return;

        // Make previous invisible controls visible
        if(trimStart.getVisibility() == View.INVISIBLE) {
            trimStart.setVisibility(View.VISIBLE);
            trimStartLine.setVisibility(View.VISIBLE);
            trimTopLine.setVisibility(View.VISIBLE);
            trimEnd.setVisibility(View.VISIBLE);
            trimEndLine.setVisibility(View.VISIBLE);
            trimBottomLine.setVisibility(View.VISIBLE);
        }

        // Calculate width of the thumbnails
        long thumbContainerWidth = (thumbnailContainer.getChildCount() * imageWidth);
        // Calculate the thumbnail offset inside the container (centered)
        long offsetWidth = (thumbnailContainer.getWidth() - thumbContainerWidth)/2;

        // Map start time in microsecond to left offset on the frame
        long startPosX = map(startTime, 0, duration, 0, thumbContainerWidth);

        // Half the handle width is subtracted so that the handle is centred on the time position
        // rather than starting at it.
        trimStart.setX(thumbnailContainer.getX() + offsetWidth + startPosX - trimStart.getWidth()/2);

        // Map end time in microsecond to right offset on the frame
        long endPosX = map(endTime, 0, duration, 0, thumbContainerWidth);
        trimEnd.setX(thumbnailContainer.getX() + endPosX + offsetWidth - trimEnd.getWidth()/2);

        // Determine centers and line start/end positions
        float sMiddle = trimStart.getX() + (trimStart.getWidth()/2);
        float eMiddle = trimEnd.getX() + (trimEnd.getWidth()/2);
        float sPos = sMiddle - trimStartLine.getWidth()/2;
        float ePos = eMiddle - trimEndLine.getWidth()/2;

        trimStartLine.setX(sPos);
        trimEndLine.setX(ePos);

        // Both horizontal lines start at the start line and reach the end line, framing the
        // selected range.
        trimTopLine.setX(sPos);
        trimBottomLine.setX(sPos);
        int lineWidth = (int)(ePos-sPos);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)trimTopLine.getLayoutParams();
        params.width = lineWidth;
        trimTopLine.setLayoutParams(params);

        FrameLayout.LayoutParams paramsB = (FrameLayout.LayoutParams)trimBottomLine.getLayoutParams();
        paramsB.width = lineWidth;
        trimBottomLine.setLayoutParams(paramsB);


        long totalTime = (endTime - startTime);
        // Shows the selection length in seconds to one decimal place; for example, 8,250,000 µs
        // shows as 8.2s or 8.3s depending on rounding.
        trimTime.setText(String.format("%.1fs", ((float)totalTime)/1000000));

    }

    /**
     * Fits the image to the target box by ratio. When the box is wider than it is tall, the width
     * follows the height; otherwise the height follows the width. With 256x256 the else branch
     * runs, so width stays 256. A non-positive bound returns the input unscaled.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    private void initTrimArea() {

        // Children 0 and lastTimeIndex hold firstBitmap and lastBitmap, so only the children
        // between them are recycled.
        int lastTimeIndex = thumbnailContainer.getChildCount()-1;

        // Recycle the intermediate thumbnails; first and last bitmaps are kept for reuse
        for(int i=1;i < lastTimeIndex;i++) {
            ImageView imgView = (ImageView)thumbnailContainer.getChildAt(i);
            Drawable drawable = imgView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                bitmapDrawable.getBitmap().recycle();
            }
        }

        // All children are removed before the early returns, so a failed rebuild leaves the strip
        // empty.
        thumbnailContainer.removeAllViews();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mediaPlayer == null || duration <= 0 || firstBitmap == null) {
            return;
        }

        try {

            // Determine the size of each thumbnail and how many we can fit in to the timeline
            int iHeight = thumbnailContainer.getHeight();
            // Thumbnail height is the container height and width follows the video's aspect ratio,
            // e.g. 90 px high × 16/9 gives 160 px.
            int iWidth = (int)(iHeight * videoAspectRatio);
            imageWidth = iWidth;


            int trimEndApronWidth = (int)(trimStart.getWidth() * 0.25);
            // For example, a 720 px container with an 80 px handle leaves 720 − 20 = 700 px, which
            // fits 4 thumbnails of 160 px.
            int imagesThatFit = (thumbnailContainer.getWidth() - trimEndApronWidth) / iWidth;

            // Max of 6 images
            if(imagesThatFit > 6) {
                imagesThatFit = 6;
            }

            ImageView imgView = new ImageView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
            imgView.setLayoutParams(layoutParams);
            imgView.setImageBitmap(firstBitmap);

            thumbnailContainer.addView(imgView);

            // With 4 images, intermediate frames are taken at duration/4 and duration/2, and the
            // first and last slots use the saved frames.
            long duringBetweenImages = duration / imagesThatFit;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                Uri uriVideo = Uri.parse(videoUri);
                retriever.setDataSource(ContentHelper.getUriPath(getActivity(), uriVideo));
            } catch (Exception e) {
                Log.e(TAG, "Unable to load video retriever: " + videoUri, e);
                retriever.release();
                return;
            }

            try {
                for (int i = 1; i < (imagesThatFit - 1); i++) {
                    imgView = new ImageView(activity);
                    layoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
                    imgView.setLayoutParams(layoutParams);
                    // OPTION_PREVIOUS_SYNC takes the nearest sync frame at or before the requested
                    // time, scaled to the thumbnail box.
                    Bitmap bmFrame = resize(retriever.getFrameAtTime(i * duringBetweenImages, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC), iWidth, iHeight);
                    imgView.setImageBitmap(bmFrame);

                    thumbnailContainer.addView(imgView);
                }
            } finally {
                retriever.release();
            }
            // A single-image strip shows only the first frame; otherwise the last frame closes the
            // strip.
            if (imagesThatFit > 1) {
                imgView = new ImageView(activity);
                layoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
                imgView.setLayoutParams(layoutParams);
                imgView.setImageBitmap(lastBitmap);

                thumbnailContainer.addView(imgView);
            }
        } catch(Exception e) {
            // Any failure here is logged, and the strip keeps whatever thumbnails were added
            // before the error.
            Log.i(TAG, "Error pulling time thumbnails", e);
        }
    }

    /**
     * Shows the play indicator when not playing and hides it while playing; currently it is only
     * called with false, from the completion listener.
     */
    private void setIsPlayingUI(boolean isPlaying) {
        if (! isPlaying) {
            playIndicator.setVisibility(View.VISIBLE);
        } else {
            playIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
