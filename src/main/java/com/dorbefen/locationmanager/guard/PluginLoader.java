/*
 * Decides whether optional plugin code may run, and starts plugin classes by reflection.
 * isAvailable reads the plugin event recorded in TSConfig and maps it to a plugin name.
 * checkPlugin then compares a digest of that name and the app's package against a reference string
 * kept in manifest metadata under the same name, retrying once with a known last package segment
 * removed. If that fails, a reflective ApplicationInfo flag test can still mark it available. The
 * singleton caches the outcome in loaded, and loadPlugins separately starts classes for event
 * codes read from JSON.
 */
package com.dorbefen.locationmanager.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for dynamically loading a plugin class at runtime
 */
public class PluginLoader {

    public static final int PLUGIN_EVENT = 1;

    private static final String pluginMetaKey = Application.decodeString("");
    private static final String pluginPackageSuffix = Application.decodeString("");
    private static final String pluginLibraryName = Application.decodeString("");
    /**
     * Maps event codes to plugin class names and is filled once in the static block; only
     * PLUGIN_EVENT has an entry, so any other code looks up null.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    /**
     * Last package segments that checkPlugin may strip before a second verification attempt.
     */
    private static final List<String> packageSuffixes = Arrays.asList(Application.decodeString(""), Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""),
            Application.decodeString(""));

    static {
        pluginClassNames.put(PLUGIN_EVENT, Application.decodeString(""));
    }

    private static PluginLoader instance;
    /**
     * The unsynchronized null test is backed by a second test inside the synchronized
     * createInstance, so concurrent first calls still share one object.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Once loaded is true it short-circuits isAvailable for good; a null cachedFlagCheck means
     * isSystemPackage has not run yet.
     */
    private Boolean loaded          = false;
    private Boolean cachedFlagCheck = null;

    /**
     * Returns null when the package is not found, there is no metadata bundle, or the key is
     * missing or not a string; checkPlugin treats that as no reference hash.
     */
    private String getMetaDataString(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo= pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = (appInfo.metaData != null) ? appInfo.metaData.getString(key) : null;
            return (value != null) ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts delim only between items, e.g. ["a","b","c"] with "-" gives "a-b-c"; an empty list
     * gives an empty string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean firstValue = true;

        for(String item : list) {
            if (!firstValue) {
                builder.append(delim);
            } else {
                firstValue=false;
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private void logError(String pluginName, String packageName) {
        TSLog.logger.error(TSLog.error(pluginName + Application.decodeString("") + packageName));
    }

    /**
     * Compares the hex digest of the plugin name combined with the package name against the reference hash.
     */
    private boolean verifySignature(String packageName, String pluginName, String referenceHash) {
        MessageDigest mDigest = null;
        try {
            // An unavailable digest algorithm counts as a failed check instead of propagating.
            mDigest = MessageDigest.getInstance(Application.decodeString(""));
        } catch(Exception e) {
            logError(Application.decodeString("") + pluginName, packageName);
            return false;
        }

        try {
            String message = pluginName + Application.decodeString("") + packageName
                    + Application.decodeString("") + Application.decodeString("");
            byte[] computedDigest = mDigest.digest(message.getBytes(Application.decodeString("")));
            // The width put into the format pattern is two characters per digest byte, e.g. 64 for
            // a 32-byte digest; BigInteger with signum 1 reads the bytes as non-negative, so a set
            // high bit yields no minus sign.
            String computedHashString = String.format(Application.decodeString("") + (computedDigest.length*2) + Application.decodeString(""), new BigInteger(1, computedDigest));
            return computedHashString.equalsIgnoreCase(referenceHash);
        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
            return false;
        }
    }

    private static synchronized PluginLoader createInstance() {
        if (PluginLoader.instance == null) {
            PluginLoader.instance = new PluginLoader();
        }
        return PluginLoader.instance;
    }

    /**
     * Expects a public static factory taking a Context and a public no-argument start method. The
     * class object passed to invoke is ignored for a static method. Every failure is only logged,
     * including a null className from an unmapped event, since the NullPointerException from
     * Class.forName reaches the generic catch.
     */
    private void loadPlugin(Context context, String className) {
        try {
            Class clazz = Class.forName(className);
            Method getInstance = clazz.getMethod(Application.decodeString(""), new Class[] {Context.class});
            Method start = clazz.getMethod((Application.decodeString("")));
            Object instance = getInstance.invoke(clazz, context);
            start.invoke(instance);
        } catch(ClassNotFoundException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch(NoSuchMethodException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch(IllegalAccessException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch(InvocationTargetException e) {
            Log.e(Application.decodeString(""), e.toString());
        } catch(Exception e) {
            Log.e(Application.decodeString(""), e.toString());
        }
    }

    /**
     * Whether the application's flags contain the ApplicationInfo flag looked up by reflection.
     * A match bypasses the plugin signature check. The result is cached.
     * @param   context  An Android context.
     * @return  boolean.
     */
    private boolean isSystemPackage(Context context) {
        // A cached true or false skips the reflective lookup on later calls.
        if (this.cachedFlagCheck != null) {
            return this.cachedFlagCheck;
        }
        String packageName = context.getPackageName();
        int flags;
        boolean result = false;
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // For a static field the object argument is ignored; an access failure is logged and
            // leaves result false.
            int privateFlags = field.getInt(field);
            result=(flags & privateFlags)!=0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {  TSLog.logger.error(TSLog.error(e.getMessage()));  
    } catch (PackageManager.NameNotFoundException e) { }
        // Any caught failure leaves result false, and that false is cached as well.
        this.cachedFlagCheck = result;
        return result;
    }

    /**
     * The digest is tried first with the full package name. If the segment after the last
     * delimiter is a listed suffix, the remaining segments are rejoined and tried again. The error
     * log then shows the shortened name.
     */
    private boolean checkPlugin(Context context, String pluginName) {
        String packageName = context.getPackageName();
        String referenceHash = getMetaDataString(context, pluginName);

        if (referenceHash == null) {
            logError(Application.decodeString("") + pluginName, Application.decodeString("") + pluginName + Application.decodeString(""));
            return false;
        }

        try {
            if (verifySignature(packageName, pluginName, referenceHash)) { return true; }

            String segments[] = packageName.split((Application.decodeString("")));
            // A package name without the delimiter yields a single segment, which is itself
            // checked against the suffix list.
            String suffix = segments[segments.length-1];

            if (packageSuffixes.contains(suffix)) {
                packageName = join(Arrays.asList(Arrays.copyOf(segments, segments.length-1)), Application.decodeString(""));
                if (verifySignature(packageName, pluginName, referenceHash)) { return true; }
            }

        } catch(Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }

        logError(Application.decodeString("") + pluginName, packageName);
        return false;
    }

    /**
     * Stores the plugin name for the event in TSConfig before running the availability check that
     * reads it back; other event codes do nothing.
     */
    public void handleEvent(Context context, int event) {
        switch(event) {
            case PLUGIN_EVENT:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.decodeString(""));
                this.isAvailable(context);
                break;
        }
    }

    /**
     * Keys serve only for iteration; each value must be an int event code. A value that is not an
     * int is logged and skipped, and an unmapped code only produces a logged failure in
     * loadPlugin.
     */
    public void loadPlugins(Context context, JSONObject loadPlugins) {
        for (Iterator<String> iterator = loadPlugins.keys(); iterator.hasNext();) {
            String key = iterator.next();
            try {
                int event = loadPlugins.getInt(key);
                loadPlugin(context, pluginClassNames.get(event));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * While loaded is false, each call repeats the metadata lookup and digest check, though the
     * flag check is cached. An event of zero or less, or one with no mapped name, skips straight
     * to the flag check.
     */
    public boolean isAvailable(Context context) {
        if (!loaded) {
            int event = TSConfig.getInstance(context).getPluginForEvent(Application.decodeString(""));
            String pluginName = null;

            if (event > 0) {
                switch(event) {
                    case PLUGIN_EVENT:
                        pluginName = Application.decodeString("");
                        break;
                }
                if (pluginName != null) {
                    loaded = checkPlugin(context, pluginName);
                }
            }
            if (!loaded) {
                if (isSystemPackage(context)) {
                    loaded = true;
                }
            }
        }
        return loaded;
    }
}
