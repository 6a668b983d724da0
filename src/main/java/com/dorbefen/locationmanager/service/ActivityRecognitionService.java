/*
 * Each start command may carry a recognition result, whose most probable activity is stored in a
 * static volatile field that other code reads through getLastActivity. The service then stops
 * itself, so it lives only for one intent.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives Google Play services' activity recognition results and keeps the most probable activity.
 */
public class ActivityRecognitionService extends Service {
    /**
     * Starts as UNKNOWN with confidence 100, so readers never get null before the first result
     * arrives.
     */
    private static volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    /**
     * The last detected activity; unknown until one is detected.
     */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
        // Stopping with this startId, and not sticky, means no restart with a null intent after
        // the process dies.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
