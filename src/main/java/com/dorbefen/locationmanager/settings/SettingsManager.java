package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    
    public static final String defaultLabel = Application.uvlJD(""), defaultName = Application.uvlJD(""),
            defaultTitle = Application.uvlJD(""), defaultTag = Application.uvlJD("");
    public static final String emptyHeader = "", emptyFooter = "",
            headerText = Application.uvlJD(""), footerText = "", emptyLabel = "",
            defaultMessage = Application.uvlJD(""),
            defaultCaption = Application.uvlJD(""), emptyName = "", emptyText = "", defaultText = Application.uvlJD("");
    private static final String defaultKey = Application.uvlJD("");
    /**
     * Status codes; statusInvalid further down is declared as an alias of statusUnknown, so both
     * stay -1.
     */
    public static final int statusUnknown = -1,
            stateNone = 0,
            statusActive = 1;
    public static final long shortDelay = 5,
            baseInterval = 1000,
            stationaryTimeout = 10000,
            longDelay = 10000,
            defaultInterval = 1000;
    public static final float defaultDistanceFilter = 100f;
    public static final Float defaultRadius = 100f;
    public static final Float defaultAccuracy = 10f;
    public static final Integer defaultSeconds = 60;
    public static final Float defaultMultiplier = 1f;
    public static final Integer defaultCount = 25;
    
    public static final Boolean defaultFlag = false;
    public static final Integer defaultMode = 0;
    public static final Integer defaultTimeoutMillis = 60 * 1000;
    public static final Integer defaultIndex = 0;

    /**
     * Mutable, unlike the constants above; logLevel and maxHistory are pushed into TSLog at the
     * end of every loadSettings call, so a loaded value replaces these starting values.
     */
    public static Boolean appReady = false;
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    public static final boolean tracking = false;
    public static final boolean debugEnabled = false;
    public static final boolean flagOff = false;
    public static final boolean switchOff = false;

    public static final boolean optionOff = false,
            optionOn = true,
            modeOff = false,
            toggleOff = false,
            settingOff = false;

    public static final int noIndex = -1;

    public static final long noDelay = 0;

    public static final int defaultOffset = 0, defaultBatchSize = 25,
            statusInvalid = statusUnknown,
            retryLimit = 5,
            maxRetryCount = 3,
            defaultPercentage = 75;

    public static final boolean useLocationManager = true,
            switchOn = true;

    public static final String noText = null;

    /**
     * These fields are written by setStaticField, which looks a field up by the exact SettingEntry
     * key, so renaming a field breaks loading for the entry with that key. Boxed fields stay null
     * until loaded or set, and the getters below that return primitives unbox them.
     */
    public static String sessionToken, sdkVersion, deviceModel, userAgent, packageLabel, hostname, appVersion, overrideLabel, deviceToken;
    public static Float currentSpeed, baseRate, distanceMultiplier, rampFactor;
    public static Boolean trackingEnabled, charging, networkAvailable, deferred, persistent,
            headless, powerSaveMode, locationEnabled, screenOn, geofenceEnabled,
            lowPowerMode, serviceRunning, debugLogging, autoStartAllowed,
            enabledOnBoot, strictMode, sdkSupported, motionSupported,
            gpsEnabled, mockLocation, foregroundMode;
    public static String providerName, deviceId, statusText, trackingId, lastError, lastEventId;
    /**
     * Registry walked in list order by loadSettings, applyDefaults and buildSettingsJson; each
     * entry's type code selects the branch in every switch (0 String, 1 Integer, 2 Float, 3
     * Boolean, 4 Long, 5 JSONObject, 6 JSONArray).
     */
    public static ArrayList<SettingEntry> entries = new ArrayList<SettingEntry>();
    public static JSONObject configJson, settingsJson, extrasJson;
    /**
     * Cleared at the start of each loadSettings call and refilled with the keys of writable
     * entries found in that call's JSON, so isUpdatedKey only reports the most recent load.
     */
    public static ArrayList<String> enabledKeys = new ArrayList<String>();
    public static Long lastWakeTime, startTime, lastActivityTime, lastGpsTime, idleTimeout, stopTimeout;
    public static Integer priorityLevel, heartbeatCount, activityMode,
            activityConfidence, sampleCount, locationPriority,
            maxBatchSize, pendingJobCount, maxAge,
            syncAttempts, locationStatus, alarmId,
            notificationId;
    public static JSONArray geofencesJson;
    public static ArrayList<Integer> activityTypes;
    /**
     * Process-wide flags: ensureConfigured reads pendingWrite, configLoaded, hasApiKey and
     * metaKeyFound; verifySignature refreshes debuggable before logFailure reads it.
     */
    private static boolean initialized = false,
            configLoaded = false,
            hasApiKey = false,
            pendingWrite = false,
            metaKeyFound = false,
            debuggable = false,
            settingsLoaded = false;
    /**
     * Every preference read and write in this class goes through this single instance.
     */
    private static SharedPreferences prefs;

    /**
     * Marks the SDK as supported on Android O or greater and returns the flag.
     *
     * @return boolean
     */
    private static boolean isOreoOrLater() {
        // Only ever sets the flag, never clears it, so below O the method returns whatever
        // sdkSupported already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkSupported = true;
        }
        return sdkSupported;
    }

    private static boolean getAutoStartAllowed() {
        return autoStartAllowed;
    }

    private static long getLastActivityTime() {
        return lastActivityTime;
    }

    private static long getLastWakeTime() {
        return lastWakeTime;
    }

    private static String getDeviceId() {
        // Maps an empty id to null so callers see one "absent" value; a non-empty id is returned
        // as is.
        return (!deviceId.isEmpty()) ? deviceId : null;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static String getAppVersion() {
        return appVersion;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static String getUserAgent() {
        return (userAgent != null) ? userAgent : Application.uvlJD("");
    }

    private static String getStatusText() {
        return statusText;
    }
    private static Integer getAlarmId() {
        return alarmId;
    }
    private static boolean getEnabledOnBoot() {
        return enabledOnBoot;
    }

    private static String getHostname() {
        return (!hostname.isEmpty()) ? hostname : null;
    }

    private static Integer getSyncAttempts() {
        return syncAttempts;
    }

    private static long getLastGpsTime() {
        return lastGpsTime;
    }

    private static String getSessionToken() {
        // Accepts the token only if it matches one of two fixed values, compared ignoring case;
        // anything else is logged and replaced by a fixed value, which is then returned and kept
        // in the field.
        if (!sessionToken.equalsIgnoreCase(Application.uvlJD("")) &&
                !sessionToken.equalsIgnoreCase(Application.uvlJD(""))) {
            TSLog.logger.warn(TSLog.warn(Application.uvlJD("")+sessionToken));
            sessionToken = Application.uvlJD("");
        }
        return sessionToken;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getLocationPriority() {
        return locationPriority;
    }

    private static int getLocationStatus() {
        return locationStatus;
    }

    private static Integer getActivityConfidence() {
        return activityConfidence;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    private static String getPackageLabel() {
        return packageLabel;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getDisplayLabel() {
        // An empty override falls back to packageLabel, so clearing overrideLabel to "" restores
        // the package label.
        return (!overrideLabel.isEmpty()) ? overrideLabel : packageLabel;
    }

    /**
     * Speed-based rate: a non-positive velocity or a mock location returns baseRate unchanged;
     * otherwise the rate grows by baseRate * rampFactor for each rounded step.
     */
    private static float computeRate(float velocity) {
        if ((velocity <= 0) || getMockLocation()) {
            return baseRate;
        }
        // Number of 5-unit steps in the velocity, rounded to the nearest step.
        float units = (float) (Math.floor((velocity / 5d) + 0.5) * 5 / 5);
        if (units < 0) {
            units = 0;
        }
        return baseRate + (baseRate * rampFactor * units);
    }

    private static long getStartTime() {
        return startTime;
    }

    private static Boolean isUpdatedKey(String key) {
        // True only for keys present in the JSON passed to the last loadSettings call.
        return enabledKeys.contains(key);
    }

    /**
     * Reads an entry's stored value with the getter matching its type code and returns null for an
     * unknown code. SharedPreferences getters throw ClassCastException when the stored value has
     * another type, and that case falls back to the entry default. JSON entries that fail to parse
     * come back as an empty container.
     */
    private static Object readPrefValue(SettingEntry param) {
        Object value = null;
        try {
            switch (param.type) {
                case 0:
                    String defaultString = null;
                    if (param.defaultValue != null) {
                        defaultString = param.defaultValue.toString();
                        value = defaultString;
                    }
                    // The string default is the default's toString(), so a non-String default is
                    // stored and compared as text.
                    value = prefs.getString(param.key, defaultString);
                    break;

                case 1:
                    value = prefs.getInt(param.key, (Integer) param.defaultValue);
                    break;

                case 2:
                    value = prefs.getFloat(param.key, (Float) param.defaultValue);
                    break;

                case 3:
                    value = prefs.getBoolean(param.key, (Boolean) param.defaultValue);
                    break;

                case 4:
                    value = prefs.getLong(param.key, (Long) param.defaultValue);
                    break;

                case 5:
                    try {
                        // The default's text is also the fallback source when the key is absent,
                        // so it must be valid JSON for the default to parse.
                        value = new JSONObject(prefs.getString(param.key, param.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.uvlJD("")+param.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    break;

                case 6:
                    try {
                        value = new JSONArray(prefs.getString(param.key, param.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.uvlJD("")+param.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.uvlJD("")+param.key+Application.uvlJD("")));
            value = param.defaultValue;
        }
        return value;
    }

    /**
     * Returns the value to store in the static field: a null value is replaced by the default, and
     * without a setter name the value passes straight through. With a setter name, the private
     * static method of that name is invoked for its side effect and the original value is
     * returned, not anything the setter produces. Reflection failures return null.
     */
    private static Object resolveValue(Object value, SettingEntry param) {
        Method setter;
        if (value == null) {
            value = param.defaultValue;
        }
        if (param.setter == null) {
            return value;
        }

        try {
            setter = null;
            // getDeclaredMethod matches parameter types exactly, so the setter must take the boxed
            // class listed here; a method taking a primitive such as long would not be found.
            switch (param.type) {
                case 0: // String
                    setter = SettingsManager.class.getDeclaredMethod(param.setter, new Class[] {String.class});
                    break;
                case 1: // Integer
                    setter = SettingsManager.class.getDeclaredMethod(param.setter, new Class[] {Integer.class});
                    break;
                case 2: // float
                    setter = SettingsManager.class.getDeclaredMethod(param.setter, new Class[] {Float.class});
                    break;
                case 3: // boolean
                    setter = SettingsManager.class.getDeclaredMethod(param.setter, new Class[] {Boolean.class});
                    break;
                case 4: // long
                    setter = SettingsManager.class.getDeclaredMethod(param.setter, new Class[] {Long.class});
                    break;
            }

            if (setter != null) {
                // The receiver argument is ignored for a static method, so passing the class
                // object has no effect.
                setter.invoke(SettingsManager.class, new Object[] { value });
            } else {
                // Types 5 and 6, and unknown codes, have no setter lookup here, so a setter name
                // on such an entry makes the method return the default instead of the value.
                value = param.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    /**
     * Precondition: settings must contain the key, since get throws JSONException otherwise;
     * loadSettings checks has() first. Types 0, 5 and 6 keep the raw JSON value, and types 1, 2
     * and 4 are raised to minValue when below it.
     */
    private static Object parseFromJson(JSONObject settings, SettingEntry param) throws JSONException {
        Object value = settings.get(param.key);
        Object minValue = null;
        // org.json's NULL sentinel reports equals(null) as true, so an explicit JSON null yields
        // the entry default.
        if (value.equals(null)) {
            return param.defaultValue;
        }
        try {
            switch (param.type) {
                case 1:
                    // getInt and getLong coerce numeric strings and truncate decimals; a value
                    // that cannot be coerced throws JSONException and the default is used.
                    value = settings.getInt(param.key);
                    break;
                case 2:
                    value = (float) settings.getDouble(param.key);
                    break;
                case 3:
                    value = settings.getBoolean(param.key);
                    break;
                case 4:
                    value = settings.getLong(param.key);
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.uvlJD("")+
                param.key+Application.uvlJD("")+value+Application.uvlJD("")+param.defaultValue+Application.uvlJD("")));
            return param.defaultValue;
        }

        if (param.minValue == null) {
            return value;
        }
        // Only a lower bound is applied. Example: an Integer entry with minValue 1000 receiving
        // 500 is logged and stored as 1000, while 1500 passes unchanged; Boolean entries are never
        // clamped.
        switch (param.type) {
            case 1:
                if (((Integer) value).intValue() < ((Integer) param.minValue).intValue()) {
                    minValue = param.minValue;
                }
                break;
            case 2:
                if (((Float) value).floatValue() < ((Float) param.minValue).floatValue()) {
                    minValue = param.minValue;
                }
                break;
            case 4:
                if (((Long) value).longValue() < ((Long) param.minValue).longValue()) {
                    minValue = param.minValue;
                }
                break;
        }

        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.uvlJD("")+param.key+Application.uvlJD("")+value+Application.uvlJD("")+minValue));
            value = minValue;
        }
        return value;
    }

    /**
     * Updates the field and persists it under a fixed preference key; apply() writes to disk
     * asynchronously, so the in-memory value changes first.
     */
    private static void setLastActivityTime(long time) {
        lastActivityTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.uvlJD(""), lastActivityTime);
        editor.apply();
    }

    private static void setEnabledOnBoot(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        enabledOnBoot = enabled;
        editor.putBoolean(Application.uvlJD(""), enabledOnBoot);
        editor.apply();
    }

    private static void setCurrentSpeed(Float speed) {
        currentSpeed = speed;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.uvlJD(""), currentSpeed);
        editor.apply();
    }

    /**
     * Memory only: unlike the setters around it, this one writes nothing to preferences.
     */
    private static void setSampleCount(Integer count) {
        sampleCount = count;
    }

    /**
     * Stages one entry's value in the caller's editor without applying it, so callers can batch
     * many entries and apply once. Types 1–4 unbox the value and need it non-null; JSON types are
     * stored as their string form, and an unknown type code writes nothing.
     */
    private static void writePrefValue(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0: // String
                editor.putString(entry.key, (value != null) ? value.toString() : null);
                return;
            case 1: // Integer
                editor.putInt(entry.key, (Integer) value);
                return;
            case 2: // Float
                editor.putFloat(entry.key, (Float) value);
                return;
            case 3: // Boolean
                editor.putBoolean(entry.key, (Boolean) value);
                return;
            case 4: // Long
                editor.putLong(entry.key, (Long) value);
                return;
            case 5: // JSONObject
            case 6: // JSONArray
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    /**
     * Reports a failed check: when the app is debuggable the given title and text are replaced
     * with fixed strings. The resulting pair is written to Android's info log inside a TSLog
     * header box and then posted as a SettingsFailureEvent on the default EventBus, so subscribers
     * receive the same strings that were logged.
     */
    private static void logFailure(String title, String text) {
        String uuid;
        String bundleId;
        if (debuggable) {
            uuid = Application.uvlJD("");
            bundleId = Application.uvlJD("");
        } else {
            uuid = title;
            bundleId = text;
        }

        StringBuffer content = new StringBuffer();
        content.append(TSLog.header(uuid));
        content.append(com.dorbefen.locationmanager.logger.TSLog.boxRow(bundleId));
        Log.i(Application.uvlJD(""), content.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(uuid, bundleId));
    }

    /**
     * Applies a partial update: entries absent from settings, and read-only entries, keep their
     * current field and stored values. All writes share one editor, applied once after the loop,
     * so a later preference read in the same call would not see earlier entries.
     */
    private static void loadSettings(JSONObject settings) {
        enabledKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        int i = 0;
        while (i < entries.size()) {
            SettingEntry param = entries.get(i);
            if ((!param.readOnly) && settings.has(param.key)) {
                try {
                    // The key is recorded before parsing, so it counts as updated even if
                    // parseFromJson throws JSONException and nothing is stored.
                    enabledKeys.add(param.key);
                    Object value = parseFromJson(settings, param);

                    Object resolvedValue = resolveValue(value, param);
                    // The field receives the resolved value, while preferences get the parsed
                    // value; the two differ when resolveValue falls back to the default or returns
                    // null.
                    setStaticField(resolvedValue, param);
                    writePrefValue(value, param, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        // Runs after the loop so TSLog picks up any logLevel or maxHistory just written by
        // setStaticField.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        settingsLoaded = true;
    }

    private static void setInitialized(boolean initialized) {
        SettingsManager.initialized = initialized;
    }

    private static boolean isPackageValid(Context context) {
        return verifySignature(context);
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static boolean getServiceRunning() {
        return serviceRunning;
    }

    /**
     * With pendingWrite set, only the package check runs; otherwise, on a non-debuggable build,
     * every entry is reset through applyDefaults unless configLoaded, hasApiKey and metaKeyFound
     * are all true.
     */
    private static void ensureConfigured(Context context) {
        if (pendingWrite) {
            verifySignature(context);
        } else if (!isDebuggable(context)) {
            if (!configLoaded || !hasApiKey || !metaKeyFound) {
                applyDefaults();
            }
        }
    }

    /**
     * Maps an accuracy setting to a fused-location Priority: -2, -1 and 0 give high accuracy, 10
     * gives balanced, 100 gives low power, 1000 and 3000 give passive, and any other value (for
     * example 50) falls through to balanced.
     */
    private static Integer toLocationPriority(Integer desiredAccuracy) {
        int priority;
        int accuracy = desiredAccuracy;
        if (accuracy == -2 || accuracy == -1 || accuracy == 0) {
            priority = Priority.PRIORITY_HIGH_ACCURACY;
        } else if (accuracy == 1000 || accuracy == 3000) {
            priority = Priority.PRIORITY_PASSIVE;
        } else if (accuracy == 10) {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (accuracy != 100) {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        } else {
            priority = Priority.PRIORITY_LOW_POWER;
        }
        return Integer.valueOf(priority);
    }

    /**
     * The field name must equal the entry key. For a static field Field.set ignores its object
     * argument, so passing the Field itself works; a missing field or access failure is logged and
     * the field keeps its old value.
     */
    private static void setStaticField(Object value, SettingEntry param) {
        try {
            Field field = SettingsManager.class.getDeclaredField(param.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.uvlJD("")+param.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.uvlJD("")+param.key));
            e.printStackTrace();
        }
    }

    private static void setLastEventId(String lastEventId) {
        SettingsManager.lastEventId = lastEventId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.uvlJD(""), SettingsManager.lastEventId);
        editor.apply();
    }

    private static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.uvlJD(""), locationEnabled);
        editor.apply();
    }

    private static void setBaseRate(float baseRate) {
        SettingsManager.baseRate = baseRate;
    }

    private static String getLastError() {
        return lastError;
    }

    private static boolean isTrackingActive() {
        // True only while tracking is enabled and the initialized flag is still false.
        return trackingEnabled && !initialized;
    }

    /**
     * Returns a manifest meta-data string and sets metaKeyFound when present; an unknown package
     * name returns null and leaves the flag as it was.
     */
    private static String readApiKeyMeta(Context context) {
        String obfuscatedKey = null;
        try {
            ApplicationInfo apinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = apinfo.metaData;
            obfuscatedKey = bundle.getString(Application.uvlJD(""));
            if (obfuscatedKey != null) {
                metaKeyFound = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return obfuscatedKey;
    }

    /**
     * Each input comes back with the same int value: -2 to 2 through the switch, anything else
     * returned as the original object.
     */
    private static Integer normalizeStatus(Integer status) {
        int newStatus;
        switch (status) {
            case -2:
                newStatus = -2;
                break;
            case -1:
                newStatus = -1;
                break;
            case 0:
                newStatus = 0;
                break;
            case 1:
                newStatus = 1;
                break;
            case 2:
                newStatus = 2;
                break;
            default:
                return status;
        }
        return Integer.valueOf(newStatus);
    }

    private static void setProviderName(String providerName) {
        SettingsManager.providerName = providerName;
    }

    private static void setCharging(boolean charging) {
        SettingsManager.charging = charging;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.uvlJD(""), SettingsManager.charging);
        editor.apply();
    }

    private static Float getCurrentSpeed() {
        return currentSpeed;
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Reads a static int flag constant from ApplicationInfo by reflection and tests it against
     * this package's flags; a missing package or a failed reflection lookup counts as not
     * debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field applicationInfoDebuggable = ApplicationInfo.class.getDeclaredField(Application.uvlJD(""));
            if (((context.getPackageManager().getApplicationInfo(packageName, 0).flags & applicationInfoDebuggable.getInt(applicationInfoDebuggable)) != 0)) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        } catch (NoSuchFieldException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        } catch (IllegalAccessException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
        }
        return false;
    }

    /**
     * Removes matched characters from the input with replaceAll, splits the rest, and maps each
     * recognised token to an activity code (0, 1, 2, 8 or 7), preserving order and duplicates.
     * Unrecognised tokens are logged and skipped, so input with no recognised token returns an
     * empty list rather than failing.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        for (String item : Arrays.asList(value.replaceAll(Application.uvlJD(""), "").split(Application.uvlJD("")))) {
            int activityType;
            if (item.equalsIgnoreCase(Application.uvlJD(""))) {
                activityType = 0;
            } else if (item.equalsIgnoreCase(Application.uvlJD(""))) {
                activityType = 1;
            } else if (item.equalsIgnoreCase(Application.uvlJD(""))) {
                activityType = 2;
            } else if (item.equalsIgnoreCase(Application.uvlJD(""))) {
                activityType = 8;
            } else if (item.equalsIgnoreCase(Application.uvlJD(""))) {
                activityType = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.uvlJD("")+item));
                continue;
            }
            arrayList.add(Integer.valueOf(activityType));
        }
        return arrayList;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static boolean getForegroundMode() {
        return foregroundMode;
    }

    /**
     * Both licence entry points delegate to LicenseChecker; this one only queries the result,
     * while initLocationService runs the check.
     */
    public static boolean isLocationServiceAvailable(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    private static boolean isMotionSupported() {
        // Motion counts as supported only when the flag is set and activityConfidence is non-zero.
        return motionSupported && activityConfidence.intValue() != 0;
    }

    private static Integer getPendingJobCount() {
        return pendingJobCount;
    }

    public static void initLocationService(Context context) {
        LicenseChecker.checkLicense(context);
    }

    private static JSONArray getGeofencesJson() {
        return geofencesJson;
    }

    private static String getTrackingId() {
        return trackingId;
    }

    /**
     * Compares a hash of the package name with the key read from the manifest meta-data.
     * Posts a SettingsFailureEvent when the key is missing or does not match.
     */
    private static boolean verifySignature(Context context) {
        String failureTitle;

        // Must run first: logFailure reads debuggable to choose which strings to report.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String knownKey = readApiKeyMeta(context);

        // No meta-data key means failure with replacement title and text, and no hashing is
        // attempted.
        if (knownKey == null) {
            failureTitle = Application.uvlJD("");
            packageName = Application.uvlJD("");
        } else {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance(Application.uvlJD(""));
            } catch (Exception e) {
                // Digest unavailable: treated as a failed check.
            }
            if (digest != null) {
                // Set once a digest instance is available, before and independent of whether the
                // hash matches.
                markConfigLoaded();
                try {
                    // Hashes the package name followed by two fixed suffixes and formats the
                    // result as a non-negative BigInteger with a width of twice the hash length,
                    // then compares it with the manifest key ignoring case. Any exception during
                    // hashing or formatting is logged and treated as a mismatch.
                    byte[] hash = digest.digest((packageName + Application.uvlJD("") + Application.uvlJD("")).getBytes(Application.uvlJD("")));
                    if (String.format(Application.uvlJD("") + (hash.length * 2) + Application.uvlJD(""), new Object[] { new BigInteger(1, hash) }).equalsIgnoreCase(knownKey)) {
                        return true;
                    }
                } catch (Exception e2) {
                    TSLog.logger.error(TSLog.error(Application.uvlJD("")));
                }
            }
            failureTitle = Application.uvlJD("");
        }
        // Reached on a missing key, missing digest or mismatch; in the mismatch cases the real
        // package name is reported.
        logFailure(failureTitle, packageName);
        return false;
    }

    private static boolean getCharging() {
        return charging;
    }

    private static boolean isAppReady() {
        return appReady;
    }

    private static boolean getHeadless() {
        return headless;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    /**
     * Includes only entries that already exist in preferences, so never-written settings are
     * absent rather than shown with defaults.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        int i = 0;
        while (i < entries.size()) {
            SettingEntry entry = entries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readPrefValue(entry);
                if (entry.type == 2) {
                    // Floats are converted through their string form so the JSON keeps the short
                    // decimal: 0.1f becomes "0.1" and then 0.1, where a direct widening would give
                    // 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.uvlJD("")+entry.key+Application.uvlJD("")), e);
                }
            }
            i++;
        }
        return json;
    }

    private static Integer getActivityMode() {
        return activityMode;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static boolean getInitialized() {
        return initialized;
    }

    private static void reset() {
        // empty body
    }

    private static boolean getGpsEnabled() {
        return gpsEnabled;
    }

    private static boolean getMockLocation() {
        return mockLocation;
    }

    private static boolean getDebugLogging() {
        return debugLogging;
    }

    private static boolean getStrictMode() {
        return strictMode;
    }

    private static float getBaseRate() {
        return baseRate;
    }

    private static String getLastEventId() {
        return lastEventId;
    }

    private static float getRampFactor() {
        return rampFactor;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean getPowerSaveMode() {
        return powerSaveMode;
    }

    private static String getProviderName() {
        return providerName;
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean getLocationEnabled() {
        return locationEnabled;
    }

    public static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static long getIdleTimeout() {
        return idleTimeout;
    }

    private static boolean isPassiveMode() {
        return lastEventId.equalsIgnoreCase(Application.uvlJD(""));
    }

    private static boolean getGeofenceEnabled() {
        return geofenceEnabled;
    }

    /**
     * Logs the stored settings pretty-printed with two-space indentation between a header and a
     * trailer; a JSON failure drops the body but still logs the header and trailer.
     */
    private static void logSettings() {
        StringBuffer output = new StringBuffer(4096);
        output.append(TSLog.header(Application.uvlJD("")));
        try {
            output.append(buildSettingsJson().toString(2));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        output.append(Application.uvlJD(""));
        TSLog.logger.info(output.toString());
    }
    private static boolean getNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Resets every entry not yet in preferences, and every entry not marked keepExisting even if
     * stored, so keepExisting entries survive a reset. The default goes through resolveValue for
     * the field, while the raw default is what gets stored.
     */
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        int i = 0;
        while (i < entries.size()) {
            SettingEntry param = entries.get(i);
            if ((!prefs.contains(param.key)) || (!param.keepExisting)) {
                Object value = resolveValue(param.defaultValue, param);
                setStaticField(value, param);
                writePrefValue(param.defaultValue, param, editor);
            }
            i++;
        }
        editor.apply();
    }

    private static boolean getPersistent() {
        return persistent;
    }

    private static void markConfigLoaded() {
        configLoaded = true;
    }

    private static boolean getScreenOn() {
        return screenOn;
    }

    private static boolean getLowPowerMode() {
        return lowPowerMode;
    }

    private static boolean getDeferred() {
        return deferred;
    }
}
