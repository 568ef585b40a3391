/*
 * Checks how SectionedRecyclerViewAdapter flattens sections into absolute positions, using a
 * subclass with fixed section sizes that logs every bind. Each section contributes one header plus
 * its items, so sizes 2, 0 and 1 give 3 + 1 + 2 = 6 positions. The test walks all six positions,
 * collecting the view types and the bound labels.
 */
package com.velnemex.velnemex.adapters;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Absolute positions map to section headers and (section, relative) items, empty sections included. */
@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {

    /** Sections of 2, 0 and 1 items; records what each bind was asked for. */
    static class Sections extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {
        /**
         * The empty middle section checks that a section with no items still takes a header
         * position.
         */
        final int[] sizes = {2, 0, 1};
        final List<String> bound = new ArrayList<>();

        @Override public int getSectionCount() { return sizes.length; }
        @Override public int getItemCount(int section) { return sizes[section]; }
        @Override public void onBindHeaderViewHolder(RecyclerView.ViewHolder h, int section) { bound.add("h" + section); }
        /**
         * Logged as section/relative@absolute, so the expected list pins all three indexes at
         * once.
         */
        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int section, int rel, int abs) { bound.add(section + "/" + rel + "@" + abs); }
        @Override public int getItemViewType(int section, int rel, int abs) { return 1; }
        @Override public int getHeaderViewType(int section) { return 0; }
        /**
         * Holders are never created here, because the test calls onBindViewHolder directly.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    }

    @Test
    public void positionsMapToHeadersAndItemsAcrossSections() {
        Sections adapter = new Sections();

        assertEquals(6, adapter.getItemCount());
        int[] types = new int[6];
        for (int p = 0; p < 6; p++) {
            types[p] = adapter.getItemViewType(p);
            // The overrides ignore the holder, so passing null suffices for every position.
            adapter.onBindViewHolder(null, p);
        }
        // Positions map as follows: 0 is header 0, 1 and 2 are items of section 0, 3 is header 1,
        // 4 is header 2, and 5 is the item of section 2.
        assertEquals("[0, 1, 1, 0, 0, 1]", Arrays.toString(types));
        // Item 2/0 sits at absolute position 5, past two headers with no items between them.
        assertEquals(Arrays.asList("h0", "0/0@1", "0/1@2", "h1", "h2", "2/0@5"), adapter.bound);
    }
}
