/*
 * Runs the screen for one game: a swipeable top section holding the scoreboard and a box score, a
 * chat/scores/fans tab pager, and a slide-up panel with a digit keypad, point-value buttons and a
 * period list for entering score and period changes. The game id comes from setArguments or saved
 * state, and setCurrentGameId then rebuilds the adapters, sport, score, cheers, share state and
 * period labels. onStart calls loadGameData, which subscribes to live score, box-score and cheer
 * events and requests the game; apiCallback and methodCallback then redraw on the UI thread.
 * Point-button taps build pending totals that a timer commits, while period picks may go through a
 * confirmation dialog whose buttons return to onClick by their string tags. Several refresh
 * methods return early until created is set at the end of onCreateView, so no view is written
 * before it is bound.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velnemex.velnemex.BoxScoreView;
import com.velnemex.velnemex.CustomTypefaceSpan;
import com.velnemex.velnemex.GameProgress;
import com.velnemex.velnemex.HorizontalGradient;
import com.velnemex.velnemex.HorizontalPager;
import com.velnemex.velnemex.PeriodAdapter;
import com.velnemex.velnemex.PeriodButtonView;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSColor;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.ScoreButtonView;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.TeamFinger;
import com.velnemex.velnemex.UIManager;
import com.velnemex.velnemex.chooserCallback;
import com.velnemex.velnemex.fragments.ChatListFragment;
import com.velnemex.velnemex.fragments.FansListFragment;
import com.velnemex.velnemex.fragments.ScoreListFragment;
import com.velnemex.velnemex.moreactions.MoreDialog;
import com.velnemex.velnemex.readyCallback;
import com.velnemex.velnemex.util.Analytics;
import com.velnemex.velnemex.util.Stoppage;
import com.velnemex.velnemex.util.StoppageManager;
import com.velnemex.velnemex.util.TimeUtil;
import com.velnemex.velnemex.util.Typefaces;
import com.velnemex.velnemex.widgets.QuickShareButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the listener for its own views: keypad, action and header buttons, the period list, the
 * keep-time switch and dialog cancellation. It also receives API results through the readyCallback
 * and chooserCallback contracts, so most behaviour is reached through onClick, onItemClick,
 * apiCallback and methodCallback rather than through direct calls.
 */
public class ScoreScreen extends SSFragment implements readyCallback, View.OnClickListener, chooserCallback,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener {
	/**
	 * updateGameGlobals maps the game's sportName string onto one of these values. When no case
	 * matches, sport keeps its previous value, which is UNKNOWN at first, and setBGImage then
	 * hides the background picture.
	 */
	public enum Sport {UNKNOWN, FOOTBALL, BASEBALL, SOFTBALL, BASKETBALL, SOCCER, LACROSSE, HOCKEY, RUGBY, VOLLEYBALL,
			WATER_POLO, FIELD_HOCKEY, ULTIMATE_FRISBEE, WRESTLING, NETBALL, HANDBALL, FLAG_FOOTBALL};
	/**
	 * Records which input the slide-up panel is serving. Only HOME_SCORE and AWAY_SCORE let keypad
	 * and point-button taps change a score, and PERIOD_CHANGE hides the score section.
	 */
	protected enum EntryScreen {NONE, AWAY_SCORE, HOME_SCORE, PERIOD_CHANGE, POST_TEXT, POST_PHOTO};
	/**
	 * Stays 0 until a positive id arrives. Most methods treat any value below 1 as "no game" and
	 * return early.
	 */
	private int currentGameId = 0;
	private Sport sport = Sport.UNKNOWN;
	/**
	 * A map holding only gameId, passed as the parameter map to collection lookups such as
	 * "game/sportName". It stays null until updateGameGlobals runs with a valid id.
	 */
	private Map game = null;
	private View rootView;
	private ViewGroup mBoxscoreLayout;
	private ListView timeListM, timeListS;
	private Button headerChangePeriod, headerHomeScore, headerAwayScore;
	private ImageButton headerExit;
	private Button key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyX;
	private Animation upAnimation = null, downAnimation = null;
	/**
	 * True while the input panel is slid up. activateScoreFrame and deactivateScoreFrame check it
	 * so each slide animation runs only once per open and once per close.
	 */
	private Boolean enteringScoreData = false;
	/**
	 * Set last in activateScoreFrame. activateScoreFrame sets it to null while opening, so the
	 * next comparison always differs and the section visibility is applied.
	 */
	private EntryScreen activeScoreEntryScreen = EntryScreen.NONE;
	private Button action1, action2, action3, action4, action5;
	/**
	 * Becomes true at the end of onCreateView. refreshScore, refreshCheers and refreshCheersText
	 * return before that point because their text views are not yet bound.
	 */
	private Boolean created = false;
	private Switch keepTime = null;
	/**
	 * Built lazily in refreshScore by tinting mask drawables. determineScorePanelDisplay swaps
	 * them on headerExit according to whether the game progress holds uncommitted edits.
	 */
	private Bitmap scoreIsChangedBitmap = null, scoreNotChangedBitmap = null;
	/**
	 * Set when a goToPost argument arrives before the view exists. onResume consumes it once and
	 * opens the compose screen.
	 */
	private Boolean showPostOnStart = false;
	private final String TAG = getClass().getSimpleName();
	/**
	 * When true, showPostScreen opens the compose screen without first starting a sub task.
	 */
	private boolean fromShare = false;
	private boolean showCameraOnStart = false;
	/**
	 * Holds the segment picked in the period list while its confirmation dialog is open. -1 means
	 * none, and any tagged dialog button resets it to -1 in onClick.
	 */
	private Integer pendingGameSegmentId = -1;

	// Fields to handle fast scoring.
	private int homeQuickScore = 0;
	/**
	 * The home fast-scoring path: homeQuickScore sums point-button taps, and refreshScore adds it
	 * to the displayed score. This handler runs homeQuickRunnable 5 seconds after the last tap to
	 * commit the sum. The handler and the runnable are each created once and then reused.
	 */
	private Handler homeQuickHandler = null;
	private Runnable homeQuickRunnable = null;

	/**
	 * The away counterpart of the home fast-scoring fields, with the same accumulate, display and
	 * 5-second commit cycle.
	 */
	private int awayQuickScore = 0;
	private Handler awayQuickHandler = null;
	private Runnable awayQuickRunnable = null;

	/**
	 * Reads the launch flags, switches to the game when the id is positive, and either opens the
	 * compose screen at once or defers it. Example: a bundle with gameId 42 and goToPost true, set
	 * before the view exists, leaves currentGameId at 42 and showPostOnStart true, so onResume
	 * later opens the post screen. A missing goToPost key reads as false.
	 */
	public void setArguments(Bundle bundle)
	{
		super.setArguments(bundle);

		if (bundle == null)
			return;

		Boolean goToPost = bundle.getBoolean("goToPost");
		int gameId = bundle.getInt("gameId");
		fromShare = bundle.getBoolean("from_share", false);
		showCameraOnStart = bundle.getBoolean("showCamera", false);
		scrollToBottom = bundle.getBoolean("scroll_to_bottom", false);
		if (gameId > 0)
			setCurrentGameId(gameId);

		// getView() is null before onCreateView, and opening a screen from here at that point
		// would be too early, so the request is stored for onResume.
		if (goToPost) {
			if (getView() != null)
				showPostScreen(false);
			else
				showPostOnStart = true;
		}
	}
	/**
	 * Returns at once for the id already shown, so repeated calls from setArguments and
	 * onCreateView do not re-run the refresh chain. updateGameGlobals rebuilds game before
	 * refreshQuickShareButton and refreshPeriodScreen, which look values up through that map.
	 */
	private void setCurrentGameId(Integer gameId) {
		if (currentGameId == gameId)
			return;

		currentGameId = gameId;

		setupListAdapters();
		updateGameGlobals();
		refreshScore();
		refreshCheers();
		refreshQuickShareButton();
		refreshPeriodScreen();
	}

	/**
	 * Passes the game id and the image-or-camera prompt flag to a new ComposeScreen. The sub task
	 * is skipped when the screen came from a share, so the compose screen is stacked directly.
	 */
	private void showPostScreen(Boolean promptForImageOrCamera) {
		Bundle args = new Bundle();
		args.putInt("gameId", currentGameId);
		args.putBoolean("promptForImageOrCamera", promptForImageOrCamera);
		SSActivity activity = getSSActivity();
		if (! fromShare)
			ScreenManager.startSubTask(activity);
		ScreenManager.activateScreen(activity, new ComposeScreen(), args);
	}

