/*
 * Fills one game summary row from values looked up by game id in mAPI.collectionMan. It shows team
 * names with dimmed mascots, mascot logos, scores or a pregame start time, period or stoppage
 * text, a sport line with relative time, team locations and post and photo counts. The caller must
 * assign the public view fields, mAPI and currentGameId before calling refreshView. refreshView
 * then overwrites every one of those views on each call. It does nothing while the id is 0 or
 * below. The layout-change listener registered in init has an empty body.
 */
package com.velnemex.velnemex.widgets;

import android.text.TextUtils;
import android.view.View;

import com.velnemex.velnemex.UIManager;

public class GameCell extends android.widget.LinearLayout implements View.OnLayoutChangeListener {

    public android.widget.ImageView sportIcon = null;
    public android.widget.TextView homeName = null;
    public android.widget.TextView awayName = null;
    public android.widget.TextView hScore = null;
    public android.widget.TextView aScore = null;
    public android.widget.TextView hLocation = null;
    public android.widget.TextView aLocation = null;
    public android.widget.TextView periodT = null;
    public com.velnemex.velnemex.widgets.MascotLogoView awayLetter = null;
    public com.velnemex.velnemex.widgets.MascotLogoView homeLetter = null;

    public android.widget.TextView sportDesc = null;

    /**
     * Zero or negative means no game; refreshView returns early without touching the views.
     */
    public int currentGameId = 0;

    public android.widget.Button deleteButton = null;
    public com.velnemex.velnemex.SSAPI mAPI = null;
    private android.content.Context context;

    public android.widget.TextView photoCountText = null;
    public android.widget.ImageView photoIcon = null;

    public android.widget.TextView postCountText = null;
    public android.widget.ImageView postIcon = null;

    /**
     * One instance of each span is shared by every cell and attached to the mascot part of each
     * name string.
     */
    private static final android.text.style.ForegroundColorSpan colorSpan = new android.text.style.ForegroundColorSpan(android.graphics.Color.argb(255, 135, 135, 135));
    private static final android.text.style.RelativeSizeSpan sizeSpan = new android.text.style.RelativeSizeSpan(0.7f);

    /**
     * Reset to null on each refresh. Each is filled only when the team's first picture id is an
     * Integer; otherwise the logo view receives null.
     */
    private String homeMascotPictureUrl;
    private String awayMascotPictureUrl;


    public GameCell(android.content.Context context) {
        super(context);
        init(context);
    }

