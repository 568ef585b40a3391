/*
 * Feeds a RecyclerView that shows one team chat thread. Row 0 is the top post, an optional row 1
 * links to the team, and the remaining rows are replies, all taken from repliesList, whose first
 * map is the top post. refresh fetches the thread with games.posts.get, drops the parent and
 * hidden posts, and swaps the new list in on the UI thread. onBindViewHolder then fills each row
 * from the post map plus user, team, composite and open-graph values held by the collection
 * managers. Binding does nothing until setActivity supplies an activity. setGamePostId starts the
 * team watch and notifications, and cleanup undoes them. Cheer taps are buffered per holder and
 * sent two seconds after the last tap.
 */
package com.velnemex.velnemex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.CollectionManager;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.moreactions.CopyPostURLAction;
import com.velnemex.velnemex.moreactions.DeletePostAction;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.moreactions.MuteUserAction;
import com.velnemex.velnemex.moreactions.ReportPostAction;
import com.velnemex.velnemex.moreactions.SharePostAction;
import com.velnemex.velnemex.moreactions.UnmuteUserAction;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.TeamChatDetailScreen;
import com.velnemex.velnemex.screens.TeamScreen;
import com.velnemex.velnemex.screens.ViewImageScreen;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.InternalBrowserLinkifier;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.UserProfilePhoto;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the adapter and also as the apiCallback it registers in setGamePostId. Its own callback
 * methods are empty, so those registrations deliver nothing that this class uses.
 */
public class TeamChatDetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements apiCallback {

    /**
     * View types returned by getItemViewType. onCreateViewHolder inflates a different layout for
     * each one.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_TEAM_LINK = 1;
    private static final int TYPE_REPLY = 2;

    /**
     * Host activity, supplied by setActivity. Binding, navigation, resources and the UI-thread
     * posts in refresh and the cheer callback all go through it. onBindViewHolder returns early
     * while it is null.
     */
    private SSActivity activity;
    /**
     * Cache read for user, composite and parent-post values while binding. It has no null check,
     * so it must be set before any row is bound.
     */
    private CollectionManager apiCollectionMgr;

    /**
     * Id of the thread's post. refresh sends it as the single entry of gamePostIds.
     */
    private int gamePostId;
    private boolean showTeamLink;
    /**
     * Team whose link row is drawn. It is also sent with teams.watch and teams.unwatch, and passed
     * to screens opened from rows. cleanup resets it to 0.
     */
    private int teamId;

    /**
     * Held weakly so the adapter does not keep the list view alive. cleanup clears it, after which
     * scrollToEnd does nothing.
     */
    private WeakReference<RecyclerView> chatListView;

    /**
     * The cheer icon grows from 1.0 to 1.5 times its size and then shrinks back, each phase
     * centred on the icon.
     */
    private static final float CHEER_ANIM_START_SCALE = 1.0f;
    private static final float CHEER_ANIM_END_SCALE = 1.5f;

    /**
     * Raw list of post maps. Index 0 is the top post and the rest are replies. refresh replaces it
     * as a whole on the UI thread. Items that are not maps are skipped when bound.
     */
    private ArrayList repliesList = new ArrayList();
    /**
     * Parent id read from the first post of the latest refresh. Posts with this id are filtered
     * out of the list. It keeps its previous value when a refresh returns no posts.
     */
    private Integer parentGamePostId = -1;

    /**
     * Shared by all holders to delay cheer sends. Each holder keeps its own pending Runnable so it
     * can be cancelled separately.
     */
    private final Handler timerHandler = new Handler();

    /**
     * Receives reply-button taps. It stays null until set, and taps are ignored while it is null.
     */
    private OnReplyClickedListener onReplyClickedListener;

    /**
     * Position 0 is always the top post. Position 1 is the team link only while showTeamLink is
     * set. Every other position is a reply. For example, with the link shown, positions 0, 1, 2
     * give TOP, TEAM_LINK, REPLY. Without it they give TOP, REPLY, REPLY.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOP;
        } else {
            if (showTeamLink && position == 1) {
                return TYPE_TEAM_LINK;
            }
            return TYPE_REPLY;
        }
    }

    public void setOnReplyClickedListener(OnReplyClickedListener listener) {
        onReplyClickedListener = listener;
    }

    /**
     * The RecyclerView is kept only through a weak reference. scrollToEnd posts its scroll to that
     * view.
     */
    public void setActivity(SSActivity activity, RecyclerView chatListView) {
        this.activity = activity;
        this.chatListView = new WeakReference<>(chatListView);
    }

    public void setApiCollectionMgr(CollectionManager apiCollectionMgr) {
        this.apiCollectionMgr = apiCollectionMgr;
    }

    @Override
    public int getItemCount() {
        // The team link row adds one row without taking a list entry. For example, 4 posts with
        // the link shown give 5 rows: top, link, then three replies.
        return showTeamLink ? repliesList.size() + 1: repliesList.size();
    }

