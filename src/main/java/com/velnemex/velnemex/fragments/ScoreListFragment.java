package com.velnemex.velnemex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.adapters.ScoreListAdapter;

/**
 * Shows the scores of a game in a list.
 */
public class ScoreListFragment extends Fragment {

    private final String TAG = ScoreListFragment.class.getSimpleName();
    private ListView scoreTable;
    private ScoreListAdapter scoreAdapter;
    private int currentGameId;

    /**
     * Creates a ScoreListFragment with the game id stored in its arguments.
     * @param gameId
     * @return
     */
    public static ScoreListFragment newInstance(int gameId) {
        // Keeping the id in the arguments lets the framework restore it when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putInt("GAME_ID", gameId);
        ScoreListFragment fragment = new ScoreListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives 0, which onCreateView treats as no game.
            currentGameId = args.getInt("GAME_ID");
        }
    }

    /**
     * Does nothing until onCreateView has attached an adapter.
     */
    public void update(){
        if (scoreAdapter != null) {
            scoreAdapter.updateScores();
        }
    }

    /**
     * Inflates the score list, adds its header and, when a game id is set,
     * attaches a ScoreListAdapter for that game.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View tabView = inflater.inflate(R.layout.score_list_fragment, container, false);
        scoreTable = (ListView)tabView.findViewById(R.id.scoreTable);

        FragmentActivity ctx = getActivity();
        // Without an activity, the list gets no header and no adapter.
        if (ctx == null) return tabView;
        View header = View.inflate(ctx, R.layout.score_list_header, null);
        // The header is added before setAdapter, as older Android versions require.
        scoreTable.addHeaderView(header);
        if (currentGameId > 0) {
            //the scoreAdapter populates the listview with the data about each team
            scoreAdapter = new ScoreListAdapter(getActivity());
            scoreAdapter.setGameId(currentGameId);
            scoreTable.setAdapter(scoreAdapter);
        }
        if (scoreAdapter != null) {
            scoreAdapter.notifyDataSetChanged();
        }
        return tabView;
    }
}
