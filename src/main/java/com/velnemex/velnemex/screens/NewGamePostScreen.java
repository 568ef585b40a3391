/*
 * Shows a swipeable pager of game posts, loaded either from one playlist or from one game post id.
 * The ids and a link flag come in through setArguments or the saved-state bundle, and buildView
 * uses them to queue one API request. The request's callback hands the resulting model list to the
 * pager adapter on the UI thread. Lifecycle hooks pass resume, pause and configuration changes on
 * to the page fragment currently on screen. An auto-advance runnable moves that page on after a
 * fixed delay unless a touch cancels it first.
 */
package com.velnemex.velnemex.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.GamePostPagerAdapter;
import com.velnemex.velnemex.adapters.NewGamePostMediaAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.fragments.GamePostPageFragment;
import com.velnemex.velnemex.model.GamePostModel;
import com.velnemex.velnemex.util.api.ApiCallbackUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NewGamePostScreen extends SSFragment {
    private ViewPager viewPager;
    private GamePostPagerAdapter pagerAdapter;
    /**
     * Holds -1 when no id was supplied, which is the value buildView tests for; the same holds for
     * playListId.
     */
    private long gamePostId;
    private long playListId;
    private boolean showGameLink;
    /**
     * The handler and runnable of the pending auto-advance; they are set as a pair by
     * startAdvanceTimer and nulled together by a touch.
     */
    private Handler nextHandler;
    private Runnable nextRunnable;
    /**
     * Auto-advance delay in milliseconds.
     */
    private static final long NEXT_HANDLER_TIME = 3000;
    /**
     * Set to true in onPause before the current page is paused, and cleared at the start of
     * onResume, so isActivityPaused already reports the new state while the page reacts.
     */
    private boolean activityPaused = false;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Parsed right away so the fields are ready before onCreateView calls buildView.
        handleArguments(args);
    }

    private void handleArguments(Bundle args) {
        if (args != null) {
            gamePostId = args.getLong("gamePostId", -1);
            playListId = args.getLong("playListId", -1);
            showGameLink = args.getBoolean("showGameLink");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putLong("gamePostId", gamePostId);
            outState.putLong("playListId", playListId);
            outState.putBoolean("showGameLink", showGameLink);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before the view is built there is no page whose playback needs carrying over.
        if (viewPager == null || pagerAdapter == null) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        // The playback position is read from the current page before the superclass handles the
        // change and written back afterwards, and the page then restarts from it; with no fragment
        // the position stays 0.
        int currPosition = viewPager.getCurrentItem();
        GamePostPageFragment fragment = (GamePostPageFragment) pagerAdapter.getItem(currPosition);
        int videoPosition = 0;
        if (fragment != null) {
            videoPosition = fragment.getVideoPosition();
        }

        super.onConfigurationChanged(newConfig);

        // The fragment is fetched again from the adapter for the same position instead of reusing
        // the earlier reference.
        fragment = (GamePostPageFragment) pagerAdapter.getItem(currPosition);
        if (fragment != null) {
            fragment.setVideoPosition(videoPosition);
            fragment.restart();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (viewPager == null || pagerAdapter == null)
            return false;

        SSActivity activity = getSSActivity();
        if (activity != null)
            activity.hideActionBar();

        // The result comes from the adapter's handling of the page on screen.
        return pagerAdapter.onBackPressed(viewPager.getCurrentItem());
    }

    public boolean isActivityPaused() {
        return activityPaused;
    }

    @Override
    public void onResume() {
        activityPaused = false;
        super.onResume();
        
        SSActivity activity = getSSActivity();
        // The listener is installed here and removed in onPause, so the action bar is hidden again
        // each time the drawer closes while this screen is resumed.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setOnDrawerClosedListener(new MainActivity.OnDrawerClosedListener() {
                @Override
                public void onDrawerClosed() {
                    activity.hideActionBar();
                }
            });
        }

        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.play(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nextHandler != null && nextRunnable != null) {
            nextHandler.removeCallbacks(nextRunnable);
        }
        if (pagerAdapter != null) {
            // The pending advance is removed first so it cannot run after destruction and touch
            // the pager.
            pagerAdapter.cleanup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reads back the keys written by onSaveInstanceState.
        if(savedInstanceState != null) {
            handleArguments(savedInstanceState);
        }

        SSActivity activity = getSSActivity();
        if (activity == null)
            return null;

        // Resets a static flag that NewGamePostMediaAdapter holds, so every new screen starts out
        // non-fullscreen.
        NewGamePostMediaAdapter.fullscreen = false;
        View layout = inflater.inflate(R.layout.new_game_post_screen, container, false);
        viewPager = layout.findViewById(R.id.view_pager);
        // The child fragment manager nests the page fragments inside this fragment.
        pagerAdapter = new GamePostPagerAdapter(getChildFragmentManager());
        pagerAdapter.activity = activity;
        pagerAdapter.setShowGameLink(showGameLink);
        pagerAdapter.setViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i1) {}
            @Override public void onPageSelected(int position) {
                // Every page is told whether it is the selected one; with three pages and position
                // 1, only page 1 receives true. The cast requires every item to be a
                // GamePostPageFragment.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    ((GamePostPageFragment) pagerAdapter.getItem(i)).setIsSelected(position == i);
                }
            }

            @Override public void onPageScrollStateChanged(int i) {
                // The page on screen leaves fullscreen as soon as the user starts dragging.
                if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                    int pos = viewPager.getCurrentItem();
                    GamePostPageFragment fragment = (GamePostPageFragment) pagerAdapter.getItem(pos);
                    if (fragment != null) {
                        fragment.cancelFullscreen();
                    }
                }
            }
        });

        // The pager stays empty until the request queued by buildView calls back.
        buildView();
        return layout;
    }

    /**
     * Each call cancels any pending advance and posts a fresh one, so the page advances
     * NEXT_HANDLER_TIME after the latest call. The runnable reads the current item only when it
     * runs, so it advances whichever page is shown at that moment.
     */
    public void startAdvanceTimer() {
        if (nextHandler != null && nextRunnable != null) {
            nextHandler.removeCallbacks(nextRunnable);
        }

        nextHandler = new Handler();
        nextRunnable = new Runnable() {
            @Override
            public void run() {
                int pos = viewPager.getCurrentItem();
                GamePostPageFragment fragment = (GamePostPageFragment) pagerAdapter.getItem(pos);
                if (fragment != null) {
                    fragment.advance();
                }
            }
        };
        nextHandler.postDelayed(nextRunnable, NEXT_HANDLER_TIME);
    }

    @Override
    public void onDispatchTouchEvent(MotionEvent ev) {
        super.onDispatchTouchEvent(ev);
        // Any touch cancels the pending advance and drops both references; advancing resumes only
        // after another startAdvanceTimer call.
        if (nextHandler != null && nextRunnable != null) {
            nextHandler.removeCallbacks(nextRunnable);
        }
        nextHandler = null;
        nextRunnable = null;
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();
            activity.hideActionBar();
            activity.setDrawerEnabled(true);
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        activityPaused = true;
        SSActivity activity = getSSActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setOnDrawerClosedListener(null);
        }

        // -1 stands for "no pager yet" and skips pausing.
        int pos = viewPager != null ? viewPager.getCurrentItem() : -1;
        if (pos > -1 && pagerAdapter != null) {
            GamePostPageFragment fragment = (GamePostPageFragment) pagerAdapter.getItem(pos);
            if (fragment != null) {
                fragment.pause();
            }
        }
        super.onPause();
    }

    private void updateView() {
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    /**
     * Returns without a request when the activity, app or API is missing. A playlist id takes
     * priority over a game post id, and with neither set nothing is requested.
     */
    private void buildView() {
        final SSActivity activity = getSSActivity();
        if (activity == null)
            return;

        VelneMexApplication app = activity.getApp();
        if (app == null)
            return;

        final SSAPI api = app.getApi();
        if (api == null)
            return;

        if (playListId != -1) {
            final ArrayList<Long> playListIds = new ArrayList<>();
            playListIds.add(playListId);
            // The request carries a one-element id list under "playlistIds".
            api.addRequestWhenConnected("playlists.get", new HashMap<String, Object>() {{
                put("playlistIds", playListIds);
            }}, new apiCallback() {
                @Override
                public void methodCallback(SSMap data) {

                }

                @Override
                public void collectionCallback(String collection, SSMap data) {

                }

                @Override
                public void apiCallback(SSMap data) {
                    // A missing playlistCollection, or a null model list, leaves the pager
                    // unchanged.
                    SSMap collection = ApiCallbackUtil.getCollectionFromMethod(data, "playlists.get", "playlistCollection");
                    if (collection != null) {
                        final ArrayList<GamePostModel> gamePostModelList = GamePostModel.getFromPlaylist(api, collection);
                        if (gamePostModelList != null) {
                            // The adapter is changed on the UI thread, because ViewPager adapters
                            // must be modified on the main thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pagerAdapter.setGamePostModelList(gamePostModelList);
                                    pagerAdapter.refresh();
                                }
                            });
                        }
                    }
                }

            });

        } else if (gamePostId != -1) {
            final ArrayList<Long> gamePostIds = new ArrayList<Long>();
            gamePostIds.add(gamePostId);
            // Same flow as the playlist branch, built from "games.posts.get" and its
            // gamePostCollection instead.
            api.addRequestWhenConnected("games.posts.get", new HashMap<String, Object>() {{
                put("gamePostIds", gamePostIds);
            }}, new apiCallback() {
                @Override
                public void methodCallback(SSMap data) {
                    // NOP
                }

                @Override
                public void collectionCallback(String collection, SSMap data) {
                    // NOP
                }

                @Override
                public void apiCallback(SSMap data) {
                    SSMap gamePostResponse = ApiCallbackUtil.getCollectionFromMethod(data, "games.posts.get", "gamePostCollection");
                    if (gamePostResponse != null) {
                        final ArrayList<GamePostModel> gamePostModelList = GamePostModel.getList(api, gamePostResponse);
                        if (gamePostModelList != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pagerAdapter.setGamePostModelList(gamePostModelList);
                                    pagerAdapter.refresh();
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
