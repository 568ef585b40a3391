/*
 * Keeps one game's score, period and cheer counts while the user edits them and until the server
 * confirms them. Each value has three levels: an editing value (-1 means none), a local value that
 * has been committed but not yet confirmed (-1 means none), and the server value read from
 * mAPI.collectionMan. The display methods return the first of these that is present. Committing
 * moves editing values to local and sends a request with this object as the callback. apiCallback
 * then clears the local values, so the display falls back to server data. Cheers build up as
 * increments and are sent after a 2 s pause in tapping.
 */
package com.velnemex.velnemex;

import android.os.Handler;

import com.velnemex.velnemex.util.Analytics;

import java.util.HashMap;
import java.util.Map;

public class GameProgress implements apiCallback {

    protected Handler mTimerHandler = null;
    protected Runnable mTimerRunnable = null;

    private SSAPI mAPI = null;
    private Map game = null;

    /**
     * Here -1 means no value. The two editing cheer counters start at 0 instead, because they are
     * pending increments and not totals.
     */
    private Integer localHomeScore = -1;
    private Integer localAwayScore = -1;
    private Integer edittingHomeScore = -1;
    private Integer edittingAwayScore = -1;
    private Integer localHomeCheers = -1;
    private Integer localAwayCheers = -1;
    private Integer edittingHomeCheers = 0;
    private Integer edittingAwayCheers = 0;
    private Integer localPeriod = -1;
    private Integer edittingPeriod = -1;
    /**
     * Holds the editing period from before the latest userChangedGameSegment call, so that
     * uneditGameSegment can undo one step.
     */
    private Integer prevEdittingPeriod = -1;

    public GameProgress(SSAPI api, Integer aGameId) {
        if (api != null && aGameId != null) {
            // new Handler() binds to the Looper of the constructing thread, so the delayed cheer
            // sends run on that thread.
            mTimerHandler = new Handler();
            mAPI = api;
            game = new HashMap();
            game.put("gameId", aGameId);
        }
    }

    /**
     * Returns the editing value if one exists, then the local value, then the server value. For
     * example, with editing 7 it returns 7; with no edit and local 5 it returns 5.
     */
    public Integer homeScoreDisplay() {

        // user is constructing new score for homeTeamScore
        if (edittingHomeScore != -1) {
            return edittingHomeScore;

            // a score was just committed here, so return the local value
            // until the server confirms it
        } else if (localHomeScore != -1) {
            return localHomeScore;

            // else no record of local home team score,
            // so get it from server directly
        } else {
            Integer remoteScore = (Integer) mAPI.collectionMan.getValue("game/lastScore/homeTeamScore", game);
            if (remoteScore != null && remoteScore instanceof Integer) {
                return remoteScore;
            } else {
                // localHomeScore is -1 on this branch, so callers get -1 when the server has no
                // score.
                return localHomeScore;
            }
        }
    }

    public Integer awayScoreDisplay() {

        // user is constructing new score for awayTeamScore
        if (edittingAwayScore != -1) {
            return edittingAwayScore;

            // a score was just committed here, so return the local value
            // until the server confirms it
        } else if (localAwayScore != -1) {
            return localAwayScore;

            // else no record of local away team score,
            // so get it from server directly
        } else {

            Integer remoteScore = (Integer) mAPI.collectionMan.getValue("game/lastScore/awayTeamScore", game);
            if (remoteScore != null && remoteScore instanceof Integer) {
                return remoteScore;
            } else {
                return localAwayScore;
            }
        }
    }

    /**
     * Adds the pending taps to the local total if one exists, or otherwise to the server total.
     * For example, local 10 plus 3 pending taps gives 13. It returns 0, ignoring pending taps,
     * when neither total is known.
     */
    public Integer homeCheersDisplay() {
        if (localHomeCheers != -1) {
            return localHomeCheers + edittingHomeCheers;
        } else {
            Integer cheers = (Integer) mAPI.collectionMan.getValue("game/homeTeamCheers", game);
            if (cheers != null && cheers instanceof Integer) {
                return cheers + edittingHomeCheers;
            } else {
                return 0;
            }
        }
    }

    public Integer awayCheersDisplay() {
        if (localAwayCheers != -1) {
            return localAwayCheers + edittingAwayCheers;
        } else {
            Integer cheers = (Integer) mAPI.collectionMan.getValue("game/awayTeamCheers", game);
            if (cheers != null && cheers instanceof Integer) {
                return cheers + edittingAwayCheers;
            } else {
                return 0;
            }
        }
    }

    /**
     * A period of 0 or less means no known segment, so the display string is empty.
     */
    public String periodDisplay() {
        Integer period = getCurrentGameSegment();
        if (period.intValue() <= 0) return "";

        // This local map shadows the game field and looks up the segment by gameSegmentId instead
        // of gameId.
        Map game = new HashMap();
        game.put("gameSegmentId", period);
        String periodString = mAPI.collectionMan.getValueAsString("gameSegment/shortDisplay", game);
        if (periodString != null) {
            return periodString;
        }
        return "";
    }

