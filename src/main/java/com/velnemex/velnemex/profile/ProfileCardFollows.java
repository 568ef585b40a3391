/*
 * Shows two horizontal lists on a profile card: the users a profile follows and the users
 * following it. The constructor finds the card's views, gives each list its own horizontal layout
 * manager and FollowAdapter, and wires clicks that open another profile or the default screen.
 * bind reads the profile's display name, points the see-all panel at the full followers screen,
 * and queues two users.followers.search requests, one filtered by userIds and one by
 * followingUserIds. Each response is unpacked in its callback, then posted to the UI thread to set
 * the heading, the adapter data and whether the list or its empty-state text shows.
 */
package com.velnemex.velnemex.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.FollowAdapter;
import com.velnemex.velnemex.adapters.FollowInfo;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ProfileFollowersScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileCardFollows extends RecyclerView.ViewHolder {

    /**
     * Used to create layout managers and adapters, to reach the API and screen manager, and to run
     * view updates on its UI thread.
     */
    protected SSActivity ctx;

    /**
     * Views for the users this profile follows; the heading shows name and count, and the none
     * text takes the list's place when it is empty.
     */
    protected TextView usersFollowedView;
    protected TextView noneFollowedView;
    /**
     * Does nothing on click until bind sets its listener for the bound profile.
     */
    protected LinearLayout seeAllPanel;
    protected RecyclerView followedList;
    protected FollowAdapter followedAdapter;

    /**
     * The matching views for the users who follow this profile, filled by the second request in
     * bind.
     */
    protected TextView usersFollowingView;
    protected TextView noneFollowingView;
    protected RecyclerView followersList;
    protected FollowAdapter followersAdapter;

    public ProfileCardFollows(final View itemView, final SSActivity ctx) {
        super(itemView);

        this.ctx = ctx;

        noneFollowedView = itemView.findViewById(R.id.none_followed);
        usersFollowedView = itemView.findViewById(R.id.users_followed);
        seeAllPanel = itemView.findViewById(R.id.see_all_panel);

        followedList = itemView.findViewById(R.id.followed_list);
        // A LinearLayoutManager can serve only one RecyclerView, so llm is replaced with a fresh
        // instance before the second list is set up.
        LinearLayoutManager llm = new LinearLayoutManager(ctx);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        followedList.setLayoutManager(llm);
        followedAdapter = new FollowAdapter(ctx);
        followedList.setAdapter(followedAdapter);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        followedList.setHasFixedSize(true);

        followedAdapter.setClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int position) {
                // The clicked value is sent as profile_id when it is above zero, e.g. 42 opens the
                // profile screen with profile_id 42; -1 returns to the default screen, and 0 or
                // any other negative value does nothing.
                if (position > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", position);
                    ScreenManager.activateScreen(ctx, new NewProfileScreen(), bundle);
                } else if (position == -1) {
                    ScreenManager.activateScreen(ctx, AppScreen.DEFAULT);
                }
            }
        });

        noneFollowingView = itemView.findViewById(R.id.none_following);
        usersFollowingView = itemView.findViewById(R.id.users_following);

        followersList = itemView.findViewById(R.id.followers_list);
        llm = new LinearLayoutManager(ctx);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        followersList.setLayoutManager(llm);
        followersAdapter = new FollowAdapter(ctx);
        followersList.setAdapter(followersAdapter);
        followersList.setHasFixedSize(true);

        // Same routing as the followed list, so both lists open profiles the same way.
        followersAdapter.setClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int position) {
                if (position > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", position);
                    ScreenManager.activateScreen(ctx, new NewProfileScreen(), bundle);
                } else if (position == -1) {
                    ScreenManager.activateScreen(ctx, AppScreen.DEFAULT);
                }
            }
        });
    }

    /**
     * Inflates against the parent for layout params but leaves attaching to the RecyclerView.
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.profile_card_follows, parent, false);
    }

    /**
     * Call after construction; calling again for another profile replaces the see-all listener and
     * queues new requests, and whichever response arrives last sets each list.
     */
    public void bind(final int profileId) {

        // Read once here and captured by both response handlers, so both headings use the name as
        // it stood when bind ran.
        Map collectionParams = new HashMap<String, Object>();
        collectionParams.put("userId", profileId);
        final String displayName = ctx.getApp().getApi().collectionMan.getValueAsString("user/displayName", collectionParams);

        // The request takes a list of ids; this one holds only the bound profile, and its results
        // are shown as the users this profile follows.
        Map params = new HashMap<String, Object>();
        ArrayList<Object> ids = new ArrayList<>();
        ids.add(profileId);
        params.put("userIds", ids);

        try {

            // Set on every bind so the panel always opens the followers screen for the current
            // profileId.
            seeAllPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", profileId);
                    ScreenManager.activateScreen(ctx, new ProfileFollowersScreen(), bundle);
                }
            });

            ctx.getApp().getApi().addRequestWhenConnected("users.followers.search", params, new apiCallback() {
                @Override
                public void apiCallback(SSMap resp) {

                    try {
                        // Each level, response, result, collections and userFollowerCollection, is
                        // checked in turn; if any is null the handler ends without touching the
                        // views, so the card keeps what it showed before.
                        SSMap response = resp.getMap("response");
                        if (response != null) {
                            SSMap result = response.getMap("result");
                            if (result != null) {
                                SSMap collections = result.getMap("collections");
                                if (collections != null) {
                                    SSMap userFollowerCol = collections.getMap("userFollowerCollection");
                                    if (userFollowerCol != null) {
                                        // A value that is not an ArrayList makes the cast throw;
                                        // the catch below then leaves the card unchanged.
                                        ArrayList list = (ArrayList)userFollowerCol.getObject("list");

                                        final ArrayList<FollowInfo> userFolloweds = new ArrayList<>();
                                        for (Object userFollower : list) {
                                            // Uses the one-argument FollowInfo constructor, while
                                            // the followers list passes false as a second
                                            // argument.
                                            userFolloweds.add(new FollowInfo(userFollower));
                                        }
                                        // The list is built in the callback, and only the view
                                        // changes are posted here so that they run on the UI
                                        // thread.
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // With display name "Sam" and 3 entries this reads
                                                // "Users Sam follows • 3"; an empty list gives "•
                                                // 0".
                                                usersFollowedView.setText(String.format("Users %s follows • %d", displayName, userFolloweds.size()));

                                                followedAdapter.setData(userFolloweds);
                                                // Exactly one of the list and the none text is
                                                // visible after each response, e.g. 0 entries hides
                                                // the list and shows the none text.
                                                if (userFolloweds.size() > 0) {
                                                    followedList.setVisibility(View.VISIBLE);
                                                    noneFollowedView.setVisibility(View.GONE);
                                                } else {
                                                    followedList.setVisibility(View.GONE);
                                                    noneFollowedView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }

                // Only apiCallback is used; this and methodCallback are overridden to do nothing.
                @Override
                public void collectionCallback(String key, SSMap map) {

                }

                @Override
                public void methodCallback(SSMap map) {

                }
            });

        } catch (Exception e) {
        }

        // A new map is made rather than clearing the old one, so the first request's userIds map
        // stays as it was when handed to the API.
        params = new HashMap<String, Object>();
        ArrayList<Object> followingIds = new ArrayList<>();
        followingIds.add(profileId);
        // Filters by followingUserIds instead, and its results are shown as the users following
        // this profile.
        params.put("followingUserIds", followingIds);

        try {

            // Queued independently of the first request, so the two lists may fill in either
            // order.
            ctx.getApp().getApi().addRequestWhenConnected("users.followers.search", params, new apiCallback() {
                @Override
                public void apiCallback(SSMap resp) {

                    try {
                        SSMap response = resp.getMap("response");
                        if (response != null) {
                            SSMap result = response.getMap("result");
                            if (result != null) {
                                SSMap collections = result.getMap("collections");
                                if (collections != null) {
                                    SSMap userFollowerCol = collections.getMap("userFollowerCollection");
                                    if (userFollowerCol != null) {
                                        ArrayList list = (ArrayList)userFollowerCol.getObject("list");

                                        final ArrayList<FollowInfo> userFollowers = new ArrayList<>();
                                        for (Object userFollower : list) {
                                            // Passes false as the second FollowInfo argument,
                                            // unlike the followed list.
                                            userFollowers.add(new FollowInfo(userFollower, false));
                                        }
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // With display name "Sam" and 5 entries this reads
                                                // "Users following Sam • 5".
                                                usersFollowingView.setText(String.format("Users following %s • %d", displayName, userFollowers.size()));

                                                followersAdapter.setData(userFollowers);
                                                // Same visibility rule as the followed list, applied
                                                // to the followers list and its none text.
                                                if (userFollowers.size() > 0) {
                                                    followersList.setVisibility(View.VISIBLE);
                                                    noneFollowingView.setVisibility(View.GONE);
                                                } else {
                                                    followersList.setVisibility(View.GONE);
                                                    noneFollowingView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }

                // Unused here, like methodCallback below; only apiCallback carries the response.
                @Override
                public void collectionCallback(String key, SSMap map) {

                }

                @Override
                public void methodCallback(SSMap map) {

                }
            });

        } catch (Exception e) {
        }
    }

}
