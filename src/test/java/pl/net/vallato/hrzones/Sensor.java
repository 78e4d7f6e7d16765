/*
 * Fakes a heart-rate sensor with a battery on top of Robolectric's Bluetooth shadows and drives
 * the measurement service through it. connect must be called first. It starts the service, reports
 * the voice engine ready, registers the sensor's GATT services and then reports the connection.
 * After that, beat delivers readings through the service's own GATT callback.
 */
package pl.net.vallato.hrzones;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import pl.net.vallato.hrzones.services.BluetoothLeService;

/**
 * A heart-rate sensor with a battery, as Robolectric's Bluetooth shadows show it to the service,
 * and the voice engine that the host starts.
 */
public final class Sensor {

    public static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Notify-only characteristic that carries each reading.
     */
    public final BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(
            BleUuids.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    public final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(
            BleUuids.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    /**
     * The service writes the enable-notification value here when it subscribes.
     */
    public final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR, 0);
    /**
     * Set by connect and null until then, like gatt and callback.
     */
    public BluetoothLeService service;
    public BluetoothGatt gatt;
    public BluetoothGattCallback callback;

    /** Starts the service with the intent that the app sent, then the sensor connects. */
    public Sensor connect(Intent start) {
        // Declaring the US locale available lets the service's voice set its language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ServiceController<BluetoothLeService> controller =
                Robolectric.buildService(BluetoothLeService.class, start).create().startCommand(0, 1);
        service = controller.get();
        // Reporting the engine ready before the connection lets the Connected announcement be
        // spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The first GATT opened to the sensor address is the service's link.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        BluetoothGattService heartRateService = new BluetoothGattService(BleUuids.HEART_RATE_SERVICE, 0);
        heartRate.addDescriptor(clientConfig);
        heartRateService.addCharacteristic(heartRate);
        BluetoothGattService batteryService = new BluetoothGattService(BleUuids.BATTERY_SERVICE, 0);
        // 80 is the level that the battery broadcast later carries.
        battery.setValue(new byte[] {80});
        batteryService.addCharacteristic(battery);
        // The services are registered before the connection callback, so the discovery the service
        // starts will find them.
        shadowOf(gatt).addDiscoverableService(heartRateService);
        shadowOf(gatt).addDiscoverableService(batteryService);

        callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return this;
    }

    /** One heart-rate notification with an 8-bit value. */
    public void beat(int hr) {
        // Flags 0 selects an 8-bit rate; the cast keeps the low 8 bits, so values up to 255, such
        // as 185, fit.
        heartRate.setValue(new byte[] {0, (byte) hr});
        callback.onCharacteristicChanged(gatt, heartRate);
    }

    /**
     * Carries the same extras that the scan screen passes to the service and the measurement
     * screen.
     */
    public static Intent startIntent() {
        return new Intent().putExtra("pl.net.vallato.hrzones.DEVICE_ADDRESS", ADDRESS)
                .putExtra("pl.net.vallato.hrzones.DEVICE_NAME", "Polar H7");
    }
}
