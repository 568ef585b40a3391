/*
 * Shows the picture and video posts created by one user as a list of cards. The profile id comes
 * from the fragment arguments or the saved state. onCreateView builds the list and queues a
 * games.posts.search request with this fragment as the callback. apiCallback turns the reply into
 * CardInfo entries and hands them to the adapter on the UI thread. A local broadcast receiver,
 * created in onCreateView and registered only between onResume and onPause, redraws the cards when
 * the mute list changes.
 */
package com.velnemex.velnemex.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.adapters.CardInfo;
import com.velnemex.velnemex.adapters.CardsAdapter;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Displays photos and videos posted by a user.
 *
 */
public class ProfileMediaScreen extends SSFragment implements apiCallback
{
	/**
	 * Created in onCreateView, which the fragment lifecycle runs before onResume, so it exists
	 * when onResume registers it.
	 */
	protected BroadcastReceiver muteListUpdatedReceiver;
	protected View 		rootView;
	protected CardsAdapter cardsAdapter;
	protected ListView listView;
	/**
	 * Not given an initial value here, so it stays 0 until an argument or saved state supplies
	 * "profile_id".
	 */
	protected int profileId;

	@Override
	public void setArguments(Bundle bundle)
	{
		super.setArguments(bundle);
		handleArguments(bundle);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		if(bundle != null)
		{
			bundle.putInt("profile_id", profileId);
		}
	}

	/**
	 * The current profileId is the fallback, so a bundle without "profile_id" leaves the value
	 * already set by setArguments in place.
	 */
	protected void handleArguments(Bundle bundle)
	{
		if(bundle != null)
		{
			this.profileId = bundle.getInt("profile_id", profileId);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(muteListUpdatedReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.registerReceiver(muteListUpdatedReceiver, new IntentFilter("mute_list_updated"));
	}

	@Override
	public void setupActionBar()
	{
		SSActivity activity = getSSActivity();
		if(activity != null)
		{
			activity.resetOptionsMenu();
			// A profileId of -1 gets the generic "Media" title; any other value uses the cached
			// display name for that user.
			if(profileId == -1)
			{
				activity.setActionBarTitle("Media");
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

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstance)
	{
		super.onCreateView(inflater, container, savedInstance);
		
		// savedInstance is null on a first creation, and handleArguments then does nothing.
		handleArguments(savedInstance);

		// Only redraws the existing cards; the post list is not fetched again.
		muteListUpdatedReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(cardsAdapter !=  null)
				{
					cardsAdapter.notifyDataSetChanged();
				}
			}
		};

		final SSActivity activity = getSSActivity();
		// Returning before inflation leaves rootView, listView and cardsAdapter unset.
		if(activity == null){return null;}

		rootView = inflater.inflate(R.layout.profile_media_screen, container, false);

		listView = (ListView)rootView.findViewById(R.id.list_view);
		cardsAdapter = new CardsAdapter(this.getSSActivity(), mAPI, listView);

		listView.post(new Runnable()
		{
			@Override
			public void run()
			{
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
					}
				});
			}
		});
		
		listView.setAdapter(cardsAdapter);
		
		// Asks for up to 100 picture or video posts whose creator is this profile.
		Map mediaSearchParams = new HashMap();
		mediaSearchParams.put("count", 100);
		mediaSearchParams.put("includeGames", true);
		mediaSearchParams.put("gamePostTypes", new String[] { "picture", "video" });
		ArrayList<Integer> creatorIds = new ArrayList<Integer>();
		creatorIds.add(profileId);
		mediaSearchParams.put("creatorUserIds", creatorIds);
		// Queued until the API is connected; the reply arrives in apiCallback below.
		mAPI.addRequestWhenConnected("games.posts.search",  mediaSearchParams, this);
		
		return rootView;
	}

	@Override
	public void apiCallback(SSMap apiResponse)
	{
		String method = apiResponse.getString("method");
		// Replies for any other method are ignored.
		if("games.posts.search".equals(method))
		{
			// Any missing level of response/result/collections/gamePostCollection/list ends the
			// update silently and leaves the current cards as they are.
			final SSActivity activity = getSSActivity();
			if(activity == null){return;}
			
			SSMap responseMap = apiResponse.getMap("response");
			if(responseMap == null){return;}
			
			SSMap result = responseMap.getMap("result");
			if(result == null){return;}
			
			SSMap collections = result.getMap("collections");
			if(collections == null){return;}
			
			SSMap gamePostCollection = collections.getMap("gamePostCollection");
			if(gamePostCollection == null){return;}
			
			final ArrayList gamePostList = (ArrayList) gamePostCollection.getObject("list");
			if(gamePostList == null){return;}
			
			final ArrayList<CardInfo> cardsList = new ArrayList<CardInfo>();
			
			Iterator i = gamePostList.iterator();
			while(i.hasNext())
			{
				Object o = i.next();
				if(o instanceof Map)
				{
					Map postInfo = (Map) o;
					// Posts without a non-null compositeId are skipped.
					if(postInfo.containsKey("compositeId") && postInfo.get("compositeId") != null)
					{
						// Stays -1 unless gamePostId is a Long or an Integer; an Integer such as
						// 42 widens to 42L.
						long postId = -1;
						Object objPostId = postInfo.get("gamePostId");
						if(objPostId != null)
						{
							if(objPostId instanceof Long)
								postId = (Long) objPostId;
							else if(objPostId instanceof Integer)
								postId = (Integer) objPostId;
						}
						
						cardsList.add(new CardInfo(CardInfo.Type.GAME_POST, postId));
					}
				}
			}
	
			// Populate ListView with post data
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The title is set again here, after the reply has arrived.
					setupActionBar();
					
					cardsAdapter.setCardsList(cardsList);
	
					activity.showLoadingScreen(false);
	
					// Invalidate listview data after 100ms delay.
					listView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Redraws the rows a second time after they have been laid out with
							// the new list.
							cardsAdapter.notifyDataSetChanged();
						}
					}, 100);
				}
			});
		}
	}
	
}
