/*
 * Singleton that checks network state for MainActivity. It shows the network-problem indicator
 * when there is no active network. When a network exists, it hides the indicator if the API is
 * connected and asks the API to reconnect if not. wasDisconnected records the last result and can
 * also be set from outside.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.VelneMexApplication;

public class ConnectionManager {

    public static final int CONNECTION_CHECK_TIME = 5000; //5 sec

    private static ConnectionManager instance;

    private boolean wasDisconnected = false;

    private ConnectionManager() {

    }

    public static ConnectionManager getInstance() {
        if (instance == null) instance = new ConnectionManager();
        return instance;
    }

    public void setWasDisconnected(boolean wasDisconnected) {
        this.wasDisconnected = wasDisconnected;
    }

    /**
     * Synchronized on the singleton, so concurrent checks run one at a time.
     */
    public synchronized void checkConnection(MainActivity activity) {
        if (activity == null) return;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        // No active network at all counts as disconnected.
        if (cm.getActiveNetworkInfo() == null) {
            wasDisconnected = true;
            activity.showNetworkProblem(true);
        } else {
            VelneMexApplication app = activity.getApp();
            if (app != null) {
                SSAPI api = app.getApi();
                if (api != null) {
                    // With a network present but the API down, only a reconnect is requested and
                    // the indicator is left as it was. A later check clears it once the API
                    // reports connected.
                    if (api.isConnected()) {
                        activity.showNetworkProblem(false);
                    } else {
                        api.reconnect();
                    }
                }
            }
            // Reset whenever a network exists, even if the app or api is null.
            wasDisconnected = false;
        }
    }

}
