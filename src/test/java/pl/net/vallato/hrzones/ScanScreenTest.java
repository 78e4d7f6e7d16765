/*
 * Covers the scan screen's own behaviour on Robolectric: the BLE scan and its device list, the
 * filter and stop menu items, closing when permissions or Bluetooth are refused, clearing session
 * statistics and the double back press. It also checks the backup agent declared in the manifest
 * and the ad error texts. Scans are observed through the shadow of the default adapter's LE
 * scanner, and devices are fed in through TestHost.found.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import pl.net.vallato.hrzones.activities.DeviceScanActivity;
import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.model.data.HeartRateSample;
import pl.net.vallato.hrzones.util.AdErrorMessages;
import pl.net.vallato.hrzones.util.backup.MyBackupAgentHelper;

/** Scan, clear statistics, back, backup and the ad error texts. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        // Scans currently running on the default adapter's LE scanner.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void scanListsDevicesAndFilterRestartsTheScan() {
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        // Filtering starts on, so the first scan asks only for devices advertising the heart-rate
        // service.
        assertEquals(BleUuids.HEART_RATE_SERVICE, activeScans().get(0).scanFilters().get(0).getServiceUuid().getUuid());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("Polar H7");
        TestHost.found(device, -61);
        // The second device has no name and a weaker signal.
        TestHost.found(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), -70);

        ListView list = (ListView) scan.findViewById(R.id.listView);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Polar H7", ((TextView) first.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:66", ((TextView) first.findViewById(R.id.device_address)).getText().toString());
        // Signal strength is shown as the raw RSSI with a dBm suffix.
        assertEquals("-61 dBm", ((TextView) first.findViewById(R.id.device_rssi)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Unknown device", ((TextView) second.findViewById(R.id.device_name)).getText().toString());

        Menu menu = new RoboMenu(scan);
        scan.onCreateOptionsMenu(menu);
        scan.onOptionsItemSelected(menu.findItem(R.id.menu_filter_devices));
        // The filter item flips the stored setting from its default of true to false. It restarts
        // the scan with no filters, keeping exactly one scan running, and empties the list.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(scan).getBoolean("filtering_enabled", true));
        assertEquals(1, activeScans().size());
        assertTrue(activeScans().get(0).scanFilters().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        scan.onOptionsItemSelected(menu.findItem(R.id.menu_stop));
        // Stop leaves no scan running.
        assertEquals(0, activeScans().size());
    }

    @Test
    public void refusedPermissionsOrBluetoothCloseTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // BLE support is switched on so that the screen gets as far as the permission request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DeviceScanActivity refused = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Every requested permission is denied, so the screen must show the error toast and
        // finish.
        refused.onRequestPermissionsResult(999, asked, results);
        assertEquals(app.getString(R.string.permissionsError), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        TestHost.device();
        // A disabled adapter makes the screen ask the user to turn Bluetooth on; cancelling that
        // request closes the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity off = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        Intent enable = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(off).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());
    }

    @Test
    public void clearStatisticsEmptiesTheSession() {
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        HeartRateStats stats = ((HRZonesApp) scan.getApplication()).getStats();
        // One sample is added directly so that clearing has something to remove.
        stats.addSample(new HeartRateSample(1000, 120));
        shadowOf(scan).clickMenuItem(R.id.menu_clear_statistics);
        assertEquals(0, stats.getSampleCount());
        assertEquals(0, stats.getTotalSeconds());
        assertTrue(stats.getHrSamples().isEmpty());
    }

    @Test
    public void secondBackWithinTwoSecondsCloses() {
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        // The first back press only shows the hint; a second press soon after finishes the screen.
        scan.onBackPressed();
        TestHost.idle();
        assertTrue(TestHost.shows(scan.findViewById(R.id.snackbarPosition), scan.getString(R.string.once_again_to_exit)));
        assertFalse(scan.isFinishing());
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void backupAgentFromTheManifestStarts() throws Exception {
        // The agent class is read from the manifest rather than named in the test, and then
        // started.
        String agent = RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName;
        assertEquals(MyBackupAgentHelper.class.getName(), agent);
        Robolectric.setupBackupAgent(Class.forName(agent).asSubclass(MyBackupAgentHelper.class));
    }

    @Test
    public void adErrorCodesAreNamed() {
        // Known codes map to the asserted texts, and code 7 maps to no text.
        assertEquals("No fill", AdErrorMessages.describeError(3));
        assertEquals("Network Error", AdErrorMessages.describeError(2));
        assertEquals("", AdErrorMessages.describeError(7));
    }
}
