/*
 * Queues JSON-encoded commands and runs them one at a time against the location tracking
 * components. Callers pass enqueue either one ["command", arg] array or an array of them; each is
 * parsed into an instance and appended to a shared static list, and the first caller to flip the
 * processing flag starts draining it. Each instance runs on the BackgroundGeolocation thread pool
 * and dispatches by command name to a handler. That handler reports through a ResultCallback, and
 * both its success and its failure trigger processNext for the following command. A lost Context
 * or a wrongly typed argument becomes a CommandException routed into the same callback.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationCommand implements Runnable {
    public static final String TAG = Application.uvlJD("");

    private static final String PREFIX                                  = Application.uvlJD("");

    /**
     * Set by runWith just before the command is submitted; being weak, it does not keep the
     * Context alive while the command waits, and getContext turns a cleared reference into a
     * failure.
     */
    private WeakReference<Context>          contextRef;

    /**
     * FIFO of parsed commands shared by all callers; every read and write of it happens inside a
     * synchronized block on this list.
     */
    private static final List<GeolocationCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a drain chain is active, so concurrent enqueue calls start at most one
     * processNext chain; processNext clears it when it finds the list empty.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    private String          command;
    /**
     * Element 1 of the command array as org.json returned it (for example a Boolean, String,
     * JSONObject or JSONArray), or null when the array has only one element.
     */
    private Object          argument = null;
    /**
     * Set for each run by processNext; the call a handler makes on it is what advances the queue
     * to the next command.
     */
    private ResultCallback  callback;

    /**
     * Reads the name from index 0 and the optional argument from index 1; elements after index 1
     * are ignored. A read failure becomes a CommandException, which addToQueue logs, so that entry
     * never reaches the list.
     */
    private GeolocationCommand(JSONArray json) throws CommandException {
        try {
            command = json.getString(0);
            if (json.length() > 1) {
                argument = json.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.uvlJD(""));
        }
    }

    /**
     * Copies each recognised key that is present onto the builder and leaves absent keys at the
     * builder's defaults. The radius is read as a double and narrowed to float, so 150.5 becomes
     * 150.5f. build() may reject the result with TSGeofence.Exception, which the callers turn into
     * a command failure.
     */
    private static TSGeofence buildGeofence(JSONObject geofenceData) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setIdentifier(geofenceData.getString(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setLatitude(geofenceData.getDouble(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setLongitude(geofenceData.getDouble(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setRadius((float) geofenceData.getDouble(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setNotifyOnEntry((Boolean) geofenceData.get(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setNotifyOnExit((Boolean) geofenceData.get(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setNotifyOnDwell((Boolean) geofenceData.get(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setLoiteringDelay((Integer) geofenceData.get(Application.uvlJD("")));
        }
        if (geofenceData.has(Application.uvlJD(""))) {
            builder.setExtras(geofenceData.getJSONObject(Application.uvlJD("")));
        }
        return builder.build();
    }

    private void startTracking(final int trackingMode) throws CommandException {
        Context ctx =getContext();
        TSConfig config = TSConfig.getInstance(ctx);

        // Both wasEnabled and modeChanged are read before setTrackingMode stores the new value;
        // reading them afterwards would compare the mode with itself and never see a change.
        boolean wasEnabled = config.getEnabled();
        boolean modeChanged = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);

        // Turns the tracking service's outcome into this command's result: an error code becomes a
        // failure carrying its text, and a delivered location counts as success.
        TSLocationCallback callback = new TSLocationCallback() {

            @Override
            public void onError(Integer error) {
                GeolocationCommand.this.callback.onFailure(new CommandException(error.toString()));
            }
            @Override
            public void onLocation(TSLocation location) {
                GeolocationCommand.this.callback.onSuccess();
            }
        };

        // Only switch modes on the service when already enabled and the mode actually changed
        if (modeChanged && wasEnabled) {
            TrackingService.changeTrackingMode(ctx, trackingMode, callback);
        } else {
            // Covers both a service that is not yet enabled and an enabled one whose mode is
            // unchanged, e.g. mode 1 requested while already enabled in mode 1.
            TrackingService.start(ctx, callback);
        }
    }

    /**
     * Stores the Context and callback on the instance, then hands the command to the
     * BackgroundGeolocation thread pool, so run executes off the caller's thread.
     */
    private void runWith(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Execute a command(s)
     * @param context  context
     * @param json    JSONArray command(s), either a single ["command", arg]
     *                or a list of them: [["command", arg], ["command", arg]]
     */
    public static void enqueue(Context context, JSONArray json) {
        // Holding the list lock while parsing keeps a multi-command array contiguous in the queue,
        // not interleaved with another caller's commands.
        synchronized (pendingCommands) {
            try {
                // A list of commands like: [["command", arg], ...]
                if (json.get(0).getClass() == JSONArray.class) {
                    for (int i=0, len=json.length(); i<len; i++) {
                        JSONArray arg = json.getJSONArray(i);
                        addToQueue(arg);
                    }
                } else {
                    // A singular command like: ["command", arg]
                    addToQueue(json);
                }
            } catch (JSONException e) {
                // When getJSONArray fails partway through a list, entries before the failing index
                // stay queued and those after it are dropped.
                TSLog.logger.error(TSLog.error(Application.uvlJD("") + e.getMessage()));
            }
        }
        // Only the caller that switches the flag from false to true starts draining; others return
        // at once, and the running chain picks up their commands. Even after a parse error this
        // may start processNext, which resets the flag when the list is empty.
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * Dispatches on the command name, ignoring case; an unknown name fails with that name.
     * Handlers report through callback, often asynchronously, while a CommandException thrown
     * synchronously (lost Context, wrong argument type) is caught here and sent to onFailure, so
     * the queue still moves on.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.uvlJD("") + command + Application.uvlJD("") + argument + Application.uvlJD(""));
        try {
            if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                // Both tracking commands share startTracking and differ only in the mode value
                // passed, 1 or 0.
                startTracking(1);
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                startTracking(0);
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))){
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.uvlJD(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.uvlJD("") + command));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Forwards the stop outcome, turning the error string into a CommandException.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Takes the oldest command under the list lock and runs it with a callback that calls
     * processNext again on success or failure, so each command starts only after the previous one
     * has reported. On an empty list it clears the processing flag inside the same lock, ending
     * the chain.
     */
    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                processing.set(false);
                return;
            }
            GeolocationCommand nextCommand = pendingCommands.remove(0);
            nextCommand.runWith(context, new ResultCallback() {
                @Override
                public void onFailure(CommandException error) {
                    // Failures are only logged; they do not stop the commands queued after this
                    // one.
                    TSLog.logger.error(TSLog.error(error.toString() + Application.uvlJD("")), error);
                    processNext(context);
                }

                public void onSuccess() {
                    processNext(context);
                }
            });
        }
    }
    /**
     * Requires a JSONObject argument and reports success as soon as updateWithJSONObject returns.
     */
    private void updateConfig() throws CommandException {
        checkArgType(JSONObject.class);
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    /**
     * Compares the requested Boolean with the stored moving state; when they match, e.g. true
     * while already moving, it succeeds at once without calling changePace.
     */
    private void changePace() throws CommandException {
        checkArgType(Boolean.class);
        Context ctx = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(ctx);
        TSConfig config = TSConfig.getInstance(ctx);
        boolean isMoving = (Boolean) argument;
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Builds and adds one geofence synchronously, then reports success; JSON or validation errors
     * during building become a failure.
     */
    private void addGeofence() throws CommandException {
        checkArgType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(
                buildGeofence((JSONObject)argument)
            );
            callback.onSuccess();
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

    /**
     * Builds the whole list before adding anything, so one bad entry at any index fails the
     * command and none of the batch is submitted. An empty array passes an empty list.
     */
    private void addGeofences() throws CommandException {
        checkArgType(JSONArray.class);
        JSONArray json = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        try {
            for (int i=0, len = json.length(); i<len; i++) {
                TSGeofence geofence = buildGeofence(json.getJSONObject(i));
                geofences.add(geofence);
            }
        } catch (JSONException|TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
            return;
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgType(String.class);
        Context ctx = getContext();
        // After checkArgType the argument is already a String, so String.valueOf returns it as it
        // is.
        String identifier = String.valueOf(argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(ctx);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * A missing argument is replaced by an empty array before type checking, so absence of an
     * argument never fails this command. Each element is converted with toString, so a number 7
     * becomes the identifier "7".
     */
    private void removeGeofences() throws CommandException {
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgType(JSONArray.class);
        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray json = (JSONArray) argument;
            for (int i=0, len = json.length(); i<len; i++) {
                String identifier = json.get(i).toString();
                identifiers.add(identifier);
            }
        } catch (JSONException e) {
            // Unlike the geofence-building handlers, this throws instead of calling onFailure; run
            // catches it and reports the failure.
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Takes the upload URL from a String argument and passes it with a query from
     * SQLQuery.create() to TSLog.uploadLog.
     */
    private void uploadLog() throws CommandException {
        checkArgType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Takes no argument; anything given at index 1 is ignored.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Throws when the Context has been collected since runWith, so handlers fail instead of
     * working with a null Context.
     */
    private Context getContext() throws CommandException {
        Context ctx = contextRef.get();
        if (ctx == null) {
            throw new CommandException(Application.uvlJD(""));
        }
        return ctx;
    }

    /**
     * Matches the exact runtime class, not subclasses or convertible values, so a number where a
     * Boolean is expected fails, as does a null argument. Both messages name the command and the
     * expected type; the mismatch message also names the actual class.
     */
    private void checkArgType(Class<?> expectedType) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.uvlJD("") + expectedType + Application.uvlJD(""));
        } else if (argument.getClass() != expectedType) {
            throw new CommandException(command + Application.uvlJD("") + expectedType + Application.uvlJD("") + argument.getClass().toString());
        }
    }
    /**
     * Adds a command to the pending queue
     * @param arg  a single command: ["command", arg]
     */
    private static void addToQueue(JSONArray arg) {
        // Runs only from enqueue while it holds the pendingCommands lock; a command that fails to
        // parse is logged and skipped, so later entries still queue.
        try {
            pendingCommands.add(new GeolocationCommand(arg));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * processNext's implementation treats either method as the signal to start the next command.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException error);
    }

    /**
     * Keeps the message in its own field; toString returns a fixed prefix followed by that
     * message, and the log calls in this class print it through toString.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @NonNull
        @Override
        public String toString() {
            return Application.uvlJD("") + message;
        }
    }
}
