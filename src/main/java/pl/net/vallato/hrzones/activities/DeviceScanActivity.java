/*
 * Lists nearby Bluetooth Low Energy devices so the user can pick a heart-rate monitor, then starts
 * the measuring service and screen for it. Below Lollipop, results come through leScanCallback;
 * from Lollipop on, BluetoothLeScanner reports to scanCallback. Both post to DeviceListAdapter on
 * the UI thread, which keeps devices in discovery order while deviceRssiMap holds each one's
 * latest signal strength. Scanning starts in onResume when the three permission flags are set and
 * Bluetooth is on, or after the enable request returns OK, and it stops in onPause or before
 * connecting. The options menu also toggles service filtering, opens date dialogs, clears
 * statistics and moves measurements between the database and a CSV file through two background
 * tasks.
 */
package pl.net.vallato.hrzones.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.net.vallato.hrzones.BleUuids;
import pl.net.vallato.hrzones.HRZonesApp;
import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.SettingKey;
import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.model.data.Athlete;
import pl.net.vallato.hrzones.dialog.DateDialogFragment;
import pl.net.vallato.hrzones.services.BluetoothLeService;
import pl.net.vallato.hrzones.util.HrDatabase;
import pl.net.vallato.hrzones.util.ZoneSettings;

/**
 * W tej klasie znajduje się cała obsługa szukania, rozpoznawania sprzętu oraz wyboru urządzenia do łączenia
 */
