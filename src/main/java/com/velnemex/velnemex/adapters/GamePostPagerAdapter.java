/*
 * Pages through a list of game posts with one GamePostPageFragment per position, created on demand
 * in getItem and cached in gamePostFragments until destroyItem or cleanup releases it.
 * setViewPager and setShowGameLink must be called before pages are built, since each new fragment
 * receives their values. No fragment state is saved, and because getItemPosition returns
 * POSITION_NONE, every notifyDataSetChanged from refresh rebuilds the pages. The next-id helpers
 * let a page find the post that follows it.
 */
package com.velnemex.velnemex.adapters;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.fragments.GamePostPageFragment;
import com.velnemex.velnemex.model.GamePostModel;
import com.velnemex.velnemex.video.VideoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GamePostPagerAdapter extends FragmentStatePagerAdapter {

    // game post channels
    private ArrayList<GamePostModel> gamePostModelList = new ArrayList<>();

    /**
     * Needed by refresh; while it is null, refresh does nothing.
     */
    public SSActivity activity;

    private ViewPager viewPager;

    /**
     * Keyed by pager position. An entry exists only between getItem and destroyItem or cleanup.
     */
    private final Map<Integer, GamePostPageFragment> gamePostFragments = new HashMap<>();

    private boolean showGameLink = false; // change to true if has game header to set

    public GamePostPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        // Positions past the end of the list return null.
        if (position >= gamePostModelList.size())
            return null;

        // reuse the cached fragment for this position, or create one
        GamePostPageFragment fragment = gamePostFragments.get(position);
        if (fragment == null) {
            fragment = new GamePostPageFragment();
            fragment.setParentIndex(this, position);
            fragment.setViewPager(viewPager);
            fragment.setShowGameLink(showGameLink);
            fragment.setGamePostModel(gamePostModelList.get(position));
            fragment.setIsPlaylist(gamePostModelList.size()>1);

            // cause delay for the display of the first video, to make sure its there
            if (position==0) {
                final GamePostPageFragment finalFrag = fragment;
                // viewPager must already be set here. The first page is marked selected 1000 ms
                // after it is created, not when it is built.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalFrag.setIsSelected(true);
                    }
                }, 1000);
            }
            gamePostFragments.put(position, fragment);
        }

        return fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the base class removes the page, the cached fragment is cleaned up and dropped, so
        // a later getItem for this position builds a fresh one.
        super.destroyItem(container, position, object);
        GamePostPageFragment fragment = gamePostFragments.get(position);
        if (fragment!=null) {
            fragment.cleanup();
        }
        gamePostFragments.remove(position);
    }


    /**
     * Does nothing when no fragment is cached for the position.
     */
    public void play(int position) {
        GamePostPageFragment fragment = gamePostFragments.get(position);
        if (fragment!=null) {
            fragment.play();
        }
    }

    @Override
    public Parcelable saveState() {
        // No page state is saved, so nothing is restored, and pages are always rebuilt from the
        // model list.
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    /**
     * This method will pull the next game post ID off of the list from the provided index,
     * wrapping around to the first one
     */
    public Integer getNextGamePostId(int index) {
        // Example with 3 posts: index 0 gives the second post's id and index 2 wraps to the first
        // post's id. A null or empty list gives 0.
        if (gamePostModelList == null)
            return 0;

        index++;

        if (index >= gamePostModelList.size()) {
            // return first
            if (gamePostModelList.size()>0)
                return gamePostModelList.get(0).gamePostId;
            else
                return 0;
        } else {
            return gamePostModelList.get(index).gamePostId;
        }
    }

    /**
     * Unlike getNextGamePostId this does not wrap: the last index, or a null list, gives 0.
     */
    public Integer getNextGameId(int index) {
        if (gamePostModelList == null)
            return 0;

        index++;

        if (index >= gamePostModelList.size()) {
            return 0;
        } else {
            return gamePostModelList.get(index).gameId;
        }
    }


    public void cleanup() {
        // Removing through the iterator empties the map while walking it without a concurrent
        // modification error.
        Iterator<Map.Entry<Integer, GamePostPageFragment>> it = gamePostFragments.entrySet().iterator();
        //Iterating over elements of HashMap using Iterator
        while (it.hasNext()) {
            Map.Entry<Integer, GamePostPageFragment> pair = it.next();
            Object page = pair.getValue();
            if (page!=null && page instanceof GamePostPageFragment) {
                GamePostPageFragment fragment = (GamePostPageFragment)page;
                fragment.cleanup();
            }
            it.remove();
        }

        // release all the videos in memory
        VideoManager.getInstance().releaseAll();
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
    }

    public void setShowGameLink(boolean show) {
        this.showGameLink = show;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged destroys and recreates all of them.
        return POSITION_NONE;
    }



    @Override
    public int getCount() {
        return gamePostModelList.size();
    }

    public void refresh() {
        try {
            if (activity!=null) {
                // The change is posted to the UI thread, so callers on any thread may use refresh.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pass the back press on to the fragment at the given position
     */
    public boolean onBackPressed(int currentPosition) {
        // Goes through getItem, so it returns the cached fragment or builds one if none is cached.
        // A position past the list gives null and returns false.
        Fragment frag = getItem(currentPosition);
        if (frag instanceof GamePostPageFragment) {
            return ((GamePostPageFragment)frag).onBackPressed();
        }

        return false;
    }

    public void setGamePostModelList(ArrayList<GamePostModel> list) {
        // Replaces the list without notifying; the pager sees the new count only after refresh or
        // another notifyDataSetChanged.
        this.gamePostModelList = list;
    }
}