    /**
     * Stores the ids that refresh and the team-link row use. It registers for post add and update
     * method results and queues a teams.watch request with a one-element teamIds list. cleanup
     * reverses these registrations.
     */
    public void setGamePostId(SSAPI api, final int teamId, int gamePostId) {
        this.gamePostId = gamePostId;
        this.teamId = teamId;

        api.notifyMeOfMethodResult(this, "events.gamePostAdd", new HashMap());
        api.notifyMeOfMethodResult(this, "events.gamePostUpdate", new HashMap());

        // The anonymous HashMap initializer runs immediately, so the map holds the teamId passed
        // in at this call.
        api.addRequestWhenConnected("teams.watch", new HashMap() {{
                put("teamIds", new ArrayList() {{
                    add(teamId);
                }});
            }},
            this);
    }

    /**
     * Reverses setGamePostId: it stops both notifications and queues teams.unwatch for the current
     * team with a callback that ignores the reply. It then drops the list view reference and
     * zeroes teamId.
     */
    public void cleanup(SSAPI api) {
        api.stopNotifyingOfMethodResult(this, "events.gamePostAdd");
        api.stopNotifyingOfMethodResult(this, "events.gamePostUpdate");

        // The initializer reads teamId while the request is built, which is before the reset
        // below. That is why the unwatch still names the watched team.
        api.addRequestWhenConnected("teams.unwatch", new HashMap() {{
            put("teamIds", new ArrayList() {{
                add(teamId);
            }});
        }}, new apiCallback() {
            @Override
            public void apiCallback(SSMap response) {

            }

            @Override
            public void methodCallback(SSMap response) {

            }

            @Override
            public void collectionCallback(String collectionName, SSMap collection) {

            }
        });
        // After this, scrollToEnd finds no RecyclerView and skips the scroll.
        chatListView.clear();

        this.teamId = 0;
    }


    /**
     * Holds the views of the team link row. onBindViewHolder fills them from cached team values
     * and makes the content area open the team screen.
     */
    class TeamLinkViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout content;
        final MascotLogoView teamLetter;
        final TextView teamName;
        final TextView teamMascot;

