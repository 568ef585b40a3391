/*
 * Shows a RecyclerView list of teams in which each row holds only a team id; every label, color
 * and picture is looked up through api.collectionMan by that id when the row binds. setTeams and
 * clear replace the list and refresh it. setManaged and setOnDontShowSelections only change state
 * that binding reads, so they affect rows bound after the change. A tap anywhere on a row,
 * including its follow button, reports the bound team id to the listener set with
 * setTeamClickListener.
 */
package com.velnemex.velnemex.adapters;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.TeamCellAdapter;
import com.velnemex.velnemex.util.RecyclerClickListener;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.SvgImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists teams by id, each row read from the API's collection manager when it is bound. A click
 * passes the team id. Unless selections are hidden, each row marks whether the user follows the
 * team, read from the subscribed teams at every bind.
 */
public class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.ViewHolder> {

    private final SSAPI api;
    /**
     * May become null through setTeams, in which case getItemCount reports no rows.
     */
    private ArrayList<TeamInfo> data = new ArrayList<>();
    /**
     * A raw list searched with contains on a boxed int, so an id matches only when it is stored as
     * an Integer; a Long with the same value is not equal to it.
     */
    private ArrayList managed = new ArrayList();
    /**
     * Read only during binding, so rows already on screen keep their old look until they are bound
     * again.
     */
    private boolean dontShowSelections = false;
    private RecyclerClickListener teamClickListener;

    /**
     * Rows inflate from their parent's context, so the activity is not kept.
     */
    public TeamsAdapter(SSAPI api, SSActivity ctx) {
        super();
        this.api = api;
    }

    public void setTeamClickListener(RecyclerClickListener listener) {
        teamClickListener = listener;
    }

    public void setOnDontShowSelections(boolean dontShowSelections) {
        this.dontShowSelections = dontShowSelections;
    }

    /**
     * Team ids that get the GM badge.
     */
    public void setManaged(ArrayList managed) {
        this.managed = managed;
    }

    /**
     * Keeps the given list by reference.
     */
    public void setTeams(ArrayList<TeamInfo> teams) {
        data = teams;
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list, so a list given to setTeams is left unchanged.
     */
    public void clear() {
        data = new ArrayList<>();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView orgView;
        final TextView nameView;
        final TextView locationView;
        final MascotLogoView mascotView;
        final SvgImageView gmBadgeView;
        final ImageButton followButton;
        /**
         * Set on each bind, so a recycled holder reports the team it shows now, not the one it
         * showed before.
         */
        int teamId;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            orgView = (TextView) itemView.findViewById(R.id.tc_org);
            nameView = (TextView) itemView.findViewById(R.id.tc_name);
            locationView = (TextView) itemView.findViewById(R.id.tc_location);
            mascotView = (MascotLogoView) itemView.findViewById(R.id.mascot_view);
            gmBadgeView = (SvgImageView) itemView.findViewById(R.id.gm_badge_view);
            // The follow button only shows the selection; a tap on it counts as a tap on the row.
            followButton = (ImageButton) itemView.findViewById(R.id.follow_btn);
            followButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (teamClickListener != null) {
                teamClickListener.onClick(teamId);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_teamcell, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TeamInfo info = data.get(position);
        holder.teamId = info.id;

        Map<String, Object> params = new HashMap<>();
        // This one-key map is reused for every team lookup below.
        params.put("teamId", info.id);

        String teamName = api.collectionMan.getValueAsString("team/minTeamName", params);
        String mascotName = api.collectionMan.getValueAsString("team/mascot1", params);
        String varsityLetter = api.collectionMan.getValueAsString("team/varsityLetter", params);
        String city = api.collectionMan.getValueAsString("team/city", params);
        String state = api.collectionMan.getValueAsString("team/state", params);
        String country = api.collectionMan.getValueAsString("team/country", params);
        int color1 = api.collectionMan.getValueAsColor("team/color1", params);
        int color2 = api.collectionMan.getValueAsColor("team/color2", params);

        // Only the first mascot picture is used.
        String mascotUrl = null;
        ArrayList pictureIds = (ArrayList) api.collectionMan.getValue("team/mascotTeamPictureIds", params);
        // Entry 0 is used only when it is an Integer. Any other case leaves mascotUrl null, and
        // the mascot is drawn without a picture.
        if (pictureIds != null && pictureIds.size() > 0 && pictureIds.get(0) instanceof Integer) {
            Map<String, Object> pictureParams = new HashMap<>();
            pictureParams.put("teamPictureId", pictureIds.get(0));
            mascotUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", pictureParams);
        }
        // An empty varsityLetter leaves a space as the letter.
        char letter = ' ';
        if (varsityLetter.length() > 0) {
            letter = varsityLetter.charAt(0);
        }
        holder.mascotView.setData(color1, color2, letter, mascotUrl);

        // The mascot name follows the team name in grey at 70% size.
        SpannableString title = new SpannableString(teamName + " " + mascotName);
        // Example: teamName "Eagles" and mascotName "Hawks" give "Eagles Hawks", length 12, so
        // both spans cover 6 to 12: the joining space and the mascot name.
        int start = teamName.length();
        int end = title.length();
        title.setSpan(new ForegroundColorSpan(Color.argb(255, 135, 135, 135)), start, end, 0);
        title.setSpan(new RelativeSizeSpan(0.7f), start, end, 0);
        holder.nameView.setText(title, TextView.BufferType.SPANNABLE);

        holder.orgView.setText(api.collectionMan.getValueAsString("team/organization/display", params));
        holder.locationView.setText(TeamCellAdapter.buildLocation(city, state, country));

        // info.id is autoboxed to Integer for this lookup.
        if (managed != null && managed.contains(info.id)) {
            // Masking keeps the low 24 bits and drops alpha, and %06X pads with zeros, so
            // 0xFF0000FF becomes "#0000FF".
            holder.gmBadgeView.setVar("%COLOR1%", String.format("#%06X", 0xFFFFFF & color1));
            holder.gmBadgeView.setVar("%COLOR2%", String.format("#%06X", 0xFFFFFF & color2));
            // The variables are set before loadSVG and redraw, so the badge is drawn in this
            // team's two colors.
            holder.gmBadgeView.loadSVG(R.raw.gm_badge);
            holder.gmBadgeView.redraw();
            holder.gmBadgeView.setVisibility(View.VISIBLE);
        } else {
            // Hidden on every bind without the badge, because a recycled holder may still show the
            // badge of a team it showed earlier.
            holder.gmBadgeView.setVisibility(View.GONE);
        }

        if (dontShowSelections) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            // Read on each bind, so a row bound after a follow change shows the current state.
            ArrayList<Integer> subscribed = api.getSubscribedTeams();
            boolean selected = subscribed != null && subscribed.contains(info.id);
            // The background is set in both cases, so a recycled row never keeps the previous
            // team's selected look.
            holder.followButton.setBackgroundResource(selected
                    ? R.drawable.rounded_follow_button_sel : R.drawable.rounded_follow_button_unsel);
            holder.followButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }
}
