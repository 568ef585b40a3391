/*
 * Fills a profile card's statistics row. Fan points come straight from the profile map passed to
 * bind. Games, cheers, posts and photo/video counts come from an asynchronous "users.stats.search"
 * request for the same profile. The API callback walks the nested response maps, copies the totals
 * into final locals and then updates the text views on the UI thread. If any level of the response
 * is missing, the four stat views are left untouched. If only a single total is missing, the views
 * that depend on it show "0".
 */
package com.velnemex.velnemex.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.BigNumberFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProfileCardStats extends RecyclerView.ViewHolder {

    /**
     * Kept alongside the base class's own reference; only the constructor assigns it here.
     */
    protected View itemView;
    protected SSActivity ctx;

    protected TextView pointsTextView, gamesTextView, cheersTextView, postsTextView, vidpicsTextView;

    /**
     * Each view is looked up by id once so bind only sets text; an id absent from the inflated
     * layout leaves its field null.
     */
    public ProfileCardStats(View itemView, SSActivity ctx){
        super(itemView);
        this.itemView = itemView;
        this.ctx = ctx;

        pointsTextView = (TextView) itemView.findViewById(R.id.fan_points);
        gamesTextView = (TextView) itemView.findViewById(R.id.games);
        cheersTextView = (TextView) itemView.findViewById(R.id.cheers);
        postsTextView = (TextView) itemView.findViewById(R.id.posts);
        vidpicsTextView = (TextView) itemView.findViewById(R.id.vidpics);
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it itself; the
     * parent is still passed so the layout's own size parameters are applied.
     */
    public static View createView(ViewGroup parent){
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card_stats, parent, false);
    }

    /**
     * With a null profile nothing is set and no request is made, so the views keep their previous
     * text. A "points" value such as 1200 is shown through BigNumberFormat, and a missing entry
     * shows "0".
     */
    public void bind(final int profileId, HashMap profile){

        // Set the Fan Points
        if (profile != null) {
            Integer fanPoints = (Integer) profile.get("points");
            if (fanPoints != null) {
                pointsTextView.setText(BigNumberFormat.formatNumber(fanPoints));
            } else {
                pointsTextView.setText("0");
            }

            // Request Action Stats
            Map<String, Object> params = new HashMap<>();
            // The endpoint takes a list of user ids; a one-element list holding profileId is sent,
            // which is why the callback reads only the first entry of the returned list.
            params.put("userIds", new ArrayList(Arrays.asList(profileId)));
            try {
                // Results arrive later in apiCallback rather than as a return value, so every view
                // update happens inside the callback.
                ctx.getApp().getApi().addRequestWhenConnected("users.stats.search", params, new apiCallback() {
                    @Override
                    public void apiCallback(SSMap users) {
                        // Each level from response down to totals is null-checked in turn; if any
                        // level is missing, or an exception is caught here, no stat view changes.
                        try {
                            SSMap response = users.getMap("response");
                            if (response != null) {
                                SSMap result = response.getMap("result");
                                if (result != null) {
                                    SSMap collections = result.getMap("collections");
                                    if (collections != null) {
                                        SSMap userStatCollection = collections.getMap("userStatCollection");
                                        if (userStatCollection != null) {
                                            ArrayList list = (ArrayList) userStatCollection.getObject("list");
                                            // Only the first stats entry is read, matching the
                                            // single id sent in the request; an empty list leaves
                                            // the views as they were.
                                            if (list != null && list.size() > 0) {
                                                HashMap userStat = (HashMap) list.get(0);
                                                HashMap totals = (HashMap) userStat.get("totals");
                                                if (totals != null) {
                                                    // The totals are copied into final locals so the
                                                    // Runnable below can read them after this method
                                                    // returns.
                                                    final Integer gameSubscriptions = (Integer) totals.get("gameSubscriptions");
                                                    final Integer gameCheers = (Integer) totals.get("gameCheers");
                                                    final Integer gamePostCheers = (Integer) totals.get("gamePostCheers");
                                                    final Integer gamePostPictures = (Integer) totals.get("gamePostPictures");
                                                    final Integer gamePostVideos = (Integer) totals.get("gamePostVideos");
                                                    final Integer gamePostChats = (Integer) totals.get("gamePostChats");

                                                    // The text views are touched only through
                                                    // runOnUiThread, whichever thread delivers the
                                                    // callback. Each shown sum needs all of its parts:
                                                    // cheers are gameCheers plus gamePostCheers, posts
                                                    // are pictures plus videos plus chats, and
                                                    // photos/videos are pictures plus videos. For
                                                    // example, pictures 3, videos 2 and chats 5 give
                                                    // posts 10 and photos/videos 5, and a single null
                                                    // part makes that view show "0".
                                                    ctx.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Set the Game Subscriptions
                                                            if (gameSubscriptions != null)
                                                                gamesTextView.setText(BigNumberFormat.formatNumber(gameSubscriptions));
                                                            else
                                                                gamesTextView.setText("0");

                                                            // Set the Cheers
                                                            if (gameCheers != null && gamePostCheers != null)
                                                                cheersTextView.setText(BigNumberFormat.formatNumber(gameCheers + gamePostCheers));
                                                            else
                                                                cheersTextView.setText("0");

                                                            // Set the Posts
                                                            if (gamePostPictures != null && gamePostVideos != null && gamePostChats != null)
                                                                postsTextView.setText(BigNumberFormat.formatNumber(gamePostPictures + gamePostVideos + gamePostChats));
                                                            else
                                                                postsTextView.setText("0");

                                                            // Set the Photos/Videos
                                                            if (gamePostPictures != null && gamePostVideos != null)
                                                                vidpicsTextView.setText(BigNumberFormat.formatNumber(gamePostPictures + gamePostVideos));
                                                            else
                                                                vidpicsTextView.setText("0");
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex){
                        }
                    }

                    // Only apiCallback is used for this request; this and methodCallback are left
                    // empty.
                    @Override
                    public void collectionCallback(String s, SSMap ssMap) {

                    }

                    @Override
                    public void methodCallback(SSMap ssMap) {

                    }
                });
            } catch (Exception ex) {
            }


        }
    }
}
