/*
 * Lists the users subscribed to a team in a RecyclerView backed by TeamFansListAdapter. On the
 * first view build it requests up to 300 subscriptions for the team, keeps the returned user list
 * in a field and hands it to the adapter on the UI thread. When the view is rebuilt in the same
 * instance, the cached list is reused without a request, and the scroll position saved in onPause
 * is restored. The team id must be set before the view is built, and it is kept across recreation
 * through the saved-instance Bundle.
 */
package com.velnemex.velnemex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.TeamFansListAdapter;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TeamFanCollectionFragment extends SSFragment {
    private int teamId;
    private RecyclerView fansListView;

    /**
     * Raw user list from the last successful search, null until then. It lives only in this
     * instance, so a fragment recreated from a Bundle fetches the list again.
     */
    private ArrayList cachedSubscribedUsers;
    private TeamFansListAdapter fansListAdapter;

    /**
     * Saved in onPause and applied only when the cached list is reused; after a fresh fetch the
     * adapter is filled later and no position is restored.
     */
    private Parcelable listState;
    private LinearLayoutManager linearLayoutMgr;

    public TeamFanCollectionFragment() {
        teamId = 0;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A recreated fragment gets its team back from the saved state.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getInt("teamId");
        }
        return inflater.inflate(R.layout.team_fan_collection_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("teamId", teamId);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (linearLayoutMgr != null) {
            // linearLayoutMgr stays null if the host was not an SSActivity, so nothing is saved
            // then.
            listState = linearLayoutMgr.onSaveInstanceState();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fansListView = (RecyclerView)view.findViewById(R.id.fans_list);
        // Declares that item changes do not change the RecyclerView's own size.
        fansListView.setHasFixedSize(true);

        final FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof SSActivity) {
            linearLayoutMgr = new LinearLayoutManager(activity);
            fansListView.setLayoutManager(linearLayoutMgr);

            final SSActivity mActivity = (SSActivity)activity;
            final VelneMexApplication app = mActivity.getApp();

            if (app != null) {               final SSAPI api = app.getApi();
                if (api != null) {
                    fansListAdapter = new TeamFansListAdapter();
                    fansListAdapter.setApiCollectionMgr(api.collectionMan);
                    fansListAdapter.setActivity(mActivity);
                    fansListView.setAdapter(fansListAdapter);

                    // A cached list means no network call for this view build.
                    if (cachedSubscribedUsers != null) {
                        fansListAdapter.setSubscribedUsers(cachedSubscribedUsers);

                        if (listState != null) {
                            fansListView.getLayoutManager().onRestoreInstanceState(listState);
                        }
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        // The search takes a list of team ids, and this one holds only this
                        // fragment's team; count caps the result at 300 users.
                        params.put("teamIds", new ArrayList<Integer>(Arrays.asList(this.teamId)));
                        params.put("count", 300);

                        api.addRequestWhenConnected("teams.subscriptions.search", params, new apiCallback() {
                            @Override
                            public void apiCallback(SSMap response) {
                                // Walks response.result.collections.userCollection.list; if any
                                // level is missing, the callback ends without touching the cache
                                // or the adapter.
                                SSMap sRes = response.getMap("response");
                                if (sRes != null) {
                                    SSMap result = sRes.getMap("result");
                                    if (result != null) {
                                        SSMap collections = result.getMap("collections");
                                        if (collections != null) {
                                            SSMap userCollection = collections.getMap("userCollection");
                                            if (userCollection != null) {
                                                final ArrayList subscribedUsers = (ArrayList)userCollection.getObject("list");
                                                if (subscribedUsers != null) {
                                                    // The cache is stored on the callback's thread,
                                                    // while the adapter is only touched inside
                                                    // runOnUiThread.
                                                    cachedSubscribedUsers = subscribedUsers;
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fansListAdapter.setSubscribedUsers(subscribedUsers);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void collectionCallback(String path, SSMap response) {}

                            @Override
                            public void methodCallback(SSMap response) {}
                        });
                    }
                }
            }
        }
    }
}