        public TeamLinkViewHolder(View view, boolean isTeamLink) {
            super(view);

            teamLetter = view.findViewById(R.id.team_letter);
            teamName = view.findViewById(R.id.team_name);
            teamMascot = view.findViewById(R.id.team_mascot);
            content = view.findViewById(R.id.content);
        }
    }

    /**
     * Holds the views of a post row, whether top or reply, plus per-binding state. This state is
     * the id of the post now shown, its server cheer count, taps not yet sent, and the pending
     * send Runnable.
     */
    class GamePostViewHolder extends RecyclerView.ViewHolder {
        final TextView usernameView;
        final UserProfilePhoto userPhotoView;
        final TextView userTextView;
        final ImageView userImage;
        final ImageView cheersImageView;
        final TextView cheersTextView;
        final TextView replyCount;
        final TextView openGraphCaption;
        final LinearLayout openGraphContent;
        final ImageView openGraphImage;
        final TextView openGraphTitle;
        final TextView openGraphUrl;
        final RelativeLayout userImageParent;
        final LinearLayout replyButton;
        final LinearLayout cheerButton;
        final LinearLayout moreButton;
        final ImageView videoIcon;
        final ImageView cheerImage;
        final TextView cheerText;
        final ImageView moreImage;
        final ImageView replyImageView;

        /**
         * Looked up only for reply layouts, so they stay null in the top-post holder.
         * onBindViewHolder touches them only for non-zero positions.
         */
        TextView relativeTime;
        ImageView clockImage;

        /**
         * Id of the post currently bound, or -1 when the map has none. Click listeners read it
         * when clicked rather than when bound, so a recycled holder acts on its current post.
         */
        int gamePostId = -1;

        /**
         * cheerBuffer counts taps not yet sent. cheerCount is the count from the post map. The
         * shown count is their sum.
         */
        int cheerBuffer;
        int cheerCount;

        /**
         * Pending delayed send for this holder's buffered cheers, or null. Each tap replaces it,
         * and a rebind flushes it.
         */
        Runnable timerRunnable;

        /**
         * The isTopPost flag picks the tint of the action icons and text: white for the top post
         * and grey 0xFF666666 for replies. Only reply layouts have a time label and clock icon.
         * cheersTextView and cheerText are looked up by the same id, as are cheersImageView and
         * cheerImage, so each pair refers to one view.
         */
        public GamePostViewHolder(View view, boolean isTopPost) {
            super(view);

            usernameView = (TextView)view.findViewById(R.id.user_name);

            cheerImage = view.findViewById(R.id.cheer_img);
            cheerText = view.findViewById(R.id.cheer_text);
            moreImage = view.findViewById(R.id.more_image);
            replyImageView = view.findViewById(R.id.reply_image);


            if (!isTopPost) {
                relativeTime = (TextView)view.findViewById(R.id.relative_time);
                relativeTime.setTextColor(0xFF666666);
                clockImage = view.findViewById(R.id.clock_image);
                clockImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);

                cheerImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
                cheerText.setTextColor(0xFF666666);
                moreImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
                replyImageView.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
            } else {
                cheerImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                cheerText.setTextColor(Color.WHITE);
                moreImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                replyImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

            userTextView = (TextView)view.findViewById(R.id.user_text);
            userImageParent = (RelativeLayout)view.findViewById(R.id.user_image_parent);
            userImage = (ImageView)view.findViewById(R.id.user_image);
            videoIcon = view.findViewById(R.id.video_icon);
            replyButton = (LinearLayout) view.findViewById(R.id.reply_button);
            cheerButton = (LinearLayout) view.findViewById(R.id.cheer_button);
            moreButton = (LinearLayout) view.findViewById(R.id.more_button);

            userPhotoView = (UserProfilePhoto)view.findViewById(R.id.user_profile_pic);
            userPhotoView.setStrokeWidth(0);

            cheersTextView = (TextView)view.findViewById(R.id.cheer_text);
            cheersImageView = (ImageView)view.findViewById(R.id.cheer_img);
            replyCount = (TextView)view.findViewById(R.id.reply_text);


            openGraphContent = view.findViewById(R.id.opengraph_content);
            openGraphImage = view.findViewById(R.id.opengraph_image);
            openGraphCaption = view.findViewById(R.id.opengraph_caption);
            openGraphTitle = view.findViewById(R.id.opengraph_title);
            openGraphUrl = view.findViewById(R.id.opengraph_url);

        }
    }

    /**
     * Maps each view type to its layout. The team link gets TeamLinkViewHolder. The top post and
     * replies both use GamePostViewHolder, with isTopPost set only for TYPE_TOP.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_TEAM_LINK) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.team_link, viewGroup, false);
            return new TeamLinkViewHolder(v, true);
        } else if(viewType == TYPE_TOP) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.team_chat_top, viewGroup, false);
            return new GamePostViewHolder(v, true);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.team_chat_reply, viewGroup, false);
            return new GamePostViewHolder(v, false);
        }

    }

    /**
     * Binds one row. The team link row is filled from team collection values. Any other row takes
     * its post map from repliesList and fills the author, time, text, reply count, media,
     * open-graph preview and action buttons. If the activity, app or API is missing, or the post
     * map or its creator id is missing, the method returns and the holder keeps whatever it showed
     * before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VelneMexApplication app = null;
        if (activity != null) {
            app = activity.getApp();
        }

        SSAPI api = null;
        if (app != null) {
            api = app.getApi();
        }

        if (api == null) {
            return;
        }

        // The team link is keyed only by teamId. Nothing in repliesList is read for this row.
        if (showTeamLink && position == 1) {
            final TeamLinkViewHolder holder = (TeamLinkViewHolder) viewHolder;

            Map teamIdMap = new HashMap();
            teamIdMap.put("teamId", teamId);

            String minTeamName = api.collectionMan.getValueAsString("team/minTeamName", teamIdMap);
            String mascot = api.collectionMan.getValueAsString("team/mascot1", teamIdMap);
            String varsityLetter = api.collectionMan.getValueAsString("team/varsityLetter", teamIdMap);
            int teamColor1 = api.collectionMan.getValueAsColor("team/color1", teamIdMap);
            int teamColor2 = api.collectionMan.getValueAsColor("team/color2", teamIdMap);

            ArrayList pictureList = (ArrayList)api.collectionMan.getValue("team/mascotTeamPictureIds", teamIdMap);
            String picUrl = null;
            // Only the first mascot picture id is used, and only when it is an Integer. Otherwise
            // picUrl stays null.
            if (pictureList != null && pictureList.size() > 0) {
                Object picId = pictureList.get(0);
                if (picId instanceof Integer) {
                    Integer teamPictureId = (Integer) picId;
                    if (teamPictureId != null) {
                        Map picMap = new HashMap();
                        picMap.put("teamPictureId", teamPictureId);
                        picUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", picMap);
                    }
                }
            }

            // The letter falls back to a space when varsityLetter is null or empty.
            if (holder.teamLetter != null) {
                holder.teamLetter.setData(teamColor1, teamColor2,
                        (varsityLetter != null && varsityLetter.length() > 0) ? varsityLetter.charAt(0) : ' ',
                        picUrl);
            }

            holder.teamName.setText(minTeamName);
            holder.teamMascot.setText(mascot);

            // set click link to open team screen
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("teamId", teamId);
                    ScreenManager.activateScreen(activity, new TeamScreen(), bundle, ScreenManager.ActivateFlags.NONE, ScreenManager.Animate.FORWARD);
                }
            });
        } else {
            final GamePostViewHolder holder = (GamePostViewHolder) viewHolder;


            int index;
            // The link row takes position 1 without a list entry, so later positions move back by
            // one. For example, with the link shown, position 2 reads index 1, and position 0
            // still reads index 0.
            if (showTeamLink && position > 0) {
                index = position - 1;
            }
            else {
                index = position;
            }

            // Guards against a position past the list, such as a bind arriving while the row count
            // and list disagree. The row is left untouched in that case.
            if (index >= repliesList.size()) {
                return;
            }

            Object itemMap = repliesList.get(index);
            if (itemMap == null || !(itemMap instanceof Map))
                return;

            final Map gamePost = (Map)itemMap;

            final Object userIdObj = gamePost.get("creatorUserId");
            if (userIdObj == null)
                return;

            Map params = new HashMap();
            params.put("userId", userIdObj);

            // Taps still waiting from the previous binding are sent now, before the holder is
            // reassigned to this post.
            if (holder.timerRunnable != null) {
                timerHandler.removeCallbacks(holder.timerRunnable);
                if (holder.cheerBuffer > 0) {
                    // Runs the previous post's send at once. holder.gamePostId and cheerBuffer
                    // still hold the old post's values here, so the taps reach the right post
                    // before both fields are overwritten below.
                    holder.timerRunnable.run();
                }
                holder.timerRunnable = null;
            }

            final Object gamePostIdObj = gamePost.get("gamePostId");
            if (gamePostIdObj != null) {
                // The id is parsed from its string form, so an Integer, Long or numeric string all
                // work. A value that is not numeric throws NumberFormatException.
                holder.gamePostId = Integer.parseInt(gamePostIdObj.toString());
            }
            else {
                holder.gamePostId = -1;
            }

            final Object cheersObj = gamePost.get("cheers");
            if (cheersObj != null) {
                holder.cheerCount = Integer.parseInt(cheersObj.toString());
            }
            else {
                holder.cheerCount = 0;
            }
            // Every bind starts fresh for this post: the count comes from the post map and the
            // buffer starts again at 0.
            holder.cheerBuffer = 0;

            // Shows the server count alone. cheersClickListener later adds the buffered taps to
            // it.
            holder.cheersTextView.setText(activity.getResources().getQuantityString(R.plurals.cheer_count, holder.cheerCount, holder.cheerCount));

            holder.userPhotoView.setUserId(activity, Integer.parseInt(userIdObj.toString()));

            Object rankedId = apiCollectionMgr.getValue("user/userRankId", params);
            // The rank id may arrive as Integer or Long. A Long is narrowed to int.
            if (rankedId != null && rankedId instanceof Integer) {
                holder.userPhotoView.setRankId(activity, (Integer)rankedId);
            } else if (rankedId != null && rankedId instanceof Long) {
                holder.userPhotoView.setRankId(activity, (int) (long)(Long)rankedId);
            }


            // Name fallback order is username, then fullName, then the literal "Unknown". The raw
            // username, which may be empty, is kept for the reply listener and the share text.
            final String username = apiCollectionMgr.getValueAsString("user/username", params);
            if (!TextUtils.isEmpty(username)) {
                holder.usernameView.setText(username);
            }
            else {
                String tempName = apiCollectionMgr.getValueAsString("user/fullName", params);
                if (!TextUtils.isEmpty(tempName)) {
                    holder.usernameView.setText(tempName);
                }
                else {
                    holder.usernameView.setText("Unknown");
                }
            }

            holder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", Integer.parseInt(userIdObj.toString()));
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                }
            });


            // Position 0 uses the top layout, which has no time label, so only replies show a
            // posted time.
            if (position != 0) {

                String postedDateTime = (String)gamePost.get("postedDateTime");
                if (!TextUtils.isEmpty(postedDateTime)) {
                    try {
                        // postedDateTime is read as UTC in "yyyy-MM-dd HH:mm:ss" form with a US
                        // locale, then shown through UIManager.getTimeString. A parse failure or
                        // an empty value shows "?".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        holder.relativeTime.setText(UIManager.getTimeString(sdf.parse(postedDateTime), true));
                    } catch (java.text.ParseException ex) {
                        holder.relativeTime.setText("?");
                    }
                } else {
                    holder.relativeTime.setText("?");
                }
            }

            // The top post counts the thread's replies as the list size minus itself, never below
            // 0. For example, 4 posts give "3 replies" and 2 posts give "1 reply".
            if (position == 0) {
                int replyCount = repliesList.size() - 1;
                if (replyCount < 0)
                    replyCount = 0;

                if (replyCount == 1) {
                    holder.replyCount.setText("1 reply");
                } else {
                    holder.replyCount.setText(replyCount + " replies");
                }
            } else {
                // Tapping a reply opens a new detail screen for that reply. The listener checks
                // holder.gamePostId when tapped and does nothing when it is -1.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.gamePostId != -1) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("gamePostId", holder.gamePostId);
                            bundle.putInt("teamId", teamId);
                            ScreenManager.activateScreen(activity, new TeamChatDetailScreen(), bundle);
                        }
                    }
                });
            }

            // Text is linkified with the post id as context. A reply whose parent's creator has a
            // non-empty display name gets an "@name - " prefix. If the parent, its creator or the
            // name is missing, the plain linkified text is shown.
            Object userTextObj = gamePost.get("userText");
            if (userTextObj != null && userTextObj instanceof String) {
                Map gamePostMap = new HashMap();
                gamePostMap.put("gamePostId", gamePostIdObj);

                Integer parentPostId = (Integer)gamePost.get("parentGamePostId");

                if (parentPostId != null) {
                    Map parentPostMap = new HashMap();
                    parentPostMap.put("gamePostId", parentPostId);

                    Integer creatorUserId = (Integer) apiCollectionMgr.getValue("gamePost/creatorUserId", parentPostMap);
                    if (creatorUserId != null) {
                        Map userMap = new HashMap();
                        userMap.put("userId", creatorUserId);

                        String displayUsername = apiCollectionMgr.getValueAsString("user/displayName", userMap);
                        if (!TextUtils.isEmpty(displayUsername)) {
                            final Spannable content = new SpannableString("@" + displayUsername + " - " +
                                    InternalBrowserLinkifier.getLinkifiedText(userTextObj.toString(),
                                            gamePostMap,
                                            activity,
                                            api));
                            // Bold runs from index 1, after the @, up to but not including
                            // displayUsername.length()+2. For example, a 3-letter name bolds
                            // indices 1 to 4: the name and the space after it.
                            content.setSpan(new StyleSpan(Typeface.BOLD), 1, displayUsername.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.userTextView.setText(content);
                        }
                        else {
                            holder.userTextView.setText(InternalBrowserLinkifier.getLinkifiedText(userTextObj.toString(),
                                    gamePostMap,
                                    activity,
                                    api));
                        }
                    }
                    else {
                        holder.userTextView.setText(InternalBrowserLinkifier.getLinkifiedText(userTextObj.toString(),
                                gamePostMap,
                                activity,
                                api));
                    }
                }
                else {
                    holder.userTextView.setText(InternalBrowserLinkifier.getLinkifiedText(userTextObj.toString(),
                            gamePostMap,
                            activity,
                            api));
                }
            }
            else {
                // Non-string or missing text clears the view, so a recycled row shows no earlier
                // post's text.
                holder.userTextView.setText("");
            }

            // update reply text
            boolean isVideo = false;
            // Reply rows count their own children from childrenGamePostIds, with a capital-R
            // label. A missing list counts as 0, which gives "0 Replies".
            if (position != 0) {
                ArrayList childrenGamePostIds = (ArrayList) gamePost.get("childrenGamePostIds");
                int childPostCount = childrenGamePostIds == null ? 0 : childrenGamePostIds.size();

                if (childPostCount == 1) {
                    holder.replyCount.setText("1 Reply");
                }
                else {
                    holder.replyCount.setText(childPostCount + " Replies");
                }
            }

            // A composite id means attached media. Without one, any pending image load is
            // cancelled and the media area is hidden and emptied, so a recycled row shows no old
            // image.
            Integer compositeObj = (Integer)gamePost.get("compositeId");
            Map compositeIdMap = null;
            String url = null;
            if (compositeObj == null) {
                Picasso.with(activity).cancelRequest(holder.userImage);
                holder.userImageParent.setVisibility(View.GONE);
                holder.userImage.setImageDrawable(null);
            }
            else {
                compositeIdMap = new HashMap();
                compositeIdMap.put("compositeId", compositeObj);

                // The picture thumbnail is tried first. When it is empty, the video thumbnail is
                // tried and the media is marked as video.
                url = apiCollectionMgr.getValueAsString("composite/compositePictureThumbnailUrl", compositeIdMap);
                holder.videoIcon.setVisibility(View.GONE);

                isVideo = false;
                if (TextUtils.isEmpty(url)) {
                    url = apiCollectionMgr.getValueAsString("composite/videoCompositeThumbnailUrl", compositeIdMap);
                    isVideo = true;
                }

                if (!TextUtils.isEmpty(url)) {
                    final boolean finalIsVideo1 = isVideo;
                    // The media area becomes visible only after the image loads, and the play icon
                    // is shown only for video. A failed load hides the area again.
                    Picasso.with(activity)
                            .load(url)
                            .into(holder.userImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.userImageParent.setVisibility(View.VISIBLE);

                                    if (finalIsVideo1)
                                        holder.videoIcon.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    holder.userImageParent.setVisibility(View.GONE);
                                    holder.userImage.setImageDrawable(null);
                                }
                            });
                } else {
                    Picasso.with(activity).cancelRequest(holder.userImage);
                    holder.userImageParent.setVisibility(View.GONE);
                    holder.userImage.setImageDrawable(null);
                }

                final boolean finalIsVideo = isVideo;
                // Opens the image viewer with the composite id. For video, the playable URL is
                // looked up by the holder's current post id when tapped and added to the bundle.
                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("compositeId", compositeObj);
                        if (finalIsVideo) {
                            Map params = new HashMap();
                            params.put("gamePostId", holder.gamePostId);

                            String url = apiCollectionMgr.getValueAsString("gamePost/composite/videoCompositeUrl", params);
                            bundle.putString("videoUrl", url);
                        }
                        if (finalIsVideo || compositeObj != null) {
                            ScreenManager.activateScreen(activity, new ViewImageScreen(), bundle);
                        }
                    }
                });
            }

            // The shared cheer listener finds the holder through the view tag. That lets one
            // listener instance serve every row.
            holder.cheerButton.setTag(holder);
            holder.cheerButton.setOnClickListener(cheersClickListener);

            // Position and raw username are captured at bind time for the reply callback. The post
            // id is read from the holder when tapped.
            final int pos = position;
            final String finalUser = username;
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onReplyClickedListener != null) {
                        onReplyClickedListener.onReplyClicked(holder.gamePostId, pos, finalUser);
                    }
                }
            });
            // Open-graph values are keyed by the post id just stored on the holder. If the map had
            // no id, they are looked up with -1.
            params = new HashMap();
            params.put("gamePostId", holder.gamePostId);

            String openGraphUrl = api.collectionMan.getValueAsString("gamePost/openGraphImageUrl", params);
            final String openGraphTitle = api.collectionMan.getValueAsString("gamePost/openGraphTitle", params);
            final String openGraphCaption = api.collectionMan.getValueAsString("gamePost/openGraphDescription", params);
            final String openGraphClickUrl = api.collectionMan.getValueAsString("gamePost/openGraphClickUrl", params);
            final String openGraphDisplayUrl = api.collectionMan.getValueAsString("gamePost/openGraphDisplayUrl", params);

            // Cancels any image load still pending for this view and clears the image before the
            // new post's preview is decided. Without this, a late load from an earlier binding
            // could show up.
            Picasso.with(this.activity).cancelRequest(holder.openGraphImage);
            holder.openGraphImage.setImageResource(0);
            // The preview box is shown when there is an image URL, a caption or a title. The
            // display URL alone does not show it.
            if (!TextUtils.isEmpty(openGraphUrl) || !TextUtils.isEmpty(openGraphCaption) || !TextUtils.isEmpty(openGraphTitle)) {
                holder.openGraphContent.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(openGraphUrl)) {
                    Picasso.with(this.activity)
                            .load(openGraphUrl)
                            .into(holder.openGraphImage);
                }

                if (!TextUtils.isEmpty(openGraphCaption)) {
                    holder.openGraphCaption.setText(openGraphCaption);
                } else {
                    holder.openGraphCaption.setText("");
                }

                if (!TextUtils.isEmpty(openGraphClickUrl)) {
                    holder.openGraphContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (activity != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", openGraphClickUrl);
                                ScreenManager.activateScreen(activity, new WebScreen(), bundle);
                            }
                        }
                    });

                } else {
                    // The click listener is removed when there is no click URL, so a recycled row
                    // does not open an earlier post's link.
                    holder.openGraphContent.setOnClickListener(null);
                }

                if (!TextUtils.isEmpty(openGraphDisplayUrl)) {
                    holder.openGraphUrl.setText(openGraphDisplayUrl);
                } else {
                    holder.openGraphUrl.setText("");
                }

                if (!TextUtils.isEmpty(openGraphTitle)) {
                    holder.openGraphTitle.setText(openGraphTitle);
                } else {
                    holder.openGraphTitle.setText("");
                }
            }
            else {
                holder.openGraphContent.setVisibility(View.GONE);
            }


            // Built on each bind. The menu holds share, copy-URL when the post has a URL, and then
            // delete for the user's own post, or report and mute/unmute for anyone else's. It
            // opens only when the current user id is known and not -1.
            final Integer creatorUserId = (Integer)gamePost.get("creatorUserId");
            final String url1 = (String)gamePost.get("url");
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null) {
                        int currUserId = -1;
                        VelneMexApplication app = activity.getApp();
                        if (app != null) {
                            SSAPI api = app.getApi();
                            if (api != null) {
                                currUserId = api.getUserId();
                            }
                        }

                        if (currUserId != -1) {
                            ArrayList list = new ArrayList();

                            // The share text uses the raw username and the text as displayed,
                            // including any "@name - " prefix added above.
                            String sharePostTemplate = activity.getResources().getString(R.string.share_gamepost_template, username, holder.userTextView.getText().toString(), url1);

                            SharePostAction sharePostAction = new SharePostAction(activity);
                            sharePostAction.setData(sharePostTemplate);
                            list.add(sharePostAction);

                            if (!TextUtils.isEmpty(url1)) {
                                CopyPostURLAction copyPostURLAction = new CopyPostURLAction(activity);
                                copyPostURLAction.setData(url1);
                                list.add(copyPostURLAction);
                            }

                            // add delete post if they created it
                            if (creatorUserId != null && creatorUserId.equals(currUserId)) {
                                DeletePostAction deletePostAction = new DeletePostAction(activity);
                                deletePostAction.setData(holder.gamePostId, new DeletePostAction.OnDeletedPost() {
                                    @Override
                                    public void onPostDeleted() {
                                        // just refresh based on the viewscreen type
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Deleting the top post leaves nothing to show, so
                                                // the screen is closed. Deleting a reply reloads the
                                                // thread instead. pos is the position captured at
                                                // bind time.
                                                if (pos == 0) {
                                                    activity.onBackPressed();
                                                }
                                                else {
                                                    refresh(null);
                                                }
                                            }
                                        });
                                    }
                                });
                                list.add(deletePostAction);
                            }
                            else {
                                // report post
                                ReportPostAction report = new ReportPostAction(activity);
                                report.setData(holder.gamePostId);
                                list.add(report);

                                // add mute/unmute
                                if (MuteManager.getInstance().isMuted(creatorUserId)) {
                                    UnmuteUserAction unmuteUserAction = new UnmuteUserAction(activity);
                                    unmuteUserAction.setData(creatorUserId);
                                    list.add(unmuteUserAction);
                                }
                                else{
                                    MuteUserAction muteUserAction = new MuteUserAction(activity);
                                    muteUserAction.setData(creatorUserId);
                                    list.add(muteUserAction);
                                }
                            }

                            // The actions are passed to the dialog as a Parcelable array.
                            MoreDialog moreDialog = MoreDialog.newInstance(activity, (Parcelable[]) list.toArray(new Parcelable[0]));
                            moreDialog.show(activity.getSupportFragmentManager(), "more_dialog");
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests the whole thread for gamePostId and rebuilds repliesList from the
     * gamePostCollection list. The listener is called only after the swap. It is not called when
     * the app or API is missing or the response lacks response, result, collections or
     * gamePostCollection.
     */
    public void refresh(final TeamChatDetailListAdapter.OnRefreshDoneListener listener) {
        Map map = new HashMap();
        map.put("gamePostIds", new ArrayList(Arrays.asList(gamePostId)));

        // activity is used without a null check here, so refresh needs setActivity to have been
        // called first.
        VelneMexApplication app = activity.getApp();
        if (app != null) {
            SSAPI api = app.getApi();
            if (api != null) {
                api.addRequestWhenConnected("games.posts.get", map, new apiCallback() {
                    @Override
                    public synchronized void apiCallback(SSMap response) {
                        SSMap result = response.getMap("response");
                        if (result == null) {
                            return;
                        }

                        SSMap data = result.getMap("result");
                        if (data == null) {
                            return;
                        }

                        SSMap collectionsMap = data.getMap("collections");
                        if (collectionsMap != null) {
                            SSMap gamePostCollection = collectionsMap.getMap("gamePostCollection");

                            if (gamePostCollection != null) {
                                // This local list shadows the field. The field changes only in the
                                // UI-thread Runnable below.
                                ArrayList repliesList = (ArrayList)gamePostCollection.getObject("list");
                                if (repliesList == null)
                                    repliesList = new ArrayList();

                                if (repliesList.size() > 0) {
                                    // The parent id comes from the first post returned, on the
                                    // basis that it is shared by the posts in the thread.
                                    Map gamePost = (Map)repliesList.get(0);
                                    parentGamePostId = (Integer) gamePost.get("parentGamePostId");
                                }

                                // remove all the posts with the parentPostId and hidden posts
                                ArrayList newList = new ArrayList();
                                final ListIterator listIterator = repliesList.listIterator();
                                while (listIterator.hasNext()) {
                                    Object o = listIterator.next();
                                    if (o instanceof Map) {
                                        Map currMap = (Map) o;

                                        // A post is dropped when its id equals the parent id, or
                                        // when hideLevel is present and non-zero. A null hideLevel
                                        // keeps the post. Non-map entries are dropped.
                                        Integer level = (Integer) currMap.get("hideLevel");
                                        Integer postId = (Integer) currMap.get("gamePostId");

                                        boolean remove = false;
                                        if (postId != null && postId.equals(parentGamePostId)) {
                                            remove = true;
                                        } else if (level != null && level != 0) {
                                            remove = true;
                                        }

                                        if (!remove) {
                                            newList.add(currMap);
                                        }
                                    }
                                }

                                // The callback may run off the UI thread, so the new list and the
                                // adapter notifications are posted to it. The listener runs after
                                // the data is marked changed.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TeamChatDetailListAdapter.this.repliesList = newList;
                                        notifyDataSetChanged();

                                        // update the main post too
                                        notifyItemChanged(0);

                                        if (listener != null) {
                                            listener.onRefreshDone();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void methodCallback(SSMap map) {

                    }

                    @Override
                    public void collectionCallback(String s, SSMap ssMap) {

                    }
                });
            }
        }
    }

    /**
     * Adding or removing the link row shifts every later position, so the whole list is rebound.
     */
    public void setShowTeamLink(boolean showTeamLink) {
        this.showTeamLink = showTeamLink;
        notifyDataSetChanged();
    }

    /**
     * Scrolls to the last row once the RecyclerView has finished pending work. It does nothing
     * after cleanup or once the view has been collected.
     */
    public void scrollToEnd() {
        final RecyclerView recycler = chatListView.get();
        if (recycler != null) {
            recycler.post(new Runnable() {
                @Override
                public void run() {
                    // The last row index is the list size minus one, plus one when the link row is
                    // shown, and never below 0. For example, 3 posts with the link shown give 4
                    // rows and scroll to 3. An empty list scrolls to 0.
                    int lastPosition = repliesList.size() - 1;
                    if (showTeamLink) {
                        ++lastPosition;
                    }

                    if (lastPosition < 0) {
                        lastPosition = 0;
                    }

                    recycler.scrollToPosition(lastPosition);
                }
            });
        }
    }

    /**
     * Results for the notifications and teams.watch request registered with this adapter are
     * received here and ignored.
     */
    @Override
    public void apiCallback(SSMap response) {

    }

    @Override
    public void methodCallback(SSMap response) {

    }

    @Override
    public void collectionCallback(String s, SSMap ssMap) {

    }

    /**
     * Each tap pulses the cheer icon, adds one to the holder's buffer, shows count plus buffer,
     * and restarts a 2000 ms timer. Only when no tap comes for 2 seconds is the buffered total
     * sent in one request. For example, a count of 5 with three quick taps shows 8 and then sends
     * cheers=3.
     */
    private final View.OnClickListener cheersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // add animation for showing a change
            final GamePostViewHolder holder = (GamePostViewHolder)v.getTag();

            if (holder.cheersImageView != null) {
                // if there is an old animation, cancel it here.
                Animation anim = holder.cheersImageView.getAnimation();
                // Only an animation that has started but not ended is cancelled, so the new pulse
                // starts from the base scale.
                if (anim != null) {
                    boolean started = anim.hasStarted();
                    boolean ended = anim.hasEnded();

                    if (started && !ended) {
                        anim.cancel();
                    }
                }
            }

            // up the cheers and change the text
            ScaleAnimation animation = new ScaleAnimation(CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);

            // set the animation listener to down-anim
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                     }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // create the down state
                    ScaleAnimation downAnimation = new ScaleAnimation(CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    downAnimation.setDuration(200);
                    holder.cheersImageView.startAnimation(downAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                       }
            });

            holder.cheersImageView.startAnimation(animation);

            ++holder.cheerBuffer;
            // add method but delay until after 2 sec of no changes
            int cheerCount = holder.cheerCount + holder.cheerBuffer;
            holder.cheersTextView.setText(activity.getResources().getQuantityString(R.plurals.cheer_count, cheerCount, cheerCount));

            // Removing the earlier Runnable is what restarts the 2-second window on each tap.
            if (holder.timerRunnable != null)
                timerHandler.removeCallbacks(holder.timerRunnable);

            holder.timerRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on timerHandler after the delay, or at once from onBindViewHolder
                        // when the holder is reused. Any exception is swallowed, and the buffer is
                        // reset to 0 when the request is queued, not when the server replies.
                        final VelneMexApplication app = VelneMexApplication.getInstance(activity);
                        if (app != null) {
                            SSAPI api = app.getApi();
                            // send the cheers to the server
                            api.addRequestWhenConnected("games.posts.cheers.add", new HashMap() {{
                                put("gamePostId", holder.gamePostId);
                                put("cheers", holder.cheerBuffer);
                            }}, new apiCallback() {
                                @Override
                                public void apiCallback(SSMap response) {
                                    SSMap resultMap = response.getMap("response");

                                    if (resultMap != null) {
                                        resultMap = resultMap.getMap("result");

                                        if (resultMap != null) {
                                            SSMap collectionMap = resultMap.getMap("collections");

                                            if (collectionMap != null) {
                                                SSMap gamePostCollection = collectionMap.getMap("gamePostCollection");

                                                if (gamePostCollection != null) {
                                                    final ArrayList eventPosts = (ArrayList)gamePostCollection.getObject("list");
                                                    // For each returned post that has an id and a cheers
                                                    // value, the matching map in repliesList gets its
                                                    // cheers value replaced. The rows are then rebound
                                                    // on the UI thread, so each holder's cheerCount
                                                    // picks up the server total.
                                                    for (Object lookupObj : eventPosts) {
                                                        if (lookupObj instanceof Map) {
                                                            Map lookupMap = (Map)lookupObj;

                                                            Integer lookupGamePostId = null;
                                                            Integer cheersCount = null;

                                                            lookupGamePostId = (Integer)lookupMap.get("gamePostId");
                                                            cheersCount = (Integer)lookupMap.get("cheers");

                                                            if (lookupGamePostId != null && cheersCount != null) {
                                                                // update the post that changed with the new value
                                                                for (Object temp : repliesList) {
                                                                    if (temp instanceof Map) {
                                                                        Map repliesMap = (Map) temp;

                                                                        Integer currPostId = (Integer) repliesMap.get("gamePostId");
                                                                        if (cheersCount != null && currPostId != null && currPostId.equals(lookupGamePostId)) {
                                                                            repliesMap.put("cheers", cheersCount);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void methodCallback(SSMap response) {
                                }

                                @Override
                                public void collectionCallback(String s, SSMap ssMap) {
                                }
                            });
                        }

                        // clear the buffer regardless of failure anyway
                        holder.cheerBuffer = 0;

                    }
                    catch (Exception ignore) {}
                }
            };
            // The send is delayed by 2000 ms from this tap. A further tap within that time cancels
            // it and schedules a new one.
            timerHandler.postDelayed(holder.timerRunnable, 2000);
        }
    };

    /**
     * Called on the UI thread once refresh has swapped in the new list and notified the adapter.
     */
    public interface OnRefreshDoneListener {
        void onRefreshDone();
    }

    /**
     * Receives the tapped post's id (or -1), its adapter position at bind time, and the raw
     * username, which may be null or empty.
     */
    public interface OnReplyClickedListener {
        void onReplyClicked(int postId, int position, String username);
    }
}
