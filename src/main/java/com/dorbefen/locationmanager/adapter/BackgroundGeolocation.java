/*
 * Gives the app one entry point per application context for stopping tracking, changing the motion
 * flag, managing stored geofences, clearing the log and uploading stored locations. Each call
 * hands its work to a singleton (TrackingService, TSConfig, GeofenceDAO, TSLog) and reports
 * through a callback. All calls except sync answer on the calling thread. sync runs on the shared
 * thread pool, reads every stored location, POSTs them in one JSON body through post, and deletes
 * exactly those rows only after a 2xx answer.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in's API: tracking, geofences, the log and the HTTP sync of stored locations.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool that other code also uses through getThreadPool; it starts a thread for each
     * concurrent task and reuses idle ones.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private static BackgroundGeolocation instance;

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Keyed on the application context, so a call with any Activity or Service of the same app
     * returns the same object; a different application context replaces it.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /**
     * Only stores the flag; each TSLocation built afterwards copies it into its is_moving field.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * A geofence whose identifier is already stored replaces the old row.
     */
    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            // Reached when no row had this identifier, so removing the same geofence twice fails
            // the second time.
            callback.onFailure("Geofence not found: " + identifier);
        }
    }

    /**
     * Removes the geofences named; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        // Unknown identifiers are skipped without error here, unlike in removeGeofence, so this
        // method reports success in every case.
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations with the config's params to the config's url; on a 2xx answer removes them.
     */
    public void sync(final TSSyncCallback callback) {
        // Runs off the caller's thread, so both callback methods are invoked on the pool thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                // An empty url is TSConfig's default, so sync fails until a url is configured.
                if (config.getUrl().isEmpty()) {
                    callback.onFailure("No url configured");
                    return;
                }
                LocationDAO dao = LocationDAO.getInstance(context);
                // The list is read once, before the POST, so that only these rows are deleted
                // afterwards; locations stored while the request is in flight stay for the next
                // sync.
                List<LocationModel> locations = dao.all();
                JSONArray json = new JSONArray();
                for (LocationModel location : locations) {
                    json.put(location.getJson());
                }
                try {
                    // The params object gets a location key holding the array, replacing any
                    // location key already there; for example, params {"user":1} and two stored
                    // locations become {"user":1,"location":[{...},{...}]}.
                    post(config.getUrl(), config.getParams().put("location", json));
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.getMessage());
                    return;
                }
                // Reached only when post returned without throwing, which means a 2xx status; on
                // failure nothing is deleted and the same rows are sent again next time.
                dao.destroy(locations);
                callback.onSuccess(locations);
            }
        });
    }

    /**
     * POSTs the JSON to the url; an answer other than 2xx throws an IOException naming its status.
     */
    public static void post(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Needed before getOutputStream can be used to send the body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Try-with-resources closes the stream, which ends the body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request if it has not been sent yet and waits for the status; for example,
            // 204 passes, while 304 throws "HTTP 304".
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            // Runs both on success and on every exception.
            connection.disconnect();
        }
    }
}
