/*
 * Searches games, teams or users from the activity's SearchView and shows the results in one of
 * three list areas, chosen by setDomain. Query text arrives in onQueryTextChange, and once it has
 * at least three characters a request goes through mAPI wrapped in a SearchCallbackProxy that
 * carries the text as it was when sent. Replies come back to apiCallback, which drops replies
 * whose text no longer matches searchText and updates the adapters on the UI thread. Team searches
 * are narrowed by the selected team tier: tiers load once through teamTiersSearch, and the tier
 * panel animates into child tiers and back to the parent over a bitmap snapshot of its old
 * contents. searchText, searchDomain, teamTiers and scrollPosition are shared by all these paths.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.TeamCellAdapter;
import com.velnemex.velnemex.adapters.GameCellAdapter;
import com.velnemex.velnemex.adapters.TeamInfo;
import com.velnemex.velnemex.adapters.TeamTier;
import com.velnemex.velnemex.adapters.TeamTiersAdapter;
import com.velnemex.velnemex.adapters.TeamsAdapter;
import com.velnemex.velnemex.adapters.UserInfo;
import com.velnemex.velnemex.adapters.UsersAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.RecyclerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the query listener in setupActionBar, so the SearchView drives every search
 * on this screen.
 */
public class FindGamesTeamsScreen extends SSFragment implements SearchView.OnQueryTextListener {
	private final String  TAG = getClass().getSimpleName();

	/**
	 * Holds GAMES, TEAMS or USERS and is assigned only at the end of setDomain; apiCallback
	 * handles game, team and user replies only while this matches their domain.
	 */
	protected             int                   searchDomain      = 0;
	/**
	 * When true, onCreateView clears the search query and onCreateOptionsMenu selects the first
	 * tab, and onCreateOptionsMenu then sets it back to false.
	 */
	protected             boolean               reset             = false;
	/**
	 * First visible row of the tier list, saved when the user leaves tier id 1 and restored when
	 * the back handler returns to that tier.
	 */
	protected             int                   scrollPosition    = 0;
	/**
	 * Latest query; onQueryTextChange trims it only after the length check, and stale replies are
	 * detected by comparing it with the text captured at request time.
	 */
	protected             String                searchText;

	protected ListView         listView;
	protected TeamsAdapter     teamsAdapter;
	protected UsersAdapter     usersAdapter;
	protected GameCellAdapter  gameAdapter;
	protected LinearLayout     tierSelectPanel;
	protected RelativeLayout   usersView;
	protected LinearLayout     newTeamView;
	protected TextView         emptyTeams;
	protected TextView         emptyUsers;
	protected View             emptyView;
	protected TeamTiersAdapter teamTiersAdapter;
	/**
	 * Replaced as a whole each time a teamTiers.search reply arrives; findParentTier scans it to
	 * walk up one level.
	 */
	protected ArrayList<TeamTier> teamTiers    = new ArrayList<>();

	/**
	 * inAnim slides the panel in when entering a child tier, and outAnim slides the snapshot out
	 * when going back; each click replaces their listener.
	 */
	protected Animation inAnim;
	protected Animation outAnim;

	protected RecyclerView    teamsList;
    protected RecyclerView    usersList;
	protected RecyclerView    tiersList;
	protected ImageView       tierBackground;
	protected RelativeLayout  tiersBack;
	protected ImageView       tiersBackArrow;
	protected TextView        tierDisplay;

	/**
	 * Values accepted by setDomain and stored in searchDomain; the field starts at 0, so the
	 * screen begins in the games domain.
	 */
	public static final int GAMES = 0;
	public static final int TEAMS  = 1;
	public static final int USERS  = 2;
	public void setReset(boolean r) { reset = r; }

