/*
 * Static helpers toggle the config's enabled flag and start or stop the service. Each start
 * answers the caller at once with the last known location, not with a new fix. changeTrackingMode
 * only logs the mode, then stops and restarts the service; it does not store the mode here.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The service that runs while tracking is enabled, in the config's tracking mode.
 */
public class TrackingService extends Service {
    public static final int ERROR_LOCATION_UNKNOWN = 1;

    public static void start(Context context, TSLocationCallback callback) {
        // Enabled is set before the service starts; in stop it is cleared only after the service
        // has been stopped.
        TSConfig.getInstance(context).setEnabled(true);
        context.startService(new Intent(context, TrackingService.class));
        answerWithLastLocation(context, callback);
    }

    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSLog.logger.info("Tracking mode: " + trackingMode);
        context.stopService(new Intent(context, TrackingService.class));
        start(context, callback);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
        TSConfig.getInstance(context).setEnabled(false);
    }

    /**
     * With no location seen yet, the callback gets onError(ERROR_LOCATION_UNKNOWN). Otherwise it
     * gets the location wrapped with the last recognised activity, which stays UNKNOWN until
     * recognition reports.
     */
    private static void answerWithLastLocation(Context context, TSLocationCallback callback) {
        Location location = TSLocationManager.getInstance(context).getLastLocation();
        if (location == null) {
            callback.onError(ERROR_LOCATION_UNKNOWN);
        } else {
            callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
