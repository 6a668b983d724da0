/*
 * A plain record of one setting's key, type code, default, minimum, setter name and write flags;
 * it has no behaviour of its own.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting that SettingsManager reads from and writes to SharedPreferences.
 * type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingEntry {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    public String setter;
    public boolean readOnly;
    public boolean keepExisting;
}
