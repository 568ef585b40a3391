/*
 * Backs a list that shows one game post thread: an optional game link row, a header row for the
 * root post, then one row per child comment. setData stores the game and root post ids, registers
 * this adapter for conversation and method-result notifications, and builds the rows, and each
 * later notification rebuilds them through updateConversation. Rows are read from the API's
 * collection store into ViewModel objects kept in items, and positions are shifted by one when the
 * game link row is shown. getView binds rows through ViewHolder tags and loads rank badges and
 * profile images asynchronously.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.conversationCallback;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.DateUtil;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.RankView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GamePostAdapter extends BaseAdapter implements conversationCallback, apiCallback {

    private final String TAG = getClass().getSimpleName();

    private final Context ctx;
    /**
     * Null until the first rebuild, and getCount and getItem treat null as empty. Index 0 is the
     * root post and the rest are its child comments in the store's order.
     */
    private ArrayList<ViewModel> items;
    private int gamePostRootId;
    /**
     * A single color used for every row's username, taken from the root poster's team and reset to
     * black at the start of each rebuild.
     */
    private int posterColor;
    private int gameId;

    private static final int TYPE_GAME_LINK = 0;
    private static final int TYPE_HEADER   = 1;
    private static final int TYPE_ITEM      = 2;

    /**
     * When true, adapter position 0 is the game link row and every other position maps to
     * items[position - 1].
     */
    private boolean showGameLink;


    public GamePostAdapter(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Until this runs, items is null and getCount returns at most 1. If getInstance returns null,
     * nothing is registered and no rows are built.
     */
    public void setData(int gameId, final int gamePostRootId, boolean showGameLink) {
        this.gameId = gameId;
        this.gamePostRootId = gamePostRootId;
        this.showGameLink = showGameLink;


        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
        if (app!=null) {
            SSAPI api = app.getApi();

            // set up to listen for the event that adds comments
            api.notifyForConversations(gameId, this);

            // get notified when a comment has been added
            api.notifyMeOfMethodResult(this, "events.gamePostAdd", new HashMap<String, Object>());

            updateConversation();
        }


    }

    /**
     * Rebuilds items from scratch on the UI thread, so getView, which also runs there, never reads
     * a half-built list. Only an Activity context can post the work; with any other context this
     * does nothing and the old rows stay.
     */
    private void updateConversation() {

        if (ctx instanceof Activity) {
            (((Activity) ctx)).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    items = new ArrayList<>();
                    posterColor = Color.BLACK;

                    VelneMexApplication app = VelneMexApplication.getInstance(ctx);
                    if (app!=null) {
                        SSAPI api = app.getApi();

                        // first get the root post so we can show who made this game post
                        ViewModel vm = new ViewModel();
                        // The root post is read with the same "gamePostId" key used for each child
                        // below, and it becomes the header row.
                        Map<String, Object> args = new HashMap<>();
                        args.put("gamePostId", gamePostRootId);
                        vm.profileImageUrl = api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", args);
                        vm.username = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", args);
                        vm.comment =  api.collectionMan.getValueAsString("gamePost/userText", args);
                        vm.creatorUserId = (Integer)api.collectionMan.getValue("gamePost/creatorUserId", args);
                        vm.creatorRankId = (Integer)api.collectionMan.getValue("gamePost/creatorUser/userRankId", args);
                        vm.gamePostId = gamePostRootId;


                        // get the color of the poster's team in order to color the poster info
                        HashMap<String, Object> map = new HashMap<>();
                        // The team color paths are keyed by gameId, while the team selection is
                        // read with the root post's args. Any value other than "away" picks the
                        // home team's dark color, including an empty or missing value, which
                        // becomes "none".
                        map.put("gameId", gameId);
                        String posterTeam = api.collectionMan.getValueAsString("gamePost/teamSelection", args);
                        if (TextUtils.isEmpty(posterTeam))
                            posterTeam = "none";
                        if ("away".equals(posterTeam)) {
                            posterColor = api.collectionMan.getValueAsColor("game/awayTeam/color1/darkColor", map);
                        } else {
                            posterColor = api.collectionMan.getValueAsColor("game/homeTeam/color1/darkColor", map);
                        }

                        // The root is added before the children so it always sits at index 0,
                        // which the header row and the comment count rely on.
                        items.add(vm);

                        // now get all the children comments
                        ArrayList<Integer> children = (ArrayList<Integer>)  api.collectionMan.getValue("gamePost/childrenGamePostIds", args);
                        // With no child list only the root row is shown. Null child ids are
                        // skipped, so the number of rows can be smaller than the id list.
                        if (children!=null) {
                            for (int i=0, n=children.size(); i<n; i++) {
                                Integer childId = children.get(i);
                                if (childId!=null) {
                                    Map<String, Object> childArgs = new HashMap<>();
                                    childArgs.put("gamePostId", childId);
                                    vm = new ViewModel();
                                    vm.profileImageUrl = api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", childArgs);
                                    vm.username = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", childArgs);
                                    vm.creatorUserId = (Integer)api.collectionMan.getValue("gamePost/creatorUserId", childArgs);
                                    vm.creatorRankId = (Integer)api.collectionMan.getValue("gamePost/creatorUser/userRankId", childArgs);
                                    vm.gamePostId = childId;

                                    // Unlike the root's text, child text is made null-safe and
                                    // trimmed, so a whitespace-only reply counts as empty and
                                    // getView hides its comment view.
                                    String comment = api.collectionMan.getValueAsString("gamePost/userText", childArgs);
                                    if (comment==null)
                                        comment = "";
                                    vm.comment = comment.trim();
                                    items.add(vm);
                                }
                            }
                        }
                    }



                    // Tells the list to redraw from the new items once the rebuild is complete.
                    if (ctx!=null && ctx instanceof Activity) {
                        (((Activity) ctx)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }



    @Override
    public void conversationCallback(Integer conversationId) {
        updateConversation();
    }


    @Override
    public int getViewTypeCount() {
        // Matches the three TYPE_ constants, so a recycled view is only handed back for a row of
        // the same type and its holder fits the layout.
        return 3;
    }

    @Override
    public int getCount() {
        // Example: a root post plus 2 children with the link shown gives 3 + 1 = 4 rows.
        int count = (this.items!=null) ? this.items.size() : 0;
        if (showGameLink)
            count++;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example with the link shown: position 0 becomes -1 and returns null, and position 1
        // returns items[0], the root post.
        if (showGameLink)
            position--;
        return (this.items!=null && position>=0 && position < this.items.size()) ? this.items.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is always the row right after the optional link row, so it is always bound to
        // the root post.
        if (showGameLink) {
            if (position == 0)
                return TYPE_GAME_LINK;
            if (position == 1)
                return TYPE_HEADER;
            return TYPE_ITEM;
        } else {
            if (position == 0)
                return TYPE_HEADER;
            return TYPE_ITEM;
        }
    }


    @Override
    public long getItemId(int position) {
        // Row 0 gets id 0 whether it is the link row or, when no link is shown, the root post's
        // header. Other rows use their post id, or fall back to their position when no item
        // exists.
        if (position == 0)
            return 0; // the first row
        ViewModel item = (ViewModel)getItem(position);
        return item != null ? item.gamePostId : position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from post ids, which stay attached to the same comment across rebuilds.
        return true;
    }


    /**
     * Binds the game summary row from game-level data keyed by gameId, and casts ctx to
     * SSActivity, so it needs that kind of context. For each team it shows the short name and
     * mascot, plus a logo view built from both team colors, the first character of the varsity
     * letter (a space when missing) and the max90Url of the team's first mascot picture, if any.
     */
    private View getGameLinkView(View v) {
        if (v==null) {
            v = View.inflate(ctx, R.layout.game_link_short, null);
        }

        SSAPI api = ((SSActivity)ctx).getApp().getApi();
        HashMap<String, Object> map = new HashMap<>();
        map.put("gameId", gameId);

        TextView awayName = (TextView) v.findViewById(R.id.away_name);
        awayName.setText(api.collectionMan.getValueAsString("game/awayTeam/minTeamName", map));
        TextView awayDetail = (TextView) v.findViewById(R.id.away_mascot);
        awayDetail.setText(api.collectionMan.getValueAsString("game/awayTeam/mascot1", map));

        TextView homeName = (TextView) v.findViewById(R.id.home_name);
        homeName.setText(api.collectionMan.getValueAsString("game/homeTeam/minTeamName", map));
        TextView homeDetail = (TextView) v.findViewById(R.id.home_mascot);
        homeDetail.setText(api.collectionMan.getValueAsString("game/homeTeam/mascot1", map));

        String awayImage = null, homeImage = null;


        ArrayList<Integer> homePictureIds = (ArrayList<Integer>) api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", map);
        ArrayList<Integer> awayPictureIds = (ArrayList<Integer>) api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", map);

        // Only the first picture id is used; a null or empty list leaves the image null.
        if (homePictureIds!=null && homePictureIds.size()>0) {
            if (homePictureIds.get(0) instanceof Integer) {
                Integer homePicId = homePictureIds.get(0);
                if (homePicId != null) {
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("teamPictureId", homePicId);
                    homeImage = api.collectionMan.getValueAsString("teamPicture/max90Url", map1);
                }
            }
        }

        if (awayPictureIds!=null && awayPictureIds.size()>0) {
            if (awayPictureIds.get(0) instanceof Integer) {
                Integer awayPicId = awayPictureIds.get(0);
                if (awayPicId != null) {
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("teamPictureId", awayPicId);
                    awayImage = api.collectionMan.getValueAsString("teamPicture/max90Url", map1);
                }
            }
        }

        MascotLogoView awayLetterView = (MascotLogoView) v.findViewById(R.id.away_letter);
        MascotLogoView homeLetterView = (MascotLogoView) v.findViewById(R.id.home_letter);

        String awayLetter = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", map);
        String homeLetter = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", map);

        int awayColor1 = api.collectionMan.getValueAsColor("game/awayTeam/color1", map);
        int awayColor2 = api.collectionMan.getValueAsColor("game/awayTeam/color2", map);
        int homeColor1 = api.collectionMan.getValueAsColor("game/homeTeam/color1", map);
        int homeColor2 = api.collectionMan.getValueAsColor("game/homeTeam/color2", map);

        homeLetterView.setData(homeColor1, homeColor2, (homeLetter!=null && homeLetter.length()>0) ? homeLetter.charAt(0) : ' ', homeImage);
        awayLetterView.setData(awayColor1, awayColor2, (awayLetter!=null && awayLetter.length()>0) ? awayLetter.charAt(0) : ' ', awayImage);

        String startDate = api.collectionMan.getValueAsString("game/startDateTime", map);
        // The date text is written only when a start date exists.
        if (!TextUtils.isEmpty(startDate)) {
            TextView date = (TextView) v.findViewById(R.id.date);
            date.setText(DateUtil.startDateTimeToMonthDay(startDate));
        }

        return v;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Resolved once because it decides which layout to inflate and whether the header-only
        // field is bound.
        final int type = getItemViewType(position);

        // link to the game -- always first
        if (type == TYPE_GAME_LINK) {
            return getGameLinkView(convertView);
        }


        // the view holder pattern is very good for performance, set up the view
        ViewHolder holder;
        View v = convertView;
        final ViewModel vm;

        // A new view gets a holder whose comment count field is set only for the header layout;
        // item rows leave it null and never read it.
        if (v == null) {
            holder = new ViewHolder();

            if (type == TYPE_HEADER) {
                v = View.inflate(ctx, R.layout.game_post_header, null);
                holder.commentCount = (TextView) v.findViewById(R.id.comment_count);
            } else {
                v = View.inflate(ctx, R.layout.game_post_item, null);
                holder.commentCount = null;
            }

            holder.rankView = (RankView) v.findViewById(R.id.rank_badge);
            holder.rankText = (TextView) v.findViewById(R.id.rank_text);
            holder.posterImage = (CirclePhoto) v.findViewById(R.id.poster_image);
            holder.posterUsername = (TextView) v.findViewById(R.id.poster_username);
            holder.posterComment = (TextView) v.findViewById(R.id.poster_comment);
            v.setTag(holder);

        } else {
            // get the holder from the view
            holder = (ViewHolder) v.getTag();
        }


        // get the model for this row
        vm = (ViewModel) getItem(position);

        int circleColor;
        // the header gets its own circle color and shows the number of comments
        if (type == TYPE_HEADER) {
            circleColor = ctx.getResources().getColor(R.color.game_poster_circle);
            // The root takes one entry, so the count is the number of children: a root plus 3
            // replies gives 3, used both to pick the plural form and as the format argument.
            int pos = items.size() - 1;
            holder.commentCount.setText(ctx.getResources().getQuantityString(
                    R.plurals.comment_count, pos, pos
            ));
        } else {
            circleColor = ctx.getResources().getColor(android.R.color.white);
        }

        // The whole row opens the poster's profile. The listener is set or cleared on every bind
        // because a recycled view keeps the listener of the row it showed before.
        if (ctx != null && ctx instanceof SSActivity) {
            final SSActivity activity = (SSActivity) ctx;

            if (vm.creatorUserId != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //  launch profile
                        Bundle args = new Bundle();
                        args.putInt("profile_id", vm.creatorUserId);
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), args);
                    }
                });
            } else {
                v.setOnClickListener(null);
            }
        }

        // Header rows get the poster circle color and every other row gets white.
        holder.posterImage.setColor(circleColor);
        holder.posterImage.setBackgroundColor(ctx.getResources().getColor(android.R.color.white));

        holder.posterUsername.setText(vm.username);
        holder.posterUsername.setTextColor(posterColor);
        holder.posterComment.setText(vm.comment);

        // The rank lookup calls back later; its result is applied on the UI thread to the holder
        // captured here, if that holder still shows this row. Null data or "NR" hides both badge views.
        if (ctx instanceof SSActivity) {
            final SSActivity activity = (SSActivity) ctx;

            // show the poster's rank badge
            if (vm != null && vm.creatorRankId != null && holder != null && holder.rankView != null && holder.rankText != null) {
                final ViewHolder finalHolder = holder;
                // Marks the holder with this row's model before the request starts; binding the
                // holder to another row later overwrites the mark.
                holder.rankFor = vm;
                Ranks ranks = new Ranks();
                ranks.getRankData(activity.getApp().getApi(), vm.creatorRankId, new Ranks.onGotRankData() {
                    @Override
                    public void gotRankData(final Ranks.RankData data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalHolder.rankFor != vm)
                                    return;
                                if (data == null) {
                                    finalHolder.rankView.setVisibility(View.GONE);
                                    finalHolder.rankText.setVisibility(View.GONE);
                                } else {
                                    if (!"NR".equals(data.abbreviationDisplay)) {
                                        finalHolder.rankView.setColor(data.color);
                                        finalHolder.rankText.setText(data.abbreviationDisplay);
                                        finalHolder.rankView.setVisibility(View.VISIBLE);
                                        finalHolder.rankText.setVisibility(View.VISIBLE);
                                    } else {
                                        finalHolder.rankView.setVisibility(View.GONE);
                                        finalHolder.rankText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (holder != null && holder.rankView != null && holder.rankText != null) {
                // Without a rank id the badge is hidden and the mark is cleared, so a callback
                // still pending for an earlier row of this holder is ignored.
                holder.rankFor = null;
                holder.rankView.setVisibility(View.GONE);
                holder.rankText.setVisibility(View.GONE);
            }
        }



        // set the visibility of the comment depending on whether or not there is a comment
        if (TextUtils.isEmpty(vm.comment)) {
            holder.posterComment.setVisibility(View.GONE);
        } else {
            holder.posterComment.setVisibility(View.VISIBLE);
        }


        // Download the profile image using Picasso and load it into the ImageView
        if  (vm!=null) {
            // With no URL, the pending request is canceled so an image still loading for the row
            // this view showed before cannot land in it, and the old image is cleared.
            if (vm.profileImageUrl != null && vm.profileImageUrl.length() >= 1) {
                Picasso.with(ctx)
                        .load(vm.profileImageUrl)
                        .into(holder.posterImage.getImageView());
            } else {
                Picasso.with(ctx)
                        .cancelRequest(holder.posterImage.getImageView());
                // clear any previous image
                holder.posterImage.getImageView().setImageDrawable(null);
            }
        }

        return v;



    }

    @Override
    public void apiCallback(SSMap results) {

    }

    @Override
    public void collectionCallback(String collection, SSMap results) {

    }

    @Override
    public void methodCallback(SSMap results) {
        // when we get this method, it is done
        if (results!=null && "events.gamePostAdd".equals(results.getString("method"))) {
            updateConversation();
        }
    }


    /**
     * Cached child views of one row, stored as the view's tag. rankFor records which ViewModel the
     * last rank request was started for and is compared by identity.
     */
    class ViewHolder {
        RankView rankView;
        TextView rankText;
        CirclePhoto posterImage;
        TextView posterUsername;
        TextView posterComment;
        TextView commentCount;
        ViewModel rankFor;
    }

    /**
     * Row data read from the store during a rebuild. creatorUserId and creatorRankId may be null,
     * which turns off the profile click and the rank badge.
     */
    class ViewModel {
        String profileImageUrl;
        String username;
        String comment;
        long gamePostId;
        Integer creatorUserId;
        Integer creatorRankId;
    }
}