    public GameCell(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GameCell(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(android.content.Context context) {
        this.context = context;
        this.addOnLayoutChangeListener(this);
    }




    public void refreshView() {
        if (currentGameId <= 0) {
            return;
        }

        // Carries gameId for every "game/..." path lookup. Lookups rooted at teamPicture or
        // gameSegment build their own map2 with the id they need.
        java.util.HashMap<String, Object> map = new java.util.HashMap<>();
        map.put("gameId", currentGameId);
        String homeTeam = mAPI.collectionMan.getValueAsString("game/homeTeam/minTeamName", map);
        String awayTeam = mAPI.collectionMan.getValueAsString("game/awayTeam/minTeamName", map);
        String awayMascot = mAPI.collectionMan.getValueAsString("game/awayTeam/mascot1", map);
        String homeMascot = mAPI.collectionMan.getValueAsString("game/homeTeam/mascot1", map);

        java.util.ArrayList homeMascotTeamPictureIds = (java.util.ArrayList)mAPI.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", map);
        java.util.ArrayList awayMascotTeamPictureIds = (java.util.ArrayList)mAPI.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", map);
        homeMascotPictureUrl = null;
        awayMascotPictureUrl = null;

        // Only the first id in the list is used. An empty list or a non-Integer first element
        // leaves the URL null.
        if (homeMascotTeamPictureIds != null && homeMascotTeamPictureIds.size() > 0 && homeMascotTeamPictureIds.get(0) instanceof Integer) {
            Integer teamPictureId = (Integer)homeMascotTeamPictureIds.get(0);
            if (teamPictureId != null) {
                java.util.Map<String, Object> map2 = new java.util.HashMap<>();
                map2.put("teamPictureId", teamPictureId);
                homeMascotPictureUrl = mAPI.collectionMan.getValueAsString("teamPicture/max90Url", map2);
            }
        }

        if (awayMascotTeamPictureIds != null && awayMascotTeamPictureIds.size() > 0 && awayMascotTeamPictureIds.get(0) instanceof Integer) {
            Integer teamPictureId = (Integer)awayMascotTeamPictureIds.get(0);
            if (teamPictureId != null) {
                java.util.Map<String, Object> map2 = new java.util.HashMap<>();
                map2.put("teamPictureId", teamPictureId);
                awayMascotPictureUrl = mAPI.collectionMan.getValueAsString("teamPicture/max90Url", map2);
            }
        }

        String awayVarsityLetter = mAPI.collectionMan.getValueAsString("game/awayTeam/varsityLetter", map);
        String homeVarsityLetter = mAPI.collectionMan.getValueAsString("game/homeTeam/varsityLetter", map);
        String sportName = mAPI.collectionMan.getValueAsString("game/sportName", map);
        String homeCity = mAPI.collectionMan.getValueAsString("game/homeTeam/city", map);
        String awayCity = mAPI.collectionMan.getValueAsString("game/awayTeam/city", map);
        String homeState = mAPI.collectionMan.getValueAsString("game/homeTeam/state", map);
        String awayState = mAPI.collectionMan.getValueAsString("game/awayTeam/state", map);
        String homeCountry = mAPI.collectionMan.getValueAsString("game/homeTeam/country", map);
        String awayCountry = mAPI.collectionMan.getValueAsString("game/awayTeam/country", map);
        String hScore = mAPI.collectionMan.getValueAsString("game/lastScore/homeTeamScore", map);
        String aScore = mAPI.collectionMan.getValueAsString("game/lastScore/awayTeamScore", map);
        String segment = mAPI.collectionMan.getValueAsString("game/lastScore/gameSegment/shortDisplay", map);
        String updateTime = mAPI.collectionMan.getValueAsString("game/lastScore/updateDateTime", map);
        // An empty last-score time falls back to the scheduled start. That same timestamp feeds
        // both the "ago" text and the pregame check below.
        if (updateTime == null || updateTime.length() == 0) {
            updateTime = mAPI.collectionMan.getValueAsString("game/startDateTime", map);
        }
        String timeText = "";
        if (updateTime != null) {
            timeText = mAPI.displayAgo(updateTime);
        }
        // The lookup must return an Integer or null for this cast.
        Integer stoppageStatusId = (Integer)mAPI.collectionMan.getValue("game/lastScore/stoppageStatusId", map);

        // Margins and gravity are reset to their defaults before the stoppage branch may change
        // them. Otherwise values from an earlier refresh of this view would persist.
        UIManager.setMargins(periodT, context, 0, 0, 8, 0);
        periodT.setGravity(android.view.Gravity.LEFT);
        if (stoppageStatusId != null && context != null) {
            // An unknown stoppage id gives null and skips the stoppage text. The pregame check
            // below still stays off, because it requires stoppageStatusId itself to be null.
            com.velnemex.velnemex.util.Stoppage stoppage = com.velnemex.velnemex.util.StoppageManager.getInstance(context).getStoppageForId(stoppageStatusId);
            if (stoppage != null) {
                // When present, the stoppage's own segment replaces the last-score segment. If
                // that lookup returns null, segment becomes null and no second line is added.
                Integer stoppageGameSegmentId = (Integer)mAPI.collectionMan.getValue("game/lastScore/stoppageGameSegmentId", map);

                if (stoppageGameSegmentId != null) {
                    java.util.Map<String, Object> map2 = new java.util.HashMap<>();
                    map2.put("gameSegmentId", stoppageGameSegmentId);

                    segment = mAPI.collectionMan.getValueAsString("gameSegment/shortDisplay", map2);
                }

                periodT.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                if (segment != null) {
                    UIManager.setMargins(periodT, context, 0, -8, 32, 0);
                    // Builds a two-line period label. If longDisplay were "Delayed" and the
                    // segment "Q2", periodT shows "Delayed" over "Q2".
                    segment = stoppage.longDisplay + "\n" + segment;
                }

                String stoppageUntil = mAPI.collectionMan.getValueAsString("game/lastScore/stoppageUntilDateTime", map);

                if (stoppageUntil != null) {
                    // The until-time is parsed as UTC. A parse failure leaves date null, so
                    // timeText keeps the "ago" text.
                    java.text.SimpleDateFormat postFormater = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                    postFormater.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    java.util.Date date = null;
                    try {
                        date = postFormater.parse(stoppageUntil);
                    } catch (java.text.ParseException e) {
                    }

                    if (date != null) {
                        // Formats the date and time, with an abbreviated month, in the device's
                        // local zone.
                        String timeAsText = android.text.format.DateUtils.formatDateTime(context, date.getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                        String timeStr = "";
                        if (timeAsText != null) {
                            timeStr = timeAsText.toString();
                        }
                        java.util.Calendar gameTime = java.util.Calendar.getInstance();
                        gameTime.setTimeInMillis(date.getTime());
                        java.util.Calendar today = java.util.Calendar.getInstance();
                        java.util.Calendar yesterday = java.util.Calendar.getInstance();
                        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
                        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
                        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);


                        // Everything after the first comma is kept, and the part before it is
                        // replaced by "Yesterday", "Today" or "Tomorrow". The day, month and year
                        // are compared in the default zone. With no comma, or on any other day,
                        // the formatted text stays unchanged.
                        int commaIndex = timeStr.indexOf(",");
                        if (gameTime.get(java.util.Calendar.DAY_OF_MONTH) == yesterday.get(java.util.Calendar.DAY_OF_MONTH) && gameTime.get(java.util.Calendar.MONTH) == yesterday.get(java.util.Calendar.MONTH) && gameTime.get(java.util.Calendar.YEAR) == yesterday.get(java.util.Calendar.YEAR)) {
                            // yesterday
                            if (commaIndex > 0) {
                                timeStr = "Yesterday, " + timeStr.substring(commaIndex+1);
                            }
                        } else if (gameTime.get(java.util.Calendar.DAY_OF_MONTH) == today.get(java.util.Calendar.DAY_OF_MONTH) && gameTime.get(java.util.Calendar.MONTH) == today.get(java.util.Calendar.MONTH) && gameTime.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)) {
                            // today
                            if (commaIndex > 0) {
                                timeStr = "Today, " + timeStr.substring(commaIndex+1);
                            }
                        } else if (gameTime.get(java.util.Calendar.DAY_OF_MONTH) == tomorrow.get(java.util.Calendar.DAY_OF_MONTH) && gameTime.get(java.util.Calendar.MONTH) == tomorrow.get(java.util.Calendar.MONTH) && gameTime.get(java.util.Calendar.YEAR) == tomorrow.get(java.util.Calendar.YEAR)) {
                            // tomorrow
                            if (commaIndex > 0) {
                                timeStr = "Tomorrow, " + timeStr.substring(commaIndex + 1);
                            }
                        }

                        // The "until" text replaces the "ago" text only when formatting produced
                        // something.
                        if (!android.text.TextUtils.isEmpty(timeAsText)) {
                            timeText = stoppage.longDisplay + " until " + timeStr;
                        }
                    }
                }
            }
        }

        boolean pregame = false;
        String pregameTime = "";
        // If the game is in the future don't show the period and score
        if (updateTime != null && stoppageStatusId == null) {
            java.text.SimpleDateFormat postFormater = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            postFormater.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Calendar gameTime = java.util.Calendar.getInstance();
            java.util.Calendar currentTime = java.util.Calendar.getInstance();
            try {
                gameTime.setTime(postFormater.parse(updateTime));
                if (gameTime.after(currentTime)) {
                    pregame = true;
                    java.text.SimpleDateFormat dateFormat;
                    // The day count maps to a label: 0 gives "Today", 1 "Tomorrow", below 6 a US
                    // weekday abbreviation such as "Sat", and otherwise "MMM d,". A US "h:mma"
                    // time is then appended. A game three days out at 19:30 on a Saturday shows
                    // "Sat 7:30PM".
                    int daysFromNow = com.velnemex.velnemex.util.TimeUtil.getDiffInDays(currentTime.getTime(), gameTime.getTime());
                    if (daysFromNow == 0) {
                        pregameTime = "Today";
                    }
                    else if (daysFromNow == 1) {
                        pregameTime = "Tomorrow";
                    }
                    else if (daysFromNow < 6) {
                        dateFormat = new java.text.SimpleDateFormat("E", java.util.Locale.US);
                        pregameTime = dateFormat.format(gameTime.getTime());
                    }
                    else {
                        dateFormat = new java.text.SimpleDateFormat("MMM d");
                        pregameTime = dateFormat.format(gameTime.getTime());
                        pregameTime += ",";
                    }

                    dateFormat = new java.text.SimpleDateFormat("h:mma", java.util.Locale.US);
                    pregameTime += " " + dateFormat.format(gameTime.getTime());
                }
            } catch (Exception e) {
                pregame = false;
                pregameTime = "";
            }
        }

        String homeLocation = mAPI.buildLocation(homeCity, homeState, homeCountry);
        String awayLocation = mAPI.buildLocation(awayCity, awayState, awayCountry);

        sportIcon.setImageResource(UIManager.getSportIconId(sportName));
        // Uppercases the first letter only for names longer than 2 characters, so "soccer" becomes
        // "Soccer". A 2-letter or missing name gives "".
        String cap_sportName = sportName != null && sportName.length() > 2 ? sportName.substring(0, 1).toUpperCase() + sportName.substring(1) : "";
        String cell1 = mAPI.collectionMan.getValueAsString("game/homeSquad/gameCardDisplay", map);
        if (TextUtils.isEmpty(cell1)) {
            String shortDisplay = mAPI.collectionMan.getValueAsString("game/homeSquad/shortDisplay", map);
            cell1 = shortDisplay + " " + cap_sportName;
        }
        // The adjusted, recapitalized name is what fills the {sportName} and {sport} placeholders
        // below. Fallback text built just above already holds the unadjusted name.
        if (sportName != null && sportName.length() > 2) {
            sportName = com.velnemex.velnemex.util.SportsNames.adjustSportName(sportName);
            cap_sportName = sportName.substring(0, 1).toUpperCase() + sportName.substring(1);
        }
        cell1 = cell1.replace("{sportName}", cap_sportName);
        cell1 = cell1.replace("{sport}", cap_sportName);

        // The span runs from the joining space to the end of the mascot. For "Hill" and "Hawks" it
        // covers 4 to 4+5+1 = 10, the full length of "Hill Hawks". This relies on both lookups
        // returning text, since their lengths are read.
        android.text.SpannableString hString = new android.text.SpannableString(homeTeam + " " + homeMascot);
        android.text.SpannableString aString = new android.text.SpannableString(awayTeam + " " + awayMascot);

        int from = homeTeam.length();
        int to = homeTeam.length()+homeMascot.length()+1;
        hString.setSpan(colorSpan, from, to, 0);
        hString.setSpan(sizeSpan, from, to, 0);

        from = awayTeam.length();
        to = awayTeam.length() + awayMascot.length() + 1;
        aString.setSpan(colorSpan, from, to, 0);
        aString.setSpan(sizeSpan, from, to, 0);

        // The away colors use color1 and color2, and the home colors use hColor1 and hColor2. Each
        // logo gets the first letter of its varsity letter, or a space when that is missing.
        int color1 = (int)mAPI.collectionMan.getValueAsColor("game/awayTeam/color1", map);
        int color2 = (int)mAPI.collectionMan.getValueAsColor("game/awayTeam/color2", map);
        int hColor1 = (int)mAPI.collectionMan.getValueAsColor("game/homeTeam/color1", map);
        int hColor2 = (int)mAPI.collectionMan.getValueAsColor("game/homeTeam/color2", map);
        homeLetter.setData(hColor1, hColor2, homeVarsityLetter != null && homeVarsityLetter.length()>0 ? homeVarsityLetter.charAt(0) : ' ', homeMascotPictureUrl);
        awayLetter.setData(color1, color2, awayVarsityLetter != null && awayVarsityLetter.length()>0 ? awayVarsityLetter.charAt(0) : ' ', awayMascotPictureUrl);

        if (!pregame) {
            this.hScore.setVisibility(android.view.View.VISIBLE);
            this.aScore.setVisibility(android.view.View.VISIBLE);
            this.periodT.setText(segment);
            this.hScore.setText(hScore);
            this.aScore.setText(aScore);
        }
        else {
            // INVISIBLE keeps the scores' space in the layout, so the row keeps its shape before
            // the game.
            this.hScore.setVisibility(android.view.View.INVISIBLE);
            this.aScore.setVisibility(android.view.View.INVISIBLE);
            this.periodT.setText(pregameTime);
        }

        Integer totalPosts = (Integer)mAPI.collectionMan.getValue("game/totalPosts", map);
        Integer totalPictures = (Integer)mAPI.collectionMan.getValue("game/totalPictures", map);
        Integer totalVideos = (Integer)mAPI.collectionMan.getValue("game/totalVideos", map);
        Integer totalQuickScores = (Integer)mAPI.collectionMan.getValue("game/totalQuickScores", map);
        // Quick scores are removed from the post count only when both values are known: 12 posts
        // with 5 quick scores shows 7.
        if (totalPosts != null && totalQuickScores != null) {
            totalPosts = totalPosts - totalQuickScores;
        }
        // Photos are pictures plus videos, each treated as 0 when missing. A total of 0 empties
        // the text and removes the icon with GONE.
        int totalPhotos = 0;
        if (totalPictures != null) {
            totalPhotos = totalPictures;
        }
        if (totalVideos != null)
            totalPhotos = totalPhotos + totalVideos;

        if (totalPhotos > 0) {
            this.photoCountText.setText("" + totalPhotos);
            this.photoIcon.setVisibility(android.view.View.VISIBLE);
        }
        else {
            this.photoCountText.setText("");
            this.photoIcon.setVisibility(android.view.View.GONE);
        }

        if (totalPosts != null && totalPosts > 0) {
            this.postCountText.setText("" + totalPosts);
            this.postIcon.setVisibility(android.view.View.VISIBLE);
        }
        else {
            this.postCountText.setText("");
            this.postIcon.setVisibility(android.view.View.GONE);
        }

        this.homeName.setText(hString, android.widget.TextView.BufferType.SPANNABLE);
        this.awayName.setText(aString, android.widget.TextView.BufferType.SPANNABLE);

        // timeText here is either the "ago" text or the stoppage "until" text set above.
        this.sportDesc.setText(cell1 + " - " + timeText);

        this.hLocation.setText(homeLocation);
        this.aLocation.setText(awayLocation);
    }

    @Override
    public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }
}
