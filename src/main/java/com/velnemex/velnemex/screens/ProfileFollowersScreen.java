/*
 * Shows two lists for one user profile, the users it follows and the users following it, as two
 * tabs over a ViewPager holding two FollowFragment pages. The profile id comes from the arguments
 * or the saved state and drives both the action bar title and the two server searches.
 * onCreateView builds the tabs and the pager and keeps the tab index and page index in step
 * through the listeners. It then posts a delayed task that sends both users.followers.search
 * requests. Each reply is filtered by profileId, turned into UserInfo records read from the
 * collection manager, and handed to its page on the UI thread.
 */
package com.velnemex.velnemex.screens;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.FollowersPagerAdapter;
import com.velnemex.velnemex.adapters.UserInfo;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.fragments.FollowFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProfileFollowersScreen extends SSFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    View rootView;

    /**
     * Reads profile_id as soon as the arguments are set, so profileId is ready before the view or
     * the action bar is built.
     */
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
   }
    /**
     * Stores profileId under the same key that handleArguments reads, so a recreated screen
     * restores the same profile.
     */
    public void onSaveInstanceState(Bundle args) {
        if( args != null){
            args.putInt("profile_id", profileId);
        }
    }
    /**
     * A null bundle or a missing key leaves profileId unchanged, because the current value is the
     * default passed to getInt.
     */
    protected void handleArguments(Bundle args) {

        if( args != null){
            profileId = args.getInt("profile_id", profileId);
        }
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if( activity == null ) {
            return;
        }

        activity.resetOptionsMenu();
        // An id of -1 gets a generic title; any other id gets the display name stored for that
        // user in the collection manager, looked up with a userId key. A field never set by
        // arguments holds 0, not -1, so it takes the lookup branch.
        if( profileId == -1){
            activity.setActionBarTitle("Following/Followers");
        }else{
            Map<String, Object> args = new HashMap<>();
            args.put("userId", profileId);
            String result = activity.getApp().getApi().collectionMan.getValueAsString("user/displayName", args);
            activity.setActionBarTitle(result);
        }
        activity.invalidateOptionsMenu();
    }

    /**
     * User whose lists are shown; it stays 0 until the arguments or the saved state set it.
     */
    int profileId;

    TabHost tabHost;
    ViewPager viewPager;
    FollowersPagerAdapter followersPagerAdapter;
    /**
     * Tab records keyed by tag; each onCreateView puts the same two tags again, replacing the
     * earlier entries.
     */
    HashMap<String, TabInfo> mapTabInfo = new HashMap<>();
    /**
     * The two pages: index 0 is Following and index 1 is Followers. The reply handlers and the tab
     * listener rely on this order.
     */
    List<Fragment> fragments = new Vector<>();

    /**
     *  Holds all information about a tab that we need
     */
    private class TabInfo {
        private String tag;
        private Class<?> clazz;
        private Bundle args;
        private Fragment fragment;
        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }

    }

    /**
     * 	A simple factory to create an empty view for our tabs.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context ctx;

        public TabFactory(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public View createTabContent(String tag) {
            // Tab content is an empty view with no minimum size: the tabs act only as headers
            // while the ViewPager shows the pages.
            View v = new View(ctx);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The saved state wins over the arguments when it holds profile_id; a null bundle changes
        // nothing.
        handleArguments(savedInstanceState);

        final SSActivity activity = getSSActivity();
        if( activity == null ) {
            return null;
        }

        // Pages are created in the same order as the tabs: Following, then Followers. A view made
        // again (back from another screen) keeps them: the pager adapter finds and shows these.
        if (fragments.isEmpty()) {
            // Both pages are the same class and are told apart only by their position in the list.
            fragments.add(Fragment.instantiate(activity, FollowFragment.class.getName()));
            fragments.add(Fragment.instantiate(activity, FollowFragment.class.getName()));
        }


        rootView = inflater.inflate(R.layout.profile_followers_screen, container, false);

        // Initialise ViewPager
        viewPager = rootView.findViewById(R.id.pager);

        // TabHost Initialise
        tabHost = rootView.findViewById(R.id.tab_host);
        // setup must run on a TabHost taken from a layout before tabs can be added; clearAllTabs
        // starts it empty so the two tabs get indices 0 and 1 in page order.
        tabHost.setup();
        tabHost.clearAllTabs();

        TabHost.TabSpec tabSpec;


        Bundle args = new Bundle();



        tabSpec = tabHost.newTabSpec("Following").setIndicator("Following");
        TabInfo tabInfo = new TabInfo("Following", FollowFragment.class, args);
        addTab(tabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        tabSpec = tabHost.newTabSpec("Followers").setIndicator("Followers");
        tabInfo = new TabInfo("Followers", FollowFragment.class, args);
        addTab(tabHost, tabSpec, tabInfo);
        tabHost.setOnTabChangedListener(this);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // Setup the pager adapter
        followersPagerAdapter = new FollowersPagerAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(followersPagerAdapter);
        viewPager.setOnPageChangeListener(this);

        Map<String, Object> params = new HashMap<>();
        ArrayList<Integer> followingUserIds = new ArrayList<>();
        followingUserIds.add(profileId);
        params.put("userIds", followingUserIds);
        // Both searches run from a task posted 50 ms later on the pager, so they start after
        // onCreateView has returned; the params map is captured by the task.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each request has its own try block, so a throw while sending the first request
                // still lets the second one be sent.
                try{

                    // The Following request is sent with userIds=[profileId]; the reply rows are
                    // filtered again below.
                    activity.getApp().getApi().addRequestWhenConnected("users.followers.search", params,
                            new apiCallback() {
                                @Override
                                public void apiCallback(SSMap result) {
                                    try{


                                        SSMap response = result.getMap("response");
                                        if( response != null) {
                                            SSMap resultResponse = response.getMap("result");
                                            if( resultResponse != null) {
                                                SSMap collections = resultResponse.getMap("collections");
                                                if( collections != null) {
                                                    SSMap userFollowerCollection = collections.getMap("userFollowerCollection");
                                                    if( userFollowerCollection != null) {
                                                        // If the list is missing, the loop throws, and the
                                                        // catch below logs a warning.
                                                        ArrayList successList = (ArrayList)userFollowerCollection.getObject("list");

                                                        final ArrayList<UserInfo> followingInfos = new ArrayList<>();

                                                        for( Object obj : successList){
                                                            if( obj instanceof Map){
                                                                Map thisFollow = (Map)obj;
                                                                Integer followUserId = (Integer)thisFollow.get("userId");
                                                                // Keeps rows where the profile is the follower, then
                                                                // looks up the followed user. Example: with
                                                                // profileId 7, a row {userId: 7, followingUserId:
                                                                // 12} adds user 12 to Following, while a row with
                                                                // userId 3 is skipped. The Integer is unboxed
                                                                // against the int, so values are compared.
                                                                if( followUserId != null && followUserId == profileId) {

                                                                    Map<String, Object> userInfo = new HashMap<>();
                                                                    userInfo.put("userId", thisFollow.get("followingUserId"));

                                                                    UserInfo info = new UserInfo();

                                                                    // Each field is read from the collection manager's
                                                                    // user entry keyed by that id; the casts require
                                                                    // numeric fields to come back as Integer.
                                                                    info.id = (Integer)mAPI.collectionMan.getValue("user/userId", userInfo);
                                                                    info.username = mAPI.collectionMan.getValueAsString("user/username", userInfo);
                                                                    info.fullName = mAPI.collectionMan.getValueAsString("user/fullName", userInfo);
                                                                    info.city = mAPI.collectionMan.getValueAsString("user/city", userInfo);
                                                                    info.imageUrl = mAPI.collectionMan.getValueAsString("user/imageThumbnailUrl", userInfo);
                                                                    info.userRankId = (Integer)mAPI.collectionMan.getValue("user/userRankId", userInfo);
                                                                    followingInfos.add(info);

                                                                }
                                                            }
                                                        }
                                                        // The page is updated on the UI thread; index 0 is
                                                        // the Following page created first in onCreateView.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Fragment nextFrag = fragments.get(0);

                                                                if( nextFrag != null && nextFrag instanceof FollowFragment){
                                                                    ((FollowFragment)fragments.get(0)).setData(followingInfos);
                                                                }
                                                            }
                                                        });


                                                    }
                                                }
                                            }
                                        }

                                    }catch (Exception e){
                                        Log.w("ProfileFollowersScreen", "Following response could not be read", e);
                                    }

                                }

                                @Override
                                public void collectionCallback(String collectionId, SSMap result) {
                                }

                                @Override
                                public void methodCallback(SSMap result) {
                                }

                            });
                }catch(Exception e){
                }

                ////// second fragment

                Map<String, Object> followersParams = new HashMap<>();
                ArrayList<Integer> followedUserIds = new ArrayList<>();
                followedUserIds.add(profileId);
                // The Followers request is sent with followingUserIds=[profileId], the reverse of
                // the first request.
                followersParams.put("followingUserIds", followedUserIds);
                try{

                    activity.getApp().getApi().addRequestWhenConnected("users.followers.search", followersParams,
                            new apiCallback() {
                                @Override
                                public void apiCallback(SSMap result) {
                                    try{

                                        SSMap response = result.getMap("response");
                                        if( response != null) {
                                            SSMap resultResponse = response.getMap("result");
                                            if( resultResponse != null) {
                                                SSMap collections = resultResponse.getMap("collections");
                                                if( collections != null) {
                                                    SSMap userFollowerCollection = collections.getMap("userFollowerCollection");
                                                    if( userFollowerCollection != null) {
                                                        ArrayList successList = (ArrayList)userFollowerCollection.getObject("list");

                                                        final ArrayList<UserInfo> followersInfos = new ArrayList<>();

                                                        for( Object obj : successList){
                                                            if( obj instanceof Map){
                                                                Map thisFollow = (Map)obj;
                                                                Integer followingUserId = (Integer)thisFollow.get("followingUserId");
                                                                // Reverse filter: keeps rows where the profile is
                                                                // the one followed and looks up the follower's
                                                                // userId. With profileId 7, a row {userId: 3,
                                                                // followingUserId: 7} adds user 3 to Followers.
                                                                if( followingUserId != null && followingUserId == profileId) {

                                                                    Map<String, Object> userInfo = new HashMap<>();
                                                                    userInfo.put("userId", thisFollow.get("userId"));

                                                                    UserInfo info = new UserInfo();

                                                                    info.id = (Integer)mAPI.collectionMan.getValue("user/userId", userInfo);
                                                                    info.username = mAPI.collectionMan.getValueAsString("user/username", userInfo);
                                                                    info.fullName = mAPI.collectionMan.getValueAsString("user/fullName", userInfo);
                                                                    info.city = mAPI.collectionMan.getValueAsString("user/city", userInfo);
                                                                    info.imageUrl = mAPI.collectionMan.getValueAsString("user/imageThumbnailUrl", userInfo);
                                                                    info.userRankId = (Integer)mAPI.collectionMan.getValue("user/userRankId", userInfo);
                                                                    followersInfos.add(info);

                                                                }
                                                            }
                                                        }
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Index 1 is the Followers page, the second one
                                                                // created in onCreateView.
                                                                Fragment nextFrag = fragments.get(1);

                                                                if( nextFrag != null && nextFrag instanceof FollowFragment){
                                                                    ((FollowFragment)fragments.get(1)).setData(followersInfos);
                                                                }
                                                            }
                                                        });


                                                    }
                                                }
                                            }
                                        }

                                    }catch (Exception e){
                                        Log.w("ProfileFollowersScreen", "Followers response could not be read", e);
                                    }

                                }

                                @Override
                                public void collectionCallback(String collectionId, SSMap result) {
                                }

                                @Override
                                public void methodCallback(SSMap result) {
                                }

                            });
                }catch(Exception e){
                }
            }
        }, 50);

        return rootView;

    }

    /**
     * Gives each tab an empty content view from TabFactory before adding it; the order of addTab
     * calls sets the index that onTabChanged passes to the pager.
     */
    private void addTab(TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
    {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(new TabFactory(getActivity()));

        // Add the tab to the specs
        tabHost.addTab(tabSpec);


    }

    @Override
    public void onTabChanged(String tabId) {
        // Uses the tab index rather than tabId, which works because tabs and pages were added in
        // the same order.
        int pos = this.tabHost.getCurrentTab();
        viewPager.setCurrentItem(pos);
    }
    @Override
    public void onPageSelected(int position) {
        // Reverse direction: a swipe selects the matching tab. Setting the tab fires onTabChanged,
        // which points the pager at the page it is already showing.
        tabHost.setCurrentTab(position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


}
