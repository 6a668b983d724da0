/*
 * Answers two questions from android's LocationManager, held for the application context: which
 * providers are enabled, given as a small JSON object, and which enabled provider holds the newest
 * last known location. Nothing is requested from the providers; both methods only read state the
 * providers already hold.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the state of android's location providers and the last known location.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    private final Context context;
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The provider state: whether location is on, through GPS and through the network.
     */
    public JSONObject getCurrentLocationProvider() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // enabled is true when either provider is on; for example, gps false and network true
            // give {"enabled":true,"gps":false,"network":true}.
            return new JSONObject().put("enabled", gps || network).put("gps", gps).put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    /**
     * The newest last known location of all providers, or null.
     */
    public Location getLastLocation() {
        Location last = null;
        // The argument true limits the loop to enabled providers.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Only a strictly newer fix wins, so with equal times the provider seen first is kept;
            // if no provider has a fix, the result stays null.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
