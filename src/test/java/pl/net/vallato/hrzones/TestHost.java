/*
 * Shared setup for the Robolectric tests. device() declares the feature, grants the permissions
 * and switches the adapter on; startScanScreen() must call it before building the activity so
 * onCreate sees that state. found() hands a fake scan result to every registered callback, and
 * shows() searches a view tree for exact text. Each helper that changes state drains the main
 * looper afterwards, so posted work has run before the caller asserts.
 */
package pl.net.vallato.hrzones;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.vallato.hrzones.activities.DeviceScanActivity;

/**
 * The host's part in the tests: a device with Bluetooth LE switched on, whose user granted the
 * permissions.
 */
public final class TestHost {

    /**
     * Only static helpers, so no instances.
     */
    private TestHost() { }

    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow of the default adapter is what the app reaches through
        // BluetoothAdapter.getDefaultAdapter().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    public static ActivityController<DeviceScanActivity> startScanScreen() {
        device();
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // The controller is returned after idling, so callers can get() the activity or drive its
        // lifecycle further.
        idle();
        return controller;
    }

    /** The scanner reports a device to every running scan. */
    public static void found(BluetoothDevice device, int rssi) {
        // No scan record is given and the timestamp is 0, so only the device and the rssi carry
        // information.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        // When no scan is running the list is empty and the call does nothing but idle.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** Whether a TextView below root shows the text, as a snackbar does. */
    public static boolean shows(View root, String text) {
        // The match is on the whole text, not a substring.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        // Depth-first search that stops at the first match; views that are neither TextView nor
        // ViewGroup end that branch.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
