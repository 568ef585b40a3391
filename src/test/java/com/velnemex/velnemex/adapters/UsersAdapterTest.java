/*
 * Builds UserInfo objects from a parsed users.search reply without storing the reply in any
 * collection, and binds one of them through UsersAdapter with a TestSSActivity. The single user
 * has an empty username, a full name, only a city, and a null rank. That covers the fallback
 * label, a location without state, and the user id passed to the click listener.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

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

/** A users.search reply becomes user rows (the full name stands in for a missing username); a tap passes the user id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class UsersAdapterTest {

    @Test
    public void bindsUserRowsFromTheUserCollectionAndReportsTheClickedUser() {
        VelneMexApplication app = (VelneMexApplication) RuntimeEnvironment.getApplication();
        // Only parseAPIData is used; unlike the team tests, the reply is never processed into the
        // collection manager.
        SSMap reply = app.getApi().collectionMan.parseAPIData(("{'response':{'result':{'collections':{'userCollection':{'list':["
                + "{'userId':12,'username':'','fullName':'Ann Lee','city':'Austin','userRankId':null}]}}}}}").replace('\'', '"'));
        ArrayList<UserInfo> users = new ArrayList<>();
        for (Object u : (ArrayList) reply.getMap("response").getMap("result").getMap("collections")
                .getMap("userCollection").getObject("list")) {
            // Each raw map becomes a UserInfo, and the null userRankId goes in as it is.
            users.add(new UserInfo(u));
        }
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        UsersAdapter adapter = new UsersAdapter(activity);
        final int[] clicked = {0};
        adapter.setUserClickListener(id -> clicked[0] = id);
        adapter.setUsers(users);

        assertEquals(1, adapter.getItemCount());
        UsersAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(row, 0);
        // The empty username gives way to the full name in the username field.
        assertEquals("Ann Lee", ((TextView) row.itemView.findViewById(R.id.fan_username)).getText().toString());
        // With no state, the location is the bare city, with no parentheses and no comma.
        assertEquals("Austin", ((TextView) row.itemView.findViewById(R.id.fan_location)).getText().toString());
        row.itemView.performClick();
        // The reported id is the userId, 12.
        assertEquals(12, clicked[0]);
    }
}
