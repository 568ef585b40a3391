/*
 * Drives a RecyclerView of one team's chat posts, each post a raw Map from the API, and keeps the
 * list current. setActivity, setApiCollectionMgr and setTeamId are needed before rows can bind.
 * setTeamId subscribes to push events for added and updated posts and asks the server to watch the
 * team, and cleanup undoes both. refresh loads a batch and replaces the whole list, while pushed
 * posts are appended at the end, so the list runs oldest to newest with the view kept at the
 * bottom. Binding reads user, media, link-preview and ad data from the collection managers, and
 * cheer taps are batched per row and sent after a pause.
 */
package com.velnemex.velnemex.adapters;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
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
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.InternalBrowserLinkifier;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex.widgets.UserProfilePhoto;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as its own apiCallback so it can receive the pushed events.gamePostAdd and
 * events.gamePostUpdate messages through methodCallback.
 */
public class TeamChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements apiCallback {

    /**
     * View type for a normal post, inflated from team_chat_reply.
     */
    private static final int TYPE_POST  = 0;
    /**
     * View type for a post whose creator is muted in MuteManager, inflated from team_chat_muted
     * but bound by the same holder class.
     */
    private static final int TYPE_MUTED = 1;

    private SSActivity activity;
    private int teamId;
    /**
     * Runs the delayed cheer sends; the no-argument Handler binds to the looper of the thread that
     * constructs the adapter.
     */
    private Handler timerHandler = new Handler();

    /**
     * Raw list of post Maps in display order, oldest first. refresh replaces the whole reference
     * on the UI thread, addGamePost appends to it, and cheer responses edit the Maps in place.
     */
    private ArrayList teamChatPosts = new ArrayList();
    private OnPostAddedListener onPostAddedListener;
    private OnReplyClickedListener onReplyClickedListener;

    /**
     * Held weakly, so the adapter does not keep the list view reachable; get() can return null,
     * and cleanup clears it.
     */
    private WeakReference<RecyclerView> chatListView;
    /**
     * Source for user, rank, parent-post and composite lookups during binding; binding
     * dereferences it without a null check, so it must be set first.
     */
    private CollectionManager apiCollectionMgr;

    /**
     * Scale factors for the cheer pulse: the icon grows from 1.0 to 1.5 times its size and then
     * shrinks back.
     */
    private static final float CHEER_ANIM_START_SCALE = 1.0f;
    private static final float CHEER_ANIM_END_SCALE = 1.5f;

    /**
     * Called after a pushed post is handled, whether or not that post belonged to this team and
     * was added.
     */
    public interface OnPostAddedListener {
        public void onPostAdded();
    }

    /**
     * Receives the post id, which can be -1 when the post had none, and the creator's username,
     * which can be null or empty when only a full name was found.
     */
    public interface OnReplyClickedListener {
        public void onReplyClicked(int gamePostId, String username);
    }

    public void setOnPostAddedListener(OnPostAddedListener opal) {
        onPostAddedListener = opal;
    }

    public void setOnReplyClickedListener(OnReplyClickedListener orcl) {
        onReplyClickedListener = orcl;
    }

    /**
     * Both values are needed: binding skips every row while the activity is null, and cleanup
     * clears the weak reference this creates.
     */
    public void setActivity(SSActivity a, RecyclerView chatList) {
        activity = a;
        chatListView = new WeakReference(chatList);
    }

    public void setApiCollectionMgr(CollectionManager m) {
        apiCollectionMgr = m;
    }

    public TeamChatListAdapter() {
    }

    @Override
    public int getItemCount() {
        return teamChatPosts.size();
    }

    /**
     * The id is stored before resume runs, so the teams.watch request carries the new team id.
     */
    public void setTeamId(SSAPI api, int teamId) {
        this.teamId = teamId;
        resume(api);
    }

    /**
     * Registers for the two push methods, then queues teams.watch with this adapter as callback;
     * its apiCallback is empty, so the watch response is ignored. The double-brace maps read
     * teamId at the moment they are built.
     */
    public void resume(SSAPI api) {
        api.notifyMeOfMethodResult(this, "events.gamePostAdd", new HashMap());
        api.notifyMeOfMethodResult(this, "events.gamePostUpdate", new HashMap());
        api.addRequestWhenConnected("teams.watch", new HashMap() {{
            put("teamIds", new ArrayList<Integer>() {{
                add(teamId);
            }});
        }}, this);
    }

    /**
     * The unwatch map is built before teamId is zeroed, so it still names the team being left. A
     * no-op callback is passed because nothing follows from the response.
     */
    public void cleanup(SSAPI api) {
        api.stopNotifyingOfMethodResult(this, "events.gamePostAdd");
        api.stopNotifyingOfMethodResult(this, "events.gamePostUpdate");
        api.addRequestWhenConnected("teams.unwatch", new HashMap() {{
            put("teamIds", new ArrayList<Integer>() {{
                add(teamId);
            }});
        }}, new apiCallback() {
            @Override
            public void apiCallback(SSMap message) {
            }

            @Override
            public void collectionCallback(String name, SSMap message) {
            }

            @Override
            public void methodCallback(SSMap message) {
            }
        });
        // Once cleared, addGamePost and scrollToEnd find no list view and skip scrolling.
        chatListView.clear();
        teamId = 0;
    }

