/*
 * Backs a list of possible duplicate teams. Each entry in the team list, a map holding a "teamId",
 * becomes a row whose name, mascot, colors, location and organization are read through the SSAPI
 * collection manager, and one confirm row always follows the team rows. User choices leave through
 * OnMatchTeamListener: a row's yes button reports that team's id, and the confirm row reports a
 * cancel or hands over the whole list for creating a new team. setDupTeamsList replaces the list;
 * when an activity is present it does so on the UI thread and refreshes the rows.
 */
package com.velnemex.velnemex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velnemex.velnemex.GameCellBGView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.TeamCellAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DupTeamsAdapter extends BaseAdapter implements View.OnClickListener, apiCallback {
    private final String TAG = "DupTeamsAdapter";

    private static ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255,135,135,135));
    private static RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);

    private final SSActivity activity;
    private final OnMatchTeamListener matchListener;
    private LayoutInflater inflater;
    private final SSAPI api;

    /**
     * Raw list of team entries, expected to be Maps keyed by "teamId". While null, only the
     * confirm row is shown.
     */
    private ArrayList teamsList;

    private Button cancelButton;

    public DupTeamsAdapter(SSActivity activity, SSAPI api, OnMatchTeamListener listener) {
        super();
        this.activity = activity;
        this.api = api;
        this.matchListener = listener;
        // The inflater is only obtained when an activity is given, and getView inflates through
        // it, so rows can only be built with a non-null activity.
        if (activity != null) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // Team rows plus one trailing confirm row: three teams give 4, and a null list gives 1.
        if (teamsList != null) {
            return teamsList.size() + 1;
        } else
            return 1;
    }

    @Override
    public int getItemViewType(int position){
        // Team rows first, then one trailing confirm row
        if (teamsList != null && position < teamsList.size())
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    /**
     * Always false because the confirm row is always present, so the list never falls back to its
     * empty view even with no teams.
     */
    public boolean isEmpty(){
        return false;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the list size, which is the confirm row, have no backing item and
        // return null.
        if (teamsList == null || position >= teamsList.size())
            return null;

        return teamsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * When an activity exists, the assignment and notifyDataSetChanged are posted together to the
     * UI thread, so the list is never swapped while a ListView reads it on that thread. Without an
     * activity the list is only assigned and no refresh is sent.
     */
    public void setDupTeamsList(final ArrayList data) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    teamsList = data;
                    notifyDataSetChanged();
                }
            });
        } else {
            teamsList = data;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView;
        // A recycled convertView always matches the position's view type because getViewTypeCount
        // reports 2, so the confirm row's buttons are wired only once, when it is inflated.
        if (view == null) {
            if (viewType == 0) {
                view = inflater.inflate(R.layout.dup_team_item, parent, false);
            } else {
                view = inflater.inflate(R.layout.dup_team_confirm, parent, false);
                Button button = (Button) view.findViewById(R.id.cancel_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (matchListener != null) {
                            matchListener.onCancel();
                        }
                    }
                });

                button = (Button) view.findViewById(R.id.create_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (matchListener != null) {
                            // The field is read at click time, so the listener gets whatever list
                            // is current then, which may be null.
                            matchListener.onNewSelected(teamsList);
                        }
                    }
                });
           }
        }

        // The confirm row reuses the game cell background with its header turned off.
        if (viewType == 1) {
            GameCellBGView bgView = (GameCellBGView) view.findViewById(R.id.bg);
            bgView.setDrawHeader(false);

            TextView textView = (TextView) view.findViewById(R.id.match_message);
            // A count above 2 means at least two team rows. The message is chosen on every
            // bind.
            if (getCount() > 2) {
                textView.setText("Didn't match any teams above?");
            } else {
                textView.setText("Didn't match the team above?");
            }
        } else if (viewType == 0){
            DupGameViewHolder holder = (DupGameViewHolder) view.getTag();
            if (holder == null) {
                holder = new DupGameViewHolder();
                holder.mascotView = (MascotLogoView) view.findViewById(R.id.mascot_view);
                holder.organizationTextView = (TextView) view.findViewById(R.id.organization);
                holder.nameTextView = (TextView) view.findViewById(R.id.name);
                holder.locationTextView = (TextView) view.findViewById(R.id.location);
                holder.yesButton = (Button) view.findViewById(R.id.yes_button);
            }

            // View type 0 guarantees position < teamsList.size(), so this get stays in range. An
            // entry that is not a Map skips all binding below.
            final Object teamObj = teamsList.get(position);
            if (teamObj != null && teamObj instanceof Map) {
                Object teamIdObj = ((Map)teamObj).get("teamId");
                // An entry without an Integer teamId is returned with its texts cleared and without
                // a yes handler.
                if (teamIdObj == null || !(teamIdObj instanceof Integer)) {
                    holder.yesButton.setOnClickListener(null);
                    holder.organizationTextView.setText("");
                    if (holder.nameTextView != null) {
                        holder.nameTextView.setText("");
                    }
                    if (holder.locationTextView != null) {
                        holder.locationTextView.setText("");
                    }
                    return view;
                }

                // A lookup key holding only this teamId, shared by every collection-manager query
                // for the row.
                Map map = new HashMap();
                map.put("teamId", teamIdObj);
                // A final copy captured by the yes listener; the Integer cast in the listener
                // holds because of the instanceof check above.
                final Object teamIdFinal = teamIdObj;
                holder.yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (matchListener != null) {
                            matchListener.onMatchSelected((Integer) teamIdFinal);
                        }
                    }
                });
                String teamName = api.collectionMan.getValueAsString("team/minTeamName", map);
                String mascot1 = api.collectionMan.getValueAsString("team/mascot1", map);
                String varsityLetter = api.collectionMan.getValueAsString("team/varsityLetter", map);
                String city = api.collectionMan.getValueAsString("team/city", map);
                String state = api.collectionMan.getValueAsString("team/state", map);
                String country = api.collectionMan.getValueAsString("team/country", map);
                int color1 = api.collectionMan.getValueAsColor("team/color1", map);
                int color2 = api.collectionMan.getValueAsColor("team/color2", map);
                // Joins city, state and country through TeamCellAdapter.buildLocation; a null
                // result is handled when the location is shown below.
                String location = TeamCellAdapter.buildLocation(city, state, country);
                String organization = api.collectionMan.getValueAsString("team/organization/display", map);
                // Defaults to a space when no varsity letter is stored or it is empty, otherwise
                // its first character is used, e.g. "Varsity" gives 'V'.
                char letter = ' ';
                if (varsityLetter != null && varsityLetter.length() > 0) {
                    letter = varsityLetter.charAt(0);
                }

                String uri = null;
                // Only the first mascot picture id is used. If the list is empty or its first id
                // is not an Integer, uri stays null and the mascot view is given a null uri.
                ArrayList ids = (ArrayList) api.collectionMan.getValue("team/mascotTeamPictureIds", map);
                if (ids != null && ids.size() > 0) {
                    Object pIdObj = ids.get(0);
                    if (pIdObj instanceof Integer) {
                        Integer pid = (Integer)pIdObj;
                        if (pid != null) {
                            Map uriMap = new HashMap();
                            uriMap.put("teamPictureId", pid);
                            uri = api.collectionMan.getValueAsString("teamPicture/max90Url", uriMap);
                        }
                    }
                }

                // Example: teamName "Lincoln" (7 chars) and mascot1 "Eagles" (6) give "Lincoln
                // Eagles" (14). start is 7 and end is 13, so both spans cover [7,14): the space
                // and the mascot are drawn grey at 70% size, while the team name keeps the normal
                // style.
                final String fullName = teamName + " " + mascot1;
                Spannable spanName = new SpannableString(fullName);
                int start = teamName.length();
                int end = start + mascot1.length();
                spanName.setSpan(new ForegroundColorSpan(Color.argb(255,135,135,135)), start,
                        end + 1, 0);
                spanName.setSpan(new RelativeSizeSpan(.7f), start,
                        end + 1, 0);

                holder.organizationTextView.setText(organization);

                if (holder.mascotView != null) {
                    holder.mascotView.setData(color1, color2, letter, uri);
                }

                if (holder.nameTextView != null) {
                    holder.nameTextView.setText(spanName, TextView.BufferType.SPANNABLE);
                }

                // A null location clears the text view's previous text.
                if (holder.locationTextView != null) {
                    holder.locationTextView.setText(location != null ? location : "");
                }

            }
        }
        return view;
    }

    /**
     * Groups the row's subviews so one lookup per view serves the binding code in getView.
     */
    static class DupGameViewHolder {
        TextView organizationTextView;
        TextView nameTextView;
        TextView locationTextView;
        MascotLogoView mascotView;
        Button yesButton;
    }

    /**
     * The apiCallback methods here and the click handler below have empty bodies, so anything
     * delivered to this adapter through them is ignored.
     */
    @Override
    public void methodCallback(SSMap data) {

    }

    @Override
    public void apiCallback(SSMap data) {

    }

    @Override
    public void collectionCallback(String method, SSMap data) {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * onCancel comes from the confirm row's cancel button, and onNewSelected receives the current
     * team list from its create button. onMatchSelected receives the teamId from a team row's yes
     * button.
     */
    public interface OnMatchTeamListener {
       void onCancel();
       void onNewSelected(ArrayList games);
       void onMatchSelected(Integer team);
    }
}
