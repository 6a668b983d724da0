/*
 * Writes log messages through android.util.Log at a chosen level and also keeps each line in
 * memory, with its time and level, for uploadLog. Logger's methods map to levels 1 (error) to 4
 * (debug), and log drops anything above logLevel before writing or keeping it. The history is
 * trimmed on every write and whenever maxHistory changes, always while holding its own lock.
 * error, warn, header and boxRow only build strings for callers to pass to the logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in's log: writes through android.util.Log up to the level set, and keeps each line
 * with its time (for maxHistory days) for uploadLog.
 */
public class TSLog {
    public static final String TAG = "TSLog";
    private static final String BOX = "═══════════════════════════════════════════════";

    // Log levels: 0 off, 1 error, 2 warning, 3 info, 4 debug, 5 verbose.
    private static int logLevel = 5;
    /**
     * Number of days a kept line survives; prune compares each line's time against it.
     */
    private static int maxHistory = 3;
    // Oldest first: lines are added as they are logged.
    private static final ArrayDeque<JSONObject> history = new ArrayDeque<>();

    public static final Logger logger = new Logger();

    public static class Logger {
        public void error(String message) {
            log(1, Log.ERROR, message, null);
        }

        public void error(String message, Throwable error) {
            log(1, Log.ERROR, message, error);
        }

        public void warn(String message) {
            log(2, Log.WARN, message, null);
        }

        public void info(String message) {
            log(3, Log.INFO, message, null);
        }

        public void debug(String message) {
            log(4, Log.DEBUG, message, null);
        }

        public void debug(String message, Throwable error) {
            log(4, Log.DEBUG, message, error);
        }
    }

    private static void log(int level, int priority, String message, Throwable error) {
        // Filtering happens first, so a dropped line is neither printed nor kept; for example,
        // with logLevel 2, info (3) and debug (4) are dropped.
        if (level > logLevel) {
            return;
        }
        if (error != null) {
            // The stack trace also becomes part of the kept message.
            message = message + "\n" + Log.getStackTraceString(error);
        }
        Log.println(priority, TAG, message);
        synchronized (history) {
            try {
                history.add(new JSONObject().put("timestamp", System.currentTimeMillis()).put("level", level).put("message", message));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            // Pruning while the lock is held keeps the deque trimmed after every write.
            prune();
        }
    }

    private static void prune() {
        // maxHistory days in milliseconds; with 3 days, the cut-off is now minus 259,200,000 ms,
        // and the L suffix makes the multiplication use long.
        long oldest = System.currentTimeMillis() - maxHistory * 86400000L;
        // Lines are added in time order, so removing from the front can stop at the first line
        // that is recent enough.
        while (!history.isEmpty() && history.peekFirst().optLong("timestamp") < oldest) {
            history.removeFirst();
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Shrinking the window drops old lines right away instead of waiting for the next write.
     */
    public static void setMaxHistory(int days) {
        synchronized (history) {
            maxHistory = days;
            prune();
        }
    }

    public static void destroyLog() {
        synchronized (history) {
            history.clear();
        }
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        return "\n╔" + BOX + "\n║ " + title + "\n╠" + BOX + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * POSTs the kept log lines as JSON to the url.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        JSONArray lines;
        synchronized (history) {
            // The lines are copied under the lock so the lock is released before the upload; the
            // POST then runs on the calling thread.
            lines = new JSONArray(history);
        }
        try {
            // Any non-2xx answer arrives here as the IOException thrown by post; the kept lines
            // are not cleared in either case.
            BackgroundGeolocation.post(url, new JSONObject().put("logs", lines));
        } catch (IOException | JSONException e) {
            callback.onFailure(e.getMessage());
            return;
        }
        callback.onSuccess();
    }
}
