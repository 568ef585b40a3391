/*
 * Shows a pull-to-refresh list of recommended cards (games, game posts and playlists) with a
 * banner ad, an onboarding overlay and a slide-in sign-in panel. onStart, configuration changes,
 * the ready notice and pull-to-refresh all lead to getCards. getCards serves the cards kept in
 * persistCardInfos, or else a static response cached for 90 seconds, or else queues a
 * users.recommended.cards.search request whose answer comes back through apiCallback.
 * handleCallbackMap turns that answer into CardInfo objects, keeps a non-empty result for saved
 * state, and hands it to the CardsAdapter on the UI thread. Tapping a card opens a score or post
 * screen chosen by the card's type.
 */
package com.velnemex.velnemex.screens;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.adapters.CardsAdapter;
import com.velnemex.velnemex.readyCallback;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.util.FacebookHelper;
import com.velnemex.velnemex.widgets.SvgImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the callback for API requests and ready notices; both paths end in getCards or
 * handleCallbackMap.
 */
public class RecommendedGamesScreen extends SSFragment implements readyCallback {

    /**
     * Holds the banner; it becomes visible only when an ad loads, and it is set to gone when a
     * load fails or hideAd runs.
     */
    LinearLayout adContainer;
    /**
     * Created in onCreateView only when an activity is attached; loadAd and hideAd return at once
     * while it is null.
     */
    AdView adView;

    private String TAG = getClass().getSimpleName();

    protected ListView mListView;

    TextView welcomeText;
    SvgImageView jerseyImage;

    /**
     * Set from the "onboarding" bundle value; cleared either by the 4500 ms timer after cards
     * arrive or by the 6000 ms timer that leaves for the default screen.
     */
    boolean onboarding = false;
    RelativeLayout onboardPanel;
    ImageView loadingIcon;

    /**
     * Static, so it counts view creations across every instance of this screen in the process, not
     * per fragment.
     */
    private static int showCount = 0;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Last non-empty card list; it is saved under "cards" in onSaveInstanceState and read back by
     * handleArguments. getCards shows it instead of fetching while it is non-empty, and
     * pull-to-refresh sets it to null to force a fetch.
     */
    ArrayList persistCardInfos = new ArrayList();

