/*
 * Backs a list view of cards: games, game posts, promo game posts, posts from muted creators,
 * playlists, booster ad slots, and a "view more" row. Each entry in cardsList is a CardInfo (a
 * type plus a typeId), or null for the "view more" row. Everything shown on a card is read from
 * api.collectionMan using a path string and a map of ids. setCardsList or setGameList replaces the
 * list and posts a refresh to the UI thread. getItemViewType picks one of six layouts, and getView
 * inflates that layout, caches its views in a holder kept as the view's tag, then binds the
 * values. Images load through Picasso Targets that size and zoom the image around the post's area
 * and point of interest. Upcoming games wait in futureGames and move into cardsList two at a time
 * when the "view more" row is tapped.
 */
package com.velnemex.velnemex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.screens.NewGamePostScreen;
import com.velnemex.velnemex.screens.NewProfileScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.util.MuteManager;
import com.velnemex.velnemex.util.Ranks;
import com.velnemex.velnemex.util.SportsNames;
import com.velnemex.velnemex.util.Stoppage;
import com.velnemex.velnemex.util.StoppageManager;
import com.velnemex.velnemex.util.TimeUtil;
import com.velnemex.velnemex.widgets.CirclePhoto;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.RankView;
import com.velnemex.velnemex.widgets.TouchImageView;
import com.velnemex.velnemex.widgets.UserProfilePhoto;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CardsAdapter extends BaseAdapter implements View.OnClickListener, apiCallback {

    /**
     * Source of all card data; every lookup goes through its collectionMan with a path and a
     * parameter map.
     */
    private final SSAPI api;

    /**
     * The container whose width sets the width and height of each loaded card image.
     */
    private final View parent;
    /**
     * Picasso instance tied to the activity; stays null when no activity was given, and getView
     * then skips binding.
     */
    private Picasso picasso;

    /**
     * Raw list of CardInfo entries in display order; a null element marks the "view more upcoming
     * games" row.
     */
    private ArrayList cardsList;

    /**
     * Upcoming games not yet shown, sorted latest first, so the soonest game is always the last
     * element and is taken from the end.
     */
    private ArrayList futureGames;
    /**
     * True when no upcoming games are held back; setGameList recomputes it.
     */
    private boolean isShowingAll = true;

    private final SSActivity activity;

    private LayoutInflater inflater;

    /**
     * Shared spans that make the mascot part of a team name grey and 70% size; the same instances
     * are applied to every game card.
     */
    private static final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 135, 135, 135));
    private static final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.7f);




    /**
     * Caches the views of the game post, promo and muted layouts so findViewById runs only once
     * per inflated view. Any of them may be null when a layout lacks that id, hence the null
     * checks in getView. The float fields hold the current post's point and area of interest,
     * which the image Target reads once its bitmap arrives.
     */
    static class GamePostViewHolder {
        TouchImageView image;
        TextView posterInfo;
        CirclePhoto posterImage;
        ImageView videoIcon;
        TextView teamNames;
        FrameLayout teamsBg;
        TextView userText;
        TextView rankText;
        RankView rankView;
        RelativeLayout adContainer;
        boolean adLoaded;
        Button unmuteUser;

        float aoiWidth;
        float aoiHeight;
        float poiX;
        float poiY;
        float aoiX;
        float aoiY;
    }

    /**
     * Cached views of a playlist card, plus the area and point of interest of the playlist's first
     * post, which the image callback reads.
     */
    static class PlaylistViewHolder {
        UserProfilePhoto userProfilePhoto;
        TextView userNameText;
        TextView postText;
        TouchImageView imageView;
        ImageView videoIcon;
        TextView teamNames;
        RelativeLayout teamNameSection;

        float aoiWidth;
        float aoiHeight;
        float poiX;
        float poiY;
    }

    /**
     * Cached views of a game card: team names, mascot logos, locations, scores, period, sport, and
     * the photo and post counts.
     */
    static class GameViewHolder {
        TextView homeName;
        TextView awayName;
        MascotLogoView homeLetter;
        MascotLogoView awayLetter;
        TextView homeLocation;
        TextView awayLocation;
        TextView homeScore;
        TextView awayScore;
        TextView period;
        ImageView sportIcon;
        ImageView photoIcon;
        ImageView postIcon;
        TextView postCount;
        TextView photoCount;
        TextView sportDescription;
    }


    /**
     * Keeps the activity, API and parent view; the inflater and Picasso are only created when an
     * activity is given, so both stay null otherwise.
     */
    public CardsAdapter(SSActivity activity, SSAPI api, View parent)
    {
        this.activity = activity;
        this.api = api;
        this.parent = parent;

        if(activity != null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            picasso = Picasso.with(activity);
        }
    }

/**
 * Types 0 to 5: 0 game or fallback, 1 game post, 2 playlist, 3 promo post, 4 post by a muted
 * creator, 5 booster ad. The null "view more" entry reports ITEM_VIEW_TYPE_IGNORE, which lies
 * outside this count.
 */
@Override
    public int getViewTypeCount() {
        return 6;
    }

@Override
    public int getItemViewType(int position) {

        if (cardsList == null)
            return 0;

        if (position < 0 || position >= cardsList.size())
            return 0;

        if(api == null)
            return 0;

        CardInfo info = (CardInfo)cardsList.get(position);
        // A null entry is the "view more" row; ignored types are not handed to the list's view
        // recycler, so getView inflates that row afresh.
        if(info == null)
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;

        // The card's typeId is used as the gamePostId for this lookup whatever the card type.
        Integer gpid = new Integer((int)info.typeId);

        Map param = new HashMap<String, Object>();
        param.put("gamePostId", gpid);

        // A non-empty promo ad unit together with booster status turns the card into a booster ad
        // slot (type 5). For example, a game post with an ad unit shown to a booster user gets
        // type 5, not type 1.
        String adUnit = api.collectionMan.getValueAsString("gamePost/promo/android/unit", param);
        if(!TextUtils.isEmpty(adUnit) && Booster.isBooster(activity))
            return 5;

        if(info.type == CardInfo.Type.GAME_POST) {
            // A game post whose creator the MuteManager reports as muted uses the muted layout
            // (4); when there is no creator id the post stays type 1.
            Integer creatorId = (Integer) api.collectionMan.getValue("gamePost/creatorUserId", param);
            if (creatorId != null) {
                if (MuteManager.getInstance().isMuted(creatorId))
                    return 4;
            }
            return 1;

        }
        else if(info.type == CardInfo.Type.PLAYLIST) {
            return 2;

        }
        else if(info.type == CardInfo.Type.GAME_POST_WITH_PROMO) {
            return 3;
        }


        return 0;
    }

    @Override
    public boolean isEmpty()
    {
        // Both a missing list and an empty one count as empty.
        if(this.cardsList == null || this.cardsList.size() == 0)
            return true;

        return false;
    }

    @Override
    public int getCount() {
        if (this.cardsList == null) return 0;

        return this.cardsList.size();
    }

    @Override
    public Object getItem(int i) {
        if (this.cardsList == null || i >= this.cardsList.size()) return null;

        return this.cardsList.get(i);
    }


