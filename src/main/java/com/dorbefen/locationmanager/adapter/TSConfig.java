/*
 * Keeps the plug-in's settings in a private SharedPreferences file named TSConfig, one key per
 * setting, and hands them out through typed getters with fixed defaults. updateWithJSONObject
 * writes a whole JSON batch in one editor and picks the preference type from each value; the
 * setters write one key at a time. Every write uses apply, so the next read in this process sees
 * it at once while the disk write happens later. A getter must read a key with the same type it
 * was written with, which is why odometer is forced to float.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in's configuration, kept in SharedPreferences under keys named after its getters.
 */
public class TSConfig {
    /**
     * Prefix that keeps plugin-to-event entries apart from the setting keys.
     */
    private static final String PLUGIN_PREFIX = "pluginForEvent.";

    private static TSConfig instance;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    /**
     * Stores each value of the given JSON under its key.
     */
    public void updateWithJSONObject(JSONObject json) {
        // One editor for all keys, so the whole batch is applied together.
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number && key.equals("odometer")) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else if (value instanceof Number) {
                editor.putInt(key, ((Number) value).intValue());
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.apply();
    }

    public boolean getEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public int getTrackingMode() {
        return prefs.getInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt("trackingMode", trackingMode).apply();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0f);
    }

    public Integer getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", false);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    /**
     * Parses the stored text on every call, so callers get a fresh object they can add to without
     * changing the stored value; text that is not valid JSON is logged and gives an empty object.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return new JSONObject();
        }
    }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    /**
     * The key is the plugin name, so each plugin holds one event and a second call for the same
     * name replaces it.
     */
    public void setPluginForEvent(int event, String pluginName) {
        prefs.edit().putInt(PLUGIN_PREFIX + pluginName, event).apply();
    }

    /**
     * Returns 0 when the plugin was never registered.
     */
    public int getPluginForEvent(String pluginName) {
        return prefs.getInt(PLUGIN_PREFIX + pluginName, 0);
    }
}
