/*
 * Exercises the live path on Robolectric. The scan screen starts the measurement service, the
 * Sensor fake feeds heart-rate notifications into it, and the tests check what the service stores,
 * counts, notifies, broadcasts and speaks, as well as what the measurement screen shows. Settings
 * are written to the default shared preferences before the sensor connects, because the service
 * reads them while it runs. Broadcasts are read back from the application's shadow, and
 * lastBroadcast keeps the newest of each kind, since a session sends many.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;

import pl.net.vallato.hrzones.activities.DeviceScanActivity;
import pl.net.vallato.hrzones.activities.MeasurementActivity;
import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.services.BluetoothLeService;
import pl.net.vallato.hrzones.util.HrDatabase;

/** Connect, live measurement, warnings, voice and the measurement screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * Prefix shared by every action and extra name the app uses.
     */
    private static final String KEY = "pl.net.vallato.hrzones.";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestHost.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private BluetoothDevice sensorDevice() {
        // Always returns the device at Sensor.ADDRESS, so the service under test connects to the
        // same shadowed remote device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Sensor.ADDRESS);
        shadowOf(device).setName("Polar H7");
        return device;
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024);
    }

    /**
     * Returns the newest intent whose action ends with the given suffix, or null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(KEY + action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void tappingDeviceStartsServiceAndOpensMeasurement() {
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        TestHost.found(sensorDevice(), -60);
        // Tapping the first listed device must start the service with its address and name, open
        // the measurement screen and finish the scan screen.
        shadowOf((ListView) scan.findViewById(R.id.listView)).performItemClick(0);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), service.getComponent().getClassName());
        assertEquals(Sensor.ADDRESS, service.getStringExtra(KEY + "DEVICE_ADDRESS"));
        assertEquals("Polar H7", service.getStringExtra(KEY + "DEVICE_NAME"));
        assertEquals(MeasurementActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void savedAddressIsConnectedOnSight() {
        // A saved address makes the scan screen connect as soon as that device shows up, without a
        // tap.
        prefs.edit().putString("address", Sensor.ADDRESS).commit();
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        TestHost.found(sensorDevice(), -60);

        assertEquals(Sensor.ADDRESS, shadowOf(app).getNextStartedService().getStringExtra(KEY + "DEVICE_ADDRESS"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void readingsAreStoredCountedNotifiedAndBroadcast() throws Exception {
        Sensor sensor = new Sensor().connect(Sensor.startIntent());
        // Connecting must have written the enable-notification value into the heart-rate
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.clientConfig.getValue());

        sensor.beat(150);
        HrDatabase db = new HrDatabase(app);
        db.open();
        Cursor rows = db.queryAll();
        // The first reading leaves two rows, a 0 ahead of the 150, while the stats count only the
        // one reading.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(0, rows.getInt(1));
        rows.moveToNext();
        assertEquals(150, rows.getInt(1));
        HeartRateStats stats = ((HRZonesApp) app).getStats();
        assertEquals(1, stats.getSampleCount());
        assertEquals("Aerobic", stats.getCurrentZone().getName());
        // The stats object must be serializable; writing it would throw otherwise.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(stats);
        assertTrue(prefs.getLong(SettingKey.TRAINING_START_TIME.toString(), 0) > 0);
        Notification live = notification();
        // The notification shows the percentage and zone for 150, 79% and Aerobic, with the icon
        // numbered to match.
        assertEquals("79%", live.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Aerobic", live.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.p79, live.getSmallIcon().getResId());
        assertEquals("150", lastBroadcast("ACTION_DATA_AVAILABLE").getStringExtra(KEY + "EXTRA_DATA"));

        // The battery level is not broadcast after one reading, but it is by the third, carrying
        // the 80 that Sensor set.
        assertNull(lastBroadcast("ACTION_BATTERY_LEVEL"));
        sensor.beat(151);
        sensor.beat(152);
        assertEquals(80, lastBroadcast("ACTION_BATTERY_LEVEL").getIntExtra(KEY + "EXTRA_DATA", 0));
        // Three readings count as three seconds.
        assertEquals(3, stats.getTotalSeconds());
        // flags bit 0: the rate is a 16-bit value
        sensor.heartRate.setValue(new byte[] {1, 4, 1});
        // The two payload bytes after the flags, read little-endian, give 4 + 1 × 256 = 260.
        sensor.callback.onCharacteristicChanged(sensor.gatt, sensor.heartRate);
        assertEquals("260", lastBroadcast("ACTION_DATA_AVAILABLE").getStringExtra(KEY + "EXTRA_DATA"));

        // A disconnect broadcasts, swaps the notification for one that reopens the measurement
        // screen, and speaks.
        sensor.callback.onConnectionStateChange(sensor.gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(lastBroadcast("ACTION_GATT_DISCONNECTED") != null);
        Notification lost = notification();
        assertEquals("Disconnected", lost.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MeasurementActivity.class.getName(),
                shadowOf(lost.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Disconnected", spoken().get(spoken().size() - 1));
    }

    @Test
    public void serviceReleasesTheOldLinkAndItsVoice() {
        Sensor sensor = new Sensor().connect(Sensor.startIntent());
        // A second start with another address must close the previous GATT link.
        sensor.service.onStartCommand(new Intent().putExtra(KEY + "DEVICE_ADDRESS", "66:55:44:33:22:11"), 0, 2);
        assertTrue(shadowOf(sensor.gatt).isClosed());

        // A separately built service is destroyed to show that its voice engine is shut down.
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void rateAboveRangeSpeaksSlowDownNoSoonerThanWarnInterval() {
        // With an interval of 3 and four readings above the range, Slow down is spoken at the
        // first reading and again at the fourth, so the count goes from 1 to 2.
        prefs.edit().putString("warn_interval", "3").commit();
        Sensor sensor = new Sensor().connect(Sensor.startIntent());
        for (int i = 0; i < 3; i++) {
            sensor.beat(185);
        }
        assertEquals(1, Collections.frequency(spoken(), "Slow down"));
        sensor.beat(185);
        assertEquals(2, Collections.frequency(spoken(), "Slow down"));
    }

    @Test
    public void everyTtsIntervalSamplesSpeaksRatePercentAndZone() {
        // With an interval of 2, the summary of rate, percentage and zone is spoken after the
        // second reading, not the first.
        prefs.edit().putString("tts_interval", "2").commit();
        Sensor sensor = new Sensor().connect(Sensor.startIntent());
        // Connected is the first utterance, spoken when the sensor connects.
        assertEquals("Connected", spoken().get(0));
        sensor.beat(150);
        assertFalse(spoken().contains("150bpm 79% Aerobic"));
        sensor.beat(150);
        assertTrue(spoken().contains("150bpm 79% Aerobic"));
    }

    @Test
    public void measurementScreenShowsLiveValuesAndDisconnects() {
        // The screen is built from the same extras the scan screen sends, so it sets the title and
        // saves the address.
        MeasurementActivity screen = Robolectric.buildActivity(MeasurementActivity.class,
                Sensor.startIntent().setClass(app, MeasurementActivity.class)).setup().get();
        Sensor sensor = new Sensor().connect(Sensor.startIntent());
        for (int i = 0; i < 3; i++) {
            sensor.beat(150);
        }
        // Idling delivers the queued broadcasts to the screen's receiver.
        TestHost.idle();

        assertEquals("Polar H7", screen.getSupportActionBar().getTitle());
        assertEquals("Connected", text(screen, R.id.status));
        assertEquals("150", text(screen, R.id.heartRate));
        assertEquals("79%", text(screen, R.id.percentage));
        TextView zone = (TextView) screen.findViewById(R.id.zone);
        assertEquals("Aerobic", zone.getText().toString());
        // The Aerobic zone is drawn green with black text.
        assertEquals(Color.GREEN, ((ColorDrawable) zone.getBackground()).getColor());
        assertEquals(Color.BLACK, zone.getCurrentTextColor());
        assertEquals("150", text(screen, R.id.average));
        assertEquals("00:00:03", text(screen, R.id.duration));
        assertEquals("80%", text(screen, R.id.battery));
        assertEquals(Sensor.ADDRESS, prefs.getString("address", null));

        // Disconnect sends the local command that stops the service, opens the scan screen and
        // clears the saved address.
        screen.findViewById(R.id.disconnect).performClick();
        TestHost.idle();
        assertTrue(shadowOf(sensor.service).isStoppedBySelf());
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNull(prefs.getString("address", null));
    }

    private static String text(MeasurementActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
