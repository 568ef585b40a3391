/*
 * Drives a RecyclerView that shows one game post: its photo or video, a header, an actions row, an
 * optional game-link row and then the post's replies. The row layout depends on the static
 * fullscreen flag and on whether the video's aspect ratio matches the screen orientation, so
 * getItemCount, getItemViewType and the reply index in onBindViewHolder must agree on the same
 * positions. Data comes from the GamePostModel given to setGamePostModel and is rebuilt from the
 * API's cached collections when post add or update events arrive. Cheer taps are counted locally
 * and sent in batches every five seconds. Video playback goes through VideoManager, keyed by this
 * adapter, and a 200 ms poll pauses it whenever the post screen is paused.
 */
package com.velnemex.velnemex.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.fragments.GamePostPageFragment;
import com.velnemex.velnemex.model.GamePostModel;
import com.velnemex.velnemex.model.GamePostReplyModel;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.moreactions.ReportPostAction;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScoreScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.share.GamePostShare;
import com.velnemex.velnemex.util.Analytics;
import com.velnemex.velnemex.util.CustomLinearLayoutManager;
import com.velnemex.velnemex.util.DateUtil;
import com.velnemex.velnemex.util.InternalBrowserLinkifier;
import com.velnemex.velnemex.util.ZoomImage;
import com.velnemex.velnemex.video.VideoManager;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.UserProfilePhoto;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the API callback for post events, so one instance both renders the list and listens for
 * "events.gamePostAdd" and "events.gamePostUpdate" once setGamePostModel has subscribed it.
 */
public class NewGamePostMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements apiCallback   {
    /**
     * The first three type values matter: with media and a non-matching aspect ratio,
     * getItemViewType returns positions 0, 1 and 2 as their own type, so header, media and actions
     * must keep the values 0, 1 and 2 in that order.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MEDIA = 1;
    private static final int TYPE_ACTIONS = 2;
    private static final int TYPE_GAME_LINK = 3;
    private static final int TYPE_ITEM = 4;
    /**
     * Fraction of the display height a photo preview may take, e.g. a 2000 px tall display gives a
     * 1100 px maximum.
     */
    private static final float PREVIEW_MAX_HEIGHT_PERCENTAGE = .55f;
    /**
     * Milliseconds between batched cheer uploads; taps made in between are summed into one request
     * per post.
     */
    private static final int CHEER_UPDATE_INTERVAL = 5000;
    /**
     * Milliseconds used both for the cheer icon's pop animation and for the image zoom animation.
     */
    private static final int ZOOM_ANIM_DURATION_MS = 200;
    /**
     * Written as a side effect of getItemViewType whenever it returns the game-link type; it stays
     * -1 until then, and refreshGameLink does nothing while it is -1.
     */
    private int gameLinkPosition = -1;

    /**
     * Non-null only while a zoom is showing; doImageZoom refuses to start a second zoom and
     * onBackPressed undoes this one.
     */
    private ZoomImage zoomImage;
    /**
     * Views owned by the hosting screen and passed in through setGamePostModel; the zoom target
     * and the up-next bar sit outside the list rows.
     */
    private ImageView zoomedImageView;
    private LinearLayout upNextArea;
    private TextView upNextTextView;
    /**
     * The most recently bound media row; the pause poll reads its action overlay and setIsSelected
     * builds a player into it when none exists.
     */
    private ViewHolderGamePostMedia videoViewHolder;
    /**
     * A single animation instance shared by the cheer icon of every row, scaling from 1x to 1.5x
     * about the icon's centre.
     */
    private ScaleAnimation cheerAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private int adsPlayed;
    /**
     * Invoked by refresh only when it was asked to scroll to the bottom.
     */
    private OnScrollDownListener onScrollDownListener = null;
    /**
     * Used only to tell whether the last row is fully visible when a post event arrives.
     */
    private CustomLinearLayoutManager layoutMgr;

    /**
     * Start position handed to VideoManager when a player is created.
     */
    private int videoPosition;
    private boolean isPlaylist = false;
    /**
     * Whether this post's page is the current one; a false value releases the player, and
     * createExoPlayer plays only when it is true.
     */
    private boolean isSelected = false;
    private boolean startFullscreen = false;
    private boolean shouldSkipAd = false;
    private boolean showGameLink = false;
    /**
     * A null or zero id hides the up-next title; the same holds for nextGamePostId and the up-next
     * thumbnail.
     */
    private Integer nextGameId = null;
    private Integer nextGamePostId = null;
    /**
     * Host fragment whose advance method runs when the in-row up-next area is tapped in a
     * playlist.
     */
    private GamePostPageFragment parent = null;

    /**
     * Static, so it is shared by every instance; while true, the list collapses to one media row
     * sized to the full display.
     */
    public static boolean fullscreen;

    /**
     * Timer that flushes pendingCheers every CHEER_UPDATE_INTERVAL ms; both fields are nulled by
     * cleanup to end the loop.
     */
    private Handler pendingCheersHandler;
    private Runnable pendingCheersRunnable;

    /**
     * Timer for the 200 ms playback poll built in the constructor.
     */
    private Handler pauseHandler;
    private Runnable pauseRunnable;

    private SSActivity activity;
    private GamePostModel gamePostModel;

    /**
     * Last measured height of the video frame layout seen by the poll while selected; starting at
     * -1 makes the first measurement count as a change.
     */
    private int previousHeight = -1;

    /**
     * Lets the host scroll the list to its end after a refresh asked for it.
     */
    public interface OnScrollDownListener {
        void onScrollDown();
    }

