/*
 * Keeps a process-wide set of muted user ids, filled by the "users.muted.search" request and read
 * through isMuted. Mute and unmute calls send "users.muted.add" or "users.muted.remove" with the
 * target id, optionally behind a modal progress dialog. When the server answers, a background
 * thread queues a refetch of the whole list and closes the dialog two seconds later. Each refetch
 * clears and rebuilds the set, then broadcasts MuteListUpdated locally so views can redraw. Until
 * initialize has run and its reply arrived, the set is empty and isMuted answers false for
 * everyone.
 */
package com.velnemex.velnemex.util;

import android.app.ProgressDialog;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.util.api.ApiCallbackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MuteManager {
	private static MuteManager		instance	= null;

	/**
	 * Intent action sent through LocalBroadcastManager after every refetch; receivers register for
	 * this string.
	 */
	public static final String 		MuteListUpdated		= "mute_list_updated";

	/**
	 * Replaced as a whole by each refetch, never edited per mute or unmute call.
	 */
	private Set<Integer>			muteList	= new HashSet<>();

	protected MuteManager() {

	}

	public static MuteManager getInstance() {
		if (instance == null) {
			instance = new MuteManager();
		}
		return instance;
	}

	public void initialize (final SSActivity ctx, SSAPI api) {
		updateMuteList(ctx, api);
	}

	/**
	 * Reflects only the last fetched list, so a user muted moments ago reads false until the
	 * refetch started in updateMuteStatus completes.
	 */
	public boolean isMuted (int userId) {
		return muteList.contains(userId);
	}

	public void muteUser (SSActivity activity, int muteduserId) {
		muteUser(activity, muteduserId, false);
	}

	public void muteUser (SSActivity activity, int muteduserId, boolean showProgress) {
		updateMuteStatus(activity, muteduserId, "Mute User", "Muting User...", "users.muted.add", showProgress);
	}

	public void unmuteUser (SSActivity activity, int muteduserId) {
		unmuteUser(activity, muteduserId, false);
	}

	public void unmuteUser (SSActivity activity, int muteduserId, boolean showProgress) {
		updateMuteStatus(activity, muteduserId, "Unmute User", "Unmuting User...", "users.muted.remove", showProgress);
	}

	private void updateMuteList (final SSActivity ctx, SSAPI api) {
		api.addRequestWhenConnected("users.muted.search", new HashMap<String, Object>(), new apiCallback() {
			@Override
			public void apiCallback(SSMap data) {
				SSMap list = ApiCallbackUtil.getCollectionFromMethod(data, "users.muted.search", "userCollection");

				// Clearing before the null check means a reply without a user list empties the set
				// instead of keeping old ids.
				muteList.clear();

				ArrayList users = ApiCallbackUtil.getArrayListFromCollection(list);
				if (users != null) {
					for (int i = 0; i < users.size(); i++) {
						int userId = ApiCallbackUtil.getUserFromList(users, i).getUserId();
						muteList.add(userId);
					}
				}

				// let interested views know the mute list changed
				Intent intent = new Intent(MuteListUpdated);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
			}

			@Override
			public void methodCallback(SSMap data) {
			}

			@Override
			public void collectionCallback(String collection, SSMap data) {

			}
		});
	}

	/**
	 * Shared by mute and unmute: title and loadingMessage only feed the optional dialog, and
	 * method picks the server call.
	 */
	private void updateMuteStatus (SSActivity activity, int muteduserId, String title, String loadingMessage, String method, boolean showProgress) {

		final ProgressDialog progress;
		if (showProgress) {
			progress = ProgressDialog.show(activity, title, loadingMessage, true);
		} else {
			progress = null;
		}

		// With no application or API, no request is made and a shown dialog is closed at once so
		// it does not stay on screen.
		VelneMexApplication app = activity.getApp();
		if (app != null) {
			final SSAPI api = app.getApi();
			if (api != null) {
				Map<String, Object> muteParamsCall = new HashMap<>();
				muteParamsCall.put("mutedUserId", muteduserId);

				api.addRequestWhenConnected(method, muteParamsCall, new apiCallback() {
					@Override
					public void apiCallback(SSMap data) {
						// Runs off the callback thread so the sleep does not block it; the
						// dismissal is posted back with runOnUiThread because dialogs must be
						// touched on the main thread.
						Thread thread = new Thread () {
							@Override
							public void run() {
								try {
									updateMuteList(activity, api);

									// updateMuteList only queues its request, so this fixed pause,
									// not the reply, decides when the dialog closes.
									Thread.sleep(2000);

									if (progress != null) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progress.dismiss();
											}
										});
									}
								} catch (Exception e) {
									// ignore
								}
							}
						};
						thread.start();
					}

					@Override
					public void methodCallback(SSMap data) {
					}

					@Override
					public void collectionCallback(String collection, SSMap data) {
					}
				});
			} else if (progress != null) {
				progress.dismiss();
			}
		} else if (progress != null) {
			progress.dismiss();
		}
	}

}
