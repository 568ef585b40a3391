/*
 * Fragment that lists sixteen sports and, on a tap, sets up a temporary game for the chosen sport
 * before opening the game-creation screen. The list adapter and the click handler both switch on
 * the same position constants, so the row order and the per-sport settings must stay in step. A
 * click fetches the temp game with id -1 from mAPI and writes the sport's counts and name into
 * that map. It then passes the sport name and the map's "tempGameId" to a new CreateGameScreen.
 */
package com.velnemex.velnemex.screens;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.UIManager;

import java.util.Map;

public class SportChooseScreen extends SSFragment
        implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    ListView mListView;

    /**
     * Row positions: getCount's 16 and both switches rely on these running 0 to 15 without gaps.
     * Adding a sport means changing these constants, getCount, getView and onItemClick together.
     */
    final int SPORT_FOOTBALL = 0;
    final int SPORT_BASKETBALL = 1;
    final int SPORT_BASEBALL = 2;
    final int SPORT_SOFTBALL = 3;
    final int SPORT_HOCKEY = 4;
    final int SPORT_VOLLEYBALL = 5;
    final int SPORT_SOCCER = 6;
    final int SPORT_LACROSSE = 7;
    final int SPORT_RUGBY = 8;
    final int SPORT_WATERPOLO = 9;
    final int SPORT_FIELD_HOCKEY = 10;
    final int SPORT_ULTIMATE_FRISBEE = 11;
    final int SPORT_WRESTLING = 12;
    final int SPORT_NETBALL = 13;
    final int SPORT_HANDBALL = 14;
    final int SPORT_FLAG_FOOTBALL = 15;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View returnView = inflater.inflate(
                R.layout.sport_choose_screen, container, false);

        mListView = (ListView) returnView.findViewById(R.id.SCF_listView);

        mListView.setOnItemSelectedListener(this);
        mListView.setOnItemClickListener(this);

        mListView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                // Fixed row count that matches the sixteen SPORT_ constants.
                return 16;
            }

            @Override
            public Object getItem(int index) {
                // Items and ids are just the row index; a row's position alone identifies its
                // sport.
                return index;
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int index, View cell, ViewGroup arg2) {
                // Recycled rows skip inflation. Every position from 0 to 15 sets both the text and
                // the image, so a reused cell never keeps stale content.
                if (cell == null) {
                    LayoutInflater inflater = (LayoutInflater) mApp
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.sport_choose_cell, null);
                }

                TextView name = (TextView) cell.findViewById(R.id.SCF_name);
                ImageView pic = (ImageView) cell.findViewById(R.id.SCF_pic);
                UIManager mgr = mApp.getUIManager();

                // Every icon mask is passed this same opaque colour, RGB 34,34,34.
                int color = Color.argb(255, 34, 34, 34);

                // These display names differ from the lowercase sportName keys written in
                // onItemClick; for example, "Water Polo" here is "waterpolo" there.
                switch (index) {
                    case SPORT_FOOTBALL:
                        name.setText("Football");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.football_mask, color)
                        );
                        break;
                    case SPORT_BASKETBALL:
                        name.setText("Basketball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.basketball_mask, color)
                        );
                        break;
                    case SPORT_BASEBALL:
                        name.setText("Baseball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.baseball_mask, color)
                        );
                        break;
                    case SPORT_SOFTBALL:
                        name.setText("Softball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.softball_mask, color)
                        );
                        break;
                    case SPORT_HOCKEY:
                        name.setText("Hockey");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.hockey_mask, color)
                        );
                        break;
                    case SPORT_VOLLEYBALL:
                        name.setText("Volleyball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.volleyball_mask, color)
                        );
                        break;
                    case SPORT_SOCCER:
                        name.setText("Soccer");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.soccer_mask, color)
                        );
                        break;
                    case SPORT_LACROSSE:
                        name.setText("Lacrosse");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.lacrosse_mask, color)
                        );
                        break;
                    case SPORT_RUGBY:
                        name.setText("Rugby");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.rugby_mask, color)
                        );
                        break;
                    case SPORT_WATERPOLO:
                        name.setText("Water Polo");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.waterpolo_mask, color)
                        );
                        break;
                    case SPORT_FIELD_HOCKEY:
                        name.setText("Field Hockey");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.fieldhockey_mask, color)
                        );
                        break;
                    case SPORT_ULTIMATE_FRISBEE:
                        name.setText("Ultimate Frisbee");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.ultimatefrisbee_mask, color)
                        );
                        break;
                    case SPORT_WRESTLING:
                        name.setText("Wrestling");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.wrestling_mask, color)
                        );
                        break;
                    case SPORT_NETBALL:
                        name.setText("Netball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.netball_mask, color)
                        );
                        break;
                    case SPORT_HANDBALL:
                        name.setText("Handball");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.handball_mask, color)
                        );
                        break;
                    case SPORT_FLAG_FOOTBALL:
                        name.setText("Flag Football");
                        pic.setImageBitmap(
                                mgr.maskImageInColor(R.drawable.flagfootball_mask, color)
                        );
                        break;
                }

                return cell;
            }
        });

        return returnView;
    }


    public void setupActionBar() {
        SSActivity act = getSSActivity();
        if (act != null) {
            act.resetOptionsMenu();

            act.setActionBarTitle("Choose a sport");

            act.invalidateOptionsMenu();
        }
    }

    @Override
    public void apiCallback(SSMap result) {

    }

    /**
     * Saves nothing, since the screen holds no state beyond the fixed list.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Selection events are ignored; only taps act, through onItemClick.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The temp game is always looked up with id -1. The id sent onward is read back from the
        // returned map's "tempGameId" entry.
        Integer tempGameId = -1;

        Bundle args = new Bundle();

        Map tempGame = null;
        if (mAPI != null) {
            tempGame = mAPI.getTempGame(tempGameId);
        }
        // Without mAPI or a temp game, the tap does nothing and no screen opens.
        if (tempGame == null) {
            return;
        }

        // Each setting stays null unless the chosen sport sets it, and null settings are not
        // written, so any earlier value in the map remains.
        Integer gst = null;
        Integer inningsPerGame = null;
        Integer gamesPerMatch = null;
        String sportName = "";

        // Worked example: position 4 gives sportName "hockey" and gst 3. Positions 2 and 3 set
        // inningsPerGame 7 and no gst, position 5 sets gamesPerMatch 5, and positions 12 to 14 set
        // only the name.
        switch (position) {
            case SPORT_FOOTBALL:
                sportName = "football";
                gst = 4;
                break;
            case SPORT_BASKETBALL:
                sportName = "basketball";
                gst = 4;
                break;
            case SPORT_BASEBALL:
                sportName = "baseball";
                inningsPerGame = 7;
                break;
            case SPORT_SOFTBALL:
                sportName = "softball";
                inningsPerGame = 7;
                break;
            case SPORT_HOCKEY:
                sportName = "hockey";
                gst = 3;
                break;
            case SPORT_VOLLEYBALL:
                sportName = "volleyball";
                gamesPerMatch = 5;
                break;
            case SPORT_SOCCER:
                sportName = "soccer";
                gst = 2;
                break;
            case SPORT_LACROSSE:
                sportName = "lacrosse";
                gst = 4;
                break;
            case SPORT_RUGBY:
                sportName = "rugby";
                gst = 2;
                break;
            case SPORT_WATERPOLO:
                sportName = "waterpolo";
                gst = 4;
                break;
            case SPORT_FIELD_HOCKEY:
                sportName = "fieldhockey";
                gst = 4;
                break;
            case SPORT_ULTIMATE_FRISBEE:
                sportName = "ultimatefrisbee";
                gst = 2;
                break;
            case SPORT_WRESTLING:
                sportName = "wrestling";
                break;
            case SPORT_NETBALL:
                sportName = "netball";
                break;
            case SPORT_HANDBALL:
                sportName = "handball";
                break;
            case SPORT_FLAG_FOOTBALL:
                sportName = "flagfootball";
                gst = 2;
                break;
        }

        if (gst != null) {
            tempGame.put("gst", gst);
        }
        if (gamesPerMatch != null) {
            tempGame.put("gamesPerMatch", gamesPerMatch);
        }
        if (inningsPerGame != null) {
            tempGame.put("inningsPerGame", inningsPerGame);
        }

        // sportName is written to the map on every tap, unlike the optional counts above.
        tempGame.put("sportName", sportName);

        args.putString("sportName", sportName);
        // The map must hold an Integer under "tempGameId", because the value is unboxed for
        // putInt.
        args.putInt("tempGameId", (Integer)tempGame.get("tempGameId"));

        // The new CreateGameScreen gets only the sport name and the temp game id through args; the
        // counts travel in the temp game map itself.
        ScreenManager.activateScreen(getSSActivity(),
                new CreateGameScreen(), args);
    }
}
