package com.velnemex.velnemex.adapters;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.notifications.SSNotificationManager;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * RecyclerView adapter for the notification feed. Each row is one map from the server. The row's
 * icon fields pick one of five layouts, and read rows are dimmed to 60% opacity.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_BASIC = 0;
    private static final int TYPE_ICON_IMAGE = 1;
    private static final int TYPE_ICON_TEAM = 2;
    private static final int TYPE_ICON_USER = 3;
    private static final int TYPE_ICON_GAME = 4;

    /**
     * Raw entries from the last notifications response. Entries that are not maps bind nothing and
     * are reported as null when clicked.
     */
    private ArrayList notificationList = new ArrayList();

    // Ids of notifications that were unread when fetched; they keep being shown as unread.
    private ArrayList recentlyUnreadList  = new ArrayList();

    private RefreshedListener refreshedListener;
    private ClickedListener clickedListener;
    private final SSAPI api;
    private final SSActivity activity;

    public NotificationsAdapter(SSAPI api, SSActivity activity) {
        this.api = api;
        this.activity = activity;
    }

    public void setOnRefreshListener(RefreshedListener listener) {
        this.refreshedListener = listener;
    }

    public void setOnClickListener(ClickedListener listener) {
        this.clickedListener = listener;
    }

    @Override
    public int getItemViewType(int pos) {
        int ret = TYPE_BASIC;
        if(notificationList==null || notificationList.size()==0) return ret;
        Object obj = notificationList.get(pos);
        if(obj instanceof Map) {
            Map notification = (Map)obj;
            String str = (String)notification.get("iconImageUrl");
            if(!TextUtils.isEmpty(str)) {ret = TYPE_ICON_IMAGE; return ret;}
            Integer team = (Integer)notification.get("iconTeamId");
            if(team!=null) {ret = TYPE_ICON_TEAM; return ret;}
            Integer user = (Integer)notification.get("iconUserId");
            if(user!=null) {ret = TYPE_ICON_USER; return ret;}
            Integer game = (Integer)notification.get("iconGameId");
            if(game!=null) {ret = TYPE_ICON_GAME; return ret;}
        }
        return ret;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType) {
            case TYPE_ICON_IMAGE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_icon_img, parent, false);
                return new ViewHolderIconImg(view);
            }
            case TYPE_ICON_TEAM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_icon_team, parent, false);
                return new ViewHolderIconTeam(view);
            }
            case TYPE_ICON_USER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_icon_user, parent, false);
                return new ViewHolderIconUser(view);
            }
            case TYPE_ICON_GAME: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_icon_game, parent, false);
                return new ViewHolderIconGame(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
                return new ViewHolder(view);
            }
        }
    }

    /**
     * Writes the age of a server timestamp, relative to now, into ntView.
     */
    private void fillTime(String notificationTime, TextView ntView) {
        try {
            // Server times are UTC in "yyyy-MM-dd HH:mm:ss" form. Without the time zone they would
            // be read in the device's zone and shift by its offset.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = dateFormat.parse(notificationTime);
            long time = d.getTime();
            long now = System.currentTimeMillis();
            // Uses second resolution, so a notification 45 seconds old reads "45 seconds ago".
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS);
            if(relativeTime!=null) {
                String check = relativeTime.toString().toLowerCase();
                // Only these two lowercased English phrases for a zero-second span, on either side
                // of now, become "Just Now!".
                if("in 0 seconds".equals(check) || "0 seconds ago".equals(check)) {
                    relativeTime = "Just Now!";
                }
            }
            ntView.setText(relativeTime);
        } catch (Exception e) {
            ntView.setText("...");
        }
    }

    /**
     * Shows a thumbnail of the notification's game post. The background picture thumbnail is
     * preferred, with the video thumbnail as fallback. Every path sets visibility, which recycled
     * holders rely on.
     */
    private void fillGamePost(Map notification, ImageView gamePostPhoto) {
        Integer gamePostId = (Integer)notification.get("displayGamePostId");
        if(gamePostId!=null) {
            HashMap selectors = new HashMap();
            selectors.put("gamePostId", gamePostId);
            String photoUrl = api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl",selectors);
            if(TextUtils.isEmpty(photoUrl)) {
                photoUrl = api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl",selectors);
            }
            if(!TextUtils.isEmpty(photoUrl)) {
                Picasso.with(activity).load(photoUrl).into(gamePostPhoto);
                gamePostPhoto.setVisibility(View.VISIBLE);
            } else {
                gamePostPhoto.setVisibility(View.GONE);
            }
        } else {
            gamePostPhoto.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Also skips binding while the collection manager is unavailable, which leaves the holder
        // showing whatever it showed before.
        if(notificationList==null || position>=notificationList.size() || api.collectionMan==null) return;
        Object obj = notificationList.get(position);
        // The holder's own type decides the cast, so it always matches the class built in
        // onCreateViewHolder.
        int type = holder.getItemViewType();
        switch (type) {
            case TYPE_BASIC: {
                ViewHolder vh = (ViewHolder) holder;
                // Stored for click handling, which looks the item up again by this index.
                vh.position = position;
                if(obj instanceof Map) {
                    Map notification = (Map)obj;
                    SpannableStringBuilder str = SSNotificationManager.entityFormat(notification);
                    if (!TextUtils.isEmpty(str)) vh.notificationText.setText(str);
                    String notificationTime = (String)notification.get("notificationDateTime");
                    if(!TextUtils.isEmpty(notificationTime)) fillTime(notificationTime, vh.notificationTime);
                    Object fobj = notification.get("isRead");
                    Integer notificationId = (Integer)notification.get("userNotificationId");
                    // Ids that were unread when fetched override the server flag. Such an item
                    // stays at full opacity even after it has been marked read. A null id never
                    // matches, because refresh only records Integer ids.
                    if(recentlyUnreadList.contains(notificationId)) {
                        fobj = null;
                    }
                    // The flag is compared by its text, so a Boolean true and the string "true"
                    // both count as read, and a missing flag counts as unread. Both alpha branches
                    // are needed because a recycled holder keeps the previous row's opacity.
                    boolean isRead = (fobj!=null && "true".equals(fobj.toString()));
                    if(isRead) {
                        vh.topLevel.setAlpha(0.6f);
                    } else {
                        vh.topLevel.setAlpha(1.0f);
                    }
                }
                break;
            }
            case TYPE_ICON_IMAGE: {
                ViewHolderIconImg vh = (ViewHolderIconImg) holder;
                vh.position = position;
                if(obj instanceof Map) {
                    Map notification = (Map)obj;
                    SpannableStringBuilder str = SSNotificationManager.entityFormat(notification);
                    if (!TextUtils.isEmpty(str)) vh.notificationText.setText(str);
                    String iconImageUrl = (String)notification.get("iconImageUrl");
                    if(!TextUtils.isEmpty(iconImageUrl)) {
                        Picasso.with(activity).load(iconImageUrl).into(vh.iconImage);
                    }
                    String notificationTime = (String)notification.get("notificationDateTime");
                    if(!TextUtils.isEmpty(notificationTime)) fillTime(notificationTime, vh.notificationTime);
                    Object fobj = notification.get("isRead");
                    Integer notificationId = (Integer)notification.get("userNotificationId");
                    if(recentlyUnreadList.contains(notificationId)) {
                        fobj = null;
                    }
                    boolean isRead = (fobj!=null && "true".equals(fobj.toString()));
                    if(isRead) {
                        vh.topLevel.setAlpha(0.6f);
                    } else {
                        vh.topLevel.setAlpha(1.0f);
                    }
                }
                break;
            }
            case TYPE_ICON_TEAM: {
                ViewHolderIconTeam vh = (ViewHolderIconTeam) holder;
                vh.position = position;
                if(obj instanceof Map) {
                    Map notification = (Map)obj;
                    SpannableStringBuilder str = SSNotificationManager.entityFormat(notification);
                    if (!TextUtils.isEmpty(str)) vh.notificationText.setText(str);
                    Integer teamId = (Integer)notification.get("iconTeamId");
                    if(teamId!=null) {
                        HashMap selectors = new HashMap(){{put("teamId",teamId);}};
                        int backColor = api.collectionMan.getValueAsColor("team/color1", selectors);
                        int frontColor = api.collectionMan.getValueAsColor("team/color2", selectors);
                        ArrayList mascotTeamPictureIds = (ArrayList)api.collectionMan.getValue("team/mascotTeamPictureIds",selectors);
                        String varsityLetter = api.collectionMan.getValueAsString("team/varsityLetter",selectors);
                        String teamPictureUrl = null;
                        // Only the first mascot picture id is used. Without one, a null URL is
                        // passed to the logo view.
                        if(mascotTeamPictureIds!=null && mascotTeamPictureIds.size()>0) {
                            Object o = mascotTeamPictureIds.get(0);
                            if (o instanceof Integer) {
                                Integer teamPictureId = (Integer) o;
                                if (teamPictureId != null) {
                                    Map params = new HashMap();
                                    params.put("teamPictureId", teamPictureId);
                                    teamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", params);
                                }
                            }
                        }
                        // A missing or empty varsity letter is passed as a space. Otherwise only
                        // its first character is used, so "EHS" gives 'E'.
                        vh.mascotLogoView.setData(backColor, frontColor, varsityLetter==null || varsityLetter.length()==0 ? ' ' : varsityLetter.charAt(0), teamPictureUrl, true);
                    }
                    String notificationTime = (String)notification.get("notificationDateTime");
                    if(!TextUtils.isEmpty(notificationTime)) fillTime(notificationTime, vh.notificationTime);
                    Object fobj = notification.get("isRead");
                    Integer notificationId = (Integer)notification.get("userNotificationId");
                    if(recentlyUnreadList.contains(notificationId)) {
                        fobj = null;
                    }
                    boolean isRead = (fobj!=null && "true".equals(fobj.toString()));
                    if(isRead) {
                        vh.topLevel.setAlpha(0.6f);
                    } else {
                        vh.topLevel.setAlpha(1.0f);
                    }
                }
                break;
            }
            case TYPE_ICON_USER: {
                ViewHolderIconUser vh = (ViewHolderIconUser) holder;
                vh.position = position;
                if(obj instanceof Map) {
                    Map notification = (Map)obj;
                    SpannableStringBuilder str = SSNotificationManager.entityFormat(notification);
                    if (!TextUtils.isEmpty(str)) vh.notificationText.setText(str);
                    Integer userId = (Integer)notification.get("iconUserId");
                    if(userId!=null) {
                        HashMap selectors = new HashMap() {{
                            put("userId", userId);
                        }};
                        String imageThumbnailUrl = api.collectionMan.getValueAsString("user/imageThumbnailUrl", selectors);
                        // Cancels any load still pending from this view's previous bind, so a slow
                        // earlier request cannot land over the new picture.
                        Picasso.with(activity).cancelRequest(vh.profilePic.getImageView());
                        if (!TextUtils.isEmpty(imageThumbnailUrl)) {
                            Picasso.with(activity).load(imageThumbnailUrl).into(vh.profilePic.getImageView());
                        }
                    }
                    String notificationTime = (String)notification.get("notificationDateTime");
                    if(!TextUtils.isEmpty(notificationTime)) fillTime(notificationTime, vh.notificationTime);
                    fillGamePost(notification, vh.gamePostPhoto);
                    Object fobj = notification.get("isRead");
                    Integer notificationId = (Integer)notification.get("userNotificationId");
                    if(recentlyUnreadList.contains(notificationId)) {
                        fobj = null;
                    }
                    boolean isRead = (fobj!=null && "true".equals(fobj.toString()));
                    if(isRead) {
                        vh.topLevel.setAlpha(0.6f);
                    } else {
                        vh.topLevel.setAlpha(1.0f);
                    }
                }
                break;
            }
            case TYPE_ICON_GAME: {
                ViewHolderIconGame vh = (ViewHolderIconGame) holder;
                vh.position = position;
                if(obj instanceof Map) {
                    Map notification = (Map)obj;
                    SpannableStringBuilder str = SSNotificationManager.entityFormat(notification);
                    if (!TextUtils.isEmpty(str)) vh.notificationText.setText(str);
                    Integer gameId = (Integer)notification.get("iconGameId");
                    if(gameId!=null) {
                        // Both teams are read through the same gameId selectors, away team first,
                        // then home team.
                        HashMap selectors = new HashMap(){{put("gameId",gameId);}};
                        int awayBackColor = api.collectionMan.getValueAsColor("game/awayTeam/color1", selectors);
                        int awayFrontColor = api.collectionMan.getValueAsColor("game/awayTeam/color2", selectors);
                        ArrayList mascotTeamPictureIds = (ArrayList)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds",selectors);
                        String awayVarsityLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter",selectors);
                        String teamPictureUrl = null;
                        if(mascotTeamPictureIds!=null && mascotTeamPictureIds.size()>0) {
                            Object o = mascotTeamPictureIds.get(0);
                            if (o instanceof Integer) {
                                Integer teamPictureId = (Integer) o;
                                if (teamPictureId != null) {
                                    Map params = new HashMap();
                                    params.put("teamPictureId", teamPictureId);
                                    teamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", params);
                                }
                            }
                        }
                        vh.awayMascotLogoView.setData(awayBackColor, awayFrontColor, awayVarsityLetter==null || awayVarsityLetter.length()==0 ? ' ' : awayVarsityLetter.charAt(0), teamPictureUrl, true);

                        int homeBackColor = api.collectionMan.getValueAsColor("game/homeTeam/color1", selectors);
                        int homeFrontColor = api.collectionMan.getValueAsColor("game/homeTeam/color2", selectors);
                        mascotTeamPictureIds = (ArrayList)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds",selectors);
                        String homeVarsityLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter",selectors);
                        // Reset so the away team's picture is not reused when the home team has
                        // none.
                        teamPictureUrl = null;
                        if(mascotTeamPictureIds!=null && mascotTeamPictureIds.size()>0) {
                            Object o = mascotTeamPictureIds.get(0);
                            if (o instanceof Integer) {
                                Integer teamPictureId = (Integer) o;
                                if (teamPictureId != null) {
                                    Map params = new HashMap();
                                    params.put("teamPictureId", teamPictureId);
                                    teamPictureUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", params);
                                }
                            }
                        }
                        vh.homeMascotLogoView.setData(homeBackColor, homeFrontColor, homeVarsityLetter==null || homeVarsityLetter.length()==0 ? ' ' : homeVarsityLetter.charAt(0), teamPictureUrl, true);
                    }
                    String notificationTime = (String)notification.get("notificationDateTime");
                    if(!TextUtils.isEmpty(notificationTime)) fillTime(notificationTime, vh.notificationTime);
                    fillGamePost(notification, vh.gamePostPhoto);
                    Object fobj = notification.get("isRead");
                    Integer notificationId = (Integer)notification.get("userNotificationId");
                    if(recentlyUnreadList.contains(notificationId)) {
                        fobj = null;
                    }
                    boolean isRead = (fobj!=null && "true".equals(fobj.toString()));
                    if(isRead) {
                        vh.topLevel.setAlpha(0.6f);
                    } else {
                        vh.topLevel.setAlpha(1.0f);
                    }
                }
                break;
            }
        }
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Fetches the notifications and rebuilds the list. Only the response callback is used. When
     * layout is given, its refreshing indicator is stopped once the response is handled. Pass null
     * when there is no pull-to-refresh layout.
     */
    public void refresh(SwipeRefreshLayout layout) {
        HashMap params = new HashMap();
        api.addRequestWhenConnected("users.notifications.search", params, new apiCallback() {
            @Override
            public void apiCallback(SSMap ssMap) {
                SSMap responseMap = ssMap.getMap("response");
                if(responseMap!=null) {
                    SSMap resultMap = responseMap.getMap("result");
                    if(resultMap!=null) {
                        SSMap colletionsMap = resultMap.getMap("collections");
                        if(colletionsMap!=null) {
                            SSMap userNotificationCollection = colletionsMap.getMap("userNotificationCollection");
                            if(userNotificationCollection!=null) {
                                // Replaces the whole list rather than merging. A null result is
                                // treated as empty by getItemCount, getItemAt and binding.
                                notificationList = (ArrayList)userNotificationCollection.getObject("list");

                                for(Object obj:notificationList) {
                                    if(obj instanceof Map) {
                                        Map notification = (Map)obj;
                                        Object fobj = notification.get("isRead");
                                        boolean isUnread = (fobj!=null && "false".equals(fobj.toString()));
                                        if(isUnread) {
                                            Object idObj = notification.get("userNotificationId");
                                            if(idObj!=null && idObj instanceof Integer) {
                                                // Ids are only ever added here, never removed. An
                                                // item seen unread once keeps its unread look for
                                                // the life of this adapter, across later refreshes
                                                // too.
                                                recentlyUnreadList.add(idObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Adapter notifications and view changes must run on the main thread, so they are
                // posted there. This also runs when the response lacked the expected maps, so the
                // loading screen and the refresh indicator are always dismissed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        activity.showLoadingScreen(false);
                        if(layout!=null) layout.setRefreshing(false);
                        if(refreshedListener!=null) refreshedListener.onRefreshed();
                    }
                });
            }

            @Override
            public void collectionCallback(String s, SSMap ssMap) {
            }

            @Override
            public void methodCallback(SSMap ssMap) {
            }
        });
    }

    /**
     * Returns null when the list is null, the index is past the end, or the entry is not a map.
     * Click listeners can therefore receive null.
     */
    public Map getItemAt(int index) {
        if(notificationList!=null && index<notificationList.size()) {
            Object obj = notificationList.get(index);
            if(obj instanceof Map) {
                return (Map)obj;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(notificationList==null) return 0;
        return notificationList.size();
    }

    /**
     * Holder for TYPE_BASIC rows. The other holders follow the same shape with icon views added.
     * The cast of top_level must match the layout: RelativeLayout here and in user and game rows,
     * LinearLayout in team and image rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout topLevel;
        final TextView notificationText;
        final TextView notificationTime;
        int position = 0;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            topLevel = (RelativeLayout) view.findViewById(R.id.top_level);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            notificationTime = (TextView) view.findViewById(R.id.notification_time);
        }

        @Override
        public void onClick(View view) {
            // Reports the item now at the bound index, which may be null.
            if(clickedListener!=null) clickedListener.onClicked(getItemAt(position));
        }
    }

    public class ViewHolderIconUser extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout topLevel;
        final CirclePhoto profilePic;
        final TextView notificationText;
        final TextView notificationTime;
        final ImageView gamePostPhoto;
        int position = 0;

        public ViewHolderIconUser(View view) {
            super(view);
            view.setOnClickListener(this);
            topLevel = (RelativeLayout) view.findViewById(R.id.top_level);
            profilePic = (CirclePhoto) view.findViewById(R.id.profile_pic);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            notificationTime = (TextView) view.findViewById(R.id.notification_time);
            gamePostPhoto = (ImageView) view.findViewById(R.id.game_post_photo);
        }

        @Override
        public void onClick(View view) {
            if(clickedListener!=null) clickedListener.onClicked(getItemAt(position));
        }
    }

    public class ViewHolderIconTeam extends RecyclerView.ViewHolder implements View.OnClickListener {
        final LinearLayout topLevel;
        final MascotLogoView mascotLogoView;
        final TextView notificationText;
        final TextView notificationTime;
        int position = 0;

        public ViewHolderIconTeam(View view) {
            super(view);
            view.setOnClickListener(this);
            topLevel = (LinearLayout) view.findViewById(R.id.top_level);
            mascotLogoView = (MascotLogoView) view.findViewById(R.id.mascot_view);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            notificationTime = (TextView) view.findViewById(R.id.notification_time);
        }

        @Override
        public void onClick(View view) {
            if(clickedListener!=null) clickedListener.onClicked(getItemAt(position));
        }
    }

    public class ViewHolderIconImg extends RecyclerView.ViewHolder implements View.OnClickListener {
        final LinearLayout topLevel;
        final ImageView iconImage;
        final TextView notificationText;
        final TextView notificationTime;
        int position = 0;

        public ViewHolderIconImg(View view) {
            super(view);
            view.setOnClickListener(this);
            topLevel = (LinearLayout) view.findViewById(R.id.top_level);
            iconImage = (ImageView) view.findViewById(R.id.icon_image);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            notificationTime = (TextView) view.findViewById(R.id.notification_time);
        }

        @Override
        public void onClick(View view) {
            if(clickedListener!=null) clickedListener.onClicked(getItemAt(position));
        }
    }

    public class ViewHolderIconGame extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout topLevel;
        final MascotLogoView awayMascotLogoView;
        final MascotLogoView homeMascotLogoView;
        final TextView notificationText;
        final TextView notificationTime;
        final ImageView gamePostPhoto;
        int position = 0;

        public ViewHolderIconGame(View view) {
            super(view);
            view.setOnClickListener(this);
            topLevel = (RelativeLayout) view.findViewById(R.id.top_level);
            awayMascotLogoView = (MascotLogoView) view.findViewById(R.id.away_mascot_view);
            // Set once at creation because binding never changes it.
            awayMascotLogoView.setTransparentBackground(true);
            homeMascotLogoView = (MascotLogoView) view.findViewById(R.id.home_mascot_view);
            homeMascotLogoView.setTransparentBackground(true);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            notificationTime = (TextView) view.findViewById(R.id.notification_time);
            gamePostPhoto = (ImageView) view.findViewById(R.id.game_post_photo);
        }

        @Override
        public void onClick(View view) {
            if(clickedListener!=null) clickedListener.onClicked(getItemAt(position));
        }
    }

    /**
     * Called on the main thread after each refresh response, whether or not it held notifications.
     */
    public interface RefreshedListener {
        void onRefreshed();
    }
    /**
     * Receives the clicked notification map, or null when no map is at that row's index.
     */
    public interface ClickedListener {
        void onClicked(Map info);
    }
}
