/*
 * Opens TeamScreen for the tapped row of a list backed by TeamCellAdapter, passing the adapter's
 * team id for that position under "teamId". Selection events are ignored.
 */
package com.velnemex.velnemex;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;

public class TeamCellSelectedListener implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {

    protected SSActivity mActivity;

    public TeamCellSelectedListener(SSActivity alist) {
        mActivity = alist;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The list's adapter must be a TeamCellAdapter itself, or this cast throws.
        TeamCellAdapter adapt = (TeamCellAdapter)parent.getAdapter();


        Bundle args = new Bundle();
        // The create row gives -1, which is passed on unchanged.
        int teamId = adapt.getTeamIdAtIndex(pos);
        args.putInt("teamId", teamId);
        TeamScreen teamScreen = new TeamScreen();
        ScreenManager.activateScreen(mActivity, teamScreen,args);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
