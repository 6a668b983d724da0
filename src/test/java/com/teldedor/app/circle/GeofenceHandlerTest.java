/*
 * Feeds GeofenceHandler enter events built by TestSupport and checks what follows: posts on the
 * default EventBus, rows in the location table, wake lock release, sync to a local HTTP server,
 * and the geofence builder's checks. Every test starts with a "home" geofence added in
 * addGeofence. The handler posts its events before its constructor returns. The wake lock release
 * waits for the main looper, so those checks go through taskStopped.
 */
package com.teldedor.app.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Collects every event the subscriber receives, in delivery order; JUnit makes a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<Object> received = new ArrayList<>();

    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) {
            received.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            received.add(event);
        }
    }

    /**
     * Also subscribes to PersistEvent, which the plug-in check is expected never to deliver.
     */
    public class PersistSubscriber extends Subscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            received.add(event);
        }
    }

    /**
     * Not final, so a test can swap in a PersistSubscriber before the first handle call registers
     * it.
     */
    private Subscriber subscriber = new Subscriber();

    @Before
    public void addGeofence() throws TSGeofence.Exception {
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(52.52).setLongitude(13.40).setRadius(150).build());
    }

    @After
    public void unregister() {
        // Unregisters whichever subscriber the test ended with, so it does not receive events from
        // later tests.
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Registers only once, however often a test calls this. It then starts a new background task
     * and passes that task's id, with an enter event at the home coordinates listing the given
     * identifiers; the handler is the one that stops the task.
     */
    private void handle(String... geofences) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, TestSupport.geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER,
                TestSupport.location(52.52, 13.40), geofences), taskId);
    }

    /**
     * Each poll idles the main looper by one second so posted work runs, and succeeds once the
     * newest wake lock, the one handle just took, is released.
     */
    private static boolean taskStopped() throws InterruptedException {
        return TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ShadowPowerManager.getLatestWakeLock().isHeld();
        });
    }

    private int stored() {
        return LocationDAO.getInstance(context).all().size();
    }

    @Test
    public void knownGeofencePostsEventsStoresLocationAndStopsTask() throws Exception {
        // "gym" is not registered. Expected: a location, then the home event, an error naming gym,
        // one stored row, and the wake lock still held until the looper runs.
        handle("home", "gym");

        assertEquals(2, received.size());
        assertTrue(received.get(0) instanceof TSLocation);
        assertEquals("home", ((GeofenceEvent) received.get(1)).getGeofence().getIdentifier());
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("gym")));
        assertEquals(1, stored());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(taskStopped());
    }

    @Test
    public void maxRecordsZeroOrPersistOffStoresNothing() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // With maxRecordsToPersist 0 only one event is posted. With -1 and persist false both are
        // posted again. Across both calls no row is stored.
        config.updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": 0}"));
        handle("home");
        assertEquals(1, received.size());

        config.updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": -1, \"persist\": false}"));
        received.clear();
        handle("home");
        assertEquals(2, received.size());
        assertEquals(0, stored());
        assertTrue(taskStopped());
    }

    @Test
    public void persistEventSubscriberIsRefusedByPluginCheck() throws Exception {
        // Must be replaced before handle, which registers whatever subscriber is current. A
        // warning is logged instead of a PersistEvent delivery, and nothing is stored.
        subscriber = new PersistSubscriber();
        handle("home");

        assertFalse(received.stream().anyMatch(event -> event instanceof PersistEvent));
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(log -> log.type == Log.WARN));
        assertEquals(0, stored());
        assertTrue(taskStopped());
    }

    @Test
    public void autoSyncRemovesStoredLocationsOnlyAfter2xx() throws Exception {
        // The server records each request body and answers with the current status: 500 for the
        // first sync, then 200.
        AtomicInteger status = new AtomicInteger(500);
        List<JSONObject> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try {
                bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A response length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", true)
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                    .put("params", new JSONObject().put("device", "test")));
            handle("home");
            // After the 500 the row stays stored. After the 200, both rows go in one body with the
            // params merged in, and both are removed. That body holds device "test" and a location
            // array of 2, the first at latitude 52.52.
            assertTrue(taskStopped());
            assertEquals(1, stored());

            status.set(200);
            handle("home");
            assertTrue(taskStopped());
            assertEquals(0, stored());
            JSONObject body = bodies.get(1);
            assertEquals("test", body.getString("device"));
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals(52.52, body.getJSONArray("location").getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void geofenceRules() throws Exception {
        // Identifier, longitude and radius are each required, and leaving any one of them out
        // makes build throw.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(1).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(1).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1).build());

        // Removing with an empty list clears every geofence, home included, as the null lookup
        // that follows shows.
        BackgroundGeolocation.getInstance(context).removeGeofences(new ArrayList<>(), new TSCallback() {
            public void onSuccess() {
            }
            public void onFailure(String error) {
            }
        });
        assertNull(GeofenceDAO.getInstance(context).find("home"));
    }
}
