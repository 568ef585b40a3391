package com.velnemex.velnemex;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.adapters.CardsAdapter;
import com.velnemex.velnemex.adapters.GameCellAdapter;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;

/**
 * Opens the score screen for a tapped game cell. Selection events are ignored.
 */
public class GameCellSelectedListener implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    private final SSActivity mActivity;         // reference to main activity

    // Constructor, holds reference to main activity
    public GameCellSelectedListener(SSActivity activity) {
        mActivity = activity;
    }

    // ====== Public methods ======

    // ----- item selection (unused) -----

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // ----- item click -----

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // check valid adapter
        if (parent == null) return;
        // Only CardsAdapter and GameCellAdapter yield a game id. Any other adapter leaves the
        // bundle empty.
        Adapter adapter = parent.getAdapter();
        if (adapter == null) return;

        // create bundle that contains game id
        Bundle bundle = new Bundle();

        // retrieve gameId of game that was selected
        if (adapter instanceof CardsAdapter) {
            // Get CardInfo of card that was selected
            Object selectedItem = ((CardsAdapter) adapter).getItem(position);

            // Check object is what we expect - if so, obtain gameId
            if (selectedItem != null && selectedItem instanceof CardInfo) {
                // typeId is cast to int, so it must fit in an int.
                bundle.putInt("gameId", (int)((CardInfo)selectedItem).typeId);
            }

        } else if (adapter instanceof GameCellAdapter) {
            // Get gameId of the game cell that was selected
            int gameId = ((GameCellAdapter)adapter).getGameIdAtIndex(position);

            // store in bundle
            bundle.putInt("gameId", gameId);
        }

        // launch the score screen with gameId in bundle - if valid
        if (bundle.getInt("gameId") != 0) {
            // getInt returns 0 when "gameId" is absent, so 0 means "no game". A game with id 0
            // never opens the screen.
            ScreenManager.activateScreen(mActivity, new ScoreScreen(), bundle);
        }
    }
}
