/*
 * Fills the header card at the top of a user profile list: the constructor finds every child view
 * and wires the "more" and follow buttons, and bind(profileId) loads one user into the card. bind
 * stores the profile id and sets the follow button to edit or follow mode. It asks the server
 * whether the signed-in user follows this profile, then reads name, images, slogan, location,
 * website and rank from the API's collection cache and applies them on the UI thread. Both click
 * handlers read the profileId, username and userProfilePicUrl fields that bind last stored, so
 * they act on whichever user was bound most recently.
 */
package com.velnemex.velnemex.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.moreactions.CopyProfileURLAction;
import com.velnemex.velnemex.moreactions.FeedbackAction;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.moreactions.MuteUserAction;
import com.velnemex.velnemex.moreactions.ReportUserAction;
import com.velnemex.velnemex.moreactions.ResetFacebookDataAction;
import com.velnemex.velnemex.moreactions.ShareProfileAction;
import com.velnemex.velnemex.moreactions.SignOutAction;
import com.velnemex.velnemex.moreactions.SuspendUserAction;
import com.velnemex.velnemex.moreactions.UnmuteUserAction;
import com.velnemex.velnemex.moreactions.UnsuspendUserAction;
import com.velnemex.velnemex.moreactions.UpdateInterestsAction;
import com.velnemex.velnemex.moreactions.ViewPrivacyPolicyAction;
import com.velnemex.velnemex.moreactions.ViewTermsOfServiceAction;
import com.velnemex.velnemex.screens.NewEditProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.FacebookHelper;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.FollowButton;
import com.velnemex.velnemex.widgets.LongRankView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ProfileCardHeader extends RecyclerView.ViewHolder {
    /**
     * Activity used for API access, resources, Picasso loads, the clipboard and posting work back
     * to the UI thread with runOnUiThread.
     */
    private final SSActivity ctx;

    /**
     * Id of the displayed user, set at the start of bind. The follow-status callback reads this
     * field when the reply arrives, not when the request was sent, so a later bind changes what an
     * in-flight reply is compared against.
     */
    private int profileId;
    /**
     * Holds the display name read from "user/displayName" and is handed to the share and copy-URL
     * actions. It is only assigned after every cache read in bind succeeds, so a failed bind
     * leaves the previous value.
     */
    private String username;
    private String userProfilePicUrl;
    private final CirclePhoto profilePic;
    private final TextView name;
    private final TextView slogan;
    private final LinearLayout locationPanel;
    private final TextView locationText;
    private final ImageView backgroundImageView;
    private final TextView rankTextView;
    private final FollowButton followButton;
    private final ImageView rankLogo;
    private final ImageView rankLogo2;
    private final LinearLayout websitePanel;
    private final TextView websiteText;
    private final ImageView websiteIcon;
    private final Button moreButton;
    private final LongRankView rankBadge;

    /**
     * Inflates without attaching to the parent, because RecyclerView adds holder views to itself.
     */
    public static View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_card_header, parent, false);
    }

    /**
     * Looks up the views once per holder. The follow button starts in the not-following state with
     * an empty suffix until updateFollowButton's reply sets the real state.
     */
    @SuppressWarnings("Duplicates")
    public ProfileCardHeader(View itemView, final SSActivity finalCtx) {
        super(itemView);

        ctx = finalCtx;

        profilePic = (CirclePhoto) itemView.findViewById(R.id.profile_pic);
        name = (TextView) itemView.findViewById(R.id.name);
        slogan = (TextView) itemView.findViewById(R.id.slogan);
        locationPanel = (LinearLayout) itemView.findViewById(R.id.location_panel);
        locationText = (TextView) itemView.findViewById(R.id.location_text);
        backgroundImageView = (ImageView) itemView.findViewById(R.id.header_img);
        rankTextView = (TextView) itemView.findViewById(R.id.rank_text);
        followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
        followButton.setFollowSuffix("");
        followButton.setFollowing(false);
        followButton.setColor(-15305031);
        rankLogo = (ImageView) itemView.findViewById(R.id.rank_logo);
        rankLogo2 = (ImageView) itemView.findViewById(R.id.rank_logo2);
        websitePanel = (LinearLayout) itemView.findViewById(R.id.website_panel);
        websiteText = (TextView) itemView.findViewById(R.id.website_text);
        websiteIcon = (ImageView) itemView.findViewById(R.id.website_icon);
        moreButton = (Button) itemView.findViewById(R.id.more_btn);
        rankBadge = (LongRankView) itemView.findViewById(R.id.rank_badge);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action below is built from the activity, so without one the tap does
                // nothing.
                if (finalCtx != null) {
                    ShareProfileAction shareAction = new ShareProfileAction(finalCtx);
                    shareAction.setData(profileId, username, userProfilePicUrl);
                    CopyProfileURLAction copyProfileURLAction = new CopyProfileURLAction(finalCtx);
                    copyProfileURLAction.setData(profileId, username);
                    // The signed-in user's id decides the menu: on your own profile it offers
                    // account actions (feedback, sign-out, interests, policy pages); on anyone
                    // else's it offers report, mute and, for permitted viewers, suspend.
                    Integer mainUserId = finalCtx.getApp().getApi().getUserId();
                    if (profileId == mainUserId) {
                        ArrayList<Parcelable> actions = new ArrayList<>();
                        actions.add(shareAction);
                        actions.add(copyProfileURLAction);
                        actions.add(new FeedbackAction(finalCtx));
                        actions.add(new SignOutAction(finalCtx));
                        actions.add(new UpdateInterestsAction(finalCtx));
                        actions.add(new ViewPrivacyPolicyAction(finalCtx));
                        actions.add(new ViewTermsOfServiceAction(finalCtx));
                        // The Facebook reset entry is added only when FacebookHelper reports that
                        // the current user registered through Facebook.
                        if (FacebookHelper.getInstance().registeredFacebookUser()) {
                            actions.add(new ResetFacebookDataAction(finalCtx));
                        }
                        MoreDialog dialog = MoreDialog.newInstance(finalCtx,
                                actions.toArray(new Parcelable[actions.size()]));
                        dialog.show(finalCtx.getSupportFragmentManager(), "more_dialog");
                    } else {
                        // Keyed by the signed-in user's id, because this lookup asks whether the
                        // viewer, not the shown user, may log in as other users; that permission
                        // gates the suspend entries.
                        Map<String, Object> map = new HashMap<>();
                        map.put("userId", mainUserId);
                        ReportUserAction reportUserAction = new ReportUserAction(finalCtx);
                        reportUserAction.setData(profileId);
                        Object result = finalCtx.getApp().getApi()
                                .collectionMan
                                .getValue("user/permissions/canLoginAsOtherUsers", map);
                        ArrayList<Parcelable> actions = new ArrayList<>();
                        actions.add(shareAction);
                        actions.add(copyProfileURLAction);
                        actions.add(reportUserAction);
                        // Exactly one of mute or unmute is added, chosen from MuteManager's
                        // current state for this profile.
                        if (MuteManager.getInstance().isMuted(profileId)) {
                            UnmuteUserAction unmuteUserAction = new UnmuteUserAction(finalCtx);
                            unmuteUserAction.setData(profileId);
                            actions.add(unmuteUserAction);
                        } else {
                            MuteUserAction muteUserAction = new MuteUserAction(finalCtx);
                            muteUserAction.setData(profileId);
                            actions.add(muteUserAction);
                        }
                        //noinspection ConstantConditions
                        if (result != null && result instanceof Boolean && ((Boolean)result)) {
                            Map<String, Object> suspendedMap = new HashMap<>();
                            suspendedMap.put("userId", profileId);
                            Object suspendedRes = finalCtx.getApp().getApi()
                                    .collectionMan.getValue("user/suspended", suspendedMap);
                            // A cached Integer 1 means the user is suspended and yields the
                            // unsuspend entry; any other value, including null, 0 or a
                            // non-Integer, yields the suspend entry. For example, a cached 0 adds
                            // SuspendUserAction.
                            if (suspendedRes != null && suspendedRes instanceof Integer && (Integer)suspendedRes == 1) {
                                UnsuspendUserAction unsuspendUserAction = new UnsuspendUserAction(finalCtx);
                                unsuspendUserAction.setData(profileId);
                                actions.add(unsuspendUserAction);
                            } else {
                                SuspendUserAction suspendUserAction = new SuspendUserAction(finalCtx);
                                suspendUserAction.setData(profileId);
                                actions.add(suspendUserAction);
                            }
                        }
                        // For other users the dialog lists share, copy URL, report, the mute
                        // toggle and then, if allowed, the suspend toggle, in that order.
                        MoreDialog dialog = MoreDialog.newInstance(finalCtx,
                                actions.toArray(new Parcelable[actions.size()]));
                        dialog.show(finalCtx.getSupportFragmentManager(), "more_dialog");
                    }
                }
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the viewer's own profile this button is the edit-profile button (bind turns
                // on edit mode for the same case), so the tap opens the edit screen as a sub-task
                // instead of following.
                if (profileId == finalCtx.getApp().getApi().getUserId()) {
                    // Edit profile
                    ScreenManager.startSubTask(finalCtx);
                    ScreenManager.activateScreen(finalCtx, new NewEditProfileScreen(), ScreenManager.Animate.FORWARD);
                } else {
                    // Follow this user
                    Map<String, Object> options = new HashMap<>();
                    // The API takes a list of user ids even when only one user is followed or
                    // unfollowed.
                    ArrayList<Object> userIds = new ArrayList<>();
                    userIds.add(profileId);
                    options.put("userIds", userIds);
                    // The path comes from the button's current state: following sends a remove,
                    // otherwise an add. The button's state is not flipped here; the state only
                    // changes when something re-runs the follower query.
                    String path = (followButton.getIsFollowing()) ?
                            "users.followers.remove" : "users.followers.add";
                    try {
                        // Any exception while queuing the request is swallowed, so the tap then
                        // has no visible effect.
                        finalCtx.getApp().getApi().addRequestWhenConnected(path, options, new apiCallback() {
                            @Override
                            public void apiCallback(SSMap map) {
                                // After the server replies, a local "follower_data_updated"
                                // broadcast is sent on the UI thread so that other parts of the
                                // app listening for it can refresh.
                                finalCtx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("follower_data_updated");
                                        LocalBroadcastManager.getInstance(finalCtx).sendBroadcast(intent);
                                    }
                                });
                            }
                            // Only apiCallback reacts to this request; the collection and method
                            // callbacks do nothing.
                            @Override
                            public void collectionCallback(String s, SSMap map) {}
                            @Override
                            public void methodCallback(SSMap map) {}
                        });
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Skipped entirely when the button is GONE. It searches followers using the signed-in user's
     * id and then scans the returned records for one whose followingUserId equals the bound
     * profileId; a match marks the button as following.
     */
    public void updateFollowButton() {
        if (followButton.getVisibility() != View.GONE) {
            Map<String, Object> map = new HashMap<>();
            ArrayList<Object> uids = new ArrayList<>();
            uids.add(ctx.getApp().getApi().getUserId());
            map.put("userIds", uids);

            try {
                ctx.getApp().getApi().addRequestWhenConnected("users.followers.search", map, new apiCallback() {
                    @Override
                    public void apiCallback(SSMap map) {
                        try {
                            // The list sits at
                            // response.result.collections.userFollowerCollection.list; if any
                            // level is missing, the button keeps its current state.
                            SSMap response = map.getMap("response");
                            if (response != null) {
                                SSMap result = response.getMap("result");
                                if (result != null) {
                                    SSMap collections = result.getMap("collections");
                                    if (collections != null) {
                                        SSMap userFollowing = collections.getMap("userFollowerCollection");
                                        if (userFollowing != null) {
                                            ArrayList<Object> following = (ArrayList<Object>) userFollowing.getObject("list");
                                            boolean isFollowing = false;
                                            // A missing list makes this loop throw, and the catch
                                            // below leaves the button unchanged. Entries that are
                                            // not Maps are skipped.
                                            for (Object obj: following) {
                                                if (obj instanceof Map) {
                                                    Object objId = ((Map) obj).get("followingUserId");
                                                    // Only Integer ids are compared, so an id of another
                                                    // numeric type never counts as a match.
                                                    if (objId != null && objId instanceof Integer &&
                                                            (Integer)objId == profileId) {
                                                        isFollowing = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The result is copied into a final local so the
                                            // Runnable can capture it; the button is only changed
                                            // on the UI thread.
                                            final boolean finalFound = isFollowing;
                                            ctx.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    followButton.setFollowing(finalFound);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignore) {}
                    }

                    @Override
                    public void collectionCallback(String s, SSMap map) {

                    }

                    @Override
                    public void methodCallback(SSMap map) {

                    }
                });
            } catch (Exception ignore) {}
        }
    }

    /**
     * Loads one user into the recycled holder. Rank data and images arrive asynchronously, while
     * text fields are read synchronously from the cache and applied in one posted Runnable.
     */
    @SuppressWarnings("ConstantConditions")
    public void bind(final int profileId) {
        this.profileId = profileId;
        // Edit mode for the viewer's own profile matches the follow handler, which opens the edit
        // screen in that case.
        if (profileId == ctx.getApp().getApi().getUserId()) {
            followButton.setEditProfileMode(true);
        } else {
            followButton.setEditProfileMode(false);
        }
        // Sent before the cache reads, so the follow state is requested even when a read below
        // throws.
        updateFollowButton();

        Map<String, Object> map = new HashMap<>();
        // Every cache lookup below uses the same userId key.
        map.put("userId", profileId);
        final String finalUrl;
        final String finalBackgroundUrl;
        final String finalNameText;
        final String finalSloganText;
        final String finalCity;
        final String finalState;
        final String finalWebsite;
        try {
            finalUrl = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/imageThumbnailUrl", map);
            finalBackgroundUrl = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/backgroundImageThumbnailUrl", map);
            finalNameText = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/displayName", map);
            finalSloganText = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/slogan", map);
            finalCity = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/city", map);
            finalState = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/state", map);
            finalWebsite = ctx.getApp().getApi().collectionMan.getValueAsString(
                    "user/website", map);
            // The cast throws if the cached rank is not an Integer; the catch then ends bind
            // before any view or field is filled.
            Integer rank = (Integer)ctx.getApp().getApi().collectionMan.getValue(
                    "user/userRankId", map);
            Ranks ranks = new Ranks();
            // The rank result arrives through a callback, so its view updates are posted to the UI
            // thread separately from the text fields.
            ranks.getRankData(ctx.getApp().getApi(), rank, new Ranks.onGotRankData() {
                @Override
                public void gotRankData(final Ranks.RankData data) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String display = data.display;
                            if (display != null) {
                                // The rank label is shown in upper case; a null label stays null
                                // and clears the text.
                                display = display.toUpperCase();
                            }
                            rankTextView.setText(display);
                            rankBadge.setColor(data.color);
                            // A drawable id of -1 means there is no logo, so that image is hidden;
                            // the second logo follows the same rule.
                            if (data.drawableId == -1) {
                                rankLogo.setVisibility(View.GONE);
                            } else {
                                rankLogo.setImageDrawable(ctx.getResources().getDrawable(data.drawableId));
                                rankLogo.setVisibility(View.VISIBLE);
                            }
                            if (data.drawableId2 == -1) {
                                rankLogo2.setVisibility(View.GONE);
                            } else {
                                rankLogo2.setImageDrawable(ctx.getResources().getDrawable(data.drawableId2));
                                rankLogo2.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // On any failure the text, images, username and picture URL keep whatever the holder
            // showed before.
            return;
        }
        // Stored for the "more" menu, whose share and copy actions read these fields when tapped.
        this.username = finalNameText;
        this.userProfilePicUrl = finalUrl;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling first stops a slow load started for a previously bound user from
                // landing in this recycled photo view. With an empty URL nothing new is loaded.
                Picasso.with(ctx).cancelRequest(profilePic.getImageView());
                if (!TextUtils.isEmpty(finalUrl)) {
                    Picasso.with(ctx).load(finalUrl).into(profilePic.getImageView());
                }
                if (!TextUtils.isEmpty(finalBackgroundUrl)) {
                    Picasso.with(ctx).load(finalBackgroundUrl).into(backgroundImageView);
                }

                // Name and slogan use GONE when empty, so the layout closes up the space they
                // took.
                if (!TextUtils.isEmpty(finalNameText)) {
                    name.setVisibility(View.VISIBLE);
                    name.setText(finalNameText);
                } else {
                    name.setVisibility(View.GONE);
                    name.setText("");
                }

                if (!TextUtils.isEmpty(finalSloganText)) {
                    slogan.setVisibility(View.VISIBLE);
                    slogan.setText(finalSloganText);
                } else {
                    slogan.setVisibility(View.GONE);
                    slogan.setText("");
                }

                // Joins city and state with ", " only when both exist. For example "Austin" and
                // "TX" give "Austin, TX", state alone gives "TX", and neither gives an empty
                // string.
                String locationVal = "";
                if (!TextUtils.isEmpty(finalCity)) {
                    locationVal += finalCity;
                }
                if (!TextUtils.isEmpty(finalState)) {
                    if (!TextUtils.isEmpty(finalCity)) {
                        locationVal += ", " + finalState;
                    } else {
                        locationVal += finalState;
                    }
                }
                if (!TextUtils.isEmpty(locationVal)) {
                    locationPanel.setVisibility(View.VISIBLE);
                    locationText.setText(locationVal);
                } else {
                    // INVISIBLE, unlike the name and slogan, keeps the panel's space in the layout
                    // when there is no location.
                    locationPanel.setVisibility(View.INVISIBLE);
                    locationText.setText("");
                }

                if (!TextUtils.isEmpty(finalWebsite)) {
                    View.OnTouchListener l = new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Copies on ACTION_DOWN only, so one touch gesture copies once.
                            // Returning false leaves the event free for the view's normal
                            // handling.
                            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                                // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
                                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService("clipboard");
                                clipboard.setPrimaryClip(ClipData.newPlainText("label", finalWebsite));

                                Toast.makeText(ctx,
                                        "Website URL copied to clipboard...", Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    };
                    websitePanel.setVisibility(View.VISIBLE);
                    websiteText.setText(finalWebsite);
                    // The same listener goes on the text and the icon so that touching either
                    // copies the URL.
                    websiteText.setOnTouchListener(l);
                    websiteIcon.setOnTouchListener(l);
                } else {
                    // Clearing the listeners keeps a recycled holder from copying a website left
                    // over from an earlier bind.
                    websitePanel.setVisibility(View.INVISIBLE);
                    websiteText.setText("");
                    websiteText.setOnTouchListener(null);
                    websiteIcon.setOnTouchListener(null);
                }
            }
        });
    }
}
