package com.velnemex.velnemex.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter made of sections. Each section is one header row followed by its item
 * rows, so with sections of 2 and 1 items the positions are: header 0, item 0/0, item 0/1,
 * header 1, item 1/0. Subclasses work in (section, relative position) and never map positions
 * themselves.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    public abstract int getItemViewType(int section, int relativePosition, int absolutePosition);

    public abstract int getHeaderViewType(int section);

    /**
     * Returns {section, relativePosition}, where relativePosition -1 is the section's header, or
     * null when the position is past the last section.
     */
    private int[] sectionAndRelative(int position) {
        int first = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            if (position <= first + count) {
                return new int[]{section, position - first - 1};
            }
            first += count + 1;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getItemCount(section) + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = sectionAndRelative(position);
        if (at[1] == -1) {
            return getHeaderViewType(at[0]);
        }
        return getItemViewType(at[0], at[1], position);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int[] at = sectionAndRelative(position);
        if (at[1] == -1) {
            onBindHeaderViewHolder(holder, at[0]);
        } else {
            onBindViewHolder(holder, at[0], at[1], position);
        }
    }
}
