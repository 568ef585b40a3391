/*
 * Hosts the app's screens in a single activity. onCreate wires the drawer, the booster and
 * interests panels and fragment lifecycle hooks, and reports the activity to the API as a start
 * requirement. On a fresh start it picks the first screen from a notification, the onboarding flag
 * or the splash. The options menu is rebuilt from fields inherited from SSActivity, which
 * resetOptionsMenu clears, and onCreateOptionsMenu adds or removes the find screen's tabs to
 * match. A handler repeats the connection check while the activity is resumed, and interstitials
 * are gated by a stored first-ad time and the time of the last attempt.
 */
package com.velnemex.velnemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velnemex.velnemex.adapters.InterestsAdapter;
import com.velnemex.velnemex.notifications.SSNotificationManager;
import com.velnemex.velnemex.screens.AppScreen;
import com.velnemex.velnemex.screens.FindGamesTeamsScreen;
import com.velnemex.velnemex.screens.NewTeamPickScreen;
import com.velnemex.velnemex.screens.ScreenManager;
import com.velnemex.velnemex.util.Ads;
import com.velnemex.velnemex.util.Booster;
import com.velnemex.velnemex.util.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher and the one activity that hosts the screens: the drawer, the screen container, the
 * options menu and the panels (booster, interests, network problem, score-coach overlay).
 */
public class MainActivity extends SSActivity {

    /**
     * Told when an interstitial started by showInterstitialIfTime is over; this class calls
     * onAdDone after a dismiss, a failure to show or a failure to load.
     */
    public interface OnAdDoneListener {
        void onAdDone();
        void onAdCancelled();
    }

    /**
     * Called each time the drawer finishes closing, after the toggle has handled the close.
     */
    public interface OnDrawerClosedListener {
        void onDrawerClosed();
    }

    private static final String MAIN_PREFS = "main_prefs";
    private static final String PREF_ONBOARDED = "onboarded";
    /**
     * Epoch milliseconds after which interstitials may show; 0 means it is not set yet.
     */
    private static final String PREF_FIRST_AD_TIME = "first_ad_time";

    private View networkProblem;
    private View boosterPanel;
    private TextView boosterError;
    private View interestsPanel;
    private InterestsAdapter interestsAdapter;
    private OnDrawerClosedListener onDrawerClosedListener;
    /**
     * Time of the last interstitial attempt, kept only in memory: a new activity instance starts
     * at 0, so its first check passes the spacing rule.
     */
    private long lastInterstitialTime = 0;

