/*
 * Wraps an android Location together with its detected activity, optional provider state, and the
 * motion flag and odometer read from TSConfig when the object is built. toJson turns all of this
 * into the JSON that LocationDAO stores and sync uploads. Because isMoving and odometer are copied
 * at construction, a later changePace does not alter a location that already exists.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location with the activity and motion state it was recorded in; its JSON is what is stored and synced.
 */
public class TSLocation {
    /**
     * Fixed for each instance, so every toJson call on the same object gives the same uuid.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;
    private final boolean isMoving;
    private final float odometer;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public JSONObject toJson() throws JSONException {
        // A new formatter on every call, in UTC; for example, a time of 0 ms prints
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // putOpt skips provider when it is null, so the key is left out instead of being set to
        // null.
        JSONObject json = new JSONObject()
                .put("uuid", uuid)
                .put("timestamp", iso.format(new Date(location.getTime())))
                .put("is_moving", isMoving)
                .put("odometer", odometer)
                .put("coords", new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("speed", location.getSpeed())
                        .put("heading", location.getBearing())
                        .put("altitude", location.getAltitude()))
                .put("activity", new JSONObject()
                        .put("type", activity.getType())
                        .put("confidence", activity.getConfidence()))
                .putOpt("provider", provider);
        Bundle extras = location.getExtras();
        if (extras != null) {
            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap converts each bundle value into a JSON-compatible form; a value it cannot
                // convert becomes null, and put then leaves that key out.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            json.put("extras", extrasJson);
        }
        return json;
    }

    @Override
    public String toString() {
        return uuid + " " + location;
    }
}
