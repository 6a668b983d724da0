/*
 * Reacts to a Play Services geofencing event: constructing a GeofenceHandler processes the event
 * at once, using the stored context and background task id. The triggering location gets extra
 * values attached and is broadcast as a TSLocation on the EventBus. Then, for each triggering
 * geofence found in GeofenceDAO, the location is wrapped in a GeofenceEvent, handed to
 * persistLocation and posted. The background task is released one second after the work finishes,
 * through stopTaskAfterDelay: persistLocation schedules that release on each of its paths, and
 * handleGeofenceEvent schedules it itself when no geofence reached persistLocation.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.guard.PluginLoader;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handler for Google Play Geofencing API callbacks
 */

public class GeofenceHandler {
    /**
     * Prefixed to the debug line logged when the delayed stop runs.
     */
    public static String TAG = Application.uvlJD("");

    /**
     * Both fields are read later by stopTaskAfterDelay, possibly from sync callbacks after the
     * constructor has returned.
     */
    private Context context;
    private int backgroundTaskId;

    public GeofenceHandler(Context context, GeofencingEvent event, int backgroundTaskId) {
        // Fields are assigned before handleGeofenceEvent runs, since its stop calls need the
        // context and task id.
        this.backgroundTaskId = backgroundTaskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Stops the background task on the main thread after the given delay.
     */
    private void stopTaskAfterDelay(long delay) {
        // Posting to the main looper runs the stop on the main thread, whichever thread schedules
        // it, including the sync callbacks.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.uvlJD(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, backgroundTaskId);
            }}, delay
        );
    }
    /**
     * Adds the odometer and values read from a sticky broadcast to the location's extras.
     */
    private void putLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // A location without extras gets a fresh Bundle, which only reaches the location through
        // setExtras at the end.
        extras = (extras != null) ? extras : new Bundle();
        extras.putString(Application.uvlJD(""), Application.uvlJD(""));
        extras.putFloat(Application.uvlJD(""), config.getOdometer());

        // Registering a null receiver returns the current sticky Intent for the filter without
        // subscribing; null means none has been sent.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.uvlJD("")));
        if (stickyIntent != null) {
            // Ratio of two int extras: for example, 50 and 100 give 0.5, and if both are absent
            // the -1 defaults give 1.0.
            float ratio = (float) stickyIntent.getIntExtra(Application.uvlJD(""), -1) / (float) stickyIntent.getIntExtra(Application.uvlJD(""), -1);
            extras.putFloat(Application.uvlJD(""), ratio);
            int status = stickyIntent.getIntExtra(Application.uvlJD(""), -1);
            // True only for status values 2 or 5; any other value, or a missing extra (-1), gives
            // false.
            boolean statusMatches = status == 2 || status == 5;
            extras.putBoolean(Application.uvlJD(""), statusMatches);
        }
        location.setExtras(extras);
    }

    /**
     * Handler for the {@link com.google.android.gms.location.GeofencingEvent} callback.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String event_name = Application.uvlJD("");
        String action = "";
        // Any other transition code leaves action empty and event_name at its initial value.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.uvlJD("");
                event_name = Application.uvlJD("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.uvlJD("");
                event_name = Application.uvlJD("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.uvlJD("");
                event_name = Application.uvlJD("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder sb = new StringBuilder(TSLog.header(Application.uvlJD("") + event_name));
        // One log row per triggering geofence request id.
        for (Geofence g : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(g.getRequestId()));
        }
        sb.append(Application.uvlJD(""));
        TSLog.logger.info(sb.toString());
        Location location = event.getTriggeringLocation();
        putLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        // Extras are read back after putLocationExtras attached them, so further values land in
        // the same bundle.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.uvlJD(""), config.getIsMoving());
        extras.putFloat(Application.uvlJD(""), config.getOdometer());

        // Posted once per event, before any geofence lookup or persistence and regardless of their
        // outcome, and carrying the current location provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Build a GeofenceEvent to emit for each triggered geofence.
        boolean persisted = false;
        for (Geofence triggered : event.getTriggeringGeofences()) {
            // Skip when maxRecordsToPersist == 0
            if (config.getMaxRecordsToPersist().intValue() == 0) {
                continue;
            }
            TSGeofence curTSGeofence = dao.find(triggered.getRequestId());
            // A request id with no stored geofence is logged and skipped without persisting.
            if (curTSGeofence == null) {
                TSLog.logger.error(Application.uvlJD("") + triggered.getRequestId());
                continue;
            }
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, curTSGeofence, tsLocation);
            persistLocation(geofenceEvent.getLocation());
            // Set even if persistLocation declines to store, because persistLocation schedules its
            // own stop on every path.
            persisted = true;

            // Subscribers receive the geofence event only after persistLocation has run for it.
            EventBus.getDefault().post(geofenceEvent);
        }
        // For example, two triggering geofences, neither found in the DAO, leave persisted false,
        // so only this call schedules the stop.
        if (!persisted) {
            stopTaskAfterDelay(1000);
        }
    }

    /**
     * Decides whether and how to store the location; every path ends by scheduling one delayed
     * stop, either directly or from the sync callback.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // Persist the location?
        if (!config.shouldPersist(tsLocation)) {
            stopTaskAfterDelay(1000);
            return;
        }

        // Use PersistEvent if something subscribes to it
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginLoader.getInstance().isAvailable(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.uvlJD("")));
            }
            // Default persist handling.
        } else {
            // Don't persist if maxDaysToPersist == 0
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskAfterDelay(1000);
                return;
            }
            LocationDAO dao = LocationDAO.getInstance(context);
            // persist reports success as a boolean; a failure is logged below and still falls
            // through to the stop.
            if (dao.persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // Returning here skips the stop at the end of the method; onSuccess and
                    // onFailure each schedule it once the sync finishes.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskAfterDelay(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopTaskAfterDelay(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.uvlJD("") + tsLocation));
            }
        }
        // Reached after the PersistEvent branch, after a failed write, or after a successful write
        // without auto-sync.
        stopTaskAfterDelay(1000);
    }
}
