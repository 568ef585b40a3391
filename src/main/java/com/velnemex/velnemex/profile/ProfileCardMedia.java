/*
 * Shows a horizontal strip of a user's picture and video posts inside a profile list. The
 * constructor sets up the list, its adapter and a tap handler that opens a post or the default
 * screen. bind(profileId) points the "see all" panel at that user's full media screen and requests
 * up to 100 posts. When the reply arrives, entries with a compositeId become MediaInfo items, and
 * the UI thread shows either the strip or the empty-state text.
 */
package com.velnemex.velnemex.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.MediaAdapter;
import com.velnemex.velnemex.adapters.MediaInfo;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.ProfileMediaScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileCardMedia extends RecyclerView.ViewHolder {
    protected SSActivity ctx;
    protected RecyclerView mediaList;
    protected TextView noMediaView;
    protected LinearLayout seeAllPanel;
    /**
     * One adapter per holder, created in the constructor and refilled by each bind.
     */
    protected MediaAdapter mediaAdapter;

    @SuppressWarnings("unchecked")
    public ProfileCardMedia(View itemView, SSActivity ctx) {
        super(itemView);
        this.ctx = ctx;

        noMediaView = (TextView) itemView.findViewById(R.id.no_media);

        mediaList = (RecyclerView) itemView.findViewById(R.id.media_list);
        LinearLayoutManager layout = new LinearLayoutManager(ctx);
        layout.setOrientation(RecyclerView.HORIZONTAL);
        mediaList.setLayoutManager(layout);
        mediaAdapter = new MediaAdapter(ctx);
        mediaList.setAdapter(mediaAdapter);
        // Allows RecyclerView to skip remeasuring itself when the adapter's contents change.
        mediaList.setHasFixedSize(true);

        seeAllPanel = (LinearLayout) itemView.findViewById(R.id.see_all_panel);

        mediaAdapter.setClickListener(new RecyclerClickListener() {
            @Override
            public void onClick(int cid) {
                // A positive id is opened as a game post, passed as a long and with its game link
                // shown; -1 opens the default screen; 0 and other negative ids do nothing.
                if (cid > 0) {
                    Bundle b = new Bundle();
                    b.putLong("gamePostId", cid);
                    b.putBoolean("showGameLink", true);
                    ScreenManager.activateScreen(ctx, new NewGamePostScreen(), b);
                } else if(cid == -1) {
                    ScreenManager.activateScreen(ctx, AppScreen.DEFAULT);
                }
            }
        });
    }

    public static View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card_media, parent, false);
    }

    @SuppressWarnings("unchecked")
    public void bind(final int profileId) {
        Map<String, Object> options = new HashMap<>();
        ArrayList<Object> list2 = new ArrayList<>();
        list2.add(profileId);
        options.put("creatorUserIds", list2);
        options.put("includeGames", true);
        options.put("count", 100);  // limit to 100 items
        ArrayList<Object> gamePostTypes = new ArrayList<>();
        gamePostTypes.add("picture");
        gamePostTypes.add("video");
        options.put("gamePostTypes", gamePostTypes);

        try {
            // Set on every bind so the listener captures the profileId of the current user, not
            // the one from an earlier bind.
            seeAllPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt("profile_id", profileId);
                    ScreenManager.activateScreen(ctx, new ProfileMediaScreen(), b);
                }
            });

            // If queuing the request throws, the exception is swallowed and the card keeps its
            // previous contents.
            ctx.getApp().getApi().addRequestWhenConnected("games.posts.search", options, new apiCallback() {
                @Override
                public void apiCallback(SSMap map) {
                    try {
                        SSMap response = map.getMap("response");
                        if (response != null) {
                            SSMap result = response.getMap("result");
                            if (result != null) {
                                SSMap collections = result.getMap("collections");
                                if (collections != null) {
                                    SSMap userPosts = collections.getMap("gamePostCollection");
                                    if (userPosts != null) {
                                        // The list is read from
                                        // response.result.collections.gamePostCollection; a
                                        // missing level means no update at all.
                                        ArrayList<Object> userPostsList = (ArrayList<Object>)userPosts.getObject("list");
                                        final ArrayList<MediaInfo> mediaList = new ArrayList<>();
                                        for (Object ui: userPostsList) {
                                            Map m = (Map) ui;
                                            // Entries without a non-null compositeId are dropped.
                                            // An element that is not a Map throws, and the catch
                                            // discards the whole reply.
                                            if (m != null && m.containsKey("compositeId") && m.get("compositeId") != null) {
                                                mediaList.add(new MediaInfo(ui));
                                            }
                                        }
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // When nothing is found, the adapter keeps its old
                                                // data but the list is hidden and the no-media text
                                                // is shown.
                                                if (mediaList.size() > 0) {
                                                    mediaAdapter.setData(mediaList);
                                                    // ProfileCardMedia.this is needed because the local
                                                    // mediaList shadows the field of the same name.
                                                    ProfileCardMedia.this.mediaList.setVisibility(View.VISIBLE);
                                                    noMediaView.setVisibility(View.GONE);
                                                } else {
                                                    ProfileCardMedia.this.mediaList.setVisibility(View.GONE);
                                                    noMediaView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void collectionCallback(String collection, SSMap collectionData) {

                }

                @Override
                public void methodCallback(SSMap map) {

                }
            });
        } catch (Exception ignored) {}
    }
}
