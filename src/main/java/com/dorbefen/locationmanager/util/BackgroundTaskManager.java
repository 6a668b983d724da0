/*
 * A process-wide singleton maps increasing task ids to partial wake locks. startBackgroundTask
 * acquires a lock and returns its id. The caller must later pass that id to stopBackgroundTask, or
 * the lock stays held.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Background tasks: each holds a partial wake lock from its start until it is stopped.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Ids start at 1 and are never reused, so each lock gets a distinct tag such as
        // "BackgroundTaskManager:1".
        int taskId = ++lastTaskId;
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundTaskManager:" + taskId);
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // Removing the entry before releasing makes a second stop with the same id, or a stop with
        // an unknown id, do nothing.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