    /** The find screen's tabs (GAMES, TEAMS, USERS in its order): a tab chosen sets its domain. */
    private final ActionBar.TabListener findTabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            SSFragment screen = ScreenManager.getCurrentScreen(MainActivity.this);
            // Only acts while the find screen is current; with any other screen the tab change is
            // ignored.
            if (screen instanceof FindGamesTeamsScreen) ((FindGamesTeamsScreen) screen).setDomain(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    private final Handler connectionHandler = new Handler();
    private final Runnable connectionCheck = new Runnable() {
        @Override
        public void run() {
            ConnectionManager.getInstance().checkConnection(MainActivity.this);
            // Re-posts itself after each check, so checks repeat every CONNECTION_CHECK_TIME until
            // onPause removes the callback.
            connectionHandler.postDelayed(this, ConnectionManager.CONNECTION_CHECK_TIME);
        }
    };

    /**
     * After a log-in or account update, the teams picked while onboarding are subscribed for the
     * user now signed in.
     */
    public static void subscribeOnboardTeams() {
        VelneMexApplication app = (VelneMexApplication) VelneMexApplication.getAppContext();
        // Returns early when the application or its API is missing, leaving the set untouched for
        // a later call.
        if (app == null || app.getApi() == null) return;
        // Iterates a copy of the set; each team gets its own subscribe request, queued until
        // connected and with no callback.
        for (Integer teamId : new ArrayList<>(NewTeamPickScreen.onboardTeamSet)) {
            Map<String, Object> params = new HashMap<>();
            params.put("teamId", teamId);
            app.getApi().addRequestWhenConnected("users.teams.subscribe", params, null);
        }
        // Cleared once the requests are queued, not when they succeed.
        NewTeamPickScreen.onboardTeamSet.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setEnabled(false);
        mOverlayScreen = (ViewGroup) findViewById(R.id.overlay_screen);
        networkProblem = findViewById(R.id.network_problem);
        boosterPanel = findViewById(R.id.booster_panel);
        boosterError = (TextView) findViewById(R.id.booster_error);
        interestsPanel = findViewById(R.id.interests_panel);

        // the drawer: one header row above the navigation items
        mDrawerList.addHeaderView(LayoutInflater.from(this).inflate(R.layout.drawer_header, mDrawerList, false), null, false);
        // The adapter also handles item clicks.
        pnavAdapter = new PersistentNavAdapter(this);
        mDrawerList.setAdapter(pnavAdapter);
        mDrawerList.setOnItemClickListener(pnavAdapter);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (onDrawerClosedListener != null) onDrawerClosedListener.onDrawerClosed();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Shows the home button that the drawer toggle uses to open and close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        findViewById(R.id.booster_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error is hidden before each attempt; showBoosterConnectionError shows it
                // again.
                boosterError.setVisibility(View.GONE);
                Booster.subscribe(MainActivity.this);
            }
        });
        findViewById(R.id.booster_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBoosterSignup();
            }
        });

        RecyclerView interestsList = (RecyclerView) findViewById(R.id.interests_list);
        interestsList.setLayoutManager(new LinearLayoutManager(this));
        interestsAdapter = new InterestsAdapter();
        interestsList.setAdapter(interestsAdapter);
        findViewById(R.id.interests_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInterests();
            }
        });

        // screens that wait for the app's start-up data are told when it is there
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // The true flag covers nested fragments too; a fragment implementing readyCallback
                // is registered when started and unregistered when stopped.
                if (f instanceof readyCallback) getApp().getApi().notifyMeWhenReadyToRun((readyCallback) f);
            }

            @Override
            public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof readyCallback) getApp().getApi().stopNotifyingMeWhenReadyToRun((readyCallback) f);
            }
        }, true);

        // the activity that shows the screens is there: one of the app's start requirements
        getApp().getApi().requiredDataReceived("defaultActivity");
        Booster.init(this);
        // Notification channels exist from API 26 (Android O) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SSNotificationManager.createNotificationChannel(this);
        }

        // Only on a fresh start; after recreation the fragment manager restores the fragments that
        // were shown.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
            Bundle notification = getIntent().getBundleExtra("NotificationMessage");
            // A launch from a notification wins over both onboarding and the splash.
            if (notification != null) {
                handleNotificationMessage(notification);
            } else if (!prefs.getBoolean(PREF_ONBOARDED, false) && !getApp().getApi().isRegisteredUser()) {
                // the first run: onboarding, until a user has picked teams
                prefs.edit().putBoolean(PREF_ONBOARDED, true).apply();
                // The flag is already written, so a later launch goes to the splash even if
                // onboarding is left unfinished.
                ScreenManager.activateScreen(this, AppScreen.ONBOARD_INTRO);
            } else {
                ScreenManager.activateScreen(this, AppScreen.SPLASH_SCREEN);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same routing as onCreate, for an intent delivered to the running activity.
        Bundle notification = intent.getBundleExtra("NotificationMessage");
        if (notification != null) handleNotificationMessage(notification);
    }

    private void handleNotificationMessage(Bundle message) {
        // A bundle with NotificationScreen true opens the notifications list as a new top screen;
        // any other bundle goes to the notification manager.
        if (message.getBoolean("NotificationScreen", false)) {
            ScreenManager.activateScreen(this, AppScreen.NOTIFICATIONS, ScreenManager.ActivateFlags.NEW_TOP);
        } else {
            SSNotificationManager.getInstance().handleNotification(this, message);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first check runs one interval after resuming, not at once.
        connectionHandler.postDelayed(connectionCheck, ConnectionManager.CONNECTION_CHECK_TIME);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no check runs while the activity is paused.
        connectionHandler.removeCallbacks(connectionCheck);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        actionItem = menu.findItem(R.id.action_button);

        // Re-applies the stored title, tabs, search and action settings to each freshly inflated
        // menu.
        setTitle(actionBarTitle);
        ActionBar bar = getSupportActionBar();
        // Tabs are added only on switching into tab mode and removed only on leaving it, so
        // rebuilding the menu in the same mode adds no second set.
        if (navigationMode == ActionBar.NAVIGATION_MODE_TABS && bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Tab positions 0, 1 and 2 become the find screen's domain, so this order matters.
            for (String name : new String[]{"Games", "Teams", "Users"}) {
                bar.addTab(bar.newTab().setText(name).setTabListener(findTabListener));
            }
        } else if (navigationMode != ActionBar.NAVIGATION_MODE_TABS && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            bar.removeAllTabs();
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        searchItem.setVisible(searchVisible);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The listener may be null, as it is after resetOptionsMenu.
        searchView.setOnQueryTextListener(searchListener);
        if (searchVisible && expandSearch) {
            searchItem.expandActionView();
        }

        actionItem.setVisible(actionVisible);
        actionItem.setTitle(actionTitle);
        // Without a drawable, the icon from the menu resource stays.
        if (actionDrawable != null) actionItem.setIcon(actionDrawable);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the rebuilt menu has the last screen's expanded field back: only a screen with search keeps it
        if (!searchVisible) searchItem.collapseActionView();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_button) {
            SSFragment currentScreen = ScreenManager.getCurrentScreen(this);
            if (currentScreen != null) {
                // The current screen, if any, handles the action item and is given its view.
                currentScreen.actionButtonClicked(findViewById(R.id.action_button));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void resetOptionsMenu() {
        // The defaults a menu is built from until these fields are set again.
        navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
        searchVisible = false;
        expandSearch = false;
        searchListener = null;
        if (searchItem != null) {
            // the closed screen hears no more queries (the menu's rebuild clears the field)
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(null);
        }
        actionVisible = false;
        actionTitle = "Start";
        actionDrawable = null;
    }

    public void showNetworkProblem(final boolean show) {
        // Posted to the UI thread, so any thread may call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkProblem.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Starts the 24 hours before the user sees any interstitial, once.
     */
    public void initializeAdTime() {
        SharedPreferences prefs = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE);
        // Only the first call sets the time; a stored non-zero value is never moved.
        if (prefs.getLong(PREF_FIRST_AD_TIME, 0) == 0) {
            // Stores the first allowed time, which is now plus the delay, rather than the current
            // time.
            prefs.edit().putLong(PREF_FIRST_AD_TIME, System.currentTimeMillis() + Ads.MSECONDS_BEFORE_USER_SEES_INTERSTITIALS).apply();
        }
    }

    /**
     * Returns false when it is not time for an interstitial (the caller goes on at once). Otherwise
     * an ad is loaded and the listener hears when it is done; with no ad filled that is at once.
     */
    public boolean showInterstitialIfTime(final OnAdDoneListener listener) {
        long now = System.currentTimeMillis();
        long firstAdTime = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).getLong(PREF_FIRST_AD_TIME, 0);
        // No interstitial when Booster.isBooster is true, before initializeAdTime has run, before
        // the first allowed time, or within the spacing after the last attempt.
        if (Booster.isBooster(this) || firstAdTime == 0 || now < firstAdTime
                || now - lastInterstitialTime < Ads.MSECONDS_BEFORE_USER_CAN_SEE_INTERSTITIAL_AGAIN) {
            return false;
        }
        // Recorded before loading, so a load that fails or brings no ad still counts toward the
        // spacing.
        lastInterstitialTime = now;

        // Loading is asynchronous: this method returns true at once, and the listener hears later.
        InterstitialAd.load(this, Ads.INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Both ends of a shown ad, a dismiss or a failure to show, call onAdDone.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onAdDone();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        listener.onAdDone();
                    }
                });
                // Shown over this activity as soon as it loads.
                interstitialAd.show(MainActivity.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // A failed or unfilled load also ends with onAdDone.
                listener.onAdDone();
            }
        });
        return true;
    }

    public boolean isBoosterPanelVisible() {
        return boosterPanel.getVisibility() == View.VISIBLE;
    }

    public void showBoosterSignup() {
        boosterError.setVisibility(View.GONE);
        boosterPanel.setVisibility(View.VISIBLE);
        // The action bar stays hidden until hideBoosterSignup shows it again.
        getSupportActionBar().hide();
    }

    public void hideBoosterSignup() {
        boosterPanel.setVisibility(View.GONE);
        getSupportActionBar().show();
    }

    public void showBoosterConnectionError() {
        // Posted to the UI thread so a background callback can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boosterError.setVisibility(View.VISIBLE);
            }
        });
    }

    public boolean showingInterestsPanel() {
        return interestsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Fills the interests panel from the server's interests and the user's own, and shows it.
     */
    public void showInterestsPanel() {
        // The panel shows before the data arrives; the adapter is filled when the response comes.
        interestsPanel.setVisibility(View.VISIBLE);
        getApp().getApi().addRequestWhenConnected("interests.search", new HashMap<String, Object>(), new apiCallback() {
            @Override
            public void apiCallback(SSMap map) {
                SSMap response = map.getMap("response");
                SSMap result = response == null ? null : response.getMap("result");
                // A response without a result leaves the panel showing whatever the adapter held.
                if (result == null) return;
                Object interests = result.getObject("list");
                Object visible = result.getObject("visibleInterestIds");
                Object current = result.getObject("userInterestIds");
                // All three values must be ArrayLists, or the adapter is left as it was.
                if (interests instanceof ArrayList && visible instanceof ArrayList && current instanceof ArrayList) {
                    interestsAdapter.setInterests((ArrayList) visible, (ArrayList) current, (ArrayList) interests, MainActivity.this);
                }
            }

            @Override
            public void methodCallback(SSMap map) {
            }

            @Override
            public void collectionCallback(String name, SSMap map) {
            }
        });
    }

    private void saveInterests() {
        interestsPanel.setVisibility(View.GONE);
        // A null selection list closes the panel without sending a request.
        if (interestsAdapter.getSelectedList() == null) return;
        Map<String, Object> params = new HashMap<>();
        // Both lists are copied into new ArrayLists for the request parameters.
        params.put("interestIds", new ArrayList<>(interestsAdapter.getSelectedList()));
        params.put("removeInterestIds", new ArrayList<>(interestsAdapter.getRemoveList()));
        getApp().getApi().addRequestWhenConnected("users.interests.update", params, null);
    }

    /**
     * The sign-up panel is the account creation screen, inside the sign-in's sub task: a finished
     * sign-up ends it as a finished sign-in does.
     */
    public void showSignUpPanel(boolean show) {
        if (show) {
            ScreenManager.activateScreen(this, AppScreen.CREATE_ACCOUNT);
        } else if (AppScreen.getAppScreenByClass(ScreenManager.getCurrentScreen(this).getClass()) == AppScreen.CREATE_ACCOUNT) {
            ScreenManager.popBackStack(this);
        }
    }

    public void setOnDrawerClosedListener(OnDrawerClosedListener listener) {
        onDrawerClosedListener = listener;
    }
}
