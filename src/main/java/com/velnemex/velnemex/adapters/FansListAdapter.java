/*
 * Shows the fans of one game in a RecyclerView: a support bar comparing the away and home point
 * totals, then one row per fan, a divider, and one row per subscribed user. Callers fill it
 * through the setters. getItemViewType maps each position to a row kind, onCreateViewHolder picks
 * a layout from that kind, and onBindViewHolder reads the same lists at the same offsets. setDpi
 * must come before the first support bar is created, and setActivity and setApiCollectionMgr
 * before fan rows are bound. setGameId must come before setMetrics or updateFans, since both
 * filter on it. Tapping a fan or subscribed user opens that user's profile.
 */
package com.velnemex.velnemex.adapters;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.BigNumberFormat;
import com.velnemex.velnemex.widgets.FanBanner;
import com.velnemex.velnemex.widgets.FanSupportBar;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.UserProfilePhoto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FansListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * These view types also choose the layout. 0 is the support bar, 1–4 are fan rows keyed by
     * rootingFor, 5 is a subscribed user and 6 is the divider.
     */
    private static final int UNSELECTED = 4;
    private static final int SUBSCRIBED_USER = 5;
    private static final int DIVIDER = 6;
    /**
     * Passed to the profile screen when a row is tapped and to the profile photo views; null until
     * setActivity is called.
     */
    private SSActivity activity = null;

    /**
     * Fan entries as Maps, read by the keys rootingFor, gamePoints, userId and gameId; row i + 1
     * shows fans.get(i).
     */
    private ArrayList fans = new ArrayList<>();

    private static final int AWAY = 1;
    private static final int HOME = 2;
    private static final int NEUTRAL = 3;
    /**
     * Subscribed-user entries as Maps; only userId is read, and entry i is shown at position
     * fans.size() + 2 + i.
     */
    private ArrayList subscribedUsers = new ArrayList<>();
    /**
     * Gives each bound row its user/... values, looked up by userId.
     */
    private CollectionManager apiCollectionMgr;

    public void setActivity(SSActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions run as follows: 0 is the support bar, 1 to fans.size() are fans, fans.size() +
        // 1 is the divider, and subscribed users follow. With 3 fans and 2 users the 7 positions
        // are bar, fan, fan, fan, divider, user, user.
        if (position == 0)
            return 0; // The support bar
        else if (fans.size() > 0) {
            int fanPosition = position - 1;
            if (fanPosition >= 0 && fanPosition < fans.size()) {
                Object fanObj = fans.get(fanPosition);
                // A null or non-Map fan entry falls through to the subscribed-user check below,
                // where its subPosition is negative, so it gets DIVIDER.
                if (fanObj != null && fanObj instanceof Map) {
                    Map map = (Map)fanObj;
                    String rootingFor = (String)map.get("rootingFor");
                    if ("home".equals(rootingFor)) {
                        return HOME;
                    } else if ("away".equals(rootingFor)) {
                        return AWAY;
                    } else if ("neutral".equals(rootingFor)) {
                        return NEUTRAL;
                    } else {
                        // A missing or unrecognised rootingFor gives UNSELECTED, which uses the
                        // away layout with the gray banner colors.
                        return UNSELECTED;
                    }
                }
            }
        }
        // The divider sits at subPosition -1, that is position fans.size() + 1. With 3 fans,
        // position 4 gives -1 and position 5 gives 0, the first subscribed user.
        int subPosition = position - 2 - fans.size();
        if (subPosition >= 0 && subPosition < subscribedUsers.size()) {
            return SUBSCRIBED_USER;
        }
        return DIVIDER;
    }

    @Override
    public int getItemCount() {
        // The support bar and divider are counted even when both lists are empty, so the count is
        // never below 2.
        return 1 + 1 + fans.size() + subscribedUsers.size();
    }

    class FanSupportViewHolder extends RecyclerView.ViewHolder {
        /**
         * These flags let the mascot images be set only once per holder, so later color or photo
         * changes do not reach a holder that was already bound.
         */
        boolean awayDataSet;
        boolean homeDataSet;
        /**
         * The alignment listener currently attached to awayPanel, kept so the next bind can detach
         * it before adding a new one.
         */
        ViewTreeObserver.OnPreDrawListener alignListener;
        final RelativeLayout parent;
        final FanSupportBar awayBar;
        final FanSupportBar homeBar;
        final TextView awayPoints;
        final TextView homePoints;
        final MascotLogoView awayImage;
        final MascotLogoView homeImage;
        final TextView awayName;
        final TextView homeName;
        final LinearLayout awayPanel;
        final LinearLayout homePanel;

        public FanSupportViewHolder(View itemView) {
            super(itemView);
            parent = (RelativeLayout)itemView;
            awayBar = itemView.findViewById(R.id.away_bar);
            // Reads the adapter's dpi at construction, so setDpi must run before this holder is
            // created; later setDpi calls do not reach bars that already exist.
            awayBar.setDpi(dpi);
            homeBar = itemView.findViewById(R.id.home_bar);
            homeBar.setDpi(dpi);
            awayPoints = itemView.findViewById(R.id.away_points);
            homePoints = itemView.findViewById(R.id.home_points);
            awayImage = itemView.findViewById(R.id.away_image);
            homeImage = itemView.findViewById(R.id.home_image);
            awayName = itemView.findViewById(R.id.away_name);
            homeName = itemView.findViewById(R.id.home_name);
            awayPanel = itemView.findViewById(R.id.away_panel);
            homePanel = itemView.findViewById(R.id.home_panel);
        }
    }

    class FanViewHolder extends RecyclerView.ViewHolder {
        final TextView usernameView;
        /**
         * -1 means no user is bound yet; taps are ignored until onBindViewHolder stores a real id.
         */
        int userId = -1;
        final TextView locationView;
        final TextView gamePointsView;
        final UserProfilePhoto userPhotoView;
        final FanBanner fanBanner;

        public FanViewHolder(View itemView) {
            super(itemView);
            usernameView = itemView.findViewById(R.id.fan_username);
            fanBanner = itemView.findViewById(R.id.fan_banner);
            locationView = itemView.findViewById(R.id.fan_location);
            gamePointsView = itemView.findViewById(R.id.fan_points);
            userPhotoView = itemView.findViewById(R.id.user_image);
            userPhotoView.setStrokeWidth(0f);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the bound user's profile, passing the id under profile_id to
                    // NewProfileScreen through the adapter's activity.
                    if (userId != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("profile_id", userId);
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                    }
                }
            });

        }
    }

    class SubscribedUserViewHolder extends RecyclerView.ViewHolder {
        final TextView usernameView;
        int userId = -1;
        final TextView locationView;
        final UserProfilePhoto userPhotoView;

        public SubscribedUserViewHolder(View itemView) {
            super(itemView);
            usernameView = itemView.findViewById(R.id.fan_username);
            locationView = itemView.findViewById(R.id.fan_location);
            userPhotoView = itemView.findViewById(R.id.user_image);
            userPhotoView.setStrokeWidth(0f);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same tap behaviour as fan rows: ignored until bound, then opens the profile
                    // with the id under profile_id.
                    if (userId != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("profile_id", userId);
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                    }
                }
            });
        }
    }

    /**
     * Holder for the divider row; it has nothing to bind.
     */
    class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setFans(ArrayList fans) {
        // Keeps the caller's list itself, so later updateFans calls add to and remove from that
        // same list.
        this.fans = fans;
        notifyDataSetChanged();
    }

    private int gameId;

    public void setGameId(int gameId) {
        // Compared against each entry's gameId in updateFans and setMetrics; stays 0 until set.
        this.gameId = gameId;
    }

    public void updateFans(ArrayList fans) {
        // Merges incoming fans one at a time. If an entry belongs to this game and its userId
        // matches an existing fan, the first such fan is removed and the new entry appended.
        // Entries with another gameId or no userId are appended without that check. Example: fans
        // [A 10, B 5] plus incoming B 20 for this game gives [B 20, A 10].
        for (Object userObj : fans) {
            Map user = (Map)userObj;
            Integer gameId = (Integer)user.get("gameId");
            // Replace any existing entry for the same user of this game
            if (gameId != null && gameId.intValue() == this.gameId) {
                Integer userId = (Integer)user.get("userId");
                if (userId != null) {
                    Iterator iter = this.fans.iterator();
                    while (iter.hasNext()) {
                        Map existingFan = (Map)iter.next();
                        Integer existingUserId = (Integer)existingFan.get("userId");
                        if (existingUserId != null && existingUserId.equals(userId)) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
            this.fans.add(userObj);
            // Re-sorted after every added entry, highest gamePoints first, because y is compared
            // against x. An entry without gamePoints compares as equal.
            Collections.sort(this.fans, new Comparator<Object>() {
                @Override
                public int compare(Object x, Object y) {
                    Number v1 = (Number)((Map)x).get("gamePoints");
                    if (v1 == null) {
                        return 0;
                    }
                    Number v2 = (Number)((Map)y).get("gamePoints");
                    if (v2 == null) {
                        return 0;
                    }
                    // longValue lets Integer and Long points compare with each other.
                    return Long.compare(v2.longValue(), v1.longValue());
                }
            });
        }
        // One notification for the whole batch, after every entry is merged and sorted.
        notifyDataSetChanged();
    }

    private String awayTeamName;
    private String homeTeamName;

    public void setTeamNames(String awayTeamName, String homeTeamName) {
        // Shown under the support bar each time that row is bound; no refresh is triggered here.
        this.awayTeamName = awayTeamName;
        this.homeTeamName = homeTeamName;
    }

    public void setSubscribedUsers(ArrayList subscribedUsers) {
        // Replaces the list reference, as setFans does.
        this.subscribedUsers = subscribedUsers;
        notifyDataSetChanged();
    }

    public void setMetrics(ArrayList metrics) {
        // Only the first element is checked, and an empty list makes get(0) throw
        // IndexOutOfBoundsException. Metrics whose gameId is missing or differs from the value
        // given to setGameId are dropped without a refresh.
        Object arg0 = metrics.get(0);
        if (arg0 instanceof Map) {
            Map metricMap = (Map)arg0;
            Integer gameId = (Integer)metricMap.get("gameId");
            if (gameId != null && gameId.equals(this.gameId)) {
                // The support bar reads its totals from this list only when it holds exactly one
                // element.
                this.metrics = metrics;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts empty, so the bar shows zero points until setMetrics accepts a list.
     */
    private ArrayList metrics = new ArrayList<>();

    private int dpi;

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the support bar. AWAY and UNSELECTED share the away fan layout, while
        // HOME and NEUTRAL (2 and 3) share the home layout.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_support, parent, false);
            return new FanSupportViewHolder(itemView);
        } else if (viewType == AWAY || viewType == UNSELECTED) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_fan_away, parent, false);
            return new FanViewHolder(itemView);
        } else if (viewType >= HOME && viewType <= NEUTRAL) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_fan_home, parent, false);
            return new FanViewHolder(itemView);
        } else if (viewType == SUBSCRIBED_USER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_subscribed_user, parent, false);
            return new SubscribedUserViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fans_list_divider, parent, false);
            return new DividerViewHolder(itemView);
        }
    }

    /**
     * Color1 fills the support bars; color1 with color2 colors the fan banners and mascot images.
     */
    private int awayColor1;
    private int homeColor1;
    /**
     * Only the first character of each is passed to the mascot images; null or empty gives a
     * space.
     */
    private String avLetter;
    private String hvLetter;
    private int awayColor2;
    private int homeColor2;
    private String awayPhotoUrl;
    private String homePhotoUrl;

    /**
     * Argument order is away primary, away secondary, home primary, home secondary. No refresh is
     * triggered, so colors must be set before the rows are bound.
     */
    public void setColors(int awayColor1, int awayColor2, int homeColor1, int homeColor2) {
        this.awayColor1 = awayColor1;
        this.awayColor2 = awayColor2;
        this.homeColor1 = homeColor1;
        this.homeColor2 = homeColor2;
    }

    /**
     * No refresh either; the mascot images take these only on the first bind of each support
     * holder.
     */
    public void setPhotos(String avLetter, String hvLetter, String awayPhotoUrl, String homePhotoUrl) {
        this.avLetter = avLetter;
        this.hvLetter = hvLetter;
        this.awayPhotoUrl = awayPhotoUrl;
        this.homePhotoUrl = homePhotoUrl;
    }

    public void setApiCollectionMgr(CollectionManager apiCollectionMgr) {
        this.apiCollectionMgr = apiCollectionMgr;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Integer home;
        Integer away;
        int viewType = holder.getItemViewType();
        if (viewType == 0) {
            // Points default to 0 when no metrics were accepted, so both bars get their widths
            // from 0 and 0.
            int awayPoints = 0;
            int homePoints = 0;
            final FanSupportViewHolder finalHolder = (FanSupportViewHolder)holder;
            // The points text is updated only when exactly one metric map is present; otherwise it
            // keeps what the layout or an earlier bind set.
            if (metrics.size() == 1) {
                Object arg0 = metrics.get(0);
                if (arg0 instanceof Map) {
                    Map metricMap = (Map) arg0;
                    away = (Integer)metricMap.get("totalAwayGamePoints");
                    finalHolder.awayPoints.setText(BigNumberFormat.formatNumber(away));
                    home = (Integer)metricMap.get("totalHomeGamePoints");
                    finalHolder.homePoints.setText(BigNumberFormat.formatNumber(home));
                    awayPoints = away;
                    homePoints = home;
                }
            }
            finalHolder.awayBar.setColor(awayColor1);
            final int finalAwayPoints = awayPoints;
            final int finalHomePoints = homePoints;
            // Bar widths need measured sizes, which exist only by draw time, so the work goes in a
            // one-shot pre-draw listener that detaches itself first. Each bind adds a new one.
            finalHolder.awayBar.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (finalHolder.awayBar.getViewTreeObserver().isAlive()) {
                                finalHolder.awayBar.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            // Each bar gets its own points, the other side's points, the row width
                            // and its own panel width; the home call passes the points in mirrored
                            // order.
                            finalHolder.awayBar.setRelativeWidth(finalAwayPoints, finalHomePoints, finalHolder.parent.getMeasuredWidth(), finalHolder.awayPanel.getMeasuredWidth());
                            finalHolder.homeBar.setRelativeWidth(finalHomePoints, finalAwayPoints, finalHolder.parent.getMeasuredWidth(), finalHolder.homePanel.getMeasuredWidth());

                            // Align names
                            if (finalHolder.alignListener != null && finalHolder.awayPanel.getViewTreeObserver().isAlive()) {
                                finalHolder.awayPanel.getViewTreeObserver().removeOnPreDrawListener(finalHolder.alignListener);
                            }
                            finalHolder.awayPanel.getViewTreeObserver().addOnPreDrawListener(finalHolder.alignListener = new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Moves each panel to 15% of its own width beyond whichever
                                    // reaches further right, the name or the bar. Example: a 200
                                    // px panel gives 30 px spacing; with the name's right edge at
                                    // 120 and the bar's at 150, the panel's left becomes 180.
                                    final int spacing = (int)(finalHolder.awayPanel.getMeasuredWidth() * 0.15f);
                                    final int currentLeft = finalHolder.awayPanel.getLeft();
                                    final int newLeft = Math.max(finalHolder.awayName.getRight(),finalHolder.awayBar.getRight()) + spacing;
                                    // Sets the edge only when it changes, since this runs on every
                                    // pre-draw.
                                    if (currentLeft != newLeft) {
                                        finalHolder.awayPanel.setLeft(newLeft);
                                    }

                                    final int homeSpacing = (int)(finalHolder.homePanel.getMeasuredWidth() * 0.15f);
                                    final int homeCurrentLeft = finalHolder.homePanel.getLeft();
                                    final int homeNewLeft = Math.max(finalHolder.homeName.getRight(),finalHolder.homeBar.getRight()) + homeSpacing;
                                    if (homeCurrentLeft != homeNewLeft) {
                                        finalHolder.homePanel.setLeft(homeNewLeft);
                                    }
                                    // This listener stays until the row is bound again, so both
                                    // panels are repositioned on every pre-draw pass.
                                    return true;
                                }
                            });
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    }
            );
            finalHolder.homeBar.setColor(homeColor1);
            if (!finalHolder.awayDataSet) {
                finalHolder.awayDataSet = true;
                finalHolder.awayImage.setData(awayColor1, awayColor2, avLetter != null && avLetter.length() > 0 ? avLetter.charAt(0) : ' ', awayPhotoUrl);
            }
            if (!finalHolder.homeDataSet) {
                finalHolder.homeDataSet = true;
                finalHolder.homeImage.setData(homeColor1, homeColor2, hvLetter != null && hvLetter.length() > 0 ? hvLetter.charAt(0) : ' ', homePhotoUrl);
            }
            // Team names are set on every bind, unlike the mascot images.
            finalHolder.awayName.setText(awayTeamName);
            finalHolder.homeName.setText(homeTeamName);
        } else if (viewType >= AWAY && viewType <= UNSELECTED) {
            FanViewHolder finalHolder = (FanViewHolder)holder;
            // Fan rows start at position 1, so the list index is position - 1.
            Object fan = fans.get(position - 1);
            if (fan != null && fan instanceof Map) {
                Map fanMap = (Map)fan;
                Object gamePoints = fanMap.get("gamePoints");
                // Points may arrive as Integer or Long, and Long is narrowed with intValue. Any
                // other type leaves the earlier text in the recycled view.
                if (gamePoints != null && gamePoints instanceof Integer) {
                    Integer points = (Integer)gamePoints;
                    finalHolder.gamePointsView.setText(BigNumberFormat.formatNumber(points));
                } else if (gamePoints != null && gamePoints instanceof Long) {
                    Long points = (Long)gamePoints;
                    finalHolder.gamePointsView.setText(BigNumberFormat.formatNumber(points.intValue()));
                }

                // Everything below needs userId; without it only the points are updated.
                Object userId = fanMap.get("userId");
                if (userId != null) {
                    // Key map for the collection manager lookups, holding only userId.
                    HashMap valuesMap = new HashMap();
                    valuesMap.put("userId", userId);

                    // Calling toString before parseInt accepts Integer, Long or numeric String
                    // ids; other text throws NumberFormatException.
                    finalHolder.userId = Integer.parseInt(userId.toString());
                    finalHolder.userPhotoView.setUserId(activity, finalHolder.userId);

                    // Rank may come back as Integer or Long; null or any other type leaves the
                    // photo's rank as it was.
                    Object rankId = apiCollectionMgr.getValue("user/userRankId", valuesMap);

                    if (rankId != null && rankId instanceof Integer) {
                        finalHolder.userPhotoView.setRankId(activity,(Integer)rankId);
                    } else if (rankId != null && rankId instanceof Long) {
                        finalHolder.userPhotoView.setRankId(activity,((Long)rankId).intValue());
                    }

                    // The name falls back from username to fullName and then to the literal
                    // "Unknown".
                    String username = apiCollectionMgr.getValueAsString("user/username", valuesMap);
                    if (!TextUtils.isEmpty(username)) {
                        finalHolder.usernameView.setText(username);
                    } else {
                        username = apiCollectionMgr.getValueAsString("user/fullName", valuesMap);
                        if (!TextUtils.isEmpty(username)) {
                            finalHolder.usernameView.setText(username);
                        } else {
                            finalHolder.usernameView.setText("Unknown");
                        }
                    }

                    // Banner
                    if (viewType == AWAY) {
                        finalHolder.fanBanner.setColors(awayColor1, awayColor2);
                    } else if (viewType == HOME) {
                        finalHolder.fanBanner.setColors(homeColor1, homeColor2);
                    } else {
                        finalHolder.fanBanner.setColors(Color.LTGRAY, 0xFFE6E6E6);
                    }

                    // Location
                    String city = apiCollectionMgr.getValueAsString("user/city", valuesMap);
                    String state = apiCollectionMgr.getValueAsString("user/state", valuesMap);
                    // Location shows as "(city, state)" only when both are non-empty; otherwise it
                    // is cleared so a recycled row does not keep an old location.
                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                        finalHolder.locationView.setText("(" + city + ", " + state + ")");
                    } else {
                        finalHolder.locationView.setText("");
                    }
                }
            }
        } else if (viewType == SUBSCRIBED_USER) {
            SubscribedUserViewHolder finalHolder = (SubscribedUserViewHolder)holder;
            // Subscribed users come after the bar, the fans and the divider, hence the offset of 2
            // + fans.size(). With 3 fans, position 5 reads index 0.
            Object user = subscribedUsers.get(position - 2 - fans.size());
            if (user != null && user instanceof Map) {
                Map subscribedUserMap = (Map)user;
                Object userId = subscribedUserMap.get("userId");
                if (userId != null) {
                    HashMap valuesMap = new HashMap();
                    valuesMap.put("userId", userId);

                    // Same id parsing and lookups as fan rows, without points or banner.
                    finalHolder.userId = Integer.parseInt(userId.toString());
                    finalHolder.userPhotoView.setUserId(activity, finalHolder.userId);

                    Object rankId = apiCollectionMgr.getValue("user/userRankId", valuesMap);

                    if (rankId != null && rankId instanceof Integer) {
                        finalHolder.userPhotoView.setRankId(activity,(Integer)rankId);
                    } else if (rankId != null && rankId instanceof Long) {
                        finalHolder.userPhotoView.setRankId(activity,((Long)rankId).intValue());
                    }

                    String username = apiCollectionMgr.getValueAsString("user/username", valuesMap);
                    if (!TextUtils.isEmpty(username)) {
                        finalHolder.usernameView.setText(username);
                    } else {
                        username = apiCollectionMgr.getValueAsString("user/fullName", valuesMap);
                        if (!TextUtils.isEmpty(username)) {
                            finalHolder.usernameView.setText(username);
                        } else {
                            finalHolder.usernameView.setText("Unknown");
                        }
                    }

                    // Location
                    String city = apiCollectionMgr.getValueAsString("user/city", valuesMap);
                    String state = apiCollectionMgr.getValueAsString("user/state", valuesMap);
                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                        finalHolder.locationView.setText("(" + city + ", " + state + ")");
                    } else {
                        finalHolder.locationView.setText("");
                    }
                }
            }
        }
    }
}
