/*
 * Parses a teams.subscriptions.search reply holding two users and stores it in the application's
 * collection manager. The raw user list then goes to a TeamFansListAdapter wired to that manager
 * and to a TestSSActivity. The test checks the adapter's count, then the username and location of
 * the first bound row, where the location is built from city and state.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A team's fans list shows only its subscribed users, first row first, read from the user collection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class TeamFansListAdapterTest {

    @Test
    public void listsOnlyTheSubscribedUsers() {
        CollectionManager cm = ((VelneMexApplication) RuntimeEnvironment.getApplication()).getApi().collectionMan;
        SSMap reply = cm.parseAPIData(("{'method':'teams.subscriptions.search','response':{'result':{'collections':{'userCollection':{'list':["
                + "{'userId':7,'username':'fan7','city':'Austin','state':'TX'},{'userId':8,'username':'fan8'}]}}}}}").replace('\'', '"'));
        // Processing stores the users in the manager's collections; the list handed to the adapter
        // below is taken from the same parsed reply.
        cm.processResponseData(reply);
        ArrayList users = (ArrayList) reply.getMap("response").getMap("result").getMap("collections")
                .getMap("userCollection").getObject("list");

        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        TeamFansListAdapter adapter = new TeamFansListAdapter();
        adapter.setApiCollectionMgr(cm);
        adapter.setActivity(activity);
        // The parsed maps are passed unconverted; the manager and the activity are set before the
        // users, and all three before any count or bind.
        adapter.setSubscribedUsers(users);

        assertEquals(2, adapter.getItemCount());
        // The view type of position 0 picks the layout; createViewHolder and bindViewHolder are
        // the public RecyclerView.Adapter entry points that call the adapter's overrides.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("fan7", ((TextView) row.itemView.findViewById(R.id.fan_username)).getText().toString());
        // The first user's city and state are joined as "(city, state)"; the second user, who has
        // neither, is not bound here.
        assertEquals("(Austin, TX)", ((TextView) row.itemView.findViewById(R.id.fan_location)).getText().toString());
    }
}