    /**
     * Handles the post events subscribed in setGamePostModel; any other method name, or a null
     * message, is ignored.
     */
    @Override
    public void methodCallback(SSMap message) {
        if (message != null) {
            String method = message.getString("method");
            if ("events.gamePostUpdate".equals(method)   ||
                    "events.gamePostAdd".equals(method)) {
                // Measured before refresh rebuilds the model, so the check reflects what the user
                // sees now: only a user already at the last row is scrolled down to new replies.
                boolean bottom = layoutMgr.findLastCompletelyVisibleItemPosition() ==
                        getItemCount() - 1;
                refresh(bottom);
                return;
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off scroll-to-bottom after refreshes.
     */
    public void setOnScrollDownListener(OnScrollDownListener listener) {
        onScrollDownListener = listener;
    }

    public void setParent(GamePostPageFragment parent) {
        this.parent = parent;
    }

    public void setNextGameId(Integer nextGameId) {
        this.nextGameId = nextGameId;
    }

    public void setNextGamePostId(Integer gamePostId) {
        this.nextGamePostId = gamePostId;
    }

    /**
     * Adds or removes a game-link row, which changes both getItemCount and where replies start, so
     * it should be set before the list is bound.
     */
    public void setShowGameLink(boolean showGameLink) {
        this.showGameLink = showGameLink;
    }

    /**
     * Holder for the non-media header row: author, post text, playlist title, menu button and an
     * optional link preview block.
     */
    class ViewHolderGamePostHeader extends RecyclerView.ViewHolder {
        final TextView userNameView;
        final TextView postTextView;
        final UserProfilePhoto userImageView;
        final RelativeLayout menuButton;
        final TextView playlistTitle;
        final LinearLayout openGraphContent;
        final ImageView openGraphImage;
        final TextView openGraphCaption;
        final TextView openGraphTitle;
        final TextView openGraphUrl;

        public ViewHolderGamePostHeader(View itemView) {
            super(itemView);
            userNameView = (TextView) itemView.findViewById(R.id.user_name);
            postTextView = (TextView) itemView.findViewById(R.id.post_text);
            userImageView = (UserProfilePhoto) itemView.findViewById(R.id.user_image);
            menuButton = (RelativeLayout) itemView.findViewById(R.id.menu_button);
            playlistTitle = (TextView) itemView.findViewById(R.id.playlist_title);
            openGraphContent = (LinearLayout) itemView.findViewById(R.id.opengraph_content);
            openGraphImage = (ImageView) itemView.findViewById(R.id.opengraph_image);
            openGraphCaption = (TextView) itemView.findViewById(R.id.opengraph_caption);
            openGraphTitle = (TextView) itemView.findViewById(R.id.opengraph_title);
            openGraphUrl = (TextView) itemView.findViewById(R.id.opengraph_url);
        }
    }

    /**
     * Holder for one reply row; a reply carries its own cheers, reply count, share menu and link
     * preview.
     */
    class ViewHolderGamePostReply extends RecyclerView.ViewHolder {
        final UserProfilePhoto profilePic;
        final TextView replyText;
        final TextView cheerText;
        final TextView usernameView;
        final TextView replyView;
        final LinearLayout replyButton;
        final LinearLayout shareButton;
        final LinearLayout cheerButton;
        final ImageView cheerImg;
        final LinearLayout openGraphContent;
        final ImageView openGraphImage;
        final TextView openGraphCaption;
        final TextView openGraphTitle;
        final TextView openGraphUrl;


        public ViewHolderGamePostReply(View itemView) {
            super(itemView);
            profilePic = (UserProfilePhoto) itemView.findViewById(R.id.user_profile_pic);
            // 0x00ffffff has zero alpha, so the profile photo's ring and background are invisible
            // and the stroke has no width.
            profilePic.setStrokeWidth(0f);
            profilePic.setColor(0x00ffffff);
            profilePic.setBackgroundColor(0x00ffffff);
            replyText = (TextView) itemView.findViewById(R.id.reply_text);
            cheerText = (TextView) itemView.findViewById(R.id.cheer_text);
            usernameView = (TextView) itemView.findViewById(R.id.user_name);
            replyView = (TextView) itemView.findViewById(R.id.reply);
            replyButton = (LinearLayout) itemView.findViewById(R.id.reply_button);
            shareButton = (LinearLayout) itemView.findViewById(R.id.more_button);
            cheerButton = (LinearLayout) itemView.findViewById(R.id.cheer_button);
            cheerImg = (ImageView) itemView.findViewById(R.id.cheer_img);
            openGraphContent = (LinearLayout) itemView.findViewById(R.id.opengraph_content);
            openGraphImage = (ImageView) itemView.findViewById(R.id.opengraph_image);
            openGraphCaption = (TextView) itemView.findViewById(R.id.opengraph_caption);
            openGraphTitle = (TextView) itemView.findViewById(R.id.opengraph_title);
            openGraphUrl = (TextView) itemView.findViewById(R.id.opengraph_url);
        }

        /**
         * Shows the confirmed count plus taps not yet sent, e.g. 4 confirmed and 2 pending reads
         * "6 Cheers!"; a total of exactly 1 uses the singular form.
         */
        void updateCheers(GamePostReplyModel model, boolean animate) {
            if (animate) {
                cheerImg.startAnimation(cheerAnim);
            }
            int cheers = model.cheers + model.pendingCheers;
            if (cheers == 1) {
                cheerText.setText("1 Cheer!");
            }
            else {
                cheerText.setText(String.format("%d Cheers!", cheers));
            }
        }

        /**
         * Any count other than 1 uses the plural, so 0 reads "0 Replies".
         */
        void updateReplies(GamePostReplyModel model) {
            if (model.replies == 1) {
                replyText.setText("1 Reply");
            }
            else {
                replyText.setText(String.format("%d Replies", model.replies));
            }
        }
    }

    /**
     * Holder for the actions row shown under the header when the media is not overlaid.
     */
    class ViewHolderGamePostActions extends RecyclerView.ViewHolder {
        final LinearLayout replyButton;
        final LinearLayout cheerButton;
        final LinearLayout shareButton;
        final ImageView cheerImg;
        final TextView cheerText;
        final TextView replyText;

        public ViewHolderGamePostActions(View itemView) {
            super(itemView);
            replyButton = (LinearLayout) itemView.findViewById(R.id.reply_button);
            cheerButton = (LinearLayout) itemView.findViewById(R.id.cheer_button);
            shareButton = (LinearLayout) itemView.findViewById(R.id.more_button);
            cheerImg = (ImageView) itemView.findViewById(R.id.cheer_img);
            cheerText = (TextView) itemView.findViewById(R.id.cheer_text);
            replyText = (TextView) itemView.findViewById(R.id.reply_text);
        }

        /**
         * Same total as for replies: model.cheers plus model.pendingCheers, with "1 Cheer!" only
         * for a total of 1.
         */
        void updateCheers(GamePostModel model, boolean animate) {
            if (animate) {
                cheerImg.startAnimation(cheerAnim);
            }
            int cheers = model.cheers + model.pendingCheers;
            if (cheers == 1) {
                cheerText.setText("1 Cheer!");
            }
            else {
                cheerText.setText(String.format("%d Cheers!", cheers));
            }
        }

        void updateReplies(GamePostModel model) {
            if (model.replies == null || model.replies.size() == 1) {
                replyText.setText("1 Reply");
            }
            else {
                replyText.setText(String.format("%d Replies", gamePostModel.replies.size()));
            }
        }
    }

    /**
     * Holder for the short game card: both teams' names, mascots, letter logos and the game date.
     */
    class ViewHolderGamePostGameLink extends RecyclerView.ViewHolder {
        final LinearLayout content;
        final TextView awayTeamName;
        final TextView awayTeamMascot;
        final TextView homeTeamName;
        final TextView homeTeamMascot;
        final MascotLogoView awayLetter;
        final MascotLogoView homeLetter;
        final TextView gameDate;

        public ViewHolderGamePostGameLink(View itemView) {
            super(itemView);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            awayTeamName = (TextView) itemView.findViewById(R.id.away_name);
            awayTeamMascot = (TextView) itemView.findViewById(R.id.away_mascot);
            homeTeamName = (TextView) itemView.findViewById(R.id.home_name);
            homeTeamMascot = (TextView) itemView.findViewById(R.id.home_mascot);
            awayLetter = (MascotLogoView) itemView.findViewById(R.id.away_letter);
            homeLetter = (MascotLogoView) itemView.findViewById(R.id.home_letter);
            gameDate = (TextView) itemView.findViewById(R.id.date);
        }
    }

    /**
     * Holder for the media row; it contains the photo view, the video player view and a progress
     * bar, plus a header and actions overlay used when the video fills the screen, and its own
     * up-next area.
     */
    class ViewHolderGamePostMedia extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final LinearLayout videoParent;
        final PlayerView videoFrame;
        final ProgressBar progressBar;
        final RelativeLayout headerContent;
        final LinearLayout actionContent;
        final UserProfilePhoto userImageView;
        final TextView userNameView;
        final TextView postTextView;
        final RelativeLayout menuButton;
        final LinearLayout replyButton;
        final LinearLayout cheerButton;
        final LinearLayout shareButton;
        final ImageView cheerImg;
        final TextView cheerText;
        final TextView replyText;
        final TextView upNextText;
        final ImageView upNextImage;
        final RelativeLayout upNextArea;
        /**
         * Player created by VideoManager for this adapter in createExoPlayer.
         */
        SimpleExoPlayer exoPlayer;
        /**
         * Drives a 50 ms self-reposting loop while the overlay is shown in matching-aspect mode.
         */
        Handler visHandler;
        Runnable visRunnable;

        public ViewHolderGamePostMedia(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            videoParent = (LinearLayout) itemView.findViewById(R.id.video_parent);
            videoFrame = (PlayerView) itemView.findViewById(R.id.video_frame);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

            headerContent = (RelativeLayout) itemView.findViewById(R.id.header_content);
            actionContent = (LinearLayout) itemView.findViewById(R.id.action_content);
            userImageView = (UserProfilePhoto) itemView.findViewById(R.id.user_image);
            userNameView = (TextView) itemView.findViewById(R.id.user_name);
            postTextView = (TextView) itemView.findViewById(R.id.post_text);
            menuButton = (RelativeLayout) itemView.findViewById(R.id.menu_button);
            replyButton = (LinearLayout) itemView.findViewById(R.id.reply_button);
            cheerButton = (LinearLayout) itemView.findViewById(R.id.cheer_button);
            shareButton = (LinearLayout) itemView.findViewById(R.id.more_button);
            cheerImg = (ImageView) itemView.findViewById(R.id.cheer_img);
            cheerText = (TextView) itemView.findViewById(R.id.cheer_text);
            replyText = (TextView) itemView.findViewById(R.id.reply_text);
            upNextText = (TextView) itemView.findViewById(R.id.up_next_text);
            upNextImage = (ImageView) itemView.findViewById(R.id.up_next_image);
            upNextArea = (RelativeLayout) itemView.findViewById(R.id.up_next_area);
        }

        void updateCheers(GamePostModel model, boolean animate) {
            if (animate) {
                cheerImg.startAnimation(cheerAnim);
            }
            int cheers = model.cheers + model.pendingCheers;
            if (cheers == 1) {
                cheerText.setText("1 Cheer!");
            }
            else {
                cheerText.setText(String.format("%d Cheers!", cheers));
            }
        }

        void updateReplies(GamePostModel model) {
            if (model.replies == null || model.replies.size() == 1) {
                replyText.setText("1 Reply");
            }
            else {
                replyText.setText(String.format("%d Replies", gamePostModel.replies.size()));
            }
        }
    }

    /**
     * Starts both timers at once, so an instance polls and flushes cheers from construction until
     * cleanup, even before a model is set.
     */
    public NewGamePostMediaAdapter(SSActivity activity, CustomLinearLayoutManager layoutMgr) {
        super();
        this.activity = activity;
        this.layoutMgr = layoutMgr;

        // The shared cheer animation lasts ZOOM_ANIM_DURATION_MS, 200 ms.
        cheerAnim.setDuration(ZOOM_ANIM_DURATION_MS);

        // Polls every 200 ms: pauses playback while the screen is paused and tracks the video height.
        pauseHandler = new Handler();
        pauseRunnable = new Runnable() {
            @Override
            public void run() {
                // activityPaused also returns true when the activity is gone or the current screen
                // is not a post screen, so playback is paused in those cases too.
                if (activityPaused()) {
                    pause();
                }
                // VideoManager tracks players by owner, so this finds only the player created for
                // this adapter.
                SimpleExoPlayer player = VideoManager.getInstance().getPlayer(NewGamePostMediaAdapter.this);
                if (player != null) {
                    FrameLayout videoLayout =
                            VideoManager.getInstance().getFrameLayout(NewGamePostMediaAdapter.this);
                    if (videoLayout != null) {
                        int newHeight = videoLayout.getMeasuredHeight();
                        // Height changes are only recorded while this page is selected; an
                        // unselected page keeps its old previousHeight.
                        if (isSelected &&
                                newHeight != previousHeight) {
                            int actionsExtra = 0;
                            if (videoViewHolder != null &&
                                    videoViewHolder.actionContent != null  &&
                                    videoViewHolder.actionContent.getVisibility() == View.VISIBLE) {
                                actionsExtra = videoViewHolder.actionContent.getHeight();
                            }
                            previousHeight = newHeight;
                        }
                    }
                }
                // Reposting depends on the fields, so once cleanup nulls them the next run ends
                // the loop.
                if (pauseHandler != null && pauseRunnable != null) {
                    pauseHandler.postDelayed(pauseRunnable, 200);
                }
            }
        };
        // First poll runs 200 ms after construction.
        pauseHandler.postDelayed(pauseRunnable, 200);

        pendingCheersHandler = new Handler();
        pendingCheersRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // With no model yet, or after cleanup, nothing is sent but the finally block
                    // still decides whether to reschedule.
                    if (gamePostModel != null && activity != null) {
                        SSAPI api = activity.getApp().getApi();

                        // One request carries the whole batch, e.g. three taps within five seconds
                        // send cheers=3 for this post id.
                        if (gamePostModel.pendingCheers > 0) {
                            api.addRequestWhenConnected(
                                    "games.posts.cheers.add",
                                    new HashMap<String, Object>() {{
                                        put("gamePostId", gamePostModel.gamePostId);
                                        put("cheers", gamePostModel.pendingCheers);
                                    }},
                                    new apiCallback() {
                                        @Override
                                        public void apiCallback(SSMap result) {
                                            // Once the server answers, counts are re-read from the
                                            // cached collection and the rows redrawn.
                                            updateCheers();
                                        }

                                        @Override
                                        public void collectionCallback(String collection,
                                                                       SSMap criteria) {

                                        }

                                        @Override
                                        public void methodCallback(SSMap result) {

                                        }
                                    });
                            // Cleared as soon as the request is handed over; a rebind before the
                            // reply shows only the confirmed count, e.g. 10 rather than 13.
                            gamePostModel.pendingCheers = 0;
                        }
                        // Each reply is flushed on its own with its own gamePostId and count;
                        // replies without pending taps send nothing.
                        for (final GamePostReplyModel gprm : gamePostModel.replies) {
                            if (gprm.pendingCheers > 0) {
                                api.addRequestWhenConnected(
                                        "games.posts.cheers.add",
                                        new HashMap<String, Object>() {{
                                            put("gamePostId", gprm.gamePostId);
                                            put("cheers", gprm.pendingCheers);
                                        }},
                                        new apiCallback() {
                                            @Override
                                            public void apiCallback(SSMap result) {
                                                updateCheers();
                                            }

                                            @Override
                                            public void collectionCallback(String collection,
                                                                           SSMap criteria) {

                                            }

                                            @Override
                                            public void methodCallback(SSMap result) {

                                            }
                                        });
                                gprm.pendingCheers = 0;
                            }
                        }
                    }
                }
                finally {
                    // Inside finally so the loop survives an exception in the flush; it stops only
                    // once cleanup has nulled the fields.
                    if (pendingCheersHandler != null && pendingCheersRunnable != null) {
                        pendingCheersHandler.postDelayed(pendingCheersRunnable, CHEER_UPDATE_INTERVAL);
                    }
                }
            }
        };
        // The immediate run both flushes anything pending and schedules the next run five seconds
        // later.
        pendingCheersRunnable.run();
    }

    /**
     * Copies cached cheer counts into the post and every reply; a null cached value keeps the
     * previous count. Returns early when activity is null.
     */
    private void updateCheers() {
        if (activity == null) {
            return;
        }
        SSAPI api = activity.getApp().getApi();
        Map<String, Object> criteria = new HashMap<>();

        // The cache is queried per post id, so the main post and each reply need their own
        // criteria map.
        criteria.put("gamePostId", gamePostModel.gamePostId);
        Integer cheers = (Integer)api.collectionMan.getValue(
                "gamePost/cheers", criteria);
        if (cheers != null) {
            gamePostModel.cheers = cheers;
        }
        for (GamePostReplyModel gprm : gamePostModel.replies) {
            criteria = new HashMap<>();
            criteria.put("gamePostId", gprm.gamePostId);
            cheers = (Integer) api.collectionMan.getValue(
                    "gamePost/cheers", criteria);
            if (cheers != null) {
                gprm.cheers = cheers;
            }
        }

        // The redraw goes through runOnUiThread so adapter notifications happen on the UI thread
        // whatever thread the API callback runs on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateData();
            }
        });
    }

    /**
     * After this the adapter must not be bound or given a model again. setGamePostModel and the
     * media bind both dereference activity. Post events stop reaching it here.
     */
    public void cleanup() {
        // Nulling the fields is what ends the poll: the next pending run sees null fields and does
        // not repost itself.
        if (pauseHandler != null && pauseRunnable != null) {
            pauseHandler.removeCallbacksAndMessages(pauseRunnable);
            pauseHandler = null;
            pauseRunnable = null;
        }
        if (pendingCheersHandler != null && pendingCheersRunnable != null) {
            // Runs the flush once more so taps made since the last tick are sent; that run reposts
            // itself, but the reposted run then finds both fields null and stops.
            pendingCheersRunnable.run();
            pendingCheersHandler.removeCallbacksAndMessages(pendingCheersRunnable);
            pendingCheersHandler = null;
            pendingCheersRunnable = null;
        }
        // Unsubscribes from both post events registered in setGamePostModel.
        if (activity != null) {
            SSAPI api = activity.getApp().getApi();
            api.stopNotifyingOfMethodResult(this, "events.gamePostAdd");
            api.stopNotifyingOfMethodResult(this, "events.gamePostUpdate");
        }
        // All view and host references are dropped; later clicks and timers check activity for
        // null before using it.
        activity = null;
        gamePostModel = null;
        zoomedImageView = null;
        zoomImage = null;
        layoutMgr = null;
        cheerAnim = null;
        onScrollDownListener = null;
        upNextArea = null;
        upNextTextView = null;
        videoViewHolder = null;
        parent = null;
    }

    /**
     * The three views belong to the host screen and are kept for zoom and up-next handling. The
     * model must be set before binding, since every bind reads gamePostModel.
     */
    public void setGamePostModel(GamePostModel gamePostModel, ImageView zoomedImageView,
                                 LinearLayout upNextArea,
                                 TextView upNextTextView) {
        this.gamePostModel = gamePostModel;
        this.zoomedImageView = zoomedImageView;
        this.upNextArea = upNextArea;
        this.upNextTextView = upNextTextView;
        // Outside a playlist the host's up-next bar is hidden at once; inside one, media binding
        // decides its visibility.
        if (!isPlaylist) {
            upNextArea.setVisibility(View.GONE);
        }
        // Redraws every row below the media row with the new model before subscribing to live
        // updates.
        updateData();
        SSAPI api = activity.getApp().getApi();
        // Subscribes this adapter to post add and update events, delivered to methodCallback.
        api.notifyMeOfMethodResult(this, "events.gamePostAdd", new HashMap<>());
        api.notifyMeOfMethodResult(this, "events.gamePostUpdate", new HashMap<>());

        // Sends a stream-watch request holding a one-element list with this post's game id; the
        // reply is not used.
        api.addRequestWhenConnected(
                "games.streams.watch",
                new HashMap<String, Object>() {{
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    ids.add(gamePostModel.gameId);
                    put("gameIds", ids);
                }},
                new apiCallback() {
                    @Override
                    public void apiCallback(SSMap result) {

                    }

                    @Override
                    public void collectionCallback(String collection, SSMap criteria) {

                    }

                    @Override
                    public void methodCallback(SSMap result) {

                    }
                });
    }

    /**
     * Rebinds only the game-link row, so other rows are not redrawn.
     */
    public void refreshGameLink() {
        if (gameLinkPosition > -1) {
            notifyItemChanged(gameLinkPosition);
        }
    }

    /**
     * Notifies every row after the first media row, leaving the media row unbound so its player is
     * not recreated. Example: media at position 1 in a 7-row list gives notifyItemRangeChanged(2,
     * 5); with no media row the whole list is notified.
     */
    private void updateData() {
        int itemCount = getItemCount();
        int start = 0;
        // getItemViewType may write gameLinkPosition as it is called here.
        for (int position = 0; position < itemCount; position++) {
            if (getItemViewType(position) == TYPE_MEDIA) {
                start = position + 1;
                break;
            }
        }
        notifyItemRangeChanged(start, itemCount - start);
    }

    public void setVideoPosition(int videoPosition) {
        this.videoPosition = videoPosition;
    }

    /**
     * Stored only; createExoPlayer reads it without changing playback.
     */
    public void setVideoFullscreen(boolean isFullscreen) {
        startFullscreen = isFullscreen;
    }

    public int getVideoPosition() {
        VideoManager.getInstance().getPlayer(this);
        return 0;
    }

    /**
     * Any type other than header, actions, media or game link, which here means TYPE_ITEM,
     * inflates a reply row.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView;
        if (i == TYPE_HEADER) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_game_post_photo_header, viewGroup, false);
            RecyclerView.ViewHolder holder =  new ViewHolderGamePostHeader(itemView);
            return holder;
        }
        else if (i == TYPE_ACTIONS) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_game_post_photo_actions, viewGroup, false);
            RecyclerView.ViewHolder holder = new ViewHolderGamePostActions(itemView);
            return holder;
        }
        else if (i == TYPE_MEDIA) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_game_post_photo_media, viewGroup, false);
            RecyclerView.ViewHolder holder = new ViewHolderGamePostMedia(itemView);
            return holder;
        }
        else if (i == TYPE_GAME_LINK) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.game_link_short, viewGroup, false);
            RecyclerView.ViewHolder holder = new ViewHolderGamePostGameLink(itemView);
            return holder;
        }
        else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_game_post_reply, viewGroup, false);
            RecyclerView.ViewHolder holder = new ViewHolderGamePostReply(itemView);
            return holder;
        }
    }

    /**
     * Logs an analytics event when the post has a game id, then builds a share from the cached
     * text, author name and URL of the given post id; if any of the three is missing nothing is
     * shared.
     */
    private void sharePost(int gamePostId) {
        SSAPI api = VelneMexApplication.getInstance(activity).getApi();

        if (gamePostModel != null && gamePostModel.gameId != null) {
            if (activity != null) {
                Analytics.logEvent(api, new HashMap<String, Object>() { {
                    put("name", "Basic Game User Interaction");
                    put("gameId", gamePostModel.gameId);
                    put("gameUrl", "https://gamefeed.example/games/?gameId=" +
                            Integer.toString(gamePostModel.gameId));
                }});
            }
        }

        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("gamePostId", gamePostId);
        String userText = api.collectionMan.getValueAsString(
                "gamePost/userText", criteria);
        String displayName = api.collectionMan.getValueAsString(
                "gamePost/creatorUser/displayName", criteria);
        String url = api.collectionMan.getValueAsString(
                "gamePost/url", criteria);

        if (userText != null && displayName != null && url != null) {
            GamePostShare share = new GamePostShare(displayName,
                    activity.getResources().getString(R.string.velnemex_game_post_subject),
                    userText,
                    url);
            share.share(activity);
        }
    }

    // Whether this post is shown as part of a playlist (controls the up-next area).
    public void setIsPlaylist(boolean isPlaylist) {
        this.isPlaylist = isPlaylist;
    }

    /**
     * A null or non-positive id falls back to the default screen; otherwise a post screen opens
     * with the id as a long and the current showGameLink flag.
     */
    private void goToPage(final Integer gamePostId) {
        if (gamePostId == null || gamePostId <= 0) {
            ScreenManager.activateScreen(activity, AppScreen.DEFAULT);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putLong("gamePostId", gamePostId);
            bundle.putBoolean("showGameLink", showGameLink);
            ScreenManager.activateScreen(activity, new NewGamePostScreen(), bundle);
        }
    }

    /**
     * This asks the server for this post's game. When the answer arrives, the game-link row is
     * rebound so it can read team data again; the media row is left alone.
     */
    private void refreshData(SSAPI api) {
        api.addRequestWhenConnected("games.get", new HashMap<String, Object>() {{
                    put("gameIds", new ArrayList<Integer>() {{
                        add(gamePostModel.gameId);
                    }});
                }},
                new apiCallback() {
                    @Override
                    public void apiCallback(SSMap result) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshGameLink();
                                }
                            });
                        }
                    }

                    @Override
                    public void collectionCallback(String collection, SSMap criteria) {

                    }

                    @Override
                    public void methodCallback(SSMap result) {

                    }
                });
    }


    /**
     * The branch is chosen by holder class, so the position is used only to locate a reply.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        if (holder instanceof ViewHolderGamePostReply) {
            final ViewHolderGamePostReply viewHolder = (ViewHolderGamePostReply)holder;
            // Replies occupy the last replies.size() positions. Example: media, non-matching
            // aspect, a game link and 3 replies give 7 rows, so position 4 maps to 4 - (7 - 3) =
            // 0.
            int index = i - (getItemCount() - gamePostModel.replies.size());
            final GamePostReplyModel gprm = gamePostModel.replies.get(index);

            viewHolder.profilePic.setUserId(activity, gprm.userId);
            viewHolder.profilePic.setRankId(activity, gprm.rankId);
            viewHolder.usernameView.setText(gprm.username);
            viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", gprm.userId);
                    ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                }
            });
            // Criteria keyed by the reply's own post id, used for both the linkified text and the
            // link preview lookups.
            final Map<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("gamePostId", gprm.gamePostId);

            // The api stays null when the activity or application is gone; the linkified text and
            // link preview are then not set.
            final SSAPI api;
            if (activity != null) {
                VelneMexApplication application = activity.getApp();
                if (application != null) {
                    api = application.getApi();
                }
                else {
                    api = null;
                }
            }
            else {
                api = null;
            }
            if (api != null) {
                // Turns links in the comment into in-app browser links, using the reply's
                // criteria.
                viewHolder.replyView.setText(InternalBrowserLinkifier.getLinkifiedText(gprm.comment, criteria, activity, api));
            }
            viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPage(gprm.gamePostId);
                }
            });
            viewHolder.cheerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logGameInteraction();
                    // The tap is shown at once with animation; the server learns of it at the next
                    // five-second flush.
                    gprm.pendingCheers++;
                    viewHolder.updateCheers(gprm, true);
                }
            });

            viewHolder.updateCheers(gprm, false);
            viewHolder.updateReplies(gprm);

            // Opens the more dialog with a single report action for this reply.
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Object> moreDialogArray = new ArrayList<Object>();
                    ReportPostAction buttonAction = new ReportPostAction(activity);
                    buttonAction.setData(gprm.gamePostId);
                    moreDialogArray.add(buttonAction);
                    if (!moreDialogArray.isEmpty()) {
                        MoreDialog moreDialog = MoreDialog.newInstance(activity, moreDialogArray.toArray(new Parcelable[moreDialogArray.size()]));
                        moreDialog.show(NewGamePostMediaAdapter.this.activity.getSupportFragmentManager(), "more_dialog");
                    }
                }
            });

            // Tapping anywhere else on the row opens the reply as its own post page.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPage(gprm.gamePostId);
                }
            });
            final String openGraphImageUrl;
            final String openGraphTitle;
            final String openGraphDescription;
            final String openGraphClickUrl;
            final String openGraphDisplayUrl;

            if (api != null) {
                openGraphImageUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphImageUrl", criteria
                );
                openGraphTitle = api.collectionMan.getValueAsString(
                        "gamePost/openGraphTitle", criteria
                );
                openGraphDescription = api.collectionMan.getValueAsString(
                        "gamePost/openGraphDescription", criteria
                );
                openGraphClickUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphClickUrl", criteria
                );
                openGraphDisplayUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphDisplayUrl", criteria
                );

                // Cancelling and clearing first keeps a recycled row from showing the previous
                // row's preview image or receiving its late download.
                Picasso.with(activity).cancelRequest(viewHolder.openGraphImage);
                viewHolder.openGraphImage.setImageResource(0);
                // The preview block is hidden only when image URL, description and title are all
                // empty; a click URL alone does not show it.
                if (TextUtils.isEmpty(openGraphImageUrl) && TextUtils.isEmpty(openGraphDescription) &&
                        TextUtils.isEmpty(openGraphTitle)) {
                    viewHolder.openGraphContent.setVisibility(View.GONE);
                } else {
                    viewHolder.openGraphContent.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(openGraphImageUrl)) {
                        Picasso.with(activity).load(openGraphImageUrl).into(viewHolder.openGraphImage);
                    }
                    if (!TextUtils.isEmpty(openGraphDescription)) {
                        viewHolder.openGraphCaption.setText(openGraphDescription);
                    } else {
                        viewHolder.openGraphCaption.setText("");
                    }
                    // The preview opens the click URL in the in-app web screen when tapped.
                    if (!TextUtils.isEmpty(openGraphClickUrl)) {
                        viewHolder.openGraphContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", openGraphClickUrl);
                                    ScreenManager.activateScreen(activity, new WebScreen(), bundle);
                                }
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(openGraphDisplayUrl)) {
                        viewHolder.openGraphUrl.setText(openGraphDisplayUrl);
                    } else {
                        viewHolder.openGraphUrl.setText("");
                    }
                    if (!TextUtils.isEmpty(openGraphTitle)) {
                        viewHolder.openGraphTitle.setText(openGraphTitle);
                    } else {
                        viewHolder.openGraphTitle.setText("");
                    }
                }
            }
        }
        else if (holder instanceof ViewHolderGamePostActions) {
            // Binds the post's own counts and buttons for layouts where they are not overlaid on
            // the media.
            final ViewHolderGamePostActions viewHolder = (ViewHolderGamePostActions)holder;
            viewHolder.updateCheers(gamePostModel, false);
            viewHolder.updateReplies(gamePostModel);
            viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replies are posted to this post's id and addressed to its author.
                    postReply(gamePostModel.gamePostId, gamePostModel.username);
                }
            });
            viewHolder.cheerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logGameInteraction();
                    // Counted locally and sent by the next batch flush.
                    gamePostModel.pendingCheers++;
                    viewHolder.updateCheers(gamePostModel, true);
                }
            });
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SSAPI api;
                    VelneMexApplication application = activity.getApp();
                    if (application != null) {
                        api = application.getApi();
                        if (api != null) {
                            int userId = api.getUserId();
                        }
                    }
                    ArrayList<Object> moreDialogArray = new ArrayList<Object>();
                    ReportPostAction buttonAction = new ReportPostAction(activity);
                    buttonAction.setData(gamePostModel.gamePostId);
                    moreDialogArray.add(buttonAction);
                    if (!moreDialogArray.isEmpty()) {
                        MoreDialog moreDialog = MoreDialog.newInstance(activity, moreDialogArray.toArray(new Parcelable[moreDialogArray.size()]));
                        moreDialog.show(NewGamePostMediaAdapter.this.activity.getSupportFragmentManager(), "more_dialog");
                    }
                }
            });
        }
        else if (holder instanceof ViewHolderGamePostGameLink) {
            // Team data is read lazily from the cache into the model, so later binds reuse the
            // stored strings instead of querying again.
            final ViewHolderGamePostGameLink viewHolder = (ViewHolderGamePostGameLink)holder;

            SSAPI api = null;
            if (activity != null) {
                VelneMexApplication application = activity.getApp();
                if (application != null) {
                    api = application.getApi();
                }
            }

            Map<String, Object> criteria = new HashMap<>();
            criteria.put("gameId", gamePostModel.gameId);

            // Colours and letter are only read alongside a freshly fetched name; a name already in
            // the model skips them.
            if (TextUtils.isEmpty(gamePostModel.awayTeamName) && api != null) {
                gamePostModel.awayTeamName = api.collectionMan.getValueAsString(
                        "game/awayTeam/minTeamName", criteria);
                // Without an away name, the game data is requested from the server and binding
                // stops here; refreshData later rebinds this row through refreshGameLink.
                if (TextUtils.isEmpty(gamePostModel.awayTeamName)) {
                    refreshData(api);
                    return;
                }
                gamePostModel.awayColor1 = api.collectionMan.getValueAsColor(
                        "game/awayTeam/color1", criteria);
                gamePostModel.awayColor2 = api.collectionMan.getValueAsColor(
                        "game/awayTeam/color2", criteria);
                gamePostModel.awayVarsityLetter = api.collectionMan.getValueAsString(
                        "game/awayTeam/varsityLetter", criteria);
            }
            viewHolder.awayTeamName.setText(gamePostModel.awayTeamName);

            if (TextUtils.isEmpty(gamePostModel.awayTeamMascot) && api != null) {
                gamePostModel.awayTeamMascot = api.collectionMan.getValueAsString(
                        "game/awayTeam/mascot1", criteria);
            }
            viewHolder.awayTeamMascot.setText(gamePostModel.awayTeamMascot);

            if (TextUtils.isEmpty(gamePostModel.homeTeamName) && api != null) {
                gamePostModel.homeTeamName = api.collectionMan.getValueAsString(
                        "game/homeTeam/minTeamName", criteria);
                // Same early return for the home team: the row stays partly bound until the game
                // arrives.
                if (TextUtils.isEmpty(gamePostModel.homeTeamName)) {
                    refreshData(api);
                    return;
                }
                gamePostModel.homeColor1 = api.collectionMan.getValueAsColor(
                        "game/homeTeam/color1", criteria);
                gamePostModel.homeColor2 = api.collectionMan.getValueAsColor(
                        "game/homeTeam/color2", criteria);
                gamePostModel.homeVarsityLetter = api.collectionMan.getValueAsString(
                        "game/homeTeam/varsityLetter", criteria);
            }
            viewHolder.homeTeamName.setText(gamePostModel.homeTeamName);

            if (TextUtils.isEmpty(gamePostModel.homeTeamMascot) && api != null) {
                gamePostModel.homeTeamMascot = api.collectionMan.getValueAsString(
                        "game/homeTeam/mascot1", criteria);
            }
            viewHolder.homeTeamMascot.setText(gamePostModel.homeTeamMascot);

            // Only the first mascot picture id is used, and only if it is an Integer; its 90 px
            // URL is cached in the model.
            if (TextUtils.isEmpty(gamePostModel.homeMascotPictureUrl)) {
                ArrayList<?> teamPictureIds = (ArrayList<?>)
                        api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds",
                                criteria);
                if (teamPictureIds != null && teamPictureIds.size() > 0 &&
                        teamPictureIds.get(0) instanceof Integer) {
                    Integer teamPictureId = (Integer) teamPictureIds.get(0);
                    if (teamPictureId != null) {
                        Map<String, Object> criteria2 = new HashMap<String, Object>();
                        criteria2.put("teamPictureId", teamPictureId);

                        gamePostModel.homeMascotPictureUrl =
                                api.collectionMan.getValueAsString(
                                        "teamPicture/max90Url",
                                        criteria2); // Only get if necessary!
                    }
                }
            }
            String startDateTime = api.collectionMan.getValueAsString(
                    "game/startDateTime", criteria);
            // gameDate is reset to empty on every bind, so the date shown is gameDateNoYear when
            // it has been set and an empty string otherwise.
            gamePostModel.gameDate = "";
            if (!TextUtils.isEmpty(startDateTime)) {
                // Only the month and day of the start time are kept.
                gamePostModel.gameDateNoYear = DateUtil.startDateTimeToMonthDay(startDateTime);
            }

            if (TextUtils.isEmpty(gamePostModel.awayMascotPictureUrl)) {
                ArrayList<?> teamPictureIds = (ArrayList<?>)
                        api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds",
                                criteria);
                if (teamPictureIds != null && teamPictureIds.size() > 0 &&
                        teamPictureIds.get(0) instanceof Integer) {
                    Integer teamPictureId = (Integer) teamPictureIds.get(0);
                    if (teamPictureId != null) {
                        Map<String, Object> criteria2 = new HashMap<String, Object>();
                        criteria2.put("teamPictureId", teamPictureId);

                        gamePostModel.awayMascotPictureUrl =
                                api.collectionMan.getValueAsString(
                                        "teamPicture/max90Url",
                                        criteria2); // Only get if necessary!
                    }
                }
            }

            // An empty varsity letter is replaced by a space, since setData takes a single char.
            viewHolder.homeLetter.setData(
                    gamePostModel.homeColor1,
                    gamePostModel.homeColor2,
                    TextUtils.isEmpty(gamePostModel.homeVarsityLetter)? ' ':
                            gamePostModel.homeVarsityLetter.charAt(0),
                    gamePostModel.homeMascotPictureUrl);
            viewHolder.awayLetter.setData(
                    gamePostModel.awayColor1,
                    gamePostModel.awayColor2,
                    TextUtils.isEmpty(gamePostModel.awayVarsityLetter)? ' ':
                            gamePostModel.awayVarsityLetter.charAt(0),
                    gamePostModel.awayMascotPictureUrl);
            if (gamePostModel.gameDateNoYear != null) {
                viewHolder.gameDate.setText(gamePostModel.gameDateNoYear);
            }
            else {
                viewHolder.gameDate.setText(gamePostModel.gameDate);
            }

            // Shows the action bar first and opens the score screen 300 ms later; a null game id
            // opens nothing.
            viewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity == null) {
                        return;
                    }
                    activity.showActionBar();
                    viewHolder.content.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gamePostModel.gameId != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("gameId", gamePostModel.gameId);
                                ScreenManager.activateScreen(activity, new ScoreScreen(), bundle);
                            }
                        }
                    }, 300);
                }
            });
        }
        else if (holder instanceof  ViewHolderGamePostHeader) {
            // Header row for posts shown without an overlay: author, linkified post text, profile
            // photo, playlist title, menu and link preview.
            final ViewHolderGamePostHeader viewHolder = (ViewHolderGamePostHeader)holder;

            viewHolder.userNameView.setText(gamePostModel.username);
            // Empty post text hides the view; otherwise the linkified text is set only when the
            // API is reachable.
            if (TextUtils.isEmpty(gamePostModel.postText)) {
                viewHolder.postTextView.setVisibility(View.GONE);
            }
            else {
                viewHolder.postTextView.setVisibility(View.VISIBLE);

                Map<String, Object> criteria = new HashMap<String, Object>();
                criteria.put("gamePostId", gamePostModel.gamePostId);
                SSAPI api = null;
                if (activity != null) {
                    VelneMexApplication application = activity.getApp();
                    if (application != null) {
                        api = application.getApi();
                    }
                }
                if (api != null) {
                    viewHolder.postTextView.setText(InternalBrowserLinkifier.getLinkifiedText(
                            gamePostModel.postText, criteria,
                            activity, api));
                }
            }

            viewHolder.userImageView.setUserId(activity, gamePostModel.userId);
            viewHolder.userImageView.setRankId(activity, gamePostModel.userRankId);

            viewHolder.userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("profile_id", gamePostModel.userId);
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                    }
                }
            });

            if (TextUtils.isEmpty(gamePostModel.playlistTitle)) {
                viewHolder.playlistTitle.setText("");
            }
            else {
                viewHolder.playlistTitle.setText(gamePostModel.playlistTitle);
            }
            // Hides the menu button while the drawer opens and restores it 500 ms after the action
            // bar next hides.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity == null) {
                        return;
                    }
                    viewHolder.menuButton.setAlpha(0);
                    // The hide listener removes itself after one use, so the alpha is restored
                    // only once per tap.
                    activity.setOnHideActionBar(new SSActivity.onHideActionBarListener() {
                        @Override
                        public void onHideActionBar() {
                            if (activity != null) {
                                NewGamePostMediaAdapter.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.menuButton.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewHolder.menuButton.setAlpha(1);
                                            }
                                        }, 500);
                                    }
                                });
                                activity.setOnHideActionBar(null);
                            }
                        }
                    });
                    activity.showActionBar();
                    activity.openDrawer();
                }
            });

            final SSAPI api;
            if (activity != null) {
                VelneMexApplication application = activity.getApp();
                if (application != null) {
                    api = application.getApi();
                }
                else {
                    api = null;
                }
            }
            else {
                api = null;
            }
            final String openGraphImageUrl;
            final String openGraphTitle;
            final String openGraphDescription;
            final String openGraphClickUrl;
            final String openGraphDisplayUrl;

            if (api != null) {
                Map<String, Object> criteria = new HashMap<String, Object>();
                criteria.put("gamePostId", gamePostModel.gamePostId);
                openGraphImageUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphImageUrl", criteria
                );
                openGraphTitle = api.collectionMan.getValueAsString(
                        "gamePost/openGraphTitle", criteria
                );
                openGraphDescription = api.collectionMan.getValueAsString(
                        "gamePost/openGraphDescription", criteria
                );
                openGraphClickUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphClickUrl", criteria
                );
                openGraphDisplayUrl = api.collectionMan.getValueAsString(
                        "gamePost/openGraphDisplayUrl", criteria
                );

                Picasso.with(activity).cancelRequest(viewHolder.openGraphImage);
                viewHolder.openGraphImage.setImageResource(0);
                if (TextUtils.isEmpty(openGraphImageUrl) && TextUtils.isEmpty(openGraphDescription) &&
                        TextUtils.isEmpty(openGraphTitle)) {
                    viewHolder.openGraphContent.setVisibility(View.GONE);
                }
                else {
                    viewHolder.openGraphContent.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams currParams =
                            (RelativeLayout.LayoutParams)viewHolder.openGraphImage.getLayoutParams();
                    // The preview image height is set to half its layout width, e.g. 600 px wide
                    // gives 300 px.
                    currParams.height = (int)(currParams.width * .5f);
                    if (!TextUtils.isEmpty(openGraphImageUrl)) {
                        Picasso.with(activity).load(openGraphImageUrl).into(viewHolder.openGraphImage);
                    }
                    if (!TextUtils.isEmpty(openGraphDescription)) {
                        viewHolder.openGraphCaption.setText(openGraphDescription);
                    }
                    else {
                        viewHolder.openGraphCaption.setText("");
                    }
                    if (!TextUtils.isEmpty(openGraphClickUrl)) {
                        viewHolder.openGraphContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", openGraphClickUrl);
                                    ScreenManager.activateScreen(activity, new WebScreen(), bundle);
                                }
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(openGraphDisplayUrl)) {
                        viewHolder.openGraphUrl.setText(openGraphDisplayUrl);
                    }
                    else {
                        viewHolder.openGraphUrl.setText("");
                    }
                    if (!TextUtils.isEmpty(openGraphTitle)) {
                        viewHolder.openGraphTitle.setText(openGraphTitle);
                    }
                    else {
                        viewHolder.openGraphTitle.setText("");
                    }
                }
            }
        }
        else if (holder instanceof ViewHolderGamePostMedia) {
            // Remembered for the pause poll and for setIsSelected, which may create a player into
            // this row later.
            videoViewHolder = (ViewHolderGamePostMedia)holder;

            ViewHolderGamePostMedia viewHolder = (ViewHolderGamePostMedia)holder;

            // Clears gesture handling from a recycled row; zoom gestures are attached again only
            // after the new photo loads.
            viewHolder.imageView.setOnTouchListener(null);

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Caps a photo at PREVIEW_MAX_HEIGHT_PERCENTAGE of the display height.
            viewHolder.imageView.setMaxHeight((int)(size.y * PREVIEW_MAX_HEIGHT_PERCENTAGE));

            RelativeLayout.LayoutParams currParams =
                    (RelativeLayout.LayoutParams)viewHolder.videoParent.getLayoutParams();

            // Inline mode: the video takes the display width and a height from its aspect ratio.
            // Fullscreen or matching aspect: the row takes the whole display and the up-next bar
            // is hidden.
            if (!fullscreen && !matchingAspectRatio()) {
                currParams.width = size.x;
                // Example: 1080 px wide with a ratio of 1.5 gives 720 px high.
                currParams.height = (int)(currParams.width / gamePostModel.videoAspectRatio);

                int orientation = activity.getResources().getConfiguration().orientation;
                // In landscape the inline height is capped at half the display height, e.g. 540 px
                // on a 1080 px tall display.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int height = (int)(size.y * .5f);
                    if (currParams.height > height) {
                        currParams.height = height;
                    }
                }
                // The host's up-next bar reappears only in a playlist and only when its text is
                // not empty.
                if (isPlaylist && !TextUtils.isEmpty(upNextTextView.getText())) {
                    upNextArea.setVisibility(View.VISIBLE);
                }
            }
            else {
                currParams.width = size.x;
                currParams.height = size.y;
                upNextArea.setVisibility(View.GONE);
            }

            // Same menu behaviour as the header row: the button fades out until the action bar
            // hides again.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity == null) {
                        return;
                    }
                    viewHolder.menuButton.setAlpha(0);
                    activity.setOnHideActionBar(new SSActivity.onHideActionBarListener() {
                        @Override
                        public void onHideActionBar() {
                            if (activity != null) {
                                NewGamePostMediaAdapter.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewHolder.menuButton.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewHolder.menuButton.setAlpha(1);
                                            }
                                        }, 500);
                                    }
                                });
                                activity.setOnHideActionBar(null);
                            }
                        }
                    });
                    activity.showActionBar();
                    activity.openDrawer();
                }
            });

            viewHolder.updateCheers(gamePostModel, false);
            viewHolder.updateReplies(gamePostModel);
            viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    postReply(gamePostModel.gamePostId, gamePostModel.username);
                }
            });
            // A tap is counted locally and sent at the next batch flush.
            viewHolder.cheerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logGameInteraction();
                    gamePostModel.pendingCheers++;
                    viewHolder.updateCheers(gamePostModel, true);
                }
            });
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Object> moreDialogArray = new ArrayList<Object>();
                    ReportPostAction buttonAction = new ReportPostAction(activity);
                    buttonAction.setData(gamePostModel.gamePostId);
                    moreDialogArray.add(buttonAction);
                    if (!moreDialogArray.isEmpty()) {
                        MoreDialog moreDialog = MoreDialog.newInstance(activity, moreDialogArray.toArray(new Parcelable[moreDialogArray.size()]));
                        moreDialog.show(NewGamePostMediaAdapter.this.activity.getSupportFragmentManager(), "more_dialog");
                    }
                }
            });

            // The computed size is applied only here, after both branches have set it.
            viewHolder.videoParent.setLayoutParams(currParams);

            // The in-row up-next area exists only for playlists, where a tap moves the host
            // fragment to the next item.
            if (!isPlaylist) {
                viewHolder.upNextArea.setVisibility(View.GONE);
            }
            else {
                viewHolder.upNextArea.setVisibility(View.VISIBLE);
                viewHolder.upNextArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parent.advance();
                    }
                });
            }

            if (activity != null) {
                SSAPI api = activity.getApp().getApi();

                // A next game id of 0 is treated like none; the title needs both team names, e.g.
                // "Up Next: HOME vs AWAY" in upper case.
                if (api != null && nextGameId != null && nextGameId != 0) {
                    Map<String, Object> criteria = new HashMap<String, Object>();
                    criteria.put("gameId", nextGameId);

                    String home = api.collectionMan.getValueAsString("game/homeTeam/minTeamName", criteria);
                    String away = api.collectionMan.getValueAsString("game/awayTeam/minTeamName", criteria);

                    if (!TextUtils.isEmpty(home) && !TextUtils.isEmpty(away)) {
                        viewHolder.upNextText.setText("Up Next: " + home.toUpperCase() + " vs " + away.toUpperCase());
                    }
                    else {
                        viewHolder.upNextArea.setVisibility(View.GONE);
                    }
                }
                else {
                    viewHolder.upNextArea.setVisibility(View.GONE);
                }
                String thumbnailUrl;
                // The thumbnail prefers the background picture and falls back to the video
                // thumbnail; with neither, the image view is hidden.
                if (api != null && nextGamePostId != null && nextGamePostId != 0) {
                    Map<String, Object> criteria = new HashMap<String, Object>();
                    criteria.put("gamePostId", nextGamePostId);
                    thumbnailUrl = api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl", criteria);
                    if (TextUtils.isEmpty(thumbnailUrl)) {
                        thumbnailUrl = api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl", criteria);
                    }
                    if (TextUtils.isEmpty(thumbnailUrl)) {
                        viewHolder.upNextImage.setVisibility(View.GONE);
                    }
                    else {
                        viewHolder.upNextImage.setVisibility(View.VISIBLE);
                        Picasso.with(activity).load(thumbnailUrl).into(viewHolder.upNextImage);
                    }
                }
            }

            // A photo takes priority over a video when both URLs are set; the overlays are hidden
            // because they are only used for video.
            if (!TextUtils.isEmpty(gamePostModel.photoUrl)) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.videoParent.setVisibility(View.GONE);
                viewHolder.headerContent.setVisibility(View.GONE);
                viewHolder.actionContent.setVisibility(View.GONE);

                if (activity != null) {
                    // A pinch starts a zoom centred on its focus point; returning false from
                    // onScale ignores the rest of the pinch.
                    final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(activity,
                            new ScaleGestureDetector.OnScaleGestureListener() {
                                @Override
                                public boolean onScaleBegin(ScaleGestureDetector detector) {
                                    doImageZoom(viewHolder, (int)detector.getFocusX(), (int)detector.getFocusY());
                                    return true;
                                }
                                @Override
                                public boolean onScale(ScaleGestureDetector detector) {
                                    return false;
                                }
                                @Override
                                public void onScaleEnd(ScaleGestureDetector detector) {
                                }
                            });
                    // A single tap also zooms, centred on the tap point.
                    final GestureDetector gestureDetector = new GestureDetector(activity,
                            new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onSingleTapUp(MotionEvent e) {
                                    doImageZoom(viewHolder, (int)e.getX(), (int)e.getY());
                                    return super.onDoubleTap(e);
                                }
                            });
                    // Gestures are attached only after a successful load, so there is no zoom
                    // until the photo is drawn; the progress bar hides on success or error.
                    Picasso.with(activity).load(gamePostModel.photoUrl).into(viewHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.imageView.setOnTouchListener(
                                    new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            mScaleDetector.onTouchEvent(event);
                                            gestureDetector.onTouchEvent(event);
                                            // Always consumes the touch so both detectors see the
                                            // whole gesture.
                                            return true;
                                        }
                                    });
                        }

                        @Override
                        public void onError() {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
            else if (!TextUtils.isEmpty(gamePostModel.videoUrl)) {
                // Video path: the player is rebuilt on each bind of this row.
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.videoParent.setVisibility(View.VISIBLE);
                createExoPlayer(viewHolder);
            }
        }
    }

    /**
     * Copies the drawn photo into a bitmap to test the pixel at the touch point; a touch outside
     * the bitmap or on a fully transparent pixel (value 0) does not zoom.
     */
    private void doImageZoom(final ViewHolderGamePostMedia viewHolder,
                             final int x, final int y) {
        final Bitmap bitmap;

        // Only one zoom at a time; onBackPressed clears this field.
        if (zoomImage != null) {
            return;
        }
        // Drawing cache is enabled only long enough to copy it; the copy is recycled on every exit
        // path below.
        viewHolder.imageView.setDrawingCacheEnabled(true);
        bitmap = Bitmap.createBitmap(viewHolder.imageView.getDrawingCache());
        viewHolder.imageView.setDrawingCacheEnabled(false);

        if (bitmap == null) {
            return;
        }
        if (bitmap.getWidth() <= x || bitmap.getHeight() <= y ||
                x < 0 || y < 0) {
            bitmap.recycle();
            return;
        }
        int pixel = bitmap.getPixel(x, y);
        if (pixel == 0) {
            bitmap.recycle();
            return;
        }
        // The up-next bar is hidden during the zoom and restored by the done callback under the
        // same playlist-and-text rule used in binding.
        upNextArea.setVisibility(View.GONE);
        zoomImage = new ZoomImage();
        zoomImage.start(viewHolder.imageView, zoomedImageView, new ZoomImage.OnZoomDone() {
            @Override
            public void onDone() {
                if (isPlaylist && !TextUtils.isEmpty(upNextTextView.getText())) {
                    upNextArea.setVisibility(View.VISIBLE);
                }
            }
        }, ZOOM_ANIM_DURATION_MS);
        bitmap.recycle();
    }

    /**
     * True when the video's shape suits the orientation: ratio below 1 in portrait or above 1
     * otherwise, e.g. 0.56 in portrait or 1.78 in landscape. Posts without a video URL always
     * return false.
     */
    private boolean matchingAspectRatio() {
        if (gamePostModel == null || TextUtils.isEmpty(gamePostModel.videoUrl) ||
                activity == null || gamePostModel == null) {
            return false;
        }

        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return gamePostModel.videoAspectRatio < 1;
        }

        return gamePostModel.videoAspectRatio > 1;
    }

    /**
     * Logs one analytics event per cheer tap when the post has a game id.
     */
    private void logGameInteraction() {
        VelneMexApplication application =
                VelneMexApplication.getInstance(activity);
        if (application != null) {
            if (gamePostModel != null && gamePostModel.gameId != null) {
                Analytics.logEvent(application.getApi(), new HashMap<String, Object>() {{
                    put("name", "Basic Game User Interaction");
                    put("gameId", gamePostModel.gameId);
                    put("gameUrl", "https://gamefeed.example/games/?gameId=" +
                            Integer.toString(gamePostModel.gameId));
                }});
            }
        }
    }

    /**
     * Returns without any dialog when no post id is given, or when the activity is gone while a
     * user name was given.
     */
    private void postReply(final Integer rootGamePostId, String parentUserName) {
        if (rootGamePostId == null || (parentUserName != null && activity == null)) {
            return;
        }

        final VelneMexApplication application = VelneMexApplication.getInstance(activity);

        // Unregistered users get a yes or no prompt; yes starts a sub-task and opens the sign-in
        // screen, and no reply dialog is shown either way.
        if (application != null && !application.getApi().isRegisteredUser()) {
            DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if (activity != null) {
                                ScreenManager.startSubTask(activity);
                                ScreenManager.activateScreen(activity, new SigninScreen());
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            if (activity != null) {
                Resources resources = activity.getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(resources.getString(R.string.signin_reply_question))
                        .setPositiveButton(resources.getString(R.string.yes_action), dcl)
                        .setNegativeButton(resources.getString(R.string.no_action), dcl).show();
            }
            return;
        }

        // The reply dialog titles itself with the replied-to user's name prefixed by "@".
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity,
                R.style.NoCapAlertDialogStyle);
        builder.setTitle("@" + parentUserName);
        // Set up the input
        final EditText input = new EditText(activity);
        // Multi-line plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable editable = input.getText();
                if (editable != null) {
                    String replyBody = editable.toString();
                    if (!TextUtils.isEmpty(replyBody)) {
                        // Line breaks are stripped even though the input is multi-line, and text
                        // that becomes empty is not sent.
                        replyBody = replyBody.replace("\n", "");
                        replyBody = replyBody.replace("\r", "");
                    }
                    if (!TextUtils.isEmpty(replyBody)) {
                        final SSAPI api = VelneMexApplication.getInstance(activity).getApi();

                        Map<String, Object> criteria = new HashMap<String, Object>();
                        criteria.put("gamePostId", rootGamePostId);
                        // Uses the cached root id of the replied-to post, falling back to that
                        // post's own id when none is cached.
                        Integer value = (Integer) api.collectionMan.getValue(
                                "gamePost/rootGamePostId", criteria);

                        Integer rootGamePostId2 = (value == null)? rootGamePostId: value;

                        criteria = new HashMap<String, Object>();
                        criteria.put("gamePostId", rootGamePostId);
                        value = (Integer)api.collectionMan.getValue(
                                "gamePost/gameId", criteria);

                        Integer gameId = value;

                        criteria = new HashMap<String, Object>();
                        criteria.put("gameId", gameId);
                        String teamSelection = api.collectionMan.getValueAsString(
                                "game/_teamSelection", criteria);

                        // An empty or "neutral" team selection is sent as "none"; any other value
                        // is sent unchanged.
                        final String teamSelection2 =
                                (TextUtils.isEmpty(teamSelection) ||
                                        "neutral".equalsIgnoreCase(teamSelection)) ? "none" : teamSelection;
                        final String replyBody2 = replyBody;
                        final Integer gameId2 = gameId;

                        // The replied-to post becomes the parent, and the root is the thread's top
                        // post.
                        api.addRequestWhenConnected("games.posts.add", new HashMap<String, Object>() {{
                                    put("gameId", gameId2);
                                    put("parentGamePostId", rootGamePostId);
                                    put("rootGamePostId", rootGamePostId2);
                                    put("teamSelection", teamSelection2);
                                    put("userText", replyBody2);
                                }},
                                new apiCallback() {
                                    @Override
                                    public void apiCallback(SSMap result) {
                                        // After the server accepts the reply, the list is rebuilt
                                        // and scrolled to the bottom.
                                        refresh(true);
                                    }

                                    @Override
                                    public void collectionCallback(String collection, SSMap criteria) {

                                    }

                                    @Override
                                    public void methodCallback(SSMap result) {

                                    }
                                });
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * This rebuilds the model from the cached "gamePost" entry. When that entry is missing, is not
     * an SSMap, or holds a null map, the current model is kept and nothing is redrawn. Rows the new
     * model adds or drops are notified as inserted or removed at the end of the list.
     */
    private void refresh(final boolean scrollToBottom) {
        // Reads the cached post map for the current post id and replaces the model with one built
        // from it.
        final VelneMexApplication application = VelneMexApplication.getInstance(activity);
        final SSAPI api = application.getApi();
        Map<String, Object> criteria = new HashMap<>();

        criteria.put("gamePostId", gamePostModel.gamePostId);
        Object value = api.collectionMan.getValue("gamePost", criteria);

        if (value == null || !(value instanceof SSMap) || ((SSMap)value).map == null) {
            return;
        }

        if (activity != null) {
            final int oldItemCount = getItemCount();
            // The model swap is synchronized on the adapter, while notifications happen later on
            // the UI thread.
            synchronized (this) {
                gamePostModel = GamePostModel.getGamePostModel(
                        api, ((SSMap) value).map);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // oldItemCount was taken before the swap. Example: 5 rows before and 7 after
                    // inserts 2 at position 5; 5 before and 4 after removes 1 at position 4.
                    int added = getItemCount() - oldItemCount;
                    if (added > 0) {
                        notifyItemRangeInserted(oldItemCount, added);
                    } else if (added < 0) {
                        notifyItemRangeRemoved(oldItemCount + added, -added);
                    }
                    // Rows that remain after the count change are then redrawn with the new model,
                    // except the media row.
                    updateData();
                    if (scrollToBottom && onScrollDownListener != null) {
                        onScrollDownListener.onScrollDown();
                    }
                }
            });
        }
    }

    /**
     * True when the model has a video URL or a photo URL; only used to choose the row layout.
     */
    private boolean hasMedia() {
        return gamePostModel != null &&
                (!TextUtils.isEmpty(gamePostModel.videoUrl) ||
                        !TextUtils.isEmpty(gamePostModel.photoUrl));
    }

    /**
     * Builds a new player for this row and wires its overlay and playback state; nothing happens
     * without an activity, a holder or a video URL.
     */
    private void createExoPlayer(final ViewHolderGamePostMedia viewHolder) {
        // Any earlier player of this adapter is released first, even if the checks below return
        // early.
        VideoManager.getInstance().releasePlayer(this);
        if (activity == null || viewHolder == null) {
            return;
        }
        if (TextUtils.isEmpty(gamePostModel.videoUrl)) {
            return;
        }

        viewHolder.progressBar.setVisibility(View.VISIBLE);

        // The player plays into the row's PlayerView starting at videoPosition, with the model's
        // aspect ratio.
        viewHolder.exoPlayer = VideoManager.getInstance().createPlayer(this,
                activity, gamePostModel.videoUrl, gamePostModel.compositeId,
                viewHolder.videoFrame, null, gamePostModel.videoAspectRatio, videoPosition);

        PlayerControlView.VisibilityListener visibilityListener = new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visi) {
                Log.d("visi", "" + visi);
                // In matching-aspect mode the header and actions overlay follows the player
                // controls: shown with them, hidden with them.
                if (matchingAspectRatio()) {
                    if (visi == View.VISIBLE) {
                        viewHolder.headerContent.setVisibility(View.VISIBLE);
                        viewHolder.actionContent.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.headerContent.setVisibility(View.GONE);
                        viewHolder.actionContent.setVisibility(View.GONE);
                    }
                }
                // Visible controls get a 2500 ms hide timeout, and 500 ms is set once they hide.
                if (visi == View.VISIBLE) {
                    viewHolder.videoFrame.setControllerShowTimeoutMs(2500);
                }
                else {
                    viewHolder.videoFrame.setControllerShowTimeoutMs(500);
                }
            }
        };
        viewHolder.videoFrame.setControllerVisibilityListener(visibilityListener);
        // The spinner is hidden after 1250 ms at the latest, or earlier when loading state
        // changes.
        viewHolder.videoFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }, 1250);
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onIsLoadingChanged(final boolean isLoading) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // When playback ends on a post screen, that screen starts its advance timer.
                if (state == Player.STATE_ENDED) {
                    SSFragment fragment = ScreenManager.getCurrentScreen(activity);
                    if (fragment != null) {
                        if (fragment instanceof NewGamePostScreen) {
                            NewGamePostScreen screen = (NewGamePostScreen)fragment;
                            screen.startAdvanceTimer();
                        }
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.d("dsf", "dsf");
            }
        };
        viewHolder.videoFrame.setControllerShowTimeoutMs(500);
        viewHolder.exoPlayer.addListener(listener);
        if (startFullscreen) {
            SimpleExoPlayer exoPlayer = viewHolder.exoPlayer;
        }
        // Overlay starts visible in matching-aspect mode; the loop reposts every 50 ms while
        // visHandler is set, and otherwise hides the overlay.
        if (matchingAspectRatio()) {
            viewHolder.headerContent.setVisibility(View.VISIBLE);
            viewHolder.actionContent.setVisibility(View.VISIBLE);
            viewHolder.visHandler = new Handler();
            viewHolder.visRunnable = new Runnable() {
                @Override
                public void run() {
                    if (viewHolder.visHandler != null) {
                        viewHolder.visHandler.postDelayed(this, 50);
                    }
                    else {
                        viewHolder.headerContent.setVisibility(View.GONE);
                        viewHolder.actionContent.setVisibility(View.GONE);
                    }
                }
            };
            viewHolder.visHandler.postDelayed(viewHolder.visRunnable, 50);
        }
        else {
            // Outside matching mode any running loop is stopped, both fields cleared and the
            // overlay hidden.
            if (viewHolder.visHandler != null) {
                viewHolder.visHandler.removeCallbacks(viewHolder.visRunnable);
                viewHolder.visRunnable = null;
                viewHolder.visHandler = null;
            }
            viewHolder.headerContent.setVisibility(View.GONE);
            viewHolder.actionContent.setVisibility(View.GONE);
        }

        // Fills the overlay header; here the post text is set as plain text, not linkified.
        viewHolder.userNameView.setText(gamePostModel.username);
        if (TextUtils.isEmpty(gamePostModel.postText)) {
            viewHolder.postTextView.setVisibility(View.GONE);
        }
        else {
            viewHolder.postTextView.setVisibility(View.VISIBLE);
            viewHolder.postTextView.setText(gamePostModel.postText);
        }

        viewHolder.userImageView.setUserId(activity, gamePostModel.userId);
        viewHolder.userImageView.setRankId(activity, gamePostModel.userRankId);
        viewHolder.userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("profile_id", gamePostModel.userId);
                    ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
                }
            }
        });

        final SimpleExoPlayer player = viewHolder.exoPlayer;
        // Plays only when selected and the post screen is not paused; an unselected page is paused
        // right away.
        if (isSelected) {
            if (!activityPaused()) {
                player.play();
            }
        }
        else {
            player.pause();
        }
    }

    /**
     * Defaults to true, so with no activity or a screen other than a post screen, playback counts
     * as paused.
     */
    private boolean activityPaused() {
        if (activity != null) {
            SSFragment currFrag = ScreenManager.getCurrentScreen(activity);
            if (currFrag != null &&
                    (currFrag instanceof NewGamePostScreen)) {
                NewGamePostScreen fragment = (NewGamePostScreen) currFrag;
                return fragment.isActivityPaused();
            }
        }
        return true;
    }

    public void pause() {
        SimpleExoPlayer player = VideoManager.getInstance().getPlayer(this);
        if (player != null) {
            player.pause();
        }
    }

    /**
     * With no player yet, marks the page selected so the next createExoPlayer starts playing.
     */
    public void play() {
        SimpleExoPlayer player = VideoManager.getInstance().getPlayer(this);
        if (player != null) {
            player.play();
        }
        else {
            isSelected = true;
        }
    }

    /**
     * Deselecting releases the player; selecting resumes an existing one, or creates one in the
     * last bound media row.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;

        if (!isSelected) {
            VideoManager.getInstance().releasePlayer(this);
        }
        else {
            SimpleExoPlayer player = VideoManager.getInstance().getPlayer(this);
            if (player != null) {
                player.play();
            }
            else if (videoViewHolder != null) {
                createExoPlayer(videoViewHolder);
            }
        }
    }

    public void cancelFullscreen() {
        SimpleExoPlayer player = VideoManager.getInstance().getPlayer(this);
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Row count: 1 in fullscreen; otherwise header and actions (2, dropped in matching mode), plus
     * 1 for media, 1 for a game link and one per reply. Example: a video with matching aspect, a
     * game link and 2 replies gives 0 + 1 + 1 + 2 = 4.
     */
    @Override
    public int getItemCount() {
        if (fullscreen) {
            return 1;
        }

        int extra = matchingAspectRatio() ? 0: 2;
        if (gamePostModel != null) {
            if (!TextUtils.isEmpty(gamePostModel.photoUrl) ||
                    !TextUtils.isEmpty(gamePostModel.videoUrl)) {
                extra++;
            }
            if (showGameLink) {
                extra++;
            }
            extra += gamePostModel.replies.size();
        }
        return extra;
    }

    /**
     * Must mirror getItemCount; replies always fill the positions after the fixed rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (fullscreen) {
            return TYPE_MEDIA;
        }
        if (matchingAspectRatio()) {
            if (position == 0) {
                return TYPE_MEDIA;
            }
            else if (position == 1 && showGameLink) {
                // Matching mode puts the game link right after the media row.
                gameLinkPosition = position;
                return TYPE_GAME_LINK;
            }
            return TYPE_ITEM;
        }
        else if (hasMedia()) {
            // With media, positions 0 to 2 map to header, media and actions by their numeric
            // values, and a game link takes position 3.
            if (position < 3) {
                return position;
            }
            else if (position ==3 && showGameLink) {
                gameLinkPosition = position;
                return TYPE_GAME_LINK;
            }
            return TYPE_ITEM;
        }
        else {
            // Without media: header at 0, actions at 1 and an optional game link at 2.
            if (position == 0) {
                return TYPE_HEADER;
            }
            else if (position == 1) {
                return TYPE_ACTIONS;
            }
            else if (position == 2 && showGameLink) {
                gameLinkPosition = position;
                return TYPE_GAME_LINK;
            }
            return TYPE_ITEM;
        }
    }

    /**
     * Back first undoes an open zoom and reports it handled; otherwise the caller handles back.
     */
    public boolean onBackPressed() {
        if (zoomImage != null) {
            zoomImage.undo();
            zoomImage = null;
            return true;
        }
        return false;
    }

    /**
     * Direct API results are not used by the adapter itself; its requests pass their own
     * callbacks.
     */
    @Override
    public void apiCallback(SSMap data) {

    }

    @Override
    public void collectionCallback(String collection, SSMap criteria) {

    }
}