    /**
     * Routes each pushed message by its "method" field; any other method is ignored.
     */
    @Override
    public void methodCallback(SSMap message) {
        String method = message.getString("method");
        if ("events.gamePostAdd".equals(method)) {
            addGamePost(message);
        } else if ("events.gamePostUpdate".equals(method)) {
            updateGamePost(message);
        }
    }

    /**
     * The payload is not read: every row is rebound, so rows show whatever the list and the
     * collection managers now hold. The notify runs on the UI thread as RecyclerView requires.
     */
    private void updateGamePost(SSMap message) {
        if(null == activity) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeChanged(0, teamChatPosts.size());
            }
        });
    }

    @Override
    public void collectionCallback(String name, SSMap message) {
    }

    /**
     * A row is muted when its creatorUserId, parsed from its string form, is muted in MuteManager;
     * for example a value of 42, stored either as a number or as the text "42", parses to 42. Rows
     * without that id, and non-Map items, use the normal post layout.
     */
    @Override
    public int getItemViewType(int position) {

        Object item = teamChatPosts.get(position);

        if(item != null && item instanceof Map) {
            Object creatorUserId = ((Map)item).get("creatorUserId");
            if (creatorUserId != null) {
                int creatorUserIdInt = Integer.parseInt(creatorUserId.toString());
                if(MuteManager.getInstance().isMuted(creatorUserIdInt)) {
                    return TYPE_MUTED;
                }
            }
        }

        return TYPE_POST;
    }

    /**
     * Walks params, then collections, then gamePostCollection, to reach the pushed list, returning
     * quietly at any missing level. Only the first entry of that list is considered.
     */
    private void addGamePost(SSMap message) {
        SSMap params = message.getMap("params");
        if (null != params) {
            SSMap collections = params.getMap("collections");
            if (null != collections) {
                SSMap gamePostCollection = collections.getMap("gamePostCollection");
                if (null != gamePostCollection) {
                    final ArrayList newTeamChatPosts = (ArrayList) gamePostCollection.getObject("list");
                    if (null == newTeamChatPosts) {
                        return;
                    }
                    if (newTeamChatPosts.size() > 0) {
                        if(null == activity) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Works out whether the user was already at the bottom before the
                                // post is added. With 10 posts and index 9 visible, 9 >= 9 means
                                // at end. With an empty list, findLastVisibleItemPosition returns
                                // NO_POSITION (-1), and -1 >= -1 also counts as at end.
                                boolean isAtEnd = false;
                                RecyclerView rv = chatListView.get();
                                if(null != rv) {
                                    LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
                                    if(null != llm) {
                                        int lastVisibleIndex = llm.findLastVisibleItemPosition();
                                        if (lastVisibleIndex >= teamChatPosts.size() - 1) {
                                            isAtEnd = true;
                                        }
                                    }
                                }

                                Object newTeamChatPostObj = newTeamChatPosts.get(0);
                                if (newTeamChatPostObj instanceof Map) {
                                    Map newTeamChatPost = (Map) newTeamChatPostObj;
                                    // The post is appended only when its teamId, read as an
                                    // Integer, matches the current team, so posts pushed for other
                                    // watched teams are dropped.
                                    if(newTeamChatPost.containsKey("teamId")) {
                                        Integer newTeamChatPostTeamId = (Integer) newTeamChatPost.get("teamId");
                                        if(null != newTeamChatPostTeamId && newTeamChatPostTeamId == teamId) {
                                            teamChatPosts.add(newTeamChatPost);
                                        }
                                    }
                                }

                                // Runs whether or not a post was added, and so does the listener
                                // call below.
                                notifyDataSetChanged();

                                // Scrolls only when the user was already at the bottom, so someone
                                // reading older posts keeps their place.
                                if (true == isAtEnd) {
                                    scrollToEnd();
                                }

                                if (null != onPostAddedListener) {
                                    onPostAddedListener.onPostAdded();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Both view types share one holder class; findViewById returns null for any view a layout
     * lacks, which is why binding checks many holder fields before using them.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder ret;

        if(viewType == TYPE_MUTED) {
            ret = new GamePostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.team_chat_muted, parent, false));
        } else {
            ret = new GamePostViewHolder((LayoutInflater.from(parent.getContext()).inflate(R.layout.team_chat_reply, parent, false)));
        }

        return ret;
    }

    /**
     * Fills a row from its post Map and the collection managers. Nothing is bound when the
     * activity, application or API is missing, or when the post has no creatorUserId; the recycled
     * row then keeps its earlier content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolderPassed, final int position) {

        final GamePostViewHolder viewHolder = (GamePostViewHolder) viewHolderPassed;

        SSAPI api = null;
        VelneMexApplication app;

        if(null != activity) {
            app = (VelneMexApplication) activity.getApp();

            if(null != app) {
                api = app.getApi();
            }
        }

        if (null != api) {
            Object teamChatPost = teamChatPosts.get(position);
            if(teamChatPost != null && teamChatPost instanceof Map) {
                final Map chatPost = (Map) teamChatPost;
                final Object userId = chatPost.get("creatorUserId");
                Object gamePostId = chatPost.get("gamePostId");

                if (null == userId) {
                    return;
                }
                final Map params = new HashMap();
                params.put("userId", userId);

                // When the row still holds unsent taps for its previous post, the delayed send is
                // removed and the runnable is run right away. The send reads gamePostId and
                // cheerBuffer while building its request, so it goes out for the old post, and it
                // zeroes the buffer itself.
                if (null != viewHolder.timerRunnable && viewHolder.cheerBuffer > 0) {
                    timerHandler.removeCallbacks(viewHolder.timerRunnable);
                    viewHolder.timerRunnable.run();
                }
                // -1 marks a row without a post id; row taps then open no detail screen.
                if (null != gamePostId) {
                    viewHolder.gamePostId = Integer.parseInt(gamePostId.toString());
                } else {
                    viewHolder.gamePostId = -1;
                }

                // cheerCount is the server's total at bind time; while taps are pending, the count
                // shown is cheerCount plus cheerBuffer.
                Object cheersCountObj = chatPost.get("cheers");
                if (cheersCountObj != null) {
                    viewHolder.cheerCount = Integer.parseInt(cheersCountObj.toString());
                } else {
                    viewHolder.cheerCount = 0;
                }
                // Unsent taps from a post previously bound to this holder were sent above, before
                // the new post id was set, so they are not carried over to the new post.
                viewHolder.cheerBuffer = 0;
                if (viewHolder.cheersTextView != null) {
                    // The plural string is picked by the count and the count is also its format
                    // argument, so one cheer and many cheers get different wording.
                    viewHolder.cheersTextView.setText(activity.getResources().getQuantityString(R.plurals.cheer_count, viewHolder.cheerCount, viewHolder.cheerCount));
                }

                if (viewHolder.userPhotoView != null) {
                    viewHolder.userPhotoView.setUserId(activity, Integer.parseInt(userId.toString()));
                }

                // The rank can arrive as Integer or Long. A Long is narrowed with a plain int
                // cast, which keeps its low 32 bits. Any other type, or a missing value, skips
                // setRankId.
                Object rankId = apiCollectionMgr.getValue("user/userRankId", params);
                if (null != rankId && rankId instanceof Integer) {
                    viewHolder.userPhotoView.setRankId(activity, (Integer) rankId);
                } else if (null != rankId && rankId instanceof Long) {
                    long longRank = (Long) rankId;
                    int intRank = (int) longRank;
                    viewHolder.userPhotoView.setRankId(activity, intRank);
                }

                // The label falls back from username to fullName to the literal "Unknown", but
                // userNameFinal keeps only the username, so replies and shares can get null or an
                // empty string when a full name was shown.
                String userName = apiCollectionMgr.getValueAsString("user/username", params);
                if (!TextUtils.isEmpty(userName)) {
                    viewHolder.usernameView.setText(userName);
                } else {
                    String fullName = apiCollectionMgr.getValueAsString("user/fullName", params);
                    if (!TextUtils.isEmpty(fullName)) {
                        viewHolder.usernameView.setText(fullName);
                    } else {
                        viewHolder.usernameView.setText("Unknown");
                    }
                }
                final String userNameFinal = userName;
                // Opens the creator's profile screen, parsing the id from its string form in the
                // same way getItemViewType does.
                viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putInt("profile_id", Integer.parseInt(userId.toString()));
                        ScreenManager.activateScreen(activity, new NewProfileScreen(), args);
                    }
                });

                // The post time is parsed as UTC in the pattern yyyy-MM-dd HH:mm:ss and shown
                // relative to now; a missing string or one that fails to parse shows "?".
                String postedDateTime = (String) chatPost.get("postedDateTime");
                if (!TextUtils.isEmpty(postedDateTime)) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Date thePostDate = dateFormat.parse(postedDateTime);

                        viewHolder.relativeTime.setText(UIManager.getTimeString(thePostDate, true));
                    } catch (ParseException parseEx) {
                        // Bad parse
                        viewHolder.relativeTime.setText("?");
                    }
                } else {
                    viewHolder.relativeTime.setText("?");
                }

                // Non-string or missing text clears the view, so a recycled row does not show the
                // previous post's words.
                Object userText = chatPost.get("userText");
                if(null != viewHolder.userTextView) {
                    if (null != userText && userText instanceof String) {

                        String replyToPrefix = "";

                        Map innerParams = new HashMap();
                        innerParams.put("gamePostId", gamePostId);
                        // Links are built with this post's id passed to InternalBrowserLinkifier.
                        CharSequence linkifiedText = InternalBrowserLinkifier.getLinkifiedText(userText.toString(), innerParams, activity, api);
                        // For a reply, the parent's creator is looked up through the collection
                        // manager. Without a parent, without a known parent creator, or without a
                        // display name, the plain linkified text is shown.
                        Integer parentGamePostId = (Integer) chatPost.get("parentGamePostId");
                        if(null != parentGamePostId) {
                            Map parentParams = new HashMap();
                            parentParams.put("gamePostId", parentGamePostId);
                            Integer parentGamePostCreatorUserId = (Integer) apiCollectionMgr.getValue("gamePost/creatorUserId", parentParams);
                            if(null != parentGamePostCreatorUserId) {
                                Map creatorUserParams = new HashMap();
                                creatorUserParams.put("userId", parentGamePostCreatorUserId);
                                String creatorUsername = apiCollectionMgr.getValueAsString("user/displayName", creatorUserParams);
                                if(TextUtils.isEmpty(creatorUsername)) {
                                    viewHolder.userTextView.setText(linkifiedText);
                                } else {
                                    replyToPrefix = "@" + creatorUsername;

                                    Spannable span = new SpannableString(replyToPrefix + " - " + linkifiedText);
                                    // Bolds from index 1 up to 2 plus the name length, exclusive.
                                    // For a display name "abc", the text is "@abc - ...", and span
                                    // 1 to 5 covers "abc " (the name and the space after it) but
                                    // not the "@".
                                    span.setSpan(new StyleSpan(Typeface.BOLD), 1, 2 + creatorUsername.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    viewHolder.userTextView.setText(span);
                                }
                            } else {
                                viewHolder.userTextView.setText(linkifiedText);
                            }
                        } else {
                            viewHolder.userTextView.setText(linkifiedText);
                        }
                    } else if(null != viewHolder.userTextView) {
                        viewHolder.userTextView.setText("");
                    }
                }

                // Only layouts with an image view take part. A post with no compositeId hides the
                // image block and clears its drawable, so the recycled row shows no old picture.
                if (viewHolder.userImage != null) {
                    Integer compositeId = (Integer) chatPost.get("compositeId");
                    if (null == compositeId) {
                        viewHolder.userImageParent.setVisibility(View.GONE);
                        viewHolder.userImage.setImageDrawable(null);
                    } else {
                        // The picture thumbnail URL is tried first; only when it is empty is the
                        // video thumbnail used, and only then is the play icon shown.
                        boolean showVideoIcon = true;
                        HashMap compositeParams = new HashMap();
                        compositeParams.put("compositeId", compositeId);
                        String compositeUrl = apiCollectionMgr.getValueAsString("composite/compositePictureThumbnailUrl", compositeParams);

                        // The icon is hidden before loading, so a recycled row never keeps the
                        // icon from an earlier video post.
                        viewHolder.videoIcon.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(compositeUrl)) {
                            compositeUrl = apiCollectionMgr.getValueAsString("composite/videoCompositeThumbnailUrl", compositeParams);
                        } else {
                            showVideoIcon = false;
                        }

                        final boolean finalShowVideoIcon = showVideoIcon;
                        if (!TextUtils.isEmpty(compositeUrl)) {
                            // The image block becomes visible only when Picasso's load succeeds; a
                            // failed load hides it and clears the drawable.
                            Picasso.with(activity).load(compositeUrl).into(
                                    viewHolder.userImage,
                                    new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            viewHolder.userImageParent.setVisibility(View.VISIBLE);
                                            if (finalShowVideoIcon) {
                                                viewHolder.videoIcon.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            viewHolder.userImageParent.setVisibility(View.GONE);
                                            viewHolder.userImage.setImageDrawable(null);
                                        }
                                    }
                            );
                        } else {
                            viewHolder.userImageParent.setVisibility(View.GONE);
                            viewHolder.userImage.setImageDrawable(null);
                        }
                    }
                }

                // The holder is stored as the button's tag because one shared click listener
                // serves every row and must find which row was tapped.
                if (viewHolder.cheerButton != null) {
                    viewHolder.cheerButton.setTag(viewHolder);
                    viewHolder.cheerButton.setOnClickListener(cheersClickListener);
                }

                if (viewHolder.replyButton != null) {
                    // gamePostId is read from the holder at click time, so the value comes from
                    // the post bound when the tap happens.
                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onReplyClickedListener != null) {
                                onReplyClickedListener.onReplyClicked(viewHolder.gamePostId, userNameFinal);
                            }
                        }
                    });
                }

                // Link-preview and promo values are looked up by the gamePostId set earlier in
                // this bind, through the API's own collection manager rather than
                // apiCollectionMgr.
                if (viewHolder.adContainer != null) {
                    Map imageParams = new HashMap();
                    imageParams.put("gamePostId", viewHolder.gamePostId);
                    final String openGraphImageUrl = api.collectionMan.getValueAsString("gamePost/openGraphImageUrl", imageParams);
                    final String openGraphTitle = api.collectionMan.getValueAsString("gamePost/openGraphTitle", imageParams);
                    String openGraphDescription = api.collectionMan.getValueAsString("gamePost/openGraphDescription", imageParams);
                    final String openGraphClickUrl = api.collectionMan.getValueAsString("gamePost/openGraphClickUrl", imageParams);
                    String openGraphDisplayUrl = api.collectionMan.getValueAsString("gamePost/openGraphDisplayUrl", imageParams);
                    String promoUnit = api.collectionMan.getValueAsString("gamePost/promo/android/unit", imageParams);

                    // Any banner from a previous bind is removed; a new AdView is built each time
                    // the post has an Android promo unit, and the container is hidden otherwise.
                    viewHolder.adContainer.removeAllViews();
                    if (!TextUtils.isEmpty(promoUnit)) {
                        viewHolder.adContainer.setVisibility(View.VISIBLE);
                        final AdView adView = new AdView(activity);
                        adView.setAdSize(AdSize.BANNER);
                        adView.setAdUnitId(promoUnit);
                        adView.loadAd(new AdRequest.Builder().build());
                        viewHolder.adContainer.addView(adView);
                    } else {
                        viewHolder.adContainer.setVisibility(View.GONE);
                    }

                    // Any pending load for this view is cancelled and the view cleared before a
                    // new load, so a slow image from the row's earlier post cannot land here.
                    Picasso.with(activity).cancelRequest(viewHolder.openGraphImage);
                    viewHolder.openGraphImage.setImageResource(0);

                    // The preview block shows when an image, description or title exists; a click
                    // URL or display URL alone is not enough.
                    if (TextUtils.isEmpty(openGraphImageUrl) && TextUtils.isEmpty(openGraphDescription) && TextUtils.isEmpty(openGraphTitle)) {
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

                        // Without a click URL the listener is set to null, so a recycled row does
                        // not open the previous post's link.
                        if (!TextUtils.isEmpty(openGraphClickUrl)) {
                            viewHolder.openGraphContent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (null != activity) {
                                        Bundle b = new Bundle();
                                        b.putString("url", openGraphClickUrl);
                                        ScreenManager.activateScreen(activity, new WebScreen(), b);
                                    }
                                }
                            });
                        } else {
                            viewHolder.openGraphContent.setOnClickListener(null);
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

                // The creator id is cast to Integer here, unlike the string parsing used
                // elsewhere.
                if (viewHolder.moreButton != null) {
                    final Integer creatorId = (Integer) chatPost.get("creatorUserId");
                    final String urlFinal = (String) chatPost.get("url");
                    viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The menu opens only for a signed-in user; getUserId returning -1, or
                            // a missing API, means the tap does nothing.
                            if (activity != null) {
                                int userId = -1;
                                VelneMexApplication app = (VelneMexApplication) activity.getApp();
                                SSAPI api = null;
                                if (null != app) {
                                    api = app.getApi();
                                }
                                if (api != null) {
                                    userId = api.getUserId();
                                }
                                if (userId != -1) {
                                    ArrayList<Parcelable> actions = new ArrayList();

                                    // The share text is built from the username, the text
                                    // currently shown in the row and the post URL.
                                    String shareMessage = activity.getResources().getString(R.string.share_gamepost_template, userNameFinal, viewHolder.userTextView.getText().toString(), urlFinal);
                                    SharePostAction spa = new SharePostAction(activity);
                                    spa.setData(shareMessage);
                                    actions.add(spa);

                                    // The copy-URL entry appears only when the post has a URL.
                                    if(!TextUtils.isEmpty(urlFinal)) {
                                        CopyPostURLAction cpa = new CopyPostURLAction(activity);
                                        cpa.setData(urlFinal);
                                        actions.add(cpa);
                                    }

                                    // Add options based on if the user is the creator of the post or not.
                                    if (null != creatorId && creatorId.equals(userId)) {
                                        DeletePostAction dpa = new DeletePostAction(activity);
                                        dpa.setData(viewHolder.gamePostId, new DeletePostAction.OnDeletedPost() {
                                            @Override
                                            public void onPostDeleted() {
                                                // The delete callback moves to the UI thread and
                                                // reloads the list; a null listener makes refresh
                                                // scroll to the end afterwards.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refresh(null);
                                                    }
                                                });
                                            }
                                        });
                                        actions.add(dpa);
                                    } else {
                                        // Report post
                                        ReportPostAction rpa = new ReportPostAction(activity);
                                        rpa.setData(viewHolder.gamePostId);
                                        actions.add(rpa);

                                        // Mute/Unmute user
                                        if(MuteManager.getInstance().isMuted(creatorId)) {
                                            // User already muted.
                                            UnmuteUserAction uua = new UnmuteUserAction(activity);
                                            uua.setData(creatorId);
                                            actions.add(uua);
                                        } else {
                                            // User not muted so show option to mute.
                                            MuteUserAction mua = new MuteUserAction(activity);
                                            mua.setData(creatorId);
                                            actions.add(mua);
                                        }
                                    }

                                    // MoreDialog takes an array, so the action list is copied into
                                    // a Parcelable array of the same size.
                                    Parcelable p[] = new Parcelable[actions.size()];
                                    p = actions.toArray(p);
                                    MoreDialog.newInstance(activity, p).show(activity.getSupportFragmentManager(), "more_dialog");
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reloads up to 300 picture, video and chat posts for the current team, requested newest
     * first, and replaces the list. It reads the application from activity without a null check,
     * so setActivity must have run first.
     */
    public void refresh(final OnRefreshDoneListener oal) {
        // Refresh data.
        Map params = new HashMap();
        params.put("teamIds", new ArrayList<Integer>(Arrays.asList(teamId)));
        params.put("count", 300);
        params.put("orderBy", "DESC");
        ArrayList searchTypes = new ArrayList();
        searchTypes.add("picture");
        searchTypes.add("video");
        searchTypes.add("chat");
        params.put("gamePostTypes", searchTypes);
        VelneMexApplication app = (VelneMexApplication) activity.getApp();
        if (app != null) {
            SSAPI api = app.getApi();
            if (api != null) {
                // The response arrives through this callback; it is declared synchronized, so only
                // one such response is processed at a time on this callback object.
                api.addRequestWhenConnected("teams.gamePosts.search", params, new apiCallback() {
                    @Override
                    public synchronized void apiCallback(SSMap message) {
                        SSMap response = message.getMap("response");
                        if (null != response) {
                            SSMap result = response.getMap("result");
                            if (null != result) {
                                SSMap collections = result.getMap("collections");
                                if (collections != null) {
                                    SSMap collMap = collections.getMap("gamePostCollection");
                                    if (collMap != null) {

                                        // The whole list is replaced, not merged, so posts pushed
                                        // in before this response arrives are discarded. A missing
                                        // list becomes empty rather than null, because
                                        // getItemCount relies on it being non-null.
                                        // The list is built here, off the UI thread, and handed
                                        // to the adapter on the UI thread with its notify.
                                        ArrayList receivedPosts = (ArrayList) collMap.getObject("list");

                                        if (null == receivedPosts) {
                                            receivedPosts = new ArrayList();
                                        }

                                        // Walk the list backwards, keeping only posts that are not hidden.
                                        int teamChatPostsCount = receivedPosts.size();
                                        final ArrayList teamChatPostsNoDeleted = new ArrayList();
                                        // The iterator starts past the last element and walks
                                        // back, which reverses the descending order: a received
                                        // [p3, p2, p1] becomes [p1, p2, p3]. A hideLevel of null
                                        // or 0 is kept, any other value is skipped, and non-Map
                                        // entries are dropped.
                                        ListIterator<Object> itr = receivedPosts.listIterator(teamChatPostsCount);
                                        while (itr.hasPrevious()) {
                                            Object current = itr.previous();

                                            if (current instanceof Map) {
                                                Map mapCurrent = (Map) current;

                                                // Remove any deleted posts.
                                                Integer hideLevel = (Integer) mapCurrent.get("hideLevel");
                                                if(null != hideLevel && hideLevel != 0) {
                                                    continue;
                                                }
                                                teamChatPostsNoDeleted.add(mapCurrent);
                                            }
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The new list is swapped in on the UI thread
                                                // together with its notify, so RecyclerView never
                                                // sees a size change without being told.
                                                teamChatPosts = teamChatPostsNoDeleted;
                                                notifyDataSetChanged();
                                                // A supplied listener takes the place of the
                                                // automatic scroll to the bottom.
                                                if (null == oal) {
                                                    scrollToEnd();
                                                } else {
                                                    oal.onRefreshDone();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void collectionCallback(String name, SSMap message) {
                    }

                    @Override
                    public void methodCallback(SSMap message) {
                    }
                });
            }
        }
    }

    /**
     * Milliseconds for each half of the cheer pulse, so a full grow and shrink takes 400 ms.
     */
    private static final int CHEER_ANIM_TIME = 200;

    /*
    Handle clicks to increment # of cheers for the given game post. Note that we use 2 animation calls for this so that we can scale the input "up" and then "back down".
     */
    private final View.OnClickListener cheersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the holder during binding, so the listener knows which row's
            // counters to update.
            final GamePostViewHolder viewHolderLocal = (GamePostViewHolder)v.getTag();
            if(null != viewHolderLocal.cheersImageView) {
                final Animation anim = viewHolderLocal.cheersImageView.getAnimation();
                // A pulse still running is cancelled so each tap starts a fresh grow from normal
                // size.
                if(null != anim && anim.hasStarted() && !anim.hasEnded()) {
                    anim.cancel();
                }
            }
            float startScale = CHEER_ANIM_START_SCALE;
            float endScale = CHEER_ANIM_END_SCALE;
            ScaleAnimation growAnim = new ScaleAnimation(
                    startScale,endScale,startScale,endScale,
                    Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF,0.5f);
            growAnim.setDuration(CHEER_ANIM_TIME);
            // When the grow half ends, a second animation shrinks the icon from the end scale back
            // to the start scale, around the same centre point.
            growAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ScaleAnimation shrinkAnim = new ScaleAnimation(
                            endScale,startScale,endScale,startScale,
                            Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF,0.5f);
                    shrinkAnim.setDuration(CHEER_ANIM_TIME);
                    viewHolderLocal.cheersImageView.startAnimation(shrinkAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            viewHolderLocal.cheersImageView.startAnimation(growAnim);

            // Taps are counted locally and shown at once. For a post bound with 10 cheers, three
            // quick taps show 11, 12 and 13, and only one request is sent, carrying 3.
            viewHolderLocal.cheerBuffer++;
            int totalCheers = viewHolderLocal.cheerCount + viewHolderLocal.cheerBuffer;

            viewHolderLocal.cheersTextView.setText(activity.getResources().getQuantityString(R.plurals.cheer_count, totalCheers, totalCheers));

            // Each tap removes the previously scheduled send and schedules a new one, so the
            // request goes out 2000 ms after the last tap rather than the first.
            if(null != viewHolderLocal.timerRunnable) {
                timerHandler.removeCallbacks(viewHolderLocal.timerRunnable);
            }
            viewHolderLocal.timerRunnable = new Runnable() {
                @Override
                public void run() {
                    // Send buffered cheers to server.
                    try {
                        VelneMexApplication app = (VelneMexApplication) VelneMexApplication.getInstance(activity);
                        if (null != app) {
                            SSAPI api = app.getApi();
                            // The request map reads gamePostId and cheerBuffer while it is built,
                            // before the buffer is zeroed below, so the count being sent is
                            // captured first.
                            api.addRequestWhenConnected("games.posts.cheers.add", new HashMap() {{
                                put("gamePostId", viewHolderLocal.gamePostId);
                                put("cheers", viewHolderLocal.cheerBuffer);
                            }}, new apiCallback() {
                                @Override
                                public void apiCallback(SSMap message) {

                                    SSMap response = message.getMap("response");
                                    if(null != response) {
                                        SSMap result = response.getMap("result");
                                        if(null != result) {
                                            SSMap collections = result.getMap("collections");
                                            if(null != collections) {
                                                SSMap gamePostCollection = collections.getMap("gamePostCollection");
                                                if(null != gamePostCollection) {

                                                    // The server's updated posts are matched to cached
                                                    // ones by gamePostId on the UI thread; each match
                                                    // gets the server's cheers total, and the first
                                                    // match ends the inner search.
                                                    final ArrayList updatedPosts = (ArrayList) gamePostCollection.getObject("list");
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                    for (Object updatedPost : updatedPosts) {
                                                        if (updatedPost instanceof Map) {
                                                            Map updatedPostMap = (Map) updatedPost;
                                                            Integer gamePostId = (Integer) updatedPostMap.get("gamePostId");
                                                            Integer cheers = (Integer) updatedPostMap.get("cheers");
                                                            if(null != gamePostId && null != cheers) {
                                                                for(Object cachedPost : teamChatPosts) {
                                                                    if(cachedPost instanceof Map) {
                                                                        Map cachedPostMap = (Map) cachedPost;
                                                                        Integer cachedGamePostId = (Integer) cachedPostMap.get("gamePostId");
                                                                        if(null != cheers && null != cachedGamePostId && cachedGamePostId.equals(gamePostId)) {
                                                                            cachedPostMap.put("cheers", cheers);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                            // A full rebind refreshes cheerCount from the
                                                            // updated Maps, so rows show the server's total
                                                            // instead of the local estimate.
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void collectionCallback(String name, SSMap message) {
                                }

                                @Override
                                public void methodCallback(SSMap message) {
                                }

                            });
                        }
                        // Reset after the request is queued and also when no application is found;
                        // if an exception is thrown first, the buffer keeps its count.
                        viewHolderLocal.cheerBuffer = 0;
                    } catch (Exception ex) {

                    }
                }
            };
            timerHandler.postDelayed(viewHolderLocal.timerRunnable, 2000);
        }
    };

    public void scrollToEnd() {
        if (null != chatListView) {
            RecyclerView chatListSmart = chatListView.get();
            if (null != chatListSmart) {
                // Scrolls to the last post; with an empty list, -1 is raised to 0.
                int posToScrollTo = teamChatPosts.size() - 1;
                if (posToScrollTo < 0) {
                    posToScrollTo = 0;
                }
                chatListSmart.scrollToPosition(posToScrollTo);
            }
        }
    }

    /**
     * Inner, non-static class, so its row click reads the adapter's current teamId and activity.
     * Fields for views missing from a layout are null.
     */
    class GamePostViewHolder extends RecyclerView.ViewHolder {
        final TextView usernameView;
        final TextView relativeTime;
        final ImageView clockImage;
        final ImageView cheerImage;
        final TextView cheerText;
        final TextView userTextView;
        final RelativeLayout userImageParent;
        final ImageView userImage;
        final ImageView videoIcon;
        final LinearLayout replyButton;
        final LinearLayout cheerButton;
        final LinearLayout moreButton;
        final ImageView moreImage;
        final ImageView replyImageView;
        final UserProfilePhoto userPhotoView;
        final TextView cheersTextView;
        final ImageView cheersImageView;

        final LinearLayout openGraphContent;
        final ImageView openGraphImage;
        final TextView openGraphCaption;
        final TextView openGraphTitle;
        final TextView openGraphUrl;

        final LinearLayout adContainer;

        /**
         * -1 means no post id; the row click and reply use this value.
         */
        int gamePostId = -1;
        /**
         * Taps not yet sent to the server for the bound post.
         */
        int cheerBuffer;
        /**
         * Cheer total from the post Map at the last bind.
         */
        int cheerCount;
        /**
         * Pending delayed send, kept so a later tap or a rebind can remove it from the handler.
         */
        Runnable timerRunnable;

        public GamePostViewHolder(View v) {
            super(v);

            usernameView = (TextView) v.findViewById(R.id.user_name);
            relativeTime = (TextView) v.findViewById(R.id.relative_time);
            // Applies a fixed opaque grey to the time text and clock icon, and below to the cheer,
            // more and reply icons when present.
            relativeTime.setTextColor(0xFF666666);
            clockImage = (ImageView) v.findViewById(R.id.clock_image);
            clockImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
            cheerImage = (ImageView) v.findViewById(R.id.cheer_img);
            if(null != cheerImage) {
                cheerImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
            }
            cheerText = (TextView) v.findViewById(R.id.cheer_text);
            if(null != cheerText) {
                cheerText.setTextColor(0xFF666666);
            }
            userTextView = (TextView) v.findViewById(R.id.user_text);
            userImageParent = (RelativeLayout) v.findViewById(R.id.user_image_parent);
            userImage = (ImageView) v.findViewById(R.id.user_image);
            videoIcon = (ImageView) v.findViewById(R.id.video_icon);
            replyButton = (LinearLayout) v.findViewById(R.id.reply_button);
            cheerButton = (LinearLayout) v.findViewById(R.id.cheer_button);
            moreButton = (LinearLayout) v.findViewById(R.id.more_button);
            moreImage = (ImageView) v.findViewById(R.id.more_image);
            if(null != moreImage) {
                moreImage.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
            }
            replyImageView = (ImageView) v.findViewById(R.id.reply_image);
            if(null != replyImageView) {
                replyImageView.setColorFilter(0xFF666666, PorterDuff.Mode.SRC_IN);
            }

            userPhotoView = (UserProfilePhoto) v.findViewById(R.id.user_profile_pic);
            if(null != userPhotoView) {
                userPhotoView.setStrokeWidth(0.0f);
            }
            // Uses the same view ids as cheerText and cheerImage, so both field pairs point to the
            // same views.
            cheersTextView = (TextView) v.findViewById(R.id.cheer_text);
            cheersImageView = (ImageView) v.findViewById(R.id.cheer_img);

            openGraphContent = (LinearLayout) v.findViewById(R.id.opengraph_content);
            openGraphImage = (ImageView) v.findViewById(R.id.opengraph_image);
            openGraphCaption = (TextView) v.findViewById(R.id.opengraph_caption);
            openGraphTitle = (TextView) v.findViewById(R.id.opengraph_title);
            openGraphUrl = (TextView) v.findViewById(R.id.opengraph_url);

            adContainer = (LinearLayout) v.findViewById(R.id.ad_container);

            // Tapping a row with a post id opens its detail screen with the post id and the
            // adapter's current team id.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gamePostId != -1) {
                        Bundle args = new Bundle();
                        args.putInt("gamePostId", gamePostId);
                        args.putInt("teamId", teamId);
                        ScreenManager.activateScreen(activity, new TeamChatDetailScreen(), args);
                    }
                }
            });
        }
    }
	
	/**
	 * Response to the teams.watch request sent by resume; nothing is done with it.
	 */
	@Override
    public void apiCallback(SSMap message) {
	}

    /**
     * Passed to refresh; when given, it is called after the new list is shown, in place of the
     * automatic scroll to the bottom.
     */
    public interface OnRefreshDoneListener {
        public void onRefreshDone();
    }
}
