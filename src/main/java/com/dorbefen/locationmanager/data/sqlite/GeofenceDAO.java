/*
 * Stores geofences in the geofences table and rebuilds them from it, keyed by identifier. persist
 * maps each getter to the column at the same position in COLUMNS, and find reads the columns back
 * by those positions, so the array order ties writing and reading together. Booleans are stored as
 * integers and extras as JSON text or NULL. The instance is tied to the current TSDatabaseHelper
 * and is replaced when that helper changes.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores geofences in the geofences table, one row per identifier.
 */
public class GeofenceDAO {
    /**
     * Order matters: find reads cursor columns by index 0 to 8 in this order.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius",
            "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay", "extras"};

    private static GeofenceDAO instance;

    /**
     * Replaced whenever TSDatabaseHelper hands out a different helper, so each call returns a DAO
     * on the current helper.
     */
    public static synchronized GeofenceDAO getInstance(Context context) {
        TSDatabaseHelper helper = TSDatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new GeofenceDAO(helper);
        }
        return instance;
    }

    private final TSDatabaseHelper helper;

    private GeofenceDAO(TSDatabaseHelper helper) {
        this.helper = helper;
    }

    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], geofence.getIdentifier());
        values.put(COLUMNS[1], geofence.getLatitude());
        values.put(COLUMNS[2], geofence.getLongitude());
        values.put(COLUMNS[3], geofence.getRadius());
        values.put(COLUMNS[4], geofence.getNotifyOnEntry());
        values.put(COLUMNS[5], geofence.getNotifyOnExit());
        values.put(COLUMNS[6], geofence.getNotifyOnDwell());
        values.put(COLUMNS[7], geofence.getLoiteringDelay());
        // NULL in this column means no extras; find checks for it before parsing.
        values.put(COLUMNS[8], (geofence.getExtras() != null) ? geofence.getExtras().toString() : null);
        // identifier is the primary key, so storing an existing identifier deletes the old row and
        // inserts this one.
        helper.getWritableDatabase().insertWithOnConflict(TSDatabaseHelper.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(TSDatabaseHelper.GEOFENCES, COLUMNS, "identifier = ?", new String[] {identifier}, null, null, null)) {
            // No row has this identifier.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Each boolean is rebuilt from its stored 1 or 0 by comparing it with 0.
            TSGeofence.Builder builder = new TSGeofence.Builder()
                    .setIdentifier(cursor.getString(0))
                    .setLatitude(cursor.getDouble(1))
                    .setLongitude(cursor.getDouble(2))
                    .setRadius(cursor.getFloat(3))
                    .setNotifyOnEntry(cursor.getInt(4) != 0)
                    .setNotifyOnExit(cursor.getInt(5) != 0)
                    .setNotifyOnDwell(cursor.getInt(6) != 0)
                    .setLoiteringDelay(cursor.getInt(7));
            if (!cursor.isNull(8)) {
                builder.setExtras(new JSONObject(cursor.getString(8)));
            }
            // build checks the stored values again, so a row with, for example, radius 0 ends in
            // the catch below instead of returning a geofence.
            return builder.build();
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    public boolean destroy(String identifier) {
        // True when at least one row was deleted; because identifier is the key, at most one row
        // can match.
        return helper.getWritableDatabase().delete(TSDatabaseHelper.GEOFENCES, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(TSDatabaseHelper.GEOFENCES, null, null);
    }
}
