/*
 * Feeds the navigation drawer's list: a fixed template of menu entries, each a Map with a "type"
 * code plus an optional name, screen, icon, picture or id, is turned into the visible rows
 * according to login state, booster status, the screen now showing and the user's subscribed games
 * and teams. The constructor builds the template and registers with the API for subscription
 * search results. methodCallback then calls repopulateMenu, which rebuilds the rows and refreshes
 * the list on the UI thread. getView picks a layout and fills it per cell type, and onItemClick
 * turns the tapped row into a screen change, an invite activity or the booster sign-up.
 */
package com.velnemex.velnemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.readystatesoftware.viewbadger.BadgeView;
import com.velnemex.velnemex.invite.InviteActivity;
import com.velnemex.velnemex.notifications.SSNotificationManager;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.FindGamesTeamsScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the list's adapter, as its click listener and as an apiCallback receiver; of the three
 * callbacks only methodCallback does any work.
 */
public class PersistentNavAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, apiCallback {
    /**
     * Used for resources, screen switching, dialogs and UI-thread rebuilds; stays null when the
     * constructor returns early, which makes repopulateMenu do nothing.
     */
    SSActivity mActivity = null;
    SSAPI mAPI = null;
    CollectionManager collMan = null;
    private String TAG = getClass().getSimpleName();
    /**
     * Template of every possible entry in display order; rebuildArray copies, filters or expands
     * it on each rebuild, and edits the invite entry in place.
     */
    private ArrayList defaultNavItems = null;
    /**
     * Rows actually shown, one Map per row with at least a "type" key; rebuildArray replaces it as
     * a whole instead of editing it.
     */
    private ArrayList navItemsList;
    private LayoutInflater inflater = null;
    /**
     * Cell type codes are stored under "type" and returned as is by getItemViewType, so they must
     * stay within 0 to 10 to match getViewTypeCount.
     */
    private final static int CELL_NORMAL = 1;
    private final static int CELL_HEADER = 2;
    private final static int CELL_TEAMS_PLACEHOLDER = 3;
    private final static int CELL_GAMES_PLACEHOLDER = 4;
    private final static int CELL_PROFILE = 5;
    private final static int CELL_SUBD_TEAM = 6;
    private final static int CELL_SUBD_GAME = 7;
    private final static int CELL_INVITE = 8;
    private final static int CELL_NOTIFICATION = 9;
    private final static int CELL_SIGN_IN = 0;
    private final static int CELL_BOOSTER = 10;
    /**
     * Serves as the booster row's label and as the value getView and onItemClick compare the row's
     * name against.
     */
    private final static String BOOSTER_TEXT = "Become a VelneMex Booster!";
    /**
     * The receiver, handler and runnable are created together the first time the Notifications row
     * is drawn; a non-null notificationRunnable is what stops a second poll loop and receiver from
     * being set up.
     */
    private BroadcastReceiver incomingNotificationReceiver;
    private Handler notificationHandler;
    private Runnable notificationRunnable;