	/**
	 * Does nothing before onCreateView binds periodListView or while no game is set. Each call
	 * installs a fresh PeriodAdapter bound to the current game and then refreshes the period
	 * labels.
	 */
	private void setupListAdapters() {
		if (periodListView != null && currentGameId > 0) {
			PeriodAdapter periodAdapt = new PeriodAdapter();
			periodAdapt.setContext(getSSActivity());
			periodAdapt.setGameId(currentGameId);

			periodListView.setAdapter(periodAdapt);

			refreshPeriodScreen();
		}
	}
	/**
	 * Replaces game with a map keyed only by the current id, then turns the stored sport name into
	 * the Sport value. For example, "fieldhockey" gives FIELD_HOCKEY and "flagfootball" gives
	 * FLAG_FOOTBALL. Names with no case leave sport unchanged.
	 */
	private void updateGameGlobals() {
		if (currentGameId < 1)
			return;

		game = new HashMap();
		game.put("gameId", currentGameId);

		String sportName = mAPI.collectionMan.getValueAsString("game/sportName", game);
		switch (sportName) {
			case "football":
				sport = Sport.FOOTBALL;
				break;
			case "baseball":
				sport = Sport.BASEBALL;
				break;
			case "basketball":
				sport = Sport.BASKETBALL;
				break;
			case "hockey": 
				sport = Sport.HOCKEY;
				break;
			case "soccer":
				sport = Sport.SOCCER;
				break;
			case "lacrosse":
				sport = Sport.LACROSSE;
				break;
			case "rugby":
				sport = Sport.RUGBY;
				break;
			case "volleyball":
				sport = Sport.VOLLEYBALL;
				break;
			case "fieldhockey":
				sport = Sport.FIELD_HOCKEY;
				break;
			case "softball":
				sport = Sport.SOFTBALL;
				break;
			case "waterpolo":
				sport = Sport.WATER_POLO;
				break;
			case "ultimatefrisbee":
				sport = Sport.ULTIMATE_FRISBEE;
				break;
			case "wrestling":
				sport = Sport.WRESTLING;
				break;
			case "netball":
				sport = Sport.NETBALL;
				break;
			case "handball":
				sport = Sport.HANDBALL;
				break;
			case "flagfootball":
				sport = Sport.FLAG_FOOTBALL;
				break;
		}

	}
	private QuickShareButton quickShareButton;
	/**
	 * Turns each share channel on when its stored game value is non-empty. TextUtils.isEmpty
	 * treats null as empty, so a missing value disables that channel.
	 */
	private void refreshQuickShareButton() {
		if (quickShareButton != null) {
			quickShareButton.setTwitterEnabled(false == TextUtils.isEmpty(mAPI.collectionMan.getValueAsString("game/_shareOnTW", game)));
			quickShareButton.setSMSEnabled(false == TextUtils.isEmpty(mAPI.collectionMan.getValueAsString("game/_shareOnSMS", game)));
			quickShareButton.refresh();
		}
	}
	/**
	 * Reads team names, mascots, colours and the current scores, period and update time for the
	 * game, then writes them to the views on the UI thread. The tinted bitmaps are prepared even
	 * before created is set, because the header exit icon uses them later.
	 */
	private void refreshScore() {
		UIManager uiMan = mApp.getUIManager();

		if (uiMan != null) {
			if (scoreIsChangedBitmap == null)
				scoreIsChangedBitmap = uiMan.maskImageInColor(R.drawable.check_circle_mask, Color.argb(255, 53, 200, 130));
			
			if (scoreNotChangedBitmap == null)
				scoreNotChangedBitmap = uiMan.maskImageInColor(R.drawable.delete_xbox, Color.argb(255, 137, 137, 137));
		}
		
		if (currentGameId < 1 || (created == false))
			return;

        // An anonymous HashMap subclass used only as the lookup parameters for this game.
        Map params = new HashMap() {{ put("gameId", currentGameId); }};
        final GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
        final String hName = mAPI.collectionMan.getValueAsString("game/homeTeam/minTeamName", params);
		final String aName = mAPI.collectionMan.getValueAsString("game/awayTeam/minTeamName", params);
		final String hMascot = mAPI.collectionMan.getValueAsString("game/homeTeam/mascot1", params);
		final String aMascot = mAPI.collectionMan.getValueAsString("game/awayTeam/mascot1", params);
		final int hColor1 = mAPI.collectionMan.getValueAsColor("game/homeTeam/color1", params);
		final int aColor1 = mAPI.collectionMan.getValueAsColor("game/awayTeam/color1", params);
		final int hForeColor1 = mAPI.collectionMan.getValueAsColor("game/homeTeam/color1/foregroundColor", params);
		final int aForeColor1 = mAPI.collectionMan.getValueAsColor("game/awayTeam/color1/foregroundColor", params);
		// Pending quick-score taps are added to the committed display value. Example: a home
		// display of 14 with two +3 taps not yet committed shows 20. A display of -1 with nothing
		// pending is blanked below.
		final Integer hScore = gameProgress.homeScoreDisplay() + homeQuickScore;
		final Integer aScore = gameProgress.awayScoreDisplay() + awayQuickScore;
		final String	period = gameProgress.periodDisplay();

		if (homeFinger != null) {
			homeFinger.setColors(hForeColor1, hColor1);
			homeFinger.invalidate();
		}
		
		if (awayFinger != null) {
			awayFinger.setColors(aForeColor1, aColor1);
			awayFinger.invalidate();
		}

		// When no score has been recorded yet, the game's start time is used so a future game can
		// show when it begins.
		String updateTimestr = mAPI.collectionMan.getValueAsString("game/lastScore/updateDateTime", params);
		if ((updateTimestr == null) || (updateTimestr.length() == 0))
			updateTimestr = mAPI.collectionMan.getValueAsString("game/startDateTime", params);
		String timeStr = "";
		boolean futureGame = false;
		if (updateTimestr != null) {
			// Stored times are parsed as UTC. A parse failure falls into the empty catch, leaving
			// timeStr empty and futureGame false, so the period text is shown instead.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Calendar scoreDate = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			try {
				scoreDate.setTime(sdf.parse(updateTimestr));

				// Check to see if this is a future game. If so, show start time, else period.
				if (scoreDate.after(now) == true) {
					// The first line of the label depends on the day difference: 0 gives "Today",
					// 1 gives "Tomorrow", 2 to 5 give the US-English weekday abbreviation, and
					// larger values give the month abbreviation and day. The second line adds a
					// 12-hour time with AM or PM.
					long diffDays = TimeUtil.getDiffInDays(now.getTime(), scoreDate.getTime());
					if (diffDays == 0)
						timeStr = "Today";
					else if (diffDays == 1)
						timeStr = "Tomorrow";
					else if (diffDays < 6)
						timeStr = new SimpleDateFormat("E", Locale.US).format(scoreDate.getTime());
					else
						timeStr = new SimpleDateFormat("MMM d").format(scoreDate.getTime());

					timeStr += "\n" + new SimpleDateFormat("h:mma", Locale.US).format(scoreDate.getTime());
					futureGame = true;
				}
			} catch (Exception ignored) {}
		}
		// Final copies are needed because the anonymous Runnable below can only capture
		// effectively final locals.
		final boolean futureGame1 = futureGame;
		final String timeStr1 = timeStr;

		// getActivity() returns null once the fragment is detached, so the catch keeps a late
		// refresh from throwing.
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					homeName.setText(hName);
					homeMascot.setText(hMascot);
					awayName.setText(aName);
					awayMascot.setText(aMascot);
					String hScoreStr = hScore.toString();
					String aScoreStr = aScore.toString();
					// A score string of "-1" leaves the score button blank.
					if (hScoreStr.compareTo("-1") == 0)
						homeScoreB.setText("");
					else
						homeScoreB.setText(hScoreStr);
					if (aScoreStr.compareTo("-1") == 0)
						awayScoreB.setText("");
					else
						awayScoreB.setText(aScoreStr);

					if (futureGame1 == true) {
						periodB.setText(timeStr1);
					} else {
						periodB.setText(period);
					}

