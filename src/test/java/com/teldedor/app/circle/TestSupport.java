/*
 * Builds the inputs GeofenceHandler receives, namely a GeofencingEvent read from a plain Intent
 * and a complete Location fix. It also offers a polling wait for work that finishes after the call
 * that started it.
 */
package com.teldedor.app.circle;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Google Play services' part (a geofencing event as it hands one over) and waits on background work.
 */
public class TestSupport {
    /**
     * Each request id becomes a 100 m circle at the triggering location that never expires,
     * marshalled to bytes as the intent's geofence list carries them. fromIntent then reads the
     * transition, the list and the location back from the three extras.
     */
    public static GeofencingEvent geofencingEvent(int transition, Location location, String... requestIds) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String requestId : requestIds) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(requestId)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                    .setTransitionTypes(transition)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // marshall has already copied the bytes, so the pooled Parcel can be returned at once.
            parcel.recycle();
        }
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return GeofencingEvent.fromIntent(intent);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy and time are filled in so the fix is complete; location(52.52, 13.40) falls on
        // the home geofence centre the tests use.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Waits up to ten seconds for the condition; returns whether it came true. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 polls 50 ms apart give the ten seconds. The condition is checked once more
        // afterwards, so one that comes true during the last sleep still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