    /**
     * Ignores any period being edited: it returns the local period, then the server period, and 0
     * for a missing or non-positive value.
     */
    public Integer getAuthoritativeGameSegment() {
        if (localPeriod != null && localPeriod > 0) {
            return localPeriod;
        }

        Integer period = (Integer) mAPI.collectionMan.getValue("game/lastScore/gameSegmentId", game);
        if (period == null || !(period instanceof Integer) || period <= 0) {
            period = 0;
        }

        return period;
    }

    /**
     * Same as getAuthoritativeGameSegment except that a positive editing period takes precedence.
     */
    public Integer getCurrentGameSegment() {
        if (edittingPeriod != null && edittingPeriod > 0) {
            return edittingPeriod;
        }

        if (localPeriod != null && localPeriod > 0) {
            return localPeriod;
        }

        Integer period = (Integer) mAPI.collectionMan.getValue("game/lastScore/gameSegmentId", game);
        if (period == null || !(period instanceof Integer) || period <= 0) {
            period = 0;
        }

        return period;
    }

    public void sendCheers() {
        // Snapshots the pending increments before resetting them.
        final Integer gId = (Integer) game.get("gameId");
        final Integer homeCheerIncrement = edittingHomeCheers;
        final Integer awayCheerIncrement = edittingAwayCheers;

        // Resetting before the display calls below makes them return only the base total. For
        // example, server 10 with 3 pending gives local 13; resetting afterwards would give 16.
        edittingHomeCheers = edittingAwayCheers = 0;

        localHomeCheers = homeCheersDisplay() + homeCheerIncrement;
        localAwayCheers = awayCheersDisplay() + awayCheerIncrement;

        // The request carries the increments and not the totals.
        Map newCheers = new HashMap() {{
            put("homeTeamCheers", homeCheerIncrement);
            put("awayTeamCheers", awayCheerIncrement);
            put("gameId", gId);
        }};

        mAPI.addRequestWhenConnected("games.cheers.add", newCheers, this);
    }

    /**
     * Each tap restarts one 2 s timer, so a burst of taps sends one request 2 s after the last
     * tap. Home and away share mTimerRunnable, so taps on either side delay the same send, and
     * that one request carries both increments.
     */
    public void addHomeCheer() {
        edittingHomeCheers += 1;

        if (mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                sendCheers();
            }
        };

