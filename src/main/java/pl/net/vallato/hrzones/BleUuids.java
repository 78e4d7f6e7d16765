/*
 * Holds the UUIDs of standard Bluetooth LE GATT services, characteristics and one descriptor. Each
 * is a 16-bit assigned number set inside the Bluetooth base UUID, so it can be compared with what
 * a device reports during service discovery. The client configuration descriptor is the one a
 * client writes to so that a characteristic, such as heart rate measurement, starts sending
 * notifications.
 */
package pl.net.vallato.hrzones;

import java.util.UUID;

/**
 * dla urządzeń BLE
 */

public class BleUuids {

    // usługi standardowe
    /** Generic access profile service **/
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /** Generic attribute profile service **/
    public static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    /** Heart rate profile service **/
    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    // charakterystyki standardowe
    public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    /**
     * Under the Bluetooth standard, the serial number and the three revision strings are
     * characteristics of the device information service declared further down.
     */
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // charakterystyki HR
    public static final UUID HEART_RATE_CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    /** Device info service **/
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * The battery service carries the battery level characteristic declared below.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Manufacturer name and model number are read-only strings of the device information service.
     */
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    // charakterystyki HR
    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Body sensor location is a read-only characteristic of the heart rate service, while heart
     * rate measurement above is delivered by notification.
     */
    public static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");

    /**
     * Battery level holds the remaining charge as a percentage from 0 to 100.
     */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // dodatkowe deskryptory
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