    /**
     * Builds the template in drawer order: sign-in, featured games, find, add game, invite,
     * booster, notifications and profile, then the MY GAMES and MY TEAMS headers each followed by
     * a placeholder, then MORE with the two manage entries. It ends by registering this adapter
     * with the API for the games and teams subscription search results.
     */
    public PersistentNavAdapter(SSActivity theActivity) {
        Context appContext = VelneMexApplication.getAppContext();
        HashMap<String, Object> navItemMap = null;

        // verify the context is good before trying to do more...
        if (appContext == null) {
            // Returning here leaves every field at its initial value, so no template is built and
            // nothing is registered.
            Log.i(TAG, "null context in PersistentNavAdapter");
            return;
        }

        if (theActivity == null) {
            Log.i(TAG, "null activity in PersistentNavAdapter");
            return;
        }
        mActivity = theActivity;
        if (mActivity == null) {
            return;
        }
        String packageName = mActivity.getPackageName();
        // Starts empty, so getCount returns 0 until the first rebuild fills it.
        this.navItemsList = new ArrayList();

        // Get an instance of the API class
        mAPI = ((VelneMexApplication) appContext).getApi();
        collMan = mAPI.getCollectionManager();

        // Taken from the application context and used for every row layout in getView.
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // the default items which are always there
        defaultNavItems = new ArrayList<Map>();

        // Each entry is a fresh map. "appScreen" is read only by onItemClick for normal, sign-in
        // and notification rows, and "icon" holds a drawable resource id.
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Sign In!");
        navItemMap.put("type", CELL_SIGN_IN);
        navItemMap.put("appScreen", AppScreen.SIGNIN);
        navItemMap.put("icon", R.drawable.strong_guy_mask_white);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Featured Games");
        navItemMap.put("type", CELL_NORMAL);
        navItemMap.put("appScreen", AppScreen.RECOMMENDED_GAMES);
        navItemMap.put("icon", R.drawable.velnemex_logo_mask);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Find Games, Teams & Users");
        navItemMap.put("appScreen", AppScreen.FIND_GAMES_TEAMS);
        navItemMap.put("type", CELL_NORMAL);
        navItemMap.put("icon", R.drawable.search_icon_mask_white);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Add a Game");
        navItemMap.put("appScreen", AppScreen.SPORT_CHOOSE);
        navItemMap.put("type", CELL_NORMAL);
        navItemMap.put("icon", R.drawable.scoreboard_mask_white);
        defaultNavItems.add(navItemMap);

        // Has no screen; rebuildArray later writes the name and invite keys that onItemClick
        // passes on to InviteActivity.
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Invite Fans");
        navItemMap.put("type", CELL_INVITE);
        navItemMap.put("icon", R.drawable.invite_jerseys_white);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", BOOSTER_TEXT);
        navItemMap.put("type", CELL_BOOSTER);
        navItemMap.put("icon", R.drawable.ic_megaphone);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Notifications");
        navItemMap.put("type", CELL_NOTIFICATION);
        navItemMap.put("appScreen", AppScreen.NOTIFICATIONS);
        navItemMap.put("icon", R.drawable.ic_bell);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Profile");
        navItemMap.put("type", CELL_PROFILE);
        // getIdentifier returns 0 when no drawable by that name exists, and getView ignores a pic
        // of 0.
        int resId = this.mActivity.getResources().getIdentifier("mercury", "drawable", packageName);
        navItemMap.put("pic", resId);
        defaultNavItems.add(navItemMap);

        // Header rows carry only a name. The placeholder rows after MY GAMES and MY TEAMS mark
        // where rebuildArray inserts the subscribed games and teams.
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "MY GAMES");
        navItemMap.put("type", CELL_HEADER);
        defaultNavItems.add(navItemMap);
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("type", CELL_GAMES_PLACEHOLDER);
        navItemMap.put("pic", this.mActivity.getResources().getIdentifier("mercury", "drawable", packageName));
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "MY TEAMS");
        navItemMap.put("type", CELL_HEADER);
        defaultNavItems.add(navItemMap);
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("type", CELL_TEAMS_PLACEHOLDER);
        navItemMap.put("pic", this.mActivity.getResources().getIdentifier("mercury", "drawable", packageName));
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "MORE");
        navItemMap.put("type", CELL_HEADER);
        defaultNavItems.add(navItemMap);
        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Manage My Games");
        navItemMap.put("type", CELL_NORMAL);
        navItemMap.put("appScreen", AppScreen.MANAGE_GAMES);
        navItemMap.put("icon", R.drawable.foam_finger_white);
        defaultNavItems.add(navItemMap);

        navItemMap = new HashMap<String, Object>();
        navItemMap.put("name", "Manage My Teams");
        navItemMap.put("type", CELL_NORMAL);
        navItemMap.put("appScreen", AppScreen.MANAGE_TEAMS);
        navItemMap.put("icon", R.drawable.star_icon_mask_white);
        defaultNavItems.add(navItemMap);

        // ask to be told about subscription results
        // first games
        mAPI.notifyMeOfMethodResult(this, "users.games.subscriptions.search", new HashMap<>());

        // now teams
        mAPI.notifyMeOfMethodResult(this, "users.teams.subscriptions.search", new HashMap<>());
    }

    @Override
    public void collectionCallback(String event, SSMap params) {
    }

    /**
     * Results for the two subscription searches registered in the constructor, and for login,
     * access token check and user fetch, all trigger a full menu rebuild; any other method name is
     * ignored.
     */
    @Override
    public void methodCallback(SSMap params) {
        String method = params.getString("method");
        switch (method) {
            case "users.games.subscriptions.search":
            case "users.teams.subscriptions.search":
            case "users.login":
            case "users.checkAccessToken":
            case "users.get":
                // let's re-populate our menu
                repopulateMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void apiCallback(SSMap params) {
    }

    @Override
    public int getCount() {
        return this.navItemsList.size();
    }

    /**
     * An out-of-range position returns the position itself, boxed as an Integer, rather than an
     * item map.
     */
    @Override
    public Object getItem(int position) {
        if ((this.navItemsList != null) && (this.navItemsList.size() > position)) {
            return this.navItemsList.get(position);
        } else {
            return position;
        }
    }

    /**
     * Ids are just positions, which is why hasStableIds is false: a rebuild can put a different
     * entry at the same index.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Must cover every type code, since getItemViewType returns the code unchanged and a ListView
     * expects view types below this count.
     */
    @Override
    public int getViewTypeCount() {
        // cell types run from CELL_SIGN_IN (0) to CELL_BOOSTER (10)
        return 11;
    }

    /**
     * Lets the list hand getView only recycled views that were inflated for the same type; getView
     * depends on this because it inflates a layout only when convertView is null.
     */
    @Override
    public int getItemViewType(int position) {
        Map item = (Map) navItemsList.get(position);
        int type = (Integer) item.get("type");
        return type;
    }

    /**
     * Reads the entry's fields, inflates a layout for its type when no view is recycled, and then
     * fills the text and image by type. Subscribed rows look up their labels and pictures through
     * mAPI.collectionMan using the stored id. The Notifications row also sets up the badge polling
     * on its first draw.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        if (this.navItemsList == null) {
            return null;
        }
        Map item = (Map) this.navItemsList.get(position);
        if (item == null) {
            return null;
        }
        Integer type = null;
        int icon = -1;
        String name = null;
        int pic = 0;
        Bitmap myBitmap = null;
        Integer id = 0;
        // Each key is read in its own try. A missing icon or pic unboxes null into an int and
        // throws, so the catch keeps the defaults of -1 and 0. A missing name or bitmap just gives
        // null.
        try {
            type = (Integer) item.get("type");
        } catch (Exception e) {
            // place holder will do...
        }
        try {
            icon = (Integer) item.get("icon");
        } catch (Exception e) {
            // place holder will do...
        }
        try {
            name = (String) item.get("name");
        } catch (Exception e) {
            // place holder will do...
        }
        try {
            pic = (Integer) item.get("pic");
        } catch (Exception e) {
            // place holder will do...
        }
        try {
            myBitmap = (Bitmap) item.get("bitmap");
        } catch (Exception e) {
            // place holder will do...
        }
        // A missing id assigns null here rather than keeping the 0 default; only subscribed team
        // and game rows carry an id.
        try {
            id = (Integer) item.get("id");
        } catch (Exception e) {
            // place holder will do...
        }

        // Check if an existing view is being reused, otherwise inflate the view
        View view = convertView;
        // Subscribed game rows share the icon cell layout with normal rows, while subscribed team
        // rows get their own layout holding a mascot logo view.
        if (view == null) {
            if (type.compareTo(CELL_HEADER) == 0) {
                view = inflater.inflate(R.layout.pnav_header_cell, null);
            } else if ((type.compareTo(CELL_GAMES_PLACEHOLDER) == 0) || (type.compareTo(CELL_TEAMS_PLACEHOLDER) == 0)) {
                view = inflater.inflate(R.layout.pnav_placeholder_cell, null);
            } else if ((type.compareTo(CELL_NORMAL) == 0) || (type.compareTo(CELL_SIGN_IN) == 0) || (type.compareTo(CELL_INVITE) == 0) || (type.compareTo(CELL_NOTIFICATION) == 0) || (type.compareTo(
                    CELL_BOOSTER
                ) == 0)) {
                view = inflater.inflate(R.layout.pnav_icon_cell, null);
            } else if (type.compareTo(CELL_PROFILE) == 0) {
                view = inflater.inflate(R.layout.pnav_icon_profile, null);
            } else if (type.compareTo(CELL_SUBD_GAME) == 0) {
                view = inflater.inflate(R.layout.pnav_icon_cell, null);
            } else if (type.compareTo(CELL_SUBD_TEAM) == 0) {
                view = inflater.inflate(R.layout.pnav_team_cell, null);
            }
        }

        // Lookup view for data population
        View pViewImg = view.findViewById(R.id.PNAV_pic);
        ImageView iv = null;
        // The view under PNAV_pic can be a CirclePhoto wrapper; when it is, the later branches set
        // the picture on its inner ImageView, fitted inside the circle.
        if (pViewImg instanceof CirclePhoto) {
            CirclePhoto c = (CirclePhoto) pViewImg;
            c.setBackgroundColor(0xFF000000 | 2434341);
            c.setColor(-1);
            iv = c.getImageView();
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            iv = (ImageView) pViewImg;
            // The row is matched by its label, not by its type. A new BadgeView is attached to the
            // icon each time this row is drawn, but only the first draw starts the poll and the
            // receiver, and their closures keep that first badge.
            if ("Notifications".equals(name)) {
                // notifications have badge view
                final BadgeView badge = new BadgeView(mActivity, iv);
                badge.setTextSize(8F);

                // put the badge in the top right corner
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);


                if (notificationRunnable == null) {

                    // Each run fetches notifications and sets the badge from the manager's total:
                    // a total of 3 shows "3", and a total of 0 clears and hides the badge.
                    notificationRunnable = new Runnable() {
                        @Override
                        public void run() {
                            int count;

                            if ((mActivity != null) && (mAPI != null)) {

                                // only poll while the app is in the foreground
                                if (mActivity.isAppInForeground()) {
                                    SSNotificationManager.getInstance().getNotifications(mActivity, mAPI);

                                    if (badge != null) {
                                        count = SSNotificationManager.getInstance().getTotalCount();
                                        if (count > 0) {
                                            // show and update badge
                                            badge.setText("" + count);
                                            badge.show();
                                        } else {
                                            // hide badge
                                            badge.setText("");
                                            badge.hide();
                                        }

                                    }
                                }

                                // The runnable posts itself again even while the app is in the
                                // background and only skips the fetch there, so the loop keeps
                                // running every 60 s while notificationHandler is set, until the
                                // activity is destroyed.
                                if (mActivity.isDestroyed()) {
                                    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(incomingNotificationReceiver);
                                } else if (notificationHandler != null) {
                                    // wait sixty seconds and try again
                                    notificationHandler.postDelayed(notificationRunnable, 60000);
                                }
                            }
                        }
                    };

                    // The handler is bound to the thread running getView. The first poll runs
                    // after 500 ms and later ones every 60000 ms.
                    notificationHandler = new Handler();
                    notificationHandler.postDelayed(notificationRunnable, 500);

                    // Updates the badge as soon as a "notification_manager_update" broadcast
                    // arrives between polls; a missing "count" extra reads as 0 and hides the
                    // badge.
                    incomingNotificationReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            int count = intent.getIntExtra("count", 0);

                            if (badge != null) {
                                if (count < 1) {
                                    // hide badge
                                    badge.setText("");
                                    badge.hide();
                                } else {
                                    // show and update badge
                                    badge.setText("" + count);
                                    badge.show();
                                }

                            }
                        }
                    };

                    // register to be told
                    LocalBroadcastManager.getInstance(mActivity).registerReceiver(
                        incomingNotificationReceiver, new IntentFilter("notification_manager_update")
                    );

                }
            }
        }
        // Header and placeholder rows set only their text and leave whatever image their layout
        // already holds.
        TextView tv = (TextView) view.findViewById(R.id.PNAV_name);
        if (type.compareTo(CELL_HEADER) == 0) {
            tv.setText(name);
        } else if (type.compareTo(CELL_SUBD_TEAM) == 0) {
            // id is the team id...
            HashMap<String, Object> map = new HashMap<>();
            // The team id is the lookup key for each team/ collection path below.
            map.put("teamId", id);
            MascotLogoView mav = (MascotLogoView) view.findViewById(R.id.PNAV_mascotLogoView);
            String varsity = mAPI.collectionMan.getValueAsString("team/varsityLetter", map);
            String mascot = mAPI.collectionMan.getValueAsString("team/minTeamName", map);
            int color1 = mAPI.collectionMan.getValueAsColor("team/color1", map);
            int color2 = mAPI.collectionMan.getValueAsColor("team/color2", map);
            String mAvatarPath = null;
            // Only the first id in the list is looked up, through teamPicture/max90Url. If the
            // entry is not an Integer, the cast throws and the catch leaves the avatar path null.
            ArrayList pics = (ArrayList) mAPI.collectionMan.getValue("team/mascotTeamPictureIds", map);
            if (pics != null) {
                if (pics.size() > 0) {
                    try {
                        Integer picId = (Integer) pics.get(0);
                        if (picId != null) {
                            HashMap<String, Object> picMap = new HashMap<>();
                            picMap.put("teamPictureId", picId);

                            mAvatarPath = mAPI.collectionMan.getValueAsString("teamPicture/max90Url", picMap);
                        }

                    } catch (Exception e) {

                    }
                }
            }
            if (mav != null) {
                // Only the first character of the varsity letter is passed, so "K" gives 'K'; a
                // null or empty value gives a space.
                mav.setData(color1, color2, ((varsity != null) && (varsity.length() > 0)) ? varsity.charAt(0) : ' ', mAvatarPath);
            }
            if (tv != null) {
                tv.setText(mascot);
            }
        } else if (type.compareTo(CELL_SUBD_GAME) == 0) {
            // id is the game id...
            HashMap<String, Object> map = new HashMap<>();
            // The game id is the lookup key for the sport and the two team names.
            map.put("gameId", id);
            String sport = mAPI.collectionMan.getValueAsString("game/sportName", map);
            String hTeam = mAPI.collectionMan.getValueAsString("game/homeTeam/minTeamName", map);
            String aTeam = mAPI.collectionMan.getValueAsString("game/awayTeam/minTeamName", map);
            if (iv != null) {
                // The sport's icon is masked in opaque gray (137, 137, 137) instead of using a
                // template icon.
                int sportIcon = UIManager.getSportIconId(sport);
                iv.setImageBitmap(mAPI.app.getUIManager().maskImageInColor(
                    sportIcon, Color.argb(
                        255, 137, 137, 137
                    )
                ));
            }
            if (tv != null) {
                // The label puts the away team first, for example away "Hawks" and home "Bears"
                // give "Hawks @ Bears".
                tv.setText(aTeam + " @ " + hTeam);
            }
        } else if (type.compareTo(CELL_GAMES_PLACEHOLDER) == 0) {
            // A placeholder only stays in the list when there are no subscriptions of that kind,
            // so it explains how the section gets filled.
            tv.setText("Any games you view\nwill show up here");
        } else if (type.compareTo(CELL_TEAMS_PLACEHOLDER) == 0) {
            tv.setText("Become a fan of a team\nto include them in your list!");
        } else if (type.compareTo(CELL_SIGN_IN) == 0) {
            // load sign in as it doesn't have an active session
            if (tv != null) {
                tv.setText("Sign In!");
            }

            // An icon takes precedence over a bitmap, and a bitmap over a pic; the template's
            // sign-in entry always has an icon.
            if (iv != null) {
                if (icon > -1) {
                    iv.setImageResource(icon);
                } else if (myBitmap != null) {
                    iv.setImageBitmap(myBitmap);
                } else if (pic != 0) {
                    iv.setImageResource(pic);
                }
            }
        } else if (type.compareTo(CELL_PROFILE) == 0) {
            HashMap<String, Object> map = new HashMap<>();
            // The thumbnail and display name are read for the static SSAPI.userId.
            map.put("userId", SSAPI.userId);
            String imageUrl = mAPI.collectionMan.getValueAsString("user/imageThumbnailUrl", map);
            String displayName = mAPI.collectionMan.getValueAsString("user/displayName", map);
            if (mActivity != null) {
                // Without a URL the default mask drawable is shown; otherwise Picasso loads the
                // URL into the image view.
                if (TextUtils.isEmpty(imageUrl)) {
                    iv.setImageResource(R.drawable.strong_guy_mask_white);
                } else {
                    Picasso.with(mActivity).load(imageUrl).into(iv);
                }

                // An unregistered user sees "My Profile" even when a display name exists.
                if ((displayName != null) && (displayName.length() > 0) && (mAPI.isRegisteredUser())) {
                    tv.setText(displayName);
                } else {
                    tv.setText("My Profile");
                }
            }
        } else if (type.compareTo(CELL_BOOSTER) == 0) {
            if (tv != null) {
                tv.setText(BOOSTER_TEXT);
            }
            // Only the icon path is handled here; the template's booster entry always carries an
            // icon.
            if (icon > -1) {
                iv.setImageResource(icon);

                // the booster icon is tinted white here rather than in the xml
                if ((TextUtils.isEmpty(name) == false) && (name.equals(BOOSTER_TEXT))) {
                    ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Color.WHITE));
                }
            }

        } else {
            // Normal, invite and notification rows use the same icon, bitmap, pic order as
            // sign-in, then show the entry's own name, so the invite row shows whatever label
            // rebuildArray last wrote.
            if (icon > -1) {
                iv.setImageResource(icon);
            } else if (myBitmap != null) {
                if (iv != null) {
                    iv.setImageBitmap(myBitmap);
                }
            } else if ((pic != 0) && (iv != null)) {
                iv.setImageResource(pic);
            }

            tv.setText(name);
        }

        // Return the completed view to render on screen
        return view;
    }

    // Handle button click here

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // The row is read at pos - 1, so list position 1 selects navItemsList index 0.
        Bundle args = new Bundle();
        AppScreen screenToLoad = null;
        Map items = (Map) this.navItemsList.get(pos - 1);
        int type = (Integer) items.get("type");

        // These types open the screen stored in the entry. Find instead gets a fresh instance with
        // reset set and returns before the shared activation at the end.
        if ((type == CELL_NORMAL) || (type == CELL_SIGN_IN) || (type == CELL_NOTIFICATION)) {
            screenToLoad = (AppScreen) items.get("appScreen");

            if (AppScreen.FIND_GAMES_TEAMS.equals(screenToLoad)) {
                FindGamesTeamsScreen findGamesRefresh = new FindGamesTeamsScreen();
                findGamesRefresh.setReset(true);
                ScreenManager.activateScreen(mActivity, findGamesRefresh);
                return;
            }

        } else if (type == CELL_PROFILE) {
            screenToLoad = AppScreen.NEW_PROFILE;
        } else if (type == CELL_SUBD_TEAM) {
            screenToLoad = AppScreen.TEAM;

            Integer teamId = (Integer) items.get("id");
            // An id of 0 is left out, so the screen opens without a teamId argument; the game
            // branch below handles gameId the same way.
            if (teamId != 0) {
                args.putInt("teamId", teamId);
            }
        } else if (type == CELL_SUBD_GAME) {
            screenToLoad = AppScreen.SCORE;

            Integer gameId = (Integer) items.get("id");
            if (gameId != 0) {
                args.putInt("gameId", gameId);
            }

        } else if (type == CELL_INVITE) {
            // Closes the drawer, then starts InviteActivity for a result with the invite keys from
            // rebuildArray. Home and away are added only when present, so a team invite carries
            // just home and a generic invite neither.
            if (mActivity != null) {
                mActivity.closeDrawer();


                Intent myIntent = new Intent(mActivity, InviteActivity.class);

                Object myData = items.get("inviteType");
                myIntent.putExtra("inviteType", myData.toString());

                myData = items.get("inviteHome");  // nullable
                if (myData != null) {
                    myIntent.putExtra("inviteHome", myData.toString());
                }

                myData = items.get("inviteAway");  // nullable
                if (myData != null) {
                    myIntent.putExtra("inviteAway", myData.toString());
                }

                HashMap<String, Object> map = new HashMap<>();
                map.put("userId", SSAPI.userId);
                String displayName = mAPI.collectionMan.getValueAsString("user/displayName", map);

                // An empty or "Unknown" display name is sent as "Someone".
                if ((TextUtils.isEmpty(displayName) == false) && ("Unknown".equals(displayName) == false)) {
                    myIntent.putExtra("inviteUsername", displayName);
                } else {
                    myIntent.putExtra("inviteUsername", "Someone");
                }


                mActivity.startActivityForResult(myIntent, InviteActivity.INVITE_LIST_REQUEST);

            }
        } else if (type == CELL_BOOSTER) {
            // An unregistered user gets a dialog with only an OK button. A registered user is
            // handed to MainActivity's booster sign-up, and nothing happens if the activity is of
            // another class.
            String name = (String) items.get("name");
            if ((TextUtils.isEmpty(name) == false) && (name.equals(BOOSTER_TEXT))) {
                if (mActivity != null) {
                    if (mActivity.getApp().getApi().isRegisteredUser() == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
                        builder.setTitle("Must be a registered user.")
                            .setMessage("Please sign in to the app before joining the VelneMex Booster Club!")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();

                    } else {
                        if (mActivity.getApp().getApi().isRegisteredUser() == false) {

                            AlertDialog.Builder builder =
                                new AlertDialog.Builder(this.mActivity);
                            builder.setTitle("Must be a registered user.")
                                .setMessage("Please sign in to the app before joining the VelneMex Booster Club!")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.create().show();
                        } else {
                            // let MainActivity deal with showing the booster screen
                            // 		(the booster screen extends SSFragment which requires the activity to show it...)

                            if (mActivity instanceof MainActivity) {
                                ((MainActivity) mActivity).showBoosterSignup();
                            }
                        }
                    }
                }
            }
        }

        // Invite and booster rows leave screenToLoad null, so only navigation rows get here; the
        // screen opens with the NEW_TOP flag and the IMMEDIATE animation setting.
        if (screenToLoad != null) {
            ScreenManager.activateScreen(
                mActivity, screenToLoad, args, ScreenManager.ActivateFlags.NEW_TOP,
                ScreenManager.Animate.IMMEDIATE
            );
        }
    }

    /**
     * Walks the template in order and builds a new list. Placeholders expand into subscribed
     * entries, sign-in, profile, notifications and booster are kept or dropped by state, and every
     * other entry, headers included, is copied through.
     */
    private void rebuildArray() {
        // let's populate the nav items array
        // start with the array we defined on creation as those are persistent
        // and then add the teams and games we are subscribed to
        int i;
        int count;
        Map navItemMap;
        ArrayList tempArray = new ArrayList<>();

        // iterate through old array add to new array...
        count = defaultNavItems.size();
        i = 0;
        while (i < count) {
            navItemMap = (Map) defaultNavItems.get(i);
            if (navItemMap == null) {
                i++;
                continue;
            }

            // Each subscribed team id becomes its own CELL_SUBD_TEAM row; for example, ids [12,
            // 40] give two rows with ids 12 and 40 under the MY TEAMS header. A null or empty list
            // keeps the placeholder row.
            if (navItemMap.get("type").equals(CELL_TEAMS_PLACEHOLDER)) {
                // here's where we add the subscribed teams...
                // check if we have any....
                if ((mAPI.subscribedTeams != null) && (mAPI.subscribedTeams.size() != 0)) {
                    int j = 0;
                    while (j < mAPI.subscribedTeams.size()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", mAPI.subscribedTeams.get(j));
                        map.put("type", CELL_SUBD_TEAM);

                        tempArray.add(map);
                        j++;
                    }
                } else {
                    // just put this placeholder back in...
                    tempArray.add(navItemMap);
                }
            } else if (navItemMap.get("type").equals(CELL_GAMES_PLACEHOLDER)) {
                // check if we have any....
                if ((mAPI.subscribedGames != null) && (mAPI.subscribedGames.size() != 0)) {
                    int j = 0;
                    while (j < mAPI.subscribedGames.size()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", mAPI.subscribedGames.get(j));
                        map.put("type", CELL_SUBD_GAME);

                        tempArray.add(map);
                        j++;
                    }
                } else {
                    // just put this placeholder back in...
                    tempArray.add(navItemMap);
                }
            }
            // this is Sign In -- add it only if you are not logged in...
            else if (navItemMap.get("type").equals(CELL_SIGN_IN)) {
                // Sign In and Profile are exclusive: exactly one of them appears, depending on
                // isRegisteredUser.
                if (mAPI.isRegisteredUser() == false) {
                    tempArray.add(navItemMap);
                }
            }
            // this is Profile -- add it only if you ARE logged in...
            else if (navItemMap.get("type").equals(CELL_PROFILE)) {
                if (mAPI.isRegisteredUser() == true) {
                    tempArray.add(navItemMap);
                }
            } else if (navItemMap.get("type").equals(CELL_BOOSTER)) {
                // The booster row is dropped once Booster.isBooster reports the user as a booster.
                if (Booster.isBooster(mActivity) == false) {
                    tempArray.add(navItemMap);
                }
            } else if (navItemMap.get("type").equals(CELL_NOTIFICATION)) {
                // this is Notifications -- add it only if you ARE logged in...
                if (mAPI.isRegisteredUser() == true) {
                    tempArray.add(navItemMap);
                } else {
                    // Besides hiding the row, the stored notification total is cleared for a user
                    // who is not registered.
                    SSNotificationManager.getInstance().clearTotalCount(mActivity);
                }
            }
            // the invite item's text and data follow the screen currently showing
            else if (navItemMap.get("type").equals(CELL_INVITE)) {
                if (mActivity != null) {
                    SSFragment screenShowing = ScreenManager.getCurrentScreen(mActivity);
                    if (screenShowing instanceof ScoreScreen) {
                        ScoreScreen g = (ScoreScreen) screenShowing;
                        // The shared default map is changed in place, so the name and invite keys
                        // carry over to later rebuilds until they are overwritten or removed.
                        navItemMap.put("name", "Invite Fans to " + g.getAwayName() + " @ " + g.getHomeName());
                        navItemMap.put("inviteType", "game");
                        navItemMap.put("inviteHome", g.getHomeName());
                        navItemMap.put("inviteAway", g.getAwayName());
                    } else if (screenShowing instanceof TeamScreen) {
                        TeamScreen t = (TeamScreen) screenShowing;
                        navItemMap.put("name", "Invite Fans to " + t.getTeamName());
                        navItemMap.put("inviteType", "team");
                        navItemMap.put("inviteHome", t.getTeamName());
                        navItemMap.remove("inviteAway");
                    } else {
                        // Any other screen resets the row to the generic label and removes the
                        // home and away keys.
                        navItemMap.put("name", "Invite Fans");
                        navItemMap.put("inviteType", "generic");
                        navItemMap.remove("inviteHome");
                        navItemMap.remove("inviteAway");
                    }
                }
                tempArray.add(navItemMap);
            } else {
                tempArray.add(navItemMap);
            }
            i++;
        }
        // make the member variable be what we just built
        navItemsList = tempArray;
    }

    /**
     * Rebuilding and notifying run together in one UI-thread task, so the list never sees
     * navItemsList replaced without the following notifyDataSetChanged. When mActivity is null
     * nothing is scheduled.
     */
    public void repopulateMenu() {

        if (mActivity != null) {
            // let's repopulate the menu on the UI thread...
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // rebuild the item list from the current state
                    rebuildArray();

                    // also need to notify the adapter...
                    notifyDataSetChanged();
                }
            });
        }
    }
}
