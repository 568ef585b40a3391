/*
 * Shows a team's games from about a year back to a year ahead as cards in a list, with a slide
 * menu that filters by sport. The team id and menu index come from arguments, saved state,
 * setTeamId or a menu tap; each of these ends in loadGameData, which queues a "games.search"
 * request with this fragment as the callback. apiCallback stores the returned ids in allGameIds
 * and calls refresh, which colours and shows the menu, hands the ids to CardsAdapter and toggles
 * the no-games text. refresh does nothing until onCreateView has inflated the layout.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.GameCellSelectedListener;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.CardsAdapter;
import com.velnemex.velnemex.readyCallback;
import com.velnemex.velnemex.widgets.SlideMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameCollectionFragment extends SSFragment implements readyCallback, View.OnClickListener, SlideMenu.OnSlideMenuListener
{
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys "teamId" and "selectedItem" are the same ones loadArgs reads in onCreateView,
        // so the two places must stay in step.
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current game state
        savedInstanceState.putInt("teamId", teamId);
        // When the view was never inflated the menu is null, "selectedItem" is not saved, and a
        // restore keeps the current gameSelected.
        if(gameSlideMenu!=null)
            savedInstanceState.putInt("selectedItem", gameSlideMenu.getSelectedItem());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A teamId of 0 means no team is set yet, so no search is sent; with a team, every resume
        // re-runs the search.
        if(teamId>0) {
            loadGameData();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(gameSlideMenu!=null) {
            // Re-selects the menu's current item after 250 ms on the menu's own queue, so the
            // highlight is applied again once the new configuration has been handled.
            gameSlideMenu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gameSlideMenu.setSelectedButton(gameSlideMenu.getSelectedItem());
                }
            },250);
        }
    }

    private void loadGameData()
    {
        final Activity activity = getActivity();
        // loadGameData is reached from lifecycle methods, setTeamId, readyCallback and the menu
        // listener; posting to the UI thread lets the loading screen be shown from any of them.
        if(activity!=null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activity!=null && activity instanceof SSActivity) {
                        ((SSActivity)activity).showLoadingScreen(true);
                    }
                }
            });
        }

        // Search one average Gregorian year (365.2425 days) back and ahead
        Date now = new Date();
        // 365.2425 days × 86400 s × 1000 ms = 31556952000 ms.
        Date yearAgo = new Date(now.getTime()-31556952000L);
        Date yearAhead = new Date(now.getTime()+31556952000L);
        // Locale.US keeps the digits ASCII whatever the device language; the pattern gives a
        // four-digit year, two-digit month, day, hour, minute and second, in the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Map gameSearchOptions = new HashMap();
        ArrayList teamIds = new ArrayList();
        teamIds.add(Integer.valueOf(teamId));
        gameSearchOptions.put("teamIds",teamIds);
        gameSearchOptions.put("count",100);
        gameSearchOptions.put("orderBy","ABS");
        gameSearchOptions.put("afterDateTime",sdf.format(yearAgo.getTime()));
        gameSearchOptions.put("beforeDateTime",sdf.format(yearAhead.getTime()));
        ArrayList sportNames = new ArrayList();
        // Maps the menu index to a sport name, in the same order as the titles built in
        // onCreateView: 1 is football, 7 is soccer, 16 is flagfootball. Index 0 ("ALL SPORTS") and
        // any other value add nothing.
        switch(gameSelected)
        {
            case 1: {
                sportNames.add("football");
                break;
            }
            case 2: {
                sportNames.add("basketball");
                break;
            }
            case 3: {
                sportNames.add("baseball");
                break;
            }
            case 4: {
                sportNames.add("softball");
                break;
            }
            case 5: {
                sportNames.add("hockey");
                break;
            }
            case 6: {
                sportNames.add("volleyball");
                break;
            }
            case 7: {
                sportNames.add("soccer");
                break;
            }
            case 8: {
                sportNames.add("lacrosse");
                break;
            }
            case 9: {
                sportNames.add("rugby");
                break;
            }
            case 10: {
                sportNames.add("waterpolo");
                break;
            }
            case 11: {
                sportNames.add("fieldhockey");
                break;
            }
            case 12: {
                sportNames.add("ultimatefrisbee");
                break;
            }
            case 13: {
                sportNames.add("wrestling");
                break;
            }
            case 14: {
                sportNames.add("netball");
                break;
            }
            case 15: {
                sportNames.add("handball");
                break;
            }
            case 16: {
                sportNames.add("flagfootball");
                break;
            }
        }
        // The key is left out entirely for an empty list, so the search is not filtered by sport.
        if(sportNames.size()>0) {
            gameSearchOptions.put("sportNames", sportNames);
        }
        // The request waits until the API is connected; the reply arrives in apiCallback with
        // method "games.search".
        mAPI.addRequestWhenConnected("games.search", gameSearchOptions, this);
    }

    /**
     * Callback for the API requests made by this fragment
     */
    @Override
    public void apiCallback(SSMap callbackParams) {
        String method = callbackParams.getString("method");
        // Replies to any other method are ignored.
        if("games.search".equals(method))
        {
            SSMap response = callbackParams.getMap("response");
            SSMap result = response.getMap("result");
            ArrayList tmpGameIds = (ArrayList)result.getObject("gameIds");
            // If the result has no "gameIds", the previous list is kept rather than cleared.
            if(tmpGameIds!=null) {
                allGameIds = tmpGameIds;
            }

            final Activity hostActivity = getActivity();
            // A detached fragment has no activity; the ids are still stored, and the next refresh
            // uses them.
            if(hostActivity==null)
                return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SSActivity activity = getSSActivity();
                    if(activity==null)
                        return;
                    activity.showLoadingScreen(false);
                    refresh();
                }
            });
        }
    }

    /**
     * Refresh the slide menu and the game list on the UI thread
     */
    private void refresh() {
        // mainGameLayout is set only after onCreateView inflates the layout, so a reply that
        // arrives before the view exists changes nothing on screen.
        if (mainGameLayout == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (teamId > 0) {
                        // The menu takes the team's follow-button colour for its slider and
                        // highlight, with a fixed grey (155, 155, 155) for disabled items.
                        int mainColor = mApp.getUIManager().getTeamFollowButtonColor(teamId, mAPI);
                        highlightColor = mainColor;
                        if (gameSlideMenu != null) {
                            gameSlideMenu.setSliderColor(highlightColor);
                            gameSlideMenu.setHighlightColor(highlightColor);
                            gameSlideMenu.setDisabledColor(Color.argb(255, 155, 155, 155));
                        }
                    }

                    // The menu was made invisible in onCreateView and is shown here, after the
                    // first results arrive.
                    gameSlideMenu.setSelectedButton(gameSelected);
                    gameSlideMenu.setVisibility(View.VISIBLE);
                    mAdapter.setGameList(allGameIds, false);
                    // Null or empty results show the "no games" text; otherwise it is hidden.
                    if (allGameIds == null || allGameIds.size() <= 0)
                        noGamesFound.setVisibility(View.VISIBLE);
                    else
                        noGamesFound.setVisibility(View.GONE);
                    getSSActivity().showLoadingScreen(false);
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Any exception is printed and swallowed, leaving the views as they were.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Keeps the ids whose "game/sportName" value in the API's collection manager exactly equals
     * sportName (case-sensitive); entries that are not Integer are skipped.
     */
    private ArrayList getGamesOfType(ArrayList gameIds, String sportName) {
        ArrayList returnGameIds = new ArrayList();
        for(Object uncastedGameId:gameIds)
        {
            if(uncastedGameId instanceof Integer) {
                Integer gameId = (Integer)uncastedGameId;
                Map callData = new HashMap();
                callData.put("gameId", gameId);
                String gameSportName = mAPI.collectionMan.getValueAsString("game/sportName", callData);
                if (gameSportName.compareTo(sportName) == 0)
                    returnGameIds.add(gameId);
            }
        }
        return returnGameIds;
    }

    public void setArguments(Bundle args)
    {
        // The bundle is read into fields straight away through loadArgs.
        loadArgs(args);
    }

    /**
     * teamId 0 means unset; gameSelected 0 means all sports and 1–16 pick one sport.
     */
    private int teamId = 0;
    private int gameSelected = 0;
    private void loadArgs(Bundle args)
    {
        if(args!=null) {
            // A missing "selectedItem" keeps the current selection; a missing "teamId" gives 0.
            gameSelected = args.getInt("selectedItem", gameSelected);
            setTeamId(args.getInt("teamId"));
        }
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
        // Unlike onResume and readyCallback, this path starts a search even when teamId is 0, as
        // long as the fragment is attached; before attach the load waits for onResume or
        // readyCallback.
        if(getActivity()!=null) {
            loadGameData();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // attachToRoot is false because the fragment machinery adds the view to the container
        // itself.
        View v = inflater.inflate(R.layout.game_collection_fragment, container, false);

        if(v!=null)
        {
            try{
                mainGameLayout = (LinearLayout) v.findViewById(R.id.mainGameLayout);

                gameSlideMenu = (SlideMenu)v.findViewById(R.id.gameSlideMenu);
                gameSlideMenu.setVisibility(View.INVISIBLE);

                listView = (ListView)v.findViewById(R.id.listView);
                noGamesFound = (TextView) v.findViewById(R.id.noGamesFound);

                // One listener object handles both item selection and item clicks.
                GameCellSelectedListener cellListener = new GameCellSelectedListener(getSSActivity());
                listView.setOnItemSelectedListener(cellListener);
                listView.setOnItemClickListener(cellListener);

                // The empty view is built in code and starts hidden; the ListView shows or hides
                // it as the adapter becomes empty or not.
                TextView textview = new TextView(getActivity());
                textview.setBackgroundColor(Color.argb(255, 255, 255, 255));
                textview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                textview.setText("No games that match your\nsearch criteria were found.");
                textview.setVisibility(View.GONE);

                listView.setEmptyView(textview);

                mAdapter = new CardsAdapter(getSSActivity(), mAPI, listView);
                listView.setAdapter(mAdapter);


                // Each entry's position is the menu index passed to OnMenuItemSelected and used by
                // the switch in loadGameData, so adding or reordering entries needs the same
                // change there. The margin is 10 dp in pixels; at density 2.0 it is 20.
                ArrayList titles = new ArrayList();

                final float density = mApp.getUIManager().getDensity();
                // The first entry is text only, and its width is given as a share of the menu
                // width rather than of its height.
                titles.add(new HashMap(){{put("title","ALL\nSPORTS");put("titleSizePercent",new Float(0.9));put("widthPercW",new Float(0.26));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.football_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.basketball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.baseball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.softball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.hockey_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.volleyball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.soccer_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.lacrosse_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.rugby_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.waterpolo_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.fieldhockey_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.ultimatefrisbee_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.wrestling_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.netball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.handball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});
                titles.add(new HashMap(){{put("drawable",R.drawable.flagfootball_mask);put("widthPercH",new Float(1));put("margin",new Float(10*density));}});

                gameSlideMenu.setMenuTitles(titles);
                // Taps on the menu arrive in OnMenuItemSelected.
                gameSlideMenu.setOnMenuItemSelectedListener(this);
            }catch(Exception e)
            {
                // A failure here is printed, and a partly wired view is still returned.
                e.printStackTrace();
            }
        }

        if(savedInstanceState!=null)
        {
            // After recreation the saved team and menu index are restored through loadArgs, which
            // can itself start a search.
            loadArgs(savedInstanceState);
        }
        return v;
    }
    /**
     * Starts empty and is replaced by each search result that contains "gameIds".
     */
    private ArrayList allGameIds = new ArrayList();
    private TextView noGamesFound;
    private ListView listView;
    private LinearLayout mainGameLayout;
    private CardsAdapter mAdapter;
    /**
     * Stays null until refresh reads the team colour.
     */
    private Integer highlightColor = null;
    private SlideMenu gameSlideMenu = null;

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the listeners keeps the views from holding on to listener objects after the
        // fragment is destroyed.
        if(listView!=null) {
            listView.setOnItemSelectedListener(null);
            listView.setOnItemClickListener(null);
        }
        if(gameSlideMenu!=null)
        {
            gameSlideMenu.removeChildViews();
            gameSlideMenu.setOnMenuItemSelectedListener(null);
        }
    }

    @Override
    public void readyCallback(boolean b) {
        // The boolean is ignored; any ready signal re-runs the search when a team is set.
        if(teamId>0) {
            loadGameData();
        }
    }

    @Override
    public void collectionCallback(String collectionName, SSMap collection) {

    }

    @Override
    public void OnMenuItemSelected(int slideMenuSelection) {
        // The stored index is what loadGameData turns into a sport filter.
        gameSelected = slideMenuSelection;
        gameSlideMenu.setSelectedButton(slideMenuSelection);
        // Emptying the adapter first keeps the previous sport's cards off screen while the new
        // search runs.
        mAdapter.setGameList(new ArrayList(),false);
        FragmentActivity activity = getActivity();
        if(activity!=null && activity instanceof SSActivity) {
            ((SSActivity)activity).showLoadingScreen(true);
        }
        loadGameData();
    }
}
