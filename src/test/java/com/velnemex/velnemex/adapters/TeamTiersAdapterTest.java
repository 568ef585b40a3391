/*
 * Builds a small tier tree with the tier helper: root 1 with children 3 and 2, tier 2 with child
 * 4, and leaves 3 and 4. The tree is given to TeamTiersAdapter out of order. The test then walks
 * root, tier 2 and leaf 3, checking at each step the child count, the display text bound at a
 * position, that a row click reports the tier id, and that an unknown id finds nothing.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.VelneMexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The tier list shows the current tier's children, starts at the root and drills down by id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VelneMexApplication.class)
public class TeamTiersAdapterTest {

    /**
     * Makes a tier whose children are listed by id; the varargs are copied into a fresh ArrayList.
     */
    private static TeamTier tier(int id, String display, Integer... children) {
        TeamTier t = new TeamTier();
        t.id = id;
        t.display = display;
        t.childTiers = new ArrayList<>(Arrays.asList(children));
        return t;
    }

    @Test
    public void drillsDownThroughChildTiers() {
        TestSSActivity activity = Robolectric.buildActivity(TestSSActivity.class).get();
        TeamTiersAdapter adapter = new TeamTiersAdapter(activity);
        // A one-element array lets the lambda record the clicked id; 0 means no click has happened
        // yet.
        final int[] clicked = {0};
        adapter.setTierClickListener(id -> clicked[0] = id);
        // Server order need not put the root first.
        adapter.setData(new ArrayList<>(Arrays.asList(
                tier(2, "Pro", 4), tier(1, "All", 3, 2), tier(3, "College"), tier(4, "NFL"))));

        // The adapter starts at tier 1 even though tier 1 is second in the list it was given.
        assertEquals(1, adapter.getTeamTier().id);
        assertEquals(2, adapter.getItemCount());
        TeamTiersAdapter.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        // Position 1 among the root's children 3 and 2 is tier 2, "Pro", so rows follow the
        // childTiers order.
        adapter.bindViewHolder(row, 1);
        assertEquals("Pro", ((TextView) row.itemView.findViewById(R.id.display)).getText().toString());
        row.itemView.performClick();
        assertEquals(2, clicked[0]);

        // Drilling down is left to the caller: the click only reports the id, and setTeamTier
        // moves the adapter to tier 2, whose only child is 4, "NFL".
        adapter.setTeamTier(adapter.getItemById(clicked[0]).id);
        assertEquals(1, adapter.getItemCount());
        adapter.bindViewHolder(row, 0);
        assertEquals("NFL", ((TextView) row.itemView.findViewById(R.id.display)).getText().toString());

        adapter.setTeamTier(3);
        // Tier 3 has no children, so a leaf shows an empty list; id 99 is absent, so the lookup
        // returns null rather than throwing.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItemById(99));
    }
}
