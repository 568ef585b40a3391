/*
 * Lists followed teams, either the signed-in user's own in edit mode, or another user's read-only.
 * onCreateView decides the mode from profile_id and sends a subscription search; its callback
 * collects the subscribed team ids and the ids of teams the profile user manages, then fills the
 * adapter on the UI thread. In own mode, refreshView also fills the list from the API's subscribed
 * teams whenever onStart, a search result or an unsubscribe result triggers it. In profile mode
 * refreshView does nothing, so only the request's callback sets the list. setupActionBar titles
 * the screen "My Teams" or with the viewed user's display name.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.TeamCellAdapter;
import com.velnemex.velnemex.TeamCellSelectedListener;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ManageTeamsScreen extends SSFragment {


    protected ListView listView;
    protected TeamCellAdapter mAdapter;
    protected boolean editing = false;
    protected TextView emptyTextView = null;
    /**
     * -1 means the signed-in user; any other id selects that user's teams.
     */
    protected int profileId = -1;
    /**
     * Set in onCreateView; true makes refreshView skip, leaving the list to the profile request.
     */
    protected boolean profileMode = false;
    /**
     * Sort key sent with the request; "interest" unless the arguments give another.
     */
    protected String sortBy = "interest";

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        handleArguments(args);
    }

    protected void handleArguments(Bundle args)
    {
        if (args == null) {
            return;
        }

        profileId = args.getInt("profile_id", -1);
        sortBy = args.getString("sort_by", "interest");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A saved bundle that lacks these keys resets profileId to -1 and sortBy to "interest"; a
        // null bundle keeps the values from setArguments.
        handleArguments(savedInstanceState);

        // Main view
        View view = (View) inflater.inflate(R.layout.generic_list, container, false);

        // List view
        listView = (ListView) view.findViewById(R.id.RGF_listView);
        TeamCellSelectedListener callback = new TeamCellSelectedListener(getSSActivity());
        emptyTextView = (TextView) view.findViewById(R.id.RGF_emptyTextView);
        emptyTextView.setText(getResources().getString(R.string.no_teams_followed_msg));
        listView.setOnItemSelectedListener(callback);
        listView.setOnItemClickListener(callback);

        mAdapter = new TeamCellAdapter(getSSActivity());

        listView.setAdapter(mAdapter);


        SSActivity activity = getSSActivity();
        if (activity != null) {

            // Viewer profile or user profile?
            if (profileId != -1 && profileId != activity.getApp().getApi().getUserId()) {
                mAdapter.setEditMode(false);
                profileMode = true;
            }
            else {
                mAdapter.setEditMode(true);
                profileMode = false;
            }


            HashMap params = new HashMap();
            // -1 is sent unchanged when viewing the signed-in user.
            params.put("userId", profileId);
            params.put("sortBy", sortBy);

            // If queuing the request throws, this path loads no list.
            try {
                // The request is sent once the API is connected, and the anonymous callback below
                // handles its result instead of this fragment's apiCallback.
                mAPI.addRequestWhenConnected("users.teams.subscriptions.search", params, new apiCallback() {
                    @Override
                    public void apiCallback(SSMap param) {
                        // Any exception while reading the response, such as a missing userId or a
                        // value of an unexpected type, ends the update silently.
                        try {
                            SSMap response = param.getMap("response");
                            // Each missing level of response.result.collections ends the callback
                            // with the screen unchanged.
                            if (response == null) {
                                return;
                            }

                            SSMap result = response.getMap("result");
                            if (result == null) {
                                return;
                            }

                            SSMap collections = result.getMap("collections");
                            if (collections == null) {
                                return;
                            }


                            final ArrayList managerList = new ArrayList<>();
                            SSMap managersMap = collections.getMap("generalManagerCollection");
                            if (managersMap != null) {
                                ArrayList managerArray = (ArrayList) managersMap.getObject("list");
                                if (managerArray != null) {
                                    for (Object item : managerArray) {
                                        if (item instanceof Map) {
                                            Map obj = (Map) item;
                                            int userId = ((Integer) obj.get("userId")).intValue();
                                            // A manager entry counts when it belongs to the
                                            // profile user or, with profileId -1, to the signed-in
                                            // user; for example, with profileId -1 and signed-in
                                            // id 42, only entries with userId 42 add their teamId.
                                            if (userId == profileId || (profileId == -1 && userId == activity.getApp().getApi().getUserId())) {
                                                managerList.add((Integer) obj.get("teamId"));
                                            }
                                        }
                                    }
                                }
                            }

                            SSMap subsInfo = collections.getMap("userTeamSubscriptionCollection");
                            if (subsInfo != null) {

                                // We just need the ids
                                ArrayList list = (ArrayList) subsInfo.getObject("list");
                                final ArrayList teamInfos = new ArrayList<>();
                                if (list != null) {
                                    for (Object obj : list) {
                                        if (obj instanceof Map) {
                                            Map info = ((Map)obj);

                                            // Only the teamId of each subscription is kept; the
                                            // adapter receives ids, not full records.
                                            teamInfos.add((Integer) info.get("teamId"));
                                        }
                                    }
                                }

                                // Views may only be touched on the UI thread, so the parsed result
                                // is applied there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (list != null && list.size() > 0) {
                                            emptyTextView.setVisibility(View.GONE);
                                            listView.setVisibility(View.VISIBLE);

                                            mAdapter.setManaged(managerList);
                                            mAdapter.setTeamList(teamInfos);
                                        }
                                        else {
                                            emptyTextView.setVisibility(View.VISIBLE);
                                            mAdapter.setTeamList(null);
                                            listView.setVisibility(View.GONE);
                                        }

                                        mAdapter.notifyDataSetChanged();

                                    }
                                });
                            }

                        }
                        catch (Exception e) {
                        }
                    }

                    @Override
                    public void methodCallback(SSMap param) {

                    }

                    @Override
                    public void collectionCallback(String collectionName, SSMap collection) {

                    }
                });
            }
            catch (Exception e) {
            }
        }

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // When the user's subscribed teams list has changed, we want to know
        mAPI.notifyMeOfMethodResult(this, "users.teams.subscriptions.search", new HashMap());
        // Also registers for unsubscribe results, so removing a team refreshes the list.
        mAPI.notifyMeOfMethodResult(this, "users.teams.unsubscribe", new HashMap());

        refreshView();
    }


    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();

            if (profileId == -1) {
                activity.setActionBarTitle("My Teams");
            }
            else {
                // Another user's title comes from the user/displayName value looked up for that
                // id.
                HashMap params = new HashMap();
                params.put("userId", profileId);
                String title = activity.getApp().getApi().collectionMan.getValueAsString("user/displayName", params);
                activity.setActionBarTitle(title);
            }

            activity.invalidateOptionsMenu();
        }
    }


    @Override
    public void apiCallback(SSMap param) {
        String method = param.getString("method");
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }

        if ("users.teams.subscriptions.search".equals(method)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }

        if ("users.teams.unsubscribe".equals(method)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    @Override
    public void methodCallback(SSMap param) {
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    @Override
    public void collectionCallback(String collectionName, SSMap collection) {
    }


    protected void refreshView() {

        // Is this valid?
        if (mAPI == null) {
            return;
        }

        // Profile mode lists are loaded by the request in onCreateView
        if (profileMode) {
            return;
        }

        // In own mode this list replaces whatever the request callback set, so the screen shows
        // the result of whichever ran last.
        ArrayList teams = mAPI.getSubscribedTeams();
        if (teams != null && teams.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            mAdapter.setTeamList(teams);
        }
        else {
            // Edit mode is cleared whenever nothing is followed.
            editing = false;
            emptyTextView.setVisibility(View.VISIBLE);
            mAdapter.setTeamList(null);
            listView.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();

    }
}