    /**
     * Shared by all instances and read and written while synchronized on the activity; getCards
     * replays it while lastUpdateTime is no more than 90 seconds old.
     */
    private static SSMap lastUpdateMap = null;
    private static long lastUpdateTime = 0;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Exceptions from the superclass call or from storing the list are ignored, so saving
        // never throws out of here.
        try {
            super.onSaveInstanceState( outState );
            outState.putSerializable( "cards", persistCardInfos );
        } catch( Exception ignore ) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner is requested on each resume unless the activity reports booster status.
        if ( !Booster.isBooster(getSSActivity()) )
            loadAd();
    }

    @Override
    public void setupActionBar() {
        SSActivity ssActivity = getSSActivity();
        if( ssActivity != null ) {
            ssActivity.resetOptionsMenu();
            ssActivity.setActionVisible( true );
            UIManager uiManager = mApp.getUIManager();

            // The search mask is tinted opaque white and scaled to 30 density units square, e.g.
            // 60 by 60 pixels at density 2.0, then used as the action button icon.
            Bitmap bitmap = uiManager.maskImageInColor(R.drawable.search_icon_mask, Color.argb(255, 255, 255, 255));
            if (bitmap != null) {
                int widthHeight = (int) (30 * uiManager.getDensity());
                bitmap = Bitmap.createScaledBitmap(bitmap, widthHeight, widthHeight, false);
                ssActivity.setActionDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
            }

            ssActivity.setActionBarTitle("Featured");

            ssActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void actionButtonClicked( View v ) {
        // The action button, the search icon set in setupActionBar, opens FindGamesTeamsScreen
        // with its reset flag set.
        FindGamesTeamsScreen findGamesTeamsScreen = new FindGamesTeamsScreen();
        findGamesTeamsScreen.setReset( true );
        ScreenManager.activateScreen(getSSActivity(), findGamesTeamsScreen);
    }

    @Override
    public void apiCallback(final SSMap map) {
        // Only answers to the recommended-cards search are handled; answers for any other method
        // are ignored.
        final String method = map.getString("method");

        if ("users.recommended.cards.search".equals(method)) {
            final SSActivity activity = getSSActivity();
            if (activity != null) {
                // The map and its timestamp are written under the same activity lock that getCards
                // reads them under, so a reader sees the pair together.
                synchronized (activity) {
                    lastUpdateMap = map;
                    lastUpdateTime = System.currentTimeMillis();
                }
                handleCallbackMap(map);
            }
        }
    }

    /**
     * Walks response.result.collections.cardCollection.list. If any level is missing, nothing is
     * updated, so the loading screen and the refresh spinner stay as they were.
     */
    private void handleCallbackMap(SSMap map) {
        final SSActivity activity = getSSActivity();
        if (activity != null) {
            SSMap response = map.getMap("response");
            if (response != null) {
                SSMap result = response.getMap("result");
                if (result != null) {
                    SSMap collections = result.getMap("collections");
                    if (collections != null) {
                        SSMap cardCollection = collections.getMap("cardCollection");
                        if (cardCollection != null) {
                            ArrayList list = (ArrayList) cardCollection.getObject("list");
                            if (list != null) {
                                final ArrayList<CardInfo> cardInfos = new ArrayList<CardInfo>();
                                for (Object obj : list) {
                                    // Entries of unknown type are dropped, so a list holding only
                                    // unknown entries gives an empty adapter.
                                    if (CardInfo.isKnownType(obj))
                                        cardInfos.add(new CardInfo(obj));
                                }

                                // An empty result keeps the previous persisted list, so the next
                                // getCards can still show it.
                                if ( cardInfos.size() > 0 )
                                    persistCardInfos = cardInfos;

                                activity.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        // After 4500 ms the onboarding overlay is hidden unless
                                        // the interests panel or the Twitter login screen is
                                        // showing. The action bar returns only if this screen is
                                        // still current and the booster panel is hidden. If this
                                        // runs more than 1500 ms after view creation, the 6000 ms
                                        // timer in onCreateView fires first and leaves the screen.
                                        onboardPanel.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if ( (!(activity instanceof MainActivity) || !((MainActivity) activity).showingInterestsPanel()) &&
                                                     !(ScreenManager.getCurrentScreen(activity) instanceof TwitterLoginScreen)) {
                                                    onboarding = false;
                                                    onboardPanel.setVisibility( View.INVISIBLE );

                                                    if ( activity != null && ScreenManager.getCurrentScreen(activity) == RecommendedGamesScreen.this &&
                                                         ( !(activity instanceof MainActivity) || !((MainActivity) activity).isBoosterPanelVisible() ) ) {
                                                        activity.getSupportActionBar().show();
                                                    }
                                                }
                                            }
                                        }, 4500 );

                                        cardsAdapter.setCardsList( cardInfos );

                                        activity.showLoadingScreen(false);

                                        // Stops the spinner that a pull-to-refresh started.
                                        if (swipeRefreshLayout != null)
                                            swipeRefreshLayout.setRefreshing(false);
                                    }
                                } );

                            }
                        }
                    }
                }
            }
        }
    }

    private void hideAd() {
        if (adView == null)
            return;

        // Only the container is hidden; the AdView stays attached inside it.
        adContainer.setVisibility(View.GONE);
    }

    private void loadAd() {
        if (adView == null)
            return;

        // The listener is replaced on every call; the container is shown only on a successful load
        // and set to gone on failure.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener( new AdListener() {
            @Override
            public void onAdFailedToLoad( LoadAdError error ) {
                Log.i( "Ads", "Featured Page Banner ad failed to load: " + error.toString() );

                super.onAdFailedToLoad( error );

                adContainer.setVisibility( View.GONE );
            }

            @Override
            public void onAdLoaded() {
                Log.i( "Ads", "Featured Page Banner ad reported as successfully loaded." );

                super.onAdLoaded();

                adContainer.setVisibility( View.VISIBLE );
            }
        } );
        adView.loadAd(adRequest);
    }

    /**
     * One-shot flag: onCreateView clears it and slides the sign-in panel in, so only the next view
     * created shows the panel.
     */
    public static boolean showSignInPanel = false;

    Animation inAnim;
    Animation outAnim;

    LinearLayout signInPanelBg;

    ScrollView signInPanel;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle bundle ) {
        super.onCreateView( inflater, container, bundle );

        // Restores the onboarding flag and saved cards from the saved state, which uses the same
        // keys that setArguments reads.
        handleArguments( bundle );

        View view = inflater.inflate( R.layout.recommended_games_screen, container, false );

        final SSActivity activity = getSSActivity();
        if( activity != null ) {
            // Static counter shared by all instances, e.g. the first view created leaves it at 1
            // and skips the ad timing below.
            showCount++;

            // Ad timing is only initialized from the second showing onward
            if ( showCount > 1 ) {
                if ( activity instanceof MainActivity )
                    ((MainActivity) activity).initializeAdTime();
            }

            adContainer = (LinearLayout) view.findViewById( R.id.ad_container );

            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainer.addView(adView);

            mListView = (ListView) view.findViewById( R.id.RGF_listView );

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.swipe_refresh_layout );
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Zeroing the time and clearing the persisted list makes getCards skip both
                    // caches and send a new request.
                    lastUpdateTime = 0;
                    persistCardInfos = null;

                    update();
                }
            });

            TextView emptyListViewText = new TextView(getActivity());
            emptyListViewText.setBackgroundColor(Color.argb(255, 255, 255, 255));
            emptyListViewText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyListViewText.setText("No Games Found.");
            emptyListViewText.setVisibility(View.GONE);
            mListView.setEmptyView(emptyListViewText);

            welcomeText = (TextView) view.findViewById( R.id.welcome );

            onboardPanel = (RelativeLayout) view.findViewById( R.id.onboard_panel );
            loadingIcon = (ImageView) view.findViewById( R.id.loading_icon );
            // Spins the loading icon about its centre from 0 to 358 degrees every 1200 ms,
            // repeating without end.
            RotateAnimation rotate = new RotateAnimation(0, 358,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1200);
            rotate.setRepeatCount( RotateAnimation.INFINITE );
            loadingIcon.startAnimation(rotate);

            inAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_from_bottom);
            outAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_to_top);

            signInPanelBg = (LinearLayout) view.findViewById( R.id.sign_in_panel_bg );
            signInPanel = (ScrollView) view.findViewById( R.id.sign_in_panel );
            jerseyImage = (SvgImageView) view.findViewById(R.id.jersey);

            // The jersey label is the user's display name, capped at 8 characters; a longer name
            // keeps its first 7 plus "...", so an 11-character name becomes 10 characters. A
            // missing name gives an empty label. With no user id the variable is not set before
            // loadSVG.
            if ( mAPI != null ) {
                Integer userId = mAPI.getUserId();
                if (userId != null) {
                    Map<String, Object> map = new HashMap();
                    map.put("userId", userId);
                    String displayName = mAPI.collectionMan.getValueAsString( "user/displayName", map );
                    if ( displayName == null )
                        displayName = "";

                    if ( displayName.length() > 8 )
                        displayName = displayName.substring( 0, 7 ) + "...";
                    jerseyImage.setVar("%USERNAME%", displayName);
                }
            }
            jerseyImage.loadSVG(R.raw.fan_jersey);

            // The sign-in backdrop becomes invisible only when the slide-out animation ends; the
            // later button and a finished Facebook login both start that animation.
            outAnim.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( Animation animation ) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    signInPanelBg.setVisibility( View.INVISIBLE );
                }

                @Override
                public void onAnimationRepeat( Animation animation ) {

                }
            });

            TextView laterButton = (TextView) view.findViewById( R.id.sign_up_later );
            laterButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signInPanelBg.startAnimation( outAnim );
                }
            } );

            TextView sign_in = (TextView) view.findViewById( R.id.sign_in );
            sign_in.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenManager.activateScreen(activity, AppScreen.SIGNIN, ScreenManager.ActivateFlags.NEW_TOP);
                }
            } );

            Button facebookButton = (Button) view.findViewById(R.id.facebook_button);
            facebookButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( activity != null ) {
                        FacebookHelper.getInstance().login(activity, new FacebookHelper.OnLoginComplete() {
                            @Override
                            public void onLoginComplete() {
                                if (signInPanelBg != null && outAnim != null)
                                    signInPanelBg.startAnimation(outAnim);
                            }
                        }, true);
                    }
                }
            });

            Button twitterButton = (Button) view.findViewById(R.id.twitter_button);
            twitterButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAPI.getSocialAPI().twitterSignin( activity, true );
                }
            });

            Button velnemexButton = (Button) view.findViewById(R.id.velnemex_button);
            // The logo is bounded to 22 by 26 density units using the display metrics, e.g. 44 by
            // 52 pixels at density 2.0.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Drawable drawable = getResources().getDrawable(R.drawable.share_velnemex_logo);
            drawable.setBounds(0, 0, (int)(22 * displayMetrics.density), (int)(26 * displayMetrics.density));
            velnemexButton.setCompoundDrawables( drawable, null, null, null );
            velnemexButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up again at click time instead of using the one
                    // captured at view creation.
                    SSActivity activity = getSSActivity();
                    if ( activity != null && activity instanceof MainActivity ) {
                        ((MainActivity)activity).showSignUpPanel(true);
                    }
                }
            });

            if( showSignInPanel ) {
                showSignInPanel = false;
                signInPanelBg.setVisibility( View.VISIBLE );
                signInPanel.startAnimation( inAnim );
            }

            // The adapter is bound to this list and set at once. The item click listener is
            // attached from a posted runnable, so it is in place only after the current UI work
            // finishes, and it passes the row position to onCardSelected.
            cardsAdapter = new CardsAdapter( getSSActivity(), mAPI, mListView );
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            onCardSelected( position );
                        }
                    });
                }
            });
            mListView.setAdapter( cardsAdapter );

            // During onboarding the overlay covers the list and the action bar is hidden; if
            // nothing has cleared the flag after 6000 ms, the default screen is activated.
            if( onboarding ) {
                onboardPanel.setVisibility( View.VISIBLE );
                activity.getSupportActionBar().hide();

                mListView.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        if( onboarding ) {
                            onboarding = false;
                            ScreenManager.activateScreen(activity, AppScreen.DEFAULT);
                        }
                    }
                }, 6000 );
            }
        }

        return view;
    }

    @Override
    public void setArguments( Bundle bundle ) {
        super.setArguments( bundle );
        handleArguments( bundle );
    }

    /**
     * A null bundle leaves both fields unchanged; a bundle without "cards" resets the persisted
     * list to empty, so getCards will fetch.
     */
    protected void handleArguments( Bundle bundle ) {
        if( bundle != null ) {
            onboarding = bundle.getBoolean("onboarding", false);
            persistCardInfos = (ArrayList)bundle.getSerializable( "cards" );
            if ( persistCardInfos == null )
                persistCardInfos = new ArrayList();
        }
    }

    protected void resize() {
        // Measured 250 ms later from the welcome text's y position at that time, e.g. a y of 500
        // gives a height of 460 and a width of 394.
        jerseyImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Keep the jersey's fixed aspect ratio, sized relative to the welcome text position
                int height = (int)(welcomeText.getY() * 0.92f);
                ViewGroup.LayoutParams params = jerseyImage.getLayoutParams();
                params.width = (int)(0.857685f * height);
                params.height = height;
                jerseyImage.setLayoutParams(params);
            }
        }, 250 );
    }

    protected CardsAdapter cardsAdapter;

    /**
     * A GAME_POST_WITH_PROMO card shows no loading screen and opens nothing here. Game cards open
     * ScoreScreen with typeId as gameId; playlist cards and all other cards open NewGamePostScreen
     * under playListId or gamePostId, 250 ms after the loading screen is shown.
     */
    protected void onCardSelected( int position ) {
        final SSActivity activity = getSSActivity();
        if( activity == null )
            return;

        final CardInfo cardInfo = (CardInfo)cardsAdapter.getItem( position );

        if ( cardInfo.type != CardInfo.Type.GAME_POST_WITH_PROMO )
            activity.showLoadingScreen(true);

        mListView.postDelayed( new Runnable() {
            @Override
            public void run() {
                if (cardInfo.type == CardInfo.Type.GAME) {
                    Bundle args = new Bundle();
                    args.putInt("gameId", (int) cardInfo.typeId );
                    ScreenManager.activateScreen(getSSActivity(), new ScoreScreen(), args );
                } else if (cardInfo.type == CardInfo.Type.PLAYLIST) {
                    Bundle args = new Bundle();
                    args.putLong("playListId", (int) cardInfo.typeId );
                    args.putBoolean("showGameLink",true);
                    ScreenManager.activateScreen(getSSActivity(), new NewGamePostScreen(), args );
                } else if ( cardInfo.type != CardInfo.Type.GAME_POST_WITH_PROMO ) {
                    Bundle args = new Bundle();
                    args.putLong("gamePostId", (int) cardInfo.typeId);
                    args.putBoolean("showGameLink",true);
                    ScreenManager.activateScreen(getSSActivity(), new NewGamePostScreen(), args );
                }
            }
        }, 250 );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both resize and update run on every start and on every configuration change.
        resize();
        update();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        resize();
        update();
    }

    protected void update() {
        if( mAPI == null )
            return;

        getCards();
    }

    /**
     * Refreshes the cards, then loads the banner when the activity reports booster status and
     * hides it when it does not.
     */
    public void onBoosterChanged() {
        update();

        if ( Booster.isBooster(getSSActivity()) )
            loadAd();
        else
            hideAd();
    }

    @Override
    public void readyCallback(boolean ready) {
        // The ready flag is ignored; any ready notice triggers getCards.
        getCards();
    }

    /**
     * Sources are tried in order: the persisted list, used only when an activity exists; then the
     * shared response if it is fresh; then a queued request for up to 100 cards of types game,
     * gamePost and playlist. With no activity, the request is queued directly, with no loading
     * screen and no check of the shared response.
     */
    protected void getCards() {
        final SSActivity activity = getSSActivity();

        if (persistCardInfos != null && persistCardInfos.size() > 0) {
            if ( activity != null ) {
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        cardsAdapter.setCardsList( persistCardInfos );

                        activity.showLoadingScreen(false);
                    }
                } );
                return;
            }
        }

        if ( activity != null )
            activity.showLoadingScreen(true);

        final Map<String, Object> param = new HashMap();

        param.put("count", 100);

        ArrayList<String> cardTypes = new ArrayList<String>();
        cardTypes.add("game");
        cardTypes.add("gamePost");
        cardTypes.add("playlist");
        param.put("cardTypes", cardTypes);

        if ( activity == null ) {
            mAPI.addRequestWhenConnected("users.recommended.cards.search", param, this);
            return;
        }

        // Reuse the last response if it is less than 90 seconds old
        synchronized ( activity ) {
            // For example, a response stored at time T is replayed through T + 90000 ms,
            // inclusive. After a refresh lastUpdateTime is 0, so the check fails and a request is
            // queued.
            if ( lastUpdateMap != null && lastUpdateTime + 90000 >= System.currentTimeMillis() ) {
                handleCallbackMap(lastUpdateMap);
            } else {
                mAPI.addRequestWhenConnected("users.recommended.cards.search", param, this);
            }
        }
    }
}
