/*
 * Renders one entry of a profile's activity list as either a game card or a game-post card,
 * rebuilding the row's contents on every bind. The adapter creates the row with createView, wraps
 * it in this holder with the hosting activity, then calls bind with a CardInfo. bind clears the
 * row, inflates the layout for the card type and fills it from values the activity's API
 * collection manager returns for path strings keyed on the card's id. The game card shows team
 * names, logos, a score or a scheduled time, stoppage notices and media counts, and opens the
 * score screen on tap. Any other card type is shown as a game post with poster info, a rank badge,
 * a zoomed thumbnail and links to the poster's profile and the post screen. The only fields
 * declared here are the two spans, shared by every instance, and the activity reference set at
 * construction.
 */
package com.velnemex.velnemex.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.adapters.CardsAdapter;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.util.SportsNames;
import com.velnemex.velnemex.util.Stoppage;
import com.velnemex.velnemex.util.StoppageManager;
import com.velnemex.velnemex.util.TimeUtil;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.RankView;
import com.velnemex.velnemex.widgets.TouchImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProfileCardActivityItem extends RecyclerView.ViewHolder {
    /**
     * Shared by every holder and applied to both team names in each game card; it colors the
     * mascot part of a name gray (RGB 135, 135, 135).
     */
    private static ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 135, 135, 135));
    /**
     * Shrinks the mascot part of a team name to 70% of the surrounding text size.
     */
    private static RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);

    /**
     * Activity that supplies the inflater, the API, the window manager and the UI thread; bind and
     * every click handler read it, so it must be set before bind runs.
     */
    SSActivity ctx = null;

    /**
     * Stores the activity; the given view becomes itemView and must be a LinearLayout, because
     * bind casts it to one.
     */
    public ProfileCardActivityItem(View view, SSActivity _ctx) {
        super(view);
        ctx = _ctx;
    }

    /**
     * Inflates the row container with the parent's layout params but does not attach it, leaving
     * insertion to the RecyclerView; the returned view is what the constructor expects.
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.profile_card_activity_item, parent, false);

        return view;
    }

    /**
     * Fills the row for the given card; position is not read. All children are removed and a fresh
     * card layout is inflated each time, so listeners, visibility and image state from a previous
     * card never carry over to a recycled holder.
     */
    public void bind(final int position, final CardInfo cardInfo) {
        final LinearLayout layout = (LinearLayout)itemView;

        layout.removeAllViews();

        // Game cards use cardInfo.typeId as the game id; every other card type falls through to
        // the game-post branch below.
        if (cardInfo.type == CardInfo.Type.GAME) {
            View root = ctx.getLayoutInflater().inflate(R.layout.card_game, layout, false);
            TextView awayName = (TextView) root.findViewById(R.id.away_name);
            TextView homeName = (TextView) root.findViewById(R.id.home_name);
            MascotLogoView awayLetter = (MascotLogoView) root.findViewById(R.id.away_letter);
            MascotLogoView homeLetter = (MascotLogoView) root.findViewById(R.id.home_letter);
            TextView awayLocation = (TextView) root.findViewById(R.id.away_location);
            TextView homeLocation = (TextView) root.findViewById(R.id.home_location);
            TextView sportDescription = (TextView) root.findViewById(R.id.sport_description);
            ImageView sportIcon = (ImageView) root.findViewById(R.id.sport_icon);
            // The sport icon is tinted with the game list icon color here, and its image is set
            // further down from the sport name.
            sportIcon.setColorFilter(ctx.getResources().getColor(R.color.game_list_sport_icon));
            TextView homeScore = (TextView) root.findViewById(R.id.home_score);
            TextView awayScore = (TextView) root.findViewById(R.id.away_score);
            TextView period = (TextView) root.findViewById(R.id.period);
            TextView photoCount = (TextView) root.findViewById(R.id.photo_count);
            ImageView photoIcon = (ImageView) root.findViewById(R.id.photo_icon);
            TextView postCount = (TextView) root.findViewById(R.id.post_count);
            ImageView postIcon = (ImageView) root.findViewById(R.id.post_icon);
            String homeTeamMinName=null, awayTeamMinName = null, awayTeamMascot = null, homeTeamMascot = null, homeSquadDisplay=null;
            int awayTeamColor1=0, awayTeamColor2=0, homeTeamColor1=0, homeTeamColor2=0;
            String homeLocationStr = null, awayLocationStr = null;
            String scoreHome=null, scoreAway=null, segmentDisplay = null;
            String awayVarsityLetter=null;
            String homeVarsityLetter=null;

            Map<String, Object> paramsGame = new HashMap<String, Object>();
            // One parameter map keyed by gameId drives every game/... path lookup in this branch.
            paramsGame.put("gameId", new Integer((int)cardInfo.typeId));

            SSAPI api = ctx.getApp().getApi();

            homeTeamMinName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", paramsGame);
            awayTeamMinName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", paramsGame);
            awayTeamMascot = api.collectionMan.getValueAsString("game/awayTeam/mascot1", paramsGame);
            homeTeamMascot = api.collectionMan.getValueAsString("game/homeTeam/mascot1", paramsGame);
            awayTeamColor1 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color1", paramsGame);
            awayTeamColor2 = (int)api.collectionMan.getValueAsColor("game/awayTeam/color2", paramsGame);
            homeTeamColor1 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color1", paramsGame);
            homeTeamColor2 = (int)api.collectionMan.getValueAsColor("game/homeTeam/color2", paramsGame);
            awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", paramsGame);
            homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", paramsGame);
            homeSquadDisplay = api.collectionMan.getValueAsString("game/homeSquad/gameCardDisplay", paramsGame);
            String sportName = api.collectionMan.getValueAsString("game/sportName", paramsGame);
            String homeCity = api.collectionMan.getValueAsString("game/homeTeam/city", paramsGame);
            String awayCity = api.collectionMan.getValueAsString("game/awayTeam/city", paramsGame);
            String homeState = api.collectionMan.getValueAsString("game/homeTeam/state", paramsGame);
            String awayState = api.collectionMan.getValueAsString("game/awayTeam/state", paramsGame);
            String homeCountry = api.collectionMan.getValueAsString("game/homeTeam/country", paramsGame);
            String awayCountry = api.collectionMan.getValueAsString("game/awayTeam/country", paramsGame);
            scoreHome = api.collectionMan.getValueAsString("game/lastScore/homeTeamScore", paramsGame);
            scoreAway = api.collectionMan.getValueAsString("game/lastScore/awayTeamScore", paramsGame);
            segmentDisplay = api.collectionMan.getValueAsString("game/lastScore/gameSegment/shortDisplay", paramsGame);
            // Totals come back as Objects and are cast to Integer; a missing value is null and is
            // handled by the checks that follow.
            Integer totalPosts = (Integer)api.collectionMan.getValue("game/totalPosts", paramsGame);
            Integer totalPictures = (Integer)api.collectionMan.getValue("game/totalPictures", paramsGame);
            Integer totalVideos = (Integer)api.collectionMan.getValue("game/totalVideos", paramsGame);
            Integer totalQuickScores = (Integer)api.collectionMan.getValue("game/totalQuickScores", paramsGame);
            String description = "";

            // Quick scores are counted among posts, so they are subtracted to show only the other
            // posts: 10 posts with 4 quick scores display as 6. If either total is missing, the
            // post total is kept as it is.
            if (totalPosts != null && totalQuickScores != null) {
                totalPosts = totalPosts - totalQuickScores;
            }

            // Pictures and videos share one counter, and a missing total counts as zero; for
            // example 3 pictures and no video total give 3.
            int totalPhotosAndVideos = 0;

            if (totalPictures != null) {
                totalPhotosAndVideos = totalPictures;
            }
            if (totalVideos != null) {
                totalPhotosAndVideos += totalVideos;
            }

            String sportDisplay;
            // Sport names of two characters or fewer become an empty string; longer ones are
            // adjusted by SportsNames and get an upper-cased first letter.
            if (sportName != null && sportName.length() > 2) {
                sportDisplay = SportsNames.adjustSportName(sportName);
                sportDisplay = sportDisplay.substring(0, 1).toUpperCase() + sportDisplay.substring(1);
            } else {
                sportDisplay = "";
            }

            // Without a card display template, one is built from the squad's short display plus
            // the sport name, which leaves no placeholder for the replacement below.
            if (TextUtils.isEmpty(homeSquadDisplay)) {
                String shortDisplay = api.collectionMan.getValueAsString("game/homeSquad/shortDisplay", paramsGame);
                homeSquadDisplay = shortDisplay + " " + sportDisplay;
            }

            // Both the {sportName} and the {sport} placeholders in the template are replaced with
            // the formatted sport name.
            description = homeSquadDisplay.replace("{sportName}", sportDisplay);
            description = description.replace("{sport}", sportDisplay);

            ArrayList<Integer> homeMascotTeamPictureIds = (ArrayList<Integer>) api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", paramsGame);
            ArrayList<Integer> awayMascotTeamPictureIds = (ArrayList<Integer>) api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", paramsGame);

            String homeTeamUrl = null;
            String awayTeamUrl = null;

            // Only the first mascot picture id is used, and its max90Url becomes the logo image.
            // The URL stays null when the list is missing or empty or its first entry is not an
            // Integer.
            if (homeMascotTeamPictureIds != null && homeMascotTeamPictureIds.size() > 0 && homeMascotTeamPictureIds.get(0) instanceof Integer) {
                Integer teamPictureId = homeMascotTeamPictureIds.get(0);
                if (teamPictureId != null) {

                    Map<String, Object> teamPictureParams = new HashMap<String, Object>();
                    teamPictureParams.put("teamPictureId", teamPictureId);

                    homeTeamUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", teamPictureParams);
                }
            }

            // Same first-id lookup for the away team's logo URL.
            if (awayMascotTeamPictureIds != null && awayMascotTeamPictureIds.size() > 0 && awayMascotTeamPictureIds.get(0) instanceof Integer) {
                Integer teamPictureId = awayMascotTeamPictureIds.get(0);

                if (teamPictureId != null) {

                    Map<String, Object> teamPictureParams = new HashMap<String, Object>();
                    teamPictureParams.put("teamPictureId", teamPictureId);

                    awayTeamUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", teamPictureParams);
                }
            }

            // Each name is built as the short team name, a space and the mascot. The spans start
            // at the end of the short name and cover the space and the mascot, so for "North" and
            // "Hawks" characters 5 to 11 are gray and shrunk.
            SpannableString ssHomeName = new SpannableString(homeTeamMinName + " " + homeTeamMascot);
            SpannableString ssAwayName = new SpannableString(awayTeamMinName + " " + awayTeamMascot);

            ssHomeName.setSpan(colorSpan, homeTeamMinName.length(), homeTeamMinName.length() + homeTeamMascot.length() + 1, 0);
            ssHomeName.setSpan(sizeSpan, homeTeamMinName.length(), homeTeamMinName.length()+ homeTeamMascot.length() + 1, 0);
            ssAwayName.setSpan(colorSpan, awayTeamMinName.length(), awayTeamMinName.length() + awayTeamMascot.length() + 1, 0);
            ssAwayName.setSpan(sizeSpan, awayTeamMinName.length(), awayTeamMinName.length() + awayTeamMascot.length() + 1, 0);

            homeName.setText(ssHomeName, TextView.BufferType.SPANNABLE);
            awayName.setText(ssAwayName, TextView.BufferType.SPANNABLE);


            // The logo view gets both team colors, the first character of the varsity letter (a
            // space, char 32, when there is none) and the mascot picture URL, which may be null.
            homeLetter.setData(homeTeamColor1, homeTeamColor2, (homeVarsityLetter != null && homeVarsityLetter.length() > 0) ? homeVarsityLetter.charAt(0) : 32, homeTeamUrl);
            awayLetter.setData(awayTeamColor1, awayTeamColor2, (awayVarsityLetter != null && awayVarsityLetter.length() > 0) ? awayVarsityLetter.charAt(0) : 32, awayTeamUrl);

            // A non-null stoppage status switches the card to the stoppage display further down
            // and skips the scheduled-time display.
            Integer stoppageStatusId = (Integer)api.collectionMan.getValue("game/lastScore/stoppageStatusId", paramsGame);


            // Default placement of the period text is margins (0, 0, 8, 0) with left gravity; the
            // stoppage branch overrides both.
            UIManager.setMargins(period, this.ctx, 0, 0, 8, 0);
            period.setGravity(Gravity.LEFT);

            // The last score's update time is preferred, and a game with no score time falls back
            // to its start time.
            String lastActivityTime = api.collectionMan.getValueAsString("game/lastScore/updateDateTime", paramsGame);

            if (lastActivityTime == null || lastActivityTime.length() == 0) {
                lastActivityTime = api.collectionMan.getValueAsString("game/startDateTime", paramsGame);
            }

            String since = "";
            if (lastActivityTime != null) {
                // since becomes the suffix of the sport description; the stoppage branch may
                // replace it with an until message.
                since = (String)api.displayAgo (lastActivityTime);
            }

            // setSinceTime turns true only for a game without a stoppage whose time parses and
            // lies in the future. It then hides the scores and puts sinceDateTimeToShow in the
            // period slot.
            boolean setSinceTime = false;
            String sinceDateTimeToShow = "";

            if (lastActivityTime != null) {

                // A stoppage takes precedence, so the scheduled-time label is never built while a
                // stoppage status exists.
                if (stoppageStatusId == null) {

                    // Server times are parsed as UTC in the form yyyy-MM-dd HH:mm:ss and compared
                    // with the current moment held in future.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Calendar cal = Calendar.getInstance();
                    Calendar future = Calendar.getInstance();

                    try {
                        cal.setTime(simpleDateFormat.parse(lastActivityTime));
                        // A time later than now means the game has not started, so a schedule
                        // label is built instead of showing a score.
                        if (cal.after(future)) {

                            // The day difference picks the prefix: 0 gives Today, 1 gives
                            // Tomorrow, 2 to 5 give the abbreviated weekday in US English, and 6
                            // or more give the abbreviated month and day followed by a comma.
                            int diffDays = TimeUtil.getDiffInDays (future.getTime(), cal.getTime());

                            String prefix = "";
                            if (diffDays == 0) {
                                prefix = "Today";
                            }
                            else if (diffDays == 1) {
                                prefix = "Tomorrow";
                            }
                            else if (diffDays < 6) {
                                SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.US);
                                prefix = sdf.format(cal.getTime());
                            }
                            else {
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                                prefix = sdf.format(cal.getTime())+",";
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US);

                            // The prefix is joined with a 12-hour time; for example, a game three
                            // days ahead that starts on a Thursday evening shows "Thu 7:30PM".
                            sinceDateTimeToShow = prefix + " " + sdf.format(cal.getTime());

                            setSinceTime = true;
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }

            // Stoppage handling runs only when the status id maps to a known Stoppage; an unknown
            // id leaves the score display untouched.
            if (stoppageStatusId != null && ctx != null) {
                Stoppage stoppage = StoppageManager.getInstance(ctx).getStoppageForId(stoppageStatusId);
                if (stoppage != null) {
                    // When the stoppage names its own game segment, that segment's short display
                    // replaces the last score's segment text.
                    Integer segmentId = (Integer) api.collectionMan.getValue("game/lastScore/stoppageGameSegmentId", paramsGame);
                    if (segmentId != null) {
                        Map<String, Object> paramsSegment = new HashMap<String, Object>();
                        paramsSegment.put("gameSegmentId", segmentId);
                        String segmentName = api.collectionMan.getValueAsString("gameSegment/shortDisplay", paramsSegment);
                        segmentDisplay = segmentName;
                    }
                    // The period becomes two centered lines, the stoppage's long display above the
                    // segment name, with margins (0, -8, 32, 0).
                    period.setGravity(Gravity.CENTER_HORIZONTAL);


                    if (period != null) {
                        UIManager.setMargins(period, this.ctx, 0, -8, 32, 0);
                        segmentDisplay = stoppage.longDisplay + "\n" + segmentDisplay;
                    }


                    // An until time turns the description suffix into the stoppage's long display,
                    // " until " and the formatted time; if the time is missing or fails to parse,
                    // since keeps its earlier value.
                    String stoppageUntilDateTime = api.collectionMan.getValueAsString("game/lastScore/stoppageUntilDateTime", paramsGame);

                    if (stoppageUntilDateTime != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Date stoppageUntilDate = null;
                        try {
                            stoppageUntilDate = simpleDateFormat.parse(stoppageUntilDateTime);
                        } catch (ParseException e) {
                        }

                        if (stoppageUntilDate != null) {

                            // Formatted in the device locale with date, time and abbreviated
                            // month; the text before the first comma is treated as the date part.
                            String stoppageUntil = DateUtils.formatDateTime(this.ctx, stoppageUntilDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            String strTime = "";
                            if (stoppageUntil != null) {
                                strTime = stoppageUntil.toString();
                            }

                            // The until time is compared by day, month and year with yesterday,
                            // today and tomorrow in the device time zone.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(stoppageUntilDate.getTime());

                            Calendar today = Calendar.getInstance();
                            Calendar yesterday = Calendar.getInstance();
                            yesterday.add(Calendar.DATE, -1);

                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.add(Calendar.DATE, 1);

                            // When the formatted text has a comma after its first character,
                            // everything up to and including that comma is swapped for Yesterday,
                            // Today or Tomorrow. Dates outside those three days, or texts without
                            // such a comma, keep the full formatted text.
                            int commaIndex = strTime.indexOf(",");

                            if (cal.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
                                if (commaIndex > 0)
                                    strTime = "Yesterday, " + strTime.substring(commaIndex + 1);
                            }
                            else if (cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                                if (commaIndex > 0)
                                    strTime = "Today, " + strTime.substring(commaIndex + 1);
                            }
                            else if (cal.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) {
                                if (commaIndex > 0)
                                    strTime = "Tomorrow, " + strTime.substring(commaIndex + 1);
                            }

                            // The until message is written only when formatting produced non-empty
                            // text.
                            if (!TextUtils.isEmpty(stoppageUntil)) {
                                since = stoppage.longDisplay + " until " + strTime;
                            }
                        }
                    }
                }
            }


            // The icon is chosen from the raw sport name, not the adjusted display name.
            sportIcon.setImageResource(UIManager.getSportIconId(sportName));

            // Scheduled games hide the scores with INVISIBLE, which keeps their space in the
            // layout, and show the schedule label. All other games show the segment or stoppage
            // text and both scores.
            if (setSinceTime) {
                homeScore.setVisibility(View.INVISIBLE);
                awayScore.setVisibility(View.INVISIBLE);
                period.setText(sinceDateTimeToShow);
            }
            else {
                homeScore.setVisibility(View.VISIBLE);
                awayScore.setVisibility(View.VISIBLE);
                period.setText(segmentDisplay);
                homeScore.setText(scoreHome);
                awayScore.setText(scoreAway);
            }

            // Counts of zero or less clear the text and remove the icon with GONE.
            if (totalPhotosAndVideos > 0) {
                photoCount.setText("" + totalPhotosAndVideos);
                photoIcon.setVisibility(View.VISIBLE);
            }
            else {
                photoCount.setText("");
                photoIcon.setVisibility(View.GONE);
            }

            if (totalPosts != null && totalPosts > 0) {
                postCount.setText("" + totalPosts);
                postIcon.setVisibility(View.VISIBLE);
            }
            else {
                postCount.setText("");
                postIcon.setVisibility(View.GONE);
            }


            // Each team's location line is assembled by the API from its city, state and country.
            homeLocationStr = api.buildLocation (homeCity, homeState, homeCountry);
            awayLocationStr = api.buildLocation (awayCity, awayState, awayCountry);


            // The sport description always ends with " - " followed by the time-ago or stoppage
            // text, even when that text is empty.
            description += " - " + since;

            sportDescription.setText(description);
            homeLocation.setText(homeLocationStr);
            awayLocation.setText(awayLocationStr);

            // Tapping the game card opens the score screen, with the game id passed as an int
            // under "gameId".
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Bundle scoreBundle = new Bundle();
                    scoreBundle.putInt("gameId", (int)cardInfo.typeId);

                    ScoreScreen scoreScreen = new ScoreScreen();

                    ScreenManager.activateScreen(ProfileCardActivityItem.this.ctx, scoreScreen, scoreBundle);
                }
            });

            layout.addView(root);
        }
        else {

            // Game-post branch: the post layout is attached to the row before its views are
            // filled.
            final View root = ctx.getLayoutInflater().inflate(R.layout.card_game_post, layout, false);
            layout.addView(root);
            layout.forceLayout();


            TextView userTextView = (TextView) root.findViewById(R.id.poster_info);
            CirclePhoto posterImageView = (CirclePhoto) root.findViewById(R.id.poster_image);

            posterImageView.setColor(0xffffff);
            posterImageView.setBackgroundColor(0xffffff);

            // The image view is flagged as a game card image and then sized from the display
            // width.
            final TouchImageView imageView = (TouchImageView) root.findViewById(R.id.image);

            imageView.setIsGameCardImage(true);


            WindowManager wm = this.ctx.getWindowManager();
            Display display = wm.getDefaultDisplay();
            int displayWidth = display.getWidth();

            // The image takes 98% of the display width, and its height is 0.59375 times that
            // width: a 1080-pixel display gives 1058 by 628. The zoom computed in the load
            // callback reads these layout params back.
            int newWidth = (int) (displayWidth * 0.98f);
            int newHeight = (int) (newWidth * .59375f);

            ViewGroup.LayoutParams params = imageView.getLayoutParams();

            params.width = newWidth;
            params.height = newHeight;

            imageView.setLayoutParams(params);


            ImageView videoIconView = (ImageView) root.findViewById(R.id.video_icon);
            TextView gameTextView = (TextView) root.findViewById(R.id.team_names);
            TextView userTextTextView = (TextView) root.findViewById(R.id.user_text);


            //resolve with api
            Map<String, Object> params3 = new HashMap<String, Object>();
            // Every gamePost/... lookup below is keyed on the card's typeId as gamePostId.
            params3.put("gamePostId", new Integer((int)cardInfo.typeId));

            SSAPI api = ctx.getApp().getApi();

            // The point and area of interest are fractions of the image; CardsAdapter.getFloat is
            // given 0.5 (the center) as the fallback for the point and 1.0 (the full image) for
            // the area.
            Object xoi = api.collectionMan.getValue("gamePost/composite/pointOfInterest/x", params3);
            float xOfInterest = CardsAdapter.getFloat(xoi, 0.5f);

            Object yoi = api.collectionMan.getValue("gamePost/composite/pointOfInterest/y", params3);
            float yOfInterest = CardsAdapter.getFloat(yoi, 0.5f);

            Object awo = api.collectionMan.getValue("gamePost/composite/areaOfInterest/width", params3);
            float areaWidth = CardsAdapter.getFloat(awo, 1.0f);

            Object aho = api.collectionMan.getValue("gamePost/composite/areaOfInterest/height", params3);
            float areaHeight = CardsAdapter.getFloat(aho, 1.0f);

            String userName= api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", params3);
            // A missing or empty display name clears the poster line.
            if (userName != null && !TextUtils.isEmpty(userName)) {
                userTextView.setText ("Posted by " + userName);
            }
            else {
                userTextView.setText ("");
            }

            // The rank lookup runs only when the poster has a rank id; without one, the badge
            // views keep their inflated defaults.
            Integer rankId = (Integer)api.collectionMan.getValue("gamePost/creatorUser/userRankId", params3);

            if (rankId != null) {

                Ranks ranks = new Ranks();

                // getRankData answers through a callback, so the badge update is posted to the UI
                // thread, and the handler finds the badge views in the root captured here.
                ranks.getRankData(api, rankId, new Ranks.onGotRankData() {
                    @Override
                    public void gotRankData(final Ranks.RankData rd) {
                        ProfileCardActivityItem.this.ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView badgeText = (TextView) root.findViewById(R.id.rank_text);
                                RankView badgeView = (RankView) root.findViewById(R.id.rank_badge);

                                // Missing rank data or the NR abbreviation hides both the badge
                                // and its text; any other abbreviation is shown in the rank's
                                // color.
                                if (rd == null) {
                                    badgeView.setVisibility(View.GONE);
                                    badgeText.setVisibility(View.GONE);
                                }
                                else if (!"NR".equals(rd.abbreviationDisplay)) {
                                    badgeView.setColor(rd.color);
                                    badgeText.setText(rd.abbreviationDisplay);
                                    badgeView.setVisibility(View.VISIBLE);
                                    badgeText.setVisibility(View.VISIBLE);
                                }
                                else {
                                    badgeView.setVisibility(View.GONE);
                                    badgeText.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }

            String posterPictureUrl = api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", params3);

            // With a thumbnail URL, Picasso loads it into the circle's inner image view; without
            // one, any pending load for that view is cancelled and its image cleared.
            if (posterPictureUrl != null && posterPictureUrl.length() >= 1) {
                Picasso.with(this.ctx).load(posterPictureUrl)
                        .into(posterImageView.getImageView());
            }
            else {
                Picasso.with(this.ctx).cancelRequest(posterImageView.getImageView());
                posterImageView.getImageView().setImageDrawable(null);
            }

            // When the creator is known, both the name line and the photo open that user's profile
            // with the id passed as an int under "profile_id". Otherwise only the photo's listener
            // is cleared, and the name line keeps its inflated state.
            final Integer fcreatorUserId = (Integer)api.collectionMan.getValue("gamePost/creatorUserId", params3);

            if (fcreatorUserId != null) {
                userTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle newBundle = new Bundle();
                        newBundle.putInt("profile_id", fcreatorUserId);
                        ScreenManager.activateScreen(ProfileCardActivityItem.this.ctx, new NewProfileScreen(), newBundle);
                    }
                });

                posterImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle newBundle = new Bundle();
                        newBundle.putInt("profile_id", fcreatorUserId);
                        ScreenManager.activateScreen(ProfileCardActivityItem.this.ctx, new NewProfileScreen(), newBundle);
                    }
                });
            }
            else {
                posterImageView.setOnClickListener(null);
            }

            // The video icon starts hidden. It is shown only when the post has no background
            // picture but has a video thumbnail, and that thumbnail then becomes the image URL.
            videoIconView.setVisibility(View.GONE);
            final String backgroundPictureUrl = api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl", params3);

            String uri = null;
            if (TextUtils.isEmpty(backgroundPictureUrl)) {
                uri = api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl", params3);
                if (!TextUtils.isEmpty(uri)) {
                    videoIconView.setVisibility(View.VISIBLE);
                }
            }
            else {
                uri = backgroundPictureUrl;
            }

            final String finalUrl = uri;
            // The post id is captured for the image's click handler, which stores it as a long
            // under "gamePostId" with showGameLink set to true.
            final Integer finPostId = new Integer((int)cardInfo.typeId);

            // Any earlier Picasso request on this image view is cancelled before a new load may
            // start.
            Picasso.with(this.ctx).cancelRequest(imageView);

            // Without a picture or video URL, the image gets no click listener and no load.
            if (!TextUtils.isEmpty(finalUrl)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle newBundle = new Bundle();
                        newBundle.putLong("gamePostId", finPostId.intValue());
                        newBundle.putBoolean("showGameLink", true);
                        ScreenManager.activateScreen(ProfileCardActivityItem.this.ctx, new NewGamePostScreen(), newBundle);
                    }
                });

                final float finalXOfInterest = xOfInterest;
                final float finalYOfInterest = yOfInterest;
                final float finalAreaWidth = areaWidth;
                final float finalAreaHeight = areaHeight;

                // Loading starts 50 ms later through the image view's handler, and the success
                // callback zooms the image onto the area of interest.
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.with(ProfileCardActivityItem.this.ctx).load(finalUrl)
                                .into(imageView, new com.squareup.picasso.Callback() {
                                                                                @Override
                                                                                public void onSuccess() {
                                                                                    try
                                                                                    {
                                                                                        // The drawable's intrinsic size is compared with the
                                                                                        // layout params set above to get the zoom that fits
                                                                                        // the area of interest in each direction.
                                                                                        int width = imageView.getDrawable().getIntrinsicWidth();
                                                                                        int height = imageView.getDrawable().getIntrinsicHeight();

                                                                                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                                                                                        int viewWidth = layoutParams.width;
                                                                                        int viewHeight = layoutParams.height;
                                                                                        // Example: for a 1058 by 628 view and a 2000 by 1000
                                                                                        // image with the full area, widthZoom is 0.529 and
                                                                                        // heightZoom is 0.628. They differ by more than
                                                                                        // 0.01, so the steps below pick 0.628, and the cap
                                                                                        // leaves it unchanged.
                                                                                        float widthZoom = (float) viewWidth /
                                                                                                (width * finalAreaWidth);
                                                                                        float heightZoom = (float) viewHeight /
                                                                                                (height * finalAreaHeight);



                                                                                        float zoom = widthZoom;

                                                                                        // use the larger factor so the area of interest fills the view
                                                                                        if (Math.abs(widthZoom-heightZoom) < 0.01f)
                                                                                            zoom = 1.0f;
                                                                                        else if(!(widthZoom > heightZoom)) {
                                                                                            zoom = heightZoom;
                                                                                        }

                                                                                        // Factors within 0.01 of each other reset zoom to 1
                                                                                        // above, and any factor greater than 1 is capped at
                                                                                        // 1 here.
                                                                                        if(zoom > 1)
                                                                                            zoom = 1;

                                                                                        float xOfInterest = finalXOfInterest;

                                                                                        // A coordinate of exactly 0 is treated as missing
                                                                                        // and replaced by the center, 0.5.
                                                                                        if (xOfInterest == 0.0f) {
                                                                                            xOfInterest = 0.5f;
                                                                                        }

                                                                                        float yOfInterest = finalYOfInterest;

                                                                                        if (yOfInterest == 0.0f) {
                                                                                            yOfInterest = 0.5f;
                                                                                        }

                                                                                        imageView.setZoom(zoom, xOfInterest, yOfInterest);
                                                                                    }
                                                                                    catch (Exception e)
                                                                                    {
                                                                                        // Any failure in the calculation, such as a missing
                                                                                        // drawable, falls back to zoom 1 at the center.
                                                                                        imageView.setZoom(1, 0.5f, 0.5f);
                                                                                    }
                                                                                }

                                                                                // Load errors are ignored, and the image view keeps
                                                                                // whatever it already shows.
                                                                                @Override
                                                                                public void onError() {

                                                                                }
                                                                            }
                                );
                    }
                }, 50);
            }

            // The team-names line starts empty and is filled only when the post links to a game
            // with both short team names.
            gameTextView.setText("");

            String description = api.collectionMan.getValueAsString("gamePost/userText", params3);

            // The user text is shown only when it is non-empty; otherwise the view is removed with
            // GONE.
            if (description != null && !TextUtils.isEmpty(description)) {
                userTextTextView.setText(description);
                userTextTextView.setVisibility(View.VISIBLE);
            }
            else {
                userTextTextView.setText("");
                userTextTextView.setVisibility(View.GONE);
            }


            final Integer gameId = (Integer) api.collectionMan.getValue("gamePost/gameId", params3);

            if (gameId != null) {
                Map<String, Object> paramsGame = new HashMap<String, Object>();
                paramsGame.put("gameId", gameId);

                String homeTeamMinName = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", paramsGame);
                String awayTeamMinName = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", paramsGame);

                if (!TextUtils.isEmpty(homeTeamMinName) && !TextUtils.isEmpty(awayTeamMinName)) {
                    // Names are upper-cased and joined with " vs ", e.g. NORTH vs SOUTH.
                    gameTextView.setText(homeTeamMinName.toUpperCase() + " vs " + awayTeamMinName.toUpperCase());
                }
            }


            // Tapping anywhere else on the post card opens the same post screen as tapping the
            // image.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle newBundle = new Bundle();

                    newBundle.putLong("gamePostId", new Integer((int)cardInfo.typeId));
                    newBundle.putBoolean("showGameLink", true);

                    ScreenManager.activateScreen(ProfileCardActivityItem.this.ctx, new NewGamePostScreen(), newBundle);
                }
            });
        }
    }
}
