/*
 * Turns one game's conversation, a list of post maps held by the app's API, into list rows with
 * team colours, preview cards, inline ads and reply, cheer and overflow actions. setGameId
 * registers the adapter for that game's updates and loads the list. Later API callbacks call
 * refreshDataSet, which posts notifyDataSetChanged to the UI thread; there the list is re-read
 * from the API and filtered before the rows rebind. getView looks up every field of a post in the
 * API's collection store by its gamePostId and fills a recycled ViewHolder, re-wiring all
 * listeners on each bind. Cheer taps are buffered per holder and sent in one request by a shared
 * Handler two seconds after the last tap.
 */
package com.velnemex.velnemex.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.SocialDecoration;
import com.velnemex.velnemex.SocialLayout;
import com.velnemex.velnemex.SocialPostStatus;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.conversationCallback;
import com.velnemex.velnemex.moreactions.CopyPostURLAction;
import com.velnemex.velnemex.moreactions.DeletePostAction;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.moreactions.MuteUserAction;
import com.velnemex.velnemex.moreactions.ReportPostAction;
import com.velnemex.velnemex.moreactions.SharePostAction;
import com.velnemex.velnemex.moreactions.UnmuteUserAction;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.PhoneVerificationScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.screens.SigninScreen;
import com.velnemex.velnemex.screens.WebScreen;
import com.velnemex.velnemex.util.Analytics;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.util.InternalBrowserLinkifier;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.util.Typefaces;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.RankView;
import com.velnemex.velnemex.widgets.RoundedRectLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One object plays four roles. It is the list adapter, the listener for conversation updates and
 * for API method and request results, and the click listener for whole rows and for composite
 * image frames. Its row state lives in the ViewHolder tags and in the shared timerHandler.
 */
public class ChatListAdapter extends BaseAdapter implements conversationCallback, View.OnClickListener, apiCallback {
    /**
     * Background painted behind a composite thumbnail only after Picasso reports a successful
     * load. Before that, and after an error, the background is transparentColor.
     */
    private static final int FRAME_COLOR = 0xff232323;
    private static final String TAG = "ChatListAdapter";

    /**
     * The cheer icon pulse grows from the start scale to the end scale in 200 ms around its
     * centre, then a second animation shrinks it back over another 200 ms. One tap therefore
     * animates for about 400 ms.
     */
    private static final float CHEER_ANIM_START_SCALE = 1.0f;
    private static final float CHEER_ANIM_END_SCALE = 1.5f;

    /**
     * Cached child views and per-row state, attached to each inflated chat_away_item with setTag
     * and reused when the list recycles the view. Besides the views it carries the bound post's
     * id, creator id, name, text and url for the click handlers. It also holds the cheer batching
     * state: cheerCount is the count read at the last bind, cheerBuffer counts taps not yet sent,
     * and timerRunnable is the pending send.
     */
    static class ViewHolder {
        RelativeLayout trackingPixelFrame = null;
        Runnable timerRunnable;
        int cheerBuffer;
        ImageView shareImageView;
        TextView shareTextView;
        /**
         * gamePostId, userId, username, userText and url are rewritten on each post bind. The
         * row-level onClick and the more menu read them at click time, so they refer to the post
         * last bound to this view.
         */
        int gamePostId;
        int userId;
        String username;
        String userText;
        TextView relativeTime;
        int cheerCount;
        RoundedRectLayout roundedRectLayout;
        CirclePhoto profileImageView;
        TextView posterTextView;
        TextView userTextView;
        ImageView userImageView;
        ImageView clockImageView;
        TextView scoreText;
        RelativeLayout userImageParent;
        ImageView cheersImageView;
        TextView cheersTextView;
        RelativeLayout replyButton;
        ImageView replyImageView;
        TextView replyTextView;
        String url;
        LinearLayout boosterPanel;
        TextView boosterTextView;
        ImageView boosterImageView;
        LinearLayout openGraphContent;
        ImageView openGraphImage;
        TextView openGraphCaption;
        TextView openGraphTitle;
        TextView openGraphUrl;
        LinearLayout chatControls;
        RelativeLayout adContainer;
        View.OnLayoutChangeListener adLayoutListener;
        RankView rankView;
        TextView rankText;
        RelativeLayout cheersButton;
        RelativeLayout moreButton;
        LinearLayout chatContent;
        ImageView videoIcon;
        LinearLayout chatContentMuted;
    }

    private final Typeface collegeFont;
    private final Typeface openSansCond;
    private final int transparentColor;
    private Picasso picasso;
    /**
     * Raw list of entries for currentGameId, each read as a Map with an Integer "type" and, for
     * posts, an Integer "gamePostId". While it is null or empty, the adapter shows a single
     * placeholder row.
     */
    private ArrayList conversation = null;
    private final Context ctx;
    /**
     * Key for every game-level lookup: team colours, the user's team selection, analytics and
     * reply parameters. It stays 0 until setGameId is called.
     */
    private int currentGameId = 0;

    /**
     * One Handler is shared by all rows for the delayed cheer sends. Built with the no-argument
     * constructor, it posts to the Looper of the thread that created the adapter.
     */
    private final Handler timerHandler;

    public ChatListAdapter(Context context) {
        ctx = context;
        // Either typeface may come back null; getView checks before applying them.
        openSansCond = Typefaces.get(ctx, "fonts/OpenSansCondensed.ttf");
        collegeFont = Typefaces.get(context, "fonts/CollegiateSSOutside-Regular.ttf");
        transparentColor = context.getResources().getColor(android.R.color.transparent);
        // Registration for "events.gamePostUpdate" results is what lets methodCallback refresh the
        // list. When the application instance is null, no registration is made.
        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
        if (app != null) {
            HashMap params = new HashMap();
            app.getApi().notifyMeOfMethodResult(this, "events.gamePostUpdate", params);
        }
        picasso = Picasso.with(context);
        timerHandler = new Handler();
    }


