/*
 * Shows one team's page: a header with name, mascot line, city, letter logo, gradient and follow
 * button, above a four-page pager (chat, games, photos, fans) that stays in step with a slide
 * menu. The team id comes from the fragment arguments or saved state, and `loadTeamData` queues
 * server requests tagged with this fragment. `apiCallback` and `collectionCallback` answer those
 * requests and collection updates by calling `refreshTeam`. `refreshTeam` reads cached collection
 * values and applies them to the views on the UI thread. The follow button sends a subscribe or
 * unsubscribe request, and that response triggers another refresh; `visiblePage` is the page index
 * shared by the pager, the menu and saved state.
 */
package com.velnemex.velnemex.screens;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnemex.velnemex.HorizontalGradient;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.fragments.GameCollectionFragment;
import com.velnemex.velnemex.fragments.PhotoCollectionFragment;
import com.velnemex.velnemex.fragments.TeamChatFragment;
import com.velnemex.velnemex.fragments.TeamFanCollectionFragment;
import com.velnemex.velnemex.util.Analytics;
import com.velnemex.velnemex.widgets.FollowButton;
import com.velnemex.velnemex.widgets.MascotLogoView;
import com.velnemex.velnemex.widgets.SlideMenu;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamScreen extends SSFragment implements View.OnClickListener, SlideMenu.OnSlideMenuListener, ViewPager.OnPageChangeListener, PhotoCollectionFragment.ClickHandler
{

	/**
	 * Team shown by this screen; 0 means none. `loadArgs` replaces it only with a positive id, and
	 * `refreshTeam`, `onResume` and the follow click do nothing while it is below 1.
	 */
	protected int currentTeamId = 0;

	protected TextView 	teamName	= null;
	protected TextView 	mascot 		= null;
	protected TextView	city		= null;
	protected MascotLogoView  mascotView  = null;
	protected HorizontalGradient gradientView = null;
	protected FollowButton followButton = null;
	protected ImageView bgImageView = null;

	protected ViewGroup topSection;
	protected SlideMenu slideMenu;

	protected PhotoCollectionFragment photoCollectionFragment;
	protected GameCollectionFragment gameCollectionFragment;
	protected TeamFanCollectionFragment teamFanCollectionFragment;
	protected TeamChatFragment teamChatFragment;

	ViewPager viewPager = null;
	private PagerAdapter pagerAdapter;
	/**
	 * Page index shared by both page listeners, `onResume`, `refreshTeam` and saved state; a value
	 * of -1 makes `onResume` and `refreshTeam` skip restoring the pager and menu selection.
	 */
	int visiblePage = 0;

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		// Save the params, can be loaded in onCreateView
		loadArgs(args);
	}

	/**
	 * Looks up the cached short team name keyed by the current id, returning an empty string
	 * rather than null when nothing is cached.
	 */
	public String getTeamName(){
		Map<String,Object> args = new HashMap<String,Object>() {{
			put("teamId", currentTeamId);
		}};
		String name = mAPI.collectionMan.getValueAsString("team/minTeamName", args);
		return (name != null) ? name : "";
	}

	protected void loadArgs(Bundle args)
	{
		if (args != null)
		{
			// `getInt` yields 0 for a missing key, so absent or non-positive ids leave the current
			// id alone; for example, id 0 keeps an earlier 12.
			int teamId = args.getInt("teamId");
			if (teamId > 0)
				currentTeamId = teamId;

			// Passing the current value as the default keeps it when the bundle has no page entry.
			visiblePage  = args.getInt("visiblePage", visiblePage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// If we have bundle args, load them
		if (savedInstanceState != null)
			loadArgs(savedInstanceState);

		View view = inflater.inflate(R.layout.team_screen, container, false);	

		topSection = (ViewGroup)view.findViewById(R.id.topsection);
		
		followButton = (FollowButton)topSection.findViewById(R.id.button);
		followButton.setOnClickListener(this);
		teamName = (TextView)topSection.findViewById(R.id.name);
		mascot = (TextView)topSection.findViewById(R.id.mascot);
		city = (TextView)topSection.findViewById(R.id.city);
		mascotView = (MascotLogoView)topSection.findViewById(R.id.letterView);
		mascotView.setDrawBorder(true);
		
		slideMenu = (SlideMenu)topSection.findViewById(R.id.slideMenu);

		viewPager = (ViewPager)view.findViewById(R.id.viewPager);
		// The child fragment manager is used because the pages are nested inside this fragment.
		pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Four titles of 0.25 width each, in the same order as the pager positions 0 to 3, so a
		// menu index can be used directly as a page index.
		ArrayList<Map<String,Object>> menuItems = new ArrayList<Map<String,Object>>();
		menuItems.add(new HashMap<String,Object> () {{
			put("title", "CHAT");
			put("widthPercW", new Float(.25));
		}});
		menuItems.add(new HashMap<String,Object> () {{
			put("title", "GAMES");
			put("widthPercW", new Float(.25));
		}});
		menuItems.add(new HashMap<String,Object> () {{
			put("title", "PHOTOS");
			put("title", "PHOTOS");
			put("widthPercW", new Float(.25));
		}});
		menuItems.add(new HashMap<String,Object> () {{
			put("title", "FANS");
			put("widthPercW", new Float(.25));
		}});
	
		slideMenu.setMenuTitles(menuItems);

		slideMenu.setOnMenuItemSelectedListener(this);

		bgImageView = (ImageView)topSection.findViewById(R.id.imageView);
		gradientView = (HorizontalGradient)topSection.findViewById(R.id.gradient);

		// Only queues requests; the views are filled later when `apiCallback` answers with
		// `refreshTeam`.
		loadTeamData();

		// Analytics
		Analytics.logEvent(mAPI, new HashMap<String,Object>() {{
			put("name", "Viewed Team");
			put("teamId", currentTeamId);
			put("teamUrl", "https://velnemex.com/teams/?teamId=" + currentTeamId);
		}});

		return view;
	}

	public void loadTeamData()
	{
		// Boxed final copy so the anonymous map initialisers below can capture the id.
		final Integer tid = this.currentTeamId;
		// The third argument is an absolute time six seconds from now, and `this` receives the
		// response in `apiCallback`.
		mAPI.addRequestWhenConnected("teams.get", new HashMap<String,Object>()
		{{
		    put("teamIds", new ArrayList<Integer>()
		    {{
               this.add(tid);
		    }});
		}}, System.currentTimeMillis() + 6000, this);

		// Get the composite game posts for this team
		mAPI.addRequestWhenConnected("games.posts.search", new HashMap<String,Object>()
		{{
		    put("teamId", tid);
			put("onlyComposites", true);
		}}, System.currentTimeMillis() + 6000, this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleanup
		if (slideMenu != null)
		{
			// Detaching the menu's children and listener stops the menu from calling back into
			// this destroyed fragment; clearing the image releases the loaded bitmap from the
			// view.
			slideMenu.removeChildViews();
			slideMenu.setOnMenuItemSelectedListener(null);
		}

		if (bgImageView != null)
			bgImageView.setImageResource(android.R.color.transparent);

		// Nulling these makes the adapter build fresh page fragments if `getItem` runs again.
		photoCollectionFragment = null;
		gameCollectionFragment = null;
		pagerAdapter = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the team id and the selected menu item
		outState.putInt("teamId", currentTeamId);
		// Saves the pager's actual item rather than `visiblePage`, falling back to 0 when the view
		// was never created.
		outState.putInt("visiblePage", viewPager != null ?  viewPager.getCurrentItem() : 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	    // With a valid team, registers for "teamCollection" changes keyed by this team id; they
	    // arrive in `collectionCallback`.
	    if (currentTeamId > 0)
		{
			// Ask to be notified of any updates related to this team
			final Integer tid = currentTeamId;
			mAPI.collectionMan.notifyMeOfCollectionObject(TeamScreen.this, "teamCollection", new HashMap<String,Object>() {{
				put("teamId", tid);
			}});

			// Requests the team again so that changes made while the screen was paused are shown.
			loadTeamData();
		}

		// Ensure we are showing the correct menu highlight
		if (visiblePage != -1)
		{
			// Jumps to the page without animation and matches the menu highlight to it.
			viewPager.setCurrentItem(visiblePage, false);
			slideMenu.setSelectedButton(visiblePage);
		}
	}

	@Override
	public void apiCallback(SSMap data)
	{
		final String method = data.getString("method");
		switch (method)
		{
			// Either follow response refreshes the header so the button reflects the new
			// subscribed list.
			case "users.teams.subscribe":
			case "users.teams.unsubscribe":
				refreshTeam();
				break;

			case "teams.get":
				// Any exception, such as a missing `teamIds` list, is swallowed and simply ends
				// handling of this response.
				try {
					SSMap res = data.getMap("response");
					if (res != null)
					{
						SSMap result = res.getMap("result");
						if (result != null)
						{
							// Request the data of the first past game of this team
							Map<String,Object> params = new HashMap<String,Object>();
							params.put("teamId", currentTeamId);
							// Reads the cached past games for this team and asks for the first one
							// only; its answer arrives in the "games.get" case.
							ArrayList<Integer> gameIds = (ArrayList)mAPI.collectionMan.getValue("team/pastGameIds", params);
							if (gameIds != null && gameIds.size() > 0)
							{
								final Integer gameId = gameIds.get(0);
								if (gameId != null)
								{
									mAPI.addRequestWhenConnected("games.get", new HashMap<String,Object>() {{
										put("gameIds", new ArrayList<Integer>() {{
										    this.add(gameId);
										}});
									}}, this);
								}
							}

							// Match one of the teams above to the current team
							ArrayList<Integer> teamIds = (ArrayList<Integer>)result.getObject("teamIds");
							// The int id is autoboxed, so `indexOf` matches it against the
							// returned Integer ids; the header is refreshed only if this team is
							// in the response.
							if (teamIds.indexOf(currentTeamId) != -1)
							{
								refreshTeam();
							}
						}
					}
				} catch (Exception ex) {
					// Ignored
				}
				break;

			case "games.get":
				try
				{
					SSMap res = data.getMap("response");
					if (res != null)
					{
						SSMap result = res.getMap("result");
						if (result != null)
						{
							ArrayList<Integer> gameIds = (ArrayList)result.getObject("gameIds");
							if (gameIds != null)
							{
								// An empty list throws here; the catch below turns that into no
								// refresh.
								Integer gid = gameIds.get(0);
								if (gid != null)
								{
									refreshTeam();
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// Ignored
				}
				break;
		}
	}

	@Override 
	public void methodCallback(SSMap data) {}	

	@Override
	public void collectionCallback(String method, SSMap values)
	{
		if ("teamCollection".equals(method))
		{
			// Make sure this method callback is related to me
			Integer teamId = (Integer)values.getObject("teamId");
			// Collection updates for other teams are ignored by comparing the id carried in the
			// values.
			if (teamId != null && teamId.intValue() == this.currentTeamId)
			{
				refreshTeam();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Keeps the menu highlight and the shared page index in step after a swipe.
		slideMenu.setSelectedButton(position);
		visiblePage = position;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (slideMenu != null)
		{
			// Re-selects the current page 250 ms later on the menu's own message queue, after the
			// configuration change has been handled.
			slideMenu.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					slideMenu.setSelectedButton(visiblePage);
				}
			}, 250);
		}
	}

	private void refreshTeam()
	{
		// Values are read from the collection cache first, then copied into final locals so the
		// Runnable can use them; views are touched only inside the Runnable posted to the UI
		// thread.
		if (currentTeamId >= 1)
		{
			Map<String,Object> params = new HashMap<String,Object>() {{
				put("teamId", currentTeamId);
			}};

			List<Integer> subscribed = mAPI.getSubscribedTeams();
			// The team counts as followed when its id is in the subscribed list; a null list means
			// not followed.
			boolean following = mAPI != null && subscribed != null && subscribed.contains(currentTeamId);
			String name = mAPI.collectionMan.getValueAsString("team/minTeamName", params);
			String mascot1 = mAPI.collectionMan.getValueAsString("team/mascot1", params);
			String teamCity = mAPI.collectionMan.getValueAsString("team/city", params);
			String state = mAPI.collectionMan.getValueAsString("team/state", params);
			final int c1 = (int)mAPI.collectionMan.getValueAsColor("team/color1", params);
			final int c2 = (int)mAPI.collectionMan.getValueAsColor("team/color2", params);
			ArrayList<Integer> imageUsedForLogoPictureIds = (ArrayList<Integer>)mAPI.collectionMan.getValue("team/mascotTeamPictureIds", params);
			ArrayList<Integer> imageUsedForBackgroundPictureIds = (ArrayList<Integer>)mAPI.collectionMan.getValue("team/backgroundTeamPictureIds", params);

			// One colour drives the follow button, slider and highlight.
			final int buttonColor = mApp.getUIManager().getTeamFollowButtonColor(currentTeamId, mAPI);

			final String backgroundPictureUrl;
			// Only the first id of each picture list is used, and only when it is an Integer; the
			// background uses the thumbnail URL, the logo the `max135Url` one, otherwise the URL
			// is null.
			if (imageUsedForBackgroundPictureIds != null && imageUsedForBackgroundPictureIds.size() > 0 && imageUsedForBackgroundPictureIds.get(0) instanceof Integer)
			{
				final Integer pictureId = (Integer)imageUsedForBackgroundPictureIds.get(0);
				if (pictureId != null)
				{
					Map<String,Object> args = new HashMap<String,Object>() {{
					    put("teamPictureId", pictureId);
					}};
					backgroundPictureUrl = mAPI.collectionMan.getValueAsString("teamPicture/thumbnailUrl", args);
				}
				else
				{
					backgroundPictureUrl = null;
				}
			}
			else
			{
				backgroundPictureUrl = null;
			}

			final String mascotPictureUrl;
			if (imageUsedForLogoPictureIds != null && imageUsedForLogoPictureIds.size() > 0 && imageUsedForLogoPictureIds.get(0) instanceof Integer)
			{
				final Integer pictureId = (Integer)imageUsedForLogoPictureIds.get(0);
				if (pictureId != null)
				{
					Map<String,Object> args = new HashMap<String,Object>() {{
					    put("teamPictureId", pictureId);
					}};
					mascotPictureUrl = mAPI.collectionMan.getValueAsString("teamPicture/max135Url", args);
				}
				else
				{
					mascotPictureUrl = null;
				}
			}
			else
			{
				mascotPictureUrl = null;
			}

			String letter1 = mAPI.collectionMan.getValueAsString("team/varsityLetter", params);
			final char letter;
			// The first character of the varsity letter, or a space when it is missing or empty.
			if (letter1 != null && letter1.length() > 0)
			{
				letter = letter1.charAt(0);
			}
			else
			{
				letter = ' ';
			}

			final boolean following1 = following;
			final String name1 = name;
			final String mascot2 = mascot1;
			final String city1 = teamCity;
			final String state1 = state;

			// `getActivity` is null once the fragment is detached, and then no view is updated.
			Activity act = getActivity();
			if (act != null)
			{
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without a background URL the bundled `highschool` drawable is loaded
						// instead.
						if (bgImageView != null && backgroundPictureUrl != null && !TextUtils.isEmpty(backgroundPictureUrl))
						{
							Picasso.with(getActivity()).load(backgroundPictureUrl).fit().centerCrop().into(bgImageView);
						}
						else
						{
							Picasso.with(getActivity()).load(R.drawable.highschool).into(bgImageView);
						}

						// Indicate current following status
						TeamScreen.this.followButton.setFollowing(following1);
						// Same colour as the menu but with alpha 200, so the button is partly
						// transparent.
						TeamScreen.this.followButton.setColor(Color.argb(200, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
						// Menu colors
						slideMenu.setSliderColor(buttonColor);
						slideMenu.setHighlightColor(buttonColor);
						slideMenu.setDisabledColor(Color.argb(255, 155, 155, 155));

						if (visiblePage != -1)
						{
							viewPager.setCurrentItem(visiblePage, false);
							slideMenu.setSelectedButton(visiblePage);
						}

						// Background gradient colors
						gradientView.setColors(c1, c2);

						// Team name, mascot and school city name and logo
						teamName.setText(name1);

						// An empty mascot leaves the previous mascot text in place.
						if (mascot2 != null && mascot2.length() > 0)
							mascot.setText("Home of the " + mascot2);

						// City "Springfield" with state "OH" shows "Springfield, OH"; an empty
						// city leaves the field unchanged and ignores the state.
						String theCity = city1;
						if (!TextUtils.isEmpty(theCity))
						{
							// If we have a city name, then append the state as well
							if (!TextUtils.isEmpty(state1))
							{
								theCity += ", " + state1;
							}

							city.setText(theCity);
						}

						// Varsity letter and mascot image (if available)
						mascotView.setData(c1, c2, letter, mascotPictureUrl);
					}
				});
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Subscription is judged from the cached subscribed list, then the opposite request is
		// sent; its response refreshes the header through `apiCallback`.
		if (view == followButton)
		{
			// Ignore if we don't have a current team
			if (currentTeamId >= 1)
			{
				Map<String,Object> params = new HashMap<String,Object>() {{
					put("teamId", currentTeamId);
				}};

				// Check the subscribed teams to determine if we are currently subscribed
				Boolean isSub = false;
				List<Integer> subscribed = mAPI.getSubscribedTeams();
				if (mAPI != null && subscribed != null)
					isSub = subscribed.contains(currentTeamId);

				// The spinner runs until `refreshTeam` sets the following state from the updated
				// list.
				followButton.waitSpin();

				if (!isSub.booleanValue())
				{
					// Analytics
					Analytics.logEvent(mAPI, new HashMap<String,Object>() {{
						put("name", "Followed Team");
						put("teamId", currentTeamId);
						put("teamUrl", "https://velnemex.com/teams/?teamId=" + currentTeamId);
					}});

					mAPI.addRequestWhenConnected("users.teams.subscribe", new HashMap<String,Object>() {{
						put("teamId", currentTeamId);
					}}, System.currentTimeMillis() + 6000, this);
				}
				else
				{
					mAPI.addRequestWhenConnected("users.teams.unsubscribe", new HashMap<String,Object>() {{
						put("teamId", currentTeamId);
					}}, System.currentTimeMillis() + 6000, this);
				}
			}
		}
	}

	@Override
	public void OnMenuItemSelected(int position)
	{
		// Menu taps animate the slide, unlike the restore in `onResume`, which jumps.
		visiblePage = position;

		// Slide the deck of cards
		viewPager.setCurrentItem(position, true);
		slideMenu.setSelectedButton(position);
	}

	/**
	 * Supplies the pages of the team screen's view pager
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Page fragments are cached in the outer fields, so a page that is recreated reuses the
		 * same instance.
		 */
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position)
			{
			case 0:
				if (teamChatFragment == null)
					teamChatFragment = new TeamChatFragment();

				teamChatFragment.setTeamId(currentTeamId);

				return teamChatFragment;

			case 1:
				if (gameCollectionFragment == null)
					gameCollectionFragment = new GameCollectionFragment();

				gameCollectionFragment.setTeamId(currentTeamId);

				return gameCollectionFragment;

			case 2:
				if (photoCollectionFragment == null)
					photoCollectionFragment = new PhotoCollectionFragment();

				photoCollectionFragment.setTeamId(currentTeamId);
				// The photo page reports taps back to this screen through `onClick(Integer)`.
				photoCollectionFragment.setClickHandler(TeamScreen.this);

				return photoCollectionFragment;

			case 3:
				if (teamFanCollectionFragment == null)
					teamFanCollectionFragment = new TeamFanCollectionFragment();

				teamFanCollectionFragment.setTeamId(currentTeamId);

				return teamFanCollectionFragment;

			default:
				break;
			}

			return null;
		}

		@Override
		public int getCount() {
			// Must match the four menu items so that indices agree.
			return 4;
		}
	}

	@Override
	public void onClick(Integer gamePostId) {
		if (gamePostId != null && gamePostId instanceof Integer)
		{
			Bundle args = new Bundle();
			// The Integer is unboxed and widened to long for the bundle.
			args.putLong("gamePostId", gamePostId);
			args.putBoolean("showGameLink", true);
			SSFragment postScreen = new NewGamePostScreen();
			ScreenManager.activateScreen(getSSActivity(), postScreen, args);
		}
	}
}
