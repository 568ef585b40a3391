/*
 * Lists the games the user follows, shows an empty message when there are none, and offers an
 * action-bar toggle for edit mode. onStart asks the API to report results of the subscription
 * search and then calls refreshView, which reads the subscribed games, switches between the list
 * and the empty message, and passes the editing flag to the adapter through updateEditingViews.
 * API callbacks arrive off the UI thread and are posted back with runOnUiThread before refreshing.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.GameCellSelectedListener;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.GameCellAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageGamesScreen extends SSFragment {

    protected ListView listView;
    protected GameCellAdapter mAdapter;
    /**
     * Toggled by the action button and reset to false whenever the list becomes empty.
     */
    protected boolean editing = false;
    protected TextView emptyTextView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Main view
        View view = (View) inflater.inflate(R.layout.generic_list, container, false);

        // List view
        listView = (ListView) view.findViewById(R.id.RGF_listView);
        // One listener handles both selection and clicks on a game cell.
        GameCellSelectedListener callback = new GameCellSelectedListener(getSSActivity());
        listView.setOnItemSelectedListener(callback);
        listView.setOnItemClickListener(callback);

        // Empty message
        emptyTextView = (TextView) view.findViewById(R.id.RGF_emptyTextView);
        emptyTextView.setText(getResources().getString(R.string.no_games_followed_msg));

        mAdapter = new GameCellAdapter(getSSActivity());

        listView.setAdapter(mAdapter);

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // When the user's subscribed games list has changed, we want to know
        mAPI.notifyMeOfMethodResult(this, "users.games.subscriptions.search", new HashMap());

        // Shows what getSubscribedGames returns right now; later search results refresh the list
        // again through the callbacks.
        refreshView();
    }



    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();
        if (activity != null) {
            activity.resetOptionsMenu();

            activity.setActionTitle("Edit");

            activity.setActionBarTitle(getResources().getString(R.string.my_games_title));
        }

        updateEditingViews();
    }


    /**
     * Writes nothing to the bundle, so editing starts as false again after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }


    @Override
    public void actionButtonClicked(View view) {
        // Flipped first so that updateEditingViews reads the new state for both the adapter and
        // the button title.
        editing = !editing;
        updateEditingViews();
    }

    @Override
    public void apiCallback(SSMap param) {
        String method = param.getString("method");
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }

        // Both the search result and the unsubscribe result trigger the same refresh.
        if ("users.games.subscriptions.search".equals(method)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }

        if ("users.games.unsubscribe".equals(method)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }
    }

    @Override
    public void methodCallback(SSMap param) {
        final SSActivity activity = getSSActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    @Override
    public void collectionCallback(String collectionName, SSMap collection) {
    }


    protected void refreshView() {

        // Is this valid?
        if (mAPI == null) {
            return;
        }

        ArrayList games = mAPI.getSubscribedGames();
        if (games != null && games.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            mAdapter.setGameList(games);
        }
        else {
            // With nothing left to edit, edit mode is dropped so the action button returns to
            // "Edit".
            editing = false;
            emptyTextView.setVisibility(View.VISIBLE);
            mAdapter.setGameList(null);
            listView.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();

        // Also hides the action button when the list is empty.
        updateEditingViews();
    }

    protected void updateEditingViews() {

        SSActivity activity = getSSActivity();
        // Action-bar state belongs to the visible screen, so a fragment that is not the current
        // screen leaves it alone.
        if (activity == null || ScreenManager.getCurrentScreen(activity) != this) {
            return;
        }

        mAdapter.setEditMode(editing);

        if (editing) {
            activity.setActionTitle("Stop editing");
        } else {
            activity.setActionTitle("Edit");
        }

        // Anything to edit?
        boolean found = false;
        // Reads the subscribed games again rather than the adapter, so the button shows only while
        // at least one game is followed.
        if (mAPI != null) {
            ArrayList items = mAPI.getSubscribedGames();
            if (items != null && items.size() > 0) {
                found = true;
            }
        }
        activity.setActionVisible(found);

        activity.invalidateOptionsMenu();
    }
}
