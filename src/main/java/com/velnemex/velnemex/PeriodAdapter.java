/*
 * Supplies rows for a game's period picker. setContext must run first to supply the API, font and
 * inflater; setGameId then loads the sport's segment list into allPeriodsList, and refreshList
 * filters it into periodList, which every view method reads. Non-overtime segments are always
 * kept, while an overtime segment is added only when running box-score totals or the live score
 * show a tie. getSelectedRow and getGameSegmentForRow map between row positions and gameSegmentId
 * values, and getView uses the heavy font for the row of the current segment.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.velnemex.util.Typefaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adapter that takes in data and creates the presentation for the list of game periods
 */
public class PeriodAdapter extends BaseAdapter {
    /**
     * Every segment the sport defines for this game's segment type, including overtime ones.
     */
    private ArrayList<Map> allPeriodsList = null;
    /**
     * Rows actually shown; it stays null until setGameId loads a non-empty segment list.
     */
    private ArrayList<Map> periodList = null;
    private LayoutInflater inflater = null;
    SSActivity mActivity;
    SSAPI mAPI = null;
    Typeface robotoBlack;
    /**
     * Zero means no game has been set, and refreshList does nothing.
     */
    Integer currentGameId = 0;

    public PeriodAdapter() {
        super();
        this.allPeriodsList = new ArrayList<Map>();
    }

