/*
 * Shows the fans of one game in a vertical list, styled with each team's colors, first mascot
 * picture, varsity letter and mascot name, all read from the API's collection store by path and
 * game id. When the view is created, the adapter is built once, a team-choice dialog opens if no
 * team is selected yet, and a background task subscribes to fan and metric push events and submits
 * three searches: game fans, team subscribers and game metrics. Search responses and pushed events
 * come back through the callback methods and reach the adapter on the UI thread. The game id must
 * arrive through newInstance's arguments, since onCreate reads it only from there.
 */
package com.velnemex.velnemex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.FansListAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.moreactions.MoreDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment itself receives the games.fans.search response in apiCallback and the subscribed
 * events in methodCallback, while the team subscription and metric searches each use their own
 * anonymous callback.
 */
public class FansListFragment extends Fragment implements apiCallback {
	private static final String GAME_ID = "GAME_ID";
	/**
	 * Stays 0 when the fragment has no arguments, and 0 is then used as the game id in every
	 * lookup and request.
	 */
	private int gameId;
	/**
	 * Kept across view recreation, so the null check in onViewCreated builds it and sends the
	 * requests only once per fragment instance.
	 */
	private FansListAdapter fansListAdapter;
	private RecyclerView fansListView;
	private LinearLayoutManager linearLayoutMgr;
	/**
	 * Putting the id in the arguments bundle lets it survive when the framework recreates the
	 * fragment through its no-argument constructor.
	 */
	public static FansListFragment newInstance(int gameId) {
		Bundle args = new Bundle();
		args.putInt(GAME_ID, gameId);
		FansListFragment fragment = new FansListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			gameId = args.getInt(GAME_ID);
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fans_list_fragment, container, false);
	}
	
	@Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        

        // Final local copy so the anonymous AsyncTask and its callbacks can capture the id.
        final int gameId = this.gameId;
        final Activity act = this.getActivity();
        // All setup needs an SSActivity host with an app and an API; if any is missing the view
        // stays empty and no requests are made.
        if (act != null && act instanceof SSActivity) {
	        	final SSActivity ssAct = (SSActivity)act;
		        VelneMexApplication app = ssAct.getApp();
		        if (app != null) {
		        	
		        	final SSAPI api = app.getApi();
		        	if (api != null) {
		        		fansListView = (RecyclerView)v.findViewById(R.id.fans_list);
		        		
		        		// Every "game/..." path below is resolved against this gameId parameter.
		        		Map freqParams = new HashMap();
		        		freqParams.put("gameId", gameId);
		        		
		        		final int awayTeamColor1 = api.collectionMan.getValueAsColor("game/awayTeam/color1", freqParams);
		        		final int awayTeamColor2 = api.collectionMan.getValueAsColor("game/awayTeam/color2", freqParams);
		        		final int homeTeamColor1 = api.collectionMan.getValueAsColor("game/homeTeam/color1", freqParams);
		        		final int homeTeamColor2 = api.collectionMan.getValueAsColor("game/homeTeam/color2", freqParams);
		        		
		        		// Only the first picture id of each team is used; the mascot URL stays
		        		// null when the list is missing or empty or its first element is not an
		        		// Integer.
		        		final ArrayList<?> homeTeamPictures = (ArrayList<?>)api.collectionMan.getValue("game/homeTeam/mascotTeamPictureIds", freqParams);
		        		final ArrayList<?> awayTeamPictures = (ArrayList<?>)api.collectionMan.getValue("game/awayTeam/mascotTeamPictureIds", freqParams);
		        		String homeMascotUrl = null;
		        		if (homeTeamPictures != null && homeTeamPictures.size() > 0) {
		        			Object picId = homeTeamPictures.get(0);
		        			if (picId instanceof Integer && picId != null) {
		        				Map pictureParams = new HashMap();
		        				pictureParams.put("teamPictureId", (Integer)picId);
		        				homeMascotUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", pictureParams);
		        			}
		        		}
		        		
		        		String awayMascotUrl = null;
		        		if (awayTeamPictures != null && awayTeamPictures.size() > 0) {	
			        		Object picId = awayTeamPictures.get(0);
			        		if (picId instanceof Integer && picId != null) {
			        			Map pictureParams = new HashMap();
			        			pictureParams.put("teamPictureId", (Integer)picId);		        			
			        			awayMascotUrl = api.collectionMan.getValueAsString("teamPicture/max90Url", pictureParams);
			        		}
		        		}
		        		
		        		String homeVarsityUrl = api.collectionMan.getValueAsString("game/homeTeam/varsityLetter", freqParams);
		        		String awayVarsityUrl = api.collectionMan.getValueAsString("game/awayTeam/varsityLetter", freqParams);
		        		
		        		String unrootedHomeTeamName = api.collectionMan.getValueAsString("game/homeTeam/mascot1", freqParams);
		        		String unrootedAwayTeamName = api.collectionMan.getValueAsString("game/awayTeam/mascot1", freqParams);
		        		
		        		linearLayoutMgr = new LinearLayoutManager(act);
		        		fansListView.setLayoutManager(linearLayoutMgr);
		        		
		        		// Checked on every view creation, outside the adapter null check, so the
		        		// dialog can open again each time the view is rebuilt while the selection
		        		// is still empty or "notSelected".
		        		String teamSelection = (String)api.collectionMan.getValue("game/_teamSelection", freqParams);
		        		if (TextUtils.isEmpty(teamSelection) || "notSelected".equals(teamSelection)) {
		        			MoreDialog md = MoreDialog.newChangeRootingInstance(ssAct, gameId, MoreDialog.NEXT_NONE);
		        			md.show(ssAct.getSupportFragmentManager(), "more_dialog");
		        		}
		        		
		        		if (fansListAdapter == null) {
			        		fansListAdapter = new FansListAdapter();
			        		fansListAdapter.setGameId(gameId);
			        		fansListAdapter.setApiCollectionMgr(api.collectionMan);
			        		
			        		// set the DPI
			        		DisplayMetrics metrics = new DisplayMetrics();
			        		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			        		// Passes the raw density in dots per inch, such as 480 on an xxhdpi
			        		// screen.
			        		fansListAdapter.setDpi(metrics.densityDpi);
			        		fansListAdapter.setColors(awayTeamColor1, awayTeamColor2, homeTeamColor1, homeTeamColor2);
			        		fansListAdapter.setPhotos(awayVarsityUrl, homeVarsityUrl, awayMascotUrl, homeMascotUrl);
			        		fansListAdapter.setTeamNames(unrootedAwayTeamName, unrootedHomeTeamName);
			        		fansListAdapter.setActivity(ssAct);
			        		
		        			// Registration and request setup run off the UI thread; the results
		        			// come back through callbacks, which is why each one posts its adapter
		        			// update with runOnUiThread.
		        			AsyncTask<Void, Void, Void> asyncRes = new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									
									// use ids that were passed in as the search criterion
					        		Map searchParams = new HashMap();
					        		// A one-element list, for example [42] for game 42, because
					        		// the search takes a list of games.
					        		ArrayList<Integer> gameIds = new ArrayList<Integer>(Arrays.asList(gameId));
					        		searchParams.put("gameIds", gameIds);
					        		searchParams.put("count", 1000);
					        		// ask for metric notifications
					        		api.notifyMeOfMethodResult(FansListFragment.this, "events.gameMetricUpdate", new HashMap());
					        		api.notifyMeOfMethodResult(FansListFragment.this, "events.gameFanAdd", new HashMap());
					        		api.notifyMeOfMethodResult(FansListFragment.this, "events.gameFanUpdate", new HashMap());
					        		
					        		// The reply to this search lands in this fragment's
					        		// apiCallback, which reads the gameFanCollection.
					        		api.addRequestWhenConnected("games.fans.search", searchParams, FansListFragment.this);
					        		
					        		// get team ids
					        		Map gameIdParams = new HashMap();
					        		gameIdParams.put("gameId", gameId);
					        		// Team ids come from the local collection store, not the
					        		// network, so they hold whatever is stored for this game.
					        		Integer homeTeamId = (Integer)api.collectionMan.getValue("game/homeTeamId", gameIdParams);
					        		Integer awayTeamId = (Integer)api.collectionMan.getValue("game/awayTeamId", gameIdParams);
					        		
					        		searchParams = new HashMap();
					        		searchParams.put("teamIds", new ArrayList<Integer>(Arrays.asList(homeTeamId, awayTeamId)));
					        		searchParams.put("count", 100); // limit the list to 100 users
					        		// Unwraps response.result.collections.userCollection.list; if
					        		// any level is missing the reply is dropped without changing
					        		// the adapter.
					        		api.addRequestWhenConnected("teams.subscriptions.search", searchParams, new apiCallback() {
										
										@Override
										public void methodCallback(SSMap message) {
											
										}
										
										@Override
										public void collectionCallback(String collectionName, SSMap collection) {
											
										}
										
										@Override
										public void apiCallback(SSMap response) {
											SSMap responseMap = response.getMap("response");
											if (responseMap != null) {
												SSMap resultMap = responseMap.getMap("result");
												if (resultMap != null) {
													SSMap collectionsMap = resultMap.getMap("collections");
													if (collectionsMap != null) {
														SSMap fanCollectionMap = collectionsMap.getMap("userCollection");
														if (fanCollectionMap != null) {
															final ArrayList fans = (ArrayList)fanCollectionMap.getObject("list");
															if (fans != null) {
																// plug the list in
																ssAct.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		fansListAdapter.setSubscribedUsers(fans);
																	}
																	
																});
															}
														}
													}
												}
											}
										}
									});
					        		searchParams = new HashMap();
					        		searchParams.put("gameIds", new ArrayList<Integer>(Arrays.asList(gameId)));
					        		// No count is given here, unlike the two searches above.
					        		api.addRequestWhenConnected("games.metrics.search", searchParams, new apiCallback() {

										@Override
										public void apiCallback(SSMap response) {
											SSMap responseMap = response.getMap("response");
											if (responseMap != null) {
												SSMap resultMap = responseMap.getMap("result");
												if (resultMap != null) {
													SSMap collectionsMap = resultMap.getMap("collections");
													if (collectionsMap != null) {
														SSMap metricCollectionMap = collectionsMap.getMap("gameMetricCollection");
														if (metricCollectionMap != null) {
															// This replaces the adapter's metric list, the same
															// way metric push events do in methodCallback.
															final ArrayList metricList = (ArrayList)metricCollectionMap.getObject("list");
															if (metricList != null) {
																// plug the list in
																ssAct.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		fansListAdapter.setMetrics(metricList);
																	}
																	
																});																
															}
														}
													}
												}
											}
										}

										@Override
										public void methodCallback(SSMap message) {
											
										}

										@Override
										public void collectionCallback(String collectionName, SSMap collection) {
											
										}
									});
									return null;
								}
	        				};
	        				// Starts the task once; because the adapter check above guards it, a
	        				// rebuilt view does not send the requests again.
	        				asyncRes.execute();
		        		}
		        		// Runs on every view creation, so a new RecyclerView reuses the existing
		        		// adapter and the data it already holds.
		        		fansListView.setAdapter(fansListAdapter);
		        	}
	        	}
	        }
	}
	

	/**
	 * Handles the games.fans.search reply by replacing the whole fan list through setFans, whereas
	 * pushed fan events merge through updateFans; the reply is ignored if the adapter is not built
	 * yet or the fragment is no longer attached to an activity.
	 */
	@Override
    public void apiCallback(SSMap message)
    {
        SSMap response = message.getMap("response");
        if (response != null && fansListAdapter != null) {
        	SSMap result = response.getMap("result");
        	if (result != null) {
	            SSMap collMap = result.getMap("collections");
	            if (collMap != null) {
	            	SSMap fanColl = collMap.getMap("gameFanCollection");
	            	if (fanColl != null) {
	            		final ArrayList fans = (ArrayList)fanColl.getObject("list");
	            		if (fans != null) {
	            			Activity act = getActivity();
	            			if (act != null) {
	            				act.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fansListAdapter.setFans(fans);
									}
	            					
	            				});
	            			}
	            		}
	            	}
	            }
        	}
        }
    }
    
    /**
     * Collection updates are not used by this fragment.
     */
    @Override
    public void collectionCallback(String collectionName, SSMap collection) {

    }
    /**
     * Dispatches pushed events by method name: a metric update replaces the metrics, a fan add or
     * fan update passes the changed fans to updateFans, and any other method is ignored, as is an
     * event that arrives while the fragment is detached.
     */
    @Override
	public void methodCallback(SSMap message) {
		Activity curAct = getActivity();
    	if (curAct == null) return;
    	
    	String method = message.getString("method");
    	SSMap params = message.getMap("params");
    	if (params != null) {
    		SSMap collectionsMap = params.getMap("collections");
    		
    		if (collectionsMap != null) {    			
    			// The "collections" map is required for both event kinds, so an event without it
    			// changes nothing.
    			if ("events.gameMetricUpdate".equals(method)) {
    				SSMap metricMap = collectionsMap.getMap("gameMetricCollection");
					if (metricMap != null) {
						final ArrayList metrics = (ArrayList)metricMap.getObject("list");
						if (metrics != null) {
							curAct.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fansListAdapter.setMetrics(metrics);
								}
								
							});
														
						}
					}
		        } else if ("events.gameFanAdd".equals(method) || "events.gameFanUpdate".equals(method)) {
	    			SSMap fanMap = collectionsMap.getMap("gameFanCollection");
					if (fanMap != null) {
						final ArrayList fanList = (ArrayList)fanMap.getObject("list");
						if (fanList != null && curAct != null) {
							curAct.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fansListAdapter.updateFans(fanList);
								}
								
							});
							
						}
					} 
		        
		        } 
    		}
    	}
		
	}
}
