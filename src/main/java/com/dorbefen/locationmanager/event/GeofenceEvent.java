/*
 * Holds the geofence that fired and the location where it fired, both fixed at construction, for
 * subscribers to read.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Posted on EventBus for each known geofence that a transition triggered.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;

    /**
     * Keeps only the geofence and the location it is given.
     */
    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
