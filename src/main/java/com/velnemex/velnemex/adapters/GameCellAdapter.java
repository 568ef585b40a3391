/*
 * Backs a ListView of game cells from a list of Integer game ids. For each row it inflates the
 * gamecell layout, wires the GameCell's child views, fonts and API handle, then asks the cell to
 * refresh itself. In edit mode each cell's delete button shows, and tapping it sends a
 * users.games.unsubscribe request for the game id stored in the button's tag. The constructor
 * takes the API, collection manager and inflater from the application context, so getView depends
 * on that context having been present at construction. setGameList swaps the list without
 * notifying the list view.
 */
package com.velnemex.velnemex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.Typefaces;
import com.velnemex.velnemex.widgets.GameCell;
import com.velnemex.velnemex.widgets.MascotLogoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameCellAdapter extends BaseAdapter implements apiCallback, View.OnClickListener {

    private final String TAG = "GameCellAdapter";
    private SSActivity mActivity;
    /**
     * Raw list whose elements are cast to Integer game ids wherever they are read.
     */
    private ArrayList gamesList;
    private SSAPI api = null;
    private CollectionManager collMan = null;
    private Typeface roboto = null;
    private Typeface robotoBold = null;
    private Boolean inEditMode = false;
    /**
     * Returns 0 for indices past the end; a negative index or a null list throws.
     */
    public int getGameIdAtIndex(int i)
    {
        if (i >= gamesList.size()) return 0;
        return (Integer)gamesList.get(i);
    }
    public void setEditMode(Boolean editMode)
    {
        inEditMode = editMode;
        // Invalidating the data set makes the list rebuild its rows, and getView then applies the
        // new delete-button visibility.
        this.notifyDataSetInvalidated();
    }

    @Override
    public void apiCallback(SSMap userParams)
    {

    }
    @Override
    public void methodCallback(SSMap userParams)
    {

    }

    @Override
    public void collectionCallback(String callName, SSMap parameters) {

    }

    public void onClick(View v) {
        // The tag is the game id that getView set on the delete button.
        Integer gameId = (Integer) v.getTag();
        if (gameId != null && gameId instanceof Integer)
        {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("gameId",gameId);
            ((VelneMexApplication) mActivity.getApp()).getApi().addRequestWhenConnected("users.games.unsubscribe", params, this);
        }
    }

    private LayoutInflater inflater = null;

    @Override
    public boolean isEmpty() {
        if (gamesList == null) return true;
        if (gamesList.size() == 0) return true;
        return false;
    }
    @Override
    public int getCount() {
        if (gamesList == null) {
            return 0;
        }
        return gamesList.size();
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both the item and its id; the game id itself comes from
        // getGameIdAtIndex.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public GameCellAdapter(SSActivity activity) {
        Context cx = VelneMexApplication.getAppContext();

        roboto = Typefaces.get(cx, "fonts/Roboto-Regular.ttf");
        robotoBold = Typefaces.get(cx, "fonts/Roboto-Bold.ttf");

        // On a null context or activity the constructor returns early, leaving the API, collection
        // manager and inflater null.
        if(cx==null) {
            Log.i(TAG, "null context in GameCellAdapter");
            return;
        }
        if (activity == null) {
            Log.i(TAG, "null activity in GameCellAdapter");
            return;
        }
        mActivity = activity;
        api = ((VelneMexApplication)cx).getApi();
        collMan = api.getCollectionManager();
        inflater = (LayoutInflater) cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
 
    public void setGameList(ArrayList gList) {
        this.gamesList = gList;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled GameCell when one is given; otherwise it inflates a fresh cell
        // without a parent.
        GameCell vi = (GameCell) convertView;
        if (vi == null)
            vi = (GameCell) inflater.inflate(R.layout.gamecell, null);
        vi.mAPI = api;
        vi.deleteButton = (Button) vi.findViewById(R.id.deleteButton);
        if (inEditMode)
            vi.deleteButton.setVisibility(View.VISIBLE);
        else
            vi.deleteButton.setVisibility(View.GONE);
        // The game id and child views are wired only for positions inside the list; refreshView
        // still runs for any other position, using whatever the cell held before.
        if (position < gamesList.size() ) {
            vi.currentGameId = (Integer) gamesList.get(position);

            vi.deleteButton.setOnClickListener(this);
            // Stores the game id on the button so the shared onClick knows which game to
            // unsubscribe.
            vi.deleteButton.setTag(vi.currentGameId);
            vi.homeName = (TextView) vi.findViewById(R.id.homeName);
            vi.awayName = (TextView) vi.findViewById(R.id.awayName);

            vi.hScore = (TextView) vi.findViewById(R.id.homeScore);
            vi.aScore = (TextView) vi.findViewById(R.id.awayScore);
            vi.aScore.setTypeface(robotoBold);
            vi.hScore.setTypeface(robotoBold);

            vi.hLocation = (TextView) vi.findViewById(R.id.homeLocation);
            vi.aLocation = (TextView) vi.findViewById(R.id.awayLocation);

            vi.periodT = (TextView) vi.findViewById(R.id.period);

            vi.awayLetter = (MascotLogoView) vi.findViewById(R.id.awayLetter);
            vi.homeLetter = (MascotLogoView) vi.findViewById(R.id.homeLetter);

            vi.sportDesc = (TextView) vi.findViewById(R.id.sportDesc);

            vi.sportIcon = (ImageView) vi.findViewById(R.id.sportIcon);

            vi.photoCountText = (TextView) vi.findViewById(R.id.photo_count);
            vi.photoIcon = (ImageView) vi.findViewById(R.id.photo_icon);
            vi.postCountText = (TextView) vi.findViewById(R.id.post_count);
            vi.postIcon = (ImageView) vi.findViewById(R.id.post_icon);

            // The sport icon is tinted only when an activity was supplied.
            if(mActivity != null) {
                vi.sportIcon.setColorFilter(mActivity.getResources().getColor(R.color.game_list_sport_icon));
            }

        }
        vi.refreshView();
        return vi;
    }

 
}
