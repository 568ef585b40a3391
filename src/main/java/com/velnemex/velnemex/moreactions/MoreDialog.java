/*
 * Shows a no-title dialog fragment in one of six modes, picked by a boolean flag in its arguments
 * Bundle: a plain action list, game options, a rooting choice, a game report form, a user report
 * form, or a report-done notice. Static factory methods fill the Bundle, including the layout that
 * onCreateView inflates, and keep the caller's Context in a field. onViewCreated then tests the
 * flags in a fixed order and wires that mode's views. Game data is read through the app API's
 * collection manager with a gameId key, and changes go out through addRequestWhenConnected, whose
 * replies are handled back on the UI thread. Rooting state lives in static fields that every
 * instance shares.
 */
package com.velnemex.velnemex.moreactions;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.CameraScreen;
import com.velnemex.velnemex.screens.ComposeScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.util.SportsNames;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each factory sets at most one mode flag, so a single branch of onViewCreated runs for each
 * dialog, followed by the close wiring that every mode shares.
 */
public class MoreDialog extends DialogFragment {
    /**
     * Codes passed as the next argument of newChangeRootingInstance. After the rooting update is
     * answered, Continue opens compose, camera, or compose with an image prompt for codes 1 to 3.
     * For NEXT_NONE or any other value it only dismisses.
     */
    public static int  NEXT_NONE = 0;
    public static final int NEXT_COMPOSE = 1;
    public static final int NEXT_CAMERA = 2;
    public static final int NEXT_COMPOSE_WITH_IMAGE_PROMPT = 3;

