/*
 * Runs the new-game form: a list of team, squad, sport-setting and start-time rows that fills one
 * settings map, which is then sent as a "games.add" request. The map comes from mAPI.getTempGame
 * using the tempGameId in the arguments or the saved state. Tapping a row opens a chooser screen,
 * and the list refreshes when that chooser finishes. The date and time pickers write straight into
 * the map. Submitting checks both teams and squads, builds the segment type and local start time,
 * and sends a copy. apiCallback then shows an error, shows the duplicate-resolution panel, or
 * opens the score screen for the new game.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.DupGamesAdapter;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The fragment is also the click listener for the list, the date and time buttons, and the
 * duplicate-games adapter. So onClick, onItemClick and the DupGamesAdapter callbacks all read and
 * write the same gameSettings map.
 */
public class CreateGameScreen extends SSFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener, DupGamesAdapter.OnMatchGameListener {
    /**
     * The form list. Its cells come from CreateGameAdapter, and getView also uses it as the parent
     * when it inflates a cell.
     */
    private ListView mListView;
    /**
     * Created in onCreateView; each chooser's completion listener calls notifyDataSetChanged on it
     * to redraw the rows from gameSettings.
     */
    private CreateGameAdapter mAdapter;

    /**
     * Row type codes stored under "type" in each items entry. Header rows use 0 and match none of
     * these codes, so tapping a header does nothing and getView only sets its title text.
     */
    final private int HOME_TEAM = 1;
    final private int AWAY_TEAM = 2;
    final private int HOME_SQUAD = 3;
    final private int AWAY_SQUAD = 4;
    final private int PLAYING_FOR = 5;
    final private int INNINGS_IN_GAME = 6;
    final private int GAMES_PER_MATCH = 7;
    final private int GAME_SETTINGS = 8;
    final private int START_TIME = 9;

    /**
     * One map per list row, in display order, with keys title, type, layout, minHeight and
     * fullHeight. Positions in the ListView index straight into this list.
     */
    private ArrayList<Map> items;

    /**
     * Every choice for the game being built: team and squad ids, sportName, gst, inningsPerGame,
     * gamesPerMatch, the five start-time parts, lastTeam, tempGameId and a "hints" map of chooser
     * options. It starts empty and is replaced by mAPI.getTempGame when a positive tempGameId is
     * supplied.
     */
    private Map gameSettings = new HashMap();

    /**
     * Taken from the application's "layout_inflater" system service in the constructor and used by
     * getView to inflate cells.
     */
    private LayoutInflater mInflater;

    /**
     * Set by getView when it binds the start-time row and left null until then. setTimeSettings
     * and the picker listeners only update the button labels once these are set.
     */
    private Button datePickerButton;
    private Button timePickerButton;

    /**
     * The duplicate-resolution panel. It is shown in place of contentLayout, with the action bar
     * hidden, when the server reports possible duplicates, and dismissDupResolve reverses that.
     */
    private LinearLayout dupResolveLayout;
    private RelativeLayout contentLayout;
    private ImageButton dupCloseButton;

    /**
     * Read from the "sportName" argument and forwarded to TeamChooseScreen. The per-sport row
     * visibility in getView reads the "sportName" entry of gameSettings instead.
     */
    private String sportName;
    private ListView dupList;
    private TextView matchMessage;

    /**
     * Only tempGameId is saved. onCreateView uses it to reload the whole settings map from mAPI,
     * so any other choices survive only as far as that stored game keeps them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gameSettings != null) {
            Integer integer = (Integer) gameSettings.get("tempGameId");
            if (integer != null) {
                outState.putInt("tempGameId", integer);
            }
        }
    }

    /**
     * Builds the fixed row list. There are four header rows and eight input rows; heights are in
     * density-independent units that getView converts to pixels.
     */
    public CreateGameScreen(){
        super();

        items = new ArrayList<Map>();
        // Each row is an anonymous HashMap subclass filled in its initializer block; getView reads
        // every one of the five keys, so each entry needs all of them.
        items.add(new HashMap(){{
            put("title", "HOME TEAM"); put("type", 0); put("layout", R.layout.new_game_header_cell); put("minHeight", 30); put("fullHeight", 30); }});
        items.add(new HashMap(){{
            put("title", "Choose Home Team"); put("type", HOME_TEAM); put("layout", R.layout.new_game_team_cell); put("minHeight", 60); put("fullHeight", 70); }});
        items.add(new HashMap(){{
            put("title", "Choose Home Squad"); put("type", HOME_SQUAD); put("layout", R.layout.generic_disclosure_cell); put("minHeight", 60); put("fullHeight", 60); }});
        items.add(new HashMap(){{
            put("title", "AWAY TEAM"); put("type", 0); put("layout", R.layout.new_game_header_cell); put("minHeight", 30); put("fullHeight", 30); }});
        items.add(new HashMap(){{
            put("title", "Choose Away Team"); put("type", AWAY_TEAM); put("layout", R.layout.new_game_team_cell); put("minHeight", 60); put("fullHeight", 70); }});
        items.add(new HashMap(){{
            put("title", "Choose Away Squad"); put("type", AWAY_SQUAD); put("layout", R.layout.generic_disclosure_cell); put("minHeight", 60); put("fullHeight", 60);  }});
        items.add(new HashMap(){{
            // This header has its own type, GAME_SETTINGS, rather than 0, so getView can hide it
            // for sports that have no game settings rows.
            put("title", "GAME SETTINGS"); put("type", GAME_SETTINGS); put("layout", R.layout.new_game_header_cell); put("minHeight", 30); put("fullHeight", 30);  }});
        items.add(new HashMap(){{
            put("title", "Playing For"); put("type", PLAYING_FOR); put("layout", R.layout.generic_disclosure_cell); put("minHeight", 60); put("fullHeight", 60);  }});
        items.add(new HashMap(){{
            put("title", "Innings in game"); put("type", INNINGS_IN_GAME); put("layout", R.layout.generic_disclosure_cell); put("minHeight", 60); put("fullHeight", 60); }});
        items.add(new HashMap(){{
            put("title", "Games in match"); put("type", GAMES_PER_MATCH); put("layout", R.layout.generic_disclosure_cell); put("minHeight", 60); put("fullHeight", 60); }});
        items.add(new HashMap(){{
            put("title", "START TIME"); put("type", 0); put("layout", R.layout.new_game_header_cell); put("minHeight", 30); put("fullHeight", 30); }});
        items.add(new HashMap(){{
            // The start-time row is the only one using the timepicker layout. getView binds the
            // date and time buttons from it, and getItemViewType gives it its own recycling type
            // 3.
            put("title", "Start Time"); put("type", START_TIME); put("layout", R.layout.new_game_timepicker_cell); put("minHeight", 80); put("fullHeight", 80); }});

        // mApp is read here, in the constructor, so it must already be set up by SSFragment's
        // constructor.
        mInflater = (LayoutInflater) mApp.getSystemService("layout_inflater");
    }

