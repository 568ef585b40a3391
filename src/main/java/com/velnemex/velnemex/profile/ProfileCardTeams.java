/*
 * Shows a profile's favorite-teams card: a header with the total team count, a short list of up to
 * three teams, and a see-all panel that opens the full list. The constructor wires a TeamsAdapter
 * into the nested RecyclerView and routes team clicks to screens. Bind then points the see-all
 * panel at the profile and requests "users.teams.subscriptions.search". Its callback gathers the
 * team ids the profile manages and the first three teams, then hands both to the adapter on the UI
 * thread. If the response lacks the team list, the card stays as it was.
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
import com.velnemex.velnemex.adapters.TeamInfo;
import com.velnemex.velnemex.adapters.TeamsAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.ProfileTeamsScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileCardTeams extends RecyclerView.ViewHolder {

    protected SSActivity ctx;
    protected RecyclerView teamsList;
    protected LinearLayout seeAllPanel;
    protected TextView favTeamsTextView;
    /**
     * Created once per holder and reused across binds; each successful response replaces its
     * managed ids and teams.
     */
    protected TeamsAdapter teamsAdapter;

    public ProfileCardTeams(View itemView, SSActivity ctx){
        super(itemView);
        this.ctx = ctx;

        favTeamsTextView = (TextView) itemView.findViewById(R.id.fav_teams);
        seeAllPanel = (LinearLayout) itemView.findViewById(R.id.see_all_panel);

        teamsList = (RecyclerView) itemView.findViewById(R.id.teams_list);
        // The nested list lays out its rows vertically, using the activity as the layout manager's
        // context.
        teamsList.setLayoutManager(new LinearLayoutManager(ctx));

        teamsAdapter = new TeamsAdapter(ctx.getApp().getApi(), ctx);
        teamsList.setAdapter(teamsAdapter);
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it need not
        // re-measure itself on each update.
        teamsList.setHasFixedSize(true);
        teamsAdapter.setTeamClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int itemId) {
                // Positive ids open that team's screen with "teamId" in the arguments. An id of -1
                // returns to AppScreen.DEFAULT, the recommended games screen. Zero and other
                // negative values are ignored.
                if (itemId > 0) {
                    // Activate the Team profile
                    Bundle args = new Bundle();
                    args.putInt("teamId", itemId);
                    ScreenManager.activateScreen(ctx, new TeamScreen(), args);
                } else if (itemId == -1) {
                    // Activate the Home screen
                    ScreenManager.activateScreen(ctx, AppScreen.DEFAULT);
                }
            }
        });
        teamsAdapter.setOnDontShowSelections(true);
    }

    public static View createView(ViewGroup parent){
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card_teams, parent, false);
    }

    /**
     * The card asks the server for teams sorted by "interest", while the see-all link opens the
     * full list sorted "alpha".
     */
    public void bind(final int profileId){

        // Request Team Subscriptions
        Map<String, Object> params = new HashMap<>();
        params.put("userId", profileId);
        params.put("sortBy", "interest");
        try {
            // The see-all click is set before the request, so it works even if the request fails
            // or returns nothing. It captures profileId, so a later bind replaces it with the new
            // profile.
            seeAllPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putInt("profile_id", profileId);
                    args.putString("sort_by", "alpha");
                    ScreenManager.activateScreen(ctx, new ProfileTeamsScreen(), args);
                }
            });
            ctx.getApp().getApi().addRequestWhenConnected("users.teams.subscriptions.search", params, new apiCallback() {
                @Override
                public void apiCallback(SSMap resp) {
                    try {
                        SSMap response = resp.getMap("response");
                        if (response != null) {
                            SSMap result = response.getMap("result");
                            if (result != null) {
                                SSMap collections = result.getMap("collections");
                                if (collections != null) {
                                    // Created before the manager collection is checked, so the
                                    // adapter receives a list even when that collection is absent;
                                    // in that case the list is empty.
                                    final ArrayList managedTeamIds = new ArrayList();
                                    SSMap generalManagerCollection = collections.getMap("generalManagerCollection");
                                    if (generalManagerCollection != null) {
                                        ArrayList managerList = (ArrayList) generalManagerCollection.getObject("list");
                                        if (managerList != null) {
                                            // Entries that are not maps are skipped. For map
                                            // entries, only those whose userId equals profileId
                                            // add their teamId, so rows for other users in the
                                            // response are ignored.
                                            for (Object manager : managerList) {
                                                if (manager instanceof Map) {
                                                    Map managerMap = (Map) manager;
                                                    int userId = ((Integer) managerMap.get("userId"));
                                                    if (userId == profileId) { // Right user
                                                        managedTeamIds.add((Integer) managerMap.get("teamId"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    SSMap teamCollection = collections.getMap("teamCollection");
                                    if (teamCollection != null) {
                                        ArrayList teamList = (ArrayList) teamCollection.getObject("list");
                                        if (teamList != null) {

                                            // The count is the full list size, taken before
                                            // trimming, so the header reports the total while at
                                            // most three rows are shown. With seven teams the
                                            // header reads "Favorite Teams • 7" and the list holds
                                            // the first three.
                                            final int count = teamList.size();
                                            int max = 3;
                                            final ArrayList<TeamInfo> teams = new ArrayList<>();
                                            // Each raw entry is wrapped in a TeamInfo in server
                                            // order, stopping once max entries are collected; a
                                            // shorter list is taken whole.
                                            for(Object o : teamList){
                                                teams.add(new TeamInfo(o));
                                                if(teams.size() >= max)
                                                    break;
                                            }

                                            // The adapter and views are updated on the UI thread
                                            // because this code runs inside the API callback.
                                            ctx.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // With an empty list, the see-all panel is hidden
                                                    // and the adapter is given the empty list.
                                                    if (count > 0) {
                                                        // The bullet and count are formatted into one header
                                                        // string, for example "Favorite Teams • 2".
                                                        favTeamsTextView.setText(String.format("Favorite Teams • %d", count));
                                                        teamsAdapter.setManaged(managedTeamIds);
                                                        teamsAdapter.setTeams(teams);
                                                        seeAllPanel.setVisibility(View.VISIBLE);
                                                    } else {
                                                        favTeamsTextView.setText("No Favorite Teams");
                                                        teamsAdapter.setManaged(managedTeamIds);
                                                        teamsAdapter.setTeams(teams);
                                                        seeAllPanel.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void collectionCallback(String s, SSMap ssMap) {

                }

                @Override
                public void methodCallback(SSMap ssMap) {

                }
            });
        } catch (Exception ex){
        }
    }
}
