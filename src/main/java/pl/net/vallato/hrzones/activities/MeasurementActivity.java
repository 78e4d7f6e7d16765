/*
 * Shows a live heart-rate session: the activity listens for broadcasts from the measurement
 * service, fills in the rate, zone, average, duration, battery level and rate chart, and sends a
 * disconnect command back. Apart from the rate itself, every value is read from the application's
 * shared HeartRateStats each time a reading arrives, so the screen keeps no copy of its own. The
 * receiver is registered only between onResume and onPause, which run after onCreate has bound the
 * views it writes to.
 */
package pl.net.vallato.hrzones.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pl.net.vallato.hrzones.HRZonesApp;
import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.SettingKey;
import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.model.data.Athlete;
import pl.net.vallato.hrzones.util.RRChartView;

/**
 * Pomiar na żywo: pokazuje to, co rozgłasza {@link pl.net.vallato.hrzones.services.BluetoothLeService}
 */
public class MeasurementActivity extends AppCompatActivity {

	/**
	 * Holds the session statistics that showHeartRate reads on every reading.
	 */
	private HRZonesApp app;
	private SharedPreferences preferences;

	private TextView statusView;
	private TextView heartRateView;
	private TextView percentageView;
	private TextView zoneView;
	private TextView averageView;
	private TextView durationView;
	private TextView batteryView;
	private RRChartView chart;

	/**
	 * The service sends global broadcasts, so this receiver is registered through the Context.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the four actions registered in onResume arrive here; any other action would
			// match no case and change nothing.
			switch (intent.getAction()) {
				case "pl.net.vallato.hrzones.ACTION_GATT_CONNECTED":
					statusView.setText(R.string.connected);
					break;
				case "pl.net.vallato.hrzones.ACTION_GATT_DISCONNECTED":
					statusView.setText(R.string.disconnected);
					break;
				case "pl.net.vallato.hrzones.ACTION_DATA_AVAILABLE":
					// The rate arrives as a decimal string extra, unlike the battery level, which
					// is an int extra.
					showHeartRate(Integer.parseInt(intent.getStringExtra("pl.net.vallato.hrzones.EXTRA_DATA")));
					break;
				case "pl.net.vallato.hrzones.ACTION_BATTERY_LEVEL":
					// The level is shown with a percent sign, so 80 becomes 80%; a missing extra
					// shows 0%.
					batteryView.setText(intent.getIntExtra("pl.net.vallato.hrzones.EXTRA_DATA", 0) + "%");
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HRZonesApp) getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.measurement);
		statusView = (TextView) findViewById(R.id.status);
		heartRateView = (TextView) findViewById(R.id.heartRate);
		percentageView = (TextView) findViewById(R.id.percentage);
		zoneView = (TextView) findViewById(R.id.zone);
		averageView = (TextView) findViewById(R.id.average);
		durationView = (TextView) findViewById(R.id.duration);
		batteryView = (TextView) findViewById(R.id.battery);
		chart = (RRChartView) findViewById(R.id.chart);

		// The action bar title and the saved address both come from the extras that start this
		// screen.
		getSupportActionBar().setTitle(getIntent().getStringExtra("pl.net.vallato.hrzones.DEVICE_NAME"));
		// DeviceScanActivity connects to the saved address as soon as it sees it.
		preferences.edit().putString("address",
				getIntent().getStringExtra("pl.net.vallato.hrzones.DEVICE_ADDRESS")).apply();

		// The default is true, so the screen stays awake unless the setting is turned off.
		if (preferences.getBoolean(SettingKey.SCREEN_ALWAYS_ON.toString(), true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				disconnect();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here pairs with the unregister in onPause, so readings broadcast while the
		// screen is paused are not shown; the next reading redraws everything from the stats.
		IntentFilter filter = new IntentFilter();
		filter.addAction("pl.net.vallato.hrzones.ACTION_GATT_CONNECTED");
		filter.addAction("pl.net.vallato.hrzones.ACTION_GATT_DISCONNECTED");
		filter.addAction("pl.net.vallato.hrzones.ACTION_DATA_AVAILABLE");
		filter.addAction("pl.net.vallato.hrzones.ACTION_BATTERY_LEVEL");
		registerReceiver(updateReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	/**
	 * Only the rate comes from the broadcast; percentage, zone, average, duration and chart
	 * reflect whatever the stats hold at that moment. After three readings of 150, for example,
	 * the screen shows 150, 79%, Aerobic, an average of 150 and 00:00:03.
	 */
	private void showHeartRate(int hr) {
		HeartRateStats stats = app.getStats();
		Athlete zone = stats.getCurrentZone();

		heartRateView.setText(String.valueOf(hr));
		// The cast drops any fraction of the percentage instead of rounding it.
		percentageView.setText((int) zone.getPercentage() + "%");
		zoneView.setText(zone.getName());
		zoneView.setBackgroundColor(zone.getColor());
		zoneView.setTextColor(zone.getTextColor());
		averageView.setText(String.valueOf(stats.getRecentAverage()));
		durationView.setText(app.formatDuration((int) stats.getTotalSeconds()));
		// The whole sample list is handed to the chart on every reading.
		chart.setIntegerValues(stats.getHrSamples());
	}

	/**
	 * Stops the service, forgets the sensor and returns to the scan screen.
	 */
	private void disconnect() {
		// The command goes out through the local broadcast manager, not as one of the global
		// broadcasts the receiver listens to. Removing the address afterwards stops the scan
		// screen from reconnecting to this sensor as soon as it sees it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("pl.net.vallato.hrzones.COMMAND").putExtra("pl.net.vallato.hrzones.DISCONNECT", true));
		preferences.edit().remove("address").apply();
		startActivity(new Intent(this, DeviceScanActivity.class));
		// Finishing keeps this screen off the back stack once the scan screen is open.
		finish();
	}
}