    /**
     * Loads the temp game when arguments arrive. Bundle.getInt returns 0 for a missing key, so the
     * check against 0 skips the load when no id was passed. setTimeSettings then fills any missing
     * start-time fields with the current time; the buttons do not exist yet, so only the map
     * changes.
     */
    public void setArguments(Bundle args)
    {
        super.setArguments(args);

        if (args != null) {
            Integer tempGameId = args.getInt("tempGameId");
            sportName = args.getString("sportName", null);
            if (tempGameId != null && tempGameId > 0) {
                gameSettings = mAPI.getTempGame(tempGameId);
                setTimeSettings();
            }
        }
    }

    /**
     * Restores the temp game from saved state first, the same way setArguments does. Next it
     * inflates the layout, wires the form list and the duplicate panel, and finally fills in a
     * default squad when none is stored.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Integer tempGameId = savedInstanceState.getInt("tempGameId");
            if (tempGameId != null && tempGameId > 0) {
                gameSettings = mAPI.getTempGame(tempGameId);
                setTimeSettings();
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.create_game_screen, container, false);

        mListView = (ListView)v.findViewById(R.id.NG_listView);
        // Item selection callbacks are no-ops; only item clicks drive the form, through
        // onItemClick.
        mListView.setOnItemSelectedListener(this);
        mListView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        mAdapter = new CreateGameAdapter();
        mListView.setAdapter(mAdapter);

        contentLayout = (RelativeLayout)v.findViewById(R.id.content);

        dupResolveLayout = (LinearLayout)v.findViewById(R.id.dup_resolve);
        dupCloseButton = (ImageButton)v.findViewById(R.id.dup_close);
        dupList = (ListView)v.findViewById(R.id.dup_list);
        matchMessage = (TextView)v.findViewById(R.id.match_message);

        // The close button on the duplicate panel only hides the panel and restores the form. No
        // request is resent.
        dupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                dismissDupResolve();
            }
        });

        // Makes sure a side with a chosen team has a squad before the list is drawn. A stored
        // squad is kept only if it appears in its team's "team/squadIds" list. When neither squad
        // key is set, the home team's "team/defaultSquadId" is stored as homeSquadId. Only if
        // there is no home team does the away team's default go into awaySquadId.
        if (gameSettings != null) {
            Integer homeTeamId = (Integer) gameSettings.get("homeTeamId");
            Integer awayTeamId = (Integer) gameSettings.get("awayTeamId");
            Integer homeSquadId = (Integer) gameSettings.get("awaySquadId");
            Integer awaySquadId = (Integer) gameSettings.get("homeSquadId");
            if (awaySquadId != null && awaySquadId > 0 && homeSquadId == null) {
                if (awayTeamId != null) {
                    Map conditions = new HashMap();
                    conditions.put("teamId", awayTeamId);
                    ArrayList squadIds = (ArrayList)mAPI.collectionMan.getValue("team/squadIds", conditions);
                    if (squadIds != null) {
                        // Compares each entry with equals against the stored Integer, so entries
                        // that are not Integers are skipped; the id is written back once for each
                        // matching entry.
                        Iterator it = squadIds.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            if (object instanceof Integer) {
                                if (object.equals(awaySquadId)) {
                                    gameSettings.put("awaySquadId", awaySquadId);
                                }
                            }
                        }
                    }
                }
            }
            else if (homeSquadId != null && homeSquadId > 0 && awaySquadId == null) {
                if (homeTeamId != null) {
                    Map conditions = new HashMap();
                    conditions.put("teamId", homeTeamId);
                    ArrayList squadIds = (ArrayList)mAPI.collectionMan.getValue("team/squadIds", conditions);
                    if (squadIds != null) {
                        Iterator it = squadIds.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            if (object instanceof Integer) {
                                if (object.equals(homeSquadId)) {
                                    gameSettings.put("homeSquadId", homeSquadId);
                                }
                            }
                        }
                    }
                }
            }
            else if (awaySquadId == null && homeSquadId == null) {
                // In this branch both squad keys are absent. Only one side gets a default, the
                // home side being preferred, so the other squad row still shows its placeholder
                // title.
                if (homeTeamId != null) {
                    Map conditions = new HashMap();
                    conditions.put("teamId", homeTeamId);
                    Integer squadId = (Integer)mAPI.collectionMan.getValue("team/defaultSquadId", conditions);
                    if (squadId != null) {
                        gameSettings.put("homeSquadId", squadId);
                    }
                }
                else if (awayTeamId != null) {
                    Map conditions = new HashMap();
                    conditions.put("teamId", awayTeamId);
                    Integer squadId = (Integer)mAPI.collectionMan.getValue("team/defaultSquadId", conditions);
                    if (squadId != null) {
                        gameSettings.put("awaySquadId", squadId);
                    }
                }
            }
        }

        return(v);
    }

    @Override
    public void onCancel() {
        dismissDupResolve();
    }

    // A pre-existing match (or matches) exist, but the user doesn't think they match.
    public void onNewSelected(ArrayList matchingGamesArray) {
        dismissDupResolve();

        // There are matching games.  Go for the game check again, but send in the gameIds of the
        // matches so the server can ignore them.
        submitGame(true, null, matchingGamesArray);
    }

    // A pre-existing match was selected.
    public void onMatchSelected(Integer gameId) {
        // Resubmits with userPicked true and the chosen id, which submitGame sends as
        // userPickedGameId.
        dismissDupResolve();

        submitGame(true, gameId, null);
    }

    /**
     * Restores the form view and the action bar and hides the duplicate panel. Nothing happens
     * when the fragment has no SSActivity.
     */
    private void dismissDupResolve() {
        SSActivity ssa = getSSActivity();

        if (ssa != null) {
            contentLayout.setVisibility(View.VISIBLE);
            ActionBar ab = ssa.getSupportActionBar();
            ab.show();

            dupResolveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the activity's loading screen each time this screen comes back to the front, including
     * on return from a chooser.
     */
    public void onResume() {
        super.onResume();

        SSActivity ssa = getSSActivity();
        ssa.showLoadingScreen(false);
    }

    /**
     * Configures the shared action bar for this screen, with a visible action labeled "Start" and
     * the title "New Game". invalidateOptionsMenu makes the menu rebuild with these settings.
     */
    public void setupActionBar() {
        SSActivity ssa = getSSActivity();

        if (ssa != null) {
            ssa.resetOptionsMenu();
            ssa.setActionVisible(true);
            ssa.setActionTitle("Start");
            ssa.setActionBarTitle("New Game");
            ssa.invalidateOptionsMenu();
        }
    }

    /**
     * Handles responses to "games.add" requests only and ignores other methods. An error map whose
     * message is not null shows an alert with the server's text; an error without a message is
     * dropped silently. Otherwise the "result" status picks one of three outcomes: the duplicate
     * panel, opening the new game, or a generic failure alert. All view and dialog work is posted
     * with runOnUiThread.
     */
    public void apiCallback(SSMap response) {
        SSActivity ssa = getSSActivity();
        if (ssa != null) {
            String method = response.getString("method");
            if ("games.add".equals(method)) {
                SSMap resObject = response.getMap("response");
                SSMap errorMap = resObject.getMap("error");
                if (errorMap != null) {
                    final String message = errorMap.getString("message");
                    if (message != null) {
                        // The message is final so the Runnable can capture it. The dialog is
                        // non-cancelable and its OK button only closes it, leaving the form as it
                        // was.
                        ssa.runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Game creation failed");
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                } else if (resObject != null) {

                    SSMap resultMap = resObject.getMap("result");

                    if (resultMap != null) {
                        String status = resultMap.getString("status");

                        // The server found games that may be this one. The user must choose one of
                        // them or say the game is new, and both choices lead back into submitGame
                        // through onMatchSelected or onNewSelected.
                        if ("possibleDuplicatesFound".equals(status)) {
                            if (ssa != null) {
                                // The Runnable cannot use "this" for the fragment, so the fragment
                                // and the result map are copied into final locals for
                                // DupGamesAdapter and the lookup.
                                final CreateGameScreen listener = this;
                                final SSMap result = resultMap;

                                ssa.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Object dups = result.getObject("possibleDuplicates");

                                        // Only a list value opens the panel; any other value for
                                        // possibleDuplicates leaves the form showing with no
                                        // feedback.
                                        if (dups != null && dups instanceof ArrayList) {
                                            final ArrayList dupsArray = (ArrayList) dups;

                                            DupGamesAdapter dupAdapter = new DupGamesAdapter(ssa, mAPI, listener);
                                            dupAdapter.setDupGamesList(dupsArray);
                                            dupList.setAdapter(dupAdapter);

                                            // The wording depends on the count: with two or more
                                            // duplicates the plural message is used, and with one
                                            // the singular.
                                            if (dupsArray != null && dupsArray.size() > 1) {
                                                matchMessage.setText("Oh my! Similar games were found in VelneMex!");
                                            } else {
                                                matchMessage.setText("Oh my! A similar game was found in VelneMex!");
                                            }

                                            // The panel replaces the whole screen: the action bar
                                            // is hidden and the form is set to GONE until
                                            // dismissDupResolve restores both.
                                            dupResolveLayout.setVisibility(View.VISIBLE);
                                            ActionBar ab = ssa.getSupportActionBar();
                                            ab.hide();

                                            contentLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // Any status other than possibleDuplicatesFound lands here. A positive
                            // gameId means the game exists, whether newly created or a match the
                            // user picked.
                            Integer gameId = (Integer) resultMap.getObject("gameId");

                            if (gameId != null && gameId > 0) {
                                Bundle bundle = new Bundle();
                                // The score screen gets the game id and skip_ad, and is opened
                                // with NEW_TOP and a forward animation.
                                bundle.putInt("gameId", gameId);
                                bundle.putBoolean("skip_ad", true);
                                final Bundle taskBundle = bundle;

                                ssa.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ScreenManager.activateScreen(ssa, new ScoreScreen(), taskBundle, ScreenManager.ActivateFlags.NEW_TOP, ScreenManager.Animate.FORWARD);
                                    }
                                });
                            }
                            else {
                                // When there is no usable gameId, an alert appears only if
                                // paramErrors is present. Its contents are not shown; the message
                                // comes from the game_creation_failed string resource.
                                ArrayList paramErrors = (ArrayList) resultMap.getObject("paramErrors");

                                if (paramErrors != null) {
                                    ssa.runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("Game creation failed");
                                            builder.setMessage(getResources().getString(R.string.game_creation_failed))
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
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

    /**
     * Required by OnItemSelectedListener but deliberately empty; row choice is handled by
     * onItemClick.
     */
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

    }

    public void onNothingSelected(AdapterView<?> parentView) {

    }

    /**
     * Opens the chooser for the tapped row. The bundle always carries tempGameId. Each branch
     * registers a sub-task listener that refreshes the list, then opens TeamChooseScreen or
     * GenericChoiceScreen. The option rows write their option lists into gameSettings "hints" and
     * pass, as "settingsArray" and "fieldName", the hints key and the setting to fill. Header rows
     * and the start-time row match no branch, so tapping them does nothing.
     */
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        if (gameSettings != null) {
            // Guards the items lookup: a position is valid when position + 1 is no more than the
            // row count, for example position 11 with 12 rows.
            if (items.size() >= position + 1) {
                Map item = items.get(position);

                int type = (int) item.get("type");

                Bundle bundle = new Bundle();
                // The cast value is unboxed by putInt, so gameSettings needs a tempGameId before
                // any row can be tapped.
                bundle.putInt("tempGameId", (Integer)gameSettings.get("tempGameId"));

                SSActivity ssa = getSSActivity();

                if (type == HOME_TEAM) {
                    String lastTeamString = null;

                    Integer homeTeamId = (Integer) gameSettings.get("homeTeamId");
                    // The current team id is passed only when it is positive, so the chooser gets
                    // no teamId when no team is chosen yet.
                    if (homeTeamId != null && homeTeamId > 0) {
                        bundle.putInt("teamId", homeTeamId);
                    }
                    bundle.putString("whichTeam", "homeTeamId");
                    bundle.putString("title", "Home Team");

                    lastTeamString = (String)gameSettings.get("lastTeam");
                    if (lastTeamString == null) {
                        lastTeamString = "";
                    }

                    // The home branch writes "away" to lastTeam, and the away branch writes
                    // "home". So two home-team picks in a row keep the shared search query, while
                    // switching sides clears it, and setQuery with submit true runs the empty
                    // search.
                    if (lastTeamString.compareTo("away") != 0) {
                        SearchView sv = null;
                        MenuItem searchItem = getSSActivity().getSearchItem();
                        if (searchItem != null) {
                            sv = (SearchView) searchItem.getActionView();
                            sv.setQuery("", true);
                        }
                    }
                    gameSettings.put("lastTeam", "away");

                    // Registered before the chooser is activated. When the sub-task completes, the
                    // list is redrawn so the team cell shows the newly stored team.
                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    if (sportName != null) {
                        bundle.putString("sportName", sportName);
                    }

                    ScreenManager.activateScreen(getSSActivity(), new TeamChooseScreen(), bundle);
                }
                else if (type == AWAY_TEAM) {
                    String lastTeamString = null;

                    Integer awayTeamId = (Integer) gameSettings.get("awayTeamId");
                    if (awayTeamId != null && awayTeamId > 0) {
                        bundle.putInt("teamId", awayTeamId);
                    }
                    bundle.putString("whichTeam", "awayTeamId");
                    bundle.putString("title", "Away Team");
                    lastTeamString = (String)gameSettings.get("lastTeam");
                    if (lastTeamString == null) {
                        lastTeamString = "";
                    }

                    // Mirror of the home branch: the query is cleared unless the previous team
                    // pick was also for the away side.
                    if (lastTeamString.compareTo("home") != 0) {
                        SearchView sv = null;
                        MenuItem searchItem = getSSActivity().getSearchItem();
                        if (searchItem != null) {
                            sv = (SearchView)searchItem.getActionView();
                            sv.setQuery("", true);
                        }
                    }

                    gameSettings.put("lastTeam", "home");

                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    if (sportName != null) {
                        bundle.putString("sportName", sportName);
                    }

                    ScreenManager.activateScreen(getSSActivity(), new TeamChooseScreen(), bundle);
                }
                else if (type == AWAY_SQUAD || type == HOME_SQUAD) {
                    ArrayList squadArray = new ArrayList();

                    Integer teamId = 0;
                    if (type == HOME_SQUAD) {
                        teamId = (Integer) gameSettings.get("homeTeamId");

                    } else if (type == AWAY_SQUAD) {
                        teamId = (Integer) gameSettings.get("awayTeamId");
                    }

                    if (teamId != null) {
                        if (teamId > 0) {
                            Map conditions = new HashMap();
                            conditions.put("teamId", teamId);
                            Integer organizationId = (Integer) mAPI.collectionMan.getValue("team/organizationId", conditions);
                            Map conditions2 = new HashMap();
                            conditions2.put("organizationId", organizationId);
                            ArrayList organizationSquadIds = (ArrayList) mAPI.collectionMan.getValue("organization/squadIds", conditions2);

                            // The instanceof test only rules out null here, since the value was
                            // already cast to ArrayList.
                            if (organizationSquadIds != null && organizationSquadIds instanceof ArrayList) {
                                Iterator it = organizationSquadIds.iterator();

                                while (it.hasNext()) {
                                    Object object = it.next();

                                    if (object instanceof Integer) {
                                        Integer squadId = (Integer) object;

                                        // squadId is effectively final inside the loop, so the
                                        // anonymous map's initializer can capture it.
                                        Map conditions3 = new HashMap() {{
                                            put("squadId", squadId);
                                        }};
                                        String display = mAPI.collectionMan.getValueAsString("squad/display", conditions3);

                                        if (display != null) {
                                            Map squadMap = new HashMap();
                                            squadMap.put("id", squadId);
                                            squadMap.put("title", display);
                                            squadArray.add(squadMap);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The home branch sets title and fieldName only when a hints map exists, while
                    // settingsArray is always set.
                    if (type == HOME_SQUAD) {
                        bundle.putString("settingsArray", "homeSquadArray");

                        Map hints = (Map)gameSettings.get("hints");
                        if (hints != null) {
                            hints.put("homeSquadArray", squadArray);
                            bundle.putString("title", "Home Squad");
                            bundle.putString("fieldName", "homeSquadId");
                        }
                    } else if (type == AWAY_SQUAD) {
                        bundle.putString("settingsArray", "awaySquadArray");
                        Map hints = (Map)gameSettings.get("hints");
                        hints.put("awaySquadArray", squadArray);
                        bundle.putString("title", "Away Squad");
                        bundle.putString("fieldName", "awaySquadId");
                    }

                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
                }
                else if (type == PLAYING_FOR) {
                    bundle.putString("fieldName", "gst");
                    bundle.putString("settingsArray", "gst");

                    {
                        // The options are rebuilt on every tap and replace the earlier list under
                        // the same hints key.
                        Map hints = (Map) gameSettings.get("hints");

                        ArrayList settingsArray = new ArrayList();

                        settingsArray.add(new HashMap() {{
                            put("id", 2);
                            put("title", "2 Halves");
                        }});
                        settingsArray.add(new HashMap() {{
                            put("id", 4);
                            put("title", "4 Quarters");
                        }});

                        hints.put("gst", settingsArray);
                    }

                    bundle.putString("title", "Playing for");

                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
                }
                else if (type == INNINGS_IN_GAME) {
                    bundle.putString("fieldName", "inningsPerGame");
                    bundle.putString("settingsArray", "inningsPerGame");

                    {
                        Map hints = (Map) gameSettings.get("hints");
                        ArrayList inningsArray = new ArrayList();
                        inningsArray.add(new HashMap() {{
                            put("id", 9);
                            put("title", "9 Innings");
                        }});
                        inningsArray.add(new HashMap() {{
                            put("id", 7);
                            put("title", "7 Innings");
                        }});
                        inningsArray.add(new HashMap() {{
                            put("id", 6);
                            put("title", "6 Innings");
                        }});
                        inningsArray.add(new HashMap() {{
                            put("id", 5);
                            put("title", "5 Innings");
                        }});

                        hints.put("inningsPerGame", inningsArray);
                    }

                    bundle.putString("title", "Innings Per Game");

                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
                }
                else if (type == GAMES_PER_MATCH) {
                    bundle.putString("fieldName", "gamesPerMatch");
                    bundle.putString("settingsArray", "gamesPerMatch");

                    {
                        Map hints = (Map) gameSettings.get("hints");

                        ArrayList settingsArray = new ArrayList();

                        settingsArray.add(new HashMap() {{
                            put("id", 5);
                            put("title", "5 Games");
                        }});
                        settingsArray.add(new HashMap() {{
                            put("id", 3);
                            put("title", "3 Games");
                        }});
                        settingsArray.add(new HashMap() {{
                            put("id", 1);
                            put("title", "1 Game");
                        }});

                        hints.put("gamesPerMatch", settingsArray);
                    }

                    bundle.putString("title", "Games Per Match");

                    ScreenManager.startSubTask(ssa, new ScreenManager.TaskCompleteListener() {
                        public void onTaskComplete(Bundle bundle) {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
                }
            }
        }
    }

    /**
     * First submission from the action button: no duplicate decision exists yet, so userPicked is
     * false and no ids are added.
     */
    public void actionButtonClicked(View view) {
        submitGame(false, null, null);
    }


    /**
     * Derives gameSegmentType, checks the required teams and squads, and formats the start time.
     * On success it sends a copy of the settings as "games.add", with this fragment as the
     * callback, so the reply reaches apiCallback. On failure it shows an alert naming the first
     * missing choice. userPicked decides whether pickedGameId and duplicateGames are added to the
     * request.
     */
    private void submitGame(boolean userPicked, Integer pickedGameId, ArrayList duplicateGames) {
        if (gameSettings != null) {
            {
                // The segment type is set in stages, and each later stage overwrites an earlier
                // one: gst first, then a few fixed sports, then innings, then games per match. For
                // example, gst 4 gives "quarter", but a stored inningsPerGame of 7 then replaces
                // it with "inning-7". A gst other than 2, 3 or 4 leaves any earlier value in
                // place.
                Integer gst = (Integer) gameSettings.get("gst");
                if (gst != null) {
                    switch (gst) {
                        case 2: {
                            gameSettings.put("gameSegmentType", "half");
                        } break;
                        case 3: {
                            gameSettings.put("gameSegmentType", "period");
                        } break;
                        case 4: {
                            gameSettings.put("gameSegmentType", "quarter");
                        } break;
                    }
                }
            }

            {
                if (gameSettings != null) {
                    // These sports have fixed segment types whatever gst holds; they are among the
                    // sports for which getView hides the settings rows.
                    String sport = (String) gameSettings.get("sportName");
                    if ("wrestling".equals(sport)) {
                        gameSettings.put("gameSegmentType", "match-1");
                    }
                    else if ("netball".equals(sport)) {
                        gameSettings.put("gameSegmentType", "quarter");
                    }
                    else if ("handball".equals(sport)) {
                        gameSettings.put("gameSegmentType", "half");
                    }
                }
            }

            {
                Integer inningsPerGame = (Integer) gameSettings.get("inningsPerGame");
                if (inningsPerGame != null) {
                    gameSettings.put("gameSegmentType", "inning-" + inningsPerGame.toString());
                }
            }

            {
                Integer gamesPerMatch = (Integer) gameSettings.get("gamesPerMatch");
                if (gamesPerMatch != null) {
                    gameSettings.put("gameSegmentType", "game-" + gamesPerMatch.toString());
                }
            }

            // Both teams and both squads are required; only the first missing one is reported.
            String errorMessage = "";

            Integer homeTeamId = (Integer) gameSettings.get("homeTeamId");
            Integer awayTeamId = (Integer) gameSettings.get("awayTeamId");
            Integer homeSquadId = (Integer) gameSettings.get("homeSquadId");
            Integer awaySquadId = (Integer) gameSettings.get("awaySquadId");
                // A value of 0 counts as missing, the same as null, since both mean no choice has
                // been made.
                if (homeTeamId == null || homeTeamId == 0) {
                    errorMessage += "You need to choose a home team.";
                }
                else if (awayTeamId == null || awayTeamId == 0) {
                    errorMessage += "You need to choose an away team.";
                }
                else if (homeSquadId == null || homeSquadId == 0) {
                    errorMessage += "You need to choose a home squad.";
                }
                else if (awaySquadId == null || awaySquadId == 0) {
                    errorMessage += "You need to choose an away squad.";
                }

            String localStartDateTime = null;

            Integer startDay = (Integer) gameSettings.get("startDay");
            Integer startMonth = (Integer) gameSettings.get("startMonth");
            Integer startYear = (Integer) gameSettings.get("startYear");

            Integer startHour = (Integer) gameSettings.get("startHour");
            Integer startMinute = (Integer) gameSettings.get("startMinute");

            // The start time is sent only when all five parts are present, as "yyyy-MM-dd
            // HH:mm:00" with US digits. Month is stored 0-based, so month 0, day 7, hour 9 and
            // minute 5 give "-01-07 09:05:00" after the year.
            if (startDay != null && startMonth != null && startYear != null && startHour != null && startMinute != null) {
                localStartDateTime = String.format(Locale.US, "%04d", startYear) + "-" + String.format(Locale.US, "%02d", startMonth + 1) + "-" + String.format(Locale.US, "%02d", startDay) +
                                     " " + String.format(Locale.US, "%02d", startHour) + ":" + String.format(Locale.US, "%02d", startMinute) + ":00";
            }


            if (errorMessage.length() == 0) {
                // A shallow HashMap copy: removing hints and adding request-only fields here
                // leaves gameSettings unchanged for later retries.
                Map newGameSettings = new HashMap(gameSettings);

                // The hints are not sent with the request.
                newGameSettings.remove("hints");

                if (localStartDateTime != null) {
                    newGameSettings.put("localStartDateTime", localStartDateTime);

                    // The device's default time zone id goes with the local time, so the time can
                    // be read in that zone; it is added only when a start time is sent.
                    String timezoneId = TimeZone.getDefault().getID();
                    if (timezoneId != null) {
                        newGameSettings.put("localGameTimezone", timezoneId);
                    }
                }

                if (userPicked && pickedGameId != null) {
                    newGameSettings.put("userPickedGameId", pickedGameId);
                }

                // Only entries that are Maps with an Integer "gameId" are kept. An empty or
                // non-matching list still sends an empty duplicateGameIdsToIgnore list.
                if (userPicked && duplicateGames != null) {
                    ArrayList duplicateGameIds = new ArrayList();
                    Iterator it = duplicateGames.iterator();
                    while (it.hasNext()) {
                        Object object = it.next();
                        if (object instanceof Map) {
                            Map game = (Map)object;

                            Object gameId = game.get("gameId");
                            if (gameId instanceof Integer) {
                                duplicateGameIds.add((Integer)gameId);
                            }
                        }
                    }
                    newGameSettings.put("duplicateGameIdsToIgnore", duplicateGameIds);
                }

                // These two fixed strings go with every request, including retries after a
                // duplicate choice.
                newGameSettings.put("duplicateCheckWindow", "large");
                newGameSettings.put("duplicateAutoMatchThreshold", "small");

                mAPI.addRequestWhenConnected("games.add", newGameSettings, this);
            }
            else {
                // Validation failures never reach the server. The alert prefixes the message from
                // the chain above with a fixed sentence.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Game creation failed");
                builder.setMessage("Your game couldn't be created. " + errorMessage)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Adapter over items. It reads gameSettings on each bind, so notifyDataSetChanged is enough to
     * show new choices. Rows are recycled by layout type, and each bind sets the visibility and
     * height it needs, because a recycled cell keeps the state of its last row.
     */
    private class CreateGameAdapter extends BaseAdapter {

        public CreateGameAdapter() {

        }

        public int getCount() {
            return items.size();
        }

        /**
         * Must match the four values getItemViewType can return, 0 to 3, so the ListView keeps a
         * separate recycle pool per layout.
         */
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Maps each row's layout to its view type, so a recycled convertView always comes from the
         * same layout; header cells fall to 0.
         */
        public int getItemViewType(int position) {

            Map item = items.get(position);

            int layout = (int)item.get("layout");
            if (layout == R.layout.new_game_team_cell) return 1;
            if (layout == R.layout.generic_disclosure_cell) return 2;
            if (layout == R.layout.new_game_timepicker_cell) return 3;
            return 0;
        }

        public Object getItem(int position) {
            Object object = items.get(position);
            return object;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates or reuses a cell and fills it for its row type. Team rows show the team's
         * details or the placeholder title. Squad rows appear only once their team is chosen.
         * Setting rows show or hide by sport. The start-time row wires the date and time buttons.
         * The NGC_ views are looked up by id, and any of them may be absent from a given layout,
         * hence the null checks.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView;

            Map item = items.get(position);

            int type = (int)item.get("type");


            Integer homeTeamId = (Integer) gameSettings.get("homeTeamId");
            Integer awayTeamId = (Integer) gameSettings.get("awayTeamId");
            Integer awaySquadId = (Integer) gameSettings.get("awaySquadId");
            Integer homeSquadId = (Integer) gameSettings.get("homeSquadId");

            // Get the layout.
            Integer layout = (Integer)item.get("layout");

            Boolean found = false;

            // Create the View.
            if (convertView == null) {
                // The inflate call passes a parent but attach false, so the cell gets layout
                // params from the list without being added to it.
                cellView = mInflater.inflate(layout, mListView, false);
            } else {
                cellView = convertView;

            }

            int minHeight = (int)item.get("minHeight");
            int fullHeight = (int)item.get("fullHeight");

            int minHeightPixels;
            int fullHeightPixels;

            // Heights from the row map are scaled by the UI density: minHeight 60 at density 2.0
            // gives 120 pixels, and any fraction is cut off by the int cast.
            float density = mApp.getUIManager().getDensity();
            minHeightPixels = (int) (minHeight * density);
            fullHeightPixels = (int) (fullHeight * density);

            MascotLogoView logo = (MascotLogoView) cellView.findViewById(R.id.NGC_letterView);
            TextView location = (TextView) cellView.findViewById(R.id.NGC_location);
            TextView teamName = (TextView) cellView.findViewById(R.id.NGC_teamName);
            TextView title = (TextView) cellView.findViewById(R.id.NGC_title);


            // With a team chosen, the cell hides the placeholder title and shows the name,
            // location and logo at full height. Without one, it hides those and shows the row
            // title at the minimum height.
            if (type == HOME_TEAM || type == AWAY_TEAM) {
                Integer teamId = 0;

                if (type == HOME_TEAM) {
                    teamId = homeTeamId;
                }
                else {
                    teamId = awayTeamId;
                }

                if (teamId != null && teamId > 0) {
                    if (title != null) title.setVisibility(View.INVISIBLE);

                    Map conditions = new HashMap();
                    conditions.put("teamId", teamId);


                    // Now plug in the cell data.
                    String name = mAPI.collectionMan.getValueAsString("team/minTeamName", conditions);
                    String city = mAPI.collectionMan.getValueAsString("team/city", conditions);
                    String state = mAPI.collectionMan.getValueAsString("team/state", conditions);

                    String mascotText1 = mAPI.collectionMan.getValueAsString("team/mascot1", conditions);

                    String logoText = mAPI.collectionMan.getValueAsString("team/varsityLetter", conditions);

                    int color1 = (int) mAPI.collectionMan.getValueAsColor("team/color1", conditions);
                    int color2 = (int) mAPI.collectionMan.getValueAsColor("team/color2", conditions);

                    String mascotUrl = null;

                    if (name != null && mascotText1 != null) {
                        if (teamName != null) {
                            // Only the mascot part is styled, gray at 70% size. With a 5-character
                            // name and a 6-character mascot the text is 12 characters long, and
                            // the spans cover 5 to 12: the space and the mascot.
                            String fullName = name + " " + mascotText1;
                            SpannableString ss = new SpannableString(fullName);
                            Integer nameLength = name.length();
                            Integer mascotLength = mascotText1.length();

                            // Get smaller font, different color for smaller font of team mascot.
                            ForegroundColorSpan nameFG = new ForegroundColorSpan(Color.argb(255, 135, 135, 135));
                            ss.setSpan(nameFG, nameLength, nameLength + mascotLength + 1, 0);

                            RelativeSizeSpan nameRS = new RelativeSizeSpan(0.7f);
                            ss.setSpan(nameRS, nameLength, nameLength + mascotLength + 1, 0);

                            teamName.setText(ss);
                            teamName.setVisibility(View.VISIBLE);
                        }
                    }
                    // Location is shown only when both city and state are known; otherwise the
                    // view keeps whatever text and visibility it had.
                    if (location != null) {
                        if (city != null && state != null) {
                            location.setText(city + ", " + state);
                            location.setVisibility(View.VISIBLE);
                        }
                    }

                    // Only the first picture id is used, and only when it is an Integer. Its
                    // "teamPicture/max90Url" becomes the logo image when present; otherwise the
                    // logo gets a null URL.
                    ArrayList teamPictureIds = (ArrayList)mAPI.collectionMan.getValue("team/mascotTeamPictureIds", conditions);
                    if (teamPictureIds != null && teamPictureIds.size() > 0) {
                        if (teamPictureIds.get(0) instanceof Integer) {
                            Integer teamPictureId = (Integer) teamPictureIds.get(0);
                            if (teamPictureId != null) {
                                Map picConditions = new HashMap();
                                picConditions.put("teamPictureId", teamPictureId);

                                String teamPictureUrl = mAPI.collectionMan.getValueAsString("teamPicture/max90Url", picConditions);
                                if (teamPictureUrl != null) {
                                    mascotUrl = teamPictureUrl;
                                }
                            }
                        }
                    }

                    // The logo letter is the first character of "team/varsityLetter", or a space
                    // when that is null or empty.
                    char letter = ' ';
                    if (!TextUtils.isEmpty(logoText)) {
                        letter = logoText.charAt(0);
                    }

                    if (logo != null) {
                        logo.setData(color1, color2, letter, mascotUrl);
                        logo.setVisibility(View.VISIBLE);
                    }

                    cellView.setMinimumHeight(fullHeightPixels);
                }
                else {
                    if (location != null) location.setVisibility(View.INVISIBLE);
                    if (logo != null) logo.setVisibility(View.INVISIBLE);
                    if (teamName != null) teamName.setVisibility(View.INVISIBLE);

                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                        String titleText = (String) item.get("title");
                        title.setText(titleText);
                    }

                    cellView.setMinimumHeight(minHeightPixels);

                }
            }
            else if (type == AWAY_SQUAD || type == HOME_SQUAD) {
                found = false;
                Boolean squadFound = false;

                if (type == HOME_SQUAD && homeTeamId != null && homeTeamId > 0) {
                    found = true;

                    if (homeSquadId != null && homeSquadId > 0) {
                        Map conditions = new HashMap();
                        conditions.put("squadId", homeSquadId);
                        String shortDisplay = mAPI.collectionMan.getValueAsString("squad/shortDisplay", conditions);
                        squadFound = true;

                        if (title != null) {
                            title.setText(shortDisplay);
                        }
                    }
                }
                else if (type == AWAY_SQUAD && awayTeamId != null && awayTeamId > 0) {
                    found = true;

                    if (awaySquadId != null && awaySquadId > 0) {
                        Map conditions = new HashMap();
                        conditions.put("squadId", awaySquadId);
                        String shortDisplay = mAPI.collectionMan.getValueAsString("squad/shortDisplay", conditions);
                        squadFound = true;

                        if (title != null) {
                            title.setText(shortDisplay);
                        }
                    }
                }

                if (found) {
                    title.setVisibility(View.VISIBLE);
                    cellView.setMinimumHeight(minHeightPixels);

                    if (!squadFound) {
                        String titleText = (String) item.get("title");
                        title.setText(titleText);
                    }
                }
                else {
                    // Without a team the squad row collapses to zero minimum height with a GONE
                    // title, so it takes no visible space until a team is picked.
                    cellView.setMinimumHeight(0);
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
            }
            else if (type == GAME_SETTINGS) {
                if (gameSettings != null) {
                    String sportName = (String)gameSettings.get("sportName");
                    if (sportName == null) {
                        sportName = "";
                    }

                    // The settings header is hidden for the sports listed here. For any other
                    // sport, including an unknown or empty one, it is shown, so a recycled cell is
                    // reset either way.
                    switch (sportName) {
                        case "hockey":
                        case "soccer":
                        case "wrestling":
                        case "waterpolo":
                        case "handball":
                        case "rugby":
                        case "football":
                        case "netball": {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            cellView.setVisibility(View.GONE);
                        }
                        break;
                        default: {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            cellView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }
            else if (type == PLAYING_FOR) {
                if (gameSettings != null) {
                    String sportName = (String)gameSettings.get("sportName");
                    if (sportName == null) {
                        sportName = "";
                    }
                    // The "Playing For" row is shown only for these sports. The title shows the
                    // current gst choice, but a gst with no label keeps the previous text, which
                    // on a recycled cell can belong to another row.
                    switch (sportName) {
                        case "lacrosse":
                        case "basketball":
                        case "flagfootball":
                        case "fieldhockey":
                        case "ultimatefrisbee":
                            {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }

                            Integer gst = (Integer)gameSettings.get("gst");
                            if (gst != null) {
                                if (gst == 4) {
                                    if (title != null) {
                                        title.setText("4 Quarters");
                                    }
                                } else if (gst == 2) {
                                    if (title != null) {
                                        title.setText("2 Halves");
                                    }
                                }
                            }

                            cellView.setVisibility(View.VISIBLE);
                            cellView.setMinimumHeight(minHeightPixels);
                        }
                        break;
                        default: {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            cellView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
            else if (type == INNINGS_IN_GAME) {
                if (gameSettings != null) {
                    String sportName = (String)gameSettings.get("sportName");
                    if (sportName == null) {
                        sportName = "";
                    }
                    // The innings row appears only for baseball and softball, labeled with the
                    // chosen count or a prompt when none is stored.
                    switch (sportName) {
                        case "baseball":
                        case "softball": {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);

                                String titleText = (String) item.get("title");
                                title.setText(titleText);

                                Integer inningsPerGame = (Integer)gameSettings.get("inningsPerGame");

                                if (inningsPerGame != null) {
                                    title.setText(inningsPerGame.toString() + " Innings");
                                }
                                else {
                                    title.setText("Innings in a game");
                                }
                            }
                            cellView.setVisibility(View.VISIBLE);
                            cellView.setMinimumHeight(minHeightPixels);
                        }
                        break;
                        default: {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            cellView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }
            else if (type == GAMES_PER_MATCH) {
                if (gameSettings != null) {
                    String sportName = (String)gameSettings.get("sportName");
                    // The games-per-match row appears only for volleyball, labeled with the chosen
                    // count or a prompt when none is stored.
                    if ("volleyball".equals(sportName)) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);

                            String titleText = (String) item.get("title");
                            title.setText(titleText);

                            Integer gamesPerMatch = (Integer)gameSettings.get("gamesPerMatch");
                            if (gamesPerMatch != null) {
                                title.setText(gamesPerMatch.toString() + " Games per match");
                            }
                            else {
                                title.setText("Games in a match");
                            }
                        }
                        cellView.setVisibility(View.VISIBLE);
                        cellView.setMinimumHeight(minHeightPixels);
                    } else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        cellView.setVisibility(View.GONE);
                    }
                }
            }
            else if (type == START_TIME) {
                // Date and time picker buttons.
                datePickerButton = (Button) cellView.findViewById(R.id.datePickerButton);
                if (datePickerButton != null) {
                    datePickerButton.setTag(1);
                    datePickerButton.setOnClickListener(CreateGameScreen.this);
                }

                timePickerButton = (Button) cellView.findViewById(R.id.timePickerButton);
                if (timePickerButton != null) {
                    timePickerButton.setTag(2);
                    timePickerButton.setOnClickListener(CreateGameScreen.this);
                }

                setTimeSettings();
            }
            else {
                if (title != null) {
                    String titleText = (String) item.get("title");
                    title.setText(titleText);
                }
            }

            return cellView;
        }
    }

    /**
     * Makes sure all five start-time parts exist and relabels the picker buttons. If any part is
     * missing, all five are reset from the current device time, so a partial time is never mixed
     * with the current one. Button labels are written only for buttons already bound by getView.
     */
    private void setTimeSettings() {
        Integer startMonth = (Integer) gameSettings.get("startMonth");
        Integer startDay = (Integer)gameSettings.get("startDay");
        Integer startYear = (Integer)gameSettings.get("startYear");
        Integer startHour = (Integer)gameSettings.get("startHour");
        Integer startMinute = (Integer)gameSettings.get("startMinute");

        if (startMonth == null || startDay == null || startYear == null || startHour == null || startMinute == null) {
            Calendar c = Calendar.getInstance();
            // Writes the current time to standard output each time defaults are filled.
            System.out.println("Current time => " + c.getTime());

            startHour = c.get(Calendar.HOUR_OF_DAY);
            startMinute = c.get(Calendar.MINUTE);

            startYear = c.get(Calendar.YEAR);
            // Calendar months are 0-11; the month is incremented when it is formatted.
            startMonth = c.get(Calendar.MONTH);
            startDay = c.get(Calendar.DATE);

            gameSettings.put("startMonth", startMonth);
            gameSettings.put("startDay", startDay);
            gameSettings.put("startYear", startYear);
            gameSettings.put("startHour", startHour);
            gameSettings.put("startMinute", startMinute);
        }

        if (timePickerButton != null) {
            String ampmTag = "AM";
            // Converts the 24-hour value for display only: hour 0 shows as "12:MM AM", 12 as
            // "12:MM PM" and 13 as "1:MM PM"; the stored startHour stays in 24-hour form.
            if (startHour > 11) {
                ampmTag = "PM";
            }

            if (startHour == 0) {
                startHour = 12;
            }
            if (startHour > 12) {
                startHour = startHour - 12;
            }

            timePickerButton.setText(startHour + ":" + String.format("%02d", startMinute) + " " + ampmTag);
        }

        if (datePickerButton != null) {
            // The date label is month/day/year with the 0-based month raised by one; month 0, day
            // 7 shows as "1/7/" followed by the year.
            datePickerButton.setText((startMonth + 1) + "/" + startDay + "/" + startYear);
        }
    }

    /**
     * Opens the date or time picker for the tapped button. Defaults are filled first, so every
     * value passed to the dialogs is set and can be unboxed. The picker callbacks store the new
     * values in gameSettings and relabel the button at once, without refreshing the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (gameSettings != null) {
                setTimeSettings();

                Integer startMonth = (Integer) gameSettings.get("startMonth");
                Integer startDay = (Integer)gameSettings.get("startDay");
                Integer startYear = (Integer)gameSettings.get("startYear");
                Integer startHour = (Integer)gameSettings.get("startHour");
                Integer startMinute = (Integer)gameSettings.get("startMinute");

                Integer tag = (Integer)view.getTag();
                // Tag 1 is the date button. DatePickerDialog takes and returns a 0-based month,
                // matching the stored startMonth, so the value is saved with no adjustment.
                if (tag == 1) {
                    final DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            gameSettings.put("startMonth", monthOfYear);
                            gameSettings.put("startDay", dayOfMonth);
                            gameSettings.put("startYear", year);

                            datePickerButton.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                        }
                    };
                    DatePickerDialog mDialog = new DatePickerDialog(getActivity(),
                            mListener, startYear, startMonth, startDay);
                    mDialog.show();
                }
                else if (tag == 2) {
                    // Tag 2 is the time button. The dialog runs in 12-hour mode, but hourOfDay
                    // arrives in 24-hour form and is stored before it is changed for the label, so
                    // 13:05 is saved as 13 and shown as "1:05 PM".
                    final TimePickerDialog.OnTimeSetListener mListener =
                            new TimePickerDialog.OnTimeSetListener() {
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String ampmTag = "AM";
                                    if (hourOfDay > 11) {
                                        ampmTag = "PM";
                                    }

                                    gameSettings.put("startHour", hourOfDay);
                                    gameSettings.put("startMinute", minute);

                                    if (hourOfDay == 0) {
                                        hourOfDay = 12;
                                    }

                                    if (hourOfDay > 12) {
                                        hourOfDay = hourOfDay - 12;
                                    }

                                    timePickerButton.setText(hourOfDay + ":" + String.format("%02d", minute) + " " + ampmTag);
                                }
                            };
                    TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(),
                            mListener, startHour, startMinute, false);
                    mTimePicker.show();
                }
            }
        }
    }

}
