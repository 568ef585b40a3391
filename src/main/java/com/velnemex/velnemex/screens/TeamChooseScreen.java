/*
 * Lets the user pick a team for one slot of a game being set up, such as home or away, or start
 * creating a new team. handleArguments loads the temporary game map and the slot name. onStart
 * then queues a recommended-teams search and opens the search field, and apiCallback fills the
 * list on the UI thread. Typing three or more characters searches by name, while shorter text
 * shows the recommended list that apiCallback cached in the API globals. A chosen positive id is
 * written into the temporary game under the slot name and the sub-task ends; an id of -1 opens
 * CreateTeamScreen instead.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.TeamCellAdapter;
import com.velnemex.velnemex.adapters.OnTeamSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TeamChooseScreen extends SSFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, OnTeamSelectedListener {


    private View mEmptyView;
    private TeamCellAdapter mTAdapter;
    private ListView mListView;
    private String mTitle = "";
    /**
     * Temporary game map from mAPI.getTempGame. The chosen team id is stored in it under the key
     * held in mWhichTeam.
     */
    private Map gameSettings = new HashMap();
    /**
     * Key in gameSettings that the chosen team goes under. onStart turns "homeTeamId" and
     * "awayTeamId" into a home or away search hint; any other value sends no hint.
     */
    private String mWhichTeam = null;
    String sportName = null;

    private String searchText;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save various form values
        if (gameSettings != null) {
            // Only the temporary game id and the slot name are saved. The sport name and title are
            // read again from the arguments in onCreateView.
            Integer tempGameId = (Integer) gameSettings.get("tempGameId");
            if (tempGameId != null) {
                outState.putInt("tempGameId", tempGameId);
            }
            if (mWhichTeam != null) {
                outState.putString("whichTeam", mWhichTeam);
            }
        }

    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        handleArguments(arguments);
    }

    protected void handleArguments(Bundle arguments) {
        if (arguments != null) {
            // getInt returns 0 when the key is absent, so the boxed value is never null. A missing
            // or non-positive id falls through to getTempGame(-1).
            Integer tempGameId = arguments.getInt("tempGameId");
            sportName = arguments.getString("sportName",null);
            if (tempGameId != null && tempGameId > 0) {
                gameSettings = mAPI.getTempGame(tempGameId);
            } else {
                gameSettings = mAPI.getTempGame(-1);
            }

            mWhichTeam = arguments.getString("whichTeam");
            mTitle = arguments.getString("title","");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With saved state this restores the temporary game and the slot. It also resets sportName
        // to null and mTitle to an empty string, because those were not saved, and the lines below
        // restore them from the original arguments. With no saved state it does nothing.
        handleArguments(savedInstanceState);
        Bundle arguments = getArguments();
        if (savedInstanceState != null && arguments != null) {
            sportName = arguments.getString("sportName", null);
            mTitle = arguments.getString("title", "");
        }
        View rootView = inflater.inflate(R.layout.team_choose_screen, container, false);

        mListView = (ListView) rootView.findViewById(R.id.TCF_listView);
        mEmptyView = rootView.findViewById(R.id.TGSF_emptyView);
        mListView.setOnItemClickListener(this);


        mTAdapter = new TeamCellAdapter(getSSActivity());
        mTAdapter.setShowTeamCreate(true);
        // Selections reach onTeamSelected both from the adapter directly and through onItemClick
        // on the list.
        mTAdapter.setOnTeamSelectedListener(this);
        mListView.setAdapter(mTAdapter);

        return rootView;
    }

    public void setupActionBar() {

        SSActivity ssActivity = this.getSSActivity();
        if (ssActivity != null) {
            ssActivity.resetOptionsMenu();
            ssActivity.setSearchVisible(true);
            ssActivity.setSearchListener(this);
            ssActivity.setActionBarTitle(mTitle);

            ssActivity.invalidateOptionsMenu();
        }


    }


    public void onStart() {

        super.onStart();

        MenuItem searchItem = this.getSSActivity().getSearchItem();
        // Opens and focuses the search field so the user can type right away; this is skipped when
        // there is no search item.
        if (searchItem != null) {
            searchItem.expandActionView();
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.requestFocus();
        }

        Map getRecTeamParams = new HashMap();

        // For example, mWhichTeam "awayTeamId" sends searchTeam "away". The request carries no
        // teamName, and that absence is what apiCallback uses to recognise it as the recommended
        // list.
        if (mWhichTeam != null) {
            if (mWhichTeam.compareTo("homeTeamId") == 0) {
                getRecTeamParams.put("searchTeam", "home");
            } else if (mWhichTeam.compareTo("awayTeamId") == 0) {
                getRecTeamParams.put("searchTeam", "away");
            }
        }
        getRecTeamParams.put("offset", 0);
        getRecTeamParams.put("count", 50);
        if (sportName != null) {
            getRecTeamParams.put("sportName", sportName);

        }
        // This fragment is passed as the callback, so the result arrives in apiCallback.
        mAPI.addRequestWhenConnected("recommended.teams.search", getRecTeamParams, this);
        ((SSActivity) this.getSSActivity()).showLoadingScreen(true);
        // Clears any earlier search state on the activity.
        SSActivity ssActivity = this.getSSActivity();
        if (ssActivity != null) {
            ssActivity.resetSearch();
        }
    }


    public void apiCallback(SSMap recommendedTeamsResponse) {
        String method = recommendedTeamsResponse.getString("method");
        // Responses to other methods are ignored.
        if (method.compareTo("recommended.teams.search") == 0) {
            final ArrayList teamList;
            boolean gotSome = false;
            final BaseAdapter listAdapter = mTAdapter;

            SSMap response = recommendedTeamsResponse.getMap("response");
            if (response != null) {
                SSMap result = response.getMap("result");
                if (result != null) {
                    teamList = (ArrayList) result.getObject("teamIds");
                    // gotSome is true only for a non-empty teamIds list. A missing response or
                    // result leaves teamList null, and the screen then shows an empty list.
                    if (teamList.size() > 0) {
                        gotSome = true;
                    }
                } else {
                    teamList = null;
                }
            } else {
                teamList = null;
            }

            String teamName = null;
            SSMap params = recommendedTeamsResponse.getMap("params");
            if (params != null) {
                teamName = params.getString("teamName");
            }
            Map globals = mAPI.getGlobals();
            // Only the name-less search from onStart is cached, even when its list is null. Name
            // searches carry teamName and are not stored, so short queries can fall back to the
            // recommendations.
            if (teamName == null && globals != null) {
                globals.put("teamChoose_recTeams", teamList);
            }

            final boolean gotSome2 = gotSome;
            final SSActivity activity = this.getSSActivity();
            // With no activity the list is not updated, although the cache above has already been
            // written.
            if (activity == null) {
                return;
            }
            // Adapter and views change only on the UI thread. The empty view is shown when no
            // teams came back and hidden otherwise.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    activity.showLoadingScreen(false);
                    if (gotSome2) {
                        mTAdapter.setTeamList(teamList);
                        mEmptyView.setVisibility(View.INVISIBLE);
                    } else {
                        mTAdapter.setTeamList(new ArrayList());
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }


    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Log.d("querySubmit", s);

        return false;
    }

    public boolean onQueryTextChange(String newText) {

        searchText = newText;
        if (searchText != null) {
            Log.d("queryChange", searchText);
        }
        // Under three characters no request is sent. For example, "ab" shows the cached
        // recommendations, while "abc" sends a name search for "abc" below.
        if (searchText == null || searchText.length() < 3) {

            Map globals = mAPI.getGlobals();
            if (globals != null) {
                ArrayList lastLoadedTeams = (ArrayList) globals.get("teamChoose_recTeams");
                if (lastLoadedTeams == null) {
                    lastLoadedTeams = new ArrayList();
                }
                // This is a reference comparison: the list is swapped only when the adapter does
                // not already hold that exact cached list object.
                if (mTAdapter != null && mTAdapter.getTeamList() != lastLoadedTeams) {
                    final ArrayList teams = lastLoadedTeams;
                    this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            mTAdapter.setTeamList(teams);
                            mEmptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                            mTAdapter.notifyDataSetChanged();

                        }
                    });
                }
            } else {
                // With no globals there is no cache to fall back on, so only the empty view is
                // shown and the list is left as it was.
                if (mEmptyView != null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Map getRecTeamParams = new HashMap();

            getRecTeamParams.put("teamName", searchText);
            getRecTeamParams.put("offset", 0);
            getRecTeamParams.put("count", 50);
            if (sportName != null) {
                getRecTeamParams.put("sportName", sportName);

            }
            ((SSActivity) this.getSSActivity()).showLoadingScreen(true);
            mAPI.addRequestWhenConnected("recommended.teams.search", getRecTeamParams, this);

        }

        // Returning false lets the SearchView keep its default handling.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // Without settings, an adapter or a slot name there is nowhere to store a pick, so the
        // sub-task ends with no change.
        if (gameSettings == null || mTAdapter == null || mWhichTeam == null || mWhichTeam.length() < 1) {
            ScreenManager.endSubTask(this.getSSActivity());
            return;
        }
        Integer teamId = mTAdapter.getTeamIdAtIndex(position);
        this.onTeamSelected(teamId);


    }

    @Override
    public void onTeamSelected(Integer teamId) {
        // A positive id is stored in the temporary game under the slot key, for example
        // {"awayTeamId": 42}, and then the sub-task ends.
        if (teamId != null && teamId > 0) {

            gameSettings.put(mWhichTeam, teamId);
            ScreenManager.endSubTask(this.getSSActivity());
        } else if (teamId != null && teamId == -1) {
            Map tempGame = mAPI.getTempGame(-1);
            if (mWhichTeam != null && mWhichTeam.length() > 0) {
                tempGame.put("whichTeam", mWhichTeam);
                tempGame.put("addingToTempGameId", gameSettings.get("tempGameId"));
            }
            Bundle createTeamArgs = new Bundle();
            createTeamArgs.putInt("tempTeamId", (Integer) tempGame.get("tempGameId"));
            ScreenManager.activateScreen(this.getSSActivity(), new CreateTeamScreen(), createTeamArgs);
        }
    }
}
