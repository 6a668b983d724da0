/*
 * Appends locations to the locations table as JSON text and reads them back in insertion order,
 * each with its row id, so sync can delete exactly the rows it sent. Each row holds one json
 * column plus the AUTOINCREMENT id.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores locations as JSON in the locations table.
 */
public class LocationDAO {
    private static LocationDAO instance;

    public static synchronized LocationDAO getInstance(Context context) {
        TSDatabaseHelper helper = TSDatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new LocationDAO(helper);
        }
        return instance;
    }

    private final TSDatabaseHelper helper;

    private LocationDAO(TSDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns false when the JSON cannot be built or when insert returns -1.
     */
    public boolean persist(TSLocation location) {
        try {
            ContentValues values = new ContentValues();
            values.put("json", location.toJson().toString());
            return helper.getWritableDatabase().insert(TSDatabaseHelper.LOCATIONS, null, values) != -1;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        // Ordered by id, which AUTOINCREMENT makes grow with each insert, so the oldest location
        // comes first.
        try (Cursor cursor = helper.getReadableDatabase().query(TSDatabaseHelper.LOCATIONS, new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (LocationModel location : locations) {
            // Deletes one id at a time; an id with no row deletes nothing.
            db.delete(TSDatabaseHelper.LOCATIONS, "id = ?", new String[] {String.valueOf(location.getId())});
        }
    }
}
