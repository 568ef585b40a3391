/*
 * Lays out a profile as a RecyclerView: six fixed cards at positions 0 to 5, followed by one item
 * per activity card fetched from the server. getItemViewType returns the position, so
 * onCreateViewHolder and onBindViewHolder switch on the same constants, and every position from 6
 * on falls to the activity-item default. setId sets the profile that every card binds to and
 * clears the old activity items. It also starts the fetch whose results replace cardInfos on the
 * UI thread and are announced with a local "activity_updated" broadcast.
 */
package com.velnemex.velnemex.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.profile.ProfileCardActivity;
import com.velnemex.velnemex.profile.ProfileCardActivityItem;
import com.velnemex.velnemex.profile.ProfileCardFollows;
import com.velnemex.velnemex.profile.ProfileCardHeader;
import com.velnemex.velnemex.profile.ProfileCardMedia;
import com.velnemex.velnemex.profile.ProfileCardStats;
import com.velnemex.velnemex.profile.ProfileCardTeams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each constant is both a view type and a fixed position, because getItemViewType returns the
     * position; their order is the on-screen order of the fixed cards.
     */
    private static final int PCT_HEADER = 0;
    private static final int PCT_STATS = 1;
    private static final int PCT_TEAMS = 2;
    private static final int PCT_FOLLOWS = 3;
    private static final int PCT_MEDIA = 4;
    private static final int PCT_ACTIVITY = 5;
    /**
     * Host activity; it supplies the UI thread, the API client and the context handed to most
     * cards.
     */
    private final SSActivity ctx;
    /**
     * Most recently created header holder, kept so updateFollowButton can reach it; null until the
     * header row is first created.
     */
    private ProfileCardHeader profileCardHeader;

    private int profileId;

    /**
     * Parsed activity items in server order; only the UI thread changes it, and the fetch result
     * replaces it wholesale.
     */
    private final ArrayList cardInfos = new ArrayList();
    /**
     * Comparison data for the stats card; null until setSupplementData is called.
     */
    private HashMap supplementData;



    public ProfileAdapter(SSActivity ctx) {
        this.ctx = ctx;
    }

    /**
     * Switches the adapter to another profile. Clearing the old items is posted to the UI thread
     * because cardInfos and notifications belong there. The activity fetch then runs
     * asynchronously.
     */
    public void setId(int profileId) {
        this.profileId = profileId;
        if ( ctx != null ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cardInfos.clear();
                    notifyDataSetChanged();
                }
            });
        }
        // Snapshot of the id this request belongs to; if setId is called with another id before
        // the reply arrives, the reply is discarded.
        final int requestedId = profileId;

        // Fetch card info for this profileId: get activity to display in activity card.
        Map parameters = new HashMap();
        // Asks for up to 100 activity cards of this user; the request is queued until the API is
        // connected.
        parameters.put("userId", profileId);
        parameters.put("count", 100);

        ctx.getApp().getApi().addRequestWhenConnected("users.activity.cards.search", parameters, new apiCallback() {
            @Override
            public void apiCallback(SSMap result) {
                // Walks response.result.collections.cardCollection.list; if any level is missing,
                // the callback ends without touching the current items.
                SSMap response = result.getMap("response");
                if ( response != null ) {
                    SSMap resultMap = response.getMap("result");
                    if ( resultMap != null ) {
                        SSMap collections = resultMap.getMap("collections");
                        if ( collections != null ) {
                            SSMap cardCollection = collections.getMap("cardCollection");
                            if ( cardCollection != null ) {
                                ArrayList list = (ArrayList)cardCollection.getObject("list");
                                if ( list != null ) {
                                    final ArrayList items = new ArrayList();
                                    for ( Object o : list ) {
                                        // Entries of unknown type, with typeId 0, or whose parsing
                                        // throws are skipped individually, so one bad entry
                                        // doesn't lose the rest.
                                        try {
                                            if (CardInfo.isKnownType(o)) {
                                                CardInfo cardInfo = new CardInfo(o);
                                                if ( cardInfo.typeId != 0 ) {
                                                    items.add(cardInfo);
                                                }
                                            }
                                        } catch(Exception err) { }
                                    }
                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Stale reply for a profile no longer shown; dropping
                                            // it keeps one user's activity off another user's
                                            // profile.
                                            if ( ProfileAdapter.this.profileId != requestedId ) {
                                                return;
                                            }
                                            cardInfos.clear();
                                            cardInfos.addAll(items);
                                            notifyDataSetChanged();

                                            // notify activity card that data is ready
                                            Intent intent = new Intent("activity_updated");
                                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void methodCallback(SSMap result) {

            }

            @Override
            public void collectionCallback(String method, SSMap result) {

            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type equals position, so each case builds the card for that fixed slot, and every
        // type above 5 builds an activity item.
        switch(viewType) {
            case PCT_HEADER: {
                final View view = ProfileCardHeader.createView(parent);
                profileCardHeader = new ProfileCardHeader(view, ctx);
                return profileCardHeader;
            }
            case PCT_STATS: {
                final View view = ProfileCardStats.createView(parent);
                return new ProfileCardStats(view, ctx);
            }
            case PCT_TEAMS: {
                final View view = ProfileCardTeams.createView(parent);
                return new ProfileCardTeams(view, ctx);
            }
            case PCT_FOLLOWS: {
                final View view = ProfileCardFollows.createView(parent);
                return new ProfileCardFollows(view, ctx);
            }
            case PCT_MEDIA: {
                final View view = ProfileCardMedia.createView(parent);
                return new ProfileCardMedia(view, ctx);
            }
            case PCT_ACTIVITY:
            {
                final View view = ProfileCardActivity.createView(parent);
                return new ProfileCardActivity(view);
            }
            default:
            {
                final View view = ProfileCardActivityItem.createView(parent);
                return new ProfileCardActivityItem(view, ctx);
            }
        }
    }

    /**
     * Forwards to the header card; it does nothing before the header holder exists.
     */
    public void updateFollowButton() {
        if ( profileCardHeader != null ) {
            profileCardHeader.updateFollowButton();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position equals view type here, so each cast matches the holder onCreateViewHolder built
        // for that position.
        switch(position) {
            case PCT_HEADER: {
                ((ProfileCardHeader)holder).bind(profileId);
                break;
            }
            case PCT_STATS: {
                ((ProfileCardStats)holder).bind(profileId, supplementData);
                break;
            }
            case PCT_TEAMS: {
                ((ProfileCardTeams)holder).bind(profileId);
                break;
            }
            case PCT_FOLLOWS: {
                ((ProfileCardFollows)holder).bind(profileId);
                break;
            }
            case PCT_MEDIA: {
                ((ProfileCardMedia)holder).bind(profileId);
                break;
            }
            // The activity card takes no bind data; the broadcast sent from setId tells it when
            // new items are in place.
            case PCT_ACTIVITY: {
                break;
            }
            default:
            {
                ((ProfileCardActivityItem) holder).bind(profileId, (CardInfo) cardInfos.get(position - PCT_ACTIVITY -1));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Six fixed cards plus the activity items, so before any fetch completes the list still
        // shows the six cards.
        return 6 + cardInfos.size();
    }

    /**
     * Stored without notifying, so the stats card picks it up on its next bind.
     */
    public void setSupplementData(HashMap comparisons) {
        supplementData = comparisons;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving every position its own type keeps fixed cards from being recycled into each
        // other's slots.
        return position;
    }
}
