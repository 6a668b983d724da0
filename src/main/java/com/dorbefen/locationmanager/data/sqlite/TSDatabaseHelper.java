/*
 * Owns the single SQLite file locationmanager.db at schema version 1 and creates both tables the
 * first time the file is opened. Both DAOs get it through getInstance, which keeps one helper per
 * application context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database of LocationDAO and GeofenceDAO.
 */
class TSDatabaseHelper extends SQLiteOpenHelper {
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static TSDatabaseHelper instance;

    static synchronized TSDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context gets a new helper, and the DAOs then replace their own
        // instances on their next getInstance call.
        if (instance == null || instance.context != app) {
            instance = new TSDatabaseHelper(app);
        }
        return instance;
    }

    private final Context context;

    private TSDatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite never reuses a deleted AUTOINCREMENT id, which keeps the oldest-first order that
        // LocationDAO.all relies on.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        // identifier as the primary key is what lets GeofenceDAO.persist replace a geofence with
        // the same identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