@Override
    public long getItemId(int i) {
        // The position is the id, so ids are not stable across list changes.
        return i;
    }

    public void setCardsList(ArrayList cardsList)
    {
        // The caller's list object itself is kept, not a copy, and "view more" taps later change
        // it in place.
        this.cardsList = cardsList;

        if(this.activity != null) {
            // The refresh is posted through runOnUiThread so this setter can be called off the UI
            // thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CardsAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
/**
 * Builds cardsList from a list of Integer game ids. With showAllGames false, games whose UTC start
 * time is later than now are held in futureGames. Both lists are sorted latest first, and the
 * soonest upcoming game is moved to the top of the current games. If more upcoming games remain, a
 * null "view more" entry goes on top. Example: A started yesterday, B starts tomorrow, C starts
 * next week. Then futureGames is [C, B], B moves up to give [B, A], and the result is [null, B, A]
 * with futureGames [C].
 */
public void setGameList(ArrayList games, boolean showAllGames)
    {
        int len = games.size();
        ArrayList currentGames = new ArrayList();
        // cardsList points at the new list right away, so it is filled in place below.
        this.cardsList = currentGames;
        this.futureGames = new ArrayList();

        // Start times are stored as "yyyy-MM-dd HH:mm:ss" in UTC; this formatter is shared with
        // the comparator below.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date now = new Date();
        // One map is reused for every game; each put replaces the previous gameId.
        Map param = new HashMap<String, Object>();
        for (int i = 0; i < len; i++) {
            Integer gameId = (Integer) games.get(i);

            boolean isFutureGame = false;
            if(!showAllGames) {
                param.put("gameId", gameId);
                String startTime = this.api.collectionMan.getValueAsString("game/startDateTime", param);

                Date startDate = null;
                // A missing or unparseable start time leaves startDate null, so the game counts as
                // current.
                try {
                    if (startTime != null)
                        startDate = df.parse(startTime);

                } catch (ParseException e) {
                }

                if (startDate != null && startDate.getTime() > now.getTime()) {
                    isFutureGame = true;
                    futureGames.add(new CardInfo(CardInfo.Type.GAME,gameId));
                }
            }

            // When showAllGames is true, every game goes to the current list.
            if (!isFutureGame)
                currentGames.add(new CardInfo(CardInfo.Type.GAME,gameId));
        }


        // sorts by start date, latest first
        Comparator startDateComparator = new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo g1, CardInfo g2) {

                // A fresh map per comparison keeps the two lookups from sharing state with the
                // loop's map.
                Map param = new HashMap<String, Object>();

                param.put("gameId", new Integer((int)g1.typeId));
                String d1 = api.collectionMan.getValueAsString("game/startDateTime", param);

                param.put("gameId", new Integer((int)g2.typeId));
                String d2 = api.collectionMan.getValueAsString("game/startDateTime", param);

                // Games with a missing or unparseable start time compare as equal to anything.
                if (d1 == null || d2 == null)
                    return 0;

                Date date1 = null;
                try {
                    date1 = df.parse(d1);
                } catch (ParseException e) {
                    return 0;
                }

                Date date2 = null;
                try {
                    date2 = df.parse(d2);
                } catch (ParseException e) {
                    return 0;
                }


                // Reversed order sorts the latest start first.
                return date2.compareTo(date1);
            }
        };


        Collections.sort(this.futureGames, startDateComparator);
        Collections.sort(currentGames, startDateComparator);

        // The last future element is the earliest upcoming game; it becomes the first card.
        // Inserting at 0 and appending do the same thing on an empty list.
        if(futureGames.size() > 0) {
            if(currentGames.size() > 0)
                currentGames.add(0,futureGames.remove(futureGames.size() - 1));
            else
                currentGames.add(futureGames.remove(futureGames.size() - 1));
        }


        isShowingAll = (futureGames.size() == 0);
        // The null entry at position 0 becomes the "view more" row that reveals the remaining
        // futureGames.
        if(!isShowingAll) {
            if (currentGames.size() > 0)
                currentGames.add(0,null);
            else
                currentGames.add(null);
        }

        if(this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CardsAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Converts a Double or Float lookup result to float. Any other value, including null or an
     * Integer, yields def, so a whole-number 1 stored as Integer gives the default, not 1.0.
     */
    public static float getFloat(Object obj, float def)
    {
        if(obj != null){
            if(obj instanceof Double){
                Double dbl = (Double)obj;
                return dbl.floatValue();
            }
            else if(obj instanceof Float){
                Float flt = (Float)obj;
                return flt.floatValue();
            }
        }
        return def;
    }

@Override
    public View getView(int i, View inView, ViewGroup viewGroup) {

        View view = inView;
        if (view == null) {
            int type = getItemViewType(i);
            if (type == 1) {
                view = this.inflater.inflate(R.layout.card_game_post, viewGroup, false);
            }
            else if (type == 0) {
                view = this.inflater.inflate(R.layout.card_game, viewGroup, false);
            }
            else if (type == 2) {
                view = this.inflater.inflate(R.layout.card_playlist, viewGroup, false);
            }
            else if (type == 3) {
                view = this.inflater.inflate(R.layout.card_game_post_promo, viewGroup, false);
            }
            else if(type == 4)
            {
                view = this.inflater.inflate(R.layout.card_game_post_muted, viewGroup, false);
            }
            else if(type == 5)
            {
                // Booster ad slots are returned straight after inflation, with no holder and no
                // binding.
                return this.inflater.inflate(R.layout.card_booster_ad, viewGroup, false);
            }
            else {
                // Any other type, including the ignored null entry, gets the "view more" row,
                // which is built and wired here rather than in the binding code below.
                view = this.inflater.inflate(R.layout.card_view_more, viewGroup, false);

                final RelativeLayout innerLayout = (RelativeLayout) view.findViewById(R.id.inner_layout);
                final TextView more_info = (TextView)view.findViewById(R.id.more_info);

                if(futureGames != null) {
                    // The count is appended in smaller, coloured text. For example, with 3 held
                    // games the text reads "View More Upcoming Games (3 More)", and only " (3
                    // More)" gets the spans.
                    String msg = "View More Upcoming Games (" + futureGames.size() + " More)";
                    SpannableString spannableString = new SpannableString(msg);

                    int startIndex = "View More Upcoming Games".length();
                    int endIndex = msg.length();

                    RelativeSizeSpan smallSize = new RelativeSizeSpan(0.7f);
                    spannableString.setSpan(smallSize, startIndex, endIndex, 0);

                    ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(-7631989);
                    spannableString.setSpan(colorSpan1, startIndex, endIndex, 0);

                    more_info.setText(spannableString);
                }
                else
                    more_info.setText("View More Upcoming Games");

                innerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // After a 200 ms delay, the tap removes the "view more" entry, which is
                        // assumed to sit at index 0. It then moves up to two games from the end of
                        // futureGames, soonest first, to the top of cardsList. Example: [null, B,
                        // A] with futureGames [D, C] becomes [C, B, A] and then [D, C, B, A].
                        // Because futureGames is then empty, no new "view more" entry is added.
                        innerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(CardsAdapter.this.futureGames != null) {
                                    int grabNum = 2;

                                    int futureCount = futureGames.size();
                                    if (futureCount < grabNum)
                                        grabNum = futureCount;

                                    cardsList.remove(0);

                                    for (int i = 0; i < grabNum; i++) {
                                        // With one card or none left, the game is appended instead
                                        // of inserted at the top.
                                        if (cardsList.size() > 1)
                                            cardsList.add(0, futureGames.remove(futureGames.size() - 1));
                                        else
                                            cardsList.add(futureGames.remove(futureGames.size() - 1));

                                    }

                                    futureCount = futureGames.size();

                                    // A new "view more" entry is only added while upcoming games
                                    // remain.
                                    if (futureCount > 0) {
                                        if (cardsList.size() > 1)
                                            cardsList.add(0, null);
                                        else
                                            cardsList.add(null);
                                    }


                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Invalidated rather than changed, so the list
                                            // rebuilds its views after the row types shifted.
                                            CardsAdapter.this.notifyDataSetInvalidated();
                                        }
                                    });
                                }
                            }
                        }, 200);




                    }
                });

            }
        }

        // Recycled booster ad views are also returned unbound.
        if (getItemViewType(i) == 5)
            return view;

        final CardInfo info = (CardInfo) getItem(i);
        // The "view more" entry (null info) has nothing more to bind, and without Picasso no card
        // is bound.
        if(info == null || picasso == null)
            return view;

        // Only looked up when a holder is first built, so the tracking frame check at the end only
        // acts on a view's first bind.
        RelativeLayout trackPixelFrame = null;


        // The muted layout also lands here, since its CardInfo type is GAME_POST.
        if(info.type == CardInfo.Type.GAME_POST  || info.type == CardInfo.Type.GAME_POST_WITH_PROMO) {
            GamePostViewHolder holder = (GamePostViewHolder) view.getTag();
            if (holder == null) {
                holder = new GamePostViewHolder();

                holder.posterInfo = (TextView) view.findViewById(R.id.poster_info);
                holder.posterImage = (CirclePhoto) view.findViewById(R.id.poster_image);
                if(holder.posterImage != null) {
                    // The poster photo gets a white colour and background once, when the holder is
                    // created.
                    holder.posterImage.setColor(0xFFFFFF);
                    holder.posterImage.setBackgroundColor(0xFFFFFF);
                }
                holder.image = (TouchImageView) view.findViewById(R.id.image);
                if(holder.image != null)
                    holder.image.setIsGameCardImage(true);
                holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                holder.teamNames = (TextView) view.findViewById(R.id.team_names);
                holder.teamsBg = (FrameLayout) view.findViewById(R.id.teams_bg);
                holder.userText = (TextView) view.findViewById(R.id.user_text);
                holder.rankView = (RankView) view.findViewById(R.id.rank_badge);
                holder.rankText = (TextView) view.findViewById(R.id.rank_text);
                holder.adContainer = (RelativeLayout) view.findViewById(R.id.ad_container);
                holder.unmuteUser = (Button) view.findViewById(R.id.unmute_user);

                trackPixelFrame = (RelativeLayout)view.findViewById(R.id.track_pixel_frame);


                view.setTag(holder);

            }



            Map param = new HashMap<String, Object>();
            param.put("gamePostId", new Integer((int)info.typeId));

            // Read on every bind and stored on the holder for the image callback. Defaults are a
            // centred point of interest (0.5, 0.5) and an area of interest covering the whole
            // image (1.0 by 1.0).
            holder.poiX = getFloat(this.api.collectionMan.getValue("gamePost/composite/pointOfInterest/x", param), 0.5f);
            holder.poiY = getFloat(this.api.collectionMan.getValue("gamePost/composite/pointOfInterest/y", param), 0.5f);
            holder.aoiWidth = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/width", param), 1.0f);
            holder.aoiHeight = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/height", param), 1.0f);
            holder.aoiX = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/center/x", param), 0.0f);
            holder.aoiY = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/center/y", param), 0.0f);


            String posterInfo = this.api.collectionMan.getValueAsString("gamePost/creatorUser/displayName", param);

            if(holder.posterInfo != null) {
                if (!TextUtils.isEmpty(posterInfo))
                    holder.posterInfo.setText(posterInfo);
                else
                    holder.posterInfo.setText("");


                String image = this.api.collectionMan.getValueAsString("gamePost/creatorUser/imageThumbnailUrl", param);
                // With no thumbnail, any pending Picasso load into the recycled photo is cancelled
                // and the image is cleared, so an earlier poster's face does not appear.
                if (image == null || image.length() < 1) {
                    picasso.cancelRequest(holder.posterImage.getImageView());
                    holder.posterImage.getImageView().setImageDrawable(null);
                }
                else
                    picasso.load(image).into(holder.posterImage.getImageView());


            }

            // May be null; the listeners below capture it as it stands for this bind.
            final Integer creatorUserId = (Integer)api.collectionMan.getValue("gamePost/creatorUserId", param);

            final GamePostViewHolder fHolder = holder;

            if(holder.unmuteUser != null)
            {
                // Set on every bind so the button unmutes the current post's creator, not one from
                // a recycled view.
                holder.unmuteUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MuteManager.getInstance().unmuteUser(activity, creatorUserId);
                    }
                });
            }


            /* for a game post (not a promo) the poster links to the user profile */
            if(info.type == CardInfo.Type.GAME_POST  && creatorUserId != null) {

               holder.posterInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("profile_id", creatorUserId);
                        ScreenManager.activateScreen(CardsAdapter.this.activity, new NewProfileScreen(), bundle);
                    }
                });

                holder.posterImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("profile_id", creatorUserId);
                        ScreenManager.activateScreen(CardsAdapter.this.activity, new NewProfileScreen(), bundle);
                    }
                });
            } else {
                // Cleared so a recycled view no longer opens the profile of an earlier card's
                // creator.
                if(holder.posterImage != null)
                    holder.posterImage.setOnClickListener(null);

               if(holder.posterInfo != null)
                   holder.posterInfo.setOnClickListener(null);
            }



            // Hidden first; only shown again below when the image falls back to a video thumbnail.
            if (holder.videoIcon != null)
                holder.videoIcon.setVisibility(View.GONE);

            // A missing rank falls back to id 0, so the rank lookup always runs when the rank view
            // exists.
            Integer rankId = (Integer) this.api.collectionMan.getValue("gamePost/creatorUser/userRankId", param);
            if (rankId == null)
                rankId = Integer.valueOf(0);

            if(holder.rankView != null && rankId != null ) {
                Ranks ranks = new Ranks();
                // Rank data arrives through a callback, and the views are updated on the UI
                // thread. No data, or the "NR" abbreviation, hides both the badge and its text;
                // otherwise the badge takes the rank colour and abbreviation.
                ranks.getRankData(this.activity.getApp().getApi(), rankId, new Ranks.onGotRankData() {
                    @Override
                    public void gotRankData(final Ranks.RankData rankData) {

                        CardsAdapter.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rankData == null) {
                                    fHolder.rankView.setVisibility(View.GONE);
                                    fHolder.rankText.setVisibility(View.GONE);
                                } else {
                                    if (!"NR".equals(rankData.abbreviationDisplay)) {
                                        fHolder.rankView.setColor(rankData.color);
                                        fHolder.rankText.setText(rankData.abbreviationDisplay);
                                        fHolder.rankView.setVisibility(View.VISIBLE);
                                        fHolder.rankText.setVisibility(View.VISIBLE);
                                    } else {
                                        fHolder.rankView.setVisibility(View.GONE);
                                        fHolder.rankText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            // The background picture thumbnail is preferred; only when it is empty is the video
            // thumbnail used, and then the video icon is shown.
            String image = this.api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl", param);

            if (TextUtils.isEmpty(image)) {
                image = this.api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl", param);

                if (!TextUtils.isEmpty(image)) {
                    if (holder.videoIcon != null)
                        holder.videoIcon.setVisibility(View.VISIBLE);
                }
            }

            final Integer gpid = new Integer((int)info.typeId);

            if (holder.image != null) {

                // The tag holds the Target of a previous bind. Cancelling it stops an old bitmap
                // from landing in this recycled view, and the image is cleared until the new one
                // arrives.
                if (holder.image.getTag() instanceof Target)
                    picasso.cancelRequest((Target) holder.image.getTag());
                holder.image.setImageDrawable(null);

                if (!TextUtils.isEmpty(image)) {
                    Target target = new Target() {
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // not implemented
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // not implemented
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                            if(bitmap == null)
                                return;

                            try {
                                ViewGroup.LayoutParams lp;

                                int w = CardsAdapter.this.parent.getWidth();
                                float ww = CardsAdapter.this.parent.getWidth();
                                int h = (int) ((float)ww * 0.59375f);

                                lp = new RelativeLayout.LayoutParams(w, h);
                                fHolder.image.setLayoutParams(lp);


                                float scaleX = ww / (fHolder.aoiWidth * bitmap.getWidth());
                                float scaleY = h / (fHolder.aoiHeight * bitmap.getHeight());

                                float scale;

                                if (Math.abs(scaleX - scaleY) < 0.01f)
                                    scale = 1;
                                else if (scaleX > scaleY)
                                    scale = scaleX;
                                else
                                    scale = scaleY;


                                if (scale > 1)
                                    scale = 1;

                                float focusX = fHolder.poiX;
                                float focusY = fHolder.poiY;
                                float zoomLevel = scale;

                                // A point of interest of exactly 0 is treated as unset and centred
                                // at 0.5.
                                if (fHolder.poiX == 0)
                                    focusX = 0.5f;

                                if (fHolder.poiY == 0)
                                    focusY = 0.5f;

                                final float finalZoom = zoomLevel;
                                final float finalFocusX = focusX;
                                final float finalFocusY = focusY;

                                // The zoom is applied just before the next draw, once the new
                                // layout params have taken effect. The listener removes itself
                                // first so it runs only once; returning true lets the draw go
                                // ahead.
                                fHolder.image.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {

                                                if (fHolder.image.getViewTreeObserver().isAlive()) {
                                                    fHolder.image.getViewTreeObserver().removeOnPreDrawListener(this);
                                                }
                                                fHolder.image.setZoom(finalZoom, finalFocusX, finalFocusY);


                                                return true;
                                            }
                                        });


                                fHolder.image.setImageBitmap(bitmap);

                                // Only plain game posts open the post screen on tap, and the
                                // listener is only attached after the bitmap has loaded.
                                if(info.type == CardInfo.Type.GAME_POST) {
                                    fHolder.image.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            Bundle bundle = new Bundle();
                                            bundle.putLong("gamePostId", gpid);
                                            bundle.putBoolean("showGameLink", true);

                                            ScreenManager.activateScreen(CardsAdapter.this.activity, new NewGamePostScreen(), bundle);
                                        }
                                    });
                                }

                            } catch (Exception exc) {

                                fHolder.image.setZoom(1, 0.5f, 0.5f);
                            }

                            fHolder.image.requestLayout();
                        }
                };

                    // Kept as the view's tag so the Target stays strongly referenced while
                    // Picasso, which holds Targets weakly, loads it; the tag also lets the next
                    // bind cancel it.
                    holder.image.setTag(target);

                    picasso.load(image).into(target);
                }
            }


            // Cleared first so a recycled view shows no team names when the lookup below finds
            // none.
            if(holder.teamNames != null)
                holder.teamNames.setText("");


            String userText = this.api.collectionMan.getValueAsString("gamePost/userText", param);
            if(holder.userText != null) {
                if (!TextUtils.isEmpty(userText)) {
                    holder.userText.setText(userText);
                    holder.userText.setVisibility(View.VISIBLE);
                } else {
                    holder.userText.setText("");
                    holder.userText.setVisibility(View.GONE);
                }
            }


            // Plain game posts show "HOME vs AWAY" in upper case when both names exist, for
            // example "LIONS vs BEARS"; promo posts get an ad banner instead.
            if (info.type == CardInfo.Type.GAME_POST) {
                Integer gameId = (Integer) this.api.collectionMan.getValue("gamePost/gameId", param);
                if (gameId != null && holder.teamNames != null) {

                    Map gameParam = new HashMap<String, Object>();
                    gameParam.put("gameId", gameId);
                    String homeTeamName = this.api.collectionMan.getValueAsString("game/homeTeam/minTeamName", gameParam);
                    String awayTeamName = this.api.collectionMan.getValueAsString("game/awayTeam/minTeamName", gameParam);

                    if (!TextUtils.isEmpty(homeTeamName) && !TextUtils.isEmpty(awayTeamName))
                        holder.teamNames.setText(homeTeamName.toUpperCase() + " vs " + awayTeamName.toUpperCase());

                }
            }
            else {
                if (holder.adContainer != null) {

                    // The banner is built once per container; a container that already holds a
                    // child is left as it is on later binds.
                    if (holder.adContainer.getChildCount() == 0) {

                        if(activity != null) {

                            // Ad sizes come as a list of maps with "w" and "h" in dp. The
                            // available width is the screen width minus 16 dp, converted to dp,
                            // and sizes wider than that are dropped. For example, if the width
                            // comes to 344 dp, a 320x50 entry is kept and a 728x90 entry is
                            // skipped. The first size kept is used.
                            ArrayList sizes = (ArrayList) this.api.collectionMan.getValue("gamePost/promo/android/sizes", param);

                            if (sizes != null && sizes.size() > 0) {

                                WindowManager wm = activity.getWindowManager();
                                Display display = wm.getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);

                                Resources r = activity.getResources();
                                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());

                                int screenWidth = (int) (size.x - px);

                                int screenWidthDp = (int) UIManager.pixelsToDip(activity, screenWidth);

                                ArrayList adSizes = new ArrayList();

                                for(int j = 0; j < sizes.size(); j++) {
                                    Map adSize = (Map) sizes.get(j);

                                    // Null entries in the sizes list are skipped.
                                    if (adSize == null)
                                        continue;

                                    int w = (int) adSize.get("w");
                                    if (w <= screenWidthDp) {
                                        int h = (int) adSize.get("h");
                                        adSizes.add(new AdSize(w, h));
                                    }
                                }

                                String adUnit = this.api.collectionMan.getValueAsString("gamePost/promo/android/unit", param);

                                if (!TextUtils.isEmpty(adUnit) && adSizes.size() > 0) {
                                    try {

                                        AdView adView = (AdView) new AdView(activity);
                                        AdSize adSize = (AdSize)adSizes.get(0);
                                        adView.setAdSize(adSize);

                                        holder.adContainer.addView(adView);

                                        // The listener only logs load failures and opens; it
                                        // changes nothing on the card.
                                        adView.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                super.onAdClosed();
                                            }

                                            @Override
                                            public void onAdFailedToLoad(LoadAdError errorCode) {
                                                super.onAdFailedToLoad(errorCode);
                                                Log.i("Ads", "Featured Page Banner ad failed to load: "+errorCode.toString());
                                            }

                                            @Override
                                            public void onAdOpened() {
                                                Log.i("Ads", "CardsAdapter ad reported as successfully loaded.");
                                                super.onAdOpened();
                                            }

                                            @Override
                                            public void onAdLoaded() {
                                                super.onAdLoaded();


                                            }
                                        });

                                          // The application's own SSAPI, not the adapter's field,
                                          // is asked for getLocation before the ad request is
                                          // built.
                                          if(activity != null) {

                                              VelneMexApplication app = activity.getApp();
                                                if(app != null) {
                                                    SSAPI api = app.getApi();

                                                    if(api != null) {
                                                        api.getLocation();
                                                    }
                                                }
                                          }

                                        adView.setAdUnitId(adUnit);
                                        adView.loadAd(new AdRequest.Builder().build());
                                    } catch (Exception e) {
                                        holder.adContainer.removeAllViews();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (info.type == CardInfo.Type.GAME) {
            GameViewHolder holder = (GameViewHolder) view.getTag();

            if (holder == null) {
                holder = new GameViewHolder();

                holder.awayName = (TextView) view.findViewById(R.id.away_name);
                holder.homeName = (TextView) view.findViewById(R.id.home_name);
                holder.awayLetter = (MascotLogoView) view.findViewById(R.id.away_letter);
                holder.homeLetter = (MascotLogoView) view.findViewById(R.id.home_letter);
                holder.awayLocation = (TextView) view.findViewById(R.id.away_location);
                holder.homeLocation = (TextView) view.findViewById(R.id.home_location);
                holder.sportDescription = (TextView) view.findViewById(R.id.sport_description);
                holder.sportIcon = (ImageView) view.findViewById(R.id.sport_icon);
                // The sport icon's colour filter is set once, when the holder is built.
                holder.sportIcon.setColorFilter(this.activity.getResources().getColor(R.color.game_list_sport_icon));
                holder.awayScore = (TextView) view.findViewById(R.id.away_score);
                holder.homeScore = (TextView) view.findViewById(R.id.home_score);
                holder.period = (TextView) view.findViewById(R.id.period);
                holder.photoCount = (TextView) view.findViewById(R.id.photo_count);
                holder.photoIcon = (ImageView) view.findViewById(R.id.photo_icon);
                holder.postCount = (TextView) view.findViewById(R.id.post_count);
                holder.postIcon = (ImageView) view.findViewById(R.id.post_icon);

                view.setTag(holder);
            }


            Map param = new HashMap<String, Object>();
            param.put("gameId", new Integer((int)info.typeId));

            String homeTeamName = this.api.collectionMan.getValueAsString("game/homeTeam/minTeamName", param);
            String awayTeamName = this.api.collectionMan.getValueAsString("game/awayTeam/minTeamName", param);
            String awayMascot = this.api.collectionMan.getValueAsString("game/awayTeam/mascot1", param);
            String homeMascot = this.api.collectionMan.getValueAsString("game/homeTeam/mascot1", param);
            int awayColor1 = this.api.collectionMan.getValueAsColor("game/awayTeam/color1", param);
            int awayColor2 = this.api.collectionMan.getValueAsColor("game/awayTeam/color2", param);
            int homeColor1 = this.api.collectionMan.getValueAsColor("game/homeTeam/color1", param);
            int homeColor2 = this.api.collectionMan.getValueAsColor("game/homeTeam/color2", param);
            String awayLetter = this.api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", param);
            String homeLetter = this.api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", param);
            String gameCardDisplay = this.api.collectionMan.getValueAsString("game/homeSquad/gameCardDisplay", param);
            String sportName = this.api.collectionMan.getValueAsString("game/sportName", param);
            String homeCity = this.api.collectionMan.getValueAsString("game/homeTeam/city", param);
            String awayCity = this.api.collectionMan.getValueAsString("game/awayTeam/city", param);
            String homeState = this.api.collectionMan.getValueAsString("game/homeTeam/state", param);
            String awayState = this.api.collectionMan.getValueAsString("game/awayTeam/state", param);
            String homeCountry = this.api.collectionMan.getValueAsString("game/homeTeam/country", param);
            String awayCountry = this.api.collectionMan.getValueAsString("game/awayTeam/country", param);
            String homeScore = this.api.collectionMan.getValueAsString("game/lastScore/homeTeamScore", param);
            String awayScore = this.api.collectionMan.getValueAsString("game/lastScore/awayTeamScore", param);
            String segment = this.api.collectionMan.getValueAsString("game/lastScore/gameSegment/shortDisplay", param);

            Integer totalPosts = (Integer) this.api.collectionMan.getValue("game/totalPosts", param);
            Integer totalPictures = (Integer) this.api.collectionMan.getValue("game/totalPictures", param);
            Integer totalVideos = (Integer) this.api.collectionMan.getValue("game/totalVideos", param);
            Integer totalQuickScores = (Integer) this.api.collectionMan.getValue("game/totalQuickScores", param);

            // quick scores are not counted as posts
            Integer postCount = totalPosts != null && totalQuickScores != null
                    ? Integer.valueOf(totalPosts.intValue() - totalQuickScores.intValue()) : totalPosts;

            // Pictures and videos are summed into one media count, with a missing total counted as
            // 0.
            int mediaCount;
            if (totalPictures != null)
                mediaCount = totalPictures;
            else
                mediaCount = 0;

            if (totalVideos != null)
                mediaCount += totalVideos.intValue();

            String sport;
            // Names of two characters or fewer give an empty sport. Otherwise the adjusted name
            // gets a capital first letter, for example "soccer" becomes "Soccer".
            if (sportName != null && sportName.length() > 2) {
                String adjustedName = SportsNames.adjustSportName(sportName);
                sport = adjustedName.substring(0, 1).toUpperCase() + adjustedName.substring(1);
            }
            else
                sport = "";

            // Without a card display template, the squad's short display followed by the sport is
            // used.
            if (TextUtils.isEmpty(gameCardDisplay))
                gameCardDisplay = this.api.collectionMan.getValueAsString("game/homeSquad/shortDisplay", param) + " " + sport;

            // Both placeholder spellings are filled in, so "Varsity {sport}" with sport "Soccer"
            // becomes "Varsity Soccer".
            String description = gameCardDisplay.replace("{sportName}", sport).replace("{sport}", sport);

            ArrayList homePictureIds = (ArrayList) this.api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", param);
            ArrayList awayPictureIds = (ArrayList) this.api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", param);

            String homeLogoUrl = null;
            // Only the first mascot picture id is used, and only if it is an Integer; its max90Url
            // becomes the logo URL.
            if (homePictureIds != null && homePictureIds.size() > 0 && homePictureIds.get(0) instanceof Integer) {
                Map p = new HashMap<String, Object>();
                p.put("teamPictureId", (Integer) homePictureIds.get(0));
                homeLogoUrl = this.api.collectionMan.getValueAsString("teamPicture/max90Url", p);
            }

            String awayLogoUrl = null;
            if (awayPictureIds != null && awayPictureIds.size() > 0 && awayPictureIds.get(0) instanceof Integer) {
                Map p = new HashMap<String, Object>();
                p.put("teamPictureId", (Integer) awayPictureIds.get(0));
                awayLogoUrl = this.api.collectionMan.getValueAsString("teamPicture/max90Url", p);
            }

            // the mascot follows the team name in a smaller grey font
            SpannableString homeNameText = new SpannableString(homeTeamName + " " + homeMascot);
            SpannableString awayNameText = new SpannableString(awayTeamName + " " + awayMascot);

            // The spans start at the space after the team name and run to the end. For name
            // "Central" and mascot "Lions", the text is "Central Lions", start is 7 and end is 5 +
            // 7 + 1 = 13, which covers " Lions".
            int homeStart = homeTeamName.length();
            int homeEnd = homeMascot.length() + homeStart + 1;
            homeNameText.setSpan(colorSpan, homeStart, homeEnd, 0);
            homeNameText.setSpan(sizeSpan, homeStart, homeEnd, 0);

            int awayStart = awayTeamName.length();
            int awayEnd = awayMascot.length() + awayStart + 1;
            awayNameText.setSpan(colorSpan, awayStart, awayEnd, 0);
            awayNameText.setSpan(sizeSpan, awayStart, awayEnd, 0);

            holder.homeName.setText(homeNameText, TextView.BufferType.SPANNABLE);
            holder.awayName.setText(awayNameText, TextView.BufferType.SPANNABLE);

            // The first varsity letter, or a space when there is none, goes to the mascot logo
            // view with the team's two colours and logo URL.
            holder.homeLetter.setData(homeColor1, homeColor2,
                    homeLetter != null && homeLetter.length() > 0 ? homeLetter.charAt(0) : ' ', homeLogoUrl);
            holder.awayLetter.setData(awayColor1, awayColor2,
                    awayLetter != null && awayLetter.length() > 0 ? awayLetter.charAt(0) : ' ', awayLogoUrl);

            Integer stoppageStatusId = (Integer) this.api.collectionMan.getValue("game/lastScore/stoppageStatusId", param);

            // Margins and left alignment are reset on every bind because the stoppage branch below
            // changes them on this recycled view.
            UIManager.setMargins(holder.period, this.activity, 0, 0, 8, 0);
            holder.period.setGravity(Gravity.LEFT);

            // The last score update time is preferred and the start time is the fallback; that
            // same time drives both the "ago" text and the upcoming check.
            String updateTime = this.api.collectionMan.getValueAsString("game/lastScore/updateDateTime", param);
            if (updateTime == null || updateTime.length() == 0)
                updateTime = this.api.collectionMan.getValueAsString("game/startDateTime", param);

            String ago;
            if (updateTime != null)
                ago = this.api.displayAgo(updateTime);
            else
                ago = "";

            String startText;
            boolean isUpcoming;
            // A game counts as upcoming only when it has no stoppage and its time parses to a
            // moment after now. The label is "Today", "Tomorrow", a US weekday abbreviation for
            // under 6 days, or otherwise the abbreviated month and day with a comma. The label is
            // followed by the time in the device time zone, for example "Tomorrow 7:30PM".
            if (updateTime != null && stoppageStatusId == null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                Calendar start = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                try {
                    start.setTime(df.parse(updateTime));

                    if (start.after(now)) {
                        int diffInDays = TimeUtil.getDiffInDays(now.getTime(), start.getTime());

                        String day;
                        if (diffInDays == 0)
                            day = "Today";
                        else if (diffInDays == 1)
                            day = "Tomorrow";
                        else if (diffInDays < 6)
                            day = new SimpleDateFormat("E", Locale.US).format(start.getTime());
                        else
                            day = new SimpleDateFormat("MMM d").format(start.getTime()) + ",";

                        startText = day + " " + new SimpleDateFormat("h:mma", Locale.US).format(start.getTime());
                        isUpcoming = true;
                    }
                    else {
                        startText = "";
                        isUpcoming = false;
                    }
                } catch (Exception e) {
                    startText = "";
                    isUpcoming = false;
                }
            }
            else {
                startText = "";
                isUpcoming = false;
            }

            // A known stoppage replaces the period with two lines: the stoppage's long display and
            // the segment it happened in. The stoppage segment id, when present, overrides the
            // last-score segment.
            if (stoppageStatusId != null && this.activity != null) {
                Stoppage stoppage = StoppageManager.getInstance(this.activity).getStoppageForId(stoppageStatusId);

                if (stoppage != null) {
                    Integer stoppageSegmentId = (Integer) this.api.collectionMan.getValue("game/lastScore/stoppageGameSegmentId", param);
                    if (stoppageSegmentId != null) {
                        Map p = new HashMap<String, Object>();
                        p.put("gameSegmentId", stoppageSegmentId);
                        segment = this.api.collectionMan.getValueAsString("gameSegment/shortDisplay", p);
                    }

                    holder.period.setGravity(Gravity.CENTER_HORIZONTAL);

                    if (segment != null) {
                        UIManager.setMargins(holder.period, this.activity, 0, -8, 32, 0);
                        segment = stoppage.longDisplay + "\n" + segment;
                    }

                    // The stoppage end time, in UTC, is formatted by DateUtils in local time with
                    // an abbreviated month, date and time.
                    String untilTime = this.api.collectionMan.getValueAsString("game/lastScore/stoppageUntilDateTime", param);
                    if (untilTime != null) {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Date untilDate = null;
                        try {
                            untilDate = df.parse(untilTime);
                        } catch (ParseException e) {
                        }

                        if (untilDate != null) {
                            String formatted = DateUtils.formatDateTime(this.activity, untilDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

                            String untilText;
                            if (formatted != null)
                                untilText = formatted.toString();
                            else
                                untilText = "";

                            Calendar until = Calendar.getInstance();
                            until.setTimeInMillis(untilDate.getTime());

                            Calendar today = Calendar.getInstance();

                            Calendar yesterday = Calendar.getInstance();
                            yesterday.add(Calendar.DAY_OF_MONTH, -1);

                            Calendar tomorrow = Calendar.getInstance();
                            tomorrow.add(Calendar.DAY_OF_MONTH, 1);

                            // replace the date part before the comma with a relative day
                            int comma = untilText.indexOf(",");

                            if (until.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH)
                                    && until.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH)
                                    && until.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
                                if (comma > 0)
                                    untilText = "Yesterday, " + untilText.substring(comma + 1);
                            }
                            else if (until.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                                    && until.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                                    && until.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                                if (comma > 0)
                                    untilText = "Today, " + untilText.substring(comma + 1);
                            }
                            else if (until.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)
                                    && until.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)
                                    && until.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && comma > 0) {
                                untilText = "Tomorrow, " + untilText.substring(comma + 1);
                            }

                            // A formatted end time replaces the "ago" text with "<stoppage> until
                            // <time>", which appears after the description.
                            if (!TextUtils.isEmpty(formatted))
                                ago = stoppage.longDisplay + " until " + untilText;
                        }
                    }
                }
            }

            holder.sportIcon.setImageResource(UIManager.getSportIconId(sportName));

            // Upcoming games hide the scores but keep their space (INVISIBLE) and show the start
            // text in black. Other games show the scores and the grey segment text.
            if (isUpcoming) {
                holder.homeScore.setVisibility(View.INVISIBLE);
                holder.awayScore.setVisibility(View.INVISIBLE);
                holder.period.setTextColor(Color.BLACK);
                holder.period.setText(startText);
            }
            else {
                holder.homeScore.setVisibility(View.VISIBLE);
                holder.awayScore.setVisibility(View.VISIBLE);
                holder.period.setTextColor(0xFFA9A9A9);
                holder.period.setText(segment);
                holder.homeScore.setText(homeScore);
                holder.awayScore.setText(awayScore);
            }

            // Zero media hides the photo icon (GONE) and clears the count; the post count below
            // works the same way, with null treated as zero.
            if (mediaCount > 0) {
                holder.photoCount.setText("" + mediaCount);
                holder.photoIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.photoCount.setText("");
                holder.photoIcon.setVisibility(View.GONE);
            }

            if (postCount != null && postCount.intValue() > 0) {
                holder.postCount.setText("" + postCount);
                holder.postIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.postCount.setText("");
                holder.postIcon.setVisibility(View.GONE);
            }

            String homeLocation = this.api.buildLocation(homeCity, homeState, homeCountry);
            String awayLocation = this.api.buildLocation(awayCity, awayState, awayCountry);

            // The description gets " - " and the "ago" or stoppage text only when that text is not
            // empty.
            if (!TextUtils.isEmpty(ago))
                holder.sportDescription.setText(description + " - " + ago);
            else
                holder.sportDescription.setText(description);

            holder.homeLocation.setText(homeLocation);
            holder.awayLocation.setText(awayLocation);
        }
        else if (info.type == CardInfo.Type.PLAYLIST) {
            PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();

            if (holder == null) {
                holder = new PlaylistViewHolder();

                holder.userProfilePhoto = (UserProfilePhoto) view.findViewById(R.id.user_image);
                holder.userNameText = (TextView) view.findViewById(R.id.user_name);
                holder.postText = (TextView) view.findViewById(R.id.post_text);
                holder.imageView = (TouchImageView) view.findViewById(R.id.image_view);
                holder.imageView.setIsGameCardImage(true);
                holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                holder.teamNames = (TextView) view.findViewById(R.id.team_names);
                holder.teamNameSection = (RelativeLayout) view.findViewById(R.id.team_name_section);

                trackPixelFrame = (RelativeLayout)view.findViewById(R.id.track_pixel_frame);

                view.setTag(holder);
            }


            Map param = new HashMap<String, Object>();
            param.put("playlistId", new Integer((int)info.typeId));


            String title = this.api.collectionMan.getValueAsString("playlist/name", param);

            // An empty playlist name hides the title line.
            if (TextUtils.isEmpty(title))
                holder.postText.setVisibility(View.GONE);
            else {
                holder.postText.setText(title);
                holder.postText.setVisibility(View.VISIBLE);
            }


            // Only the first member is used, and only if members is an ArrayList whose first
            // element is a LinkedHashMap holding a gamePostId; otherwise only the title is bound.
            Object membersValue = this.api.collectionMan.getValue("playlist/members", param);
            ArrayList members = membersValue instanceof ArrayList ? (ArrayList) membersValue : null;

            Object obj = (members != null && members.size() > 0) ? members.get(0) : null;
            LinkedHashMap member = obj instanceof LinkedHashMap ? (LinkedHashMap) obj : null;

            Integer gpid = member != null ? (Integer) member.get("gamePostId") : null;

            // the first member's post supplies the card image and team names
            if (gpid != null) {
                Boolean isDoNotDisplayGame = (Boolean) member.get("doNotDisplayGame");

                param = new HashMap<String, Object>();
                param.put("gamePostId",  gpid);

                String image = this.api.collectionMan.getValueAsString("gamePost/composite/backgroundPictureThumbnailUrl", param);
                // As with game posts, the background picture wins and a video thumbnail fallback
                // shows the video icon.
                holder.videoIcon.setVisibility(View.GONE);
                if (TextUtils.isEmpty(image)) {
                    image = this.api.collectionMan.getValueAsString("gamePost/composite/videoThumbnailUrl", param);

                    if (!TextUtils.isEmpty(image))
                        holder.videoIcon.setVisibility(View.VISIBLE);
                }


                // The area of interest has no centre here; only the width, height and point of
                // interest feed the zoom.
                holder.aoiWidth = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/width", param), 1.0f);
                holder.aoiHeight = getFloat(this.api.collectionMan.getValue("gamePost/composite/areaOfInterest/height", param), 1.0f);

                holder.poiX = getFloat(this.api.collectionMan.getValue("gamePost/composite/pointOfInterest/x", param), 0.5f);
                holder.poiY = getFloat(this.api.collectionMan.getValue("gamePost/composite/pointOfInterest/y", param), 0.5f);

                // The team section is hidden and cleared first, then shown only when the member
                // does not set doNotDisplayGame and both team names exist.
                holder.teamNameSection.setVisibility(View.GONE);
                holder.teamNames.setText("");

                if(isDoNotDisplayGame == null || !isDoNotDisplayGame) {

                    Integer gameId = (Integer) this.api.collectionMan.getValue("gamePost/gameId", param);

                    if (gameId != null) {

                        Map p = new HashMap<String, Object>();
                        p.put("gameId", gameId);
                        String homeTeamName = this.api.collectionMan.getValueAsString("game/homeTeam/minTeamName", p);
                        String awayTeamName = this.api.collectionMan.getValueAsString("game/awayTeam/minTeamName", p);

                        if (!TextUtils.isEmpty(homeTeamName) && !TextUtils.isEmpty(awayTeamName)) {
                            holder.teamNames.setText(homeTeamName.toUpperCase() + " vs " + awayTeamName.toUpperCase());
                            holder.teamNameSection.setVisibility(View.VISIBLE);
                        }
                    }

                }

                final PlaylistViewHolder finalHolder = holder;
                // A pending load from an earlier bind of this recycled view is cancelled and the
                // image is cleared before the new load.
                if (holder.imageView.getTag() instanceof Target)
                    picasso.cancelRequest((Target) holder.imageView.getTag());
                holder.imageView.setImageDrawable(null);

                final int finPlaylistId = (int)info.typeId;


                if (!TextUtils.isEmpty(image)) {
                    final Target target = new Target() {
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // not implemented
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // not implemented
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                            if(bitmap == null)
                                return;

                            try {
                                int h;
                                int w;

                                w = CardsAdapter.this.parent.getWidth();
                                float ww = CardsAdapter.this.parent.getWidth();
                                h = (int) (ww * 0.59375f);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                                finalHolder.imageView.setLayoutParams(lp);


                                float scaleX = ww / (finalHolder.aoiWidth * bitmap.getWidth());
                                float scaleY = h / (finalHolder.aoiHeight * bitmap.getHeight());

                                float scale;

                                if (Math.abs(scaleX - scaleY) < 0.01f)
                                    scale = 1;
                                else if (scaleX > scaleY)
                                    scale = scaleX;
                                else
                                    scale = scaleY;


                                if (scale > 1)
                                    scale = 1;

                                float focusX = finalHolder.poiX;
                                float focusY = finalHolder.poiY;
                                float zoomLevel = scale;

                                if (finalHolder.poiX == 0)
                                    focusX = 0.5f;

                                if (finalHolder.poiY == 0)
                                    focusY = 0.5f;

                                final float finalZoom = zoomLevel;
                                final float finalFocusX = focusX;
                                final float finalFocusY = focusY;

                                finalHolder.imageView.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {

                                                if (finalHolder.imageView.getViewTreeObserver().isAlive())
                                                    finalHolder.imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                                                finalHolder.imageView.setZoom(finalZoom, finalFocusX, finalFocusY);

                                                return true;
                                            }
                                        });


                                finalHolder.imageView.setImageBitmap(bitmap);

                                // Tapping the image opens the game post screen with the playlist
                                // id under "playListId" instead of a post id.
                                finalHolder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        Bundle bundle = new Bundle();
                                        bundle.putLong("playListId", finPlaylistId);
                                        bundle.putBoolean("showGameLink", true);

                                        ScreenManager.activateScreen(CardsAdapter.this.activity, new NewGamePostScreen(), bundle);
                                    }
                                });

                            } catch (Exception exc) {

                                finalHolder.imageView.setZoom(1, 0.5f, 0.5f);
                            }

                            finalHolder.imageView.requestLayout();
                        }

                    };


                    // Tagging keeps the Target referenced during loading and lets the next bind
                    // cancel it.
                    holder.imageView.setTag(target);

                    picasso.load(image).into(target);
                }
            }
        }


            // The tracking pixel frame is hidden for cards without a tracking ad unit;
            // trackPixelFrame is only non-null on a holder's first bind.
            if(trackPixelFrame != null && info.trackingAdUnit == null) {
                trackPixelFrame.setVisibility(View.GONE);
            }


        return view;
    }

/**
 * Implements View.OnClickListener with no action; each card's taps are handled by listeners set in
 * getView.
 */
@Override
    public void onClick(View view) {
    }


    /**
     * The three apiCallback methods take no action on their results.
     */
    @Override
    public void methodCallback(SSMap result) {

    }

    @Override
    public void collectionCallback(String api, SSMap result) {

    }

    @Override
    public void apiCallback(SSMap result) {
    }
}
