package com.velnemex.velnemex.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A team's fans: only the subscribed-user rows of FansListAdapter, without its game support bar,
 * game fans and divider. Positions are shifted past the support bar and the divider, which are
 * the only rows before the subscribed users while no game fans are set.
 */
public class TeamFansListAdapter extends FansListAdapter {

    private int count = 0;

    @Override
    public void setSubscribedUsers(ArrayList subscribedUsers) {
        count = subscribedUsers.size();
        super.setSubscribedUsers(subscribedUsers);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position + 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position + 2);
    }
}
