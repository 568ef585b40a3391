/*
 * Lists the teams a user follows and marks the ones that user manages as general manager. A
 * profileId of -1 means the logged-in user. onCreateView sets up the list and queues a
 * users.teams.subscriptions.search request. Its callback gathers managed team ids and followed
 * team ids from the reply, then updates the adapter or shows an empty message on the UI thread.
 * onSetTopIndex records the scroll position, and each later update restores it.
 */
package com.velnemex.velnemex.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.TeamCellSelectedListener;
import com.velnemex.velnemex.adapters.ProfileTeamCellAdapter;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays a list of teams.
 *
 */
public class ProfileTeamsScreen extends SSFragment
{
	protected ListView 				listView	        = null;
	protected ProfileTeamCellAdapter 			adapter		        = null;

	protected TextView      emptyTextView       = null;

	protected int profileId = -1;
	protected boolean profileMode = false;

	/**
	 * Together with top, this is the scroll position restored by setSelectionFromTop after the
	 * team list changes. Both start at 0, which is the top of the list.
	 */
	protected int index = 0;
	protected int top = 0;

	@Override
	public void setArguments(Bundle bundle)
	{
		super.setArguments(bundle);
		handleArguments(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("profile_id", this.profileId);
	}

	/**
	 * A bundle without "profile_id" resets the id to -1, the logged-in user. A null bundle keeps
	 * the current value.
	 */
	protected void handleArguments(Bundle bundle)
	{
		if(bundle == null)
		{
			return;
		}

		this.profileId = bundle.getInt("profile_id", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		super.onCreateView(inflater, container, bundle);

		// On a first creation the bundle is null, so the id given through setArguments is kept.
		handleArguments(bundle);
		
		View rootView = inflater.inflate(R.layout.generic_list, container, false);
		
		listView = (ListView) rootView.findViewById(R.id.RGF_listView);
		TeamCellSelectedListener teamCellSelectedListener = new TeamCellSelectedListener(getSSActivity());
		
		emptyTextView = (TextView) rootView.findViewById(R.id.RGF_emptyTextView);
		emptyTextView.setText(getResources().getString(R.string.no_teams_followed_msg));
		
		listView.setOnItemSelectedListener(teamCellSelectedListener);
		listView.setOnItemClickListener(teamCellSelectedListener);
		
		adapter = new ProfileTeamCellAdapter(getSSActivity());
		listView.setAdapter(adapter);
		
		SSActivity activity = getSSActivity();
		if(activity != null)
		{
			// Profile mode applies only when viewing someone other than the logged-in user.
			if(this.profileId != -1 && this.profileId != activity.getApp().getApi().getUserId())
			{
				this.profileMode = true;
			}
			else
			{
				this.profileMode = false;
			}
			
			Map searchParams = new HashMap();
			searchParams.put("userId", this.profileId);
			searchParams.put("sortBy", "alpha");

			try
			{
				final SSActivity currentActivity = activity;
				
				this.mAPI.addRequestWhenConnected("users.teams.subscriptions.search", searchParams, new apiCallback()
				{
					@Override
					public void apiCallback(final SSMap apiResponse)
					{
						try
						{
							SSMap response = apiResponse.getMap("response");
							if(response == null){return;}
							
							SSMap result = response.getMap("result");
							if(result == null){return;}
							
							SSMap collections = result.getMap("collections");
							if(collections == null){return;}
							
							// Get a list of team IDs that the user manages
							final ArrayList<Integer> managerList = new ArrayList<Integer>();
							SSMap generalManagerCollection = collections.getMap("generalManagerCollection");
							if(generalManagerCollection != null)
							{
								final ArrayList gmList = (ArrayList) generalManagerCollection.getObject("list");
								if(gmList != null)
								{
									for(Object o : gmList)
									{
										if(o instanceof Map)
										{
											Map gmInfo = (Map) o;
											int userId = (Integer) gmInfo.get("userId");
											
											// An entry counts if its userId matches profileId.
											// When profileId is -1, it counts if it matches the
											// logged-in user's id. If userId or teamId is missing,
											// the cast throws, and the outer catch drops the rest
											// of the reply.
											if(userId == profileId || (profileId == -1 && userId == currentActivity.getApp().getApi().getUserId()))
												managerList.add((Integer) gmInfo.get("teamId"));
										}
									}
								}
							}
							
							SSMap userTeamSubscriptionCollection = collections.getMap("userTeamSubscriptionCollection");
							// Without this collection no UI update happens, and the list keeps its
							// previous state.
							if(userTeamSubscriptionCollection != null)
							{
								final ArrayList list = (ArrayList) userTeamSubscriptionCollection.getObject("list");
								
								final ArrayList<Integer> teamList = new ArrayList<Integer>();
								if(list != null)
								for(Object o : list)
								{
									if(o instanceof Map)
									{
										Map info = (Map) o;
										Integer teamId = (Integer) info.get("teamId");
										
										teamList.add(teamId);
									}
								}
								
								currentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// A null or empty subscription list shows the empty
										// message and clears the adapter's teams. Otherwise the
										// manager and team ids are handed over.
										if(list == null || list.size() <= 0)
										{
											emptyTextView.setVisibility(View.VISIBLE);
											adapter.setTeamList(null);
											listView.setVisibility(View.GONE);
										}
										else
										{
											emptyTextView.setVisibility(View.GONE);
											listView.setVisibility(View.VISIBLE);
											adapter.setManaged(managerList);
											adapter.setTeamList(teamList);
											// Gives the adapter this fragment, then scrolls back
											// to the position last stored by onSetTopIndex.
											adapter.setOnSetTopIndex(ProfileTeamsScreen.this);
											listView.setSelectionFromTop(index, top);
										}
										adapter.notifyDataSetChanged();
									}									
								});
							}
						}
						catch(Exception e)
						{
							// Silent fail
						}
					}

					@Override
					public void methodCallback(SSMap data)
					{

					}

					@Override
					public void collectionCallback(String collectionId, SSMap data)
					{

					}
				});
			}
			catch(Exception e)
			{
				// Silent fail
			}
		}
		
		return rootView;
	}
	
	/**
	 * Stores the first visible row and its pixel offset below the list's top padding. For example,
	 * if row 3 is first and its top is at -20 with a padding of 8, index becomes 3 and top becomes
	 * -28. An empty list stores an offset of 0.
	 */
	public void onSetTopIndex()
	{
		// Save the current position so we can restore it later
		index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
	}
	
	@Override
	public void setupActionBar()
	{
		SSActivity activity = getSSActivity();
		if(activity != null)
		{
			activity.resetOptionsMenu();
			// A profileId of -1 means the logged-in user's own teams. Otherwise the title is the
			// cached display name of that user.
			if(profileId == -1)
			{
				activity.setActionBarTitle("My Teams");
			}
			else
			{
				Map params = new HashMap();
				params.put("userId", this.profileId);
				String displayName = activity.getApp().getApi().collectionMan.
						getValueAsString("user/displayName", params);
				activity.setActionBarTitle(displayName);
			}
			activity.invalidateOptionsMenu();
		}
	}
}
