/*
 * Collects the details of a new team (name, mascot, up to three colors, level of play,
 * organization, city, and country with state or province) into the shared map `teamSettings`,
 * checks them, and sends them as a "teams.add" request. The map comes from `mAPI.getTempGame`
 * using a tempTeamId taken from the arguments or the saved state. Picker rows open
 * `GenericChoiceScreen` with that id and a list of choices, and `refresh()` redraws every field
 * from the map when a picker finishes and on resume. Typed text is copied into the map on pause
 * and before each submit. `apiCallback` shows an error, opens a duplicate-teams panel whose
 * choices resubmit the team, or stores the new team id in a temp game and ends the subtask.
 */
package com.velnemex.velnemex.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.DupTeamsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the click listener for its own picker rows, color headers and palette cells. As a
 * `DupTeamsAdapter.OnMatchTeamListener`, it also receives the user's choice from the
 * duplicate-teams panel.
 */
public class CreateTeamScreen extends SSFragment implements View.OnClickListener, DupTeamsAdapter.OnMatchTeamListener {
    // Tag for logging
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds the state of the form. It is replaced by the temp-store map when a positive tempTeamId
     * is given. Keys read and written here include teamName, mascot1, city, province, country,
     * state, color1Id to color3Id, levelOfPlayId, organizationId, oldLevelOfPlayId, hints and
     * tempTeamId.
     */
    private Map teamSettings = new HashMap();
    private ViewGroup llColor1, llColor2, llColor3, llCountry, llState, llOrganization, llLevelOfPlay, llProvince;
    private EditText eTeam, eMascot, eProvince, eCity;
    private TextView tCountry, tState, tOrganization, tLevelOfPlay, matchMessage;
    private ViewGroup vgColor1, vgColor2, vgColor3, color1Scroll, color2Scroll, color3Scroll;
    private LinearLayout dupResolveLayout, contentLayout;
    private ListView dupList;
    private ImageButton dupCloseButton;

    @Override
    public void setArguments(Bundle vsData) {
        super.setArguments(vsData);

        if (vsData != null) {
            // load the temp team settings if a temp team id was passed in.
            Integer tempTeamId = vsData.getInt("tempTeamId");
            if (tempTeamId != null && tempTeamId.intValue() > 0) {
                teamSettings = mAPI.getTempGame(tempTeamId);
            }
        }
    }

