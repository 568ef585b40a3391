/*
 * Shows one composite either as a video area or as a zoomable picture, wrapped in a black frame
 * that watches touches. Arguments reach compositeId and videoUrl through setArguments, or through
 * saved state in onCreateView. onCreateView then picks video or picture mode from videoUrl and,
 * for a picture, asks the API's collection manager for a URL keyed by compositeId and loads it
 * with Picasso while the activity's loading screen is shown. In video mode a touch on the frame
 * shows the action bar and schedules it to hide again, and the lifecycle methods pause, resume and
 * release the player and restore the action bar.
 */
package com.velnemex.velnemex.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.widgets.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ViewImageScreen extends SSFragment {
    private final String TAG = ViewImageScreen.class.getSimpleName();

    /**
     * Stays 0 until arguments set it, and is sent as "compositeId" in the key map for every
     * collection manager lookup.
     */
    protected int compositeId = 0;
    /**
     * Null or empty selects picture mode; any other value selects video mode, both in onCreateView
     * and in the frame's touch handling.
     */
    protected String videoUrl = null;

    protected TouchImageView imageView = null;
    protected View rootView;

    protected LinearLayout videoParent;
    protected FrameLayout videoPlayerContainer;
    /**
     * Paused in onPause, resumed in onResume, released in onDestroy and released again before
     * createImaPlayer clears the container.
     */
    protected SimpleExoPlayer imaPlayer;

    protected TouchFrameLayout frameLayout;
    /**
     * Set only when onPause paused the player, so onResume calls play only after such a pause and
     * not on the first resume.
     */
    protected boolean bgPaused = false;

    public ViewImageScreen() {
        // Required empty public constructor
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Parsing here fills the fields before onCreateView, which reads them.
        loadArgs(args);
    }

    /**
     * A missing key gives compositeId 0 and videoUrl null, and a null bundle leaves both fields as
     * they were.
     */
    void loadArgs(final Bundle args) {
        if (args != null) {
            compositeId = args.getInt("compositeId");
            videoUrl = args.getString("videoUrl", null);
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending hide so it does not run while this screen is not in front.
        if (frameLayout != null) {
            frameLayout.release();
        }
        if (imaPlayer != null) {
            bgPaused = true;
            imaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (imaPlayer != null && bgPaused) {
            imaPlayer.play();
            bgPaused = false;
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (imaPlayer != null) {
            imaPlayer.release();
            imaPlayer = null;
        }
        // Clearing the bitmap drops the view's reference to the loaded picture.
        if (imageView != null)
            imageView.setImageBitmap(null);

        SSActivity a = getSSActivity();
        if (a != null) {
            // Brings back the action bar and its show and hide animation, which onCreateView
            // turned off and video mode may have hidden.
            a.showActionBar();
            a.getSupportActionBar().setShowHideAnimationEnabled(true);
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle args) {
        // Uses the same keys that loadArgs reads, so onCreateView can restore both values after
        // recreation.
        args.putInt("compositeId", compositeId);
        args.putString("videoUrl", videoUrl);
    }

    /**
     * Wraps the root view; in video mode each touch shows the action bar and restarts a 2500 ms
     * timer that hides it, and release() cancels that timer.
     */
    class TouchFrameLayout extends FrameLayout {
        protected SSActivity activity;
        protected boolean isVideo = false;
        protected Handler hideHandler;
        protected Runnable hideRunnable;

        void setIsVideo(boolean iv) {
            isVideo = iv;
        }

        void release() {
            if (hideHandler != null && hideRunnable != null) {
                hideHandler.removeCallbacks(hideRunnable);
            }
            // Nulling both makes the next touch build a new handler and runnable.
            hideHandler = null;
            hideRunnable = null;
        }

        TouchFrameLayout(final Context context) {
            super(context);
            // The cast needs an SSActivity as context; onCreateView passes the one from
            // getSSActivity().
            activity = (SSActivity)context;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (isVideo) {
                if (activity != null) {
                    activity.showActionBar();
                }

                // Removing before posting keeps at most one hide pending, so after a run of
                // touches the bar hides 2500 ms after the last one.
                if (hideHandler != null && hideRunnable != null) {
                    hideHandler.removeCallbacks(hideRunnable);
                }

                // hide the action bar again after a delay, unless the drawer is open
                if (hideRunnable == null)
                    hideRunnable = new Runnable() {
                        public void run() {
                            if (activity != null) {
                                // While the drawer is visible the runnable posts itself again and
                                // checks every 2500 ms until the drawer has closed.
                                if (!activity.isDrawVisible())
                                    activity.hideActionBar();
                                else
                                    hideHandler.postDelayed(hideRunnable, 2500);
                            }
                        }
                    };

                if (hideHandler == null)
                    hideHandler = new Handler();

                hideHandler.postDelayed(hideRunnable, 2500);
            }

            // The touch still reaches the children, such as the zoomable image, and their result
            // is returned.
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state overrides whatever setArguments loaded earlier.
        if (savedInstanceState != null) {
            loadArgs(savedInstanceState);
        }

        final SSActivity a = getSSActivity();
        if (a == null) {
            // Without an activity no view is built and nothing else is set up.
            return null;
        }

        frameLayout = new TouchFrameLayout(a);
        if (a != null) {
            a.showLoadingScreen(true);
        }

        rootView = inflater.inflate(R.layout.view_image_screen, container, false);

        imageView = (TouchImageView)rootView.findViewById(R.id.image_view);
        videoParent = (LinearLayout)rootView.findViewById(R.id.video_parent);
        videoPlayerContainer = (FrameLayout)rootView.findViewById(R.id.video_frame);

        // Key map for the collection manager lookups; it holds only compositeId.
        Map<String, Object> args = new HashMap<>();
        args.put("compositeId", compositeId);

        // The loading screen goes off once the picture has loaded or failed, or at once when
        // there is no picture to load.
        final Callback loaded = new Callback() {
            @Override
            public void onSuccess() {
                a.showLoadingScreen(false);
            }

            @Override
            public void onError() {
                a.showLoadingScreen(false);
            }
        };

        // Example: with videoUrl null or "" the picture branch runs; with any other text the video
        // area is shown and the loading screen goes off at once, since nothing is loaded here.
        if (!TextUtils.isEmpty(videoUrl)) {
            imageView.setVisibility(View.GONE);
            videoParent.setVisibility(View.VISIBLE);
            createImaPlayer();
            a.showLoadingScreen(false);
        }
        else {
            videoParent.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            final String url = mAPI.collectionMan.getValueAsString("composite/compositePictureUrl", args);

            if (!TextUtils.isEmpty(url)) {
                // load the composite picture
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Picasso.with(getActivity()).load(url).placeholder(R.drawable.spin_indicator_composite).into(imageView, loaded);
                    }
                });
            }
            else {
                // no picture, so fall back to the video thumbnail
                final String tnUrl = mAPI.collectionMan.getValueAsString("composite/videoCompositeThumbnailUrl", args);
                // Used only when the composite picture URL is empty.
                if (!TextUtils.isEmpty(tnUrl)) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Picasso.with(getActivity()).load(tnUrl).placeholder(R.drawable.spin_indicator_composite).into(imageView, loaded);
                        }
                    });
                }
                else {
                    // Neither URL is present, so nothing will load and the loading screen goes off
                    // here.
                    a.showLoadingScreen(false);
                }
            }
        }

        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.addView(rootView);
        // Uses the same test as the mode choice above, so touch handling matches the mode shown.
        frameLayout.setIsVideo(!TextUtils.isEmpty(videoUrl));

        // Turns the animation off so the bar shows and hides at once while this screen is up;
        // onDestroy turns it back on.
        a.getSupportActionBar().setShowHideAnimationEnabled(false);

        return frameLayout;
    }

    /**
     * Releases any current player and empties the video container; it picks a sample ad tag only
     * on the dev system and hides the action bar when there is a video URL but no ad tag.
     */
    public void createImaPlayer() {
        SSActivity a = getSSActivity();
        if (a != null) {
            if (imaPlayer != null) {
                imaPlayer.release();
            }
            videoPlayerContainer.removeAllViews();

            String adUrl = null;
            // Only on the dev system is an ad tag URL set.
            if (mAPI.getUsingDevSystem()) {
                adUrl = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/" +
                        "external/single_ad_samples&ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&" +
                        "output=vast&unviewed_position_start=1&" +
                        "cust_params=deployment%3Ddevsite%26sample_ct%3Dskippablelinear&" +
                        "correlator=";
            }

            // Outside the dev system adUrl stays null, so a set videoUrl hides the action bar.
            if (videoUrl != null && adUrl == null) {
                a.hideActionBar();
            }
        }
    }
}
