/*
 * Checks GeolocationCommand.enqueue, whose commands finish after it returns, so the tests poll
 * with TestSupport.await before asserting. An entry with an empty name stops tracking. A list runs
 * in order, and unknown and malformed entries are logged as errors without halting it. An empty
 * array is reported as an error straight away.
 */
package com.teldedor.app.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.GeolocationCommand;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Returns the messages logged under the SDK's tag at one priority, in the order they were
     * logged.
     */
    private static List<String> logs(int type) {
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(log -> log.type == type)
                .map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void stopCommandStopsTracking() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);

        // A single empty-string entry is the stop command: the enabled flag clears and
        // TrackingService is the next stopped service.
        GeolocationCommand.enqueue(context, new JSONArray("[\"\"]"));

        assertTrue(TestSupport.await(() -> !config.getEnabled()));
        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listRunsInOrderPastUnknownAndMalformedEntries() throws Exception {
        TSConfig.getInstance(context).setEnabled(true);

        GeolocationCommand.enqueue(context, new JSONArray("[[\"first\", 1], [], [\"\", 2], [\"last\", 3]]"));

        // Waiting for the error about "last" shows the whole list ran. Info logs join each entry's
        // name and arguments: ["first", 1] gives "first1", ["", 2] gives "2" and also clears
        // enabled, and [] logs only an error.
        assertTrue(TestSupport.await(() -> logs(Log.ERROR).stream().anyMatch(msg -> msg.contains("last"))));
        assertEquals(List.of("first1", "2", "last3"), logs(Log.INFO));
        assertEquals(3, logs(Log.ERROR).size());
        assertFalse(TSConfig.getInstance(context).getEnabled());

        GeolocationCommand.enqueue(context, new JSONArray());
        // There is no wait here, so the empty array's error is already logged when enqueue
        // returns, making the fourth.
        assertEquals(4, logs(Log.ERROR).size());
    }
}
