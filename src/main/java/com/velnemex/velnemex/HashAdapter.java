/*
 * Feeds a list view with the hash tags of one game, read through the API's collection manager.
 * setContext must run first, because it supplies the activity, the API and the inflater that
 * setGameId and getView rely on. setGameId loads the game record into the game map. getCount and
 * getView then both re-read the "_tags" and "_gameTags" lists, using that map as lookup
 * parameters. With type 1 the rows are the game's "_tags"; otherwise they are the "_gameTags"
 * entries not also found in "_tags", and a game id of 0 gives no rows.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HashAdapter extends BaseAdapter {
    //
    // Context - the activity
    //

    SSActivity mActivity;


    //
    // in a list we display all the hash tags that are related to the current game
    // 0 means no games.
    //

    int currentGameId = 0;
    SSAPI mAPI = null;
    /**
     * Either the record found by setGameId or a map holding only gameId; it is passed as the
     * lookup parameters in getCount and getView.
     */
    Map game = null;

    int type = 0;   // 1 = game "_tags", otherwise "_gameTags" without the "_tags" entries

    private LayoutInflater inflater = null;


    public void setContext(SSActivity activity) {
        this.mActivity = activity;
        this.mAPI = activity.getApp().getApi();
        this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Looks up the game record. When it is found, both tag lists are made to exist, each
     * defaulting to a single "#VelneMex". If the lookup fails, game stays a map holding only
     * gameId and the list is not refreshed.
     */
    public void setGameId(int gameId) {
        currentGameId = gameId;
        // A fresh map keyed by gameId is the lookup key, so the previous game's record is dropped
        // even when this lookup fails.
        this.game = new HashMap();
        this.game.put("gameId", currentGameId);
        SSMap temp = (SSMap) mAPI.collectionMan.getValueCtx("game", game, mActivity);
        if (temp != null && temp.map != null) {
            this.game = temp.map;
            ArrayList gameHashTags = (ArrayList) this.game.get("_tags");
            ArrayList gameAssociatedHashTags = (ArrayList) this.game.get("_gameTags");
            if (gameHashTags == null) {
                ArrayList tags = new ArrayList();
                tags.add("#VelneMex");
                this.game.put("_tags", tags);
            }
            if (gameAssociatedHashTags == null) {
                ArrayList tags = new ArrayList();
                tags.add("#VelneMex");
                this.game.put("_gameTags", tags);
            }
            // The adapter is notified on the UI thread; with no activity set, no refresh is
            // requested.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds a new list with alist's items in their order, dropping any that itemsToRemove
     * contains by equals. alist must be non-null, and a null itemsToRemove keeps everything; for
     * example [#a, #b, #a] minus [#a] gives [#b].
     */
    public ArrayList listRemovingList(ArrayList alist, ArrayList itemsToRemove) {
        ArrayList ret = new ArrayList();
        for (Object obj : alist) {
            if (itemsToRemove != null && itemsToRemove.contains(obj)) {
                // if the list includes something to remove, do not add that item
            } else {
                ret.add(obj);
            }
        }
        return ret;
    }

    @Override
    public int getCount() {
        if (currentGameId == 0) {
            return 0;
        }

        // Both lists are fetched on every call rather than cached, so the count follows the
        // collection manager's current data.
        ArrayList tags = (ArrayList) mAPI.collectionMan.getValue("game/_tags", game);
        ArrayList gameAssociatedTags = (ArrayList) mAPI.collectionMan.getValue("game/_gameTags", game);

        if (type == 1) {
            if (tags == null) {
                return 0;
            } else {
                return tags.size();
            }
        } else {
            if (gameAssociatedTags == null) {
                return 0;
            } else {
                // The count uses the same filtered list that getView indexes, so positions line
                // up; for example _gameTags [#x, #y, #z] with _tags [#y] counts 2.
                ArrayList nonCurrentUserTags = listRemovingList(gameAssociatedTags, tags);
                return nonCurrentUserTags.size();
            }
        }


    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the tag text.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Retrieve the cell view
        if (view == null) {

            // The layout is chosen only when a new cell is inflated; a recycled cell keeps the
            // layout it was created with.
            if (type == 1) {
                view = inflater.inflate(R.layout.post_tag_cell_cell, null);
            } else {
                view = inflater.inflate(R.layout.hashtag, null);
            }
        }

        ImageView close = (ImageView) view.findViewById(R.id.HT_closeButton);
        TextView hashText = (TextView) view.findViewById(R.id.HT_text);

        // Fill the text
        if (hashText != null) {
            // Returns before the close icon is set, so that image is left as it was.
            if (currentGameId == 0) {
                hashText.setText("");
                return view;
            }

            // Images
            if (close != null) {

                // Tints the delete icon mid grey, and the tinted bitmap is built again for every
                // cell.
                UIManager ui = mActivity.mApp.getUIManager();

                Bitmap xuserSymbol = ui.maskImageInColor(R.drawable.delete_xbox,
                        Color.argb(255, 137, 137, 137));
                close.setImageBitmap(xuserSymbol);
            }

            ArrayList tags = (ArrayList) mAPI.collectionMan.getValue("game/_tags", game);
            ArrayList gameAssociatedTags = (ArrayList) mAPI.collectionMan.getValue(
                    "game/_gameTags",
                    game);



            if (type == 1) {
                // A position past the end of the list, for example when the list shrank after
                // getCount, shows blank text instead of failing.
                if (tags == null || tags.size() <= i) {
                    hashText.setText("");
                } else {
                    hashText.setText((String) tags.get(i));
                }
            } else {
                if (gameAssociatedTags == null) {
                    hashText.setText("");
                    return  view;
                }

                // Rebuilt here with the same rule as getCount, so row i matches the counted list.
                ArrayList nonCurrentUserTags = listRemovingList(gameAssociatedTags, tags);

                if (nonCurrentUserTags == null || nonCurrentUserTags.size() <= i) {
                    hashText.setText("");
                } else {
                    hashText.setText((String) nonCurrentUserTags.get(i));
                }
            }

        }

        return view;
    }
}
