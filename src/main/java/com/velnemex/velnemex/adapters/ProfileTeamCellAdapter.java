/*
 * Builds the rows of a team list on a profile screen: each row shows a team's organization, a name
 * with its mascot, a location line, a mascot logo, an optional GM badge and a follow toggle. A
 * caller supplies team ids through setTeamList and managed team ids through setManaged, then the
 * list calls getView, which reads each team's fields from the CollectionManager using a {"teamId":
 * id} parameter map. Tapping a row's team area first notifies the ProfileTeamsScreen, then opens a
 * TeamScreen for that id. Tapping the follow button flips its look at once, sends a subscribe or
 * unsubscribe request, and redraws the list a second after the reply arrives.
 */
package com.velnemex.velnemex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.GameCellBGView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.ProfileTeamsScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.SvgImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileTeamCellAdapter extends BaseAdapter implements View.OnClickListener, apiCallback {
    private Context context = null;
    private SSActivity mActivity = null;
    private LayoutInflater inflater = null;
    private SSAPI api = null;
    private CollectionManager collMan = null;
    /**
     * When true, the count gains one extra leading row (position 0, view type 0), and getView
     * reads team ids from position-1 instead of position.
     */
    private Boolean showTeamCreate = false;
    private ArrayList<HashMap<String,String>> data;
    /**
     * Raw list whose elements getView casts to Integer team ids; null is treated as zero teams by
     * getCount and isEmpty.
     */
    private ArrayList teamsList;
    /**
     * Ids of teams that get the GM badge; setManaged may replace it with null, which getView
     * checks before calling contains.
     */
    private ArrayList<Integer> managed = new ArrayList<Integer>();
    /**
     * Screen told through onSetTopIndex() before a row tap switches to the team screen.
     */
    private ProfileTeamsScreen onSetTopIndex;

    /**
     * If the application context or the activity is missing, the constructor returns before
     * assigning anything, so the activity, api, collection manager and inflater all stay null.
     */
    public ProfileTeamCellAdapter (SSActivity a) {
        Context c = VelneMexApplication.getAppContext();
        if (c == null) {
            return;
        }
        if (a == null) {
            return;
        }
        mActivity = a;
        context = c;
        // The application context is cast to VelneMexApplication to reach the shared SSAPI, from
        // which the CollectionManager used for every field lookup is taken.
        api = ((VelneMexApplication)context).getApi();
        collMan = api.getCollectionManager();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnSetTopIndex(ProfileTeamsScreen on_set_top_index) {
        onSetTopIndex = on_set_top_index;
    }

    /**
     * Counts teams plus the optional create row; for example, 3 team ids with showTeamCreate gives
     * 4 rows, and a null list without it gives 0.
     */
    @Override
    public int getCount () {
        int c = 0;
        if (teamsList == null) {
            c = 0;
        }
        else {
            c = teamsList.size();
        }

        if (showTeamCreate) {
            return (c + 1);
        }
        return c;
    }

    public void setManaged(ArrayList<Integer> managed) {
        this.managed = managed;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only the leading create row uses type 0, so recycled views of the two kinds are never mixed
     * by the list.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && showTeamCreate) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * Reports empty only when there are no team ids and no create row, because the create row
     * alone still makes the list non-empty.
     */
    @Override
    public boolean isEmpty() {
        if ((teamsList == null || teamsList.size() == 0) && !showTeamCreate) {
            return true;
        }
        return false;
    }

    /**
     * Returns the position itself, not the team id; callers needing the id must index teamsList
     * themselves, minding the create-row offset.
     */
    @Override
    public Object getItem (int position) {
        return position;
    }

    @Override
    public long getItemId (int position) {
        return position;
    }
    public void setTeamList (ArrayList list) {
        teamsList = list;
    }

    /**
     * Joins city, state and country into one display line. With no country the result is just the
     * city. For "US", "USA" or an empty country it gives "Austin, TX", or only the state when the
     * city is null or empty. Otherwise it gives "Paris, FR", or only the country when the city is
     * null or empty. With all inputs null it returns "".
     */
    private static String buildLocation (String city, String state, String country) {
        String location = "";

        if (country == null) {
            if (city != null) {
                location = city;
            }
        }
        else if (country.compareTo("US") == 0 || country.compareTo("USA") == 0 || country.compareTo("") == 0) {
            if (city != null) {
                location = city;
            }
            if (state != null) {
                if (city != null && city.length() > 0) {
                    location += ", " + state;
                }
                else {
                    location = state;
                }
            }
        }
        else {
            if (city != null) {
                location = city;
            }
            if (country != null && location.length() > 0) {
                location += ", " + country;
            }
            else if (location.length() == 0) {
                location = country;
            }
        }
        return location;
    }

    /**
     * Reuses convertView when the list offers one, so every field and listener below is set on
     * each call to overwrite what a previous team left in the recycled row.
     */
    public View getView (final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate (R.layout.profile_teamcell , null);
        }

        Map <String,Object> params = new HashMap<String,Object>();

        Integer teamId = null;
        // An index past the list end or a non-Integer element throws here and leaves teamId null,
        // so the whole block below is skipped and the view is returned unchanged.
        try {
            if (showTeamCreate) {
                teamId = (Integer)teamsList.get(position-1);
            }
            else {
                teamId = (Integer)teamsList.get(position);
            }
            params.put("teamId", teamId);
        }
        catch(Exception ignored) {
            ;
        }

        if (teamId != null) {
            // Effectively-final copy so the anonymous click listeners below can capture the id.
            final Integer finalTeamId = teamId;
            RelativeLayout team_area = (RelativeLayout)vi.findViewById(R.id.team_area);
            if (team_area != null) {
                team_area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSetTopIndex != null) {
                            onSetTopIndex.onSetTopIndex();
                        }
                        Bundle params = new Bundle();
                        params.putInt("teamId", finalTeamId);
                        ScreenManager.activateScreen(mActivity, new TeamScreen(), params);
                    }
                });
            }

             final ImageButton followButton = (ImageButton)vi.findViewById(R.id.follow_btn);
            if (followButton != null) {
                // check if we follow this team
                Boolean isFollowed = false;
                // Linear scan of the subscribed-teams list; only Integer entries are compared, by
                // equals, so other element types never count as a match.
                ArrayList subList = api.getSubscribedTeams();
                if (subList != null) {
                    for (Object t : subList) {
                        if (t != null) {
                            if (t instanceof Integer) {
                                if (((Integer)t).equals(finalTeamId)) {
                                    isFollowed = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Each branch installs the listener opposite to the current state, so a recycled
                // row always gets the action that matches this team's subscription. The drawable
                // is swapped before the request so the tap shows at once, and the loading screen
                // blocks further taps until the reply.
                if (isFollowed) {    // is followed
                    followButton.setBackgroundDrawable(
                            mActivity.getResources().getDrawable(R.drawable.rounded_follow_button_sel));
                    followButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map <String,Object> params = new HashMap<String,Object>();
                            params.put("teamId", finalTeamId);
                            mActivity.showLoadingScreen(true);
                            followButton.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.rounded_follow_button_unsel));
                            // The request is queued 250 ms after the tap.
                            followButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.getApp().getApi().addRequestWhenConnected("users.teams.unsubscribe", params, new apiCallback() {
                                        @Override
                                        public void methodCallback(SSMap message) {
                                        }

                                        @Override
                                        public void apiCallback(SSMap message) {
                                            // The reply is handled through runOnUiThread before
                                            // touching views, then waits one more second before
                                            // notifyDataSetChanged redraws every row from the
                                            // fresh subscription list and hides the loading
                                            // screen.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    followButton.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            notifyDataSetChanged();
                                                            mActivity.showLoadingScreen(false);
                                                        }
                                                    }, 1000L);
                                                }
                                            });
                                        }

                                        @Override
                                        public void collectionCallback(String collectionName, SSMap message) {
                                        }
                                    });
                                }
                            }, 250L);
                        }
                    });
                }
                else {
                    followButton.setBackgroundDrawable(
                            mActivity.getResources().getDrawable(R.drawable.rounded_follow_button_unsel));
                    // Mirror of the unfollow listener above, sending a subscribe request and
                    // showing the selected drawable instead.
                    followButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map <String,Object> params = new HashMap<String,Object>();
                            params.put("teamId", finalTeamId);
                            mActivity.showLoadingScreen(true);
                            followButton.setBackgroundDrawable(
                                    mActivity.getResources().getDrawable(R.drawable.rounded_follow_button_sel));
                            followButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.getApp().getApi().addRequestWhenConnected("users.teams.subscribe", params, new apiCallback() {
                                        @Override
                                        public void methodCallback(SSMap message) {
                                        }

                                        @Override
                                        public void apiCallback(SSMap message) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    followButton.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            notifyDataSetChanged();
                                                            mActivity.showLoadingScreen(false);
                                                        }
                                                    }, 1000L);
                                                }
                                            });
                                        }

                                        @Override
                                        public void collectionCallback(String collectionName, SSMap message) {
                                        }
                                    });
                                }
                            }, 250L);
                        }
                    });
                }
            }

            // Clears the texts and the mascot when the position maps past the end of teamsList;
            // for example, with no create row and 2 teams, position 2 meets 2 < 3.
            if ((showTeamCreate && teamsList.size() < position) || (!showTeamCreate && teamsList.size() < position + 1)) {
                TextView org = (TextView) vi.findViewById(R.id.tc_org);
                TextView name = (TextView) vi.findViewById(R.id.tc_name);
                TextView location = (TextView) vi.findViewById(R.id.tc_location);
                MascotLogoView mascot = (MascotLogoView) vi.findViewById(R.id.mascot_view);
                org.setText("");
                mascot.setData(-1, -1, '_', null);
                name.setText("");
                location.setText("");
                return vi;
            }

            // Every field lookup below uses the same params map holding only the team id, filled
            // in the try block above.
            String teamName = collMan.getValueAsString("team/minTeamName", params);
            String mascotName = collMan.getValueAsString("team/mascot1", params);
            String varsityLetter = collMan.getValueAsString("team/varsityLetter", params);
            String city = collMan.getValueAsString("team/city", params);
            String state = collMan.getValueAsString("team/state", params);
            String country = collMan.getValueAsString("team/country", params);
            int color1 = collMan.getValueAsColor("team/color1", params);
            int color2 = collMan.getValueAsColor("team/color2", params);
            String mascotUrl = null;

            // check if this is GM team - show gm badge
            SvgImageView gmBadgeView = (SvgImageView)vi.findViewById(R.id.gm_badge_view);
            if (gmBadgeView != null) {
                if (managed != null && managed.contains(teamId)) {
                    // Masking with 0xFFFFFF drops the alpha byte so the SVG gets a six-digit
                    // colour; for example, 0xFF336699 becomes "#336699".
                    gmBadgeView.setVar("%COLOR1%", String.format("#%06X", 0xFFFFFF & color1));
                    gmBadgeView.setVar("%COLOR2%", String.format("#%06X", 0xFFFFFF & color2));
                    gmBadgeView.loadSVG(R.raw.gm_badge);
                    gmBadgeView.redraw();
                    gmBadgeView.setVisibility(View.VISIBLE);
                }
                else {
                    gmBadgeView.setVisibility(View.GONE);
                }
            }

            String contact = buildLocation(city, state, country);

            String org = collMan.getValueAsString("team/organization/display", params);
            // Only the first picture id is used, looked up with its own parameter map keyed by
            // teamPictureId; a missing, empty or non-Integer list leaves mascotUrl null.
            ArrayList mascotTeamPictureIds = (ArrayList)collMan.getValue("team/mascotTeamPictureIds", params);
            if (mascotTeamPictureIds != null && mascotTeamPictureIds.size() > 0) {
                Object id = mascotTeamPictureIds.get(0);
                if (id instanceof Integer) {
                    Integer iid = (Integer)id;
                    if (iid != null) {
                        Map <String,Object> pathParams = new HashMap<String,Object>();
                        pathParams.put("teamPictureId", iid);
                        mascotUrl = collMan.getValueAsString("teamPicture/max90Url", pathParams);
                    }
                }
            }

            // The span starts at the space after the team name and runs to the end, so the mascot
            // part is drawn grey at 70% size. For example, "North" (5) and "Owls" (4) give "North
            // Owls", with the span covering indices 5 to 10.
            String title = teamName + " " + mascotName;
            final SpannableString span = new SpannableString(title);
            int l1 = teamName.length();
            int l2 = mascotName.length();
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.argb(255, 135, 135, 135));
            span.setSpan(fcs, l1, l1 + l2 + 1, 0);
            RelativeSizeSpan rss = new RelativeSizeSpan(0.7f);
            span.setSpan(rss, l1, l1 + l2 + 1, 0);

            TextView orgView = (TextView) vi.findViewById(R.id.tc_org);
            TextView teamNameView = (TextView) vi.findViewById(R.id.tc_name);
            TextView locationView = (TextView) vi.findViewById(R.id.tc_location);
            MascotLogoView mascotView = (MascotLogoView) vi.findViewById(R.id.mascot_view);
            orgView.setText(org);

            final GameCellBGView bgView = (GameCellBGView)vi.findViewById(R.id.bg);

            if (mascotView != null) {
                // Falls back to a space when the team has no varsity letter, because setData takes
                // a char.
                char vl = ' ';
                if (varsityLetter != null && varsityLetter.length() > 0) {
                    vl = varsityLetter.charAt(0);
                }
                mascotView.setData(color1, color2, vl, mascotUrl);
            }

            if (teamNameView != null) {
                teamNameView.setText(span, TextView.BufferType.SPANNABLE);
            }
            if (locationView != null && contact != null) {
                locationView.setText(contact);
            }
        }

        return vi;
    }

    // unfollow the team stored in the view's tag
    public void onClick (View v) {
        // The tag must hold an Integer team id; passing this adapter as the callback routes the
        // reply to apiCallback below.
        Integer teamId = (Integer)v.getTag();
        if (teamId != null && teamId instanceof Integer) {
            Map <String,Object> params = new HashMap<String,Object>();
            params.put("teamId", teamId);
            mActivity.getApp().getApi().addRequestWhenConnected("users.teams.unsubscribe", params, this);
        }
    }

    @Override
    public void methodCallback(SSMap message) {

    }

    @Override
    public void apiCallback(SSMap message) {
        // Only replies whose method is users.teams.unsubscribe trigger a follow-up request, which
        // searches the user's team subscriptions again; replies to the follow buttons in getView
        // go to their own callbacks, not here.
        String method = message.getString("method");
        if (method.compareTo("users.teams.unsubscribe") == 0) {
            mActivity.getApp().getApi().addRequestWhenConnected("users.teams.subscriptions.search", new HashMap<String,Object>(), this);
        }
    }

    @Override
    public void collectionCallback(String collection, SSMap message) {

    }
}