        mTimerHandler.postDelayed(mTimerRunnable, 2000);
    }

    public void addAwayCheer() {
        edittingAwayCheers += 1;

        if (mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }

        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                sendCheers();
            }
        };

        mTimerHandler.postDelayed(mTimerRunnable, 2000);
    }

    /**
     * Does nothing unless a period is being edited. It sends only the gameId and the segment, and
     * leaves the edited scores untouched.
     */
    public void commitPeriodChange() {
        Map gameScore = new HashMap();
        gameScore.put("gameId", game.get("gameId"));

        if (edittingPeriod != -1) {
            gameScore.put("gameSegmentId", edittingPeriod);
            localPeriod = edittingPeriod;
            edittingPeriod = -1;
            mAPI.addRequestWhenConnected("games.scores.add", gameScore, this);
        }
    }

    /**
     * Pending cheer taps and prevEdittingPeriod are left as they are.
     */
    public void clearScoreChanges() {
        edittingHomeScore = -1;
        edittingAwayScore = -1;
        edittingPeriod = -1;
    }

    /**
     * Moves each edited score and period to its local value and sends the edited fields together
     * with the gameId. The request is sent only if at least one field was edited.
     */
    public void commitScoreChanges() {
        Map gameScore = new HashMap();
        Boolean changed = false;
        final Integer gameId = (Integer)game.get("gameId");
        gameScore.put("gameId", gameId);

        if (edittingHomeScore != -1) {
            changed = true;
            localHomeScore = edittingHomeScore;
            gameScore.put("homeTeamScore", localHomeScore);
            edittingHomeScore = -1;
        }

        if (edittingAwayScore != -1) {
            changed = true;
            localAwayScore = edittingAwayScore;
            gameScore.put("awayTeamScore", localAwayScore);
            edittingAwayScore = -1;
        }

        if (edittingPeriod != -1) {
            changed = true;
            gameScore.put("gameSegmentId", edittingPeriod);
            localPeriod = edittingPeriod;
            edittingPeriod = -1;
        } else {
            // When the period was not edited, the last known period is still included, from local
            // or otherwise from the server, so the score is recorded against a segment.
            if (localPeriod != -1) {
                gameScore.put("gameSegmentId", localPeriod);
            } else {
                Integer gameSegment = (Integer) mAPI.collectionMan.getValue("game/lastScore/gameSegmentId", game);
                if (gameSegment != null) {
                    gameScore.put("gameSegmentId", gameSegment);
                }
            }
        }

        if (changed) {
            if (gameId != null) {
                Analytics.logEvent(mAPI, new HashMap<String, Object>(){{
                    put("name", "Entered Game Score");
                    put("gameId", gameId.intValue());
                    put("gameUrl", "https://scores.example/games/?gameId="+String.valueOf(gameId));
                }});
            }

            mAPI.addRequestWhenConnected("games.scores.add", gameScore, this);
        }
    }

    /**
     * changeValue is a keypad digit, or -1 for backspace. In add mode it is added to the score,
     * with a negative score treated as 0: 5 plus 3 gives 8, and -1 subtracts one. Otherwise digits
     * are appended (12 and 3 give 123) and backspace drops the last digit (123 gives 12, 7 gives
     * 0). A score of -1 is replaced by the digit. Any result above 999 keeps the previous score:
     * 123 and 4 stay 123.
     */
    public Integer getAlteredScoreAfterKeypress(Integer score, Integer changeValue, Boolean addMode) {
        Integer result = changeValue;
        if (addMode) {
            result = (score < 0 ? 0 : score) + changeValue;
        } else if (changeValue == -1 && score == -1) {
            return score;
        } else {
            if (score != -1) {
                if (changeValue == -1) {
                    // remove the last digit
                    if (score >= 10)
                        result = score / 10;
                    else
                        result = 0;
                } else {
                    result = score * 10 + changeValue;

                }
            }
        }

        // keep the previous score if the new one would exceed three digits
        if (result > 999) {
            return score;
        }

        return result;
    }

    /**
     * If there was no earlier edit, this sets editing back to -1, which means no period edit.
     */
    public void uneditGameSegment() {
        edittingPeriod = prevEdittingPeriod;
        prevEdittingPeriod = -1;
    }

    /**
     * Unlike getAuthoritativeGameSegment, this returns the server value without checking that it
     * is positive.
     */
    public Integer getUnedittedGameSegment() {
        if (localPeriod != -1) {
            return localPeriod;
        }

        Integer gameSegment = (Integer) mAPI.collectionMan.getValue("game/lastScore/gameSegmentId", game);
        if (gameSegment != null) {
            return gameSegment;
        }

        return 0;
    }

    public Integer userChangedGameSegment(Integer gameSegmentId) {
        if (edittingPeriod != -1) {
            prevEdittingPeriod = edittingPeriod;
        }

        Integer.valueOf(-1);

        edittingPeriod = gameSegmentId;
        return edittingPeriod;
    }

    /**
     * Starts from the value being edited if there is one. Otherwise, add mode starts from the
     * local score or the displayed score, and digit mode starts from 0. For example, with server
     * 20 and key 3, add mode gives 23 and digit mode gives 3.
     */
    public Integer userChangedHomeScore(Integer keypadInt, Boolean addMode) {
        Integer score = 0;
        if (edittingHomeScore != -1) {
            score = edittingHomeScore;
        } else if (addMode) {
            if (localHomeScore != -1) {
                score = localHomeScore;
            } else {
                score = homeScoreDisplay();
            }
        }

        edittingHomeScore = getAlteredScoreAfterKeypress(score, keypadInt, addMode);
        return edittingHomeScore;
    }

    public Integer userChangedAwayScore(Integer keypadInt, Boolean addMode) {
        Integer score = 0;
        if (edittingAwayScore != -1) {
            score = edittingAwayScore;
        } else if (addMode) {
            if (localAwayScore != -1) {
                score = localAwayScore;
            } else {
                score = awayScoreDisplay();
            }
        }

        edittingAwayScore = getAlteredScoreAfterKeypress(score, keypadInt, addMode);
        return edittingAwayScore;
    }

    /**
     * Checks the editing, local and server periods in that order, and returns false when none of
     * them is positive.
     */
    public Boolean isScoreablePeriod() {
        if (edittingPeriod != null && edittingPeriod > 0) {
            return mAPI.sportAPI.gameSegmentIsScoring(edittingPeriod);
        }

        if (localPeriod != null & localPeriod > 0) {
            return mAPI.sportAPI.gameSegmentIsScoring(localPeriod);
        }

        Integer period = (Integer) mAPI.collectionMan.getValue("game/lastScore/gameSegmentId", game);
        if (period == null || !(period instanceof Integer) || period <= 0) {
            return false;
        }

        return mAPI.sportAPI.gameSegmentIsScoring(period);
    }

    /**
     * Pending cheer taps do not count as edits.
     */
    public Boolean isEditted() {
        if (edittingHomeScore != -1) {
            return true;
        }

        if (edittingAwayScore != -1) {
            return true;
        }

        if (edittingPeriod != -1) {
            return true;
        }

        return false;
    }

    // ====== API callback / event handler methods ======

    @Override
    public void apiCallback(SSMap response) {
        // The method name in the response identifies which request was confirmed. A confirmed
        // score clears all three local values, and confirmed cheers clear both cheer totals.
        String method = response.getString("method");

        // server confirmed the request, so drop the local values
        if (method.compareTo("games.scores.add") == 0) {
            localHomeScore = -1;
            localAwayScore = -1;
            localPeriod = -1;

        } else if (method.compareTo("games.cheers.add") == 0) {
            localAwayCheers = -1;
            localHomeCheers = -1;
        }
    }

    /**
     * Collection and method callbacks are not used by this class.
     */
    @Override
    public void collectionCallback(String method, SSMap payload) {
    }

    @Override
    public void methodCallback(SSMap payload) {

    }
}