    /**
     *
     * @param inflater - layout inflater for fragment.
     * @param container - layout container for fragment.
     * @param savedInstanceState - the saved data from another instance - the temp team id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get the settings and temp team id from the saved instance.
        if (savedInstanceState != null) {
            // Runs before the view is inflated, so after the fragment is recreated the form is
            // rebuilt from the temp store. Only the id is saved in the bundle, by
            // `onSaveInstanceState`.
            Integer tempTeamId = savedInstanceState.getInt("tempTeamId");
            if (tempTeamId != null && tempTeamId.intValue() > 0) {
                teamSettings = mAPI.getTempGame(tempTeamId);
            }
        }

        // create the view here.
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with `attachToRoot` set to false; the fragment machinery attaches the returned
        // view to the container.
        View contentView = inflater.inflate(R.layout.create_team_screen, container, false);

        if (contentView != null) {
            // All view lookups share one try block. If any lookup or cast throws, the fields after
            // that point stay null, and the stack trace is only printed.
            try {
                contentLayout = (LinearLayout) contentView.findViewById(R.id.content);
                dupResolveLayout = (LinearLayout) contentView.findViewById(R.id.dup_resolve);
                dupList = (ListView) contentView.findViewById(R.id.dup_list);
                matchMessage = (TextView) contentView.findViewById(R.id.match_message);
                dupCloseButton = (ImageButton) contentView.findViewById(R.id.dup_close);
                // The close button only hides the duplicate panel. Nothing is resubmitted, so the
                // form stays as it was.
                dupCloseButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        dismissDupResolve();
                    }
                });

                ViewGroup llTeamName = (ViewGroup)contentView.findViewById(R.id.NT_TEAMNAME);
                ViewGroup llMascot = (ViewGroup)contentView.findViewById(R.id.NT_MASCOT);
                llColor1 = (ViewGroup)contentView.findViewById(R.id.NT_COLOR1);
                llColor2 = (ViewGroup)contentView.findViewById(R.id.NT_COLOR2);
                llColor3 = (ViewGroup)contentView.findViewById(R.id.NT_COLOR3);
                llLevelOfPlay = (ViewGroup)contentView.findViewById(R.id.NT_LEVELOFPLAY);
                llOrganization = (ViewGroup)contentView.findViewById(R.id.NT_ORGANIZATION);
                ViewGroup llCity = (ViewGroup)contentView.findViewById(R.id.NT_CITY);
                llState = (ViewGroup)contentView.findViewById(R.id.NT_STATE);
                llCountry = (ViewGroup)contentView.findViewById(R.id.NT_COUNTRY);
                llProvince = (ViewGroup)contentView.findViewById(R.id.NT_PROVINCE);

                // set click callbacks for all the top level menus
                llState.setOnClickListener(this);
                llLevelOfPlay.setOnClickListener(this);
                llOrganization.setOnClickListener(this);
                llCountry.setOnClickListener(this);

                // Each color row has a header group that toggles its palette open and closed, and
                // a `TC_colorpanel` panel that holds the palette cells.
                vgColor1 = (ViewGroup)llColor1.findViewById(R.id.TC_topViewGroup);
                vgColor2 = (ViewGroup)llColor2.findViewById(R.id.TC_topViewGroup);
                vgColor3 = (ViewGroup)llColor3.findViewById(R.id.TC_topViewGroup);
                vgColor1.setOnClickListener(this);
                vgColor2.setOnClickListener(this);
                vgColor3.setOnClickListener(this);

                // Every picker row reuses the same layout, so each lookup is done inside its own
                // row to reach that row's `NGC_title` text view.
                tCountry = (TextView)llCountry.findViewById(R.id.NGC_title);
                tState = (TextView)llState.findViewById(R.id.NGC_title);
                tLevelOfPlay = (TextView)llLevelOfPlay.findViewById(R.id.NGC_title);
                tOrganization = (TextView)llOrganization.findViewById(R.id.NGC_title);
                color1Scroll = (ViewGroup)llColor1.findViewById(R.id.TC_colorpanel);
                color2Scroll = (ViewGroup)llColor2.findViewById(R.id.TC_colorpanel);
                color3Scroll = (ViewGroup)llColor3.findViewById(R.id.TC_colorpanel);

                // build the color submenus
                buildColorSubmenu(color1Scroll, 10000000);
                buildColorSubmenu(color2Scroll, 20000000);
                buildColorSubmenu(color3Scroll, 30000000);

                TextView tv = (TextView)llTeamName.findViewById(R.id.topTitle);
                tv.setText("Team Name");
                tv = (TextView)llMascot.findViewById(R.id.topTitle);
                tv.setText("Mascot");
                tv = (TextView)llColor1.findViewById(R.id.topTitle);
                tv.setText("Primary Color");
                tv = (TextView)llColor2.findViewById(R.id.topTitle);
                tv.setText("Secondary Color");
                tv = (TextView)llColor3.findViewById(R.id.topTitle);
                tv.setText("Tertiary Color");
                tv = (TextView)llLevelOfPlay.findViewById(R.id.topTitle);
                tv.setText("Level Of Play");
                tv = (TextView)llOrganization.findViewById(R.id.topTitle);
                tv.setText("Organization");
                tv = (TextView)llCity.findViewById(R.id.topTitle);
                tv.setText("City");
                tv = (TextView)llCountry.findViewById(R.id.topTitle);
                tv.setText("Country");
                tv = (TextView)llState.findViewById(R.id.topTitle);
                tv.setText("State");
                tv = (TextView)llProvince.findViewById(R.id.topTitle);
                tv.setText("Province");

                // Every text row reuses the id `NT_editText`, so each EditText is found inside its
                // own row.
                eTeam = (EditText) llTeamName.findViewById(R.id.NT_editText);
                eMascot = (EditText) llMascot.findViewById(R.id.NT_editText);
                eProvince = (EditText) llProvince.findViewById(R.id.NT_editText);
                eCity = (EditText) llCity.findViewById(R.id.NT_editText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contentView;
    }

    /**
     * Build all the color submenu options.
     * @param colorScroll - the target scroll for the submenu.
     * @param idOffset - the offset value for the new id.
     */
    private void buildColorSubmenu(ViewGroup colorScroll, Integer idOffset) {
        // Walks the rows under `colorPickerTop`, then each color cell in each row. Each cell's
        // layout tag must be a numeric string holding a color id.
        ViewGroup hs = (ViewGroup)colorScroll.findViewById(R.id.colorPickerTop);
        int numRows = hs.getChildCount();

        for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            ViewGroup ll = (ViewGroup) hs.getChildAt(rowIndex);

            if (ll != null) {
                // will be rows of horizontal color cells
                int numColors = ll.getChildCount();

                // loop through each of the color cells
                for (int colorIndex = 0; colorIndex < numColors; colorIndex++) {
                    View view = ll.getChildAt(colorIndex);

                    // if the view was found in the layout
                    if (view != null) {
                        try {
                            // get the tag for the colorCodeId
                            String sColorId = (String) view.getTag();

                            Integer intColorId;

                            try {
                                intColorId = Integer.parseInt(sColorId);
                            } catch (Exception e) {
                                continue;
                            }

                            // parse out the params for the color defn
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("colorId", intColorId);

                            // get the color data from the collection manager
                            Integer colorVal = mAPI.collectionMan.getValueAsColor("color", params);

                            // set the background to the retrieved color
                            view.setBackgroundColor(colorVal);
                            // Palette cells are not any of the named fields, so their clicks reach
                            // the final else branch of `onClick`.
                            view.setOnClickListener(this);
                            Integer intTag = idOffset + intColorId;
                            // Replaces the plain color id with the offset value, so the tag now
                            // identifies both the palette and the color.
                            view.setTag(intTag.toString());

                            Log.d(TAG, "buildColorSubmenu intTag: " + intTag.toString());
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the information when in pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Copies the typed text into the map before the screen goes away, so that `refresh()` in
        // `onResume` can put it back.
        updateSettings();
    }

    /**
     * Update the team settings from the text fields
     */
    private void updateSettings() {
        // Stores the text under the same keys that `refresh()` and `submitTeam` read. Empty text
        // is stored as well, so clearing a field overwrites its earlier value.
        String sName = eTeam.getText().toString();
        if (sName != null) {
            teamSettings.put("teamName", sName);
        }
        sName = eMascot.getText().toString();
        if (sName != null) {
            teamSettings.put("mascot1", sName);
        }
        String sCity = eCity.getText().toString();
        if (sCity != null) {
            teamSettings.put("city", sCity);
        }
        String sProvince = eProvince.getText().toString();
        if (sProvince != null) {
            teamSettings.put("province", sProvince);
        }
    }

    /**
     * Put the integer tempTeamId in the outState
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        // Only the temp team id goes into the bundle; every other field is expected to live in the
        // temp store. The map must hold its own id under "tempTeamId", or nothing is saved.
        if (teamSettings != null) {
            Integer tempTeamId = (Integer)teamSettings.get("tempTeamId");
            if (tempTeamId != null) {
                outState.putInt("tempTeamId", tempTeamId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the form from the map every time the fragment resumes, including after a choice
        // screen returns.
        refresh();
    }

    /**
     * Refresh
     */
    private void refresh() {
        // Reads every field from the map and pushes it into the views. Only non-null text values
        // overwrite the EditTexts.
        String sTeamName = (String)teamSettings.get("teamName");
        String sMascot1 = (String)teamSettings.get("mascot1");
        Integer colorId1 = (Integer)teamSettings.get("color1Id");
        Integer colorId2 = (Integer)teamSettings.get("color2Id");
        Integer colorId3 = (Integer)teamSettings.get("color3Id");
        Integer levelOfPlayId = (Integer)teamSettings.get("levelOfPlayId");
        Integer oldLevelOfPlayId = (Integer)teamSettings.get("oldLevelOfPlayId");
        // `onClick` sets `oldLevelOfPlayId` before opening the level picker. When the level has
        // changed, the organization is dropped because organizations are listed per level. For
        // example, old 3 and new 5 removes `organizationId`, while old 3 and new 3 keeps it. The
        // marker is then removed so that later refreshes do not compare again.
        if (oldLevelOfPlayId != null) {
            if (oldLevelOfPlayId.compareTo(levelOfPlayId) != 0) {
                teamSettings.remove("organizationId");
            }
            teamSettings.remove("oldLevelOfPlayId");
        }
        Integer organizationId = (Integer)teamSettings.get("organizationId");
        String sCity = (String)teamSettings.get("city");
        String sCountry = (String)teamSettings.get("country");
        String sState = (String)teamSettings.get("state");
        String sProvince = (String)teamSettings.get("province");

        if (sTeamName != null) {
            eTeam.setText(sTeamName);
        }
        if (sMascot1 != null) {
            eMascot.setText(sMascot1);
        }
        if (sCity != null) {
            eCity.setText(sCity);
        }
        if (sProvince != null) {
            eProvince.setText(sProvince);
        }

        Boolean isUSA = true;
        // A missing country, or one shorter than two characters, is shown as "US". Any other code
        // switches the form to the province row. For example, "CA" shows the province row and
        // hides the state row.
        if (sCountry == null || sCountry.length() < 2) {
            sCountry = "US";
        }
        if (sCountry.compareTo("US") != 0) {
            isUSA = false;
        }
        // Shows the country's title from `SSAPI.countries`, or a blank when the code has no entry.
        String sCountryTitle = (String)SSAPI.countries.get(sCountry);
        if (sCountryTitle == null) sCountryTitle = "";
        tCountry.setText(sCountryTitle);

        if (isUSA) {
            llProvince.setVisibility(View.GONE);
            llState.setVisibility(View.VISIBLE);
        } else {
            llProvince.setVisibility(View.VISIBLE);
            llState.setVisibility(View.GONE);
        }

        // set the state title
        if (sState == null || sState.length() < 2) {
            // A state code shorter than two characters is shown as a blank rather than looked up.
            tState.setText("");
        } else {
            String sStateOrProvinceTitle = (String)SSAPI.states.get(sState);
            if (sStateOrProvinceTitle == null) sStateOrProvinceTitle = "";
            tState.setText(sStateOrProvinceTitle);
        }

        // Only ids of 1 or more are looked up under "levelOfPlay/display"; null, 0 and negative
        // ids show a blank.
        if (levelOfPlayId != null && levelOfPlayId >= 1) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("levelOfPlayId", levelOfPlayId);
            String sTitle = mAPI.collectionMan.getValueAsString("levelOfPlay/display", params);

            // set the level of play
            tLevelOfPlay.setText(sTitle);
        } else {
            tLevelOfPlay.setText("");
        }

        // Organization titles follow the same rule, looked up under "organization/display".
        if (organizationId != null && organizationId >= 1) {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("organizationId", organizationId);
            String sTitle = mAPI.collectionMan.getValueAsString("organization/display", params);

            // set the organization
            tOrganization.setText(sTitle);
        } else {
            tOrganization.setText("");
        }

        // set the colors
        View color1Selected = vgColor1.findViewById(R.id.chosenColor);
        View color1SelectedFrame = vgColor1.findViewById(R.id.chosenColorFrame);
        // When a color is set, the frame is shown and the chosen swatch is painted with the
        // looked-up color. Otherwise the frame is made INVISIBLE, which keeps its space in the
        // layout.
        if (colorId1 != null && colorId1 > 0) {
            color1SelectedFrame.setVisibility(View.VISIBLE);
            // get the properties of the color
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("colorId", colorId1);
            int color1 = mAPI.collectionMan.getValueAsColor("color", params);
            color1Selected.setBackgroundColor(color1);
        } else {
            color1SelectedFrame.setVisibility(View.INVISIBLE);
        }

        View color2Selected = vgColor2.findViewById(R.id.chosenColor);
        View color2SelectedFrame = vgColor2.findViewById(R.id.chosenColorFrame);
        if (colorId2 != null && colorId2 > 0) {
            color2SelectedFrame.setVisibility(View.VISIBLE);
            // get the properties of the color
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("colorId", colorId2);
            int color2 = mAPI.collectionMan.getValueAsColor("color", params);
            color2Selected.setBackgroundColor(color2);
        } else {
            color2SelectedFrame.setVisibility(View.INVISIBLE);
        }

        View color3Selected = vgColor3.findViewById(R.id.chosenColor);
        View color3SelectedFrame = vgColor3.findViewById(R.id.chosenColorFrame);
        if (colorId3 != null && colorId3 > 0) {
            color3SelectedFrame.setVisibility(View.VISIBLE);
            // get the properties of the color
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("colorId", colorId3);
            int color3 = mAPI.collectionMan.getValueAsColor("color", params);
            color3Selected.setBackgroundColor(color3);
        } else {
            color3SelectedFrame.setVisibility(View.INVISIBLE);
        }

        // Color rows are revealed one at a time. The secondary row appears only once a primary
        // color is set, and the tertiary row only once a secondary color is set. For example,
        // color1Id 4 and color2Id 0 show row 2 and hide row 3.
        if (colorId1 != null && colorId1 != 0) {
            if (colorId2 != null && colorId2 != 0) {
                llColor2.setVisibility(View.VISIBLE);
                llColor3.setVisibility(View.VISIBLE);
            } else {
                llColor3.setVisibility(View.GONE);
                llColor2.setVisibility(View.VISIBLE);
            }
        } else {
            llColor3.setVisibility(View.GONE);
            llColor2.setVisibility(View.GONE);
        }

        // organization is hidden when no level of play is set or it is 1000.
        if (levelOfPlayId != null && levelOfPlayId != 1000 && levelOfPlayId != 0) {
            llOrganization.setVisibility(View.VISIBLE);
        } else {
            llOrganization.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupActionBar() {

        SSActivity ssActivity = this.getSSActivity();

        if (ssActivity != null) {
            // reset the options menu
            ssActivity.resetOptionsMenu();

            // set the details on the action menu item so the user can create a team from this screen.
            ssActivity.setActionVisible(true);
            ssActivity.setActionTitle("Create");
            ssActivity.setActionBarTitle("New Team");

            // Forces the options menu to be rebuilt so the new action title and visibility take
            // effect.
            ssActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void actionButtonClicked(View view) {

        // get the teams form the text fields
        updateSettings();

        // this will submit the team
        submitTeam(false, null, null);
    }

    /**
     * Submit the team using teamSettings.
     */
    private void submitTeam(boolean bUserPicked, Integer teamId, ArrayList dupTeamList) {
        // `bUserPicked` is true only when called from the duplicate panel. In that case `teamId`
        // is the existing team the user chose, and `dupTeamList` is the list the user chose to
        // override. A normal submit passes false and two nulls.
        if (teamSettings != null) {
            // get the teams form the settings
            String sName = (String)teamSettings.get("teamName");
            String sMascot = (String)teamSettings.get("mascot1");
            Integer colorId1 = (Integer)teamSettings.get("color1Id");
            Integer colorId2 = (Integer)teamSettings.get("color2Id");
            Integer colorId3 = (Integer)teamSettings.get("color3Id");
            Integer levelOfPlayId = (Integer)teamSettings.get("levelOfPlayId");
            Integer organizationId = (Integer)teamSettings.get("organizationId");
            String sCity = (String)teamSettings.get("city");
            String sCountry = (String)teamSettings.get("country");
            String sState = (String)teamSettings.get("state");
            String sProvince = (String)teamSettings.get("province");

            // The EditTexts take priority over the map for the text fields, so the checks below
            // use exactly what is on screen.
            Editable eName = eTeam.getText();
            if (eName != null) {
                sName = eName.toString();
            }

            eName = eMascot.getText();
            if (eName != null) {
                sMascot = eName.toString();
            }

            eName = eCity.getText();
            if (eName != null) {
                sCity = eName.toString();
            }

            eName = eProvince.getText();
            if (eName != null) {
                sProvince = eName.toString();
            }

            // Normalizes the colors in the map: an unset primary zeroes all three, an unset
            // secondary zeroes the second and third, and a missing tertiary becomes 0. For
            // example, 7, null, 9 is sent as 7, 0, 0. Only the map changes; the local variables
            // keep the values they were read with.
            if (colorId1 == null || colorId1 == 0) {
                teamSettings.put("color1Id", 0);
                teamSettings.put("color2Id", 0);
                teamSettings.put("color3Id", 0);
            } else if (colorId2 == null || colorId2 == 0) {
                teamSettings.put("color2Id", 0);
                teamSettings.put("color3Id", 0);
            } else if (colorId3 == null) {
                teamSettings.put("color3Id", 0);
            }

            // if the level of play is 1000, use the same id for the organization
            if (levelOfPlayId != null && levelOfPlayId == 1000)
                teamSettings.put("organizationId", 1000);

            // Defaults only the local country, which is used for the checks and the state/province
            // choice below.
            if (sCountry == null || sCountry.length() == 0) {
                sCountry = "US";
            }

            // US teams use the chosen state code; every other country uses the typed province. The
            // result is sent as "state". For example, country "CA" with province "Ontario" sends
            // state "Ontario".
            String sStateOrProvinceTitle = sState;
            if (sCountry.compareTo("US") != 0) {
                sStateOrProvinceTitle = sProvince;
            }
            if (sStateOrProvinceTitle == null) {
                sStateOrProvinceTitle = "";
            }

            // The chosen id stays in `teamSettings`, so later submits from this screen carry it as
            // well.
            if (bUserPicked && teamId != null) {
                teamSettings.put("userPickedTeamId", teamId);
            }

            // if this is set and dupTeamList is not null, then the user manually decided to continue with this team.
            if (bUserPicked && dupTeamList != null) {
                // copy the teamIds from the dupTeamList into dupePicked so the backend knows not to check for these.
                ArrayList dupePicked = new ArrayList();
                // Keeps only entries that are Maps and hold an Integer "teamId"; any other entry
                // is skipped.
                for (Iterator iterator2 = dupTeamList.iterator(); iterator2.hasNext(); ) {
                    Object objIter = iterator2.next();
                    if (objIter instanceof Map) {
                        Map dupTeamIter = (Map)objIter;
                        Object objIdIter = dupTeamIter.get("teamId");
                        if (objIdIter instanceof Integer) {
                            dupePicked.add((Integer)objIdIter);
                        }
                    }
                }
                teamSettings.put("duplicateTeamIdsToIgnore", dupePicked);
            }

            // validate the team name first and display an error message if it looks funky.
            String sDialogMsg = "";
            // The checks run in order and the first failure supplies the message, which is
            // appended to the dialog's fixed opening sentence.
            if (sName == null || sName.length() < 1) {
                sDialogMsg = "You need to specify a name for this team.";
            } else if (sMascot == null || sMascot.length() < 1) {
                sDialogMsg = "You need to specify a mascot for this team.";
            } else if (levelOfPlayId == null || levelOfPlayId < 1) {
                sDialogMsg = "You need to choose a level of play for this team.";
            } else if (sCity == null || sCity.length() < 1) {
                sDialogMsg = "You need to specify the city for this team.";
            } else if (sStateOrProvinceTitle == null || sStateOrProvinceTitle.length() < 1) {
                sDialogMsg = "You need to specify the state or province for this team.";
            } else if (sCountry == null || sCountry.length() < 1) {
                sDialogMsg = "You need to specify the country for this team.";
            } else if (levelOfPlayId != null && levelOfPlayId != 1000 && organizationId == null) {
                sDialogMsg = "You need to choose an organization for this team.";
            }

            // if the message length is 0, then check the teams.
            if (sDialogMsg.length() == 0) {
                // copy the team settings and remove the array from the team settings
                Map doThisMap = new HashMap(teamSettings);
                doThisMap.remove("hints");

                // show the loading screen
                getSSActivity().showLoadingScreen(true);

                // send off the request.
                String sWhichTeam = (String) doThisMap.get("whichTeam");
                Integer integerTempGameId = (Integer) doThisMap.get("addingToTempGameId");
                if (sWhichTeam != null && sWhichTeam.length() > 0) {
                    doThisMap.put("whichTeam", sWhichTeam);
                }

                if (integerTempGameId != null && integerTempGameId.intValue() > 0) {
                    doThisMap.put("addingToTempGameId", integerTempGameId);
                }

                doThisMap.put("state", sStateOrProvinceTitle);
                doThisMap.put("duplicateFuzzyMatching", "strong");

                // add the request to the API.
                mAPI.addRequestWhenConnected("teams.add", doThisMap, this);
            } else {
                // display the error
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Team creation failed");
                builder.setMessage("Your team couldn't be created. " + sDialogMsg);
                builder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * API callback
     */
    @Override
    public void apiCallback(SSMap apiResponse) {

        // If the fragment is no longer attached, the response is dropped.
        final SSActivity activity = getSSActivity();

        if (activity == null) {
            // the activity is null so return from here.
            return;
        }

        SSMap map;
        ArrayList paramErrors;
        String methodName = apiResponse.getString("method");
        final SSMap params = apiResponse.getMap("params");
        String whichTeam = null;

        // Only "teams.add" responses are handled; any other method falls through with no effect.
        if ("teams.add".equals(methodName)) {
            map = apiResponse.getMap("response");

            activity.showLoadingScreen(false);

            if (map != null) {
                // An error map that has a message shows that message and stops. An error map
                // without a message ends the callback silently.
                SSMap errorMap = map.getMap("error");
                if (errorMap != null) {
                    final String sMessage = errorMap.getString("message");
                    if (sMessage != null) {

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // display the error message
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Team creation failed");
                                builder.setMessage(sMessage);
                                builder.setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                        return; // done here
                    }
                } else {
                    // A result either reports possible duplicates, carries the new team ids, or
                    // lists parameter errors.
                    map = map.getMap("result");
                    if (map != null) {
                        String sStatus = map.getString("status");
                        if ("possibleDuplicatesFound".equals(sStatus)) {
                            // figure out what to send to match team screen
                            final Object teamObject = map.getObject("possibleDuplicates");
                            // Inside the Runnable, `this` would be the Runnable itself, so the
                            // fragment is captured here to serve as the adapter's listener.
                            final CreateTeamScreen confirmCancel = this;

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The instanceof test also rejects null, so the panel only
                                        // opens when there is a list to show.
                                        if (teamObject != null && teamObject instanceof ArrayList) {

                                            ArrayList dupTeams = (ArrayList) teamObject;

                                            DupTeamsAdapter dupTeamsAdapter = new DupTeamsAdapter(activity, mAPI, confirmCancel);
                                            dupTeamsAdapter.setDupTeamsList(dupTeams);

                                            // set the possible duplicate teams in the list view.
                                            dupList.setAdapter(dupTeamsAdapter);

                                            // The wording is plural only when more than one
                                            // duplicate is listed.
                                            if (dupTeams != null && dupTeams.size() > 1) {
                                                matchMessage.setText("Oh my! Similar teams were found in TeamTally!");
                                            } else {
                                                matchMessage.setText("Oh my! A similar team was found in TeamTally!");
                                            }

                                            // The panel replaces the form and hides the action
                                            // bar. `dismissDupResolve` reverses all three of these
                                            // changes.
                                            dupResolveLayout.setVisibility(View.VISIBLE);
                                            activity.getSupportActionBar().hide();
                                            contentLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                return; // done here
                            }
                        } else {
                            // Only the first id is used. The subtask ends whenever the list is
                            // non-empty, but the id is stored in the temp game only when it is
                            // positive.
                            ArrayList teamIds = (ArrayList) map.getObject("teamIds");
                            if (teamIds != null && teamIds.size() > 0) {
                                Integer teamId = (Integer) teamIds.get(0);
                                if (teamId != null && teamId > 0) {

                                    // get the game here and add the team.
                                    Integer tempGameId = null;
                                    if (params != null) {
                                        // get the game id.
                                        whichTeam = params.getString("whichTeam");
                                        tempGameId = params.getInteger("addingToTempGameId");
                                    }

                                    // When a temp game was named, the new team id is written into
                                    // that game under the key given by whichTeam.
                                    if (tempGameId != null && tempGameId > 0) {
                                        // they provided a temp game to put the team into
                                        Map game = mAPI.getTempGame(tempGameId);
                                        if (game != null && whichTeam != null) {
                                            game.put(whichTeam, teamId);
                                        }
                                    }
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ScreenManager.endSubTask(activity);
                                    }
                                });
                                return; // done here
                            } else {
                                // Parameter errors show a generic message from the string
                                // resources; the contents of the list are not displayed.
                                paramErrors = (ArrayList) map.getObject("paramErrors");
                                if (paramErrors != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // stop the loading screen
                                            activity.showLoadingScreen(false);

                                            // display the error message
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("Team creation failed");
                                            builder.setMessage(getResources().getString(R.string.create_team_error_msg));
                                            builder.setCancelable(false)
                                                    .setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Open GenericChoiceScreen if a clickable item is clicked.
     */
    @Override
    public void onClick(View view) {

        // Every click builds this bundle, but only the picker branches use it.
        Bundle bundle = new Bundle();
        bundle.putInt("tempTeamId", (Integer) teamSettings.get("tempTeamId"));

        // Tapping a color header hides the soft keyboard. Any failure is ignored, such as having
        // no focused view.
        if (view == vgColor2 || view == vgColor1 || view == vgColor3) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception whatev) {
                ; // do nothing on toggle fail
            }
        }

        final SSActivity ssActivity = getSSActivity();
        if (view == llCountry) {
            // The choices are a list of {id, title} maps in the order of
            // `SSAPI.countryCodesInOrder`. The list is stored in `teamSettings` under "hints",
            // keyed by the same name that is passed as fieldName.
            Map hintsMap = new HashMap();

            // save the country list.
            ArrayList values = new ArrayList();
            ArrayList<String> COI = (ArrayList<String>) SSAPI.countryCodesInOrder;
            for (String key : COI) {
                Map value = new HashMap();
                value.put("id", key);
                value.put("title", SSAPI.countries.get(key));
                values.add(value);
            }

            bundle.putString("fieldName", "country");
            bundle.putString("settingsArray", "country");
            hintsMap.put("country", values);

            if (teamSettings != null) {
                // save the game id
                bundle.putInt("tempGameId", (Integer) teamSettings.get("tempTeamId"));

                teamSettings.put("hints", hintsMap);
            }

            bundle.putString("title", "Country");
            // The completion listener is registered before the screen is activated, so that
            // finishing the choice calls `refresh()` here.
            ScreenManager.startSubTask(ssActivity, new ScreenManager.TaskCompleteListener() {
                public void onTaskComplete(Bundle savedData) {
                    // show the chosen value
                    refresh();
                }
            });

            // start the country choice screen
            ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
        } else if (view == llState) {
            Map hintsMap = new HashMap();

            // save the the list of states/province id's
            ArrayList values = new ArrayList();
            // The state list is built the same way as the country list, from
            // `SSAPI.stateCodesInOrder` and `SSAPI.states`.
            ArrayList<String> SCI = (ArrayList<String>) SSAPI.stateCodesInOrder;
            for (String key : SCI) {
                Map value = new HashMap();
                value.put("id", key);
                value.put("title", SSAPI.states.get(key));
                values.add(value);
            }

            bundle.putString("fieldName", "state");
            bundle.putString("settingsArray", "state");
            hintsMap.put("state", values);

            if (teamSettings != null) {
                // save the game id
                bundle.putInt("tempGameId", (Integer) teamSettings.get("tempTeamId"));

                teamSettings.put("hints", hintsMap);
            }

            bundle.putString("title", "State");
            ScreenManager.startSubTask(ssActivity, new ScreenManager.TaskCompleteListener() {
                public void onTaskComplete(Bundle savedData) {
                    // show the chosen value
                    refresh();
                }
            });

            // start the state choice screen
            ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
        } else if (view == llLevelOfPlay) {
            Map hintsMap = new HashMap();

            // list of levels of play
            ArrayList values = new ArrayList();
            ArrayList tempList;

            // get the level of play ids
            tempList = mAPI.getLevelOfPlayIds();
            // iterate over the list types and create a map for each choice
            Iterator iterator = tempList.iterator();
            while (iterator.hasNext()) {
                Object tempObj = iterator.next();

                if (tempObj instanceof String) {
                    tempObj = Integer.parseInt((String) tempObj);
                }

                if (tempObj instanceof Integer) {
                    Map value = new HashMap();
                    Integer id = (Integer) tempObj;
                    value.put("id", id);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("levelOfPlayId", id);

                    String sTitle = mAPI.collectionMan.getValueAsString("levelOfPlay/display", params);
                    value.put("title", sTitle);
                    values.add(value);
                }
            }

            // Remembers the current level so that `refresh()` can tell whether the pick changed it
            // and, if so, drop the organization.
            Integer levelOfPlay = (Integer) teamSettings.get("levelOfPlayId");
            teamSettings.put("oldLevelOfPlayId", levelOfPlay);

            bundle.putString("fieldName", "levelOfPlayId");
            bundle.putString("settingsArray", "levelOfPlayId");
            hintsMap.put("levelOfPlayId", values);

            if (teamSettings != null) {
                // save the game id
                bundle.putInt("tempGameId", (Integer) teamSettings.get("tempTeamId"));

                teamSettings.put("hints", hintsMap);
            }

            bundle.putString("title", "Level Of Play");
            ScreenManager.startSubTask(ssActivity, new ScreenManager.TaskCompleteListener() {
                public void onTaskComplete(Bundle savedData) {
                    // show the chosen value
                    refresh();
                }
            });

            // start the level of play choice screen
            ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
        } else if (view == llOrganization) {
            Map hintsMap = new HashMap();

            // list of organizations for the chosen level of play
            ArrayList values = new ArrayList();
            ArrayList tempList;
            // Organization choices are looked up for the current level under
            // "levelOfPlay/organizationIds". With no level, or no organizations for it, the list
            // stays empty.
            if (teamSettings != null) {
                Integer levelOfPlay = (Integer) teamSettings.get("levelOfPlayId");
                if (levelOfPlay != null) {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("levelOfPlayId", levelOfPlay);
                    tempList = (ArrayList)mAPI.collectionMan.getValue("levelOfPlay/organizationIds", params);
                    if (tempList != null && tempList.size() > 0) {
                        // iterate over the list types and create a map for each choice
                        Iterator iterator = tempList.iterator();
                        while (iterator.hasNext()) {
                            Object tempObj = iterator.next();

                            if (tempObj instanceof String) {
                                tempObj = Integer.parseInt((String) tempObj);
                            }

                            if (tempObj instanceof Integer) {
                                Map value = new HashMap();
                                Integer id = (Integer) tempObj;
                                value.put("id", id);

                                params = new HashMap<String, Object>();
                                params.put("organizationId", id);
                                String sTitle = mAPI.collectionMan.getValueAsString("organization/display", params);

                                value.put("title", sTitle);
                                values.add(value);
                            }
                        }
                    }
                }
            }

            // With no choices, the tap does nothing and no screen opens.
            if (values.size() > 0) {
                bundle.putString("fieldName", "organizationId");
                bundle.putString("settingsArray", "organizationId");
                hintsMap.put("organizationId", values);

                if (teamSettings != null) {
                    // save the game id
                    bundle.putInt("tempGameId", (Integer) teamSettings.get("tempTeamId"));

                    teamSettings.put("hints", hintsMap);
                }

                bundle.putString("title", "Organization");
                ScreenManager.startSubTask(ssActivity, new ScreenManager.TaskCompleteListener() {
                    public void onTaskComplete(Bundle savedData) {
                        // show the chosen value
                        refresh();
                    }
                });

                // start the organization choice screen
                ScreenManager.activateScreen(getSSActivity(), new GenericChoiceScreen(), bundle);
            }
        } else if (view == vgColor1) {
            // The color palettes act as an accordion: opening one palette closes the other two,
            // and tapping the header of an open palette closes it.
            if (color1Scroll.getVisibility() == View.VISIBLE) {
                color1Scroll.setVisibility(View.GONE);
            } else {
                color1Scroll.setVisibility(View.VISIBLE);
            }
            color2Scroll.setVisibility(View.GONE);
            color3Scroll.setVisibility(View.GONE);
        } else if (view == vgColor2) {
            color1Scroll.setVisibility(View.GONE);
            if (color2Scroll.getVisibility() == View.VISIBLE) {
                color2Scroll.setVisibility(View.GONE);
            } else {
                color2Scroll.setVisibility(View.VISIBLE);
            }
            color3Scroll.setVisibility(View.GONE);
        } else if (view == vgColor3) {
            color1Scroll.setVisibility(View.GONE);
            color2Scroll.setVisibility(View.GONE);

            if (color3Scroll.getVisibility() == View.VISIBLE) {
                color3Scroll.setVisibility(View.GONE);
            } else {
                color3Scroll.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other clicked view is treated as a palette cell whose tag carries the palette
            // offset.
            String colorId = (String)view.getTag();

            if (colorId != null) {
                Integer intColorId = 0, colorIndex = 0;
                try {
                    // An unparsable tag leaves 0, which fails the check below, so the click is
                    // ignored.
                    intColorId = Integer.parseInt(colorId);
                } catch (Exception e) { };

                colorIndex = 0;

                // Finds the palette from the offset range and subtracts the offset. For example,
                // "30000012" gives palette 3 and color 12: the third palette closes and color3Id
                // becomes 12.
                if (intColorId >= 10000000) {
                    Integer colorVal;
                    int index;
                    if (intColorId < 20000000) {
                        index = 1;
                        colorVal = intColorId - 10000000;

                        // first color panel
                        color1Scroll.setVisibility(View.GONE);
                    } else if (intColorId < 30000000) {
                        index = 2;
                        colorVal = intColorId - 20000000;

                        // second color panel
                        color2Scroll.setVisibility(View.GONE);
                    } else {
                        index = 3;
                        colorVal = intColorId - 30000000;

                        // third color panel
                        color3Scroll.setVisibility(View.GONE);
                    }

                    switch (index) {
                    case 1:
                        teamSettings.put("color1Id", colorVal);
                        break;
                    case 2:
                        teamSettings.put("color2Id", colorVal);
                        break;
                    case 3:
                        teamSettings.put("color3Id", colorVal);
                        break;
                    }

                    // Repaints the swatch and, through the row rules in `refresh()`, reveals the
                    // next color row.
                    refresh();
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // Called by OnMatchTeamListener

        // This closes the dupList screen
        dismissDupResolve();
    }

    private void dismissDupResolve() {
        // This closes the dupList screen by changing visibility.
        SSActivity activity = (SSActivity) getSSActivity();

        // Without an activity, the panel stays as it is.
        if (activity != null) {
            contentLayout.setVisibility(View.VISIBLE);
            activity.getSupportActionBar().show();

            dupResolveLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMatchSelected(Integer teamId) {
        // Resubmits with the chosen existing team's id under userPickedTeamId.
        dismissDupResolve();
        submitTeam(true, teamId, null);

    }

    @Override
    public void onNewSelected(ArrayList dupTeamList) {
        // Resubmits with the ids from the shown list under duplicateTeamIdsToIgnore, so the team
        // is sent again with those teams listed.
        dismissDupResolve();
        submitTeam(true, null, dupTeamList);
    }
}