    /**
     * Longest note, in characters, that the report EditText accepts in both report modes. An
     * InputFilter.LengthFilter enforces it, and the note is sent as typed, so it is also the
     * longest note a report can carry.
     */
    private static final int REPORT_LIMIT = 2000;
    /**
     * One shared span that colors the mascot part of a team name grey in the game-options header.
     * The same instance is applied to both the home and the away SpannableString.
     */
    private static final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 135, 135, 135));
    /**
     * Shrinks the same mascot range to 70 percent of the view's text size, so in Lincoln Eagles
     * the mascot reads smaller than the school name.
     */
    private static final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);

    /**
     * Value of game/_atTheGame read when a rooting view is built. It is static, so all instances
     * share it, and the most recently built rooting dialog overwrites it before its Continue
     * handler reads it.
     */
    private static Integer initialAtGame;

    /**
     * Three-way choice offered by the rooting mode. Continue sends AWAY as away, HOME as home, and
     * NEUTRAL as none.
     */
    private enum RootingFor {
        AWAY,
        HOME,
        NEUTRAL,
    }

    /**
     * Context from the factory, kept only in this field and not in the arguments Bundle. Branches
     * that need the activity first check that it is non-null and an SSActivity before casting. The
     * plain list mode and the follow buttons pass or use it directly.
     */
    private Context ctx;
    /**
     * initialRootingFor holds the selection read from game/_teamSelection. currentRootingFor holds
     * whatever updateRootingSelection applied last, and it is the value Continue sends. Both are
     * static, so a value set by one instance stays visible to the next until it is overwritten.
     */
    private static RootingFor initialRootingFor, currentRootingFor;

    /**
     * Builds the plain action-list mode. The given actions go into the Bundle and no mode flag is
     * set, so onViewCreated falls through to its final branch and hands them to a MoreListAdapter.
     */
    public static MoreDialog newInstance(Context ctx, Parcelable[] actions) {
        final MoreDialog f = new MoreDialog();

        // Every factory applies this same no-title style, so all six modes look alike apart from
        // their layout.
        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        args.putParcelableArray("actions", actions);
        // onCreateView inflates whatever layout the factory stores here. Each mode has its own
        // layout, and the view ids looked up later for that mode must exist in it.
        args.putInt("layout_id", R.layout.more_dialog);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the user-report form for one user. reason is an index into
     * ReportUserReasonAction.reasons and is turned into the sent value only when the report button
     * is pressed.
     */
    public static MoreDialog newReportUserInstance(Context ctx, int reason, int userId) {
        final MoreDialog f = new MoreDialog();

        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        // The flag selects the user-report branch. user_id must be positive there, or the dialog
        // dismisses itself as soon as its view is created.
        args.putBoolean("is_user_report", true);
        args.putInt("layout_id", R.layout.more_report_user_dialog);
        args.putInt("user_id", userId);
        args.putInt("reason", reason);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the rooting mode for a game. next is one of the NEXT_ codes and decides which screen,
     * if any, opens once the server answers the update.
     */
    public static MoreDialog newChangeRootingInstance(Context ctx, int gameId, int next) {
        final MoreDialog f = new MoreDialog();

        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        args.putBoolean("is_change_rooting", true);
        args.putInt("layout_id", R.layout.more_rooting_for);
        args.putInt("game_id", gameId);
        args.putInt("next", next);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the game-report form. As with the user report, reason indexes
     * ReportGameReasonAction.reasons, and gameId must be positive for the report button to do
     * anything.
     */
    public static MoreDialog newReportGameInstance(Context ctx, int reason, int gameId) {
        final MoreDialog f = new MoreDialog();

        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        args.putBoolean("is_game_report", true);
        args.putInt("layout_id", R.layout.more_report_game_dialog);
        args.putInt("game_id", gameId);
        args.putInt("reason", reason);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the confirmation shown after a report is answered. Besides the shared close button
     * and background, it wires only a large close button.
     */
    public static MoreDialog newReportDoneInstance(Context ctx) {
        final MoreDialog f = new MoreDialog();

        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        args.putBoolean("is_report_done", true);
        args.putInt("layout_id", R.layout.more_report_done);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the game-options mode: a header for both teams plus a list of four game actions. Only
     * the game id is stored; everything else is read from the collection manager when the view is
     * created.
     */
    public static MoreDialog newGameOptions(Context ctx, int gameId) {
        final MoreDialog f = new MoreDialog();

        f.setStyle(STYLE_NO_TITLE, R.style.MoreDialog_NoTitle);

        // Update context
        f.ctx = ctx;

        Bundle args = new Bundle();
        args.putBoolean("is_game_options", true);
        args.putInt("game_id", gameId);
        args.putInt("layout_id", R.layout.more_game_options);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the plain list layout when no layout_id was stored, which matches the
        // final branch of onViewCreated.
        int layoutId = getArguments().getInt("layout_id", R.layout.more_dialog);
        View root = inflater.inflate(layoutId, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Looked up in every mode but filled only in the game-options and plain-list branches.
        final RecyclerView actionList = (RecyclerView) view.findViewById(R.id.action_list);

        // Flags are tested in this order: game options, report done, rooting, game report, user
        // report, and otherwise the plain list.
        if (getArguments().getBoolean("is_game_options", false)) {
            // Get game options
            int gameId = getArguments().getInt("game_id", -1);

            // The game-options wiring needs the activity, its app and its API. If any of them is
            // absent, the header and list stay as the layout defines them, and only the close
            // button and background get wired below.
            if (ctx != null && ctx instanceof SSActivity) {
                final SSActivity sst = (SSActivity)ctx;

                final VelneMexApplication ssa = sst.getApp();
                if (ssa != null) {
                    final SSAPI api = ssa.getApi();
                    if (api != null) {
                        // Lookup arguments for every game/ path read below. The collection manager
                        // resolves each path for this gameId.
                        final Map<String, Object> args = new HashMap<>();
                        args.put("gameId", gameId);

                        // Setup header
                        String sportName = api.collectionMan.getValueAsString("game/sportName", args);
                        // The squad line comes from gameCardDisplay. It is rebuilt below when
                        // empty, and any sport placeholders in it are filled in.
                        String sportSquad = api.collectionMan.getValueAsString("game/homeSquad/gameCardDisplay", args);
                        String gameStartDate = api.collectionMan.getValueAsString("game/startDateTime", args);

                        // Sport icon
                        ImageView sportIconView = (ImageView) view.findViewById(R.id.sport_icon_view);
                        String sportDisplay = "";
                        // A sport name of two characters or fewer leaves sportDisplay empty.
                        // Otherwise the first letter of the adjusted name is capitalized, so an
                        // adjusted name of soccer becomes Soccer.
                        if (sportName != null && sportName.length() > 2) {
                            String adjustedSportName = SportsNames.adjustSportName(sportName);
                            sportDisplay = adjustedSportName.substring(0, 1).toUpperCase() + adjustedSportName.substring(1);
                        }
                        // Without a gameCardDisplay, the squad text joins the short display name
                        // and the sport, so Lincoln and Soccer give Lincoln Soccer. Through Java
                        // string concatenation, a null short name yields the text null followed by
                        // the sport.
                        if (TextUtils.isEmpty(sportSquad)) {
                            // Use the squad's short display name with the sport
                            String displayName = api.collectionMan.getValueAsString("game/homeSquad/shortDisplay", args);
                            sportSquad = displayName + " " + sportDisplay;
                        }
                        // gameCardDisplay may carry a {sportName} or {sport} placeholder. Both are
                        // replaced with the capitalized sport, so Varsity {sport} becomes Varsity
                        // Soccer.
                        if (sportSquad != null) {
                            sportSquad = sportSquad.replace("{sportName}", sportDisplay);
                            sportSquad = sportSquad.replace("{sport}", sportDisplay);
                        }

                        if (sportIconView != null) {
                            // The icon chosen for the raw sport name is recolored to dark grey by
                            // maskImageInColor before it is shown.
                            int sportIconId = ssa.getUIManager().getSportIconId(sportName);
                            Bitmap bgIcon = ssa.getUIManager().maskImageInColor(sportIconId, Color.argb(255, 51, 51, 51));
                            sportIconView.setImageBitmap(bgIcon);
                        }

                        TextView sportSquadView = (TextView)view.findViewById(R.id.sport_squad);
                        if (sportSquadView != null) {
                            sportSquadView.setText(sportSquad);
                        }

                        // Game date
                        TextView gameTimeView = (TextView)view.findViewById(R.id.game_time);
                        if (gameTimeView != null) {
                            // Parse it as UTC
                            try {
                                SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Calendar gameDate = Calendar.getInstance();
                                Date dateObj = parserSDF.parse(gameStartDate);
                                gameDate.setTime(dateObj);

                                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d h:mm a", Locale.getDefault());
                                DateFormatSymbols symbols = sdf.getDateFormatSymbols();
                                // Forces the markers to AM and PM, so the h:mm a part reads the
                                // same whatever markers the default locale would print.
                                String[] ampm = {"AM", "PM"};
                                symbols.setAmPmStrings(ampm);
                                sdf.setDateFormatSymbols(symbols);

                                String dateString = sdf.format(gameDate.getTime());
                                gameTimeView.setText(dateString);
                            }
                            catch(Exception e) {

                            }
                        }

                        // Find team minimum name
                        String homeMinTeamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", args);
                        // The minimal names and mascots are joined into each header name below and
                        // must be non-null, because their lengths are read directly.
                        String awayMinTeamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", args);
                        String awayMascotTeamName = api.collectionMan.getValueAsString("game/awayTeam/mascot1", args);
                        String homeMascotTeamName = api.collectionMan.getValueAsString("game/homeTeam/mascot1", args);

                        // Colors
                        int awayColor1 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color1", args);
                        int awayColor2 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color2", args);
                        int homeColor1 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color1", args);
                        int homeColor2 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color2", args);

                        // Varsity letter
                        String awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", args);
                        String homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", args);

                        // Each name is the school name, a space, then the mascot, and the spans
                        // cover the space and the mascot. For Lincoln and Eagles, homeStart is 7
                        // and homeStart2 is 6 + 7 + 1 = 14, so characters 7 to 14 are styled.
                        SpannableString sp1 = new SpannableString(homeMinTeamName + " " + homeMascotTeamName);
                        SpannableString sp2 = new SpannableString(awayMinTeamName + " " + awayMascotTeamName);
                        int homeStart = homeMinTeamName.length();
                        int homeStart2 = (homeMascotTeamName.length() + homeStart + 1);
                        sp1.setSpan(colorSpan, homeStart, homeStart2, 0);
                        sp1.setSpan(sizeSpan, homeStart, homeStart2, 0);

                        int awayStart = awayMinTeamName.length();
                        int awayStart2 = (awayMascotTeamName.length() + awayStart + 1);
                        sp2.setSpan(colorSpan, awayStart, awayStart2, 0);
                        sp2.setSpan(sizeSpan, awayStart, awayStart2, 0);

                        final TextView homeNameView = (TextView) view.findViewById(R.id.home_name);
                        final TextView homeLocationView = (TextView) view.findViewById(R.id.home_location);
                        final TextView awayNameView = (TextView) view.findViewById(R.id.away_name);
                        final TextView awayLocationView = (TextView) view.findViewById(R.id.away_location);
                        final MascotLogoView awayLetter = (MascotLogoView) view.findViewById(R.id.away_letter);
                        final MascotLogoView homeLetter = (MascotLogoView) view.findViewById(R.id.home_letter);

                        // Team ids stay boxed because an absent id is null. A panel tap then only
                        // closes the dialog, and the follow button is still initialized with the
                        // null id.
                        final Integer homeTeamId = (Integer)api.collectionMan.getValue("game/homeTeamId", args);
                        final Integer awayTeamId = (Integer)api.collectionMan.getValue("game/awayTeamId", args);
                        final ImageButton homeFollowButton = (ImageButton) view.findViewById(R.id.home_follow_btn);
                        final ImageButton awayFollowButton = (ImageButton) view.findViewById(R.id.away_follow_btn);

                        // Click team panel and go to the team
                        RelativeLayout homeTeamPanel = (RelativeLayout) view.findViewById(R.id.home_team_panel);
                        // The dialog is dismissed before the team screen is activated, so a tap on
                        // either panel closes it even when no team id is known.
                        homeTeamPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close this dialog
                                dismiss();

                                // Launch team for home team
                                if (homeTeamId != null) {
                                    Bundle args = new Bundle();
                                    args.putInt("teamId", homeTeamId);
                                    ScreenManager.activateScreen(sst, new TeamScreen(), args);
                                }
                            }
                        });
                        RelativeLayout awayTeamPanel = (RelativeLayout) view.findViewById(R.id.away_team_panel);
                        awayTeamPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close this dialog
                                dismiss();

                                // Launch team for away team
                                if (awayTeamId != null) {
                                    Bundle args = new Bundle();
                                    args.putInt("teamId", awayTeamId);
                                    ScreenManager.activateScreen(sst, new TeamScreen(), args);
                                }
                            }
                        });

                        // BufferType.SPANNABLE keeps the color and size spans on the text when it
                        // is displayed.
                        homeNameView.setText(sp1, TextView.BufferType.SPANNABLE);
                        awayNameView.setText(sp2, TextView.BufferType.SPANNABLE);

                        String awayTeamPictureUrl = null;
                        String homeTeamPictureUrl = null;
                        // Only the first id in each picture list is used, and teamPicture/max90Url
                        // turns it into a URL. An absent or empty list, or a first element that is
                        // not an Integer, leaves the URL null for the logo view.
                        ArrayList<Integer> homePics = (ArrayList<Integer>)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", args);
                        ArrayList<Integer> awayPics = (ArrayList<Integer>)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", args);
                        if (homePics != null && homePics.size() > 0) {
                            if (homePics.get(0) instanceof Integer) {
                                final Integer pictureId = (Integer) homePics.get(0);
                                if (pictureId != null) {
                                    Map<String, Object> picArgs = new HashMap<>();
                                    picArgs.put("teamPictureId", pictureId);

                                    homeTeamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picArgs);
                                }
                            }
                        }
                        if (awayPics != null && awayPics.size() > 0) {
                            if (awayPics.get(0) instanceof Integer) {
                                final Integer pictureId = (Integer) awayPics.get(0);
                                if (pictureId != null) {
                                    Map<String, Object> picArgs = new HashMap<>();
                                    picArgs.put("teamPictureId", pictureId);

                                    awayTeamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picArgs);
                                }
                            }
                        }

                        // Set data for logo views
                        char syl = ' ';
                        if (homeVarsityLetter != null && homeVarsityLetter.length() > 0) {
                            syl = homeVarsityLetter.charAt(0);
                        }
                        homeLetter.setData(homeColor1, homeColor2, syl, homeTeamPictureUrl);
                        syl = ' ';
                        if (awayVarsityLetter != null && awayVarsityLetter.length() > 0) {
                            syl = awayVarsityLetter.charAt(0);
                        }
                        awayLetter.setData(awayColor1, awayColor2, syl, awayTeamPictureUrl);

                        String homeCity = api.collectionMan.getValueAsString("game/homeTeam/city", args);
                        String awayCity = api.collectionMan.getValueAsString("game/awayTeam/city", args);
                        String homeState = api.collectionMan.getValueAsString("game/homeTeam/state", args);
                        String awayState = api.collectionMan.getValueAsString("game/awayTeam/state", args);
                        String homeCountry = api.collectionMan.getValueAsString("game/homeTeam/country", args);
                        String awayCountry = api.collectionMan.getValueAsString("game/awayTeam/country", args);
                        String gameUrl = api.collectionMan.getValueAsString("game/url", args);

                        // Build the location string
                        String homeLocation = api.buildLocation(homeCity, homeState, homeCountry);
                        String awayLocation = api.buildLocation(awayCity, awayState, awayCountry);
                        homeLocationView.setText(homeLocation);
                        awayLocationView.setText(awayLocation);

                        // initialize follow buttons
                        initFollowButton(api, homeFollowButton, homeTeamId);
                        initFollowButton(api, awayFollowButton, awayTeamId);

                        // Build game description
                        String gameShareText = awayMinTeamName + " @ " + homeMinTeamName + "\n" + gameUrl;

                        ShareGameAction sga = new ShareGameAction(ctx);
                        sga.setData(gameShareText);
                        CopyGameURLAction cga = new CopyGameURLAction(ctx);
                        cga.setData(gameUrl);
                        ReportGameProblemAction rga = new ReportGameProblemAction(sst);
                        rga.setData(gameId);
                        ChangeRootingAction cra = new ChangeRootingAction(sst);
                        cra.setData(gameId);
                        // Actions appear in this order: share, copy URL, change rooting, report a
                        // problem. The rooting and report actions get the SSActivity, and the
                        // other two get the plain Context.
                        MoreListAdapter mla = new MoreListAdapter(ctx,
                                new Parcelable[]{sga, cga, cra, rga},
                                MoreDialog.this);

                        // The list is set up here the same way as in the plain list mode, but it
                        // is shown at once, without the delay.
                        actionList.setAdapter(mla);
                        actionList.setHasFixedSize(true);
                        actionList.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
                    }
                }
            }
        }
        else if (getArguments().getBoolean("is_report_done", false)) {
            // The report-done layout needs only its large close button. The shared close button
            // and background are wired after the branches.
            final Button closeButton = (Button) view.findViewById(R.id.close_button_big);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        else if (getArguments().getBoolean("is_change_rooting", false)) {
            // An absent game id reads as -1, and an absent next code reads as NEXT_NONE.
            final int gameId = getArguments().getInt("game_id", -1);
            final int next = getArguments().getInt("next", NEXT_NONE);

            if (ctx != null && ctx instanceof SSActivity) {
                final SSActivity sst = (SSActivity)ctx;

                // As in game options, the rooting views are wired only when the activity, app and
                // API are all present.
                VelneMexApplication ssa = sst.getApp();
                if (ssa != null) {
                    final SSAPI api = ssa.getApi();
                    if (api != null) {
                        final Map<String, Object> args = new HashMap<>();
                        args.put("gameId", gameId);

                        final TextView homeNameView = (TextView) view.findViewById(R.id.home_name);
                        final TextView awayNameView = (TextView) view.findViewById(R.id.away_name);
                        final MascotLogoView awayLetter = (MascotLogoView) view.findViewById(R.id.away_letter);
                        final MascotLogoView homeLetter = (MascotLogoView) view.findViewById(R.id.home_letter);

                        // Here the names show only the mascots. Colors, letters and the first team
                        // picture are read exactly as in the game-options header.
                        String awayMascotTeamName = api.collectionMan.getValueAsString("game/awayTeam/mascot1", args);
                        String homeMascotTeamName = api.collectionMan.getValueAsString("game/homeTeam/mascot1", args);

                        homeNameView.setText(homeMascotTeamName);
                        awayNameView.setText(awayMascotTeamName);

                        // Colors
                        int awayColor1 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color1", args);
                        int awayColor2 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color2", args);
                        int homeColor1 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color1", args);
                        int homeColor2 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color2", args);

                        // Varsity letter
                        String awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", args);
                        String homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", args);

                        String awayTeamPictureUrl = null;
                        String homeTeamPictureUrl = null;
                        ArrayList<Integer> homePics = (ArrayList<Integer>)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", args);
                        ArrayList<Integer> awayPics = (ArrayList<Integer>)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", args);
                        if (homePics != null && homePics.size() > 0) {
                            if (homePics.get(0) instanceof Integer) {
                                final Integer pictureId = (Integer) homePics.get(0);
                                if (pictureId != null) {
                                    Map<String, Object> picArgs = new HashMap<>();
                                    picArgs.put("teamPictureId", pictureId);

                                    homeTeamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picArgs);
                                }
                            }
                        }
                        if (awayPics != null && awayPics.size() > 0) {
                            if (awayPics.get(0) instanceof Integer) {
                                final Integer pictureId = (Integer) awayPics.get(0);
                                if (pictureId != null) {
                                    Map<String, Object> picArgs = new HashMap<>();
                                    picArgs.put("teamPictureId", pictureId);

                                    awayTeamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picArgs);
                                }
                            }
                        }

                        // Set data for logo views
                        char syl = ' ';
                        if (homeVarsityLetter != null && homeVarsityLetter.length() > 0) {
                            syl = homeVarsityLetter.charAt(0);
                        }
                        homeLetter.setData(homeColor1, homeColor2, syl, homeTeamPictureUrl);
                        syl = ' ';
                        if (awayVarsityLetter != null && awayVarsityLetter.length() > 0) {
                            syl = awayVarsityLetter.charAt(0);
                        }
                        awayLetter.setData(awayColor1, awayColor2, syl, awayTeamPictureUrl);

                        // Each side button records its choice through updateRootingSelection on
                        // the whole root view. Nothing is sent until Continue is tapped.
                        final RelativeLayout awayButton = (RelativeLayout)view.findViewById(R.id.away_button);
                        awayButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateRootingSelection(view, RootingFor.AWAY);
                            }
                        });
                        final RelativeLayout homeButton = (RelativeLayout)view.findViewById(R.id.home_button);
                        homeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateRootingSelection(view, RootingFor.HOME);
                            }
                        });
                        final RelativeLayout neutralButton = (RelativeLayout)view.findViewById(R.id.neutral_button);
                        neutralButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateRootingSelection(view, RootingFor.NEUTRAL);
                            }
                        });

                        // initial at the game state
                        initialAtGame = (Integer)api.collectionMan.getValue("game/_atTheGame", args);
                        SwitchCompat swac = (SwitchCompat)view.findViewById(R.id.at_the_game);
                        if (initialAtGame != null && initialAtGame == 1) {
                            swac.setChecked(true);
                        }
                        else {
                            swac.setChecked(false);
                        }

                        // Only the exact strings home and away map to those sides. Any other
                        // non-null value means NEUTRAL.
                        String originalSelection = api.collectionMan.getValueAsString("game/_teamSelection", args);
                        if (originalSelection.compareTo("home") == 0) {
                            // home for
                            initialRootingFor = RootingFor.HOME;
                        }
                        else if (originalSelection.compareTo("away") == 0) {
                            // away for
                            initialRootingFor = RootingFor.AWAY;
                        }
                        else {
                            // neutral
                            initialRootingFor = RootingFor.NEUTRAL;
                        }

                        // Continue reads the switch and currentRootingFor when it is tapped, not
                        // their starting values, so the sent state reflects every change made
                        // since the dialog opened.
                        Button continueButton = (Button)view.findViewById(R.id.continue_button);
                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SwitchCompat swac = (SwitchCompat)view.findViewById(R.id.at_the_game);
                                if (swac.isChecked()) {
                                    // At the game now -- were they before?
                                    if (initialAtGame != null && initialAtGame != 1) {
                                        // Changed to be at the game
                                    }
                                }
                                else {
                                    if (initialAtGame != null && initialAtGame == 1) {
                                        // Went from at the game to not
                                    }
                                }

                                // Rooting state change
                                String origSelection;
                                // Any value other than AWAY or HOME is sent as none.
                                if (currentRootingFor == RootingFor.AWAY) {
                                    origSelection = "away";
                                }
                                else if (currentRootingFor == RootingFor.HOME) {
                                    origSelection = "home";
                                }
                                else {
                                    origSelection = "none";
                                }

                                // Send info to server
                                Map<String, Object> args = new HashMap<>();
                                args.put("gameId", gameId);
                                args.put("teamSelection", origSelection);
                                // The switch is sent as 1 when on and 0 when off. The same pair of
                                // values is later written locally through updateGameSettings.
                                Integer atGame = 0;
                                if (swac.isChecked()) {
                                    atGame = 1;
                                }
                                args.put("atTheGame", atGame);
                                // The loading screen covers the activity until the server answers.
                                // It is hidden only inside apiCallback, so it clears only once
                                // that reply arrives.
                                sst.showLoadingScreen(true);

                                // Final copies let the anonymous callback write exactly the values
                                // that were sent.
                                final Integer finalAtTheGame = atGame;
                                final String finalTeamSelection = origSelection;
                                // Only apiCallback acts on the reply; methodCallback and
                                // collectionCallback are left empty.
                                api.addRequestWhenConnected("users.games.options.update", args, new apiCallback() {
                                    @Override
                                    public void methodCallback(SSMap resp) {
                                    }

                                    @Override
                                    public void apiCallback(SSMap resp) {
                                        // The reply is handled on the UI thread. First the local
                                        // game settings are updated, then loading is hidden and
                                        // this dialog is dismissed, and then the next screen opens
                                        // according to next.
                                        sst.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Update local as well
                                                api.collectionMan.updateGameSettings(gameId, finalTeamSelection, finalAtTheGame);
                                                sst.showLoadingScreen(false);
                                                dismiss();

                                                // Only the plain compose path calls startSubTask
                                                // before activating its screen. The camera path
                                                // passes AppScreen.COMPOSE as its next screen, and
                                                // the image-prompt path opens compose with
                                                // promptForImageOrCamera set.
                                                if (next == NEXT_COMPOSE) {
                                                    // Launch compose
                                                    Bundle args = new Bundle();
                                                    args.putInt("gameId", gameId);
                                                    ScreenManager.startSubTask(sst);
                                                    ScreenManager.activateScreen(sst, new ComposeScreen(), args);
                                                }
                                                else if (next == NEXT_CAMERA) {
                                                    // Launch camera
                                                    Bundle args = new Bundle();
                                                    args.putInt("gameId", gameId);
                                                    args.putBoolean("showCamera", true);
                                                    args.putParcelable("next", AppScreen.COMPOSE);
                                                    ScreenManager.activateScreen(sst, new CameraScreen(), args);
                                                }
                                                else if (next == NEXT_COMPOSE_WITH_IMAGE_PROMPT) {
                                                    // Launch compose
                                                    Bundle args = new Bundle();
                                                    args.putInt("gameId", gameId);
                                                    args.putBoolean("promptForImageOrCamera", true);
                                                    ScreenManager.activateScreen(sst, new ComposeScreen(), args);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void collectionCallback(String name, SSMap args) {

                                    }
                                });
                            }
                        });

                        // Runs after all the listeners are set. It draws the initial selection and
                        // sets currentRootingFor, so tapping Continue with no change resends the
                        // original choice rather than a value left by another instance.
                        updateRootingSelection(view, initialRootingFor);
                    }
                }
            }
        }
        else if (getArguments().getBoolean("is_game_report", false)) {
            // Input beyond REPORT_LIMIT characters is rejected by the filter as it is typed or
            // pasted.
            final EditText et = (EditText) view.findViewById(R.id.report_note);
            et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(REPORT_LIMIT)});

            final Button reportButton = (Button) view.findViewById(R.id.report_button);
            final int gameId = getArguments().getInt("game_id", -1);
            final int reason = getArguments().getInt("reason", 0);
            // Unless the game id is positive and the reason index is below the reason table's
            // length, the report button gets no listener and does nothing. Unlike the user report,
            // the dialog stays open in that case.
            if (gameId > 0 && reason < ReportGameReasonAction.reasons.length) {
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The form is dismissed first, and a progress dialog takes its place while
                        // the report is sent.
                        if (ctx != null && ctx instanceof SSActivity) {
                            final SSActivity sst = (SSActivity)ctx;

                            // Close
                            dismiss();

                            final ProgressDialog progress = ProgressDialog.show(sst, "Report Game", "Reporting Gaming....", true);

                            VelneMexApplication ssa = sst.getApp();
                            if (ssa != null) {
                                SSAPI api = ssa.getApi();
                                if (api != null) {
                                    Map<String, Object> args = new HashMap<>();
                                    args.put("gameId", gameId);
                                    // The reason index is turned here into its stored value from
                                    // ReportGameReasonAction.reasons. The note is whatever text
                                    // the field holds at tap time.
                                    args.put("reason", ReportGameReasonAction.reasons[reason]);
                                    args.put("note", et.getText().toString());

                                    // Only apiCallback reacts to the reply; methodCallback and
                                    // collectionCallback are empty.
                                    api.addRequestWhenConnected("games.report", args, new apiCallback() {
                                        @Override
                                        public void apiCallback(SSMap resp) {
                                            // When the reply arrives, a background thread waits
                                            // 2000 ms and then switches to the UI thread to close
                                            // the progress dialog and open the report-done dialog.
                                            // The progress therefore stays visible for at least
                                            // that long after the reply.
                                            Thread dummy = new Thread() {
                                                public void run() {
                                                    try {
                                                        Thread.sleep(2000);

                                                        sst.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progress.dismiss();

                                                                // The ctx of this already dismissed instance is used
                                                                // to build the next dialog. That dialog is shown
                                                                // through the activity's fragment manager under the
                                                                // same more_dialog tag.
                                                                MoreDialog moreBox3 = MoreDialog.newReportDoneInstance(ctx);
                                                                moreBox3.show(sst.getSupportFragmentManager(), "more_dialog");
                                                            }
                                                        });
                                                    }
                                                    catch(Exception e) {

                                                    }
                                                }
                                            };
                                            dummy.start();
                                        }

                                        @Override
                                        public void methodCallback(SSMap resp) {

                                        }

                                        @Override
                                        public void collectionCallback(String name, SSMap args) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
        else if (getArguments().getBoolean("is_user_report", false)) {
            // The user report limits its note with the same REPORT_LIMIT filter as the game
            // report.
            final EditText et = (EditText) view.findViewById(R.id.report_note);
            et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(REPORT_LIMIT)});

            final Button reportButton = (Button) view.findViewById(R.id.report_button);

            final int userId = getArguments().getInt("user_id", -1);
            final int reason = getArguments().getInt("reason", 0);

            // Same guard as the game report, but failing it dismisses the dialog at once instead
            // of leaving a button that does nothing.
            if (userId > 0 && reason < ReportUserReasonAction.reasons.length) {
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ctx != null && ctx instanceof SSActivity) {
                            final SSActivity sst = (SSActivity)ctx;

                            // Close
                            dismiss();

                            final ProgressDialog progress = ProgressDialog.show(sst, "Report User", "Sending User Report....", true);

                            VelneMexApplication ssa = sst.getApp();
                            if (ssa != null) {
                                SSAPI api = ssa.getApi();
                                if (api != null) {
                                    Map<String, Object> args = new HashMap<>();
                                    args.put("userId", userId);
                                    // The reason index is turned into its value from
                                    // ReportUserReasonAction.reasons. The rest of the flow matches
                                    // the game report, including the 2000 ms wait before the
                                    // report-done dialog.
                                    args.put("reason", ReportUserReasonAction.reasons[reason]);
                                    args.put("note", et.getText().toString());

                                    api.addRequestWhenConnected("users.report", args, new apiCallback() {
                                        @Override
                                        public void apiCallback(SSMap resp) {
                                            Thread dummy = new Thread() {
                                                public void run() {
                                                    try {
                                                        Thread.sleep(2000);

                                                        sst.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progress.dismiss();

                                                                MoreDialog moreBox3 = MoreDialog.newReportDoneInstance(ctx);
                                                                moreBox3.show(sst.getSupportFragmentManager(), "more_dialog");
                                                            }
                                                        });
                                                    }
                                                    catch(Exception e) {

                                                    }
                                                }
                                            };
                                            dummy.start();
                                        }

                                        @Override
                                        public void methodCallback(SSMap resp) {

                                        }

                                        @Override
                                        public void collectionCallback(String name, SSMap args) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
            else {
                dismiss();
            }
        }
        else {
            // Plain list mode: the actions passed to newInstance are shown, and this dialog is
            // given to the adapter.
            MoreListAdapter mla = new MoreListAdapter(ctx, getArguments().getParcelableArray("actions"), this);
            actionList.setAdapter(mla);
            actionList.setHasFixedSize(true);
            actionList.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
            // Keep the list hidden for 700 ms before showing it
            actionList.setVisibility(View.INVISIBLE);
            // The list is made visible again on the UI thread through the view's own message
            // queue.
            actionList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionList.setVisibility(View.VISIBLE);
                }
            }, 700);
        }


        // Setup buttons
        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Tapping the dialog_bg view dismisses the dialog, the same as the close button.
        final RelativeLayout bgView = (RelativeLayout) view.findViewById(R.id.dialog_bg);
        bgView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Makes updateRootingFor the only highlighted choice. It stores the choice in
     * currentRootingFor, shows only that choice's check mark, gives only its button the selected
     * background, and colors its text blue while the rest turn grey. Neutral has no team name
     * view, so only its label changes. It needs the rooting layout's ids and a non-null
     * getActivity().
     */
    private void updateRootingSelection(View view, RootingFor updateRootingFor) {
        currentRootingFor = updateRootingFor;

        ImageView awayCheck = (ImageView) view.findViewById(R.id.away_check);
        ImageView homeCheck = (ImageView) view.findViewById(R.id.home_check);
        ImageView neutralCheck = (ImageView) view.findViewById(R.id.neutral_check);

        // Exactly one check mark stays visible; the other two become GONE rather than INVISIBLE.
        awayCheck.setVisibility((updateRootingFor == RootingFor.AWAY) ? View.VISIBLE :  View.GONE);
        homeCheck.setVisibility((updateRootingFor == RootingFor.HOME) ? View.VISIBLE :  View.GONE);
        neutralCheck.setVisibility((updateRootingFor == RootingFor.NEUTRAL) ? View.VISIBLE :  View.GONE);

        RelativeLayout awayButton = (RelativeLayout)view.findViewById(R.id.away_button);
        RelativeLayout homeButton = (RelativeLayout)view.findViewById(R.id.home_button);
        RelativeLayout neutralButton = (RelativeLayout)view.findViewById(R.id.neutral_button);

        // The selected and unselected backgrounds are fetched once per call and assigned by
        // comparing each button with the new choice.
        Drawable roundBgUnsel = getActivity().getResources().getDrawable(R.drawable.rooting_background);
        Drawable roundBgSel = getActivity().getResources().getDrawable(R.drawable.rooting_background_selected);
        awayButton.setBackground((updateRootingFor == RootingFor.AWAY) ? roundBgSel : roundBgUnsel);
        homeButton.setBackground((updateRootingFor == RootingFor.HOME) ? roundBgSel : roundBgUnsel);
        neutralButton.setBackground((updateRootingFor == RootingFor.NEUTRAL) ? roundBgSel : roundBgUnsel);

        TextView awayNameView = (TextView)view.findViewById(R.id.away_name);
        TextView homeNameView = (TextView)view.findViewById(R.id.home_name);
        TextView awayRootingText = (TextView)view.findViewById(R.id.away_label);
        TextView homeRootingText = (TextView)view.findViewById(R.id.home_label);
        TextView neutralRootingText = (TextView)view.findViewById(R.id.neutral_label);

        // Grey is used for unselected text, and blue for the chosen side's name and label.
        int textColor = Color.argb(255,119,119,119);
        int textColorSel = Color.argb(255,56,176,255);
        awayNameView.setTextColor((updateRootingFor == RootingFor.AWAY) ? textColorSel : textColor);
        homeNameView.setTextColor((updateRootingFor == RootingFor.HOME) ? textColorSel : textColor);
        awayRootingText.setTextColor((updateRootingFor == RootingFor.AWAY) ? textColorSel : textColor);
        homeRootingText.setTextColor((updateRootingFor == RootingFor.HOME) ? textColorSel : textColor);
        neutralRootingText.setTextColor((updateRootingFor == RootingFor.NEUTRAL) ? textColorSel : textColor);
    }

    /**
     * Draws the star button from api.isTeamSubscribed and installs a toggle. A tap shows the
     * loading screen and disables the button to block repeat taps. After 250 ms it reads the state
     * again and sends unsubscribe if subscribed, or subscribe otherwise. When the reply comes, it
     * waits 1000 ms on the UI thread, re-enables the button, hides the loading screen, and redraws
     * from the state read at that moment.
     */
    private void initFollowButton(final SSAPI api, final ImageButton button, final Integer teamId) {
        // initialize follow button
        boolean subscribed = api.isTeamSubscribed(teamId);
        // Subscribed shows the filled button with the white star; otherwise the bordered button
        // with the plain star appears. The toggle's redraw uses the same pair.
        if (subscribed) {
            // Set to the filled in image
            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_sel));
            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star_white));
        }
        else {
            // Set to the transparent border image
            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_unsel));
            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request body carries only the team id, which is null when the game has no id
                // for that side.
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("teamId", teamId);

                if (ctx != null && ctx instanceof SSActivity) {
                    final SSActivity sst = (SSActivity)ctx;
                    sst.showLoadingScreen(true);
                    button.setEnabled(false);
                    button.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The state is read again 250 ms after the tap, so the request matches
                            // the state at that moment, not the one drawn when the dialog opened.
                            boolean subscribed = api.isTeamSubscribed(teamId);
                            if (subscribed) {
                                VelneMexApplication ssa = sst.getApp();
                                // The request goes through the API taken from the activity's app,
                                // while the subscription checks use the api passed in.
                                SSAPI appApi = ssa.getApi();
                                appApi.addRequestWhenConnected("users.teams.unsubscribe", fields, new apiCallback() {
                                    @Override
                                    public void methodCallback(SSMap resp) {

                                    }

                                    @Override
                                    public void apiCallback(SSMap resp) {
                                        // The reply is moved to the UI thread before the button is
                                        // touched, then delayed a further 1000 ms.
                                        sst.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                button.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        button.setEnabled(true);
                                                        sst.showLoadingScreen(false);

                                                        // The icon follows the state read after the reply,
                                                        // so if the API's subscription state did not change,
                                                        // the button keeps its old look.
                                                        boolean subscribed2 = api.isTeamSubscribed(teamId);
                                                        if (subscribed2) {
                                                            // Set to the filled in image
                                                            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_sel));
                                                            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star_white));
                                                        }
                                                        else {
                                                            // Set to the transparent border image
                                                            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_unsel));
                                                            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star));
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        });
                                    }

                                    @Override
                                    public void collectionCallback(String name, SSMap args) {

                                    }
                                });
                            }
                            else {
                                VelneMexApplication ssa = sst.getApp();
                                SSAPI appApi = ssa.getApi();
                                appApi.addRequestWhenConnected("users.teams.subscribe", fields, new apiCallback() {
                                    @Override
                                    public void methodCallback(SSMap resp) {

                                    }

                                    @Override
                                    public void apiCallback(SSMap resp) {
                                        sst.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                button.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        button.setEnabled(true);
                                                        sst.showLoadingScreen(false);

                                                        // Same redraw as the unsubscribe reply: enable the
                                                        // button, hide loading, and draw from the state read
                                                        // now.
                                                        boolean subscribed2 = api.isTeamSubscribed(teamId);
                                                        if (subscribed2) {
                                                            // Set to the filled in image
                                                            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_sel));
                                                            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star_white));
                                                        }
                                                        else {
                                                            // Set to the transparent border image
                                                            button.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.rounded_follow_button_unsel));
                                                            button.setImageDrawable(ctx.getResources().getDrawable(R.drawable.follow_star));
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        });
                                    }

                                    @Override
                                    public void collectionCallback(String name, SSMap args) {

                                    }
                                });
                            }
                        }
                    }, 250);
                }
            }
        });
    }
}
