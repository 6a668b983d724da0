/*
 * Checks four things. The licence check refuses here: it logs a framed error and posts a toast
 * that appears only once the main looper runs. SettingsManager consults that check and leaves its
 * settings unloaded. Plug-ins are refused. The manifest declares the package, two custom
 * permissions and TrackingService.
 */
package com.teldedor.app.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.guard.PluginLoader;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Counts the error-level messages logged under the SDK tag so far in this test.
     */
    private static long errors() {
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void licenceRefusalIsLoggedAndShownToTheUser() {
        assertFalse(LicenseChecker.isLicensed(context));
        // The error message contains a box-drawing character. The toast is posted rather than
        // shown, so none exists until the looper idles.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("╔")));
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsManagerAsksTheLicenceCheck() {
        assertFalse(SettingsManager.isLocationServiceAvailable(context));
        SettingsManager.initLocationService(context);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling there are two toasts, one for each refused licence check made by these two
        // calls.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(SettingsManager.isSettingsLoaded());
    }

    @Test
    public void pluginsAreRefused() throws Exception {
        PluginLoader plugins = PluginLoader.getInstance();
        assertFalse(plugins.isAvailable(context));

        long before = errors();
        // Measured from a baseline so earlier errors don't count: handling the plug-in event
        // leaves plug-ins unavailable and logs exactly two errors.
        plugins.handleEvent(context, PluginLoader.PLUGIN_EVENT);
        assertFalse(plugins.isAvailable(context));
        assertEquals(before + 2, errors());

        // Here PLUGIN_EVENT is given as the plug-in to load, and loading it leaves a
        // ClassNotFoundException in the log.
        plugins.loadPlugins(context, new JSONObject().put("plugin", PluginLoader.PLUGIN_EVENT));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ClassNotFoundException")));
    }

    @Test
    public void manifestDeclaresPackagePermissionsAndService() throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertEquals("com.teldedor.app.circle", info.packageName);
        // The package must request both messaging permissions, and info.permissions lists the two
        // it defines itself. getServiceInfo throws NameNotFoundException, failing the test, if
        // TrackingService is not declared.
        assertTrue(Arrays.asList(info.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.C2D_MESSAGE, Manifest.permission.RECEIVE_ADM_MESSAGE)));
        assertEquals(2, info.permissions.length);
        pm.getServiceInfo(new ComponentName(context, TrackingService.class), 0);
    }
}
