/*
 * Keeps a best-effort device position for SSAPI callers. The constructor runs getLocation, which
 * registers this object with LocationManager for network and GPS updates and reads each provider's
 * last known fix. onLocationChanged then refreshes the same location, latitude and longitude
 * fields as updates arrive. getLatitude, getLongitude and looksValid each re-run getLocation
 * before reading those fields, so every read queries the providers again.
 */
package com.velnemex.velnemex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class SSLocationListener extends Service implements LocationListener {

    private String TAG = getClass().getSimpleName();

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for whether any location provider is available
    boolean canGetLocation = false;

    /**
     * Last fix from either provider or from a callback; getLocation overwrites it with each
     * provider's last known location, which may be null.
     */
    Location location; // location
    /**
     * Latitude and longitude keep their previous values when a lookup yields no fix, so they can
     * be stale while location is null.
     */
    double latitude; // latitude
    double longitude;

    SSAPI api;
    private Context appContext;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100; // 100 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 30; // 30 minutes


    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * With a null context, only api is stored, and no provider lookup or registration happens
     * here.
     */
    SSLocationListener(SSAPI api, Context appContext) {
        this.api = api;
        if ( appContext == null ) { return; }
        this.appContext = appContext;
        getLocation();
    }

    /**
     * Network is read first and GPS second, so when both are enabled and permitted, the GPS last
     * known fix replaces the network one, even if it is null. Any exception is caught and dropped,
     * and the method then returns whatever location already held.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) appContext
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    // Updates are only requested while no fix is cached; the requests use at least
                    // 1,800,000 ms (30 minutes) and 100 m between updates.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());

                    }
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // Only the GPS branch checks ACCESS_FINE_LOCATION.
                    if (appContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Returns null even when the network branch just found a fix, though
                        // latitude and longitude keep that fix's values.
                        return null;
                    }
                    else {
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            Log.d(TAG, "getLocation GPS Enabled");
                        }
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        return location;
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // Re-queries the providers, then falls back to the stored latitude when no fix comes back.
        location = getLocation();
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        location = getLocation();
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Treats exactly (0, 0) as no position; for example, (0, 12.5) counts as valid. Each getter
     * triggers its own getLocation call.
     */
    public boolean looksValid() {
        double lat = getLatitude();
        double lng = getLongitude();
        if ( lat != 0 || lng != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Called by LocationManager on the thread or looper given at registration; null updates leave
     * the cached values unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        if ( location != null ) {
            this.location = location;
            longitude = this.location.getLongitude();
            latitude = this.location.getLatitude();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returning null means nothing can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
