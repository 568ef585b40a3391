/*
 * Parses a one-team recommended.teams.search reply, stores it in the application's collection
 * manager, and wraps each raw list entry in a TeamInfo. A TeamsAdapter built on the application's
 * SSAPI and a TestSSActivity receives the teams with selections hidden. One bound row is checked
 * for its name, its location, a hidden follow button, and the team id reported on click; clear
 * then empties the adapter.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A recommended.teams.search reply becomes team rows read from the collections; a tap passes the team id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class TeamsAdapterTest {

    @Test
    public void bindsTeamRowsFromTheTeamCollectionAndReportsTheClickedTeam() {
        SSAPI api = ((VelneMexApplication) RuntimeEnvironment.getApplication()).getApi();
        CollectionManager cm = api.collectionMan;
        SSMap reply = cm.parseAPIData(("{'method':'recommended.teams.search','response':{'result':{'collections':{"
                + "'teamCollection':{'list':[{'teamId':5,'minTeamName':'Lincoln','mascot1':'Eagles',"
                + "'city':'Austin','state':'TX','country':'US','varsityLetter':'L'}]}}}}}").replace('\'', '"'));
        // The reply is stored in the collections before the TeamInfo list is made from the same
        // parsed data.
        cm.processResponseData(reply);

        ArrayList<TeamInfo> teams = new ArrayList<>();
        for (Object t : (ArrayList) reply.getMap("response").getMap("result").getMap("collections")
                .getMap("teamCollection").getObject("list")) {
            // TeamInfo takes each parsed list entry as a plain Object.
            teams.add(new TeamInfo(t));
        }
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        TeamsAdapter adapter = new TeamsAdapter(api, activity);
        final int[] clicked = {0};
        adapter.setTeamClickListener(id -> clicked[0] = id);
        // With this flag set, the row's follow button is GONE, as checked below.
        adapter.setOnDontShowSelections(true);
        adapter.setTeams(teams);

        assertEquals(1, adapter.getItemCount());
        TeamsAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(row, 0);
        // The name joins minTeamName and mascot1 with a space; the location shows city and state
        // only, leaving out country and varsityLetter.
        assertEquals("Lincoln Eagles", ((TextView) row.itemView.findViewById(R.id.tc_name)).getText().toString());
        assertEquals("Austin, TX", ((TextView) row.itemView.findViewById(R.id.tc_location)).getText().toString());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.follow_btn).getVisibility());
        row.itemView.performClick();
        // The listener receives teamId 5, not the row position 0.
        assertEquals(5, clicked[0]);

        adapter.clear();
        // Clearing drops the teams, so the count returns to zero.
        assertEquals(0, adapter.getItemCount());
    }
}
