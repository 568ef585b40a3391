/*
 * Feeds a games.get reply through the application's CollectionManager, so the collections hold two
 * segments and one game with two box scores. It then builds a ScoreListAdapter for game 3 and
 * checks the row count and the three text views of the second row.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.VelneMexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scores tab lists the cached game's box scores, one row per segment with both teams' scores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class ScoreListAdapterTest {

    @Test
    public void listsTheGamesBoxScoresBySegment() {
        CollectionManager cm = ((VelneMexApplication) RuntimeEnvironment.getApplication()).getApi().collectionMan;
        // The JSON is written with single quotes and swapped to double quotes before parsing;
        // processResponseData is what stores the parsed collections that the adapter reads
        // afterwards.
        cm.processResponseData(cm.parseAPIData(("{'method':'games.get','response':{'result':{'collections':{"
                + "'gameSegmentCollection':{'list':[{'gameSegmentId':11,'boxDisplay':'1'},{'gameSegmentId':12,'boxDisplay':'2'}]},"
                + "'gameCollection':{'list':[{'gameId':3,'boxScores':[{'gameSegmentId':11,'awayTeamScore':7,'homeTeamScore':'3'},"
                + "{'gameSegmentId':12,'awayTeamScore':null,'homeTeamScore':0}]}]}}}}}").replace('\'', '"')));

        // get() returns the activity without driving it through onCreate, which is why the test
        // subclass is used here.
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        ScoreListAdapter adapter = new ScoreListAdapter(activity);
        adapter.setGameId(3);

        // Two box scores give two rows, one per segment.
        assertEquals(2, adapter.getCount());
        // Row 1 is segment 12. Its boxDisplay "2" labels the row, the null away score shows as
        // empty text, and the home score 0 shows as "0" rather than blank.
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("2", ((TextView) row.findViewById(R.id.segment)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.away_score)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.home_score)).getText().toString());
    }
}
