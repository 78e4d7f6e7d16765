/*
 * Runs a started foreground service that connects to one Bluetooth LE heart-rate sensor,
 * subscribes to its heart-rate notifications and turns each reading into a zone percentage, a
 * stored sample, a status notification, optional spoken announcements and out-of-zone warnings.
 * Control enters through onStartCommand, which calls connect(); the GATT callback then discovers
 * services, looks up characteristics in checkCharacteristics and subscribes, after which every
 * notification flows through processCharacteristic. The shared training session and zone settings
 * come from the application object, and preference changes update the speech and warning settings
 * while the service runs. onDestroy unsubscribes, disconnects and then releases the GATT
 * connection, speech engine, ringtone, notification and receiver.
 */
package pl.net.vallato.hrzones.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import pl.net.vallato.hrzones.BleUuids;
import pl.net.vallato.hrzones.HRZonesApp;
import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.SettingKey;
import pl.net.vallato.hrzones.activities.MeasurementActivity;
import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.model.data.HeartRateSample;
import pl.net.vallato.hrzones.util.HrDatabase;
import pl.net.vallato.hrzones.util.ZoneSettings;

public class BluetoothLeService extends Service implements TextToSpeech.OnInitListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "HRZones";

	/**
	 * Opened in onCreate; every heart-rate sample, including the leading zero-rate row of a
	 * session, is written here.
	 */
	private HrDatabase measurementDatabase;
	/**
	 * Session state shared with the rest of the app through HRZonesApp: sample count, current
	 * zone, recording flag and the sample count at the last warning.
	 */
	private HeartRateStats trainingSession;
	private HRZonesApp app;
	private ZoneSettings zones;
	private NotificationManager notificationManager;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Taken from the start intent; deviceAddress is set by connect(). Both are put into the
	 * notifications' intents so tapping one reopens MeasurementActivity for the same sensor.
	 */
	private String deviceName;
	private String deviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Filled by checkCharacteristics after service discovery; null while the sensor lacks the
	 * matching service.
	 */
	private BluetoothGattCharacteristic batteryLevelCharacteristic;
	private BluetoothGattCharacteristic heartRateCharacteristic;
	private TextToSpeech textToSpeech;
	private Ringtone ringtone;
	/**
	 * Set only by onInit when the speech engine finishes starting; speak() stays silent while it
	 * is false.
	 */
	private static boolean ttsReady;
	private SharedPreferences preferences;
	private boolean ttsEnabled;
	/**
	 * Announcement period counted in samples, not seconds; announceData speaks when the sample
	 * count is a multiple of it.
	 */
	int ttsInterval;
	boolean ttsBpm;
	boolean ttsPercentage;
	boolean ttsZone;
	/**
	 * Minimum number of samples between two out-of-zone warnings, used by checkZoneWarning.
	 */
	private int warnInterval;
	/**
	 * Zone percentage of the latest non-zero heart rate, shared by processCharacteristic,
	 * checkZoneWarning, announceData and displayNotification.
	 */
	private double percentage;
	/**
	 * True only when the battery service exists and its level characteristic has the read
	 * property; gates the single battery read in processCharacteristic.
	 */
	private boolean batteryLevelReadable = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return null;
	}

	/**
	 * Listens on the local broadcast manager for the COMMAND action; stopSelf() leads to
	 * onDestroy, which disconnects and releases everything.
	 */
	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a COMMAND broadcast carrying the DISCONNECT extra key stops the service; the
			// key's value is not read.
			if (intent.getExtras().containsKey(
					"pl.net.vallato.hrzones.DISCONNECT")) {
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent commandIntent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		super.onStartCommand(commandIntent, flags, startId);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				disconnectReceiver,
				new IntentFilter("pl.net.vallato.hrzones.COMMAND"));
		// a sticky restart delivers no intent
		Bundle extras = commandIntent != null ? commandIntent.getExtras() : null;
		if (extras != null && extras.containsKey("pl.net.vallato.hrzones.DEVICE_ADDRESS")) {
			deviceName = extras.getString("pl.net.vallato.hrzones.DEVICE_NAME");
			connect(extras.getString("pl.net.vallato.hrzones.DEVICE_ADDRESS"));
			// The foreground notification uses id 1024, the same id later passed to notify() and
			// cancel(), so the connection, reading and disconnect notifications all replace this
			// one instead of stacking.
			startForeground(1024,
					new Notification.Builder(getApplicationContext())
							.setContentTitle(
									getResources().getString(R.string.connected))
							.setContentText("???")
							.setSmallIcon(R.drawable.ask).build());
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent must be handled above.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (HRZonesApp) getApplication();
		Log.d(TAG, "onCreate()");
		trainingSession = app.getStats();
		zones = app.getZoneHelper();
		// The database, speech engine and preferences are created before initialize(), which reads
		// the speech and warning settings from preferences.
		measurementDatabase = new HrDatabase(this);
		measurementDatabase.open();
		// Speech starts asynchronously; onInit is called later with the result, so speech requests
		// before then are dropped by speak().
		textToSpeech = new TextToSpeech(this, this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		this.initialize();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		// Unsubscribing needs the GATT object that close() then releases and nulls, so
		// disconnect() must run first.
		disconnect();
		close();
	}

	/**
	 * All reactions to the sensor run in this callback: connection changes, discovery results,
	 * single reads and notifications.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.d(TAG, "onConnectionStateChange()");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastAction("pl.net.vallato.hrzones.ACTION_GATT_CONNECTED");
				Log.d(TAG, "Connected to GATT server.");
				// Discovery is started as soon as the link is up; its result arrives in
				// onServicesDiscovered, which does the subscribing.
				Log.d(TAG, "Attempting to start service discovery: "
						+ bluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "Disconnected from GATT server.");
				broadcastAction("pl.net.vallato.hrzones.ACTION_GATT_DISCONNECTED");
				// Marking the app inactive also makes disconnect() skip unsubscribing, since no
				// subscription is live after this point.
				app.setActive(false);
				if (ttsEnabled) {
					speak(getResources().getString(R.string.disconnected));
				}
				Intent openActivityIntent = new Intent(
						getApplicationContext(), MeasurementActivity.class);
				openActivityIntent.putExtra(
						"pl.net.vallato.hrzones.DEVICE_NAME",
						deviceName);
				openActivityIntent.putExtra(
						"pl.net.vallato.hrzones.DEVICE_ADDRESS",
						deviceAddress);
				openActivityIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 1024, so
				// the notification always carries the current name and address.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 1024, openActivityIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification = new Notification.Builder(
						getApplicationContext())
						.setContentTitle(
								getResources().getString(
										R.string.disconnected))
						.setContentText("---")
						.setSmallIcon(R.drawable.kreski)
						.setContentIntent(pendingIntent).build();
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(1024, notification);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered()");
			// A failed discovery leaves the app inactive and nothing subscribed; no retry is made
			// here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				app.setActive(true);
				// Must run before subscribing, because it is what fills heartRateCharacteristic
				// and the battery fields from the discovered services.
				checkCharacteristics();
				subscribeCharacteristic(heartRateCharacteristic);
				Notification notification = new Notification.Builder(
						getApplicationContext())
						.setContentTitle(
								getResources().getString(R.string.connected))
						.setContentText("???")
						.setSmallIcon(R.drawable.ask).build();
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(1024, notification);
				if (ttsEnabled) {
					speak(getResources().getString(R.string.connected));
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			Log.v(TAG, "onCharacteristicRead: " + characteristic.getUuid().toString());
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Single reads are told apart by UUID. The battery level and body sensor location
				// are one unsigned byte at offset 0; the name and model are strings from offset 0.
				// Each is sent as a global broadcast with its own action.
				if (BleUuids.BATTERY_LEVEL.equals(characteristic.getUuid())) {
					Intent intent = new Intent(
							"pl.net.vallato.hrzones.ACTION_BATTERY_LEVEL");
					int batteryLevel = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					intent.putExtra("pl.net.vallato.hrzones.EXTRA_DATA", batteryLevel);
					sendBroadcast(intent);
				} else if (BleUuids.BODY_SENSOR_LOCATION.equals(characteristic
						.getUuid())) {
					Intent intent = new Intent(
							"pl.net.vallato.hrzones.ACTION_BODY_SENSOR_LOCATION");
					int bodySensorLocation = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					intent.putExtra("pl.net.vallato.hrzones.EXTRA_DATA", bodySensorLocation);
					sendBroadcast(intent);
				} else if (BleUuids.MANUFACTURER_NAME.equals(characteristic
						.getUuid())) {
					Intent intent = new Intent(
							"pl.net.vallato.hrzones.ACTION_MANUFACTURER_NAME_STRING");
					String manufacturerName = characteristic
							.getStringValue(0);
					intent.putExtra("pl.net.vallato.hrzones.EXTRA_DATA",
							manufacturerName);
					sendBroadcast(intent);
				} else if (BleUuids.MODEL_NUMBER
						.equals(characteristic.getUuid())) {
					Intent intent = new Intent(
							"pl.net.vallato.hrzones.ACTION_MODEL_NUMBER_STRING");
					String modelNumber = characteristic
							.getStringValue(0);
					intent.putExtra("pl.net.vallato.hrzones.EXTRA_DATA", modelNumber);
					sendBroadcast(intent);
				} else {
					// Any other UUID goes to processCharacteristic, which acts only on the
					// heart-rate measurement and ignores the rest.
					processCharacteristic(characteristic);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.v(TAG, "onCharacteristicChanged");
			// Once subscribeCharacteristic has enabled notifications, every heart-rate value
			// pushed by the sensor arrives here.
			processCharacteristic(characteristic);
		}

	};

	/**
	 * Tests the read bit of the characteristic's property mask; a null characteristic counts as
	 * not readable.
	 */
	private static boolean isReadable(BluetoothGattCharacteristic characteristic) {
		return (characteristic != null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0));
	}

	private void broadcastAction(final String action) {
		Log.v(TAG, "broadcastAction:" + action);
		// Sends a global broadcast with no extras; only the action string tells receivers what
		// happened.
		sendBroadcast(new Intent(action));
	}

	/**
	 * Parses one heart-rate measurement, updates the zone and, unless the session reports
	 * recording, stores, notifies, announces and warns; a broadcast with the rate follows either
	 * way. Values of other characteristics are ignored.
	 */
	private void processCharacteristic(
			final BluetoothGattCharacteristic characteristic) {
		int format = -1;
		final Intent intent = new Intent("pl.net.vallato.hrzones.ACTION_DATA_AVAILABLE");
		Log.v(TAG, "broadcastUpdate char:" + characteristic.getUuid().toString());
		if (BleUuids.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			// The battery is read once the session holds two samples; the result comes back
			// asynchronously in onCharacteristicRead. getIntValue reads multi-byte values
			// little-endian.
			if (trainingSession.getSampleCount() == 2 && batteryLevelReadable) {
				readCharacteristic(batteryLevelCharacteristic);
			}
			// flag bit 0 of the value's first byte selects a 16-bit heart rate value
			if ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
			}
			// The rate sits at offset 1, after the flags byte. Example: bytes 00 48 give 72 bpm in
			// 8-bit form; bytes 01 2C 01 give 0x012C, 300 bpm, in 16-bit form.
			final int hr = characteristic.getIntValue(format, 1);
			// A zero reading is neither stored, announced nor broadcast.
			if (hr > 0) {
				percentage = zones.percentOfZone(hr);
				// The zone is set before storing and notifying so the notification, announcement
				// and warning all use this sample's zone.
				trainingSession.setCurrentZone(zones.zoneFor(percentage));
				if (!trainingSession.getRecording()) {
					// First sample of a session: an extra row with rate 0 is stored before the
					// real one, a millisecond earlier so that the two timestamps (the key) differ.
					if (trainingSession.getSampleCount() == 0) {
						measurementDatabase.insertSample(new HeartRateSample(
								System.currentTimeMillis() - 1, 0));
					}
					insertMeasurement(hr);
					// A count of 1 right after the insert marks the session's first real sample,
					// so the training start time is saved only then.
					if (trainingSession.getSampleCount() == 1) {
						preferences.edit().putLong(SettingKey.TRAINING_START_TIME.toString(),System.currentTimeMillis()).apply();
					}
					displayNotification();
					if (ttsEnabled) {
						announceData(hr);
					}
					checkZoneWarning();
				}
				// The rate is sent as a string extra, so receivers must read it with
				// getStringExtra.
				intent.putExtra("pl.net.vallato.hrzones.EXTRA_DATA", String.valueOf(hr));
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Keeps the cached speech and warning settings in step with preference edits made while the
	 * service runs; the defaults match those in initialize().
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A null key carries no setting to reload, so it is ignored.
		if (key == null) {
			return;
		}
		// Keys without a matching SettingKey are ignored, as are recognised keys not listed in the
		// switch.
		SettingKey sk = SettingKey.fromKey(key);
		if (sk != null) {
			Log.d(TAG, "onSharedPreferenceChanged:" + sk.toString());
			switch (sk) {
			case TTS_ENABLED:
				ttsEnabled = preferences.getBoolean(key, true);
				break;
			case TTS_INTERVAL:
				ttsInterval = Integer.valueOf(preferences.getString(
						SettingKey.TTS_INTERVAL.toString(), "120"));
				break;
			case TTS_BPM:
				ttsBpm = preferences.getBoolean(key, true);
				break;
			case TTS_PERCENTAGE:
				ttsPercentage = preferences.getBoolean(key, true);
				break;
			case TTS_ZONE:
				ttsZone = preferences.getBoolean(key, true);
				break;
			case WARN_INTERVAL:
				warnInterval = Integer.valueOf(preferences.getString(key, "60"));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onInit(int status) {
		Log.d(TAG, "onInit() [TTS]");
		// Speech uses Polish when the device's default language is Polish, and US English for
		// every other language.
		Locale defaultLocale = Locale.getDefault();
		if (!defaultLocale.getISO3Language().equalsIgnoreCase("pol")) {
			defaultLocale = Locale.US;
		}
		if (status == TextToSpeech.SUCCESS) {
			int result = textToSpeech.setLanguage(defaultLocale);
			// A missing or unsupported language leaves speech disabled for the rest of the
			// service's life and shows a toast.
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText(getApplicationContext(),
						"This language is not supported", Toast.LENGTH_LONG)
						.show();
				Log.e(TAG, "This language is not supported");
				ttsReady = false;
			} else {
				ttsReady = true;
			}
		} else {
			ttsReady = false;
			Toast.makeText(getApplicationContext(), "TTS Initilization Failed!",
					Toast.LENGTH_LONG).show();
			Log.e(TAG, "Initilization Failed!");
		}
	}

	/**
	 * Loads the speech and warning settings, then obtains the Bluetooth adapter. Returns false
	 * when the system has no Bluetooth manager or adapter, in which case connect() refuses every
	 * address.
	 */
	private boolean initialize() {
		Log.d(TAG, "initialize()");
		ttsEnabled = preferences.getBoolean(SettingKey.TTS_ENABLED.toString(),
				true);
		// Both intervals are kept as strings in preferences and parsed to integers here and in
		// onSharedPreferenceChanged.
		ttsInterval = Integer.valueOf(preferences.getString(
				SettingKey.TTS_INTERVAL.toString(), "120"));
		ttsBpm = preferences.getBoolean(SettingKey.TTS_BPM.toString(), true);
		ttsPercentage = preferences.getBoolean(
				SettingKey.TTS_PERCENTAGE.toString(), true);
		ttsZone = preferences.getBoolean(SettingKey.TTS_ZONE.toString(), true);
		warnInterval = Integer.valueOf(preferences.getString(
				SettingKey.WARN_INTERVAL.toString(), "60"));
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Returns true when a connection request was issued, not when the link is up; the outcome
	 * arrives later in onConnectionStateChange.
	 */
	private boolean connect(final String address) {
		Log.d(TAG, "connect():" + address);
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// A second request for the address already held reuses the existing GATT object instead of
		// opening another one.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing bluetoothGatt for connection.");
			return bluetoothGatt.connect();
		}
		final BluetoothDevice device = bluetoothAdapter
				.getRemoteDevice(address);
		// A connection to another address is released before the new one replaces it.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		// autoConnect is true, so the system completes the connection whenever the sensor comes
		// into range rather than failing at once.
		bluetoothGatt = device.connectGatt(this, true, gattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		deviceAddress = address;
		return true;
	}

	private void disconnect() {
		Log.d(TAG, "disconnect()");
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Unsubscribing is attempted only while the app is marked active, that is between a
		// successful discovery and the next disconnect.
		if (app.getActive()) {
			unsubscribeCharacteristic(heartRateCharacteristic);
		}
		bluetoothGatt.disconnect();
	}

	private void close() {
		Log.d(TAG, "close()");
		// Without an open connection only the GATT step is skipped; the ringtone, TTS,
		// notification and receiver are released all the same.
		if (bluetoothGatt == null) {
			Log.d(TAG, "bluetoothGatt is null");
		} else {
			bluetoothGatt.close();
			// Nulling the field makes any later disconnect() or close() skip the GATT steps.
			bluetoothGatt = null;
		}
		if (ringtone != null) {
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
		}
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1024);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				disconnectReceiver);
	}

	/**
	 * Looks up the heart-rate, battery and device-information services on the connected GATT. Only
	 * the heart-rate and battery characteristics are kept in fields; the other readability checks
	 * are only logged.
	 */
	private void checkCharacteristics() {
		Log.d(TAG, "checkCharacteristics()");
		BluetoothGattService heartRateService = bluetoothGatt
				.getService(BleUuids.HEART_RATE_SERVICE);
		BluetoothGattService batteryService = bluetoothGatt
				.getService(BleUuids.BATTERY_SERVICE);
		BluetoothGattService deviceInformationService = bluetoothGatt
				.getService(BleUuids.DEVICE_INFORMATION_SERVICE);

		// check heartRateService's characteristics
		if (heartRateService != null) {
			heartRateCharacteristic = heartRateService
					.getCharacteristic(BleUuids.HEART_RATE_MEASUREMENT);
			BluetoothGattCharacteristic bodySensorLocationCharacteristic = heartRateService
					.getCharacteristic(BleUuids.BODY_SENSOR_LOCATION);
			boolean isHeartRateNotifiable = isNotifiable(heartRateCharacteristic);
			boolean isBodySensorLocationReadable = isReadable(bodySensorLocationCharacteristic);
			Log.d(TAG, "isHeartRateNotifiable: " + isHeartRateNotifiable);
			Log.d(TAG, "isBodySensorLocationReadable: "
					+ isBodySensorLocationReadable);
		} else {
			Log.d(TAG, "heartRateService is null");
		}
		// check batteryService's characteristics
		if (batteryService != null) {
			batteryLevelCharacteristic = batteryService
					.getCharacteristic(BleUuids.BATTERY_LEVEL);
			batteryLevelReadable = isReadable(batteryLevelCharacteristic);
			Log.d(TAG, "isBatteryLevelReadable: " + batteryLevelReadable);
		} else {
			Log.d(TAG, "batteryService is null");
			// The flag is reset when the service is missing so a sensor without a battery service
			// never triggers a battery read.
			batteryLevelReadable = false;
		}
		// check deviceInformationService's characteristics
		if (deviceInformationService != null) {
			BluetoothGattCharacteristic manufacturerNameCharacteristic = deviceInformationService
					.getCharacteristic(BleUuids.MANUFACTURER_NAME);
			BluetoothGattCharacteristic modelNumberCharacteristic = deviceInformationService
					.getCharacteristic(BleUuids.MODEL_NUMBER);
			boolean isManufacturerNameReadable = isReadable(manufacturerNameCharacteristic);
			boolean isModelNumberReadable = isReadable(modelNumberCharacteristic);
			Log.d(TAG, "isManufacturerNameReadable: " + isManufacturerNameReadable);
			Log.d(TAG, "isModelNumberReadable: " + isModelNumberReadable);
		} else {
			Log.d(TAG, "deviceInformationService is null");
		}
	}

	/**
	 * Notifications need two steps: setCharacteristicNotification routes them to this app's
	 * callback, and writing the enable value to the client configuration descriptor tells the
	 * sensor to send them.
	 */
	private void subscribeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "subscribeCharacteristics()");
		if (characteristic != null) {
			Log.d(TAG, "Subscribing to characteristic: "
					+ characteristic.getUuid().toString());
			bluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
			clientConfig
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(clientConfig);
		} else {
			Log.w(TAG, "Could not find characteristic");
		}
	}

	/**
	 * Mirrors subscribeCharacteristic with the disable value, so the sensor stops sending and the
	 * local routing is switched off.
	 */
	private void unsubscribeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "unsubscribeCharacteristics()");
		if (characteristic != null) {
			Log.d(TAG, "Unsubscribing from characteristic: "
					+ characteristic.getUuid().toString());
			bluetoothGatt.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
			clientConfig
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(clientConfig);
		} else {
			Log.w(TAG, "Could not find characteristic");
		}
	}

	/**
	 * Starts an asynchronous read; the value is delivered to onCharacteristicRead. False means the
	 * request could not be started.
	 */
	private boolean readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		boolean status = bluetoothGatt.readCharacteristic(characteristic);
		Log.d(TAG, "readCharacteristic: " + characteristic.getUuid().toString() + ": "
				+ status);
		return status;
	}

	/**
	 * Tests the notify bit of the property mask; a null characteristic counts as not notifiable.
	 */
	private boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
		return (characteristic != null && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0));
	}

	/**
	 * One timestamped sample object is written to the database and added to the session, so both
	 * hold the same time and rate.
	 */
	private void insertMeasurement(int heartRate) {
		Log.d(TAG, "insertMeasurement()");
		HeartRateSample hrSample = new HeartRateSample(
				System.currentTimeMillis(), heartRate);
		measurementDatabase.insertSample(hrSample);
		trainingSession.addSample(hrSample);
	}

	/**
	 * Compares the current percentage with the zone helper's warning bounds; outside them it warns
	 * at most once per warnInterval samples, inside them it only stops a playing ringtone.
	 */
	private void checkZoneWarning() {
		Log.d(TAG, "checkZoneWarning()");
		if ((percentage > zones.getWarnAbove())
				|| (percentage < zones.getWarnBelow())) {
			// getLastWarningSample() holds the sample count at the last warning, 0 before the first one.
			// With the last warning at sample 30 and warnInterval 60, the next one comes at sample
			// 90 or later.
			if (trainingSession.getLastWarningSample() == 0
					|| trainingSession.getSampleCount() >= (trainingSession
							.getLastWarningSample() + warnInterval)) {
				// With speech on, the warning is spoken; otherwise a ringtone chosen for the
				// percentage is played instead, never both.
				if (ttsEnabled) {
					if (percentage > zones.getWarnAbove()) {
						speak(getResources().getString(R.string.tts_slow_down));
					} else {
						speak(getResources().getString(R.string.tts_faster));
					}
				} else {
					// Any previous ringtone is stopped first so at most one warning sound plays at
					// a time.
					if (ringtone != null) {
						if (ringtone.isPlaying()) {
							ringtone.stop();
						}
					}
					Uri ringtoneUri = zones.ringtoneFor(percentage);
					// When no ringtone is configured for this percentage nothing sounds, yet the
					// warning still counts as given below.
					if (ringtoneUri != null) {
						ringtone = RingtoneManager.getRingtone(
								getApplicationContext(), ringtoneUri);
						ringtone.setStreamType(AudioManager.STREAM_MUSIC);
						ringtone.play();
					}
				}
				// Recording the current count starts the next warnInterval wait, whether or not
				// anything was heard.
				trainingSession.setLastWarningSample(trainingSession.getSampleCount());
			}
		} else {
			if (ringtone != null) {
				if (ringtone.isPlaying()) {
					ringtone.stop();
				}
			}
		}
	}

	/**
	 * Speaks every ttsInterval samples: with 120, at samples 120, 240 and so on. 0 or less
	 * disables announcements. The parts are joined in the order bpm, percent, then the name from
	 * getCurrentZone().
	 */
	private void announceData(int heartRate) {
		Log.d(TAG, "announceData()");
		if (ttsInterval > 0) {
			if (((trainingSession.getSampleCount()) % ttsInterval) == 0) {
				// Example with all parts on: 150 bpm at 82.6 percent gives "150bpm 82% " followed
				// by the zone name, because the cast to int truncates the percentage.
				String tekst = "";
				if (ttsBpm) {
					tekst += heartRate + "bpm ";
				}
				if (ttsPercentage) {
					tekst += (int) percentage + "% ";
				}
				if (ttsZone) {
					tekst += trainingSession.getCurrentZone().getName();
				}
				speak(tekst);
			}
		}
	}

	private void speak(String tekst) {
		Log.d(TAG, "speak()");
		if (ttsReady && (textToSpeech != null)) {
			// Null or empty text is skipped so no empty utterance is queued.
			if (tekst == null || "".equals(tekst)) {
				return;
			}
			// Before Lollipop the speak call takes a string map of parameters; later versions take
			// a Bundle plus an utterance id, here the current time in milliseconds.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(
						TextToSpeech.Engine.KEY_PARAM_STREAM,
						String.valueOf(AudioManager.STREAM_MUSIC));
				params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME,
						String.valueOf(1.0f));
				// QUEUE_ADD places the text after anything already being spoken, so announcements
				// and warnings never cut each other off.
				textToSpeech
						.speak(tekst, TextToSpeech.QUEUE_ADD, params);
			} else {
				Bundle params = new Bundle();
				params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
						AudioManager.STREAM_MUSIC);
				params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1);
				textToSpeech.speak(tekst,
						TextToSpeech.QUEUE_ADD, params,
						String.valueOf(System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Replaces notification 1024 with an ongoing, high-priority one showing the truncated
	 * percentage, the zone name and a matching icon; tapping it reopens MeasurementActivity for
	 * the current sensor.
	 */
	private void displayNotification() {
		Log.d(TAG, "displayNotification()");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, MeasurementActivity.class);
		intent.putExtra("pl.net.vallato.hrzones.DEVICE_NAME", deviceName);
		intent.putExtra("pl.net.vallato.hrzones.DEVICE_ADDRESS", deviceAddress);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1024,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// percentage, current zone name and a percent icon
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setOngoing(true)
				.setContentTitle(((int) percentage) + "%")
				.setContentText(trainingSession.getCurrentZone().getName());
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setSmallIcon(getPercentIcon((int) percentage));
		// The LED follows the current zone's colour with a 1000 ms on time, and is skipped when
		// the LED setting is off.
		if (preferences.getBoolean(SettingKey.LED_ENABLED.toString(), true)) {
			builder.setLights(trainingSession.getCurrentZone().getColor(), 1000, 0);
		}
		builder.setContentIntent(pendingIntent);
		notificationManager.notify(1024, builder.build());
	}
	
	/**
	 * Maps a whole percentage to its icon: 72 gives p72, 0 or any negative value gives p0, and
	 * anything over 100, such as 130, gives pabove.
	 */
	private int getPercentIcon(int progress) {
		if (progress < 1) {
			return R.drawable.p0;
		} else if (progress == 1) {
			return R.drawable.p1;
		} else if (progress == 2) {
			return R.drawable.p2;
		} else if (progress == 3) {
			return R.drawable.p3;
		} else if (progress == 4) {
			return R.drawable.p4;
		} else if (progress == 5) {
			return R.drawable.p5;
		} else if (progress == 6) {
			return R.drawable.p6;
		} else if (progress == 7) {
			return R.drawable.p7;
		} else if (progress == 8) {
			return R.drawable.p8;
		} else if (progress == 9) {
			return R.drawable.p9;
		} else if (progress == 10) {
			return R.drawable.p10;
		} else if (progress == 11) {
			return R.drawable.p11;
		} else if (progress == 12) {
			return R.drawable.p12;
		} else if (progress == 13) {
			return R.drawable.p13;
		} else if (progress == 14) {
			return R.drawable.p14;
		} else if (progress == 15) {
			return R.drawable.p15;
		} else if (progress == 16) {
			return R.drawable.p16;
		} else if (progress == 17) {
			return R.drawable.p17;
		} else if (progress == 18) {
			return R.drawable.p18;
		} else if (progress == 19) {
			return R.drawable.p19;
		} else if (progress == 20) {
			return R.drawable.p20;
		} else if (progress == 21) {
			return R.drawable.p21;
		} else if (progress == 22) {
			return R.drawable.p22;
		} else if (progress == 23) {
			return R.drawable.p23;
		} else if (progress == 24) {
			return R.drawable.p24;
		} else if (progress == 25) {
			return R.drawable.p25;
		} else if (progress == 26) {
			return R.drawable.p26;
		} else if (progress == 27) {
			return R.drawable.p27;
		} else if (progress == 28) {
			return R.drawable.p28;
		} else if (progress == 29) {
			return R.drawable.p29;
		} else if (progress == 30) {
			return R.drawable.p30;
		} else if (progress == 31) {
			return R.drawable.p31;
		} else if (progress == 32) {
			return R.drawable.p32;
		} else if (progress == 33) {
			return R.drawable.p33;
		} else if (progress == 34) {
			return R.drawable.p34;
		} else if (progress == 35) {
			return R.drawable.p35;
		} else if (progress == 36) {
			return R.drawable.p36;
		} else if (progress == 37) {
			return R.drawable.p37;
		} else if (progress == 38) {
			return R.drawable.p38;
		} else if (progress == 39) {
			return R.drawable.p39;
		} else if (progress == 40) {
			return R.drawable.p40;
		} else if (progress == 41) {
			return R.drawable.p41;
		} else if (progress == 42) {
			return R.drawable.p42;
		} else if (progress == 43) {
			return R.drawable.p43;
		} else if (progress == 44) {
			return R.drawable.p44;
		} else if (progress == 45) {
			return R.drawable.p45;
		} else if (progress == 46) {
			return R.drawable.p46;
		} else if (progress == 47) {
			return R.drawable.p47;
		} else if (progress == 48) {
			return R.drawable.p48;
		} else if (progress == 49) {
			return R.drawable.p49;
		} else if (progress == 50) {
			return R.drawable.p50;
		} else if (progress == 51) {
			return R.drawable.p51;
		} else if (progress == 52) {
			return R.drawable.p52;
		} else if (progress == 53) {
			return R.drawable.p53;
		} else if (progress == 54) {
			return R.drawable.p54;
		} else if (progress == 55) {
			return R.drawable.p55;
		} else if (progress == 56) {
			return R.drawable.p56;
		} else if (progress == 57) {
			return R.drawable.p57;
		} else if (progress == 58) {
			return R.drawable.p58;
		} else if (progress == 59) {
			return R.drawable.p59;
		} else if (progress == 60) {
			return R.drawable.p60;
		} else if (progress == 61) {
			return R.drawable.p61;
		} else if (progress == 62) {
			return R.drawable.p62;
		} else if (progress == 63) {
			return R.drawable.p63;
		} else if (progress == 64) {
			return R.drawable.p64;
		} else if (progress == 65) {
			return R.drawable.p65;
		} else if (progress == 66) {
			return R.drawable.p66;
		} else if (progress == 67) {
			return R.drawable.p67;
		} else if (progress == 68) {
			return R.drawable.p68;
		} else if (progress == 69) {
			return R.drawable.p69;
		} else if (progress == 70) {
			return R.drawable.p70;
		} else if (progress == 71) {
			return R.drawable.p71;
		} else if (progress == 72) {
			return R.drawable.p72;
		} else if (progress == 73) {
			return R.drawable.p73;
		} else if (progress == 74) {
			return R.drawable.p74;
		} else if (progress == 75) {
			return R.drawable.p75;
		} else if (progress == 76) {
			return R.drawable.p76;
		} else if (progress == 77) {
			return R.drawable.p77;
		} else if (progress == 78) {
			return R.drawable.p78;
		} else if (progress == 79) {
			return R.drawable.p79;
		} else if (progress == 80) {
			return R.drawable.p80;
		} else if (progress == 81) {
			return R.drawable.p81;
		} else if (progress == 82) {
			return R.drawable.p82;
		} else if (progress == 83) {
			return R.drawable.p83;
		} else if (progress == 84) {
			return R.drawable.p84;
		} else if (progress == 85) {
			return R.drawable.p85;
		} else if (progress == 86) {
			return R.drawable.p86;
		} else if (progress == 87) {
			return R.drawable.p87;
		} else if (progress == 88) {
			return R.drawable.p88;
		} else if (progress == 89) {
			return R.drawable.p89;
		} else if (progress == 90) {
			return R.drawable.p90;
		} else if (progress == 91) {
			return R.drawable.p91;
		} else if (progress == 92) {
			return R.drawable.p92;
		} else if (progress == 93) {
			return R.drawable.p93;
		} else if (progress == 94) {
			return R.drawable.p94;
		} else if (progress == 95) {
			return R.drawable.p95;
		} else if (progress == 96) {
			return R.drawable.p96;
		} else if (progress == 97) {
			return R.drawable.p97;
		} else if (progress == 98) {
			return R.drawable.p98;
		} else if (progress == 99) {
			return R.drawable.p99;
		} else if (progress == 100) {
			return R.drawable.p100;
		} else if (progress > 100) {
			return R.drawable.pabove;
		} else {
			return R.drawable.p0;
		}
	}
}
