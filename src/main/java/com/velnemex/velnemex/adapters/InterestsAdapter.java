/*
 * Shows interests as a sectioned list in which each visible parent interest is a header and its
 * child interest ids are rows the user taps to select or unselect. setInterests must run first: it
 * builds the sections, an id-to-name map and the starting selection from the current interests,
 * and until then the section count is zero. Taps toggle ids in the shared selection set.
 * getSelectedList hands out that same set, and getRemoveList compares it against the starting
 * interests to find what was unselected.
 */
package com.velnemex.velnemex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class InterestsAdapter extends SectionedRecyclerViewAdapter<InterestsAdapter.InterestsViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Maps interest id to display text for every interest entry that has both, not just those in
     * visible sections; row binding reads child names from here.
     */
    private HashMap<Integer, String> interests;
    /**
     * Ids currently ticked; it starts as the Integer entries of the current interests and row taps
     * change it in place.
     */
    private HashSet<Integer> selectedList;
    /**
     * Starting interests exactly as passed in, kept so getRemoveList can compare the selection
     * against them.
     */
    private ArrayList currentInterests;
    private ArrayList<Section> sections;

    /**
     * Returns the live set rather than a copy, so later taps still change what the caller holds.
     */
    public HashSet<Integer> getSelectedList() {
        return selectedList;
    }

    /**
     * visibleInterests decides which parents become sections, and interests is a list of maps with
     * display, interestId and childInterestIds keys. Entries that are not maps are skipped, and
     * null or non-Integer current ids are left out of the selection.
     */
    public void setInterests(ArrayList visibleInterests, ArrayList currentInterests, ArrayList interests, MainActivity activity) {
        this.currentInterests = currentInterests;
        final ArrayList<Section> sections = new ArrayList<>();
        final HashMap<Integer, String> names = new HashMap<>();
        final HashSet<Integer> selectedList = new HashSet<>();
        for (Object id: currentInterests) {
            if (id == null) continue;
            if (id instanceof Integer) selectedList.add((Integer)id);
        }
        // The selection is replaced at once on the calling thread, unlike the sections and names
        // below.
        this.selectedList = selectedList;
        for (Object interest: interests) {
            if (!(interest instanceof Map)) continue;
            Map map = (Map)interest;
            String display = (String)map.get("display");
            Object children = map.get("childInterestIds");
            // Only entries with a child id list become sections; a leaf interest still contributes
            // its name below.
            if (children != null && children instanceof ArrayList) {
                Section section = new Section();
                try {
                    // A missing id fails when unboxed and a non-Integer id fails the cast; both
                    // fall back to 0.
                    section.id = (Integer)map.get("interestId");
                } catch (Exception ex) {
                    section.id = 0;
                }
                section.name = display;
                section.children = (ArrayList<Integer>) children;
                // contains compares with equals on the boxed id, so visibleInterests must hold
                // Integers for a match.
                if (visibleInterests.contains(section.id))
                    sections.add(section);
            }
            Object rawId = map.get("interestId");
            Integer id = rawId instanceof Integer ? (Integer)rawId : null;
            if (id != null && display != null)
                names.put(id, display);
        }

        // Orders by Section.compareTo, which is ascending id with Social Networks last.
        Collections.sort(sections);

        // This may run off the UI thread, so the new sections and names are swapped in and refreshed
        // there. With a null activity they are swapped in here but no redraw is requested.
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InterestsAdapter.this.sections = sections;
                    InterestsAdapter.this.interests = names;
                    notifyDataSetChanged();
                }
            });
        else {
            this.sections = sections;
            this.interests = names;
        }
    }

    /**
     * Collects starting ids that are no longer selected. For example, current [3, 7] with
     * selection {7, 9} gives {3}; newly added ids such as 9 are not included. It needs
     * setInterests first, because currentInterests is null before then.
     */
    public  HashSet<Integer> getRemoveList() {
        HashSet<Integer> removeList = new HashSet<>();
        for (Object o: currentInterests) {
            if (o == null) continue;
            if (!(o instanceof Integer)) continue;
            Integer i = (Integer) o;
            if (!selectedList.contains(i))
                removeList.add(i);
        }
        return removeList;
    }

    @Override
    public int getSectionCount() {
        if (sections == null) return  0;
        return sections.size();
    }

    @Override
    public int getItemCount(int section) {
        if (sections == null) return  0;
        // Expects section to be in 0 to getSectionCount() minus 1; a null section or null child
        // list counts as empty.
        Section sectionObject = sections.get(section);
        if (sectionObject == null || sectionObject.children == null)
            return 0;
        return sectionObject.children.size();
    }

    @Override
    public void onBindHeaderViewHolder(InterestsViewHolder holder, int section) {
        holder.display.setText(sections.get(section).name);
    }

    @Override
    public void onBindViewHolder(final InterestsViewHolder holder, int section, final int relativePosition, final int absolutePosition) {
        // The holder keeps the child id so the click handler below toggles whichever id the holder
        // shows at click time.
        holder.id = sections.get(section).children.get(relativePosition);
        // A child id with no entry in the name map gets null text.
        holder.display.setText(interests.get(holder.id));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles membership, then sets the tick from the new state and asks for this row
                // to be rebound.
                if (selectedList.contains(holder.id))
                    selectedList.remove(holder.id);
                else
                    selectedList.add(holder.id);

                if (selectedList.contains(holder.id))
                    holder.selected.setVisibility(View.VISIBLE);
                else
                    holder.selected.setVisibility(View.INVISIBLE);

                notifyItemChanged(absolutePosition);
            }
        });

        // Holders are recycled, so the tick must be reset from the selection on every bind, or a
        // previous row's state would show.
        if (selectedList.contains(holder.id))
            holder.selected.setVisibility(View.VISIBLE);
        else
            holder.selected.setVisibility(View.INVISIBLE);

    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public InterestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int resId;
        // Headers and items use separate layouts but share one holder type, which looks up both
        // display and selected; header binding uses only display.
        if(viewType == VIEW_TYPE_HEADER){
            resId = R.layout.interest_item_header;
        } else {
            resId = R.layout.interest_item;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);

        return new InterestsViewHolder(view);
    }

    class Section implements Comparable<Section> {
        String name;
        int id;
        ArrayList<Integer> children;

        @Override
        public int compareTo(Section other) {
            // Social Networks sorts after every other section, and the rest sort by id. For
            // example, ids 5 and 2 plus a Social Networks section with id 1 sort as 2, 5, then
            // Social Networks.
            if ("Social Networks".equals(name))
                return "Social Networks".equals(other.name) ? 0 : 1;
            else if ("Social Networks".equals(other.name))
                return -1;

            if (id < other.id) return -1;
            return id == other.id ? 0 : 1;
        }
    }

    /**
     * Holds the bound interest id, the name text, and the tick view that is shown while the id is
     * selected.
     */
    public static class InterestsViewHolder extends RecyclerView.ViewHolder {
        int id;
        final TextView display;
        final RelativeLayout selected;

        public InterestsViewHolder(View itemView) {
            super(itemView);
            display = (TextView)itemView.findViewById(R.id.display);
            selected = (RelativeLayout)itemView.findViewById(R.id.selected);
        }
    }
}
