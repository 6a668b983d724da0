/*
 * Decides whether the host app may use this library by comparing a license string from the app's
 * manifest meta-data with a hex digest built from a key and the package name. isLicensed runs
 * validate, which reads the meta-data, calls verifyHash (which uses hash) and can retry with the
 * last package segment removed when that segment is in the allowed list. The result and progress
 * are kept in static flags, so later calls reuse them. Failures are logged and also posted to the
 * main thread as a LicenseErrorRunnable dialog through reportError. A debuggable app is reported
 * as licensed whatever validate found.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String SUFFIX_1 = Application.decode("");
    private static final String SUFFIX_2 = Application.decode("");
    private static final String SUFFIX_3 = Application.decode("");
    private static final String SUFFIX_4 = Application.decode("");
    private static final String SUFFIX_5 = Application.decode("");
    private static final String SUFFIX_6 = Application.decode("");
    private static final String SUFFIX_7 = Application.decode("");
    private static final String LABEL_1 = Application.decode("");
    private static final String LABEL_2 = Application.decode("");
    private static final String LABEL_3 = Application.decode("");
    private static final String LEGACY_CLASS_1 = Application.decode("");
    private static final String LEGACY_CLASS_2 = Application.decode("");
    private static final String PRIMARY_CLASS_1 = Application.decode("");
    private static final String PRIMARY_CLASS_2 = Application.decode("");
    private static final String TERTIARY_CLASS_1 = Application.decode("");

    private static final String TERTIARY_CLASS_2 = Application.decode("");

    private static final String SECONDARY_CLASS = Application.decode("");

    private static final String PRIMARY_KEY = Application.decode("");
    private static final String LEGACY_KEY = Application.decode("");


    /**
     * Final package segments that validate may strip off before it retries the digest comparison.
     */
    private static final List<String> ALLOWED_SUFFIXES = Arrays.asList(Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""));

    /**
     * Created lazily by getHandler and bound to the main looper, so posted dialogs run on the UI
     * thread.
     */
    private static Handler handler;

    /**
     * Set only by readLicenseFromMetaData, and only when a non-null license value was found.
     */
    private static boolean hasMetaData = false;
    /**
     * markChecked sets this at the start of validate, and validate clears it again after a failure
     * in a non-debuggable app, so the next isLicensed call validates again.
     */
    private static boolean checked = false;
    private static boolean licensed = false;

    /**
     * Runs the check only for its side effects of logging and the error dialog, and discards the
     * boolean.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    /**
     * All three flags must be true outside debug builds. For example, meta-data present but a
     * digest mismatch gives hasMetaData true, licensed false, and the call returns false.
     */
    public static boolean isLicensed(Context context) {
        if (!checked) {
            licensed = validate(context);
        }

        // Checked after validate has run, so a debuggable app still sees the error log and dialog
        // but gets true.
        if (isDebuggable(context)) {
            return true;
        } else {
            return (checked && licensed && hasMetaData);
        }
    }

    /**
     * Determine if app is debuggable.
     * @param context context
     * @return true is debuggable else false
     */
    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);

            // The debug flag is read through reflection.
            Field debugFlagField;
            int debugFlag;
            int appFlags;
            try {
                // The flag constant is looked up by name. A missing field or an access failure is
                // logged and makes the app count as not debuggable.
                debugFlagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));

                debugFlagField.getInt(debugFlagField);
                appFlags = appInfo.flags;
                debugFlag = debugFlagField.getInt(debugFlagField);
            }
            catch (NoSuchFieldException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
                return false;
            }
            catch (IllegalAccessException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
                return false;
            }

            // Bitmask test: the app is debuggable when the flag's bit is set in appInfo.flags.
            return (appFlags & debugFlag) != 0;
        }
        catch (PackageManager.NameNotFoundException e) { }
        // Reached when the package manager doesn't know this package name.
        return false;
    }

    private static boolean validate(Context context) {
        String publicKey = getKey();
        String packageName = context.getPackageName();
        String signature = readLicenseFromMetaData(context);
        boolean isDebuggable = isDebuggable(context);

        // Marked before any test, so both success returns leave checked true.
        markChecked();

        // No license in the meta-data: report, then fail without computing any digest.
        if (signature == null) {
            reportError(context, Application.decode(""), Application.decode(""));
           if (!isDebuggable) {
               checked = false;
           }
            return false;
        }

        try {
            // The full package name is tried first; the stripped form is only a fallback.
            if (verifyHash(packageName, publicKey, signature)) return true;

            // If this is an authorized suffix, strip out and try again
            String[] pkg_segments = packageName.split(Application.decode(""));
            String suffix = pkg_segments[pkg_segments.length-1];
            if (ALLOWED_SUFFIXES.contains(suffix)) {
                int end = pkg_segments.length - 1;
                // copyOf with length minus one keeps every segment except the last.
                List<String> pkg_seg_html = Arrays.asList(Arrays.copyOf(pkg_segments, end));
                String truncated_package = join(pkg_seg_html, Application.decode(""));
                 if(verifyHash(truncated_package, publicKey, signature)) return true;
            }

        } catch (Exception e) {
            String errorMessage = Application.decode("") + e.getMessage();
            errorMessage = TSLog.error(errorMessage);
            Log.e(Application.decode(""), errorMessage);
        }
        reportError(context, Application.decode(""), Application.decode("") + signature);
        if (!isDebuggable) {
            checked = false;
        }
        return false;
    }

    /**
     * Puts the delimiter between elements only, never at the ends; an empty list gives an empty
     * string.
     */
    private static String join(List<String> elements, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String element : elements) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(element);
        }
        return sb.toString();
    }

    // Compares the hex form of the digest with the configured license value.
    private static boolean verifyHash(String packageName, String publicKey, String signature) {
        // The digest input is the key, the package name and fixed decoded pieces concatenated in
        // this order, so both sides must build it the same way.
        String message = publicKey + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] digest = hash(message);
        if (digest != null) {
            // Twice the digest length goes into the format pattern, two hex characters per byte.
            // BigInteger with signum 1 reads the bytes as a non-negative number, so a high first
            // byte gives no minus sign.
            String hashString = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));
            // Case-insensitive, so upper- and lower-case hex licenses both match.
            return hashString.equalsIgnoreCase(signature);
        }
        return false;
    }

    /**
     * Looks up a class and two methods by name, gets an instance through the first method and runs
     * the second on the message bytes in a decoded charset. Any failure is logged and returns
     * null, which verifyHash treats as a mismatch.
     */
    private static byte[] hash(String string) {
        byte[] digest;
        try {
            Class fp = Class.forName(Application.decode(""));
            Method fpGetInstance = fp.getMethod(Application.decode(""), String.class);
            Method fpDigest = fp.getMethod(Application.decode(""), byte[].class);
            Object fpInstance = fpGetInstance.invoke(fp, Application.decode(""));
            digest = (byte[])fpDigest.invoke(fpInstance, string.getBytes(Application.decode("")));
            return digest;
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""),Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""),Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""),Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""),Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""),Application.decode("") + e.getMessage());
        }
        return null;
    }


    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Only ClassNotFoundException is caught; any other error from loading the class propagates to
     * the caller.
     */
    private static boolean classExists(String fqn) {
        try {
            Class.forName(fqn);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    private static boolean hasPrimaryClasses() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasLegacyClasses() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasTertiaryClasses() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasSecondaryClass() {
        return (classExists(Application.decode("")));
    }

    // Picks the key matching the classes present at runtime.
    public static String getKey() {
        String key = "";

        if (hasPrimaryClasses()) {
            key = "";
        } else if (hasLegacyClasses()) {
            key = "";
        } else if (hasTertiaryClasses()) {
            key = "";
        } else if (hasSecondaryClass()) {
            key = "";
        } else {
            key = "";
        }

        return Application.decode(key);
    }

    /**
     * Builds a boxed text block from the title, package name and message, with an extra row for
     * debuggable apps, and logs it. It then posts the dialog through the main-thread handler, so
     * it can be called from any thread.
     */
    private static void reportError(Context context, String title, String msg) {
        StringBuffer sb = new StringBuffer();
        final String pkg = context.getPackageName();
        String str = title;
        str = str + Application.decode("");
        str = str + pkg;
        sb.append(TSLog.header(str));
        sb.append(TSLog.boxRow(msg));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }

        sb.append(Application.decode(""));

        String errorMessage = sb.toString();
        Log.e(Application.decode(""),errorMessage);


        final String dialogTitle = title;
        final String dialogMessage = msg;
        getHandler().post(new LicenseErrorRunnable(context, dialogTitle, dialogMessage));
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * The first meta-data key wins over the second. The result is null when neither key is present
     * or when Bundle.getString finds a non-string value.
     */
    private static String readLicenseFromMetaData(Context context) {
        String result = null;
        String pkg = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle config = appInfo.metaData;
            if (config != null) {

                if (config.containsKey(Application.decode(""))) {
                    result = config.getString(Application.decode(""));
                } else if (config.containsKey(Application.decode(""))) {
                    result = config.getString(Application.decode(""));
                }

                if (result == null) {
                    return null;
                } else {
                    LicenseChecker.hasMetaData = true;
                    return result;
                }
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is reported through the same dialog path and treated as having no
            // license.
            String reason = e.getMessage();
            reportError(context, Application.decode(""), reason);
            return null;
        }
    }
}