	/**
	 * Without this call the fragment would not receive onCreateOptionsMenu, where the search view
	 * is expanded and focused.
	 */
	public FindGamesTeamsScreen() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.find_games_teams_screen, container, false);

		// Set up the game list.
		listView = (ListView) view.findViewById(R.id.TGSF_listView);
		emptyView = view.findViewById(R.id.TGSF_emptyView);

		FindGamesTeamsCellSelectedListener listener = new FindGamesTeamsCellSelectedListener(getSSActivity());
		emptyTeams = (TextView) view.findViewById(R.id.empty_teams);
		listView.setOnItemSelectedListener(listener);
		listView.setOnItemClickListener(listener);

		// Create the list adapter, and bind it to the list view.
		gameAdapter = new GameCellAdapter(getSSActivity());
		listView.setAdapter(gameAdapter);

		// Submitting the empty query passes it to the registered query listener, so the previous
		// results are cleared as well as the text.
		if (reset) {
			SSActivity activity = getSSActivity();
			if (null != activity) {
				MenuItem menuItem = activity.getSearchItem();
				if (null != menuItem) {
					SearchView sv = (SearchView) menuItem.getActionView();
					sv.setQuery("", true);
				}
			}
		}

		// With no activity the view is returned here, and the tier, team and user views and
		// adapters stay null.
		final SSActivity activity = getSSActivity();
		if (null == activity) {
			return view;
		}
		inAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_from_left);
		outAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_to_right);

		newTeamView = view.findViewById(R.id.new_team_view);
		tierSelectPanel = view.findViewById(R.id.tier_select_panel);
		tierDisplay = view.findViewById(R.id.tier_display);
		tiersBackArrow = view.findViewById(R.id.tiers_back_arrow);
		tiersBack = view.findViewById(R.id.tiers_back);
		tiersList = view.findViewById(R.id.tier_list);
		tierBackground = view.findViewById(R.id.tier_background);

		tiersList.setHasFixedSize(true);
		tiersList.setLayoutManager(new LinearLayoutManager(activity));
		teamTiersAdapter = new TeamTiersAdapter(activity);
		tiersList.setAdapter(teamTiersAdapter);
		teamTiersAdapter.setTierClickListener(new RecyclerClickListener() {
			@Override
			public void onClick(final int id) {

				// Snapshot of the panel as it looks now, background first and then its children,
				// shown in tierBackground so the old contents stay visible while the panel slides
				// in with the new tier.
				Bitmap layear = Bitmap.createBitmap(tierSelectPanel.getWidth(), tierSelectPanel.getHeight(), Bitmap.Config.ARGB_8888);
				Drawable backgroundDrawable = tierSelectPanel.getBackground();
				Canvas canvas = new Canvas(layear);
				backgroundDrawable.draw(canvas);
				tierSelectPanel.draw(canvas);
				tierBackground.setImageBitmap(layear);

				// Leaving tier 1 stores its first visible row for the back handler to restore, and
				// entering any other tier starts scrollPosition at 0.
				TeamTier currentTier = teamTiersAdapter.getTeamTier();
				// The first visible position is remembered only when leaving the root tier (id 1). The
				// back handler restores it on return, and any other tier starts at 0.
				if (null != currentTier && 1 == currentTier.id) scrollPosition = ((LinearLayoutManager) tiersList.getLayoutManager()).findFirstVisibleItemPosition();
				else scrollPosition = 0;

				inAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationRepeat(Animation animation) { }

					public void onAnimationStart(Animation animation) {
						// The spinner is shown only for queries of three or more characters,
						// because doTeamSearch sends nothing for shorter ones and would never hide
						// it.
						if (!TextUtils.isEmpty(searchText) && searchText.length() >= 3) {
							showLoadingScreen(true);
						}
						// After 200 ms, while the animation runs, the team list is cleared and the
						// tier contents are swapped; the search for the new tier starts only when
						// the animation ends.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								teamsAdapter.clear();
								tierUpdate(teamTiersAdapter.getItemById(id));
							}
						}, 200);
					}

					public void onAnimationEnd(Animation animation) {
						tierBackground.setImageBitmap(null);
						doTeamSearch(searchText);
					}
				});
				tierSelectPanel.startAnimation(inAnim);
			}
		});
		tiersBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tier display of "All" stops the back action here, before any snapshot or
				// animation starts.
				if ("All".equals(tierDisplay.getText())) return;
				Bitmap layear = Bitmap.createBitmap(tierSelectPanel.getWidth(), tierSelectPanel.getHeight(), Bitmap.Config.ARGB_8888);
				Drawable backgroundDrawable = tierSelectPanel.getBackground();
				Canvas canvas = new Canvas(layear);
				backgroundDrawable.draw(canvas);
				tierSelectPanel.draw(canvas);
				tierBackground.setImageBitmap(layear);
				// The snapshot is raised above the panel so it slides out over the parent tier's
				// contents, and onAnimationEnd brings the panel back on top.
				tierBackground.bringToFront();

				outAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationRepeat(Animation animation) { }

					public void onAnimationStart(Animation animation) {
						if (!TextUtils.isEmpty(searchText) && searchText.length() >= 3) {
							showLoadingScreen(true);
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								teamsAdapter.clear();
								// findParentTier returns null at the root or when no tier is set,
								// and tierUpdate then changes nothing.
								tierUpdate(findParentTier());
								TeamTier currentTier = teamTiersAdapter.getTeamTier();
								// The saved row is restored only when the parent is tier 1,
								// matching the case in which the click handler saved it.
								if (null != currentTier && 1 == currentTier.id)
									tiersList.scrollToPosition(scrollPosition);
							}
						}, 200);
					}

					public void onAnimationEnd(Animation animation) {
						tierSelectPanel.bringToFront();
						tierBackground.setImageBitmap(null);
						doTeamSearch(searchText);
					}
				});
				tierBackground.startAnimation(outAnim);
			}
		});

		teamsList = (RecyclerView) view.findViewById(R.id.teams_list);
		teamsList.setLayoutManager(new LinearLayoutManager(activity));
		teamsAdapter = new TeamsAdapter(mAPI, activity);
		teamsList.setAdapter(teamsAdapter);
		teamsList.setHasFixedSize(true);

		teamsAdapter.setTeamClickListener(new RecyclerClickListener() {
			@Override
			public void onClick(int teamId) {
				// Positive ids open the team screen, -1 returns to the default screen, and any
				// other value is ignored.
				if (teamId > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("teamId", teamId);
					ScreenManager.activateScreen(activity, new TeamScreen(), bundle);
				} else if (teamId == -1) {
					ScreenManager.activateScreen(activity, AppScreen.DEFAULT);
				}
			}
		});
		teamsAdapter.setOnDontShowSelections(true);

		teamsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				activity.hideKeyboard();
			}
		});
		tiersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				activity.hideKeyboard();
			}
		});
		// Only finger scrolls and flings hide the keyboard; idle changes are ignored.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				switch (i) {
					case SCROLL_STATE_TOUCH_SCROLL:
					case SCROLL_STATE_FLING:
						activity.hideKeyboard();
						break;
					case SCROLL_STATE_IDLE:
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
		// The tier request runs once per view creation; its reply fills the tier panel and starts
		// the first team search.
		teamTiersSearch();

		usersView = view.findViewById(R.id.users_view);
		usersList = view.findViewById(R.id.users_list);
		usersList.setLayoutManager(new LinearLayoutManager(activity));
		emptyUsers = view.findViewById(R.id.empty_users);
		usersAdapter = new UsersAdapter(activity);
		usersList.setAdapter(usersAdapter);
		usersList.setHasFixedSize(true);

		// The value the users adapter passes to this listener is sent to the profile screen under
		// the key profile_id.
		usersAdapter.setUserClickListener(new RecyclerClickListener() {
			@Override
			public void onClick(int rank) {
				Bundle bundle = new Bundle();
				bundle.putInt("profile_id", rank);
				ScreenManager.activateScreen(activity, new NewProfileScreen(), bundle);
			}
		});

		usersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				activity.hideKeyboard();
			}
		});


		return view;
	}


	/**
	 * Queues the tier request from a background task with no parameters, using the fragment itself
	 * as callback, so the reply comes to apiCallback(SSMap) with no search text attached.
	 */
	protected void teamTiersSearch() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				Map<String, Object> params = new HashMap<>();
				mAPI.addRequestWhenConnected("teamTiers.search", params, FindGamesTeamsScreen.this);
				return null;
			}
		}.execute();
	}

	/**
	 * Looks for the tier that lists the current tier id among its children. For example, if tier 1
	 * lists children 4 and 5 and tier 5 is selected, it returns tier 1. It returns null when no
	 * tier is selected or no tier lists the current one.
	 */
	protected TeamTier findParentTier() {
		TeamTier tt = teamTiersAdapter.getTeamTier();
		if (tt == null) return null;
		for (TeamTier tier : teamTiers) {
			for (Integer childTier : tier.childTiers) {
				if (childTier == tt.id) {
					return tier;
				}
			}
		}
		return null;
	}

	/**
	 * Null is ignored; tier id 1 is treated as the root, so its back arrow is hidden.
	 */
	protected void tierUpdate(TeamTier teamTier) {
		if (null == teamTier) return;
		teamTiersAdapter.setTeamTier(teamTier.id);
		tierDisplay.setText(teamTier.display);
		if (teamTier.id == 1) {
			tiersBackArrow.setVisibility(View.INVISIBLE);
		} else {
			tiersBackArrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts to the UI thread so the background tasks and API callbacks can call it directly.
	 */
	protected void showLoadingScreen(final boolean show) {
		final SSActivity activity = getSSActivity();
		if (null == activity) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showLoadingScreen(show);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Selects the first tab only when the action bar is in tab mode, and clears the reset flag
		// so this runs once per reset.
		if (reset) {
			FragmentActivity activity = getActivity();
			ActionBar actionBar = null;
			if (null != activity && activity instanceof AppCompatActivity) {
				actionBar  = ((AppCompatActivity)activity).getSupportActionBar();
				if (null != actionBar && ActionBar.NAVIGATION_MODE_TABS == actionBar.getNavigationMode()) {
					actionBar.setSelectedNavigationItem(0);
				}
			}
			reset = false;
		}

		final SSActivity ssActivity = getSSActivity();
		if (null != ssActivity) {
			MenuItem menuItem = ssActivity.getSearchItem();
			if (null != menuItem) {
				final SearchView sv = (SearchView) menuItem.getActionView();
				// The 250 ms delay lets the menu finish building before the search view is
				// expanded and given focus.
				sv.postDelayed(new Runnable() {
					@Override
					public void run() {
						sv.setIconified(false);
						sv.setFocusable(true);
						sv.requestFocusFromTouch();
					}
				}, 250);
			}
		}
	}


	/**
	 * Sends a team search only for queries of three or more characters, asking for 50 results,
	 * limited to the selected tier when one is set; the inner length test always holds after the
	 * outer one.
	 */
	protected void doTeamSearch(final String queryText) {
		if (null == queryText) return;
		if (null != queryText && queryText.length() >= 3) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {

					Map<String, Object> params = new HashMap<>();
					TeamTier currentTier = teamTiersAdapter.getTeamTier();
					if (null != currentTier)
						params.put("teamTierId", currentTier.id);
					params.put("count", 50);
					if (queryText.length() >= 3)
						params.put("teamName", queryText);
					mAPI.addRequestWhenConnected("recommended.teams.search", params, new SearchCallbackProxy(queryText, FindGamesTeamsScreen.this));
					return null;
				}
			}.execute();
		}
	}

	// is one of GAMES, TEAMS or USERS
	public void setDomain(int domain) {
		// The gameAdapter check guards against a view that has not been created yet.
		SSActivity activity = getSSActivity();
		if (null == gameAdapter || null == activity) return;

		showLoadingScreen(false);
		// Re-runs the current query through onQueryTextChange before searchDomain is updated, so
		// that call works with the domain that was active before this one.
		onQueryTextChange(searchText);
		if(domain == GAMES) {

			listView.setVisibility(View.VISIBLE);
			newTeamView.setVisibility(View.GONE);
			usersView.setVisibility(View.GONE);

			// Game search sends the query under the key teamName, starting at offset 0 and asking
			// for 50 results.
			if (null != searchText && searchText.length() >= 3) {
				// do the query
				Map<String, Object> params = new HashMap<>();
				params.put("teamName", searchText);
				params.put("offset", 0);
				params.put("count", 50);
				showLoadingScreen(true);
				mAPI.addRequestWhenConnected("recommended.games.search", params, new SearchCallbackProxy(searchText, this));
			}
			if (null != listView && null != gameAdapter) listView.setAdapter(gameAdapter);
			searchDomain = GAMES;
		} else if(domain == TEAMS) {

			listView.setVisibility(View.GONE);
			newTeamView.setVisibility(View.VISIBLE);
			usersView.setVisibility(View.GONE);

			// Leaving the games domain empties the game list on the UI thread so old results are
			// not shown on return.
			if (null != gameAdapter) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gameAdapter.setGameList(new ArrayList<>());
						gameAdapter.notifyDataSetChanged();
					}
				});
			}

			if (null != searchText && searchText.length() >= 3) {
				// do the query
				Map<String, Object> params = new HashMap<>();
				params.put("teamName", searchText);
				params.put("offset", 0);
				params.put("count", 50);
				TeamTier currentTier = teamTiersAdapter.getTeamTier();
				if (null != currentTier)
					params.put("teamTierId", currentTier.id);
                showLoadingScreen(true);
				mAPI.addRequestWhenConnected("recommended.teams.search", params, new SearchCallbackProxy(searchText, this));
			}
			searchDomain = TEAMS;

		} else if(domain == USERS) {

			listView.setVisibility(View.GONE);
			newTeamView.setVisibility(View.GONE);
			usersView.setVisibility(View.VISIBLE);

			if (null != gameAdapter) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gameAdapter.setGameList(new ArrayList<>());
						gameAdapter.notifyDataSetChanged();
					}
				});
			}

			if (null != searchText && searchText.length() >= 3) {
				doUserSearch();
			}
			searchDomain = USERS;
		}
	}


	@Override
	public void setupActionBar() {
		SSActivity activity = getSSActivity();
		if (null != activity) {
			activity.resetOptionsMenu();
			activity.setSearchVisible(true);
			activity.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			activity.setActionBarTitle("Find Games & Teams");
			activity.setExpandSearch(true);
			activity.setSearchListener(this);
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Used for requests whose callback is the fragment itself, such as the tier search; a null
	 * request text skips the stale-reply checks.
	 */
	public void apiCallback(SSMap ssMap) {
		apiCallback(ssMap, null);
	}

	/**
	 * Chooses a branch by the reply's method name. Team, user and tier replies update their own
	 * views and return, while a games reply handled in the GAMES domain falls through to the
	 * shared update at the end.
	 */
	public void apiCallback(SSMap ssMap, final String searchTextAtRequest) {

		final SSActivity activity = getSSActivity();
		if (null == activity || null == ssMap) {
			return;
		}
		String method = ssMap.getString("method");
		BaseAdapter adapter = null;
        boolean valid = false;
		ArrayList gameList = null;
		if("recommended.games.search".equals(method)  && searchDomain == GAMES) {
			adapter = gameAdapter;
			ArrayList gameIds = null;
			SSMap response = ssMap.getMap("response");
			if (response != null) {
				SSMap result = response.getMap("result");
				if (result != null) {
					gameIds = (ArrayList) result.getObject("gameIds");
					valid = gameIds.size() > 0;
				}
			}
            // A reply without game ids becomes an empty list, so the adapter is cleared and the
            // empty view can be shown.
            if (!valid){
                gameList = new ArrayList();
            } else {
				gameList = gameIds;
            }
		} else if("recommended.teams.search".equals(method) && searchDomain == TEAMS) {
			// A reply for an older query shows the empty teams label and hides the spinner instead
			// of showing results for text the user has since changed.
			if (null != searchTextAtRequest) {
				// If we have a searchTextAtRequest, check to see if it equals the list we currently have
				// If so, respond to this request. Otherwise, show the empty state.
				if (!searchTextAtRequest.equals(searchText)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							emptyTeams.setVisibility(View.VISIBLE);
							teamsList.setVisibility(View.GONE);
							activity.showLoadingScreen(false);
						}
					});
					return;
				}
			}
			SSMap response = ssMap.getMap("response");
			if (response != null) {
				SSMap result = response.getMap("result");
				if (result != null) {
					SSMap collections = result.getMap("collections");
					if (collections != null) {
						SSMap teamCollection = collections.getMap("teamCollection");
						if (teamCollection != null) {
							ArrayList teams = (ArrayList) teamCollection.getObject("list");
							if (null != teams) {
                                // Team entries are built on the calling thread, and only the view
                                // changes are posted to the UI thread.
                                final ArrayList<TeamInfo> teamInfos = new ArrayList<>();
								for (Object t : teams) {
									teamInfos.add(new TeamInfo(t));
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                        if (teamInfos.size() > 0) {
											emptyTeams.setVisibility(View.GONE);
											teamsList.setVisibility(View.VISIBLE);
											teamsAdapter.setTeams(teamInfos);
										} else {
											emptyTeams.setVisibility(View.VISIBLE);
											teamsList.setVisibility(View.GONE);
										}
										activity.showLoadingScreen(false);
									}
								});
							}
						}
					}
				}
			}

			return;
		} else if("teamTiers.search".equals(method)) {
			SSMap response = ssMap.getMap("response");
			ArrayList tiers = null;
			if (response != null) {
				SSMap result = response.getMap("result");
				if (result != null) {
					SSMap collections = result.getMap("collections");
					if (null != collections) {
						SSMap teamTierCollection = collections.getMap("teamTierCollection");
						tiers = (ArrayList) teamTierCollection.getObject("list");
						if (null != tiers) {
							// A fresh list replaces the old one, and entries whose fields do not
							// cast to the expected types are skipped without notice.
							teamTiers = new ArrayList<>();
							for (Object tierObj : tiers) {
								try {
									HashMap tier = (HashMap) tierObj;
									TeamTier teamTier = new TeamTier();
									teamTier.display = (String) tier.get("display");
									teamTier.id = (int) tier.get("teamTierId");
									teamTier.childTiers = (ArrayList<Integer>) tier.get("childTeamTierIds");
									// A missing child list becomes empty, so findParentTier can
									// loop over every tier without a null check.
									if (null == teamTier.childTiers) teamTier.childTiers = new ArrayList<>();
									teamTiers.add(teamTier);
								} catch (Exception e) { }
							}
						}
					}
				}
			}

			// At least one tier counts as success; zero tiers or an unreadable reply opens the
			// retry dialog.
			if (null != teamTiers && teamTiers.size() >= 1) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						teamTiersAdapter.setData(teamTiers);
						// Runs the first team search once tiers are loaded, so it is limited to
						// the selected tier when one is set; queries under three characters send
						// nothing.
						doTeamSearch(searchText);
					}
				});
			} else {
				showNetworkFailure();
			}
			return;

		} else if("users.search".equals(method) && searchDomain == USERS) {

			if (null != searchTextAtRequest) {
				// If we have a searchTextAtRequest, check to see if it equals the list we currently have
				// If so, respond to this request. Otherwise, show the empty state.
				if (!searchTextAtRequest.equals(searchText)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							emptyUsers.setVisibility(View.VISIBLE);
							usersList.setVisibility(View.GONE);
							activity.showLoadingScreen(false);
						}
					});
					return;
				}
			}

			SSMap response = ssMap.getMap("response");
			if (response != null) {
				SSMap result = response.getMap("result");
				if (result != null) {
					SSMap collections = result.getMap("collections");
					if (collections != null) {
						SSMap userCollection = collections.getMap("userCollection");
						if (userCollection != null) {
							ArrayList userList = (ArrayList) userCollection.getObject("list");
							if (null != userList) {
								final ArrayList<UserInfo> userInfos = new ArrayList<>();
								for (Object t : userList) {
									userInfos.add(new UserInfo(t));
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (userInfos.size() > 0) {
											emptyUsers.setVisibility(View.GONE);
											usersList.setVisibility(View.VISIBLE);
											usersAdapter.setUsers(userInfos);
										} else {
											emptyUsers.setVisibility(View.VISIBLE);
											usersList.setVisibility(View.GONE);
										}
										activity.showLoadingScreen(false);
									}
								});
							}
						}
					}
				}
			}
			return;
        }


		// Test to see if the searchText is different than what was sent
		final BaseAdapter adapterFinal = adapter;
		final ArrayList gameListFinal  = gameList;
		final boolean validFinal       = valid;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null request text skips the check; otherwise only a reply for the current
				// query updates the list.
				if (searchTextAtRequest == null || searchTextAtRequest.equals(searchText)) {
					if (validFinal) {
						// With results the empty view is hidden but keeps its space; with no
						// results it is shown only while there is query text, and otherwise
						// removed.
						emptyView.setVisibility(View.INVISIBLE);
					} else if (!TextUtils.isEmpty(searchText)) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
					if (null != adapterFinal) {
						if (null != gameListFinal && adapterFinal == gameAdapter) gameAdapter.setGameList(gameListFinal);
						SSActivity ssActivity = getSSActivity();
						if (null != ssActivity) ssActivity.showLoadingScreen(false);
						adapterFinal.notifyDataSetChanged();
					}

				}
			};
		});
	}

	/**
	 * Non-cancelable dialog whose only button runs the tier request again.
	 */
	protected void showNetworkFailure() {
		final Activity activity = getActivity();
		if (null == activity) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Network Failure.")
						.setCancelable(false)
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								teamTiersSearch();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}


	@Override
	public boolean onQueryTextSubmit(String s) {

		// be sure to hide the keyboard
		if (null != getSSActivity().getSearchItem()) {
			SearchView sv = (SearchView) getSSActivity().getSearchItem().getActionView();
			if (null != sv) {
				InputMethodManager imm =
						(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
			}
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		final Activity activity = getActivity();
		// Easter egg for setting the server to 'dev'
		if (!TextUtils.isEmpty(s) && null != activity) {

			// A two-character query matching two specific UTF-16 code units opens a dialog to
			// choose the server environment.
			if (s.length() == 2) {
				char c1 = s.charAt(0);
				char c2 = s.charAt(1);
				if (c1 == 0xD83C && c2 == 0xDF6A){
					CharSequence[] items = {"dev server", "production server"};
					android.app.AlertDialog.Builder alertDlgBuilder = new android.app.AlertDialog.Builder(activity);
					alertDlgBuilder.setTitle("Choose a server environment");
					alertDlgBuilder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Item 0 selects the dev server; the choice is saved under dev_prefs
							// and use_dev, then the API address is rebuilt and user settings are
							// cleared.
							mAPI.setUsingDevSystem(i == 0);
							// remove the search item text
							if (null != getSSActivity().getSearchItem()) {
								SearchView sv = (SearchView) getSSActivity().getSearchItem().getActionView();
								sv.setQuery("", false);
							}
							activity.getSharedPreferences("dev_prefs", 0)
									.edit()
									.putBoolean("use_dev", (i == 0))
									.apply();
							mAPI.initUri();
							mAPI.clearUserSettings();
						}
					});
					alertDlgBuilder.show();
				}
			}
		} else {
			// An empty query hides both empty-state labels.
			if (null != emptyView) emptyView.setVisibility(View.GONE);
			if (null != emptyTeams) emptyTeams.setVisibility(View.GONE);
		}
		searchText = s;

		if (null != searchText) {
			Log.d(TAG, "onQueryTextChange: " + searchText);
		}
		// For TEAMS, emptyTeams is made visible here but hidden again a few lines below, so both
		// the teams list and its label end up hidden.
		if (null == searchText || searchText.length() < 3) {
			if (searchDomain == GAMES) {
				if (null != gameAdapter) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameAdapter.setGameList(new ArrayList<>());
							gameAdapter.notifyDataSetChanged();
						}
					});
				}
			} else if (searchDomain == TEAMS) {
				emptyTeams.setVisibility(View.VISIBLE);
				teamsList.setVisibility(View.GONE);
			} else {
				emptyUsers.setVisibility(View.VISIBLE);
				usersList.setVisibility(View.GONE);
			}

			if (null != emptyView) emptyView.setVisibility(View.GONE);
			if (null != emptyTeams) emptyTeams.setVisibility(View.GONE);
			showLoadingScreen(false);
			return false;
		}

		// Trimming comes after the length check, so "ab " passes with three characters and is sent
		// as "ab".
		searchText = searchText.trim();

		if (null == getSSActivity()) {
			return false;
		}

		// Each branch shows the spinner before queuing its request, and the reply handler in
		// apiCallback hides it again.
		if (searchDomain == GAMES) {
			Map<String, Object> params = new HashMap<>();
			params.put("teamName", searchText);
			params.put("offset", 0);
			params.put("count", 50);
			showLoadingScreen(true);
			mAPI.addRequestWhenConnected("recommended.games.search", params, new SearchCallbackProxy(searchText, this));
		} else if (searchDomain == TEAMS) {
			Map<String, Object> params = new HashMap<>();
			params.put("teamName", searchText);
			params.put("offset", 0);
			params.put("count", 50);
			TeamTier currentTier = teamTiersAdapter.getTeamTier();
			if (null != currentTier)
				params.put("teamTierId", currentTier.id);
			showLoadingScreen(true);
			mAPI.addRequestWhenConnected("recommended.teams.search", params, new SearchCallbackProxy(searchText, this));
		} else {
			doUserSearch();
		}

		return false;
	}

	/**
	 * User search sends the query under the key name, and adds the current user id when the API
	 * has one.
	 */
	protected void doUserSearch() {
		Map<String, Object> params = new HashMap<>();
		params.put("name", searchText);
		params.put("offset", 0);
		params.put("count", 50);
		if (null != mAPI && null != mAPI.getUserId())
			params.put("userId", mAPI.getUserId());
		showLoadingScreen(true);
		mAPI.addRequestWhenConnected("users.search", params, new SearchCallbackProxy(searchText, this));
	}

	/**
	 * Forwards API replies to the screen together with the query captured when the request was
	 * made, which lets apiCallback detect replies for text that has since changed; the other two
	 * callbacks are passed through unchanged.
	 */
	public class SearchCallbackProxy implements apiCallback {
		final FindGamesTeamsScreen target;
		final String searchTextAtRequest;

		SearchCallbackProxy(String str, FindGamesTeamsScreen target) {
			super();
			searchTextAtRequest = str;
			this.target = target;
		}

		@Override
		public void apiCallback(SSMap ssMap) {
			if (null != target)
				target.apiCallback(ssMap, searchTextAtRequest);
		}

		@Override
		public void collectionCallback(String method, SSMap ssMap) {
			if (null != target)
				target.collectionCallback(method, ssMap);
		}

		@Override
		public void methodCallback(SSMap ssMap) {
			if (null != target)
				target.methodCallback(ssMap);
		}
	}

	/**
	 * Click handling for the games ListView; any adapter other than gameAdapter is treated as a
	 * TeamCellAdapter.
	 */
	private class FindGamesTeamsCellSelectedListener implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

		protected Activity activity;

		public FindGamesTeamsCellSelectedListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View button, int i, long l) {
			SSActivity ssActivity = getSSActivity();
			Adapter adapter = adapterView.getAdapter();
			if(adapter == gameAdapter) {
				Integer gameId = ((GameCellAdapter)adapter).getGameIdAtIndex(i);
				// Only positive game ids open the score screen; other values are ignored.
				if(gameId > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("gameId", gameId.intValue());
					ScreenManager.activateScreen(ssActivity, new ScoreScreen(), bundle);
				}
			} else {
				// Positive team ids open the team screen, and -1 returns to the default screen, as
				// in the teams list listener.
				Integer teamId = ((TeamCellAdapter)adapter).getTeamIdAtIndex(i);
				if(teamId > 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("teamId", teamId.intValue());
					ScreenManager.activateScreen(ssActivity, new TeamScreen(), bundle);
				} else if (teamId == -1) {
					ScreenManager.activateScreen(ssActivity, AppScreen.DEFAULT);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}

	}
}