					// The gradient runs from the away colour to the home colour, matching the
					// away-then-home argument order.
					gradient.setColors(aColor1, hColor1);
					gradient.invalidate();
				}
			});
		} catch (Exception ignored) {
			// can get exceptions getActivity() || runOnUiThread is off or leaked
		}
	}

	/**
	 * Returns whatever home name refreshScore last wrote, or an empty string before the view is
	 * bound.
	 */
	public String getHomeName() {
		String homeName = "";
		if (this.homeName != null)
			homeName = this.homeName.getText().toString();
		return homeName;
	}
	public String getAwayName() {
		String awayName = "";
		if (this.awayName != null)
			awayName = this.awayName.getText().toString();
		return awayName;
	}

	/**
	 * Sets both cheer counts with plural-aware strings without animating and without touching the
	 * last-seen counts. onResume uses it to restore the labels.
	 */
	private void refreshCheersText() {
		if (currentGameId < 1 || (created == false))
			return;

		GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
		Integer homeCheersDisplay = gameProgress.homeCheersDisplay();
		homeCheer.setText(getActivity().getResources().getQuantityString(R.plurals.cheer_count, homeCheersDisplay, homeCheersDisplay));
		Integer awayCheersDisplay = gameProgress.awayCheersDisplay();
		awayCheer.setText(getActivity().getResources().getQuantityString(R.plurals.cheer_count, awayCheersDisplay, awayCheersDisplay));
	}
	/**
	 * The highest cheer counts already animated. refreshCheers animates only when a new count
	 * exceeds them. Example: with lastHomeCheer at 5, a display of 7 animates once and stores 7,
	 * and a second refresh at 7 does nothing.
	 */
	private Integer lastHomeCheer = 0, lastAwayCheer = 0;
	/**
	 * Animates a team's finger and updates its label only when that team's count has grown. It
	 * returns early when the activity or its resources are gone.
	 */
	private void refreshCheers() {
		if (currentGameId < 1 || (created == false))
			return;

		GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
		Integer homeCheersDisplay = gameProgress.homeCheersDisplay();
		Integer awayCheersDisplay = gameProgress.awayCheersDisplay();

		Activity activity = getActivity();
		if (activity == null)
			return;
		
		Resources resources = activity.getResources();
		if (resources == null)
			return;

		if (homeCheersDisplay > lastHomeCheer) {
			lastHomeCheer = homeCheersDisplay;

			homeFinger.cheerAnimation();
			homeCheer.setText(resources.getQuantityString(R.plurals.cheer_count, homeCheersDisplay, homeCheersDisplay));
		}
		if (awayCheersDisplay > lastAwayCheer) {
			lastAwayCheer = awayCheersDisplay;

			awayFinger.cheerAnimation();
			awayCheer.setText(resources.getQuantityString(R.plurals.cheer_count, awayCheersDisplay, awayCheersDisplay));
		}
	}
	/**
	 * Capitalizes the sport's segment display name and writes it to the header and to the panel
	 * title. Example: a name "quarter" becomes "Quarter", and the header reads "Change" above
	 * "Quarter". A null or empty name leaves both labels as they were. The period list adapter
	 * reloads either way.
	 */
	private void refreshPeriodScreen() {
		String segType = mAPI.collectionMan.getValueAsString("game/gameSegmentType", game);
		String periodName = mAPI.getSportAPI().getGameSegmentDisplayName(segType);
		if (periodName != null && periodName.length() > 0) {
			String capPeriodName = periodName.substring(0, 1).toUpperCase() + periodName.substring(1);

			if (headerChangePeriod != null)
				headerChangePeriod.setText("Change\n" + capPeriodName);

			if (scorePeriodInputFrame != null) {
				TextView periodNameText = scorePeriodInputFrame.findViewById(R.id.SCI_periodName);

				if (periodNameText != null)
					periodNameText.setText(capPeriodName);
			}
		}

		if (periodListView != null) {
			PeriodAdapter adapter = (PeriodAdapter)periodListView.getAdapter();
			if (adapter != null)
				adapter.refreshList();
		}
	}

	/**
	 * Registered for "READY_EVENT" in onResume and unregistered in onPause. It reloads game data
	 * only once the period list exists, because the results refresh that list.
	 */
	private BroadcastReceiver readyReceiver;
	private Typeface robotoBold;
	private ViewGroup cameraButton, postButton, moreButton;
	private TextView homeName, awayName, homeMascot, awayMascot, homeCheer, awayCheer, stoppageMessage, stoppagePeriodMessage;
	private TeamFinger homeFinger, awayFinger;
	private PeriodButtonView periodB;
	private ScoreButtonView homeScoreB, awayScoreB;
	private TabLayout tabs;
	private TabsPagerAdapter tabsPagerAdapter;
	private ViewPager tabsPager;
	private ListView periodListView;
	/**
	 * scorePeriodInputFrame is the panel that slides. scoreInputFrame and periodInputFrame are
	 * toggled in activateScoreFrame, and actionLayout and keypadLayout are recoloured by
	 * determineScorePanelDisplay.
	 */
	private ViewGroup scoreInputFrame, periodInputFrame, actionLayout, keypadLayout, scorePeriodInputFrame, stoppageMessageLayout, stoppagePeriodLayout;
	/**
	 * Set by onBackPressed so onPause skips saving the chat scroll position. onCreateView clears
	 * it each time.
	 */
	private boolean backPressed;
	private ScoreListFragment scoreListFragment;
	private FansListFragment fansListFragment;
	private ChatListFragment chatListFragment;
	private HorizontalGradient gradient;
	private View mScoreboardView;
	private ImageView pagerBG;
	private HorizontalPager pager;
	private BoxScoreView boxScoreView;
	/**
	 * Builds the view tree in a required order: saved state, then view binding, then tabs, keys,
	 * listeners, pager pages and box score. Only after that does it set created and run the first
	 * refresh. Nothing the refreshes write is touched before it is bound.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		backPressed = false;

		int gameId = -1;
		// savedInstanceState is null on first creation. The resulting exception is caught before
		// any field is assigned, so gameId stays -1 and the values from setArguments are kept.
		try {
			gameId = savedInstanceState.getInt("gameId", -1);
			showPostOnStart = savedInstanceState.getBoolean("goToPost", false);
			fromShare = savedInstanceState.getBoolean("from_share", false);
			showCameraOnStart = savedInstanceState.getBoolean("showCamera", false);
		} catch (Exception ignored) {}

		// Called this early, periodListView is still null, so setCurrentGameId skips the adapter
		// set-up. That is redone below once the list is bound.
		if (gameId > 0)
			setCurrentGameId(gameId);

		readyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (periodListView != null)
					loadGameData();
			}
		};

		robotoBold = Typefaces.get(getActivity(), "fonts/Roboto-Bold.ttf");

		// These two inflated layouts become the two pages of the horizontal pager: the scoreboard
		// first and the box score second.
		mScoreboardView = inflater.inflate(R.layout.scorescroll_normal, container, false);
		mBoxscoreLayout = (ViewGroup)inflater.inflate(R.layout.scorescroll_boxscore, container, false);

		rootView = inflater.inflate(R.layout.score_parent, container, false);
		ViewGroup topSectionContainer = (ViewGroup)rootView.findViewById(R.id.topsection);
		View vTopSection = inflater.inflate(R.layout.scoretop_fragment, container, false);
		topSectionContainer.addView(vTopSection);

		stoppageMessageLayout = (ViewGroup)mScoreboardView.findViewById(R.id.stoppage_message_layout);
		stoppageMessage = (TextView)mScoreboardView.findViewById(R.id.stoppage_message);
		stoppagePeriodLayout = (ViewGroup)mScoreboardView.findViewById(R.id.stoppage_period_layout);
		stoppagePeriodMessage = (TextView)mScoreboardView.findViewById(R.id.stoppage_period_message);

		homeName = (TextView)mScoreboardView.findViewById(R.id.homeScoreTeam);
		awayName = (TextView)mScoreboardView.findViewById(R.id.awayScoreTeam);
		homeMascot = (TextView)mScoreboardView.findViewById(R.id.homeScoreMascot);
		awayMascot = (TextView)mScoreboardView.findViewById(R.id.awayScoreMascot);
		homeScoreB = (ScoreButtonView)mScoreboardView.findViewById(R.id.homeScoreButton);
		awayScoreB = (ScoreButtonView)mScoreboardView.findViewById(R.id.awayScoreButton);
		homeCheer = (TextView)rootView.findViewById(R.id.homeCheer);
		awayCheer = (TextView)rootView.findViewById(R.id.awayCheer);
		periodB = (PeriodButtonView)mScoreboardView.findViewById(R.id.periodButton);
		gradient = (HorizontalGradient)rootView.findViewById(R.id.topGradient);
		homeFinger = (TeamFinger)rootView.findViewById(R.id.homeFinger);
		awayFinger = (TeamFinger)rootView.findViewById(R.id.awayFinger);
		keepTime = (Switch)rootView.findViewById(R.id.SCI_keepTime);
		keepTime.setOnCheckedChangeListener(this);
		// Both time-list fields point at one ListView, so onCheckedChanged toggles the same view
		// twice.
		timeListS = timeListM = (ListView)rootView.findViewById(R.id.SCI_minuteListView);
		cameraButton = (ViewGroup)rootView.findViewById(R.id.cameraButton);
		postButton = (ViewGroup)rootView.findViewById(R.id.postButton);
		quickShareButton = (QuickShareButton)rootView.findViewById(R.id.quickShareButton);
		moreButton = (ViewGroup)rootView.findViewById(R.id.moreButton);
		periodListView = (ListView)rootView.findViewById(R.id.SCI_periodListView);
		periodListView.setOnItemClickListener(this);

		tabs = (TabLayout)rootView.findViewById(R.id.tabs);
		tabsPager = (ViewPager)rootView.findViewById(R.id.tabs_pager);

		// Without the hosting activity the method returns a half-wired view: keys have no
		// listeners and created stays false, so later refreshes skip writing.
		SSActivity activity = getSSActivity();
		if (activity == null)
			return rootView;

		tabsPagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), activity);
		tabsPager.setAdapter(tabsPagerAdapter);
		tabs.setupWithViewPager(tabsPager);

		// periodListView is bound now, so the adapter that the earlier setCurrentGameId skipped
		// can be attached.
		if (currentGameId > 0)
			setupListAdapters();

		// Each digit key carries its digit as the tag, and keyX carries -1. onClick passes the tag
		// straight to userChangedHomeScore or userChangedAwayScore.
		key0 = (Button)rootView.findViewById(R.id.SCR_key0);
		key0.setTag(0);
		key0.setOnClickListener(this);
		key1 = (Button)rootView.findViewById(R.id.SCR_key1);
		key1.setTag(1);
		key1.setOnClickListener(this);
		key2 = (Button)rootView.findViewById(R.id.SCR_key2);
		key2.setTag(2);
		key2.setOnClickListener(this);
		key3 = (Button)rootView.findViewById(R.id.SCR_key3);
		key3.setTag(3);
		key3.setOnClickListener(this);
		key4 = (Button)rootView.findViewById(R.id.SCR_key4);
		key4.setTag(4);
		key4.setOnClickListener(this);
		key5 = (Button)rootView.findViewById(R.id.SCR_key5);
		key5.setTag(5);
		key5.setOnClickListener(this);
		key6 = (Button)rootView.findViewById(R.id.SCR_key6);
		key6.setTag(6);
		key6.setOnClickListener(this);
		key7 = (Button)rootView.findViewById(R.id.SCR_key7);
		key7.setTag(7);
		key7.setOnClickListener(this);
		key8 = (Button)rootView.findViewById(R.id.SCR_key8);
		key8.setTag(8);
		key8.setOnClickListener(this);
		key9 = (Button)rootView.findViewById(R.id.SCR_key9);
		key9.setTag(9);
		key9.setOnClickListener(this);
		keyX = (Button)rootView.findViewById(R.id.SCR_keyX);
		keyX.setTag(-1);
		keyX.setOnClickListener(this);
		// The action buttons get their tags and labels later in determineScorePanelDisplay, one
		// point value per scoring type.
		action1 = (Button)rootView.findViewById(R.id.SCR_action1);
		action1.setOnClickListener(this);
		action2 = (Button)rootView.findViewById(R.id.SCR_action2);
		action2.setOnClickListener(this);
		action3 = (Button)rootView.findViewById(R.id.SCR_action3);
		action3.setOnClickListener(this);
		action4 = (Button)rootView.findViewById(R.id.SCR_action4);
		action4.setOnClickListener(this);
		action5 = (Button)rootView.findViewById(R.id.SCR_action5);
		action5.setOnClickListener(this);

		scorePeriodInputFrame = (ViewGroup)rootView.findViewById(R.id.SC_inputFrame);
		periodInputFrame = (ViewGroup)rootView.findViewById(R.id.SCI_periodInput);
		scoreInputFrame = (ViewGroup)rootView.findViewById(R.id.SCI_scoreInput);
		actionLayout = (ViewGroup)rootView.findViewById(R.id.SCR_actionKeysLayout);
		keypadLayout = (ViewGroup)rootView.findViewById(R.id.SCR_keypadLayout);

		headerAwayScore = (Button)rootView.findViewById(R.id.SCH_awayScore);
		headerHomeScore = (Button)rootView.findViewById(R.id.SCH_homeScore);
		headerChangePeriod = (Button)rootView.findViewById(R.id.SCH_changePeriod);
		headerExit = (ImageButton)rootView.findViewById(R.id.SCH_exit);
		headerExit.setScaleType(ImageView.ScaleType.FIT_CENTER);
		headerExit.setImageBitmap(scoreNotChangedBitmap);
		headerAwayScore.setOnClickListener(this);
		headerHomeScore.setOnClickListener(this);
		headerChangePeriod.setOnClickListener(this);
		headerExit.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		postButton.setOnClickListener(this);
		quickShareButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		homeFinger.setOnClickListener(this);
		awayFinger.setOnClickListener(this);
		homeCheer.setOnClickListener(this);
		awayCheer.setOnClickListener(this);
		homeScoreB.setOnClickListener(this);
		awayScoreB.setOnClickListener(this);
		periodB.setOnClickListener(this);

		pagerBG = (ImageView) vTopSection.findViewById(R.id.score_pagerBG);
		pagerBG.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pager = (HorizontalPager) vTopSection.findViewById(R.id.score_pager);
		// The page order here decides what the pager shows first: the scoreboard, then the box
		// score.
		pager.addView(mScoreboardView);
		pager.addView(mBoxscoreLayout);

		// The box score view is tied to whatever game id is current at this moment.
		boxScoreView = new BoxScoreView(getSSActivity());
		boxScoreView.setApp(mApp);
		boxScoreView.setGameId(currentGameId);
		mBoxscoreLayout.addView(boxScoreView);

		// This repeat call is a no-op when the id was already applied above, because
		// setCurrentGameId ignores an unchanged id.
		if (gameId > 0)
			setCurrentGameId(gameId);

		setBGImage();

		// refreshScore writes to the views only after this flag is set, so it must come after all
		// binding.
		created = true;
		refreshScore();
		refreshQuickShareButton();

		// Logs a "Viewed Game" analytics event with the game id each time the view is created.
		Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
			put("name", "Viewed Game");
			put("gameId", currentGameId);
			put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
		}});

		return rootView;
	}

	/**
	 * Reloads game data whenever the fragment becomes visible, then makes sure the entry panel is
	 * closed. deactivateScoreFrame always re-enables the middle buttons, and it animates only if
	 * the panel was open.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (currentGameId > 0) {
			loadGameData();
		}

		deactivateScoreFrame();
	}

	/**
	 * Shows the loading screen and subscribes this fragment to score, box-score and cheer events
	 * and to the game's composite collection. It then queues a games.get request for the current
	 * id, and apiCallback hides the loading screen when that answer arrives.
	 */
	private void loadGameData() {
		SSActivity activity = getSSActivity();

		if (activity == null) {
			// May have already been destroyed.
			return;
		}

		activity.showLoadingScreen(true);

		// A final copy so the double-brace initializer below can capture the id.
		final Integer gid = currentGameId;

		mAPI.notifyMeOfMethodResult(this, "events.gameScoreAdd", new HashMap());
		mAPI.notifyMeOfMethodResult(this, "events.gameBoxScoreUpdate", new HashMap());
		mAPI.notifyMeOfMethodResult(this, "events.updateGameCheers", new HashMap());
		mAPI.collectionMan.notifyMeOfCollectionObject(this, "compositeCollection", new HashMap() {{
			put("gameId", currentGameId);
		}});
		mAPI.addRequestWhenConnected("games.get", new HashMap() {{
			put("gameIds", new ArrayList(){{ add(gid); }});
		}}, this);
	}
	/**
	 * Slides the panel back down and hides it. Positions are in dp. Example: a 1280 px root at
	 * density 2 is 640 dp, and a 600 px panel is 300 dp, so toY is 340. The animation then runs
	 * from 340 down to 639, a 598 px shift, and leaves the panel invisible.
	 */
	private void deactivateScoreFrame() {
		disableMiddleButtons(false);

		if (enteringScoreData == false)		// Only do this once...
			return;

		UIManager uiMan = mApp.getUIManager();
		float density = uiMan.getDensity();
		float fromY = (rootView.getHeight() / density);
		float toY = fromY - (scorePeriodInputFrame.getHeight() / density);

		downAnimation = makeAnimation(scorePeriodInputFrame, (int)toY, (int)fromY - 1, true);
		enteringScoreData = false;
		scorePeriodInputFrame.startAnimation(downAnimation);
	}
	/**
	 * Toggles whether the post, camera and quick-share views are clickable. Only instances of
	 * Button or LinearLayout are changed, and views of any other type keep their clickable state.
	 */
	private void disableMiddleButtons(Boolean disabled) {
		List<View> divs = new ArrayList<>();

		if (postButton != null)
			divs.add(postButton);
		if (cameraButton != null)
			divs.add(cameraButton);
		if (quickShareButton != null)
			divs.add(quickShareButton);

		Iterator it = divs.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof Button) {
				Button btn = (Button)obj;
				if (disabled == true)
					btn.setClickable(false);
				else
					btn.setClickable(true);
			} else if (obj instanceof LinearLayout) {
				LinearLayout btn = (LinearLayout)obj;
				if (disabled == true)
					btn.setClickable(false);
				else
					btn.setClickable(true);
			}
		}
	}
	/**
	 * The translation is relative, by (toY - fromY) dp turned into pixels. A TranslateAnimation
	 * moves only the drawing, so on end the animation is cleared and the top margin is set to toY
	 * to keep the frame where it landed. Frames are made visible at start and hidden at end only
	 * when hide is true.
	 */
	private TranslateAnimation makeAnimation(final ViewGroup inputFrame, final int fromY, final int toY, final Boolean hide) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dipsToPixels(toY - fromY));
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				inputFrame.clearAnimation();
				setTopMargin(inputFrame, toY);
				if (hide == true)
					inputFrame.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation anim) {}
			@Override
			public void onAnimationStart(Animation anim) {
				inputFrame.setVisibility(View.VISIBLE);
			}
		});

		return anim;
	}
	/**
	 * Rounds to the nearest pixel. Example: 299 dp at density 1.5 is 448.5, plus 0.5 gives 449.
	 * When the fragment is detached it returns the dp value unchanged, since there are no
	 * resources to read the density from.
	 */
	private int dipsToPixels(int dips) {
		FragmentActivity activity = getActivity();

		if (isAdded() == false || activity == null)
			return dips;

		Resources resources = getResources();
		float density = resources.getDisplayMetrics().density;
		int pixels = (int)(dips * density + 0.5f);

		return pixels;
	}
	/**
	 * Expects the view's layout params to be MarginLayoutParams. The dp margin is converted to
	 * pixels before a new layout pass is requested.
	 */
	private void setTopMargin(View v, int topMargin) {
		int pixels = dipsToPixels(topMargin);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		params.topMargin = pixels;
		v.requestLayout();
	}

	/**
	 * Saves the chat scroll position unless the user is leaving with back, stops listening for
	 * ready broadcasts while paused, and hides any coach overlay.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (chatListFragment != null && backPressed == false)
			chatListFragment.saveScrollPosition();

		FragmentActivity activity = getActivity();

		if (activity != null)
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(readyReceiver);

		SSActivity a = getSSActivity();
		a.showOverlayScreen(false, 0);
	}

	/**
	 * Hides the background for an unknown sport and otherwise shows the UI manager's bitmap for
	 * the sport. The current image is kept when no bitmap is returned.
	 */
	private void setBGImage() {
		if (pagerBG == null)
			return;

		if (sport == Sport.UNKNOWN)
			pagerBG.setVisibility(View.INVISIBLE);
		else
			pagerBG.setVisibility(View.VISIBLE);

		Bitmap bmp = null;
		if (mApp != null) {
			UIManager uiMan = mApp.getUIManager();
			if (uiMan != null) {
				bmp = uiMan.getSportScoreBG(sport);
			}
		}
		if (bmp != null)
			pagerBG.setImageBitmap(bmp);
	}

	/**
	 * Stores only the game id. The goToPost, from_share and showCamera keys that onCreateView
	 * reads are not written here, so on restore they fall back to their false defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		instanceState.putInt("gameId", currentGameId);
	}

	/**
	 * Registers for ready broadcasts while resumed and then handles one pending launch action. A
	 * pending post takes precedence over a pending camera request, and each flag is cleared before
	 * the compose screen opens so it fires only once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Register to receive messages.
		FragmentActivity activity = getActivity();

		if (activity != null) {
			IntentFilter filter = new IntentFilter("READY_EVENT");
			LocalBroadcastManager.getInstance(activity).registerReceiver(readyReceiver, filter);
		}

		if (showPostOnStart == true) {
			showPostOnStart = false;
			showPostScreen(false);
		} else if (showCameraOnStart == true) {
			showCameraOnStart = false;
			showPostScreen(true);
		}

		if (scoreListFragment != null) {
			scoreListFragment.update();
		}

		refreshCheersText();
	}

	/**
	 * Closing the open entry panel consumes the back press and discards uncommitted score and
	 * period edits. Returning false lets the host handle back normally. Chat scroll positions are
	 * reset in both cases.
	 */
	@Override
	public boolean onBackPressed() {
		backPressed = true;

		if (chatListFragment != null)
			ChatListFragment.resetScrollPositions();

		if (enteringScoreData == true) {
			deactivateScoreFrame();
			GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
			if (gameProgress != null) {
				gameProgress.clearScoreChanges();
				refreshScore();
			}
			return true;
		}
		return false;
	}
	/**
	 * Locks the screen to portrait and resets the options menu and title each time this screen
	 * sets up the action bar.
	 */
	@Override
	public void setupActionBar() {
		SSActivity activity = getSSActivity();
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity.resetOptionsMenu();
			activity.setActionBarTitle("VelneMex");
			activity.invalidateOptionsMenu();
		}
	}
	/**
	 * Taken from the arguments and passed to the chat tab when the pager creates it.
	 */
	private boolean scrollToBottom;

	/**
	 * Shows the stoppage message when one is stored. When a stoppage status id exists, it also
	 * replaces the period button with an HTML block: the status name in bold, then the segment or
	 * period, then a smaller line with the time the stoppage lasts until. Without a status id, the
	 * period button returns.
	 */
	private void refreshStoppage() {
		Map params = new HashMap();
		params.put("gameId", currentGameId);

		String stoppageMessageStr = mAPI.collectionMan.getValueAsString("game/lastScore/stoppageMessage", params);
		if (TextUtils.isEmpty(stoppageMessageStr) == false) {
			stoppageMessageLayout.setVisibility(View.VISIBLE);
			stoppageMessage.setText(stoppageMessageStr);
		} else {
			stoppageMessageLayout.setVisibility(View.GONE);
		}

		Integer stoppageStatusId = (Integer)mAPI.collectionMan.getValue("game/lastScore/stoppageStatusId", params);
		FragmentActivity activity = getActivity();
		if (stoppageStatusId != null && activity != null) {
			Stoppage stoppage = StoppageManager.getInstance(activity).getStoppageForId(stoppageStatusId);

			if (stoppage != null) {
				String stoppageDisplayString = "<b>" + stoppage.longDisplay + "</b>";

				GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
				if (gameProgress != null) {
					String periodDisplay = gameProgress.periodDisplay();
					// A stored stoppage segment takes priority over the general period display for
					// the second line.
					Integer gameSegmentId = (Integer)mAPI.collectionMan.getValue("game/lastScore/stoppageGameSegmentId", game);
					if (gameSegmentId != null) {
						Map params1 = new HashMap();
						params1.put("gameSegmentId", gameSegmentId);
						String gameSegmentShortDisplay = mAPI.collectionMan.getValueAsString("gameSegment/shortDisplay", params1);
						stoppageDisplayString += "<br>" + gameSegmentShortDisplay;
					} else if (periodDisplay != null) {
						stoppageDisplayString += "<br>" + periodDisplay;
					}
				}

				String stoppageUntilStr = mAPI.collectionMan.getValueAsString("game/lastScore/stoppageUntilDateTime", params);
				if (stoppageUntilStr != null) {
					// The until-time is parsed as UTC. A parse failure leaves stopDate null, and
					// the time line is skipped.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					Date stopDate = null;
					try {
						stopDate = sdf.parse(stoppageUntilStr);
					} catch (ParseException ignored) {}

					if (stopDate != null) {
						CharSequence sequence = DateUtils.formatDateTime(activity, stopDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

						String dateStr1 = "";
						if (sequence != null)
							dateStr1 = sequence.toString();

						// Replace the date part with "Yesterday", "Today" or "Tomorrow" where it applies.
						Calendar stop = Calendar.getInstance();
						stop.setTimeInMillis(stopDate.getTime());
						Calendar today = Calendar.getInstance();

						Calendar yesterday = Calendar.getInstance();
						yesterday.add(Calendar.DATE, -1);

						Calendar tomorrow = Calendar.getInstance();
						tomorrow.add(Calendar.DATE, 1);

						// The date is matched by day of month, month and year against yesterday,
						// today and tomorrow on the local calendar. On a match, the text before
						// the first comma of the formatted string is swapped for the relative
						// word. If there is no comma, or it is the first character, the string is
						// left as formatted.
						int todayIndex = dateStr1.indexOf(",");
						if ((stop.get(stop.DATE) == yesterday.get(yesterday.DATE)) &&
							(stop.get(stop.MONTH) == yesterday.get(yesterday.MONTH)) &&
							(stop.get(stop.YEAR) == yesterday.get(yesterday.YEAR)) ) {
							if (todayIndex > 0)
								dateStr1 = "Yesterday, " + dateStr1.substring(todayIndex + 1);
						} else if ((stop.get(stop.DATE) == today.get(today.DATE)) &&
							(stop.get(stop.MONTH) == today.get(today.MONTH)) &&
							(stop.get(stop.YEAR) == today.get(today.YEAR)) ) {
							if (todayIndex > 0)
								dateStr1 = "Today, " + dateStr1.substring(todayIndex + 1);
						} else if ((stop.get(stop.DATE) == tomorrow.get(tomorrow.DATE)) &&
							(stop.get(stop.MONTH) == tomorrow.get(tomorrow.MONTH)) &&
							(stop.get(stop.YEAR) == tomorrow.get(tomorrow.YEAR)) ) {
							if (todayIndex > 0)
								dateStr1 = "Tomorrow, " + dateStr1.substring(todayIndex + 1);
						}

						// The time line is appended only when the system formatter produced text.
						if (TextUtils.isEmpty(sequence) == false)
							stoppageDisplayString += "<br><small>" + dateStr1 + "</small>";
					}
				}

				// Html.fromHtml renders the bold, line-break and small tags built above.
				stoppagePeriodMessage.setText(Html.fromHtml(stoppageDisplayString));
			} else {
				stoppagePeriodMessage.setText("Unknown Stoppage");
			}

			// Need to show the stoppagePeriodLayout.
			stoppagePeriodLayout.setVisibility(View.VISIBLE);
			// Make sure the periodB is hidden and will stay out of the way.
			periodB.setVisibility(View.GONE);
		} else {
			// Need to hide the stoppagePeriodLayout.
			stoppagePeriodLayout.setVisibility(View.GONE);
			// Make sure the periodB is back.
			periodB.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Handles two responses. games.get queues share settings, composites and up to 1000 non-hidden
	 * posts, marks the game as being viewed and hides the loading screen. If the result lists the
	 * current id, it also refreshes the screen and may show the coach overlay. getShareSettings
	 * refreshes the score and share buttons.
	 */
	public void apiCallback(SSMap data)
	{
		String method = data.getString("method");
		SSMap params = data.getMap("params");

		final SSActivity activity = getSSActivity();
		if (activity == null)
			return;

		if (method.compareTo("games.get") == 0) {
			ArrayList ids = (ArrayList)params.getObject("gameIds");
			if (ids != null) {
				// Only the first requested id drives the follow-up requests.
				final Integer gameId = (Integer)ids.get(0);
				if (gameId != null) {
					mAPI.addRequestWhenConnected("users.games.getShareSettings", new HashMap() {{
						put("gameId", gameId);
					}}, this);
					mAPI.addRequestWhenConnected("composites.search", new HashMap() {{
						put("gameId", gameId);
					}}, this);
					mAPI.addRequestWhenConnected("games.posts.search", new HashMap() {{
						put("skipHidden", true);
						put("gameId", gameId);
						put("count", 1000);
					}}, this);
					mAPI.setViewingGame(gameId);
				}
			}
			// The loading screen is hidden whether or not the result includes this game.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showLoadingScreen(false);
				}
			});
			try {
				// A missing response map or an unexpected type ends up in the catch, which skips
				// the refresh entirely.
				ArrayList receivedIds = (ArrayList)data.getMap("response").getMap("result").getObject("gameIds");
				if (receivedIds.indexOf(currentGameId) != -1) {

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshStoppage();
							refreshScore();
							refreshCheers();
							refreshCheers();
							refreshQuickShareButton();
							updateGameGlobals();
							setBGImage();

							refreshPeriodScreen();

							PeriodAdapter periodAdapt = (PeriodAdapter)periodListView.getAdapter();
							if (periodAdapt != null) {
								periodAdapt.setGameId(currentGameId);
								periodAdapt.notifyDataSetChanged();
							}

							// The _coachShown flag is read before "1" is written into the game
							// collection. The first load therefore shows the coach, and later
							// loads see "1" and skip it.
							if (mAPI.getShouldShowScoreCoach() == true && currentGameId > 0 && game != null) {
								try {
									final Map gameObj = new HashMap();
									gameObj.put("gameId", currentGameId);
									String alreadyShown = mAPI.collectionMan.getValueAsString("game/_coachShown", gameObj);
									gameObj.put("_coachShown", "1");

									SSMap data = new SSMap();
									data.map = new HashMap(){{
										put("gameCollection", new HashMap(){{
											put("list", new ArrayList(){{
												add(gameObj);
											}});
										}});
									}};

									getSSActivity().getApp().getApi().collectionMan.importCollectionData(data);
									getSSActivity().getApp().getApi().collectionMan.notifyCollectionListeners(data);

									if ("1".equals(alreadyShown) == false) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showCoachScreen();
											}
										});
									}
								} catch (Exception ignored) {}
							}
						}
					});

				}
			} catch (Exception ignored) {}

		} else if (method.compareTo("users.games.getShareSettings") == 0) {
			// Share settings change which quick-share channels are enabled, so the button and the
			// score are redrawn.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshScore();
					refreshQuickShareButton();

		}
			});
		}

	}

	/**
	 * Builds one bitmap that fades the screen except for rounded holes over the home score, away
	 * score and period buttons, adds two arrows and three lines of hint text, and shows it after
	 * 500 ms. Tapping the image hides the overlay. The cancel button also turns the coach off
	 * through the API.
	 */
	private void showCoachScreen() {
		SSActivity activity = getSSActivity();
		if (activity.getOverlayScreen() == null)
			return;

		View phoneScoreButton = (View) activity.getOverlayScreen().findViewById(R.id.homeScoreButton);
		ImageView overlayImg = (ImageView) activity.getOverlayScreen().findViewById(R.id.overlayImg);

		int overlayHeight = overlayImg.getHeight();
		int overlayWidth = overlayImg.getWidth();

		overlayImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SSActivity activity = getSSActivity();
				activity.showOverlayScreen(false, 0);
			}
		});

		ArrayList<Path> overlayDiscPaths = new ArrayList();		// Draw circles or rectangles to expose the img. The covering is faded.
		ArrayList<Path> overlayTakePaths = new ArrayList();		// These are paths to be cut out to have the img shine through.
		ArrayList<Map> overlayArrowsMaps = new ArrayList();		// Information to draw arrows on the screen. A map contains the bitmap and its rect.
		ArrayList<Map> overlayTextMaps = new ArrayList();		// Information to draw text. A map contains the text, its size and position.

		Rect overlayViewRect = new Rect();
		overlayImg.getGlobalVisibleRect(overlayViewRect);

		UIManager uiMan = mApp.getUIManager();
		float density = uiMan.getDensity();
		// Text is 20 dp. At density 2 that is 40 px per line.
		int textSize = (int)((float)density * 20);

		// Get rectangles for the buttons with no offset.
		int rectOffset = overlayViewRect.top;

		// Button rectangles are shifted by the overlay's top so they are relative to the overlay
		// image. Example: an overlay top of 80 and a button top of 300 gives 220.
		Rect hScoreRect = new Rect();
		homeScoreB.getGlobalVisibleRect(hScoreRect);
		hScoreRect.top -= rectOffset;
		hScoreRect.bottom -= rectOffset;

		Rect aScoreRect = new Rect();
		awayScoreB.getGlobalVisibleRect(aScoreRect);
		aScoreRect.top -= rectOffset;
		aScoreRect.bottom -= rectOffset;

		Rect periodRect = new Rect();
		periodB.getGlobalVisibleRect(periodRect);
		periodRect.top -= rectOffset;
		periodRect.bottom -= rectOffset;

		// This path keeps the buttons from being faded so we can see them through the faded background.
		Path exposeButtons = new Path();
		// Each cut-out gets 10 dp corner radii.
		exposeButtons.addRoundRect(new RectF(hScoreRect), 10 * density, 10 * density, Path.Direction.CCW);
		exposeButtons.addRoundRect(new RectF(aScoreRect), 10 * density, 10 * density, Path.Direction.CCW);
		exposeButtons.addRoundRect(new RectF(periodRect), 10 * density, 10 * density, Path.Direction.CCW);

		// The two overlayDiscPaths and overlayTakePaths are in this case the same.
		overlayDiscPaths.add(exposeButtons);
		overlayTakePaths.add(exposeButtons);

		// Set the arrows
		int textY = 0;
		// The home arrow is a horizontally mirrored copy and the away arrow is the original. In
		// both rects the value named x comes from the button's bottom edge plus 5 dp and becomes
		// the RectF left, and y becomes the top.
		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.coach_arrow_icon);
		if (originalBitmap != null) {

			Matrix flip = new Matrix();
			int origWidth = originalBitmap.getWidth();
			int origHeight = originalBitmap.getHeight();
			flip.postScale(-1, 1);
			Bitmap flippedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, origWidth, origHeight, flip, true);

			if (flippedBitmap != null) {
				// First arrow, flipped. Width and height are swapped in the rect.
				origWidth = flippedBitmap.getWidth();
				origHeight = flippedBitmap.getHeight();

				float x = hScoreRect.bottom + (density * 5);	// Move down a bit.
				float y = hScoreRect.right - (origWidth / density);

				Map<String, Object> picMap1 = new HashMap<String, Object>();
				picMap1.put("bitmap", flippedBitmap);
				picMap1.put("rectf", new RectF(x, y, x + (origHeight / density), y + (origWidth / density)));
				overlayArrowsMaps.add(picMap1);
			}

			// Second arrow.
			origWidth = originalBitmap.getWidth();
			origHeight = originalBitmap.getHeight();

			float x = aScoreRect.bottom + (density * 5);	// Move down a bit.
			float y = aScoreRect.left;

			Map<String, Object> picMap2 = new HashMap<String, Object>();
			picMap2.put("bitmap", originalBitmap);
			picMap2.put("rectf", new RectF(x, y, x + (origHeight / density), y + (origWidth / density)));
			overlayArrowsMaps.add(picMap2);

			// Text starts below the arrows.
			textY = (int)(x + (origHeight / density) + (density * 20));
		}

		// Set the overlayTextMaps
		Map<String, Object> text1 = new HashMap<String, Object>();
		// Each line is centred at half the screen width and placed one text height below the
		// previous one. At density 2 the lines sit at textY, textY+40 and textY+80.
		text1.put("text", "The scoreboard is interactive!");
		text1.put("textSize", textSize);
		text1.put("xyPoint", new Point((int)(uiMan.sw() / 2), textY));
		textY += (textSize);

		Map<String, Object> text2 = new HashMap<String, Object>();
		text2.put("text", "Press the period or score buttons to");
		text2.put("textSize", textSize);
		text2.put("xyPoint", new Point((int)(uiMan.sw() / 2), textY));
		textY += (textSize);

		Map<String, Object> text3 = new HashMap<String, Object>();
		text3.put("text", "update the game.");
		text3.put("textSize", textSize);
		text3.put("xyPoint", new Point((int)(uiMan.sw() / 2), textY));

		overlayTextMaps.add(text1);
		overlayTextMaps.add(text2);
		overlayTextMaps.add(text3);

		// When no bitmap is built, the overlay image is cleared and the delayed show is never
		// scheduled.
		Bitmap builtCoachScreen = uiMan.buildCoachBitmap(overlayViewRect, overlayDiscPaths, overlayTakePaths, overlayArrowsMaps, overlayTextMaps);
		if (builtCoachScreen != null) {
			overlayImg.setImageBitmap(builtCoachScreen);
			// Show the overlay after a short delay.
			activity.getOverlayScreen().postDelayed(new Runnable() {
				@Override
				public void run() {
					SSActivity activity = getSSActivity();
					if (activity == null) {
						return;
					}

					activity.showOverlayScreen(true, 60);
				}
			}, 500);
		} else {
			overlayImg.setImageBitmap(null);
		}
		Button overlayCancelButton = (Button)activity.getOverlayScreen().findViewById(R.id.overlayCancelButton);
		overlayCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSActivity activity = getSSActivity();
				if (activity != null) {
					mAPI.disableScoreCoach();
					activity.showOverlayScreen(false, 0);
				}
			}
		});
	}

	/**
	 * Reacts to the three subscribed events on the UI thread. Score adds and box-score updates
	 * refresh the score list, stoppage, score and panel, and box-score updates also redraw the box
	 * score and period list. Cheer events refresh cheers only when params are present. Any
	 * exception, including a null activity, is swallowed.
	 */
	public void methodCallback(SSMap data)
	{
		try {
			String methodStr = data.getString("method");
			if ("events.gameScoreAdd".equals(methodStr)) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (scoreListFragment != null)
							scoreListFragment.update();

						refreshStoppage();
						refreshScore();
						determineScorePanelDisplay();
					}
				});
				Log.i(TAG, "methodCallback incomingEvent scoreAdd");
			}
			else if(methodStr.compareTo("events.gameBoxScoreUpdate") == 0) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (scoreListFragment != null)
							scoreListFragment.update();

						refreshStoppage();
						refreshScore();
						determineScorePanelDisplay();

						boxScoreView.refreshView();
						refreshPeriodScreen();
			}
		});
				Log.i(TAG, "methodCallback incomingEvent boxScore");
			}
			else if(methodStr.compareTo("events.updateGameCheers") == 0) {
				SSMap params = data.getMap("params");
				if(params != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
					refreshCheers();

						}
					});
		}
			}
		} catch (Exception ignored) {}


	}
	/**
	 * Labels the first five of the sport's scoring types on the action buttons and tags each
	 * button with its point value for onClick. Types after the fifth are ignored, and unused
	 * buttons keep their old text and tag. The bold span covers two characters: "+3 Goal" bolds
	 * "+3", but "+10 ..." bolds only "+1".
	 */
	private void determineScorePanelDisplay() {
		String sportName = mAPI.collectionMan.getValueAsString("game/sportName", game);
		if (sportName != null) {
			ArrayList<Map> scoringTypes = mAPI.getSportAPI().getScoringTypes(sportName);

			if (scoringTypes != null) {
				int n = scoringTypes.size();
				for (int i = 0; i < n; i++) {
					Map scoringType = scoringTypes.get(i);

					if (scoringType != null) {
						String title = (String)scoringType.get("name");
						Integer pointValue = (Integer)scoringType.get("pointValue");
						if (title != null && pointValue != null) {
							Button actionButton = null;
							switch (i) {
								case 0: actionButton = action1; break;
								case 1: actionButton = action2; break;
								case 2: actionButton = action3; break;
								case 3: actionButton = action4; break;
								case 4: actionButton = action5; break;
							}

							if (actionButton != null) {
								actionButton.setTag(pointValue);

								// Bold the leading "+" and the first digit.
								String buttonText = "+" + pointValue.toString() + " " + title;
								SpannableString ss = new SpannableString(buttonText);
								int start = 0;
								int end = 2;

								ss.setSpan(new CustomTypefaceSpan(robotoBold), start, end, 0);
								actionButton.setText(ss);
							}
						}
					}
				}
			}
		}

		// The panel turns grey in a period where scores cannot be entered. The exit icon shows
		// whether the progress holds uncommitted edits.
		GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
		if (gameProgress.isScoreablePeriod()) {
			keypadLayout.setBackgroundColor(SSColor.VELNEMEX_KEYPAD_GRAY.value);
			actionLayout.setBackgroundColor(SSColor.VELNEMEX_BLUE.value);
		} else {
			keypadLayout.setBackgroundColor(SSColor.VELNEMEX_DISABLED.value);	// But you cannot enter.
			actionLayout.setBackgroundColor(SSColor.VELNEMEX_DISABLED.value);  // Disabled colors.
		}

		if (gameProgress.isEditted()) {
			if (scoreIsChangedBitmap != null)
				headerExit.setImageBitmap(scoreIsChangedBitmap);
		} else {
			if (scoreNotChangedBitmap != null)
				headerExit.setImageBitmap(scoreNotChangedBitmap);
		}
	}
	/**
	 * No work is needed for this callback on this screen.
	 */
	@Override
	public void chooserCallbackRefresh() {}
	@Override
	public void collectionCallback(String listName, SSMap objects) {}
	/**
	 * Cancelling the period dialog clears mAlertDialog. onItemClick creates a new dialog only when
	 * that field is null, so clearing it lets the next pick prompt again.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		photoDialogCancelled();
	}

	private void photoDialogCancelled() {
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		mAlertDialog = null;
	}

	/**
	 * Offers two choices. Item 0 opens the compose screen with showGallery and item 1 with
	 * showCamera, both for the current game. Unlike showPostScreen, no sub task is started.
	 */
	private void showCamera() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] items = { "Use Existing Photo", "Take New Photo" };

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Bundle args = new Bundle();
				args.putInt("gameId", currentGameId);
				if (item == 0) {
					args.putBoolean("showGallery", true);
				} else if (item == 1) {
					args.putBoolean("showCamera", true);
				}
				ScreenManager.activateScreen(getSSActivity(), new ComposeScreen(), args);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss(); 
			}
		});

		builder.show();
	}

	/**
	 * Opens the panel if needed and shows the section for the chosen entry. Example: with a 640 dp
	 * root and a 300 dp panel, the panel is first placed at margin 639 and then animated up to
	 * 340. Score entries show both the score and period sections, and a period change hides the
	 * score section. The chosen header is bolded and coloured while the others are reset.
	 */
	private void activateScoreFrame(EntryScreen whichEntry) {
		disableMiddleButtons(true);
		determineScorePanelDisplay();

		UIManager uiMan = mApp.getUIManager();
		float density = uiMan.getDensity();
		float fromY, toY;

		if (enteringScoreData == false) {
			fromY = (rootView.getHeight() / density);
			setTopMargin(scorePeriodInputFrame, (int) fromY - 1);
			scorePeriodInputFrame.setVisibility(View.VISIBLE);

			toY = fromY - (scorePeriodInputFrame.getHeight() / density);

			upAnimation = makeAnimation(scorePeriodInputFrame, (int) fromY - 1, (int) toY, false);
			enteringScoreData = true;
			scorePeriodInputFrame.startAnimation(upAnimation);

			// Clearing the active entry forces the visibility block below to run on every fresh
			// open.
			activeScoreEntryScreen = null;			// No current entry.
		}

		if (whichEntry != activeScoreEntryScreen) {
			if (whichEntry == EntryScreen.AWAY_SCORE || whichEntry == EntryScreen.HOME_SCORE) {
				scoreInputFrame.setVisibility(View.VISIBLE);
				periodInputFrame.setVisibility(View.VISIBLE);
			} else if (whichEntry == EntryScreen.PERIOD_CHANGE) {
				scoreInputFrame.setVisibility(View.GONE);
				periodInputFrame.setVisibility(View.VISIBLE);
			}
		}

		if (whichEntry == EntryScreen.AWAY_SCORE) {
			headerAwayScore.setTypeface(robotoBold);
			headerAwayScore.setTextColor(SSColor.VELNEMEX_BLUE.value);

			headerHomeScore.setTypeface(Typeface.SANS_SERIF);
			headerHomeScore.setTextColor(SSColor.GRAY555.value);

			headerChangePeriod.setTypeface(Typeface.SANS_SERIF);
			headerChangePeriod.setTextColor(SSColor.GRAY555.value);
		} else if (whichEntry == EntryScreen.HOME_SCORE) {
			headerHomeScore.setTypeface(robotoBold);
			headerHomeScore.setTextColor(SSColor.VELNEMEX_BLUE.value);

			headerAwayScore.setTypeface(Typeface.SANS_SERIF);
			headerAwayScore.setTextColor(SSColor.GRAY555.value);

			headerChangePeriod.setTypeface(Typeface.SANS_SERIF);
			headerChangePeriod.setTextColor(SSColor.GRAY555.value);
		} else if (whichEntry == EntryScreen.PERIOD_CHANGE) {
			// Scrolls the period list to the adapter's selected row when it reports one of 0 or
			// more.
			refreshPeriodScreen();
			PeriodAdapter adapter = (PeriodAdapter)periodListView.getAdapter();
			Integer selectedRow = adapter.getSelectedRow();
			if (selectedRow != null && selectedRow > -1) 
				periodListView.smoothScrollToPosition(selectedRow.intValue());

			headerChangePeriod.setTypeface(robotoBold);
			headerChangePeriod.setTextColor(SSColor.VELNEMEX_BLUE.value);

			headerAwayScore.setTypeface(Typeface.SANS_SERIF);
			headerAwayScore.setTextColor(SSColor.GRAY555.value);

			headerHomeScore.setTypeface(Typeface.SANS_SERIF);
			headerHomeScore.setTextColor(SSColor.GRAY555.value);
		}

		activeScoreEntryScreen = whichEntry;
	}

	/**
	 * Refuses with a dialog when neither share value is set. Otherwise it copies the stored game
	 * map so that removing the three private keys does not change the collection's copy, then
	 * builds score texts and posts them with the game. A game id below 1, or a missing game entry,
	 * sends nothing.
	 */
	private void quickScorePressed() {
		String tw = mAPI.collectionMan.getValueAsString("game/_shareOnTW", game);
		String sms = mAPI.collectionMan.getValueAsString("game/_shareOnSMS", game);

		if ((tw.length() == 0) && (sms.length() == 0)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.quickshare_title);
			builder.setMessage(R.string.quickshare_error)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			return;
		}
		
		if (currentGameId >= 1) {
			Map params = new HashMap();
			params.put("gameId", currentGameId);
			SSMap gameTempData = (SSMap)mAPI.collectionMan.getValue("game", params);
			if (gameTempData != null && gameTempData.map != null) {
				Map game = new HashMap(gameTempData.map);
				
				game.remove("_userText");
				game.remove("_shareOnFB");
				game.remove("_shareOnFB_id");
				
				ArrayList<Map> scoreTexts = mAPI.getJsTool().getScoreTextsFromGameId(currentGameId);
				mAPI.setScoreText(game, scoreTexts, "", null);
				mAPI.postWithObject(game, scoreTexts, true);
			}
		}	
	}

	/**
	 * Reloads the game on any ready notification, whatever the flag, as long as a game is set.
	 */
	@Override
	public void readyCallback(boolean ready) {
		if (currentGameId > 0)
			loadGameData();
	}
	/**
	 * Looks up the segment for the tapped row. When the sport API returns a prompt, the segment is
	 * held in pendingGameSegmentId and a four-button dialog is shown; its buttons report back to
	 * onClick. The post button appears only when the game's _shared value is true. Without a
	 * prompt, the segment changes at once.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View chosenRow, int position, long id) {
		PeriodAdapter adapt = (PeriodAdapter)adapter.getAdapter();
		Integer newGameSegmentId = adapt.getGameSegmentForRow(position);

		if (newGameSegmentId != null) {
			GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
			Integer curGameSegmentId = gameProgress.getCurrentGameSegment();
			String homeName = mAPI.collectionMan.getValueAsString("game/homeTeam/minTeamName", game);
			String awayName =  mAPI.collectionMan.getValueAsString("game/awayTeam/minTeamName", game);
			String msg = mAPI.getSportAPI().getPromptTitle(curGameSegmentId, newGameSegmentId, gameProgress.homeScoreDisplay(), gameProgress.awayScoreDisplay(), homeName, awayName);
			pendingGameSegmentId = newGameSegmentId;

			if (msg != null) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(msg).setCancelable(false);

				View dialogAE = getActivity().getLayoutInflater().inflate(R.layout.score_period_confirm, null);
				Button btnYes = (Button)dialogAE.findViewById(R.id.SCPC_yes);
				Button btnPost = (Button)dialogAE.findViewById(R.id.SCPC_post);
				Button btnNo = (Button)dialogAE.findViewById(R.id.SCPC_no);
				Button btnDunno = (Button)dialogAE.findViewById(R.id.SCPC_dunno);

				Boolean shared = (Boolean)mAPI.collectionMan.getValue("game/_shared", game);
				if (shared != null && shared)
					btnPost.setVisibility(View.VISIBLE);
				else
					btnPost.setVisibility(View.GONE);

				btnYes.setOnClickListener(this);
				btnPost.setOnClickListener(this);
				btnNo.setOnClickListener(this);
				btnDunno.setOnClickListener(this);

				alertDialogBuilder.setView(dialogAE);

				// A dialog is created only when none is open. Either way the method returns
				// without refreshing, since the dialog buttons do that.
				if (mAlertDialog == null) {
					mAlertDialog = alertDialogBuilder.create();
					mAlertDialog.show();
				}
				return;
			} else {
				gameProgress.userChangedGameSegment(newGameSegmentId);
				refreshScore();
			}
		}

		refreshPeriodScreen();
		determineScorePanelDisplay();
	}

	/**
	 * Shows the time list while keep-time is checked and hides it, keeping its space, when
	 * unchecked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked == true) {
			timeListM.setVisibility(View.VISIBLE);
			timeListS.setVisibility(View.VISIBLE);
		} else {
			timeListM.setVisibility(View.INVISIBLE);
			timeListS.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The period confirmation dialog. Null means none is showing, and each branch that dismisses
	 * it also clears it.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Dispatches on the identity of the tapped view. Views with no match fall to the last branch,
	 * which reads the tag as a String, for the confirmation dialog's buttons.
	 */
	@Override
	public void onClick(View view) {
		if (view == homeFinger) {
			Log.i(TAG, "onClick home");
			Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
				put("name", "Basic Game Activity");
				put("gameId", currentGameId);
				put("cheerButton", "home");
				put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
			}});

			// Adding a cheer raises the count above lastHomeCheer, so refreshCheers plays the
			// animation.
			mAPI.getGameProgress(currentGameId).addHomeCheer();

			refreshCheers();
		} else if (view == awayFinger) {
			Log.i(TAG, "onClick away");
			Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
				put("name", "Basic Game Activity");
				put("gameId", currentGameId);
				put("cheerButton", "away");
				put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
			}});

			mAPI.getGameProgress(currentGameId).addAwayCheer();

			refreshCheers();
		} else if (view == homeScoreB || view == headerHomeScore) {
			activateScoreFrame(EntryScreen.HOME_SCORE);
		} else if (view == awayScoreB || view == headerAwayScore) {
			activateScoreFrame(EntryScreen.AWAY_SCORE);
		} else if (view == periodB || view == headerChangePeriod) {
			activateScoreFrame(EntryScreen.PERIOD_CHANGE);
		} else if ((view == key0) || (view == key1) || (view == key2) || (view == key3) ||
			(view == key4) || (view == key5) || (view == key6) || (view == key7) ||
			(view == key8) || (view == key9) || (view == keyX)) {
			// Digit keys are blocked with an explanation in periods where scores cannot be
			// entered. Otherwise the key's tag goes to the active team's score with the false
			// flag. With PERIOD_CHANGE active, no score changes.
			GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
			if (gameProgress != null) {
				if (gameProgress.isScoreablePeriod() == false) {
					String segType = mAPI.collectionMan.getValueAsString("game/gameSegmentType", this.game);
					String periodName = mAPI.getSportAPI().getGameSegmentDisplayName(segType);
					if (periodName == null)
						periodName = "";

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setMessage("You cannot enter halftime or final scores, instead please choose the " + periodName + " where the score occurred.");

					alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {}
					});
					alertDialogBuilder.show();
					return;
				}
				Integer keypadValue = (Integer)view.getTag();
				if (activeScoreEntryScreen == EntryScreen.HOME_SCORE) {
					gameProgress.userChangedHomeScore(keypadValue, false);
					refreshScore();
				} else if (activeScoreEntryScreen == EntryScreen.AWAY_SCORE) {
					gameProgress.userChangedAwayScore(keypadValue, false);
					refreshScore();
				}
			}

			determineScorePanelDisplay();
		} else if (view == action1 || view == action2 || view == action3 || view == action4 || view == action5) {
			GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
			if (gameProgress != null) {
				if (gameProgress.isScoreablePeriod() == false) {
					String segType = mAPI.collectionMan.getValueAsString("game/gameSegmentType", this.game);
					String periodName = mAPI.getSportAPI().getGameSegmentDisplayName(segType);
					if (periodName == null)
						periodName = "";

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setMessage("You cannot enter halftime or final scores, instead please choose the " + periodName + " where the score occurred.");

					alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {}
					});
					alertDialogBuilder.show();
					return;
				}
				// Point taps add to the team's pending total and restart a 5-second timer.
				// Example: two +3 home taps within 5 seconds make homeQuickScore 6. Five seconds
				// after the second tap, the runnable passes 6 with the true flag, resets the total
				// to 0 and commits once.
				Integer keypadValue1 = (Integer)view.getTag();
				if (keypadValue1 != null) {
					if (activeScoreEntryScreen == EntryScreen.HOME_SCORE) {
						homeQuickScore += keypadValue1;
						if (homeQuickHandler == null)
							homeQuickHandler = new Handler();
						if (homeQuickRunnable == null) {
							homeQuickRunnable = new Runnable() {
								@Override
								public void run() {
									GameProgress gameProgress = mAPI.getGameProgress(currentGameId);

									gameProgress.userChangedHomeScore(homeQuickScore, true);
									homeQuickScore = 0;
									gameProgress.commitScoreChanges();
									refreshScore();
								}
							};
						}
						// This will reset the timer...
						homeQuickHandler.removeCallbacks(homeQuickRunnable);
						homeQuickHandler.postDelayed(homeQuickRunnable, 5000); // in 5 seconds
					} else if (activeScoreEntryScreen == EntryScreen.AWAY_SCORE) {
						awayQuickScore += keypadValue1;
						if (awayQuickHandler == null)
							awayQuickHandler = new Handler();
						if (awayQuickRunnable == null) {
							awayQuickRunnable = new Runnable() {
								@Override
								public void run() {
									GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
									gameProgress.userChangedAwayScore(awayQuickScore, true);
									awayQuickScore = 0;
									gameProgress.commitScoreChanges();
									refreshScore();
								}
							};
						}
						// This will reset the timer...
						awayQuickHandler.removeCallbacks(awayQuickRunnable);
						awayQuickHandler.postDelayed(awayQuickRunnable, 5000); // in 5 seconds
					}
				}

				// Redraws at once so the pending total shows before the timer commits it.
				refreshScore();
			}
			determineScorePanelDisplay();

		} else if (view == quickShareButton) {
			quickScorePressed();
		} else if (view == moreButton) {
			SSActivity act = getSSActivity();
			if (act != null) {
				MoreDialog dialog = MoreDialog.newGameOptions(act, currentGameId);
				dialog.show(act.getSupportFragmentManager(), "more_dialog");
			}
		} else if (view == postButton || view == cameraButton) {
			// Unregistered users are sent to sign-in inside a sub task, and the post or camera
			// action runs afterwards only if sign-in succeeded. Users must also confirm their
			// phone when the API requires a verification level above 0.
			final SSActivity activity = getSSActivity();
			final boolean camera = (view == cameraButton);

			if (activity != null) {
				final VelneMexApplication app = activity.getApp();

				if (app != null) {
					final SSAPI api = app.getApi();

					if (api != null) {
						if (api.isRegisteredUser() == false) {
							ScreenManager.startSubTask(activity, new ScreenManager.TaskCompleteListener() {
								@Override
								public void onTaskComplete(Bundle args) {
									if (api.isRegisteredUser() == true) {
										showPostOrCamera(view, activity, camera);
									}
								}
							});
							ScreenManager.activateScreen(activity, new SigninScreen());
							return;
						}

						if (api.phoneConfirmed == false && api.requiresVerificationLevelToPost > 0) {
							ScreenManager.activateScreen(activity, new PhoneVerificationScreen());
							return;
						}

						showPostOrCamera(view, activity, camera);
					}
				}
			}
		} else if (view == headerExit) {
			// Commits the pending score and period edits and closes the panel. Point-button totals
			// still wait for their own timers.
			GameProgress gameProgress = mAPI.getGameProgress(currentGameId);
			gameProgress.commitScoreChanges();
			deactivateScoreFrame();
		} else {
			String tag = (String)view.getTag();
			GameProgress gp = mAPI.getGameProgress(currentGameId);

			if (tag != null) {
				// Commits the edits, then applies and commits the pending segment. The segment id
				// is stored as _postAboutGameSegmentId in the game collection so listeners see it
				// during the refresh, and the key is removed from the stored map afterwards.
				if (tag.compareTo("1000") == 0) {
					gp.commitScoreChanges();

					// Was it a segmentID, if so change it now.
					if (pendingGameSegmentId != null && pendingGameSegmentId > 0) {
						gp.userChangedGameSegment(pendingGameSegmentId);
						gp.commitScoreChanges();
					}

					final Map game = new HashMap();
					game.put("gameId", currentGameId);
					game.put("_postAboutGameSegmentId", pendingGameSegmentId);

					// Add this item to the collection database.

					try {
						final SSMap gameTempData = new SSMap();
						gameTempData.map = new HashMap() {{
							put("gameCollection", new HashMap() {{
								put("list", new ArrayList(){{
									add(game);
								}});
							}});
						}};

						getSSActivity().getApp().getApi().collectionMan.importCollectionData(gameTempData);
						getSSActivity().getApp().getApi().collectionMan.notifyCollectionListeners(gameTempData);
					} catch (Exception _e) {
					}
					refreshPeriodScreen();
					refreshScore();

					SSMap gameTempData = (SSMap)mAPI.collectionMan.getValue("game", game);
					if (gameTempData != null && gameTempData.map != null) {
						gameTempData.map.remove("_postAboutGameSegmentId");
					}

					mAlertDialog.dismiss();
					mAlertDialog = null;
				} else if (tag.compareTo("1001") == 0) {
					mAlertDialog.dismiss();
					mAlertDialog = null;

					SSMap gameTempData = (SSMap)mAPI.collectionMan.getValue("game", this.game);
					if (gameTempData != null && gameTempData.map != null) {
						Integer authoritativeSeg = gp.getAuthoritativeGameSegment();
						final Integer endOfGame = mAPI.getSportAPI().getEndOfSegmentForSegment(authoritativeSeg, pendingGameSegmentId);

						final Map game = new HashMap();
						game.put("gameId", currentGameId);
						game.put("_postAboutGameSegmentId", pendingGameSegmentId);

						try {
							final SSMap gameTempData1 = new SSMap();
							gameTempData1.map = new HashMap() {{
								put("gameCollection", new HashMap() {{
									put("list", new ArrayList(){{
										add(game);
									}});
								}});
							}};

							getSSActivity().getApp().getApi().collectionMan.importCollectionData(gameTempData1);
							getSSActivity().getApp().getApi().collectionMan.notifyCollectionListeners(gameTempData1);

							// The id is copied now because pendingGameSegmentId is reset to -1 at
							// the end of onClick, long before the delayed runnable reads it.
							final int restoreSegmentId = pendingGameSegmentId;

							gp.userChangedGameSegment(endOfGame);
							gp.commitScoreChanges();

							deactivateScoreFrame();

							final Bundle args = new Bundle();
							args.putInt("gameId", currentGameId);

							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									SSActivity activity = getSSActivity();
									ScreenManager.startSubTask(activity);
									ScreenManager.activateScreen(activity, new ComposeScreen(), args);

									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											gp.userChangedGameSegment(restoreSegmentId);
											gp.commitScoreChanges();

											refreshPeriodScreen();
											refreshScore();
										}
									});
								}
							}, 500);
						} catch (Exception _e) {}

						gameTempData = (SSMap)mAPI.collectionMan.getValue("game", game);
						if (gameTempData != null && gameTempData.map != null) {
							gameTempData.map.remove("_postAboutGameSegmentId");
						}
					}
				} else if (tag.compareTo("1002") == 0) {
					// Reverts the segment edit and redraws before closing the dialog.
					gp.uneditGameSegment();

					refreshPeriodScreen();
					refreshScore();
					mAlertDialog.dismiss();
					mAlertDialog = null;
				} else if (tag.compareTo("1003") == 0) {
					// No Post
					gp.userChangedGameSegment(pendingGameSegmentId);
					// Applies the pending segment with commitPeriodChange, not commitScoreChanges,
					// and stores no post marker.
					gp.commitPeriodChange();
					refreshPeriodScreen();
					refreshScore();
					mAlertDialog.dismiss();
					mAlertDialog = null;
				} else if (tag.compareTo("2002") == 0) {
					photoDialogCancelled();
				}
				// Any tagged view, including one with an unknown tag, clears the pending segment.
				pendingGameSegmentId = -1;
			}
		}
	}

	/**
	 * Logs the interaction, then opens the compose screen, with the image-or-camera prompt when
	 * camera is true, if the user has picked a team. A null, empty or "notSelected" pick opens the
	 * change-rooting dialog instead, with mode 1 for post and 3 for camera.
	 */
	private void showPostOrCamera(View view, SSActivity activity, boolean camera) {
		Analytics.logEvent(mAPI, new HashMap<String, Object>() {{
			put("name", "Basic Game User Interaction");
			put("gameId", currentGameId);
			put("gameUrl", "https://velnemex.com/games/?gameId=" + currentGameId);
		}});

		String teamSelection = (String)mAPI.collectionMan.getValue("game/_teamSelection", game);
		if (TextUtils.isEmpty(teamSelection) == false && "notSelected".equals(teamSelection) == false) {
			if (camera == false) {
				showPostScreen(false);
			} else {
				showPostScreen(true);
			}
		} else {
			if (camera == false) {
				MoreDialog dialog = MoreDialog.newChangeRootingInstance(activity, currentGameId, 1);
				dialog.show(activity.getSupportFragmentManager(), "more_dialog");
			} else {
				MoreDialog dialog = MoreDialog.newChangeRootingInstance(activity, currentGameId, 3);
				dialog.show(activity.getSupportFragmentManager(), "more_dialog");
			}
		}
	}

	/**
	 * Supplies the three fixed tabs. Each fragment created in getItem is also stored in the outer
	 * fields, so onPause, onResume and the event callbacks can reach the chat and score lists.
	 */
	class TabsPagerAdapter extends FragmentPagerAdapter {
		private final String[] tabTitles = new String[]{"CHAT", "SCORES", "FANS"};
		public TabsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0, 1 and 2 map to chat, scores and fans for the current game. Any other
			// position returns null.
			switch (position) {
				case 0:
					chatListFragment = ChatListFragment.newInstance(currentGameId, scrollToBottom);
					return chatListFragment;
				case 1:
					scoreListFragment = ScoreListFragment.newInstance(currentGameId);
					return scoreListFragment;
				case 2:
					fansListFragment = FansListFragment.newInstance(currentGameId);
					return fansListFragment;
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes the title array directly, so position must be 0, 1 or 2.
			return tabTitles[position];
		}
	}

}
