package com.velnemex.velnemex.moreactions;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;

/**
 * One row per MoreAction, in the given order. A tap dismisses the dialog and runs the action.
 */
public class MoreListAdapter extends RecyclerView.Adapter<MoreListAdapter.ViewHolder> {
    private final Parcelable[] actions;
    private final MoreDialog dialog;

    /**
     * Rows are inflated from the list's own context, because ctx is null in a dialog rebuilt from
     * its arguments.
     */
    public MoreListAdapter(Context ctx, Parcelable[] actions, MoreDialog dialog) {
        this.actions = actions;
        this.dialog = dialog;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.more_action_icon);
            title = (TextView) itemView.findViewById(R.id.more_action_title);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_action_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MoreAction action = (MoreAction) actions[position];
        holder.title.setText(action.getTitle(holder.itemView.getContext()));
        if (action.getIconId() != 0) {
            holder.icon.setImageResource(action.getIconId());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An action read back from saved arguments has no context of its own.
                if (action.ctx == null) {
                    action.ctx = dialog.getActivity();
                }
                dialog.dismiss();
                action.run();
            }
        });
    }

    @Override
    public int getItemCount() {
        return actions.length;
    }
}
