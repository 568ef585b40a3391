package com.velnemex.velnemex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;

/**
 * Drill-down list of team tiers: the rows are the children of the current tier, and a click
 * passes the child's tier id. The caller moves down or up with setTeamTier.
 */
public class TeamTiersAdapter extends RecyclerView.Adapter<TeamTiersAdapter.ViewHolder> {

    /**
     * Tier id 1 is the root of the tree.
     */
    private static final int ROOT_TIER_ID = 1;

    private final SSActivity ctx;
    private ArrayList<TeamTier> data = new ArrayList<>();
    private TeamTier teamTier;
    private RecyclerClickListener tierClickListener;

    public TeamTiersAdapter(SSActivity ctx) {
        super();
        this.ctx = ctx;
    }

    public void setTierClickListener(RecyclerClickListener listener) {
        tierClickListener = listener;
    }

    /**
     * Keeps the given list by reference and starts again at the root tier.
     */
    public void setData(ArrayList<TeamTier> data) {
        this.data = data;
        teamTier = getItemById(ROOT_TIER_ID);
        refresh();
    }

    /**
     * The tier whose children are shown, or null before setData or after an unknown id.
     */
    public TeamTier getTeamTier() {
        return teamTier;
    }

    public void setTeamTier(int id) {
        teamTier = getItemById(id);
        refresh();
    }

    public TeamTier getItemById(int id) {
        if (data == null) {
            return null;
        }
        for (TeamTier tier : data) {
            if (tier != null && tier.id == id) {
                return tier;
            }
        }
        return null;
    }

    private void refresh() {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView display;
        /**
         * The tier id of the bound row, passed to the click listener.
         */
        int id;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            display = (TextView) itemView.findViewById(R.id.display);
        }

        @Override
        public void onClick(View view) {
            if (tierClickListener != null) {
                tierClickListener.onClick(id);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_tier_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.id = teamTier.childTiers.get(position);
        TeamTier child = getItemById(holder.id);
        holder.display.setText(child != null ? child.display : "");
    }

    @Override
    public int getItemCount() {
        if (teamTier == null || teamTier.childTiers == null) {
            return 0;
        }
        return teamTier.childTiers.size();
    }
}
