/*
 * Backs a list of candidate duplicate games followed by one fixed confirmation row, and reports
 * the user's choice through OnMatchGameListener. Each game item is a map whose Integer "gameId"
 * becomes the lookup parameter for many path queries on api.collectionMan. From those queries
 * getView builds team names with muted mascots, logos, the score or a future start time, stoppage
 * status, media counts and locations. setDupGamesList swaps the list on the UI thread and
 * refreshes the rows. The last row's buttons either cancel or pass the whole list to
 * onNewSelected, while each game row's yes button reports that game's id.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.velnemex.GameCellBGView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.SportsNames;
import com.velnemex.velnemex.util.Stoppage;
import com.velnemex.velnemex.util.StoppageManager;
import com.velnemex.velnemex.util.TimeUtil;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DupGamesAdapter extends BaseAdapter implements View.OnClickListener, apiCallback {

    /**
     * Shared by every row: a grey colour and a 70% size applied to the mascot part of each team
     * name.
     */
    private static final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255,135,135,135));
    private static final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);

    /**
     * There are three outcomes: create a new game (given the full candidate list), pick an
     * existing game by id, or cancel.
     */
    public interface OnMatchGameListener {
        void onNewSelected(ArrayList dupsList);
        void onMatchSelected(Integer gameId);
        void onCancel();
    }

    /**
     * Holds the child views of a game row, looked up in getView when the row has no holder tag.
     */
    static class DupGameViewHolder {
        TextView homeName, awayName, homeScore, awayScore, sportDescription;
        TextView period, photoCount, postCount, homeLocation, awayLocation;
        ImageView sportIcon, photoIcon, postIcon;
        MascotLogoView homeLetter, awayLetter;
        Button yesButton;
    }

    /**
     * Only set when an activity is given, and getView needs it to inflate new rows.
     */
    private LayoutInflater inflater;
    /**
     * Raw list of game maps. It may be null, in which case only the confirmation row is shown.
     */
    private ArrayList gamesList;
    private final SSActivity activity;
    private final SSAPI api;
    private final OnMatchGameListener matchListener;


    public DupGamesAdapter(SSActivity activity, SSAPI api, OnMatchGameListener matchListener) {
        this.activity = activity;
        this.api = api;
        this.matchListener = matchListener;
        if (activity != null)
            inflater = (LayoutInflater) activity.getSystemService ( Activity.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getCount() {
        // With 3 games the count is 4: positions 0–2 are game rows and position 3 is the
        // confirmation row.
        if (gamesList != null)
            // Need an extra row for confirmation controls
            return gamesList.size() + 1;
        // Always need an extra row for confirmation controls
        return 1;
    }

    /**
     * Reports non-empty even with no games because the confirmation row is always present, so a
     * list's empty view never replaces it.
     */
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // 2 types of views: row with teams/score
        // and row with buttons for confirm/cancel
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Ensure all games rows will have 1 viewtype and
        // all other rows will have a dif viewtype
        if (gamesList != null && position < gamesList.size())
            return 0;
        // Covers the trailing confirmation position, and every position when gamesList is null.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The confirmation row has no backing item, so it yields null.
        if ( gamesList == null || position >= gamesList.size() )
            return null;
        return gamesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The assignment and notifyDataSetChanged run together on the UI thread, so the list never
     * sees a count that disagrees with its data. Without an activity the list is set directly and
     * no refresh is sent.
     */
    public void setDupGamesList(final ArrayList dupGames) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    gamesList = dupGames;
                    notifyDataSetChanged();
                }
            });
        } else
            gamesList = dupGames;
    }

    /**
     * Builds or rebinds either a game row (type 0) or the confirmation row (type 1). A game row is
     * filled by querying the game's fields by path with its gameId, choosing between a future
     * start time and the score, and adding stoppage text when a stoppage status exists.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);

        // Button listeners are set only when the confirmation row is first inflated; a recycled
        // row keeps them. The message text is set on every bind.
        if (convertView == null) {
            // Type 0 uses the game item layout and type 1 uses the confirm layout; recycled views
            // always match their type because getViewTypeCount is 2.
            if (type == 0) {
                // Build a regular row with teams and score
                view = inflater.inflate(R.layout.dup_game_item, parent, false);
            } else {
                // Build the row with the confirm/cancel buttons
                view = inflater.inflate(R.layout.dup_game_confirm, parent, false);

                Button button = (Button)view.findViewById(R.id.cancel_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (matchListener != null)
                            matchListener.onCancel();
                    }
                });
                button = (Button)view.findViewById(R.id.create_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes gamesList as it is at click time, since the field is read inside
                        // the listener rather than captured at inflation.
                        if (matchListener != null)
                            matchListener.onNewSelected(gamesList);
                    }
                });
            }
        }

        if (type == 1) {
            // A count above 2 means at least two game rows, so the plural wording is used. With
            // one game the count is 2 and the message refers to "the game above".
            if (getCount() > 2)
                ((TextView)view.findViewById(R.id.match_message)).setText("Didn't match any games above?");
            else
                ((TextView)view.findViewById(R.id.match_message)).setText("Didn't match the game above?");
        }

        // Need to prevent the label from being shown in the row
        GameCellBGView bgView = (GameCellBGView) view.findViewById(R.id.bg);
        // Runs for both row types, so both layouts must contain R.id.bg.
        bgView.setDrawHeader(false);

        // Rows of type 1 only show the confirm buttons
        if (type == 0) {
            // Regular game row

            DupGameViewHolder holder = (DupGameViewHolder) view.getTag();
            if (holder == null) {
                holder = new DupGameViewHolder();
                holder.awayName = (TextView) view.findViewById(R.id.away_name);
                holder.homeName = (TextView) view.findViewById(R.id.home_name);
                holder.awayLetter = (MascotLogoView) view.findViewById(R.id.away_letter);
                holder.homeLetter = (MascotLogoView) view.findViewById(R.id.home_letter);
                holder.awayLocation = (TextView) view.findViewById(R.id.away_location);
                holder.homeLocation = (TextView) view.findViewById(R.id.home_location);
                holder.sportDescription = (TextView) view.findViewById(R.id.sport_description);
                holder.sportIcon = (ImageView) view.findViewById(R.id.sport_icon);
                // Tints the sport icon with the list's sport-icon colour.
                holder.sportIcon.setColorFilter(activity.getResources().getColor(R.color.game_list_sport_icon));
                holder.awayScore = (TextView) view.findViewById(R.id.away_score);
                holder.homeScore = (TextView) view.findViewById(R.id.home_score);
                holder.period = (TextView) view.findViewById(R.id.period);
                holder.photoCount = (TextView) view.findViewById(R.id.photo_count);
                holder.photoIcon = (ImageView) view.findViewById(R.id.photo_icon);
                holder.postCount = (TextView) view.findViewById(R.id.post_count);
                holder.postIcon = (ImageView) view.findViewById(R.id.post_icon);
                holder.yesButton = (Button) view.findViewById(R.id.yes_button);
            }

            // Items that are not maps, or that have no Integer gameId, are returned without any
            // binding.
            Object item = gamesList.get(position);
            if (item == null || !(item instanceof Map))
                return view;

            final Integer gameId;
            Object tempId = ((Map)item).get("gameId");
            if (tempId == null || !(tempId instanceof Integer))
                return view;

            // Id is a valid integer
            final Object gameIdObj = tempId;

            gameId = (Integer)gameIdObj;
            // Params to look up the game
            Map params = new HashMap<>();
            // Every game-scoped path query below uses this single "gameId" parameter.
            params.put("gameId", gameId);

            // Set on every bind, not only at inflation, so a recycled row reports the id of the
            // game it now shows.
            holder.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (matchListener != null) {
                        matchListener.onMatchSelected(gameId);
                    }
                }
            });

            // -------------- Teams --------------------------------
            String homeMinTeamName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", params);
            String awayMinTeamName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", params);
            String awayMascot1 = api.collectionMan.getValueAsString("game/awayTeam/mascot1", params);
            String homeMascot1 = api.collectionMan.getValueAsString("game/homeTeam/mascot1", params);
            int awayColor1 = api.collectionMan.getValueAsColor("game/awayTeam/color1", params);
            int awayColor2 = api.collectionMan.getValueAsColor("game/awayTeam/color2", params);
            int homeColor1 = api.collectionMan.getValueAsColor("game/homeTeam/color1", params);
            int homeColor2 = api.collectionMan.getValueAsColor("game/homeTeam/color2", params);
            final String awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", params);
            final String homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", params);

            String homeSquadName = api.collectionMan.getValueAsString("game/homeSquad/gameCardDisplay", params);
            String sportName = api.collectionMan.getValueAsString("game/sportName", params);
            String homeCity = api.collectionMan.getValueAsString("game/homeTeam/city", params);
            String awayCity = api.collectionMan.getValueAsString("game/awayTeam/city", params);
            String homeState = api.collectionMan.getValueAsString("game/homeTeam/state", params);
            String awayState = api.collectionMan.getValueAsString("game/awayTeam/state", params);
            String homeCountry = api.collectionMan.getValueAsString("game/homeTeam/country", params);
            String awayCountry = api.collectionMan.getValueAsString("game/awayTeam/country", params);
            String homeScore = api.collectionMan.getValueAsString("game/lastScore/homeTeamScore", params);
            String awayScore = api.collectionMan.getValueAsString("game/lastScore/awayTeamScore", params);
            String segmentShortDisplay = api.collectionMan.getValueAsString("game/lastScore/gameSegment/shortDisplay", params);

            Integer totalPosts = (Integer) api.collectionMan.getValue("game/totalPosts", params);
            Integer totalPictures = (Integer) api.collectionMan.getValue("game/totalPictures", params);
            Integer totalVideos = (Integer) api.collectionMan.getValue("game/totalVideos", params);
            Integer totalQuickScores = (Integer) api.collectionMan.getValue("game/totalQuickScores", params);

            // Quick scores are excluded from the post count: 10 posts with 3 quick scores gives 7.
            // If either value is null, totalPosts keeps its raw value, which may itself be null.
            totalPosts = totalPosts != null && totalQuickScores != null ? totalPosts - totalQuickScores : totalPosts;
            // Pictures and videos count together, with null treated as 0: 4 pictures and 2 videos
            // give 6.
            int photos = totalPictures != null ? totalPictures : 0;
            if (totalVideos != null) photos += totalVideos;

            String sport = "";
            // Sport names of 2 characters or fewer leave sport empty. Longer names are adjusted
            // and then get their first character upper-cased.
            if (sportName != null && sportName.length() > 2) {
                String adjustedSportName = SportsNames.adjustSportName(sportName);
                sport = adjustedSportName.substring(0, 1).toUpperCase() + adjustedSportName.substring(1);      // Capitalize 1st char
            }

            // Falls back to the squad's short display followed by the sport when no game-card text
            // exists.
            if (TextUtils.isEmpty(homeSquadName))
                homeSquadName = api.collectionMan.getValueAsString( "game/homeSquad/shortDisplay", params ) + " " + sport;
            String gameDisplay = homeSquadName;
            // Both placeholder spellings are replaced with the same sport text.
            gameDisplay = gameDisplay.replace("{sportName}",sport);
            gameDisplay = gameDisplay.replace("{sport}",sport);

            ArrayList<Integer> homePicIds = (ArrayList)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", params);
            ArrayList<Integer> awayPicIds = (ArrayList)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", params);

            Integer homePictureId = null;
            Integer awayPictureId = null;
            String homeLogoUrl = null;
            String awayLogoUrl = null;
            // Only the first picture id is used. When there is none, the logo URL stays null and
            // setData receives null.
            if (homePicIds != null && homePicIds.size() > 0 && homePicIds.get(0) instanceof Integer)
                homePictureId = homePicIds.get(0);
            if (homePictureId != null) {
                Map pictureParams = new HashMap<>();
                pictureParams.put("teamPictureId", homePictureId);
                homeLogoUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", pictureParams);
            }
            if (awayPicIds != null && awayPicIds.size() > 0 && awayPicIds.get(0) instanceof Integer)
                awayPictureId = awayPicIds.get(0);
            if (awayPictureId != null) {
                Map pictureParams = new HashMap<>();
                pictureParams.put("teamPictureId", awayPictureId);
                awayLogoUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", pictureParams);
            }

            SpannableString homeString = new SpannableString(homeMinTeamName + " " + homeMascot1);
            SpannableString awayString = new SpannableString(awayMinTeamName + " " + awayMascot1);

            // Each span covers the space plus the mascot. For "Lincoln" and "Lions" the text is
            // "Lincoln Lions" and the span runs from 7 to 7+5+1=13, dimming " Lions".
            homeString.setSpan(colorSpan, homeMinTeamName.length(), homeMinTeamName.length() + homeMascot1.length() + 1, 0);
            homeString.setSpan(sizeSpan, homeMinTeamName.length(), homeMinTeamName.length() + homeMascot1.length() + 1, 0);
            awayString.setSpan(colorSpan, awayMinTeamName.length(), awayMinTeamName.length() + awayMascot1.length() + 1, 0);
            awayString.setSpan(sizeSpan, awayMinTeamName.length(), awayMinTeamName.length() + awayMascot1.length() + 1, 0);

            holder.homeName.setText(homeString, TextView.BufferType.SPANNABLE);
            holder.awayName.setText(awayString, TextView.BufferType.SPANNABLE);

            // Uses the first character of the varsity letter, or a space when that value is null
            // or empty.
            char home_initial = homeVarsityLetter != null && homeVarsityLetter.length() > 0 ? homeVarsityLetter.charAt(0) : ' ';
            char away_initial = awayVarsityLetter != null && awayVarsityLetter.length() > 0 ? awayVarsityLetter.charAt(0) : ' ';

            holder.homeLetter.setData( homeColor1, homeColor2, home_initial, homeLogoUrl );
            holder.awayLetter.setData( awayColor1, awayColor2, away_initial, awayLogoUrl );

            // --- Period and updateDate row ----

            Integer stoppageId = (Integer) api.collectionMan.getValue("game/lastScore/stoppageStatusId", params );
            Integer stoppageSegmentIdInt;
            boolean isFutureGame = false;

            // Margins and gravity are reset on every bind because the stoppage branch below
            // changes them and rows are recycled.
            UIManager.setMargins(holder.period,activity,0,0,8,0);
            holder.period.setGravity(Gravity.LEFT);

            String dateString = api.collectionMan.getValueAsString("game/lastScore/updateDateTime", params );
            // Falls back to the start time when there is no score update time.
            if (dateString == null || dateString.length() == 0)
                dateString = api.collectionMan.getValueAsString("game/startDateTime", params );
            String displayAgo = dateString != null ? api.displayAgo(dateString) : "";

            String futureString = "";
            // The future-game check runs only when there is no stoppage status. The timestamp is
            // parsed as UTC and compared with the current time.
            if (dateString != null && stoppageId == null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Check if scheduled in the future
                Calendar gameDate = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                try {
                    gameDate.setTime(dateFormat.parse(dateString));
                    if (gameDate.after(today)) {
                        // Day labels by difference: 0 gives "Today", 1 gives "Tomorrow", 2–5 give
                        // the abbreviated weekday, and anything else gives month abbreviation and
                        // day followed by a comma.
                        int daysDiff = TimeUtil.getDiffInDays(today.getTime(),gameDate.getTime());
                        // This is a future game, show the game date
                        String dateStr = "";
                        if ( daysDiff == 0 )
                            dateStr = "Today";
                        else if ( daysDiff == 1 )
                            dateStr = "Tomorrow";
                        else if ( daysDiff < 6 )
                            dateStr = new SimpleDateFormat("E",Locale.US).format(gameDate.getTime());
                        else
                            dateStr = new SimpleDateFormat("MMM d").format(gameDate.getTime()) + ",";

                        // The time is appended in "h:mma" form, for example "Tomorrow 7:30PM".
                        futureString = dateStr + " " + (new SimpleDateFormat("h:mma",Locale.US).format(gameDate.getTime()));
                        isFutureGame = true;
                    }
                }
                catch (Exception e) {
                    // Just ignore date
                    futureString = "";
                }
            }

            if (stoppageId != null && activity != null) {
                Stoppage stoppageObj = StoppageManager.getInstance(activity).getStoppageForId(stoppageId);

                if (stoppageObj != null) {
                    // Change period to show the status on its own row, centered
                    stoppageSegmentIdInt = (Integer) api.collectionMan.getValue("game/lastScore/stoppageGameSegmentId", params);
                    if (stoppageSegmentIdInt != null) {
                        // Use this segment as the period
                        Map segmentParams = new HashMap<>();
                        segmentParams.put("gameSegmentId", stoppageSegmentIdInt);
                        String shortDisplay = api.collectionMan.getValueAsString("gameSegment/shortDisplay", segmentParams);
                        segmentShortDisplay = shortDisplay;
                    }
                    // Show Status in second row, centered horizontally
                    holder.period.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Makes the period two lines, the stoppage's long display over the segment,
                    // with margins adjusted for the extra line.
                    if (segmentShortDisplay != null) {
                        UIManager.setMargins(holder.period,activity,0,-8,32,0);
                        segmentShortDisplay = stoppageObj.longDisplay + "\n" + segmentShortDisplay;
                    }

                    String stoppageUntilString = api.collectionMan.getValueAsString("game/lastScore/stoppageUntilDateTime", params );
                    if (stoppageUntilString != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = null;
                        try {
                            date = dateFormat.parse(stoppageUntilString);
                        }
                        catch (ParseException e) {
                            // Do nothing
                        }
                        if (date != null) {
                            // The formatted text puts the date first. When a comma follows the
                            // date, the part before the first comma is what gets replaced below.
                            stoppageUntilString = DateUtils.formatDateTime(activity, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            stoppageUntilString = (stoppageUntilString != null) ? stoppageUntilString.toString() : "";

                            // Replace the date part before the first comma with "Yesterday", "Today" or "Tomorrow" where it applies
                            Calendar gameDate = Calendar.getInstance();
                            gameDate.setTimeInMillis(date.getTime());
                            Calendar today = Calendar.getInstance();
                            Calendar yesterday = Calendar.getInstance();
                            yesterday.add(Calendar.DATE,-1);
                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.add(Calendar.DATE,1);

                            // Day, month and year are compared against yesterday, today and
                            // tomorrow. The text is rewritten only when a comma exists past index
                            // 0, becoming for example "Today," followed by everything after that
                            // comma.
                            int indexComma = stoppageUntilString.indexOf(",");
                            // Show the word "Yesterday", "Today" or "Tomorrow" instead of date
                            if (gameDate.get(Calendar.DATE) == yesterday.get(Calendar.DATE) &&
                                    gameDate.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
                                    gameDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
                                // This match is yesterday's. Replace date with "Yesterday"
                                stoppageUntilString = indexComma > 0 ? "Yesterday, " + stoppageUntilString.substring(indexComma+1) : stoppageUntilString;
                            } else if (gameDate.get(Calendar.DATE) == today.get(Calendar.DATE) &&
                                    gameDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                                    gameDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                                // This match is today's. Replace date with "Today"
                                stoppageUntilString = indexComma > 0 ? "Today, " + stoppageUntilString.substring(indexComma+1) : stoppageUntilString;
                            } else if (gameDate.get(Calendar.DATE) == tomorrow.get(Calendar.DATE) &&
                                    gameDate.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) &&
                                    gameDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) {
                                // This match is tomorrow's. Replace date with "Tomorrow"
                                stoppageUntilString = indexComma > 0 ? "Tomorrow, " + stoppageUntilString.substring(indexComma+1) : stoppageUntilString;
                            }

                            // When an until time is available, it replaces the "ago" text in the
                            // description line.
                            if (!TextUtils.isEmpty(stoppageUntilString))
                                displayAgo = stoppageObj.longDisplay + " until " + stoppageUntilString;
                        }
                    }
                }
            }

            // Replace sport icon
            holder.sportIcon.setImageResource(UIManager.getSportIconId(sportName));

            // Show period and score
            if (isFutureGame) {
                // INVISIBLE rather than GONE keeps the score columns' space, so the row layout
                // does not shift.
                holder.homeScore.setVisibility(View.INVISIBLE);
                holder.awayScore.setVisibility(View.INVISIBLE);
                holder.period.setText(futureString);
            } else {
                holder.homeScore.setVisibility(View.VISIBLE);
                holder.awayScore.setVisibility(View.VISIBLE);
                // The period may be null here when no segment display was found.
                holder.period.setText(segmentShortDisplay);
                // Score for home team
                holder.homeScore.setText(homeScore);
                // Score for away team
                holder.awayScore.setText(awayScore);
            }
            // Photo count string
            if (photos > 0) {
                // Photo and video counts share one indicator and show only when above 0.
                holder.photoCount.setText("" + photos);
                holder.photoIcon.setVisibility(View.VISIBLE);
            } else {
                // Hide the photo count/icon
                holder.photoCount.setText("");
                holder.photoIcon.setVisibility(View.GONE);
            }
            // Post count string
            if (totalPosts != null && totalPosts > 0) {
                // A null or non-positive post count hides the indicator.
                holder.postCount.setText("" + totalPosts);
                holder.postIcon.setVisibility(View.VISIBLE);
            } else {
                // Hide the posts count/icon
                holder.postCount.setText("");
                holder.postIcon.setVisibility(View.GONE);
            }
            String homeLocation = api.buildLocation(homeCity, homeState, homeCountry);
            String awayLocation = api.buildLocation(awayCity, awayState, awayCountry);

            // The description line reads "<game display> - <time or stoppage text>".
            holder.sportDescription.setText(gameDisplay + " - " + displayAgo);
            holder.homeLocation.setText(homeLocation);
            holder.awayLocation.setText(awayLocation);

        }
        return view;
    }

    /**
     * No-op; clicks are handled by the per-button listeners set in getView.
     */
    public void onClick(View v) {

    }

    /**
     * The apiCallback methods are empty, so the adapter does nothing on these responses.
     */
    @Override
    public void collectionCallback(String s, SSMap ssMap) {

    }

    @Override
    public void apiCallback(SSMap ssMap) {

    }

    @Override
    public void methodCallback(SSMap ssMap) {

    }
}
