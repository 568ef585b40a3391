/*
 * Lets the user pick teams to follow by browsing a tree of team tiers and searching team names.
 * Creating the view requests the tier list. When the tiers arrive they fill the tier adapter and
 * start a team search for the current tier and query. Tapping a tier slides in its children, and
 * tapping the back area slides back to its parent; either way the teams are then reloaded. Tapping
 * a team subscribes or unsubscribes it, and each reply triggers a subscriptions refresh that
 * updates the count text and the continue button. All replies arrive in apiCallback, dispatched by
 * their "method" string.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.TeamInfo;
import com.velnemex.velnemex.adapters.TeamTier;
import com.velnemex.velnemex.adapters.TeamTiersAdapter;
import com.velnemex.velnemex.adapters.TeamsAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NewTeamPickScreen extends SSFragment {

    LinearLayout rootView;
    Button letsGo;
    SearchView searchBox;
    TextView selectCount;

    RecyclerView teamsList;
    RecyclerView tiersList;
    TeamsAdapter teamsAdapter;
    TeamTiersAdapter teamTiersAdapter;
    TextView tierDisplay;

    LinearLayout tierSelectPanel;
    ImageView tierBackground;
    RelativeLayout tiersBack;

    Animation inAnim;
    Animation outAnim;

    /**
     * Static, so it is shared by every instance of this screen. It is emptied at each onCreateView
     * and collects the team ids the user subscribed to from this screen, with an id removed again
     * when it is unsubscribed.
     */
    public static Set<Integer> onboardTeamSet = new HashSet<>();
    private final String TAG = NewTeamPickScreen.class.getSimpleName();
    ImageView tiersBackArrow;
    /**
     * Replaced as a whole by each "teamTiers.search" reply that carries a list. findParentTier
     * walks it to find the tier above the current one.
     */
    ArrayList<TeamTier> teamTiers = new ArrayList<>();

    /**
     * First visible row of the tier list at the moment tier 1 was left. Going back into tier 1
     * scrolls to this row.
     */
    int scrollPosition = 0;


    /**
     * Wraps this fragment as the callback for a team search and remembers the query text the
     * request was made with. When the reply arrives, the two-argument apiCallback compares that
     * text with the current query and drops replies for outdated queries. The other callbacks are
     * passed through unchanged.
     */
    public class SearchCallbackProxy implements apiCallback {

        final String searchTextAtRequest;
        final NewTeamPickScreen target;

        SearchCallbackProxy(
                String _searchText,
                NewTeamPickScreen _target) {
            searchTextAtRequest = _searchText;
            target = _target;
        }

        @Override
        public void apiCallback(SSMap response) {
            if (target != null) {
                target.apiCallback(response, searchTextAtRequest);
            }
        }

        @Override
        public void collectionCallback(String method, SSMap response) {
            if (target != null) {
                target.collectionCallback(method, response);
            }
        }

        @Override
        public void methodCallback(SSMap response) {
            if (target != null) {
                target.methodCallback(response);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (LinearLayout)inflater.inflate(R.layout.new_team_pick_screen, container, false);
        // Starts a fresh onboarding selection each time the view is built.
        onboardTeamSet.clear();

        final SSActivity activity = getSSActivity();
        // Without an activity, the bare layout is returned with no adapters or listeners attached.
        if(activity == null) {
            return rootView;
        }

        inAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_from_left);
        outAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);

        searchBox = (SearchView)rootView.findViewById(R.id.search_box);
        searchBox.setQueryHint("Search for teams");
        searchBox.setIconifiedByDefault(false);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke empties the list first. A query of 1 or 2 characters then leaves
                // it empty and sends no request. Example: "ab" shows nothing, "" searches the
                // whole current tier, and "abc" searches by name.
                teamsAdapter.clear();
                String searchText = s.trim();
                if((searchText.length() < 3) && (searchText.length() != 0)) {
                    return false;
                }

                doSearch();
                return true;
            }
        });

        selectCount = (TextView)rootView.findViewById(R.id.select_count);

        letsGo = (Button)rootView.findViewById(R.id.lets_go);
        letsGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets a flag on the games screen before switching to the default screen as a new
                // top screen.
                RecommendedGamesScreen.showSignInPanel = true;
                ScreenManager.activateScreen(activity, AppScreen.DEFAULT, ScreenManager.ActivateFlags.NEW_TOP);
            }
        });

        tierSelectPanel = (LinearLayout)rootView.findViewById(R.id.tier_select_panel);
        tierDisplay = (TextView)rootView.findViewById(R.id.tier_display);
        tiersBackArrow = (ImageView)rootView.findViewById(R.id.tiers_back_arrow);
        tiersBack = (RelativeLayout)rootView.findViewById(R.id.tiers_back);
        tiersList = (RecyclerView)rootView.findViewById(R.id.tier_list);

        tierBackground = (ImageView)rootView.findViewById(R.id.tier_background);

        tiersList.setHasFixedSize(true);
        tiersList.setLayoutManager(new LinearLayoutManager(activity));

        teamTiersAdapter = new TeamTiersAdapter(activity);
        tiersList.setAdapter(teamTiersAdapter);

        teamTiersAdapter.setTierClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int id) {

                // Snapshots the panel into a bitmap, drawing its background first and then its
                // children, so tierBackground can keep showing the old list while the panel slides
                // in with the new one. The panel must already be laid out, since its width and
                // height size the bitmap.
                Bitmap bitmap = Bitmap.createBitmap(tierSelectPanel.getWidth(), tierSelectPanel.getHeight(), Bitmap.Config.ARGB_8888);
                Drawable bgDrawable =tierSelectPanel.getBackground();

                Canvas canvas = new Canvas(bitmap);
                bgDrawable.draw(canvas);


                tierSelectPanel.draw(canvas);

                tierBackground.setImageBitmap(bitmap);

                // The scroll position is kept only when leaving tier 1, so going back can restore
                // it. Any other tier resets it to 0.
                TeamTier parentTier = teamTiersAdapter.getTeamTier();
                if(parentTier != null && parentTier.id == 1) {
                    scrollPosition = ((LinearLayoutManager)tiersList.getLayoutManager()).findFirstVisibleItemPosition();
                } else {
                    scrollPosition = 0;
                }

                // The same Animation object is reused on each tap, so its listener is replaced
                // every time. The tier contents are swapped 200 ms after the slide starts, under
                // the snapshot. The snapshot is cleared and teams are searched only when the slide
                // ends.
                inAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        showLoadingScreen();

                        // Animation callbacks run on the UI thread, so this Handler posts the
                        // delayed swap back to that thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                teamsAdapter.clear();
                                // The tapped row's id is looked up in the adapter. tierUpdate
                                // ignores a null result, so an unknown id leaves the current tier
                                // unchanged.
                                tierUpdate(teamTiersAdapter.getItemById(id));
                            }
                        }, 200);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tierBackground.setImageBitmap(null);
                        doSearch();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tierSelectPanel.startAnimation(inAnim);
            }
        });

        tiersBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CharSequence tierDisplayText = tierDisplay.getText();
                // When the displayed tier title is "All", the tap does nothing: no snapshot is
                // taken and no animation starts.
                if("All".equals(tierDisplayText)) {
                    return;
                }

                Bitmap bitmap = Bitmap.createBitmap(tierSelectPanel.getWidth(), tierSelectPanel.getHeight(), Bitmap.Config.ARGB_8888);
                Drawable bgDrawable =tierSelectPanel.getBackground();

                Canvas canvas = new Canvas(bitmap);
                bgDrawable.draw(canvas);

                tierSelectPanel.draw(canvas);

                tierBackground.setImageBitmap(bitmap);
                // The snapshot is raised above the panel so that sliding it out to the right
                // reveals the panel underneath, which already holds the parent tier by then.
                tierBackground.bringToFront();

                outAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        showLoadingScreen();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                teamsAdapter.clear();
                                // If no tier lists the current one as a child, this is null and
                                // tierUpdate leaves the tier unchanged.
                                TeamTier parentTeamTier = findParentTier();
                                tierUpdate(parentTeamTier);

                                TeamTier thisTeamTier = teamTiersAdapter.getTeamTier();
                                // Restore the saved position only when the parent reached is tier 1.
                                if (thisTeamTier != null && thisTeamTier.id == 1) {
                                    tiersList.scrollToPosition(scrollPosition);
                                }
                            }
                        }, 200);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts the panel back on top once the snapshot has finished sliding away,
                        // undoing the bringToFront done before the animation.
                        tierSelectPanel.bringToFront();
                        tierBackground.setImageBitmap(null);
                        doSearch();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                tierBackground.startAnimation(outAnim);
            }
        });

        teamsList = (RecyclerView)rootView.findViewById(R.id.teams_list);
        teamsList.setLayoutManager(new LinearLayoutManager(activity));

        // The team adapter gets the same API object that this screen uses for its requests.
        teamsAdapter = new TeamsAdapter(mAPI, activity);
        teamsList.setAdapter(teamsAdapter);

        teamsList.setHasFixedSize(true);

        teamsAdapter.setTeamClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int id) {
                // Check if we are selecting or unselecting this team
                if (id > 0) {

                    HashMap<String, Object> reqParams = new HashMap<>();
                    reqParams.put("teamId", id);

                    if(mAPI != null) {
                        // Whether a tap subscribes or unsubscribes depends on the API's current
                        // subscription list, not on onboardTeamSet. The reply comes back to this
                        // fragment's apiCallback.
                        if (mAPI.getSubscribedTeams().contains(id)) {
                            onboardTeamSet.remove(id);

                            mAPI.addRequestWhenConnected("users.teams.unsubscribe", reqParams, NewTeamPickScreen.this);
                        } else {
                            onboardTeamSet.add(id);

                            mAPI.addRequestWhenConnected("users.teams.subscribe", reqParams, NewTeamPickScreen.this);
                        }
                    }
                }
            }
        });

        // The tier request runs first, and the team search follows from its reply.
        // updateTeamSelected sets the initial count text and button state straight away.
        teamTiersSearch();
        updateTeamSelected();

        return rootView;
    }

    /**
     * Switches the tier adapter to the given tier and shows its title; a null tier is ignored.
     * Tier 1 hides the back arrow with INVISIBLE, so the layout keeps its space.
     */
    protected void tierUpdate(TeamTier newTier) {
        if (newTier != null) {
            teamTiersAdapter.setTeamTier(newTier.id);
            tierDisplay.setText(newTier.display);
            if (newTier.id == 1) {
                tiersBackArrow.setVisibility(View.INVISIBLE);
            } else {
                tiersBackArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans teamTiers for the first tier whose child ids contain the current tier's id. Example:
     * with tier 1 having children [2, 3] and tier 3 current, tier 1 is returned. Returns null when
     * no tier is set or none lists it as a child.
     */
    protected TeamTier findParentTier() {
        TeamTier currTier = teamTiersAdapter.getTeamTier();
        if (currTier == null) {
            return null;
        }

        for (TeamTier tier : teamTiers) {
            for (Integer currId : tier.childTiers) {
                if (currId == currTier.id) {
                    return tier;
                }
            }
        }

        return null;
    }

    /**
     * Posts to the UI thread, so it can be called from animation callbacks or from background API
     * callbacks alike.
     */
    protected void showLoadingScreen() {

        final SSActivity activity = getSSActivity();
        if(activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoadingScreen(true);
            }
        });

    }

    /**
     * Sends a team search for the current tier and query. A query of 1 or 2 characters sends
     * nothing but hides the loading screen that the tier animations showed. Otherwise the request
     * carries teamTierId when a tier is set, a count of 50, and teamName only when the query has
     * at least 3 characters.
     */
    protected void doSearch() {
        final String searchText = searchBox.getQuery().toString().trim();

        if(searchText.length() > 0) {
            if(searchText.length() < 3) {
                SSActivity activity = getSSActivity();
                if(activity != null) {
                    activity.showLoadingScreen(false);
                }
                return;
            }
        }
        // The background task only queues the request. The reply is handled through
        // SearchCallbackProxy, which records the query used.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                HashMap<String, Object> reqParams = new HashMap<>();

                TeamTier currentTeamTier = teamTiersAdapter.getTeamTier();
                if (currentTeamTier != null) {
                    reqParams.put("teamTierId", currentTeamTier.id);
                }

                reqParams.put("count", 50);
                if(searchText.length() >= 3) {
                    reqParams.put("teamName", searchText);
                }

                mAPI.addRequestWhenConnected("recommended.teams.search", reqParams, new SearchCallbackProxy(searchText, NewTeamPickScreen.this));

                return null;
            }
        };
        task.execute();
    }

    /**
     * Hides the action bar and disables the drawer, so this screen is shown without the usual
     * navigation.
     */
    @Override public void setupActionBar() {

        SSActivity activity = getSSActivity();
        if(activity != null) {
            activity.resetOptionsMenu();
            activity.hideActionBar();
            activity.setDrawerEnabled(false);
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Rebinds every visible team row so they reflect the new subscriptions, then sets the prompt
     * from the subscribed count. No teams, or a null list, shows the prompt and disables the
     * button. Example: 3 subscriptions gives "3 teams down.  Go for more!" and enables the button.
     */
    void updateTeamSelected() {
        teamsAdapter.notifyItemRangeChanged(0, teamsAdapter.getItemCount());

        if(mAPI == null) {
            return;
        }

        ArrayList<Integer> teams = mAPI.getSubscribedTeams();

        if((teams == null) || (teams.size() < 1)) {
            selectCount.setText("Please pick at least one team to follow");
            letsGo.setEnabled(false);
        } else if(teams.size() == 1) {
            selectCount.setText("1 team down.  Go for more!");
            letsGo.setEnabled(true);
        } else {
            selectCount.setText(String.format("%d teams down.  Go for more!", teams.size()));
            letsGo.setEnabled(true);
        }
    }

    /**
     * Replies that come without a recorded query text pass null, which skips the stale-search
     * check below.
     */
    @Override
    public void apiCallback(final SSMap response) {
        apiCallback(response, null);
    }

    public void apiCallback(final SSMap response, final String searchTextAtRequest) {

        final SSActivity activity = getSSActivity();
        if(activity == null) {
            return;
        }

        if(response == null) {
            return;
        }

        // The query is read when the reply arrives. Example: a reply to a search for "lak",
        // arriving after the user has typed "lake", is dropped below.
        final String searchText = searchBox.getQuery().toString().trim();
        String method = response.getString("method");

        if("users.teams.subscriptions.search".equals(method)) {
            // Update the text

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTeamSelected();
                }
            });
        } else if("users.teams.subscribe".equals(method) || "users.teams.unsubscribe".equals(method)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTeamSelected();
                }
            });

            // After each subscribe or unsubscribe, the subscriptions are fetched again. That reply
            // comes back here and refreshes the count a second time. The request uses the app's
            // API object rather than mAPI.
            activity.getApp().getApi().addRequestWhenConnected("users.teams.subscriptions.search", new HashMap<String, Object>(), this);

        } else if("recommended.teams.search".equals((method))) {
            // We've received the updated team collections
            if ((searchTextAtRequest != null) && (!searchTextAtRequest.equals(searchText))) {
                return; // This is for an old request.
            }

            // The loading screen is hidden before parsing, so it goes away even if the reply lacks
            // one of the levels read below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showLoadingScreen(false);
                }
            });

            // Teams are read from response.result.collections.teamCollection.list. A missing level
            // returns early, leaving the list empty, since it was cleared when the search began.
            SSMap tmpResult = response.getMap("response");
            if(tmpResult == null) {
                return;
            }
            tmpResult = tmpResult.getMap("result");
            if(tmpResult == null) {
                return;
            }

            tmpResult = tmpResult.getMap("collections");
            if(tmpResult == null) {
                return;
            }

            tmpResult = tmpResult.getMap("teamCollection");
            if(tmpResult == null) {
                return;
            }
            ArrayList<HashMap<String, Object>> teams = (ArrayList<HashMap<String, Object>>)tmpResult.getObject("list");
            if(teams == null) {
                return;
            }

            final ArrayList<TeamInfo> teamInfos = new ArrayList<>();

            // TeamInfo objects are built on this callback's thread. Only the adapter update is
            // posted to the UI thread.
            for(HashMap<String, Object> currTeamMap : teams) {
                teamInfos.add(new TeamInfo(currTeamMap));
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    teamsAdapter.setTeams(teamInfos);

                    activity.showLoadingScreen(false);
                }
            });

        } else if ("teamTiers.search".equals(method)) {

            // A missing level leaves the current tiers as they are
            SSMap tmpResult = response.getMap("response");
            if(tmpResult != null) {
                tmpResult = tmpResult.getMap("result");
            }

            if(tmpResult != null) {
                tmpResult = tmpResult.getMap("collections");
            }

            if(tmpResult != null) {
                tmpResult = tmpResult.getMap("teamTierCollection");
            }

            if(tmpResult != null) {

                ArrayList<HashMap<String, Object>> tiers = (ArrayList<HashMap<String, Object>>)tmpResult.getObject("list");
                if (tiers != null) {
                    // The old tiers are replaced only when a list is present. An entry that fails
                    // a cast, or lacks teamTierId (unboxing null throws), is skipped by the catch.
                    teamTiers = new ArrayList<TeamTier>();
                    for(Object currTier : tiers) {
                        try {
                            HashMap<String, Object> tierMap = (HashMap<String, Object>)currTier;
                            TeamTier teamTier = new TeamTier();
                            teamTier.display = (String)tierMap.get("display");
                            teamTier.id = (int)tierMap.get("teamTierId");
                            teamTier.childTiers = (ArrayList<Integer>)tierMap.get("childTeamTierIds");
                            // An empty child list stands in for a missing one, so findParentTier
                            // can iterate every tier without a null check.
                            if (teamTier.childTiers == null) {
                                teamTier.childTiers = new ArrayList<Integer>();
                            }
                            teamTiers.add(teamTier);

                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
            // No usable tiers, either in this reply or kept from an earlier one, brings up the
            // retry dialog. Otherwise the adapter is filled and the first team search runs on the
            // UI thread.
            if ((teamTiers == null) || (teamTiers.size() < 1)) {
                showNetworkFailure();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        teamTiersAdapter.setData(teamTiers);
                        doSearch();
                    }
                });
            }


        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so Retry is its only way out. Retry requests the
     * tiers again, and that reply returns through apiCallback, which can show this dialog once
     * more.
     */
    protected void showNetworkFailure() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Network Failure.")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                teamTiersSearch();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Queues the tier list request off the UI thread with no parameters. The reply is handled in
     * apiCallback.
     */
    protected void teamTiersSearch() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                HashMap<String, Object> reqParams = new HashMap<String, Object>();
                mAPI.addRequestWhenConnected("teamTiers.search", reqParams, NewTeamPickScreen.this);
                return null;
            }
        };
        task.execute();
    }

    /**
     * Returns true for every back press and does nothing else.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
