/*
 * Shows the user's notifications in a RecyclerView backed by NotificationsAdapter and keeps that
 * list current. onCreateView builds the view once and wires tap routing, pull-to-refresh,
 * swipe-to-dismiss and three broadcast receivers that reload or rebind the list. It then queues a
 * request that marks every notification read and clears the notification manager's total count.
 * onDestroy unregisters those receivers. setupActionBar, called after each adapter refresh, offers
 * a "Clear All" action only while the list has items, and actionButtonClicked sends the bulk
 * read-and-hide request behind that action.
 */
package com.velnemex.velnemex.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSActivity;
import com.velnemex.velnemex.SSFragment;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.VelneMexApplication;
import com.velnemex.velnemex.adapters.NotificationsAdapter;
import com.velnemex.velnemex.apiCallback;
import com.velnemex.velnemex.notifications.SSNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationsScreen extends SSFragment {
    private static final String TAG = "NotificationsScreen";

    RecyclerView notificationsList;
    NotificationsAdapter notificationsAdapter;
    LinearLayoutManager linearLayoutMgr;
    View rootView;
    View noNotificationsMsg;

    /**
     * Both local receivers only reload the adapter; they are kept as separate objects so each can
     * be registered for its own action string and later unregistered in onDestroy.
     */
    BroadcastReceiver incomingNotificationReceiver;
    BroadcastReceiver incomingNotificationReceiver2;
    /**
     * Rebinds the existing rows on every system time tick without fetching anything new.
     */
    BroadcastReceiver updateTimeReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final SSActivity activity = getSSActivity();

        // Without an SSActivity nothing can be built, so no view is returned.
        if(activity == null)
            return null;

        //reuse the already inflated view
        if(rootView != null)
            return rootView;

        activity.showLoadingScreen(true);

        rootView = inflater.inflate(R.layout.notifications_screen, container, false);

        noNotificationsMsg = rootView.findViewById(R.id.no_notifications_msg);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        linearLayoutMgr = new LinearLayoutManager(activity);

        //assign list viewer and associate layout manager
        notificationsList = rootView.findViewById(R.id.notifications_list);
        notificationsList.setLayoutManager(linearLayoutMgr);

        // If the app object or its API is missing, the list gets no adapter and no receivers or
        // swipe handling are set up, but the total count below is still cleared.
        VelneMexApplication appObj = activity.getApp();
        if(appObj != null) {
            final SSAPI api = appObj.getApi();

            if(api != null) {
                notificationsAdapter = new NotificationsAdapter(api, activity);

                notificationsAdapter.setOnClickListener(new NotificationsAdapter.ClickedListener() {
                    @Override
                    public void onClicked(Map notif) {
                        // The tapped item is a plain Map, so Gson serializes it to a JSON string
                        // that is parsed back into the JSONObject routeJsonNotification takes. Any
                        // failure in that round trip is logged at info level and the tap is
                        // otherwise ignored.
                        Gson gson = new Gson();
                        try {
                            SSNotificationManager.getInstance().routeJsonNotification(activity, new JSONObject(gson.toJson(notif)), "");
                        }
                        catch(Exception e) {
                            Log.i(TAG, "Error in JSON parsing: " + e);
                        }
                    }
                });

                notificationsAdapter.setOnRefreshListener(new NotificationsAdapter.RefreshedListener() {
                    @Override
                    public void onRefreshed() {
                        // Runs after every adapter refresh. With 0 items the empty-list message is
                        // shown; with 1 or more it is removed from layout with GONE.
                        setupActionBar();

                        if (notificationsAdapter.getItemCount() < 1)
                            noNotificationsMsg.setVisibility(View.VISIBLE);
                        else
                            noNotificationsMsg.setVisibility(View.GONE);
                    }
                });

                notificationsList.setAdapter(notificationsAdapter);
                // Initial load of the list, after the adapter is attached to the RecyclerView.
                notificationsAdapter.refresh();

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh uses the refresh overload that receives the
                        // SwipeRefreshLayout, unlike the other refresh calls in this screen.
                        notificationsAdapter.refresh(swipeRefreshLayout);
                    }
                });

                incomingNotificationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (notificationsAdapter != null)
                            notificationsAdapter.refresh();
                    }
                };

                incomingNotificationReceiver2 = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (notificationsAdapter != null)
                            notificationsAdapter.refresh();
                    }
                };

                // These are LocalBroadcastManager registrations, so they must be removed through
                // LocalBroadcastManager as well, not through the activity.
                LocalBroadcastManager.getInstance(activity).registerReceiver(incomingNotificationReceiver, new IntentFilter("notification_manager_incoming"));
                LocalBroadcastManager.getInstance(activity).registerReceiver(incomingNotificationReceiver2, new IntentFilter("notification_manager_update"));

                updateTimeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (notificationsAdapter != null)
                            notificationsAdapter.notifyDataSetChanged();
                    }
                };
                // The system sends TIME_TICK once a minute and delivers it only to receivers
                // registered in code. This one is registered on the activity, so onDestroy
                // unregisters it there.
                activity.registerReceiver(updateTimeReceiver, new IntentFilter("android.intent.action.TIME_TICK"));

                // A drag flag of 0 disables reordering, and both horizontal directions are allowed
                // as swipes.
                ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        if(swipeDir == ItemTouchHelper.RIGHT || swipeDir == ItemTouchHelper.LEFT) {
                            int pos = viewHolder.getAdapterPosition();
                            // The position comes from the swiped holder, and the null check skips
                            // any row for which the adapter returns no item.
                            Map notif = notificationsAdapter.getItemAt(pos);
                            if(notif != null) {
                                // Marks this single notification both read and hidden. The ids
                                // list holds just the one userNotificationId because the request
                                // takes a list.
                                Map params = new HashMap();
                                params.put("isRead", true);
                                params.put("isHidden", true);
                                ArrayList ids = new ArrayList();
                                ids.add(notif.get("userNotificationId"));
                                params.put("userNotificationIds", ids);

                                // The row is not removed locally here; the list is reloaded only
                                // from apiCallback, and runOnUiThread moves that reload onto the
                                // UI thread.
                                api.addRequestWhenConnected("users.notifications.update", params, new apiCallback() {
                                    @Override
                                    public void collectionCallback(String s, SSMap ssMap) {
                                    }

                                    @Override
                                    public void apiCallback(SSMap ssMap) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (notificationsAdapter != null)
                                                    notificationsAdapter.refresh();
                                            }
                                        });
                                    }

                                    @Override
                                    public void methodCallback(SSMap ssMap) {
                                    }
                                });
                            }
                        }
                    }
                };

                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                itemTouchHelper.attachToRecyclerView(notificationsList);

                // Opening the screen marks all notifications read but does not hide them; only the
                // "Clear All" action sets isHidden as well.
                Map params = new HashMap();
                params.put("isRead", true);
                api.addRequestWhenConnected("users.notifications.updateAll", params, new apiCallback() {
                    @Override
                    public void apiCallback(SSMap ssMap) {
                        if (notificationsAdapter != null)
                            notificationsAdapter.refresh();
                    }
                    @Override
                    public void collectionCallback(String s, SSMap ssMap) {
                    }
                    @Override
                    public void methodCallback(SSMap ssMap) {
                    }
                });
            }
        }

        // Runs whether or not the API was available.
        SSNotificationManager.getInstance().clearTotalCount(activity);

        return rootView;
    }

    @Override
    public void onDestroy() {
        SSActivity activity = getSSActivity();
        if(activity != null) {
            // Any exception from unregistering is swallowed, so super.onDestroy is still reached
            // even if a receiver was never registered.
            try {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(incomingNotificationReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(incomingNotificationReceiver2);

                if (updateTimeReceiver != null)
                    activity.unregisterReceiver(updateTimeReceiver);
            }
            catch(Exception e) {

            }
        }
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        SSActivity activity = getSSActivity();

        // Only acts when ScreenManager reports this fragment as the current screen, so a refresh
        // arriving while another screen is shown leaves that screen's action bar alone.
        if(activity == null || ScreenManager.getCurrentScreen(activity) != this)
            return;

        activity.resetOptionsMenu();
        activity.setActionBarTitle("Notifications");

        // "Clear All" appears only when the adapter has at least 1 item; a missing adapter or an
        // empty list hides the action.
        if(notificationsAdapter != null && notificationsAdapter.getItemCount() > 0) {
            activity.setActionTitle("Clear All");
            activity.setActionVisible(true);
        }
        else
            activity.setActionVisible(false);

        // Forces the options menu to be rebuilt with the state set above.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void actionButtonClicked(View v) {
        final SSActivity activity = getSSActivity();
        if(activity == null)
            return;

        VelneMexApplication appObj = activity.getApp();
        if(appObj == null)
            return;

        SSAPI api = appObj.getApi();

        if(api == null)
            return;

        Map params = new HashMap();
        params.put("isRead", true);
        params.put("isHidden", true);
        api.addRequestWhenConnected("users.notifications.updateAll", params, new apiCallback() {
            @Override
            public void apiCallback(SSMap ssMap) {
                if (notificationsAdapter != null)
                    notificationsAdapter.refresh();

                // The count is cleared on the UI thread through runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SSNotificationManager.getInstance().clearTotalCount(activity);
                    }
                });
            }
            @Override
            public void collectionCallback(String s, SSMap ssMap) {
            }
            @Override
            public void methodCallback(SSMap ssMap) {
            }
        });
    }
}