    /**
     * Each notification first re-reads the conversation from the API and filters it, so triggering
     * this method is enough to show fresh data. If the application is unavailable, the old list is
     * kept and the rows are only rebound.
     */
    @Override
    public void notifyDataSetChanged() {
        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
        if (app != null) {
            conversation = app.getApi().getConversation(currentGameId);
            filterConversation();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Drops, in place, every entry whose gamePostId is the Integer 1; entries without an Integer
     * id are kept. The whole pass is skipped for a null list or when currentGameId is 3.
     */
    private void filterConversation() {

        try {
            if ((conversation == null) || (currentGameId == 3) ) {
                return;
            }
            // Walking with an Iterator lets remove() delete during the loop without a
            // ConcurrentModificationException. Any exception, such as from an element that is not
            // a Map, ends the pass silently and keeps the removals already made.
            for (Iterator iterator = conversation.iterator(); iterator.hasNext(); ) {
                Map element = (Map) iterator.next();
                if ((element != null)) {
                    Object obGamePostId = element.get("gamePostId");
                    if ((obGamePostId != null) &&
                            (obGamePostId instanceof Integer)) {
                        int pid = (Integer) obGamePostId;
                        if (pid == 1) {
                            iterator.remove();
                        }
                    }
                }

            }
        }
        catch(Exception e) {

        }
    }

    // Removes posts whose hide level is above zero.
    private void removeHidden() {
        // Each post's hideLevel is looked up on its own in the collection store, using a one-entry
        // key map. A missing or non-Integer level keeps the post. Example: posts with levels 0, 2
        // and null leave only the one with 2 removed.
        try {
            if (conversation == null) {
                return;
            }
            for (Iterator iterator = conversation.iterator(); iterator.hasNext(); ) {
                Map element = (Map) iterator.next();
                if (element != null) {
                    Object obGamePostId = element.get("gamePostId");
                    if ((obGamePostId != null) &&
                            (obGamePostId instanceof Integer)) {
                        int pid = (Integer) obGamePostId;
                        Map map = new HashMap();
                        map.put("gamePostId", pid);
                        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
                        if (app != null) {
                            Object obLevel = app.getApi().collectionMan.getValue("gamePost/hideLevel", map);
                            if ((obLevel != null) &&
                                    (obLevel instanceof Integer) &&
                                    ((Integer) obLevel > 0)) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ignore) {

        }
    }

    /**
     * Row types: 0 is a home post, 1 an away post, 2 a post with any other team selection, and 3 a
     * non-post entry or the placeholder. 4 is a promo post for non-boosters and 5 a promo post for
     * boosters. A promo unit outranks the team colour, but only when ctx is an SSActivity.
     */
    @Override
    public int getItemViewType(int position) {

        if ((conversation != null) &&
                (position < conversation.size())) {
            Map map = (Map) conversation.get(position);
            if (((Integer) map.get("type")) == 0) {
                int viewType = 2;

                Integer gamePostId = (Integer) map.get("gamePostId");
                Map ssmap = new HashMap();
                ssmap.put("gamePostId", gamePostId);

                VelneMexApplication app = VelneMexApplication.getInstance(ctx);
                String promoUnit = app.getApi().collectionMan.getValueAsString("gamePost/promo/android/unit", ssmap);
                if (!TextUtils.isEmpty(promoUnit) && ctx != null && ctx instanceof SSActivity) {
                    if (Booster.isBooster((SSActivity) ctx)) {
                        return 5;
                    } else {
                        return 4;
                    }
                }

                VelneMexApplication velneMexApplication = VelneMexApplication.getInstance(ctx);
                String team = velneMexApplication != null ? velneMexApplication.getApi().collectionMan.getValueAsString("gamePost/teamSelection", ssmap) : "";
                // Team values other than "home" and "away", including an empty string, keep the
                // default type 2.
                switch (team) {
                    case "home": //home
                        viewType = 0;
                        break;
                    case "away": //away
                        viewType = 1;
                        break;
                }
                return viewType;
            }
        }
        return 3;
    }

    /**
     * Must cover every value getItemViewType can return, 0 to 5, so each row type gets its own
     * recycling pool.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Ids come from getItemId, which uses the gamePostId, so a post keeps its id while entries are
     * added or removed around it.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * A null or empty conversation still reports one row, which getView renders as the fading
     * no-posts placeholder. With size 0, position 0 fails position < size and takes the
     * placeholder branch.
     */
    @Override
    public int getCount() {
        if ((conversation != null) &&
            (conversation.size() != 0)) {
            return conversation.size();
        } else {
            return 1;
        }
    }

    /**
     * The placeholder row has no entry, so it yields the boxed Integer -1 instead of null.
     */
    @Override
    public Object getItem(int position) {
        if ((conversation == null) ||
            (position >= conversation.size())) {
            return -1;
        } else {
            return conversation.get(position);
        }
    }

    /**
     * Falls back to the row position when the entry has no gamePostId, as for the placeholder row.
     */
    @Override
    public long getItemId(int position) {
        if ((conversation != null) &&
            (position < conversation.size())) {
            Map map = (Map) conversation.get(position);
            if (map != null) {
                Integer pid = (Integer) map.get("gamePostId");
                if (pid != null) {
                    return pid;
                }
            }
        }
        return position;
    }

    /**
     * Takes one of three paths. It returns the placeholder when no entry exists at this position,
     * a freshly inflated booster card for type 5, and otherwise a full bind for entries of type 0.
     * The full bind reads every field from the collection store, reuses or builds the ViewHolder,
     * and rewires all listeners, because a recycled view may last have shown another post.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (ctx == null) {
            return null;
        }

        if ((conversation == null) ||
            (position >= conversation.size())) {
            // A recycled placeholder is returned as it is, so the fade-in below runs only for a
            // newly inflated one.
            if ((convertView == null)) {
                final View c_item = View.inflate(ctx, R.layout.chat_empty_item, null);
                c_item.setVisibility(View.INVISIBLE);

                TextView textView = (TextView) c_item.findViewById(R.id.textView);
                textView.setText(Html.fromHtml(ctx.getResources().getString(R.string.no_posts_text)));

                // The item starts invisible and is made visible in onAnimationEnd, after a 2.5 s
                // accelerating fade from 0 to full alpha.
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setDuration(2500);

                AnimationSet set = new AnimationSet(false);
                set.addAnimation(animation);
                set.setRepeatCount(1);

                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        c_item.setVisibility(View.VISIBLE);
                    }
                });
                c_item.setAnimation(set);

                return c_item;
            } else {
                return convertView;
            }
        } else if (getItemViewType(position) == 5) {
            View convert = View.inflate(ctx, R.layout.card_booster_ad, null);
            return convert;
        } else {
            Map map = (Map) conversation.get(position);
            View convert;
            ViewHolder holder;
            Integer type = (Integer) map.get("type");
            String user_text = "";
            String image = "";
            String time = "";
            final Integer gamePostId;
            String user = "";
            String url = "";
            String score = "";
            String video_url = "";
            String compositeImageThumbnailUrl = "";

            // An entry without a type yields the recycled view or a bare View. Entries with a
            // non-zero type skip the post bind and reach the return at the end of the method.
            if (type == null) {
                return convertView != null ? convertView : new View(ctx);
            } else if (type != 0) {
                Log.d("sdf", "sdf");
            }



            if (type == 0) {
                gamePostId = (Integer) map.get("gamePostId");
                // A post without an id gets a freshly inflated, unbound item, so nothing from a
                // recycled row is shown for it.
                if (gamePostId == null) {
                    View convert2 = View.inflate(ctx, R.layout.chat_away_item, null);
                    return convert2;
                }
                // Every post field is fetched through collectionMan with the key map holding only
                // gamePostId. Most string results are then checked with TextUtils.isEmpty, which
                // treats null and empty alike.
                SSAPI api = VelneMexApplication.getInstance(ctx).getApi();
                Map imageData = new HashMap();

                imageData.put("gamePostId", gamePostId);

                user_text = api.collectionMan.getValueAsString("gamePost/userText", imageData);
                user = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", imageData);
                image = api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", imageData);
                String team_selection = api.collectionMan.getValueAsString("gamePost/teamSelection", imageData);
                url = api.collectionMan.getValueAsString("gamePost/url", imageData);
                score = api.collectionMan.getValueAsString("gamePost/scoreText", imageData);
                time = api.collectionMan.getValueAsString("gamePost/postedDateTime", imageData);
                Integer creatorUserIdObj = (Integer) api.collectionMan.getValue("gamePost/creatorUserId", imageData);
                Integer selfUserIdObj = api.getUserId();
                Integer rankId = (Integer) api.collectionMan.getValue("gamePost/creatorUser/userRankId", imageData);
                // A missing rank id becomes 0 before it is passed to the rank lookup further down.
                if (rankId == null) {
                    rankId = 0;
                }

                // Tags are used only when the stored value is an ArrayList. Elements that are not
                // Strings are skipped when the tag line is built.
                Object oTags = api.collectionMan.getValue("gamePost/hashTags", imageData);
                ArrayList<String> hashTags = null;
                if (oTags != null && oTags instanceof ArrayList) {
                    hashTags = (ArrayList<String>) oTags;
                }

                // Of these four statuses, this method uses only statSS, to hide the action buttons
                // while the post is queued or in progress.
                SocialPostStatus statSS = (SocialPostStatus) api.collectionMan.getValue("gamePost/_SSPostState", imageData);
                SocialPostStatus statTW = (SocialPostStatus) api.collectionMan.getValue("gamePost/_TWPostState", imageData);
                SocialPostStatus statFB = (SocialPostStatus) api.collectionMan.getValue("gamePost/_FBPostState", imageData);
                SocialPostStatus statSMS = (SocialPostStatus) api.collectionMan.getValue("gamePost/_SMSPostState", imageData);


                final int txtColor;
                int txtColorDark;

                // The score text is only shown to the post's creator.
                if (!(selfUserIdObj != null && creatorUserIdObj != null && selfUserIdObj.equals(creatorUserIdObj))) {
                    score = "";
                }

                video_url = api.collectionMan.getValueAsString("gamePost/composite/videoCompositeUrl", imageData);
                compositeImageThumbnailUrl = api.collectionMan.getValueAsString("gamePost/composite/compositePictureThumbnailUrl", imageData);
                // The thumbnail prefers the composite picture and falls back to the video
                // composite thumbnail, so a video post still shows a still image. The video icon
                // is driven separately by video_url.
                if (TextUtils.isEmpty(compositeImageThumbnailUrl)) {
                    compositeImageThumbnailUrl = api.collectionMan.getValueAsString("gamePost/composite/videoCompositeThumbnailUrl", imageData);
                }

                Map colorData;
                Integer cheerCountObj = (Integer) api.collectionMan.getValue("gamePost/cheers", imageData);

                int backColor;

                // Colours belong to the game rather than the post, so they are keyed by
                // currentGameId. The post's team selection only picks home, away or the neutral
                // scheme of a white background with dark grey text.
                colorData = new HashMap();
                colorData.put("gameId", currentGameId);
                if ("home".equals(team_selection)) {
                    backColor = api.collectionMan.getValueAsColor("game/homeTeam/color1/darkColor", colorData);
                    txtColor = api.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor", colorData);
                    txtColorDark = txtColor;
                } else if ("away".equals(team_selection)){
                    backColor = api.collectionMan.getValueAsColor("game/awayTeam/color1/darkColor", colorData);
                    txtColor = api.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor", colorData);
                    txtColorDark = txtColor;
                } else {
                    backColor = Color.WHITE;
                    txtColor = 0xff333333;
                    txtColorDark = txtColor;
                }

                String openGraphImageUrl = api.collectionMan.getValueAsString("gamePost/openGraphImageUrl", imageData);
                String openGraphTitle = api.collectionMan.getValueAsString("gamePost/openGraphTitle", imageData);
                String openGraphDescription = api.collectionMan.getValueAsString("gamePost/openGraphDescription", imageData);
                final String openGraphClickUrl = api.collectionMan.getValueAsString("gamePost/openGraphClickUrl", imageData);
                String openGraphDisplayUrl = api.collectionMan.getValueAsString("gamePost/openGraphDisplayUrl", imageData);

                // A non-empty promo unit turns this row into an inline ad. The size list is read
                // here and again just before the AdView is built.
                String ad_unit_id = api.collectionMan.getValueAsString("gamePost/promo/android/unit", imageData);
                ArrayList<Map> ad_sizes = (ArrayList<Map>) api.collectionMan.getValue("gamePost/promo/android/sizes", imageData);
                String processStatus = api.collectionMan.getValueAsString("gamePost/processingStatus", imageData);

                // All post types share the chat_away_item layout; home, away and neutral rows
                // differ only in the colours applied further down.
                if (convertView == null) {
                    convert = View.inflate(ctx, R.layout.chat_away_item, null);
                } else {
                    convert = convertView;
                }

                // A holder is built once per inflated view. The booster text and icon colours set
                // in this block come from the post bound when the holder was created and are not
                // reapplied when the view is later rebound.
                holder = (ViewHolder) convert.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.videoIcon = (ImageView) convert.findViewById(R.id.video_icon);
                    holder.roundedRectLayout = (RoundedRectLayout) convert.findViewById(R.id.rounded_layout);
                    holder.profileImageView = (CirclePhoto) convert.findViewById(R.id.profile_image);
                    holder.boosterPanel = (LinearLayout) convert.findViewById(R.id.booster_panel);
                    holder.boosterTextView = (TextView) convert.findViewById(R.id.booster_text);
                    holder.boosterImageView = (ImageView) convert.findViewById(R.id.booster_img);
                    holder.posterTextView = (TextView) convert.findViewById(R.id.poster);
                    holder.userImageView = (ImageView) convert.findViewById(R.id.user_image);
                    holder.userImageParent = (RelativeLayout) convert.findViewById(R.id.user_image_parent);
                    holder.userTextView = (TextView) convert.findViewById(R.id.user_text);
                    holder.chatContent = (LinearLayout) convert.findViewById(R.id.chat_content);
                    holder.chatContentMuted = (LinearLayout) convert.findViewById(R.id.chat_content_muted);
                    holder.chatControls = (LinearLayout) convert.findViewById(R.id.chat_controls);
                    holder.openGraphContent = (LinearLayout) convert.findViewById(R.id.opengraph_content);
                    holder.openGraphImage = (ImageView) convert.findViewById(R.id.opengraph_image);
                    holder.openGraphCaption = (TextView) convert.findViewById(R.id.opengraph_caption);
                    holder.openGraphTitle = (TextView) convert.findViewById(R.id.opengraph_title);
                    holder.openGraphUrl = (TextView) convert.findViewById(R.id.opengraph_url);
                    holder.adContainer = (RelativeLayout) convert.findViewById(R.id.ad_container_chat);
                    holder.rankView = (RankView) convert.findViewById(R.id.rank_badge);
                    holder.rankText = (TextView) convert.findViewById(R.id.rank_text);
                    if ((holder.boosterTextView != null) && (collegeFont != null)) {
                        holder.boosterTextView.setTypeface(collegeFont);
                    }
                    if (holder.boosterTextView != null) {
                        holder.boosterTextView.setTextColor(txtColor);

                    }
                    if (holder.boosterImageView != null) {
                        holder.boosterImageView.setColorFilter(txtColor);
                    }

                    if (openSansCond != null) {
                        holder.rankText.setTypeface(openSansCond);
                    }

                    holder.replyButton = (RelativeLayout) convert.findViewById(R.id.reply_button);
                    holder.replyImageView = (ImageView) convert.findViewById(R.id.reply_image);
                    holder.replyTextView = (TextView) convert.findViewById(R.id.reply_text);
                    holder.clockImageView = (ImageView) convert.findViewById(R.id.clock_image);

                    holder.cheersButton = (RelativeLayout) convert.findViewById(R.id.cheers_button);
                    holder.moreButton = (RelativeLayout) convert.findViewById(R.id.more_button);
                    holder.cheersImageView = (ImageView) convert.findViewById(R.id.cheers_image);
                    holder.cheersTextView = (TextView) convert.findViewById(R.id.cheers_label);

                    holder.relativeTime = (TextView) convert.findViewById(R.id.relative_time);

                    holder.shareImageView = (ImageView) convert.findViewById(R.id.more_image);
                    holder.shareTextView = (TextView) convert.findViewById(R.id.more_text);

                    holder.scoreText = (TextView) convert.findViewById(R.id.score_text);

                    holder.profileImageView.setStrokeWidth(UIManager.dipToPixels(ctx, 2.f));

                    // Both the image frame and the whole row route to this adapter's onClick. The
                    // frame's tag is set to the Integer post id on each bind, while the row's tag
                    // is the holder.
                    holder.userImageParent.setOnClickListener(this);

                    holder.trackingPixelFrame = (RelativeLayout) convert.findViewById(R.id.track_pixel_frame);
                    convert.setOnClickListener(this);
                    convert.setTag(holder);
                }

                if (cheerCountObj == null) {
                    cheerCountObj = 0;
                }

                // Controls are reset to visible first, because a recycled view may last have been
                // an ad row, which hides them.
                holder.chatControls.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(ad_unit_id) &&
                    holder != null) {
                    // An AdView is added only to an empty container, so rebinding an ad row
                    // neither stacks a second ad nor reloads the first.
                    if (holder.adContainer.getChildCount() == 0) {
                        if (ctx != null && ctx instanceof SSActivity) {

                            SSActivity activity = (SSActivity) ctx;

                            Display display = activity.getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            // The available width is the screen width minus an 18 dp margin,
                            // converted to dp. Example: a 1080 px screen at density 3 gives 1080 -
                            // 54 = 1026 px, about 342 dp. A 320x50 size is then kept and a 728x90
                            // size is dropped.
                            int width = (int) (size.x - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, ctx.getResources().getDisplayMetrics()));
                            int adWidthPixels = width;
                            int adWidth = (int) UIManager.pixelsToDip(ctx, adWidthPixels);

                            ad_sizes = (ArrayList<Map>) api.collectionMan.getValue("gamePost/promo/android/sizes", imageData);
                            int height;
                            if (ad_sizes != null && ad_sizes.size() > 0) {
                                ArrayList<AdSize> adSizes = new ArrayList<>();
                                // Sizes whose width fits are kept in list order, and only the
                                // first of them is given to the AdView.
                                for (int ii = 0; ii < ad_sizes.size(); ++ii) {
                                    Map sizeObj = ad_sizes.get(ii);
                                    if (sizeObj != null) {
                                        width = (Integer) sizeObj.get("w");
                                        if (width <= adWidth) {
                                            height = (Integer) sizeObj.get("h");
                                            adSizes.add(new AdSize(width, height));
                                        }
                                    }
                                }
                                // When no size fits, no AdView is made and the container stays
                                // empty, so the next bind of this row tries again.
                                if (adSizes != null && adSizes.size() > 0) {
                                    try {
                                        final AdView adView = new AdView(activity);
                                        adView.setAdSize(adSizes.get(0));
                                        holder.adContainer.addView(adView);
                                        final ViewHolder finalHolder = holder;
                                        // Only onAdFailedToLoad changes the row: it removes the
                                        // AdView, which leaves the container empty for a retry on
                                        // a later bind. The other overrides just call through or
                                        // log.
                                        adView.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();
                                            }

                                            @Override
                                            public void onAdFailedToLoad(LoadAdError adError) {
                                                // On a no-fill error, the current user text is
                                                // made bold, keeping its existing spans.
                                                if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                                                    SpannableString boldText = new SpannableString(finalHolder.userTextView.getText());
                                                    boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    finalHolder.userTextView.setText(boldText);
                                                }
                                                Log.i("Ads", "ChatListAdapter ad failed to load: " + adError.toString());
                                                super.onAdFailedToLoad(adError);
                                                finalHolder.adContainer.removeAllViews();
                                            }

                                            @Override
                                            public void onAdOpened() {
                                                super.onAdOpened();
                                            }

                                            @Override
                                            public void onAdLoaded() {
                                                Log.i("Ads", "ChatListAdapter ad reported as successfully loaded.");
                                                super.onAdLoaded();
                                            }
                                        });
                                        // While an ad is shown, the muted panel and the controls
                                        // are hidden. The mute check further down can make the
                                        // muted panel visible again for a muted creator.
                                        holder.chatContentMuted.setVisibility(View.GONE);
                                        holder.chatControls.setVisibility(View.GONE);
                                        if (api != null) {
                                            // Location is requested before the ad request is
                                            // built; the request itself carries only the two
                                            // keywords.
                                            api.getLocation();
                                        }
                                        adView.setAdUnitId(ad_unit_id);
                                        AdRequest req = new AdRequest.Builder().addKeyword("sports").addKeyword("football").build();
                                        adView.loadAd(req);
                                    } catch (Exception e) {
                                        holder.adContainer.removeAllViews();
                                    }
                                }
                            }
                        }
                    }
                    // The chat controls are hidden on every bind of an ad row, whether the
                    // container was empty (even if no size fit or ctx is not an SSActivity) or
                    // already holds the ad.
                    holder.chatControls.setVisibility(View.GONE);
                }

                // Cancelling the pending Picasso load and clearing the image first keeps a
                // recycled row from showing, or later receiving, the previous post's preview
                // image.
                picasso.cancelRequest(holder.openGraphImage);
                holder.openGraphImage.setImageResource(0);
                // The preview card appears when any of image, description or title is present; a
                // display url alone does not show it. Each text field is cleared when empty, so
                // values from a recycled row do not linger.
                if (!TextUtils.isEmpty(openGraphImageUrl) ||
                        !TextUtils.isEmpty(openGraphDescription) ||
                        !TextUtils.isEmpty(openGraphTitle)) {
                    holder.openGraphContent.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(openGraphImageUrl)) {


                        picasso.load(openGraphImageUrl).into(holder.openGraphImage);
                    }
                    if (!TextUtils.isEmpty(openGraphDescription)) {
                        holder.openGraphCaption.setText(openGraphDescription);
                    } else {
                        holder.openGraphCaption.setText("");
                    }
                    // Tapping the card opens the click url in the in-app WebScreen. Without a url,
                    // the previous bind's listener is removed.
                    if (!TextUtils.isEmpty(openGraphClickUrl)) {
                        final String finalOpenGraphClickUrl = openGraphClickUrl;
                        holder.openGraphContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ctx instanceof SSActivity) {
                                    SSActivity ssActivity = (SSActivity) ctx;
                                    Bundle args = new Bundle();
                                    args.putString("url", finalOpenGraphClickUrl);
                                    ScreenManager.activateScreen(ssActivity, new WebScreen(), args);
                                }
                            }
                        });
                    } else {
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
                } else {
                    holder.openGraphContent.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(video_url)) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                }

                // -1 stands for a post with no creator id. The mute check and the more menu
                // compare against this value.
                if (creatorUserIdObj != null) {
                    holder.userId = creatorUserIdObj;
                } else {
                    holder.userId = -1;
                }
                // Before the holder switches to another post, its buffered cheers are sent at
                // once. The pending runnable captured the old post id, so running it now credits
                // the taps to the post they were made on and resets cheerBuffer. When the same
                // post is rebound, the timer is left to run.
                if (holder.timerRunnable != null && holder.cheerBuffer > 0 && holder.gamePostId != gamePostId) {
                    timerHandler.removeCallbacks(holder.timerRunnable);
                    holder.timerRunnable.run();
                    holder.timerRunnable = null;
                }
                holder.gamePostId = gamePostId;
                holder.username = user;
                holder.userText = user_text;

                // postedDateTime is parsed as "yyyy-MM-dd HH:mm:ss" in UTC and shown as relative
                // text through UIManager.getTimeString. A missing or unparseable value shows "?".
                if (time != null) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        TimeZone zone = TimeZone.getTimeZone("UTC");
                        sdf.setTimeZone(zone);
                        Date d = sdf.parse(time);
                        holder.relativeTime.setText(UIManager.getTimeString(d));
                    } catch (ParseException e) {
                        holder.relativeTime.setText("?");
                    }
                } else {
                    holder.relativeTime.setText("?");
                }

                // Name, photo, rank badge and rank text all open the creator's profile screen with
                // the creator id as "profile_id". Without a creator id, all four listeners are
                // cleared.
                if (creatorUserIdObj != null) {
                    if (ctx instanceof SSActivity) {
                        final int posterUserId = creatorUserIdObj;
                        final SSActivity activity = (SSActivity) ctx;
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle args = new Bundle();
                                args.putInt("profile_id", posterUserId);
                                ScreenManager.activateScreen(activity, new NewProfileScreen(), args);
                            }
                        };
                        holder.posterTextView.setOnClickListener(listener);
                        holder.profileImageView.setOnClickListener(listener);
                        holder.rankView.setOnClickListener(listener);
                        holder.rankText.setOnClickListener(listener);
                    }
                } else {
                    holder.rankView.setOnTouchListener(null);
                    holder.posterTextView.setOnClickListener(null);
                    holder.profileImageView.setOnClickListener(null);
                    holder.rankView.setOnClickListener(null);
                    holder.rankText.setOnClickListener(null);
                }

                // A muted creator's post swaps the content panel for the muted placeholder. This
                // check runs on every bind, so a mute or unmute shows on the next refresh.
                if (MuteManager.getInstance().isMuted(holder.userId)) {
                    holder.chatContentMuted.setVisibility(View.VISIBLE);
                    holder.chatContent.setVisibility(View.GONE);
                } else {
                    holder.chatContentMuted.setVisibility(View.GONE);
                    holder.chatContent.setVisibility(View.VISIBLE);
                }

                holder.url = url;

                // The booster badge is hidden by default. It is shown only while
                // hasBoosterClubUntil, parsed as a UTC timestamp, is later than now; an
                // unparseable value leaves it hidden.
                if (holder.boosterPanel != null) {
                    holder.boosterPanel.setVisibility(View.GONE);
                    String hasBoosterClubUntil = api.collectionMan.getValueAsString("gamePost/creatorUser/hasBoosterClubUntil", imageData);

                    if (!TextUtils.isEmpty(hasBoosterClubUntil)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            TimeZone zone = TimeZone.getTimeZone("UTC");
                            sdf.setTimeZone(zone);
                            Date d = sdf.parse(hasBoosterClubUntil);
                            Date now = new Date();
                            if ((d.compareTo(now)) > 0) {
                                holder.boosterPanel.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }

                // The listeners below capture finalHolder and this bind's gamePostId. They are
                // replaced on every bind, so a tap acts on the post from the latest bind.
                final ViewHolder finalHolder = holder;
                {
                    // Reply flow: the interaction is logged first. An unregistered user then gets
                    // a sign-in prompt, and a user with an unconfirmed phone goes to verification
                    // when posting requires a level above 0. Everyone else gets a text dialog.
                    holder.replyButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VelneMexApplication app = ((SSActivity) ctx).getApp();
                                    if (app != null) {
                                        SSAPI api = app.getApi();
                                        if (api != null) {
                                            Analytics.logEvent(api, new HashMap<String, Object>() {{
                                                put("name", "Basic Game User Interaction");
                                                put("gameId", currentGameId);
                                                put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
                                            }});

                                            if (!app.getApi().isRegisteredUser()) {
                                                // Only the positive button acts: it starts a
                                                // sub-task and opens the sign-in screen. The
                                                // negative button just closes the dialog.
                                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                if (ctx != null && ctx instanceof SSActivity) {
                                                                    SSActivity activity = (SSActivity) ctx;
                                                                    ScreenManager.startSubTask(activity);
                                                                    ScreenManager.activateScreen(activity, new SigninScreen());
                                                                }
                                                                break;
                                                        }
                                                    }
                                                };
                                                Resources res = ctx.getResources();
                                                new AlertDialog.Builder(ctx)
                                                        .setMessage(res.getString(R.string.signin_reply_question))
                                                        .setPositiveButton(res.getString(R.string.yes_action), dialogClickListener)
                                                        .setNegativeButton(res.getString(R.string.no_action), dialogClickListener).show();
                                            } else if (!api.phoneConfirmed &&
                                                        api.requiresVerificationLevelToPost > 0) {
                                                ScreenManager.activateScreen((SSActivity) ctx, new PhoneVerificationScreen());
                                            } else {
                                                final EditText input = new EditText(ctx);
                                                input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                                Map data = new HashMap();
                                                data.put("gamePostId", gamePostId);
                                                String replyToName = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", data);
                                                // A reply's root is the tapped post's root, or the
                                                // tapped post itself when it has none. Example:
                                                // replying to post 40 whose root is 12 sends parent
                                                // 40 and root 12. Replying to post 12, which has no
                                                // root, sends parent 12 and root 12.
                                                Integer rootPostIdObj = (Integer) api.collectionMan.getValue("gamePost/rootGamePostId", data);
                                                final int rootGamePostId = rootPostIdObj == null ? gamePostId : rootPostIdObj;
                                                data = new HashMap();
                                                data.put("gameId", currentGameId);
                                                String teamSelection = api.collectionMan.getValueAsString("game/_teamSelection", data);
                                                final String finalTeamSelection;
                                                // The user's team for this game is sent with the
                                                // reply; an empty value or "neutral", in any case,
                                                // becomes "none".
                                                if (TextUtils.isEmpty(teamSelection) || "neutral".equalsIgnoreCase(teamSelection)) {
                                                    finalTeamSelection = "none";
                                                } else {
                                                    finalTeamSelection = teamSelection;
                                                }
                                                final String message = ctx.getResources().getString(R.string.replying_to, replyToName);
                                                final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                                        .setTitle(R.string.reply_action)
                                                        .setMessage(message)
                                                        .setView(input)
                                                        .setPositiveButton(R.string.post_action,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        String text = input.getText().toString();
                                                                        // Empty input sends nothing. Non-empty text is
                                                                        // queued through addRequestWhenConnected with this
                                                                        // adapter as the callback, and apiCallback ignores
                                                                        // the "games.posts.add" result.
                                                                        if ((text != null) &&
                                                                                (text.length() > 0)) {
                                                                            HashMap<String, Object> params = new HashMap<>();
                                                                            params.put("gameId", currentGameId);
                                                                            params.put("parentGamePostId", gamePostId);
                                                                            params.put("rootGamePostId", rootGamePostId);
                                                                            params.put("teamSelection", finalTeamSelection);
                                                                            params.put("userText", text);
                                                                            api.addRequestWhenConnected(
                                                                                    "games.posts.add",
                                                                                    params,
                                                                                    ChatListAdapter.this);

                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(R.string.cancel_action,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                    }
                                                                }).create();
                                                // The soft keyboard is requested as visible, so the
                                                // user can type as soon as the dialog appears.
                                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                dialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                    );

                    // Each tap replays the pulse, bumps the local buffer and updates the label at
                    // once, so the count reacts before any request is sent.
                    holder.cheersButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    VelneMexApplication app;
                                    if ((ctx != null) &&
                                            (ctx instanceof SSActivity)) {
                                        app = ((SSActivity) ctx).getApp();
                                        if (app != null) {
                                            Analytics.logEvent(app.getApi(), new HashMap<String, Object>() {{
                                                put("name", "Basic Game User Interaction");
                                                put("gameId", currentGameId);
                                                put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
                                            }});
                                        }
                                    }
                                    // A pulse that is still running is cancelled before the new
                                    // one starts on the same icon.
                                    if (finalHolder.cheersImageView != null) {
                                        Animation animation = finalHolder.cheersImageView.getAnimation();
                                        if (animation != null &&
                                                animation.hasStarted() && !animation.hasEnded()) {
                                            animation.cancel();
                                        }
                                    }

                                    ScaleAnimation anim0 = new ScaleAnimation(CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE,
                                            ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                    anim0.setDuration(200);
                                    anim0.setAnimationListener(
                                            new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            ScaleAnimation anim1 = new ScaleAnimation(CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE, CHEER_ANIM_END_SCALE, CHEER_ANIM_START_SCALE,
                                                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                            anim1.setDuration(200);
                                            finalHolder.cheersImageView.startAnimation(anim1);
                                        }
                                    });
                                    finalHolder.cheersImageView.startAnimation(anim0);
                                    finalHolder.cheerBuffer++;
                                    // The label shows the count from the last bind plus the unsent
                                    // taps. Example: 10 stored cheers and 3 quick taps read 13.
                                    int totalCheers = (finalHolder.cheerCount + finalHolder.cheerBuffer);
                                    finalHolder.cheersTextView.setText(ctx.getResources().getQuantityString(R.plurals.cheer_count, totalCheers, totalCheers));

                                    // Batch rapid taps and send them together after a short delay.
                                    if (finalHolder.timerRunnable != null) {
                                        timerHandler.removeCallbacks(finalHolder.timerRunnable);
                                    }
                                    // Example: taps at 0 s, 0.5 s and 1 s each cancel the previous
                                    // runnable, so one request with cheers 3 goes out at 3 s. The
                                    // runnable reads cheerBuffer when it runs, not when it is
                                    // created.
                                    finalHolder.timerRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            VelneMexApplication app = VelneMexApplication.getInstance(ctx);
                                            if (app != null) {
                                                app.getApi().addRequestWhenConnected(
                                                        "games.posts.cheers.add",
                                                        new HashMap() {{
                                                            put("gamePostId", gamePostId);
                                                            put("cheers", finalHolder.cheerBuffer);
                                                        }}, ChatListAdapter.this);
                                            }
                                            // The buffer is reset whether or not a request was
                                            // queued, so taps are dropped when the application
                                            // instance is null.
                                            finalHolder.cheerBuffer = 0;
                                        }
                                    };
                                    timerHandler.postDelayed(finalHolder.timerRunnable, 2000);
                                }
                            }
                    );


                    // Builds the action list for the MoreDialog from the holder's fields at click
                    // time. Share and copy-url are offered for every post, then delete for the
                    // viewer's own post, or report plus mute or unmute for anyone else's.
                    holder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((ctx == null) ||
                                    !(ctx instanceof SSActivity)) {
                                return;
                            }
                            final SSActivity activity = (SSActivity)ctx;
                            VelneMexApplication app = activity.getApp();

                            SSAPI api;
                            if (app != null) {
                                api = app.getApi();
                                if (api != null) {
                                    Analytics.logEvent(api, new HashMap<String, Object>() {{
                                        put("name", "Basic Game User Interaction");
                                        put("gameId", currentGameId);
                                        put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
                                    }});
                                }
                            } else {
                                api = null;
                            }

                            Resources res = ctx.getResources();

                            // selfId stays -1 when no API is available.
                            int selfId = -1;
                            if (api != null) {
                                selfId = api.getUserId();
                            }

                            // The share text is filled from the string resource with name, text
                            // and url, in that order.
                            String tweet = res.getString(R.string.share_gamepost_template, finalHolder.username, finalHolder.userText, finalHolder.url);
                            ArrayList<Parcelable> actions = new ArrayList<>();

                            SharePostAction shareAction = new SharePostAction(ctx);
                            shareAction.setData(tweet);
                            actions.add(shareAction);

                            CopyPostURLAction copyUrlAction = new CopyPostURLAction(ctx);
                            copyUrlAction.setData(finalHolder.url);
                            actions.add(copyUrlAction);

                            if (selfId == finalHolder.userId) {
                                DeletePostAction deleteAction = new DeletePostAction(ctx);
                                // After a delete, hidden posts are pruned from the current list
                                // and a refresh is posted. That refresh goes through
                                // notifyDataSetChanged, which reloads and filters the list from
                                // the API.
                                deleteAction.setData(finalHolder.gamePostId, new DeletePostAction.OnDeletedPost() {
                                    @Override
                                    public void onPostDeleted() {
                                        removeHidden();
                                        refreshDataSet();
                                    }
                                });
                                actions.add(deleteAction);
                            } else {
                                ReportPostAction reportAction = new ReportPostAction(ctx);
                                reportAction.setData(finalHolder.gamePostId);
                                actions.add(reportAction);

                                // Only the action that matches the creator's current mute state is
                                // offered.
                                if (MuteManager.getInstance().isMuted(finalHolder.userId)) {
                                    UnmuteUserAction muteAction = new UnmuteUserAction(ctx);
                                    muteAction.setData(finalHolder.userId);
                                    actions.add(muteAction);
                                } else {
                                    MuteUserAction muteAction = new MuteUserAction(ctx);
                                    muteAction.setData(finalHolder.userId);
                                    actions.add(muteAction);
                                }
                            }
                            MoreDialog dialog = MoreDialog.newInstance(
                                    activity,
                                    actions.toArray(new Parcelable[0]));
                            dialog.show(activity.getSupportFragmentManager(), "more_dialog");
                        }
                    });
                }

                // Colours are applied on every bind, because a recycled view may last have shown a
                // post from the other team.
                holder.roundedRectLayout.setColor(backColor);
                holder.profileImageView.setColor(backColor);
                holder.relativeTime.setTextColor(txtColorDark);
                holder.replyTextView.setTextColor(txtColorDark);
                holder.replyImageView.setColorFilter(txtColorDark);
                holder.clockImageView.setColorFilter(txtColorDark);
                holder.posterTextView.setTextColor(txtColorDark);
                holder.userTextView.setTextColor(txtColorDark);
                holder.userTextView.setLinkTextColor(txtColorDark);
                holder.cheersImageView.setColorFilter(txtColorDark);
                holder.cheersTextView.setTextColor(txtColorDark);
                holder.shareImageView.setColorFilter(txtColorDark);
                holder.shareTextView.setTextColor(txtColorDark);

                // The score, already cleared for viewers who are not the creator, is shown only
                // when non-empty and collapses otherwise.
                if (!TextUtils.isEmpty(score)) {
                    holder.scoreText.setText(score);
                    holder.scoreText.setVisibility(View.VISIBLE);
                } else {
                    holder.scoreText.setText("");
                    holder.scoreText.setVisibility(View.GONE);
                }

                // cheerCount is refreshed from the store, and any buffer still pending for this
                // same post is added on top. A rebind during the 2 s window therefore keeps the
                // tapped total on screen.
                holder.cheerCount = cheerCountObj;
                holder.cheersTextView.setText(ctx.getResources().getQuantityString(R.plurals.cheer_count, cheerCountObj + holder.cheerBuffer, cheerCountObj + holder.cheerBuffer));

                // A missing avatar url cancels any pending load and clears the image, so a
                // recycled row shows no old avatar.
                if (image != null && image.length() >= 1) {
                    picasso.load(image).into(holder.profileImageView.getImageView());
                } else {
                    picasso.cancelRequest(holder.profileImageView.getImageView());
                    holder.profileImageView.getImageView().setImageDrawable(null);
                }

                // onClick reads this tag when the image frame is tapped.
                holder.userImageParent.setTag(gamePostId);
                // The frame stays transparent until Picasso reports success, then gets
                // FRAME_COLOR. On error the image view is hidden while its parent stays visible.
                if (compositeImageThumbnailUrl.length() > 0) {
                    holder.userImageView.setBackgroundColor(transparentColor);
                    holder.userImageView.setVisibility(View.VISIBLE);
                    holder.userImageParent.setVisibility(View.VISIBLE);

                    picasso.load(compositeImageThumbnailUrl).into(holder.userImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            finalHolder.userImageView.setBackgroundColor(FRAME_COLOR);
                        }

                        @Override
                        public void onError() {
                            finalHolder.userImageView.setBackgroundColor(transparentColor);
                            finalHolder.userImageView.setVisibility(View.GONE);
                        }
                    });
                } else {

                    holder.userImageParent.setVisibility(View.GONE);
                    holder.userImageView.setImageDrawable(null);
                }


                // Only statSS drives this. INVISIBLE rather than GONE keeps the row layout the
                // same size while the buttons are unavailable.
                boolean inprogress = statSS == SocialPostStatus.STAT_INPROGRESS ||
                                     statSS == SocialPostStatus.STAT_QUEUED;

                holder.replyButton.setEnabled(!inprogress);
                holder.cheersButton.setEnabled(!inprogress);
                holder.moreButton.setEnabled(!inprogress);

                if (!inprogress) {
                    holder.replyButton.setVisibility(View.VISIBLE);
                    holder.cheersButton.setVisibility(View.VISIBLE);
                    holder.moreButton.setVisibility(View.VISIBLE);
                } else {
                    holder.replyButton.setVisibility(View.INVISIBLE);
                    holder.cheersButton.setVisibility(View.INVISIBLE);
                    holder.moreButton.setVisibility(View.INVISIBLE);
                }


                // A positive parent id marks a reply. The parent creator's name becomes a bold
                // "@name - " prefix, HTML-encoded so its characters are shown literally.
                Integer parentGamePostId = (Integer) api.collectionMan.getValue("gamePost/parentGamePostId", imageData);

                String user_line = "";

                String parentUsername = parentGamePostId != null && parentGamePostId > 0 ? getParentUsername(parentGamePostId) : null;
                if (parentUsername != null) {
                    user_line = String.format("<b>@%s -</b> ", TextUtils.htmlEncode(parentUsername));
                }

                String hashTagLine = "";
                if (hashTags != null &&
                    hashTags.size() > 0) {
                    String delim = "";
                    // The divider colour is the background shifted by 0.1 in HSV value toward the
                    // middle. Example: white, with value 1.0, becomes 0.9, a light grey; a dark
                    // colour with value 0.2 becomes 0.3.
                    float[] hsv = new float[3];
                    Color.colorToHSV(backColor, hsv);
                    if (hsv[2] < 0.5) {
                        hsv[2] += 0.1;
                    } else {
                        hsv[2] -= 0.1;
                    }
                    int bgColor = Color.HSVToColor(hsv);

                    hashTagLine += String.format("<small><font color='#%s'><br/>%s<br/></font><font size='8' color='%s'>", Integer.toString(bgColor, 16), "_________________________________________________", txtColor);
                    // Tags are joined by one space, each HTML-encoded, inside a small font block
                    // that is closed after the loop.
                    for (int ii = 0; ii < hashTags.size(); ++ii) {
                        Object hashTag = hashTags.get(ii);
                        if (hashTag instanceof String) {
                            if (ii != 0) {
                                delim = " ";
                            } else {
                                delim = "";
                            }
                            hashTagLine += String.format("%s%s", delim, TextUtils.htmlEncode(hashTag.toString()));
                        }
                    }

                    hashTagLine += "</font></small>";
                }

                // The final text concatenates Spanned pieces (reply header, linkified user text
                // and tag block), so the links and styles of each piece survive.
                CharSequence linkifiedUserText = InternalBrowserLinkifier.getLinkifiedText(user_text, imageData, ctx, api);
                CharSequence replyHeader = Html.fromHtml(user_line);
                CharSequence finalText = TextUtils.concat(replyHeader, linkifiedUserText, Html.fromHtml(hashTagLine));
                // A "pending" or "error" processing status replaces the whole text with a fixed
                // bold message.
                if ("pending".equals(processStatus)) {
                    holder.userTextView.setText(Html.fromHtml("<b>Your post is processing and will be available shortly.</b>"));
                } else if ("error".equals(processStatus)) {
                    holder.userTextView.setText(Html.fromHtml("<b>Your post encountered some sort of error while processing.</b>"));
                } else {
                    holder.userTextView.setText(finalText);

                    // LinkMovementMethod makes the link spans from the linkifier respond to taps.
                    holder.userTextView.setClickable(true);
                    holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                holder.posterTextView.setText(user);

                // Rank data arrives through a callback and is applied on the UI thread. No data,
                // or the abbreviation "NR", hides both the badge and its text.
                if (ctx instanceof SSActivity) {
                    final SSActivity activity = (SSActivity)ctx;
                    Ranks ranksClass = new Ranks();
                    Integer finalRankId = rankId;
                    ranksClass.getRankData(activity.getApp().getApi(), finalRankId, new Ranks.onGotRankData() {
                        @Override
                        public void gotRankData(Ranks.RankData data) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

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
                                            // not ranked.
                                            finalHolder.rankView.setVisibility(View.GONE);
                                            finalHolder.rankText.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                return convert;
            }


        }

        return convertView != null ? convertView : new View(ctx);
    }

    /**
     * Maps a posting status onto a SocialLayout. Null or STAT_HIDDEN hides it. STAT_SUCCESS and
     * STAT_FAILED set state true without a progress wheel, with the red-x decoration only for
     * failure. STAT_INPROGRESS sets state false with the wheel, and STAT_QUEUED sets state false
     * without it. Any other status leaves the layout visible with no decoration and its state
     * untouched.
     */
    private void setAppearance(SocialLayout socialLayout, SocialPostStatus status) {

        if ((status == null) ||
            (status == SocialPostStatus.STAT_HIDDEN)) {
            socialLayout.setVisibility(View.GONE);
        } else {

            socialLayout.setVisibility(View.VISIBLE);
            socialLayout.setDecoration(SocialDecoration.DECOR_NONE);

            if (status == SocialPostStatus.STAT_SUCCESS) {
                socialLayout.setState(true);
                socialLayout.showProgressWheel(false);
                socialLayout.setDecoration(SocialDecoration.DECOR_NONE);
            } else if (status == SocialPostStatus.STAT_FAILED) {
                socialLayout.setState(true);
                socialLayout.showProgressWheel(false);
                socialLayout.setDecoration(SocialDecoration.DECOR_REDX);
            } else if (status == SocialPostStatus.STAT_INPROGRESS) {
                socialLayout.setState(false);
                socialLayout.showProgressWheel(true);
                socialLayout.setDecoration(SocialDecoration.DECOR_NONE);
            } else if (status == SocialPostStatus.STAT_QUEUED) {
                socialLayout.setState(false);
                socialLayout.showProgressWheel(false);
                socialLayout.setDecoration(SocialDecoration.DECOR_NONE);
            }
        }
    }

    /**
     * Looks up the parent post's creator display name in the collection store, keyed by the
     * parent's gamePostId.
     */
    private String getParentUsername(int parentId) {
        Map data = new HashMap();
        data.put("gamePostId", parentId);
        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
        SSAPI api = app.getApi();
        String username = api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", data);
        return username;
    }


    /**
     * Switches the adapter to a game: it registers this adapter for that game's conversation
     * updates, then loads and filters the list. It does not call notifyDataSetChanged itself.
     */
    public void setGameId(Integer id) {
        currentGameId = id;
        VelneMexApplication app = VelneMexApplication.getInstance(ctx);
        if (app != null) {
            SSAPI api = app.getApi();
            api.notifyForConversations(id, this);
            conversation = api.getConversation(currentGameId);
            filterConversation();
        }
    }

    /**
     * Ignores updates for any game id other than currentGameId.
     */
    @Override
    public void conversationCallback(final Integer gameId) {
        if (gameId.equals(currentGameId)) {
            refreshDataSet();
        }
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so callbacks from any thread can use it. When
     * ctx is not an Activity, nothing happens.
     */
    private void refreshDataSet() {
        if (ctx instanceof Activity) {
            Activity ac = (Activity) ctx;
            ac.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void collectionCallback(String collection, SSMap changes) {
    }

    /**
     * Only a completed cheers request triggers a refresh. The refresh reloads the stored count, so
     * the label stops relying on the local buffer.
     */
    @Override
    public void apiCallback(SSMap results) {
        if (results != null) {
            String method = results.getString("method");
            if ("games.posts.cheers.add".equals(method)) {
                refreshDataSet();
            }
        }
    }

    /**
     * Handles the "events.gamePostUpdate" results the constructor registered for, by refreshing
     * the list.
     */
    @Override
    public void methodCallback(SSMap results) {
        if (results != null) {
            String method = results.getString("method");
            if ("events.gamePostUpdate".equals(method)) {
                refreshDataSet();
            }
        }
    }

    /**
     * Shared click target for whole rows, whose tag is the ViewHolder, and for image frames, whose
     * tag is the Integer post id. The post screen opens only for ids above 5 and only from an
     * SSActivity. The id is passed as a long under "gamePostId".
     */
    @Override
    public void onClick(View view) {
        int gamePostId = -1;
        Object obGamePost = view.getTag();
        if (obGamePost instanceof ViewHolder) {
            gamePostId = ((ViewHolder) obGamePost).gamePostId;
        } else {
            gamePostId = (Integer) view.getTag();
        }
        if (gamePostId > 5) {
            Bundle args = new Bundle();
            args.putLong("gamePostId", (Integer) gamePostId);
            if (ctx instanceof SSActivity) {
                ScreenManager.activateScreen((SSActivity) ctx, new NewGamePostScreen(), args);
            }
        }
    }
}
