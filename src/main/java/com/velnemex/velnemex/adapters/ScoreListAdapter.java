package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.VelneMexApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The scores of one game, one row per box score segment: the segment, then the away and the home
 * team's score in it. The rows come from the cached game's boxScores, read again by updateScores.
 */
public class ScoreListAdapter extends BaseAdapter {

    private final Activity activity;
    private final SSAPI api;
    private int gameId = 0;
    private ArrayList boxScores = new ArrayList();

    public ScoreListAdapter(Activity activity) {
        super();
        this.activity = activity;
        this.api = VelneMexApplication.getInstance(activity).getApi();
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
        updateScores();
    }

    /**
     * Rereads the game's box scores. A game without them gives an empty list.
     */
    public void updateScores() {
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        ArrayList scores = (ArrayList) api.collectionMan.getValue("game/boxScores", params);
        boxScores = scores != null ? scores : new ArrayList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return boxScores.size();
    }

    @Override
    public Object getItem(int position) {
        return boxScores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.score_list_item, parent, false);
        }
        TextView segmentView = (TextView) view.findViewById(R.id.segment);
        TextView awayView = (TextView) view.findViewById(R.id.away_score);
        TextView homeView = (TextView) view.findViewById(R.id.home_score);

        Map score = (Map) boxScores.get(position);
        segmentView.setText(api.collectionMan.getValueAsString("gameSegment/boxDisplay", score));
        awayView.setText(scoreText(score.get("awayTeamScore")));
        homeView.setText(scoreText(score.get("homeTeamScore")));
        return view;
    }

    /**
     * Only Integer and String scores are shown; anything else is an empty cell.
     */
    private static String scoreText(Object score) {
        if (score instanceof Integer || score instanceof String) {
            return score.toString();
        }
        return "";
    }
}
