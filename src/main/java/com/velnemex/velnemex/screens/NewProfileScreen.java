/*
 * Shows a user profile as a RecyclerView list backed by ProfileAdapter. The profile id comes from
 * arguments or saved state. On first creation onCreateView queues a users.get request and gives
 * the first user supplement map to the adapter on the UI thread. Two local broadcast receivers,
 * registered in onResume and removed in onPause, refresh the follow button and end loading. The
 * scroll position is kept two ways: listState is captured whenever scrolling stops, and
 * linearLayoutMgrState goes through the saved-state bundle.
 */
package com.velnemex.velnemex.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.ProfileAdapter;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NewProfileScreen extends SSFragment {
    /**
     * Broadcast actions this screen listens for through LocalBroadcastManager.
     */
    public final static String ActivityUpdated = "activity_updated";
    public final static String FollowerDataUpdated = "follower_data_updated";

    /**
     * Falls back to the value of mAPI.getUserId() when the bundle has no "profile_id".
     */
    int profileId;
    View rootView;
    ProfileAdapter profileAdapter;
    RecyclerView profileList;
    LinearLayoutManager linearLayoutMgr;
    /**
     * Scroll state restored from the bundle; it is applied once the ActivityUpdated broadcast
     * arrives.
     */
    Parcelable linearLayoutMgrState;
    BroadcastReceiver updateFollowButton;
    BroadcastReceiver updateActivityState;
    /**
     * Set only by the ActivityUpdated receiver. When true, a later onCreateView reuses
     * supplementData instead of requesting again.
     */
    boolean loaded = false;
    HashMap  supplementData;
    /**
     * Snapshot taken each time scrolling goes idle, then reapplied after broadcasts and on resume.
     */
    Parcelable listState = null;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        handleArguments(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("profile_id", profileId);
            if (linearLayoutMgr != null) {
                // Captured at save time so the bundle holds the current scroll position.
                linearLayoutMgrState = linearLayoutMgr.onSaveInstanceState();
                outState.putParcelable("layout_mgr", linearLayoutMgrState);
            }
        }
    }

    protected void handleArguments(Bundle args) {
        if (args != null) {
            linearLayoutMgrState = args.getParcelable("layout_mgr");
            profileId = args.getInt("profile_id", mAPI.getUserId().intValue());
        }
    }

    @Override
    public void actionButtonClicked(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On first creation the bundle is null and the null check keeps the values from
        // setArguments.
        handleArguments(savedInstanceState);

        final SSActivity activity = getSSActivity();
        if (activity == null)
            return null;

        // Hidden again only by the ActivityUpdated receiver.
        activity.showLoadingScreen(true);
        rootView = inflater.inflate(R.layout.new_profile_screen, container, false);
        linearLayoutMgr = new LinearLayoutManager(activity);

        profileList = rootView.findViewById(R.id.profile_list);
        profileList.setLayoutManager(linearLayoutMgr);
        profileAdapter = new ProfileAdapter(activity);
        profileAdapter.setId(profileId);
        profileList.setAdapter(profileAdapter);

        profileList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    listState = linearLayoutMgr.onSaveInstanceState();
                }
            }
        });

        Map params = new HashMap<String, Object>();
        // One-element id list; the includeUserSupplements flag asks for userSupplementCollection
        // in the response.
        params.put("userIds", new ArrayList<Integer>(Arrays.asList(this.profileId)));
        params.put("includeUserSupplements", true);
        try {
            if (loaded == false) {
                activity.getApp().getApi().addRequestWhenConnected("users.get", params, new apiCallback() {
                    @Override
                    public void apiCallback(SSMap data) {
                        // Responses for other methods are ignored.
                        String method = data.getString("method");
                        if ("users.get".equals(method)) {
                            final SSActivity activity = getSSActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupActionBar();
                                    }
                                });

                                // Walks response, result, collections, userSupplementCollection
                                // and list. A missing level stops quietly, and only the first list
                                // element is used.
                                SSMap response = data.getMap("response");
                                if (response != null) {
                                    SSMap result = response.getMap("result");
                                    if (result != null) {
                                        SSMap collections = result.getMap("collections");
                                        if (collections != null) {
                                            SSMap userSupplements = collections.getMap("userSupplementCollection");
                                            if (userSupplements != null) {
                                                final ArrayList<HashMap>list = (ArrayList<HashMap>)userSupplements.getObject("list");
                                                if (list != null && list.size() > 0) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The assignment runs inside the UI-thread runnable,
                                                            // so the cached map and the adapter change together.
                                                            supplementData = list.get(0);
                                                            profileAdapter.setSupplementData(supplementData);
                                                            profileAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void methodCallback(SSMap data) {}

                    @Override
                    public void collectionCallback(String collection, SSMap data) {}
                });
            } else {
                // On a later view creation the cached supplement and the last scroll snapshot are
                // reused without a request.
                profileAdapter.setSupplementData(supplementData);
                profileAdapter.notifyDataSetChanged();
                if (listState != null) {
                    linearLayoutMgr.onRestoreInstanceState(listState);
                }


            }
        } catch (Exception e) {

        }

        updateFollowButton = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // listState is reapplied after the button refresh so the list stays where the user
                // left it.
                profileAdapter.updateFollowButton();
                if (listState != null && listState != null) {
                    linearLayoutMgr.onRestoreInstanceState(listState);
                }
            }
        };

        updateActivityState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Bundle state is restored first and listState second, so the newer scroll
                // snapshot wins when both exist.
                loaded = true;
                activity.showLoadingScreen(false);
                if (linearLayoutMgrState != null && linearLayoutMgr != null) {
                    linearLayoutMgr.onRestoreInstanceState(linearLayoutMgrState);
                }
                if (listState != null && listState != null) {
                    linearLayoutMgr.onRestoreInstanceState(listState);
                }
            }
        };

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateFollowButton);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateActivityState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Paired with the removal in onPause, so broadcasts sent while paused are not
            // received.
            LocalBroadcastManager.getInstance(activity).registerReceiver(updateFollowButton, new IntentFilter(FollowerDataUpdated));
            LocalBroadcastManager.getInstance(activity).registerReceiver(updateActivityState, new IntentFilter(ActivityUpdated));
        }
        // listState is reapplied 800 ms after resuming.
        profileList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listState != null && listState != null) {
                    linearLayoutMgr.onRestoreInstanceState(listState);
                }
            }
        }, 800);
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            // Unlike NewGamePostScreen, this does not hide the action bar.
            activity.resetOptionsMenu();
            activity.invalidateOptionsMenu();
        }
    }

}