public class DeviceScanActivity extends AppCompatActivity implements OnSharedPreferenceChangeListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "HRZones";

	/**
	 * These start true and are rewritten only by the permission check and its result callback, so
	 * below Marshmallow they stay true. Being static, they keep their values across new instances
	 * of this activity in the same process, and onResume needs all three before it builds the list
	 * and scans.
	 */
	private static boolean fineLocationGranted = true;
	private static boolean coarseLocationGranted = true;
	private static boolean storageGranted = true;

	private BluetoothLeScanner scanner;

	/**
	 * Ustawienia skanowania dla {@link BluetoothLeScanner}
	 */
	private ScanSettings settings;
	/**
	 * True from scanLeDevice(true) until scanLeDevice(false); it decides whether the scan or stop
	 * menu item is visible and whether onPause and connectDevice have a scan to stop.
	 */
	private boolean scanning;

	/**
	 * Wykrywanie dostępnych sprzętów z czujnikami pracy serca
	 */
	private ScanCallback scanCallback;

	/**
	 * Epoch milliseconds of the previous back press; it is static and starts at zero, so the first
	 * press only shows the hint.
	 */
	private static long lastBackPressTime;

	/**
	 * Hold the most recent Lollipop scan result; the posted Runnable reads these fields when it
	 * runs on the UI thread rather than capturing them.
	 */
	private BluetoothDevice foundDevice;
	/**
	 * Siła sygnału wykrytego urządzenia
	 */
	private int foundDeviceRssi;
	private ListView listView;
	private DeviceListAdapter deviceAdapter;

	/**
	 * Helper do obsługi bazy danych
	 */
	private HrDatabase dbHelper;

	private HRZonesApp app;

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	private HeartRateStats statistics;

	/**
	 * Służy do szybkiego wyświetlenie komunikatów jako snackbar
	 */
	private View snackbarAnchor;
	/**
	 * Gives year, month and day without separators, a space, then 24-hour time; Locale.US keeps
	 * Western digits whatever the device locale is, and ExportTask uses this shared instance from
	 * its background thread.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
	/**
	 * Mapa przechowująca sprzęty i ich siłę sygnału
	 */
	private final HashMap<BluetoothDevice, Integer> deviceRssiMap = new HashMap<>();

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Wykrywanie dostępnych sprzętów z czujnikami pracy serca
	 */
	private final LeScanCallback leScanCallback =
			new LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					// The adapter backs the ListView, so adding a device and notifyDataSetChanged
					// are posted to the UI thread instead of running on the scan callback's
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deviceAdapter.addDevice(device, rssi);
							deviceAdapter.notifyDataSetChanged();
						}
					});
				}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on hardware without Bluetooth, which the next check reports.
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		app = (HRZonesApp) getApplication();
		dbHelper = new HrDatabase(this);
		dbHelper.open();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		// setDefaultValues records this flag after its first run, so defaults from the preferences
		// XML are applied once and values the user has already stored are left alone.
		if (!getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, MODE_PRIVATE)
				.getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false)) {
			Log.i(TAG, "Setting default values");
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		}

		preferences.registerOnSharedPreferenceChangeListener(this);

		setContentView(R.layout.device_scan);
		listView = (ListView) findViewById(R.id.listView);
		snackbarAnchor = findViewById(R.id.snackbarPosition);

		listView.setOnItemClickListener(this);

		// rebuildTable is called only when the pomiary table still has an id column.
		boolean hasSchema = dbHelper.hasColumn("pomiary", "id");
		if (hasSchema) {
			dbHelper.rebuildTable();
		}

		Log.d(TAG, "id:" + hasSchema);

		getSupportActionBar().setTitle(R.string.title_devices);

		// scanCallback stays null below Lollipop; scanLeDevice then uses leScanCallback and never
		// touches the scanner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallback =
					new ScanCallback() {
						@TargetApi(Build.VERSION_CODES.LOLLIPOP)
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							foundDevice = result.getDevice();
							foundDeviceRssi = result.getRssi();

							Log.d(TAG, "DeviceScanActivity; onScanResult() callbackType:" + callbackType);

							if (foundDevice != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										deviceAdapter.addDevice(foundDevice, foundDeviceRssi);
										deviceAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					};
		}

		// Runtime permissions exist only from Marshmallow; on older systems the static flags keep
		// their initial true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestRequiredPermissions();
		}
	}

	/**
	 * Ustawianie odpowiedzi dla zmiany poszczególnych {@link SharedPreferences}
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Android passes a null key when the preferences are cleared, and there is no single
		// setting to react to then.
		if (key == null) {
			return;
		}

		// Keys with no matching SettingKey come back null and are ignored, and the switch acts on
		// SCREEN_ALWAYS_ON only.
		SettingKey settingKey = SettingKey.fromKey(key);

		if (settingKey != null) {
			Log.d(TAG, "onSharedPreferenceChanged:" + settingKey.toString());
			switch (settingKey) {
				case SCREEN_ALWAYS_ON:
					// Reads the literal "always_on" key with default true, so the screen stays on
					// unless false is stored.
					if (preferences.getBoolean("always_on", true)) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					break;
			}
		}
	}

	/**
	 * Ustawienie danych w menu aby rozpocząć wyszukiwanie
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu()");
		// wczytuje menu z res/menu/menu_device_scan.xml
		getMenuInflater().inflate(R.menu.menu_device_scan, menu);
		// Same key and default true as scanLeDevice, so the check mark matches the filter the scan
		// actually uses.
		boolean filtering = preferences.getBoolean(SettingKey.FILTERING_ENABLED.toString(), true);
		menu.findItem(R.id.menu_filter_devices).setChecked(filtering);

		// scanLeDevice calls invalidateOptionsMenu, which reruns this method, so the scan and stop
		// items swap after every start or stop.
		if (!scanning) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
		}
		return true;
	}

	/**
	 * Obsługa założeń menu dla skanowania nowych urządzeń
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case R.id.menu_scan:
				// Clearing first makes the list show only devices seen by the new scan;
				// deviceRssiMap is not cleared, so older readings stay there.
				deviceAdapter.clearDevices();
				scanLeDevice(true);
				break;
			case R.id.menu_stop:
				scanLeDevice(false);
				break;
			case R.id.menu_filter_devices:
				// przełączenie filtrowania
				item.setChecked(!item.isChecked());
				preferencesEditor.putBoolean(SettingKey.FILTERING_ENABLED.toString(), item.isChecked()).apply();
				deviceAdapter.clearDevices();
				scanLeDevice(false);
				scanLeDevice(true);
				break;
			// The graph and statistics items both open DateDialogFragment with the stored training
			// start time, 0 when none is stored, and differ only in dialogType.
			case R.id.menu_graph: {
				DialogFragment dateDialogFragment = new DateDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("dialogType", 1);
				bundle.putLong(SettingKey.TRAINING_START_TIME.toString(),
						preferences.getLong(SettingKey.TRAINING_START_TIME.toString(), 0));
				dateDialogFragment.setArguments(bundle);
				dateDialogFragment.show(getFragmentManager(), "datePicker");
				break;
			}
			case R.id.menu_statistics: {
				DialogFragment dateDialogFragment = new DateDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("dialogType", 3);
				bundle.putLong(SettingKey.TRAINING_START_TIME.toString(),
						preferences.getLong(SettingKey.TRAINING_START_TIME.toString(), 0));
				dateDialogFragment.setArguments(bundle);
				dateDialogFragment.show(getFragmentManager(), "datePicker");
				break;
			}
			case R.id.menu_import_from_csv: {
				// Import reads the same file name in the external storage root that export writes,
				// so an exported file can be imported again.
				new ImportTask().execute("hrzones-export.csv");
				break;
			}
			case R.id.menu_export_to_csv: {
				new ExportTask().execute("hrzones-export.csv");
				break;
			}
			case R.id.menu_settings: {
				// wyświetlenie preferencji
				Intent settingsIntent = new Intent(getBaseContext(), Preferences.class);
				startActivity(settingsIntent);
				break;
			}
			case R.id.menu_clear_statistics: {
				// statistics is fetched from the application in onResume, so it is set before any
				// menu item can be chosen.
				statistics.reset();
				break;
			}
		}

		return true;
	}

	/**
	 * Asynchroniczny import danych
	 */
	private class ImportTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Every line is split on semicolons; field 0 becomes timestamp and field 2 becomes hr,
		 * matching the column order export writes. For example "1500;x;72;..." gives INSERT OR
		 * IGNORE INTO pomiary (timestamp, hr) values('1500','72'); rows that break a table
		 * constraint are skipped. All inserts share one transaction, and a line with fewer than
		 * three fields throws, which ends in the catch and returns false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			BufferedReader bufferedReader = null;
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				File file = new File(sdCard, params[0]);
				FileReader fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
				String line;
				String row = "INSERT OR IGNORE INTO " + "pomiary" +
						" (" + "timestamp, hr" +
						") values(";

				dbHelper.beginTransaction();

				while ((line = bufferedReader.readLine()) != null) {
					StringBuilder sb = new StringBuilder(row);
					String[] tokens = line.split(";");
					// apostrofy są podwajane, aby wartości z pliku nie zmieniały zapytania
					sb.append("'").append(tokens[0].replace("'", "''")).append("',");
					sb.append("'").append(tokens[2].replace("'", "''")).append("'");
					sb.append(");");

					// nie importuje nagłówka
					if (!tokens[0].equalsIgnoreCase("timestamp")) {
						dbHelper.execSql(sb.toString());
					}
				}

				// Commits every inserted row at once; nothing from this file is stored before this
				// point.
				dbHelper.markTransactionSuccessful();
				dbHelper.endTransaction();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// A failed import rolls back its inserts and so frees the database.
				if (dbHelper.inTransaction()) {
					dbHelper.endTransaction();
				}
				return false;
			} finally {
				// closeQuietly accepts null, which covers a file that could not be opened before
				// the reader was created.
				Closeables.closeQuietly(bufferedReader);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showImportResult(result);
		}

		protected void showImportResult(Boolean result) {
			Snackbar.make(snackbarAnchor,
					(result ? getResources().getString(R.string.import_successful) :
							getResources().getString(R.string.import_failed)), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Asynchroniczny export danych
	 */
	private class ExportTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * For each stored row, the heart rate is turned into a percentage and a zone through the
		 * application's ZoneSettings, and one semicolon-separated line is written under a fixed
		 * header.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			File sdCard = Environment.getExternalStorageDirectory();
			File file = new File(sdCard, params[0]);
			ZoneSettings zoneSettings = app.getZoneHelper();

			try {
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				Cursor queryResults = dbHelper.queryAll();

				// With an empty table, not even the header is written, yet the empty file is still
				// reported as a success.
				if (queryResults.moveToFirst()) {
					// Nagłówek CSV
					bufferedWriter.write("timestamp;date;hr;percentage;zone;zonename");
					bufferedWriter.newLine();

					while (!queryResults.isAfterLast()) {
						Long ts = queryResults.getLong(queryResults.getColumnIndex("timestamp"));
						int hr = queryResults.getInt(queryResults.getColumnIndex("hr"));
						double perc = zoneSettings.percentOfZone(hr);
						Athlete zone = zoneSettings.zoneFor(perc);

						// ts is written raw and as a formatted date; Date reads it as milliseconds
						// since the epoch.
						bufferedWriter.write(ts + ";" + dateFormat.format(new Date(ts)) + ";" + hr + ";");
						// The cast truncates the percentage, so 87.9 is written as 87.
						bufferedWriter.write((int) perc + ";" + zone.getIndex() + ";" + zone.getName());
						bufferedWriter.newLine();

						queryResults.moveToNext();
					}
				}

				bufferedWriter.flush();
				bufferedWriter.close();
				queryResults.close();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception, which reports the export as failed.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showExportResult(result);
		}

		protected void showExportResult(Boolean result) {
			Snackbar.make(snackbarAnchor, (result ? getResources().getString(R.string.export_successful) : getResources().getString(R.string.export_failed)), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Po powrocie do aktywności rozpoczyna skanowanie, jeśli są wymagane uprawnienia
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Fetched again on every resume so the menu's clear action works on the application's
		// current statistics.
		statistics = app.getStats();

		if (coarseLocationGranted && fineLocationGranted && storageGranted) {
			// A new adapter on every resume makes the list start empty after returning to this
			// screen.
			deviceAdapter = new DeviceListAdapter();
			listView.setAdapter(deviceAdapter);

			// Podpowiada użytkownikowi że BT jest potrzebny
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1 is matched in onActivityResult, which starts the scan once the
				// user agrees.
				startActivityForResult(enableBtIntent, 1);
			} else {
				scanLeDevice(true);
			}
		}
	}

	/**
	 * Obsługa odpowiedzi na żądanie włączenia Bluetooth.
	 * Warunkujemy dalsze działanie pozytywną odpowiedzią użytkownika.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()");
		// Refusing to turn Bluetooth on closes the screen, since no scan is possible without it.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}

		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			scanLeDevice(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Czyści listę znalezionych urządzeń i ustawia na {@code scanning = false}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");

		// Stops the scan and empties the list so nothing is collected while the screen is not
		// visible.
		if (scanning) scanLeDevice(false);
		if (deviceAdapter != null) deviceAdapter.clearDevices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	/**
	 * Uruchomienie lub zatrzymanie skanera
	 */
	private void scanLeDevice(final boolean enable) {
		// Reads the filter setting fresh on each call, so a toggle takes effect on the next start.
		Log.d(TAG, "scanLeDevice()");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean filtering = preferences.getBoolean(SettingKey.FILTERING_ENABLED.toString(), true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The scanner and low-latency settings are fetched again on each call;
			// getBluetoothLeScanner returns null while Bluetooth is off, which the stop branch
			// checks for.
			scanner = bluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
		}

		if (enable) {
			scanning = true;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				List<ScanFilter> filters = new ArrayList<>();

				Log.d(TAG, "filtering:" + filtering);
				// An empty filter list reports every advertising device; with filtering on, only
				// devices advertising the heart rate service are reported.
				if (filtering) {
					filters = createScanFilters();
					scanner.startScan(filters, settings, scanCallback);
				} else {
					scanner.startScan(filters, settings, scanCallback);
				}
			}
		} else {
			scanning = false;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			} else if (scanner != null) {
				// Delivers any results the scanner has batched before the scan stops, so they
				// still reach the list.
				scanner.flushPendingScanResults(scanCallback);
				scanner.stopScan(scanCallback);
			}
		}

		invalidateOptionsMenu();
	}

	/**
	 * Pobranie zapisanego adresu MAC HRM
	 */
	private String getSavedAddress() {
		// Null when no address is stored; addDevice's equalsIgnoreCase then returns false, so
		// nothing auto-connects.
		return preferences.getString("address", null);
	}

	/**
	 * Pobranie własnej (zdefiniowana przez użytkownika) nazwy urządzenia z listy dostępnych
	 */
	private String getCustomName(String address) {
		// Names are kept in a separate preferences file keyed by device address.
		return getSharedPreferences("custom_names", MODE_PRIVATE).getString(address, null);
	}

	/**
	 * Zapisuje domyślna nazwę urządzenia z listy dostępnych
	 */
	private void saveDefaultName(String address, String name) {
		// Called from getView every time a row with an advertised name is bound.
		SharedPreferences.Editor editor = getSharedPreferences("default_names", MODE_PRIVATE).edit();
		editor.putString(address, name);
		editor.apply();
	}

	/**
	 * Tworzenie intentu i uruchomienie usługi BLE dla wybranego urządzenia.
	 */
	private void connectDevice(final BluetoothDevice device) {
		// The shown name prefers the custom name, then the advertised name, then the
		// unknown-device string; DEFAULT_DEVICE_NAME is sent only when an advertised name exists.
		String deviceName = device.getName();
		String customDeviceName = getCustomName(device.getAddress());

		if (scanning) scanLeDevice(false);

		final Intent heartRateIntent = new Intent(this, MeasurementActivity.class);

		if (deviceName != null && !deviceName.isEmpty()) {
			heartRateIntent.putExtra("pl.net.vallato.hrzones.DEFAULT_DEVICE_NAME", deviceName);
		}

		if (customDeviceName != null && customDeviceName.length() > 0) {
			heartRateIntent.putExtra("pl.net.vallato.hrzones.DEVICE_NAME", customDeviceName);
		} else if (deviceName != null && !deviceName.isEmpty()) {
			heartRateIntent.putExtra("pl.net.vallato.hrzones.DEVICE_NAME", deviceName);
		} else {
			heartRateIntent.putExtra("pl.net.vallato.hrzones.DEVICE_NAME", getString(R.string.unknown_device));
		}
		heartRateIntent.putExtra("pl.net.vallato.hrzones.DEVICE_ADDRESS", device.getAddress());

		Intent bluetoothServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		// The service gets the same address and the same chosen name as the measuring screen.
		bluetoothServiceIntent.putExtra("pl.net.vallato.hrzones.DEVICE_ADDRESS", device.getAddress());
		bluetoothServiceIntent.putExtra("pl.net.vallato.hrzones.DEVICE_NAME",
				heartRateIntent.getStringExtra("pl.net.vallato.hrzones.DEVICE_NAME"));

		startService(bluetoothServiceIntent);

		Log.d(TAG, "startActivity");
		startActivity(heartRateIntent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		// Finishing removes the scan screen, so leaving the measuring screen does not return here.
		finish();
	}

	/**
	 * Filtr poszukiwania sprzętu
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> createScanFilters() {
		// A single filter that matches advertisements carrying the heart rate service UUID.
		ScanFilter filter = new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString(BleUuids.HEART_RATE_SERVICE.toString()))
				.build();

		Log.d(TAG, "filter:" + filter.getServiceUuid().toString());

		List<ScanFilter> filters = new ArrayList<>(1);
		filters.add(filter);
		return filters;
	}

	/**
	 * Przy wybraniu skanowanego urządzenia jest rozpoczęta usługa
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Positions come from the same list the adapter shows, so the clicked row maps directly to
		// its device.
		final BluetoothDevice device = deviceAdapter.getDevice(position);
		if (device == null) return;
		connectDevice(device);
	}

	/**
	 * Wyłączenie się przyciskiem wstecz
	 */
	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. For example, a press at 10000 shows the hint; a press
		// at 11500 finishes because 10000 + 2000 is later than 11500; a press at 12500 would only
		// show the hint again.
		if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
			this.finish();
		} else {
			Snackbar.make(snackbarAnchor, R.string.once_again_to_exit, Snackbar.LENGTH_LONG).show();
		}

		// Updated on every press, so each press opens a new two-second window.
		lastBackPressTime = System.currentTimeMillis();
	}

	/**
	 * Definiuje budulec do listowania warości skanowanych oraz podpięcia klasy stworzonej w {@link ViewHolderItem}
	 */
	private class DeviceListAdapter extends BaseAdapter {

		/**
		 * Devices in discovery order without duplicates, as contains compares BluetoothDevice
		 * equality; signal strength lives outside in deviceRssiMap and is updated on every result.
		 */
		private final ArrayList<BluetoothDevice> devices;
		private final LayoutInflater inflater;

		public DeviceListAdapter() {
			super();
			devices = new ArrayList<>();
			inflater = getLayoutInflater();
		}

		/**
		 * Dodanie urządzenia do listy
		 */
		public void addDevice(BluetoothDevice device, int rssi) {
			// Only a device's first sighting can trigger the automatic connect to the stored
			// address; later results only update its signal strength.
			if (!devices.contains(device)) {
				devices.add(device);

				if (device.getAddress().equalsIgnoreCase(getSavedAddress())) {
					connectDevice(device);
				}
			}

			deviceRssiMap.put(device, rssi);
		}

		/**
		 * Pobranie urządzenia z danej pozycji listy
		 */
		public BluetoothDevice getDevice(int position) {
			return devices.get(position);
		}

		/**
		 * Czyszczenie listy urządzeń
		 */
		public void clearDevices() {
			devices.clear();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position serves as the id, since the list has no other stable key.
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolderItem viewHolder;

			// utworzenie nowego widoku wiersza lub ponowne użycie istniejącego
			if (view == null) {
				// A new row is inflated only when there is no recycled view; its TextViews are
				// looked up once and cached in the tag.
				view = inflater.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolderItem();
				viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
				viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
				viewHolder.rssiView = (TextView) view.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) view.getTag();
			}

			BluetoothDevice device = devices.get(i);
			String deviceName = device.getName();
			String customDeviceName = getCustomName(device.getAddress());

			// zapisanie domyślnej nazwy urządzenia
			if (deviceName != null && deviceName.length() > 0) {
				saveDefaultName(device.getAddress(), deviceName);
			}

			// wypełnienie widoku danymi urządzenia
			if (customDeviceName != null && customDeviceName.length() > 0) {
				viewHolder.nameView.setText(customDeviceName);
			} else if (deviceName != null && deviceName.length() > 0) {
				viewHolder.nameView.setText(deviceName);
			} else {
				viewHolder.nameView.setText(R.string.unknown_device);
			}

			viewHolder.addressView.setText(device.getAddress());
			// Shows the latest strength recorded for the device, for example -63 dBm.
			viewHolder.rssiView.setText(deviceRssiMap.get(device) + " dBm");

			return view;
		}
	}

	/**
	 * Przechowuje widoki wiersza listy urządzeń
	 */
	static class ViewHolderItem {
		TextView nameView;
		TextView addressView;
		TextView rssiView;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestRequiredPermissions() {
		// Each of the three permissions is checked and its flag set; the missing ones are then
		// asked for together under request code 999.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
			fineLocationGranted = false;
		} else {
			fineLocationGranted = true;
		}

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			storageGranted = false;
		} else {
			storageGranted = true;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
			coarseLocationGranted = false;
		} else {
			coarseLocationGranted = true;
		}

		if (!(fineLocationGranted && coarseLocationGranted && storageGranted)) {
			ArrayList<String> perms = new ArrayList<>();

			if (!fineLocationGranted) perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
			if (!coarseLocationGranted) perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!storageGranted) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			requestPermissions(perms.toArray(new String[perms.size()]), 999);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The activity resumes after the permission dialog, and onResume then sees these updated
		// flags and starts the list and scan.
		if (requestCode == 999) {
			// If the request was interrupted, the arrays are empty; the loop then changes nothing
			// and any flag still false leads to the finish below.
			for (int i = 0; i < permissions.length; i++) {
				boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				switch (permissions[i]) {
					case Manifest.permission.ACCESS_FINE_LOCATION:
						fineLocationGranted = granted;
						break;
					case Manifest.permission.ACCESS_COARSE_LOCATION:
						coarseLocationGranted = granted;
						break;
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						storageGranted = granted;
						break;
				}

				Log.w(TAG, permissions[i] + " " + grantResults[i]);
			}

			if (coarseLocationGranted && fineLocationGranted && storageGranted) {
				return;
			}

			// Any permission left denied closes the screen, because scanning and the file tasks
			// depend on all three.
			Toast.makeText(getBaseContext(), getString(R.string.permissionsError), Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