    public void setContext(SSActivity activity){
        mActivity = activity;
        mAPI = mActivity.getApp().getApi();
        robotoBlack = Typefaces.get(mActivity, "fonts/Roboto-Black.ttf");
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setGameId(Integer gameId) {
        // Null or non-positive ids are ignored and leave the adapter unchanged.
        if(gameId != null && gameId >= 1){
            currentGameId = gameId;
            if (currentGameId > 0) {
                Map queryParams = new HashMap();
                queryParams.put("gameId", currentGameId);
                String sportName = mAPI.collectionMan.getValueAsString("game/sportName", queryParams);
                String gameSegmentType = mAPI.collectionMan.getValueAsString("game/gameSegmentType", queryParams);
                if (sportName.length() > 0 && gameSegmentType.length() > 0) {
                    ArrayList tempArrayList = mAPI.sportAPI.getGameSegmentsFromSport(sportName, gameSegmentType);
                    if (tempArrayList != null && tempArrayList.size() > 0) {
                        // The list is replaced only when the lookup returns items, so an empty
                        // result keeps the previous segments.
                        allPeriodsList = tempArrayList;
                        periodList = allPeriodsList;
                    }
                }
            }
            // Refreshes even if the lookup failed, rebuilding from whatever allPeriodsList holds.
            refreshList();
        }
    }

    // We want the row of the current gameSegment, or else the first row after it
    public Integer getSelectedRow() {
        try {
            GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
            if(gameProgress != null) {
                final Integer currentGameSegment = gameProgress.getCurrentGameSegment();
                if(currentGameSegment != null && currentGameSegment != -1) {
                    // Scanning relies on rows being in ascending gameSegmentId order; for example,
                    // ids [1, 2, 4] with current segment 3 return row 2, the row for id 4.
                    if(periodList == null) return null;
                    int position = 0;
                    for (Map thisPeriodListItem : periodList) {
                        Integer gameSegmentId = (Integer) thisPeriodListItem.get("gameSegmentId");
                        // A row without an id stops the search and yields no selection.
                        if (gameSegmentId == null) return null;
                        if (gameSegmentId.equals(currentGameSegment)) {
                            // if we have a perfect match on the currentGameSegmentId then use it
                            return position;
                        } else {
                            if (gameSegmentId > currentGameSegment) {
                                // otherwise, only use it if it starts after the currentGameSegment
                                return position;
                            }
                            // Best we got is gameSegmentId order
                        }
                        position++;
                    }
                }
            }
        } catch(Exception e) {}
        // Null when there is no progress, the current segment is -1, no row matches or follows it,
        // or any lookup throws.
        return null;
    }

    public Integer getGameSegmentForRow(final int row) {
        // periodList must already be loaded; a row past its end returns null.
        if(row >= periodList.size()) return null;
        Map thisPeriodListItem = periodList.get(row);
        Integer gameSegmentId = (Integer) thisPeriodListItem.get("gameSegmentId");
        return gameSegmentId;
    }

    // rebuild the list, only including overtime periods when the game is tied
    public void refreshList() {
        if(currentGameId == null || currentGameId == 0) return;
        if(allPeriodsList == null || allPeriodsList.size() == 0) return;
        // get this game
        Map queryParams = new HashMap();
        queryParams.put("gameId",currentGameId);

        periodList = new ArrayList<Map>();
        int length = allPeriodsList.size();
        Boolean thisItemIsOvertimePeriod, lastItemIsNotZero;
        Integer compareSegmentId;
        int position = 0;
        boolean appendedOvertime = false;
        Map firstOvertimeAppended = null;
        for (int i = 0; i < length; i++) {
            Map thisPeriodListItem = allPeriodsList.get(i);
            thisItemIsOvertimePeriod = (Boolean) thisPeriodListItem.get("isOvertime");
            if(thisItemIsOvertimePeriod != null && thisItemIsOvertimePeriod) {
                // position equals i here, so an overtime item at index 0 has no predecessor to
                // check and is never added.
                lastItemIsNotZero = position > 0;
                lastItemIsNotZero = lastItemIsNotZero && position < allPeriodsList.size();
                if(lastItemIsNotZero) {
                    // Keeps the first overtime item with a predecessor, even if it is not
                    // appended, for the fallback after the loop.
                    if(firstOvertimeAppended == null) firstOvertimeAppended = thisPeriodListItem;
                    // find sum of previous gameSegments to see if there's a tie
                    compareSegmentId = (Integer) allPeriodsList.get(i-1).get("gameSegmentId");
                    Map amap = getScoresForGameSegmentOrEquivalent(compareSegmentId);
                    if(amap != null) {
                        Object homeTeamScore = amap.get("homeTeamScore");
                        Object awayTeamScore = amap.get("awayTeamScore");
                        if (homeTeamScore != null && awayTeamScore != null) {
                            if (awayTeamScore.toString().compareTo(homeTeamScore.toString()) == 0) {
                                // it's tied append overtime period
                                appendedOvertime = true;
                                periodList.add(thisPeriodListItem);
                            }
                        }
                    }
                }
            } else {
                periodList.add(thisPeriodListItem);
            }
            position++;
        }
        // Fallback when no overtime row qualified, using the live game progress instead of box
        // scores alone.
        if(!appendedOvertime && mAPI != null && firstOvertimeAppended != null) {
            // find last gameSegment and compare sum of it to last sum
            GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
            if(gameProgress != null) {
                Integer homeTeamScore = gameProgress.homeScoreDisplay();
                Integer awayTeamScore = gameProgress.awayScoreDisplay();
                Integer currentGameSegment = gameProgress.getCurrentGameSegment();
                if(homeTeamScore != null && awayTeamScore != null &&
                        currentGameSegment != null && homeTeamScore.equals(awayTeamScore) &&
                        mAPI.sportAPI.isLast(currentGameSegment)) {
                    // push overtime into the second to last order
                    periodList.add(periodList.size()-1,firstOvertimeAppended);
                } else {
                    // Otherwise the running box-score totals through the current segment decide
                    // the tie.
                    Map amap = getScoresForGameSegmentOrEquivalent(gameProgress.getCurrentGameSegment());
                    if (amap != null) {
                        Object homeTeamScore2 = amap.get("homeTeamScore");
                        Object awayTeamScore2 = amap.get("awayTeamScore");
                        if (homeTeamScore2 != null && awayTeamScore2 != null) {
                            if (awayTeamScore2.toString().compareTo(homeTeamScore2.toString()) == 0) {
                                // it's tied special case, append overtime period
                                periodList.add(periodList.size()-1,firstOvertimeAppended);
                            }
                        }
                    }
                }
            }
        }
        if(mActivity != null) {
            // Adapters must notify on the UI thread, so posting the call lets refreshList run from
            // any thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    // Running score totals up to and including the box score segment matching gameSegmentId
    public Map getScoresForGameSegmentOrEquivalent(Integer gameSegmentId) {
        Map queryParams = new HashMap();
        queryParams.put("gameId",currentGameId);
        // Box scores are per-segment points, which are summed below into running totals.
        ArrayList boxScores = (ArrayList) mAPI.collectionMan.getValue("game/boxScores", queryParams);
        if(boxScores == null) return null;
        Map thisMap;
        Integer thisGameSegmentId, homeTeamScore, awayTeamScore;
        int homeTeamTotal = 0, awayTeamTotal = 0;
        int i,len;
        len = boxScores.size();
        synchronized (this) {
            try {
                for (i = 0; i < len; i++) {
                    thisMap = (Map) boxScores.get(i);
                    if (thisMap == null) continue;
                    thisGameSegmentId = (Integer) thisMap.get("gameSegmentId");
                    // A score that is not an Integer throws ClassCastException and counts as 0.
                    try {
                        homeTeamScore = (Integer) thisMap.get("homeTeamScore");
                    } catch (Exception ex) {
                        homeTeamScore = 0;
                    }
                    try {
                        awayTeamScore = (Integer) thisMap.get("awayTeamScore");
                    } catch (Exception ex2) {
                        awayTeamScore = 0;
                    }
                    if (homeTeamScore != null) homeTeamTotal += homeTeamScore;
                    if (awayTeamScore != null) awayTeamTotal += awayTeamScore;
                    // Segments are matched by their box-score equivalents from sportAPI. For
                    // example, with boxes Q1 7-3 and Q2 10-14 and target Q2, the copy of Q2 is
                    // returned with totals 17 and 17.
                    if(mAPI.sportAPI.getBoxScoreGameSegmentForGameSegment(thisGameSegmentId).
                            equals(mAPI.sportAPI.getBoxScoreGameSegmentForGameSegment(gameSegmentId))) {
                        Map newMap = new HashMap();
                        newMap.putAll(thisMap);
                        newMap.put("homeTeamScore", homeTeamTotal);
                        newMap.put("awayTeamScore", awayTeamTotal);
                        return newMap;
                    }
                }
            } catch(Exception ex3) {
                // Any failure, including a segment with no box-score equivalent, yields null; null
                // is also returned when nothing matches.
                return null;
            }
            return null;
        }
    }

    @Override
    public int getCount() {
        if(periodList == null) return 0;
        return periodList.size();
    }

    public boolean isEmpty() {
        if(periodList == null || periodList.size() == 0) return true;
        return false;
    }

    @Override
    public Object getItem(int index) {
        // Returns the position itself, not the row map; getGameSegmentForRow gives the row's
        // segment id.
        return index;
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int position, View convertView, ViewGroup vg) {
        if (periodList.size() < position + 1) return null;

        if (convertView == null) {
            // Rows are inflated without a parent and reused through convertView.
            convertView = inflater.inflate(R.layout.period_picker_cell, null);
        }
        TextView cellTextView = (TextView) convertView.findViewById(R.id.periodCellTextView);
        if(cellTextView != null) {
            Map queryParams = new HashMap();
            Map thisPeriodListItem = periodList.get(position);
            Integer gameSegmentId;
            if(thisPeriodListItem == null) return convertView;
            gameSegmentId = (Integer) thisPeriodListItem.get("gameSegmentId");
            if(gameSegmentId != null){
                queryParams.put("gameSegmentId", gameSegmentId);
            } else {
                return convertView;
            }
            // The label is the segment's shortDisplay from the collection manager.
            String periodString = mAPI.collectionMan.getValueAsString("gameSegment/shortDisplay", queryParams);
            cellTextView.setText(periodString);
            GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
            if(gameProgress != null) {
                // Both branches set a font because recycled views would otherwise keep the heavy
                // font from another row.
                if (gameProgress.getCurrentGameSegment().equals(gameSegmentId)) {
                    cellTextView.setTypeface(robotoBlack);
                } else {
                    cellTextView.setTypeface(Typeface.SANS_SERIF);
                }
            }
        }
        return convertView;
    }
}
