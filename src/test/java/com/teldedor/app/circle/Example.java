/*
 * Runs three scenarios in one test and prints results instead of asserting: the command queue
 * after a start, a geofence transition naming a known and an unknown identifier, and the plug-in
 * and licence checks. Each section records the log count first and prints only the log lines added
 * after it. The main looper is idled before anything that posted work is read, such as the wake
 * lock release and the licence toast.
 */
package com.teldedor.app.circle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.GeolocationCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceHandler;
import com.dorbefen.locationmanager.guard.PluginLoader;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsManager;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the app's and Google Play services' part for each use of the SDK and prints what came back.
 * Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prints every location and geofence event posted on the default EventBus while it is
     * registered.
     */
    public static class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) throws JSONException {
            System.out.println("  EventBus TSLocation: " + location.toJson());
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("  EventBus GeofenceEvent: geofence " + event.getGeofence().getIdentifier());
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);

        System.out.println("Command queue");
        // start sets enabled and answers at once from the last location, which takes the error
        // path before any fix exists.
        TrackingService.start(context, new TSLocationCallback() {
            public void onLocation(TSLocation location) {
                System.out.println("  start: " + location);
            }
            public void onError(Integer error) {
                System.out.println("  start: no location yet, error " + error);
            }
        });
        System.out.println("  enabled before: " + config.getEnabled());
        int logs = ShadowLog.getLogs().size();
        // The empty first entry stops tracking. The wait ends on the error logged for changePace,
        // the last entry, so both entries have run before enabled is printed again.
        GeolocationCommand.enqueue(context, new JSONArray("[[\"\"], [\"changePace\", true]]"));
        TestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("changePace")
                && log.type == android.util.Log.ERROR));
        System.out.println("  enabled after: " + config.getEnabled());
        printLogs(logs);

        System.out.println("Geofence transition");
        logs = ShadowLog.getLogs().size();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        // Only "home" and "work" are registered, and the event below also names "gym", which
        // GeofenceHandlerTest expects to be logged as an error.
        bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier("home").setLatitude(52.52).setLongitude(13.40).setRadius(150).setNotifyOnEntry(true).build());
        bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier("work").setLatitude(52.50).setLongitude(13.45).setRadius(200).setNotifyOnEntry(true).build());
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        // The handler takes over this task: its wake lock is still held when the constructor
        // returns and is released only once the main looper runs, which idleFor below allows.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, TestSupport.geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER,
                TestSupport.location(52.52, 13.40), "home", "gym"), taskId);
        // Unregistering right after the constructor is enough, because the handler posts its
        // events before returning.
        EventBus.getDefault().unregister(subscriber);
        printLogs(logs);
        for (LocationModel location : LocationDAO.getInstance(context).all()) {
            System.out.println("  stored: " + location.getJson());
        }
        // After one second of looper time the handler has stopped its task, so the printed flag is
        // expected to be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("  task " + taskId + " wake lock held after 1 s: " + ShadowPowerManager.getLatestWakeLock().isHeld());

        System.out.println("Plug-ins and licence");
        System.out.println("  PluginLoader.isAvailable: " + PluginLoader.getInstance().isAvailable(context));
        System.out.println("  LicenseChecker.isLicensed: " + LicenseChecker.isLicensed(context));
        System.out.println("  SettingsManager.isLocationServiceAvailable: " + SettingsManager.isLocationServiceAvailable(context));
        logs = ShadowLog.getLogs().size();
        SettingsManager.initLocationService(context);
        printLogs(logs);
        // initLocationService posts its licence toast, and idling the looper lets it be shown and
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  licence error shown: " + ShadowToast.shownToastCount() + " toasts, the last: '" + ShadowToast.getTextOfLatestToast().toString().replace("\n", "\\n") + "'");
    }

    /**
     * Prints the logs from index from to the end as a priority letter, the tag and the message.
     * Stack frame lines are dropped and any remaining line breaks are shown as " | ".
     */
    private static void printLogs(int from) {
        for (ShadowLog.LogItem log : ShadowLog.getLogs().subList(from, ShadowLog.getLogs().size())) {
            // Log priorities run from VERBOSE 2 to ASSERT 7, so subtracting 2 indexes the letters:
            // ERROR, which is 6, gives index 4, 'E'.
            System.out.println("  log " + "VDIWEA".charAt(log.type - 2) + "/" + log.tag + ": " + log.msg.trim().replaceAll("\n\tat [^\n]*", "").replace("\n", " | "));
        }
    }
}
