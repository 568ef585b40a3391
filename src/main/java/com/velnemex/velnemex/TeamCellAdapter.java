/*
 * Feeds a list of team rows, each filled with team data looked up by team id in the collection
 * manager; when showTeamCreate is set, a "create/join team" row comes first and every later index
 * shifts by one to reach teamsList. Tapping a row opens TeamScreen, or calls the
 * OnTeamSelectedListener if one is set. In edit mode, each row's delete button sends an
 * unsubscribe request, and its reply starts a new subscriptions search with this adapter as the
 * callback. Teams whose ids are in the managed list show a badge tinted with the team colors.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.velnemex.adapters.OnTeamSelectedListener;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.SvgImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TeamCellAdapter extends BaseAdapter implements View.OnClickListener, apiCallback  {

    /**
     * Holds Integer team ids, not team data; the details are fetched for each row when it is
     * drawn.
     */
    private ArrayList teamsList;
    private LayoutInflater inflater = null;
    SSAPI api = null;
    CollectionManager collMan = null;
    Boolean inEditMode = false;
    Boolean showTeamCreate = false;
    /**
     * Team ids whose rows show the badge.
     */
    ArrayList<Integer> managed = new ArrayList<>();
    OnTeamSelectedListener onTeamSelectedListener;


    SSActivity mActivity;

    /**
     * If the app context or the activity is null, the constructor returns early and api, collMan
     * and inflater stay null.
     */
    public TeamCellAdapter(SSActivity a) {

        Context appContext = VelneMexApplication.getAppContext();
        if(appContext == null) {
            return;
        }

        if(a == null)
            return;

        mActivity = a;

        api = ((VelneMexApplication)appContext).getApi();
        collMan = api.getCollectionManager();

        inflater = (LayoutInflater) appContext.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
    }
    public void setShowTeamCreate(Boolean val){
        showTeamCreate = val;
    }

    public void setOnTeamSelectedListener(OnTeamSelectedListener val){
        onTeamSelectedListener = val;
    }

    public int getCount(){
        int count = 0;
        if(teamsList == null){
            count = 0;
        } else {
            count = teamsList.size();
        }

        // For example, 3 teams plus the create row give 4 rows.
        return showTeamCreate ? count + 1 : count;
    }

    public void setManaged(ArrayList<Integer> val){
        managed = val;
    }

    public void setEditMode(Boolean val){
        inEditMode = val;
        // Rows are rebuilt so the delete buttons appear or disappear.
        notifyDataSetInvalidated();
    }

    @Override
    public int getViewTypeCount() {
        return 2; //cellType 0: create/join team
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row, and only while the create row is shown, uses type 0.
        if(position == 0 && showTeamCreate ){
            return 0;
        }
        else
            return 1;
    }

    @Override
    public boolean isEmpty() {
        // The create row on its own keeps the list from counting as empty.
        return (teamsList == null || teamsList.size() == 0) && !showTeamCreate;
    }

    public Object getItem(int pos){
        return pos;
    }

    public long getItemId(int pos){
        return pos;
    }

    public ArrayList getTeamList(){
        return teamsList;
    }

    public void setTeamList(ArrayList list){
        // Nothing is notified here, so callers have to refresh the list themselves.
        teamsList = list;
    }

    /**
     * Maps a list index to a team id: -1 for the create row, 0 when there is no list or the index
     * is past the checked range, otherwise the id at that index, shifted down by one when the
     * create row is shown. For example, with the create row and ids [11, 22], index 2 gives 22.
     */
    public int getTeamIdAtIndex(int idx){
        if(showTeamCreate && idx == 0)
            return -1;
        if(teamsList == null)
            return 0;
        if( (idx > teamsList.size() && !showTeamCreate) ||
                (showTeamCreate && idx > teamsList.size() + 1) )
            return 0;
        if(showTeamCreate){
            return (int) (Integer) teamsList.get(idx - 1);
        }
        else
            return (int)(Integer)teamsList.get(idx);
    }

    /**
     * For "US", "USA" or an empty country, joins city and state with ", ": ("Austin","TX","US")
     * gives "Austin, TX" and ("","TX","US") gives "TX". For any other country it gives the city
     * and then the country, so ("Lyon",null,"FR") gives "Lyon, FR". With a null country it returns
     * the city, or "" when that is null too.
     */
    public static String buildLocation(String cityStr, String stateStr, String countryStr){
        String returnString;
        if(countryStr == null) {
            if(cityStr != null)
                returnString = cityStr;
            else
                returnString = "";
        }
        else {
            if (countryStr.compareTo("US") == 0 || countryStr.compareTo("USA") == 0 || countryStr.compareTo("") == 0) {
                String city = "";
                String state = "";
                if (cityStr != null && cityStr.length() > 0) {
                    city += cityStr;
                }
                if (stateStr != null) {
                    if (city.length() > 0) {
                        city += ", ";
                    }
                    city += stateStr;
                }
                returnString = city;
            } else {
                String country = "";
                if (cityStr != null && cityStr.length() > 0)
                    country += cityStr;
                if (country.length() > 0)
                    country += ", ";
                country += countryStr;
                returnString = country;
            }
        }
        return returnString;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parg) {

        Integer teamId = null;
        View vi = null;

        // The create row needs no data, so the inflated or recycled view is returned as is.
        if(showTeamCreate && position == 0){

            if (convertView == null)
                vi = inflater.inflate(R.layout.newteamcell, null);
            else
                vi = convertView;

            return vi;
        }

        if (convertView == null)
            vi = inflater.inflate(R.layout.teamcell, null);
        else
            vi = convertView;

        // paramMap carries the teamId into every collection lookup below.
        HashMap paramMap = new HashMap();

        // A failed lookup (index out of range or an item that is not an Integer) is caught and
        // leaves teamId null, so the view is returned without filling it in.
        try {
            if(showTeamCreate){
                teamId = (Integer)teamsList.get(position - 1);
            }
            else
            {
                teamId = (Integer)teamsList.get(position);
            }
            paramMap.put("teamId", teamId);
        } catch (Exception e){
            teamId = null;
        }
        if(teamId != null) {


            Button deleteButton = (Button) vi.findViewById(R.id.deleteButton);
            if(deleteButton != null){
                if(inEditMode){
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                deleteButton.setOnClickListener(this);
                // The tag carries the team id to onClick, which every row's delete button shares.
                deleteButton.setTag(teamId);
            }

            // A final copy so the click listeners can capture it.
            final int finalTeamId = teamId;
            //Configure inner layout to launch TeamScreen when clicked

            RelativeLayout relativeLayout = (RelativeLayout) vi.findViewById(R.id.inner_layout);
            if (relativeLayout != null && mActivity != null) {

                // make the android background item resource selector stick around.
                TypedValue selectableItemBackgroundResource = new TypedValue();
                // The theme attribute is resolved to a drawable resource so the row gives the
                // standard feedback when pressed.
                mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBackgroundResource, true);
                int bgRes = selectableItemBackgroundResource.resourceId;
                relativeLayout.setBackgroundResource(bgRes);

                // The listener is captured when the row is bound, so a listener set later only
                // applies to rows bound after that.
                final OnTeamSelectedListener finTeamSelectedListener = onTeamSelectedListener;
                if(finTeamSelectedListener == null) {
                    //Set a new onClick listener for the 'team cell'
                    relativeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putInt("teamId", finalTeamId);
                            TeamScreen teamScreen = new TeamScreen();
                            ScreenManager.activateScreen(mActivity, teamScreen, args);
                        }
                    });
                } else {
                    relativeLayout.setOnClickListener(new View.OnClickListener(){
                       @Override
                       public void onClick(View v){
                            finTeamSelectedListener.onTeamSelected(finalTeamId);
                       }
                    });
                }
            }

            // Clears the text and the logo when the position lies past the end of teamsList.
            if ( (showTeamCreate && teamsList.size() < position) || (!showTeamCreate && teamsList.size() < position + 1) ) {

                TextView orgView = (TextView)vi.findViewById(R.id.tc_org);
                TextView nameView = (TextView)vi.findViewById(R.id.tc_name);
                TextView locationView = (TextView)vi.findViewById(R.id.tc_location);
                MascotLogoView logoView = (MascotLogoView)vi.findViewById(R.id.mascot_view);

                orgView.setText("");
                logoView.setData(-1,-1,'_',null);
                nameView.setText("");
                locationView.setText("");
                return vi;
            } else {


                // Each field is read by path from the collection manager, keyed by teamId.
                String team = collMan.getValueAsString("team/minTeamName", paramMap);
                String mascot1 = collMan.getValueAsString("team/mascot1", paramMap);
                String letter = collMan.getValueAsString("team/varsityLetter", paramMap);
                String city = collMan.getValueAsString("team/city", paramMap);
                String state = collMan.getValueAsString("team/state", paramMap);
                String country = collMan.getValueAsString("team/country", paramMap);
                // team colors, also used to tint the GM badge
                int color1 = collMan.getValueAsColor("team/color1", paramMap);
                int color2 = collMan.getValueAsColor("team/color2", paramMap);

                SvgImageView badgeView = (SvgImageView)vi.findViewById(R.id.gm_badge_view);
                if(badgeView != null) {
                    if (managed != null && managed.contains(teamId)) {
                        // Masks off the alpha and formats six hex digits, so 0xFF1A2B3C becomes
                        // "#1A2B3C"; the two strings fill the SVG's color placeholders before it
                        // is loaded.
                        String str1 = String.format("#%06X", 0xFFFFFF & color1);
                        String str2 = String.format("#%06X", 0xFFFFFF & color2);
                        badgeView.setVar("%COLOR1%", str1);
                        badgeView.setVar("%COLOR2%", str2);
                        badgeView.loadSVG(R.raw.gm_badge);

                        badgeView.redraw();
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }
                }

                String locationStr = buildLocation(city, state, country);

                String orgStr = collMan.getValueAsString("team/organization/display",paramMap);

                ArrayList pictureIds = (ArrayList)collMan.getValue("team/mascotTeamPictureIds", paramMap);
                String logoUrl = null;

                // Only the first picture id is used, and only if it is an Integer; its max90Url
                // value becomes the logo URL.
                if( pictureIds != null && pictureIds.size() > 0 && (pictureIds.get(0) instanceof Integer)) {
                    Integer pictureId = (Integer)pictureIds.get(0);
                    if(pictureId != null) {
                        Map pictureParams = new HashMap();
                        pictureParams.put("teamPictureId", pictureId);
                        logoUrl = collMan.getValueAsString("teamPicture/max90Url", pictureParams);
                    }
                }

                // The title is the team name, a space, then the mascot; both strings are used for
                // their lengths below, so both must be non-null.
                String titleString = (String) team + " " + (String) mascot1;
                SpannableString span = new SpannableString(titleString);

                int teamLen = team.length();
                int mascotLen = mascot1.length();
                // The span covers the space and the mascot: with "Central" (7 characters) and
                // "Eagles" (6), characters 7 up to 14 are shown grey and at 70% size.
                span.setSpan(new ForegroundColorSpan(Color.argb(255,0x87,0x87,0x87)), teamLen, teamLen + mascotLen + 1, 0);
                span.setSpan(new RelativeSizeSpan(0.7f), teamLen, teamLen + mascotLen + 1, 0);

                TextView orgView = (TextView)vi.findViewById(R.id.tc_org);
                TextView nameView = (TextView)vi.findViewById(R.id.tc_name);
                TextView locationView = (TextView)vi.findViewById(R.id.tc_location);
                MascotLogoView mascotView = (MascotLogoView)vi.findViewById(R.id.mascot_view);

                orgView.setText(orgStr);
                GameCellBGView bgv = (GameCellBGView) vi.findViewById(R.id.bg);

                if(mascotView != null) {
                    // A blank character is used when there is no varsity letter.
                    char c = ' ';
                    if (letter != null && letter.length() > 0)
                        c = letter.charAt(0);

                    mascotView.setData(color1,color2,c,logoUrl);
                }

                if(nameView != null) {
                    nameView.setText(span, TextView.BufferType.SPANNABLE);
                }

                if(locationView != null){
                    if(locationStr != null)
                        locationView.setText(locationStr);
                }
            }

        }

        return vi;
    }

    @Override
    public void onClick(View view) {
        //onDelete click

        Integer teamId = (Integer)view.getTag();
        // The team id comes from the button's tag, and the request waits until the connection is
        // up, with this adapter receiving the reply.
        if(teamId != null && teamId instanceof Integer){
            Map paramMap = new HashMap();
            paramMap.put("teamId",teamId);

            SSAPI api;
            api = mActivity.getApp().getApi();

            api.addRequestWhenConnected("users.teams.unsubscribe", paramMap, this);
        }
    }

    @Override
    public void collectionCallback(String collection, SSMap response){

    }

    @Override
    public void methodCallback(SSMap response){

    }

    @Override
    public void apiCallback(SSMap response){
    String method = response.getString("method");
        // Only unsubscribe replies are acted on.
        if(method.compareTo("users.teams.unsubscribe") == 0){

            // After unsubscribing, a search with empty parameters asks for the subscriptions
            // again; its reply comes back here and matches no branch.
            HashMap paramMap = new HashMap();
            //requery to refresh the team list
            mActivity.getApp().getApi().addRequestWhenConnected("users.teams.subscriptions.search", paramMap, this);

        }
    }

}
