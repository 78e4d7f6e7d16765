/*
 * Builds the state that the activities share. On process start it reads the smartwatch screen flag
 * from the default shared preferences, creates a fresh HeartRateStats and a ZoneSettings bound to
 * this context, and hands them out through getters. The stats object lives only as long as the
 * process, so each start begins with zeroed counters.
 */
package pl.net.vallato.hrzones;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pl.net.vallato.hrzones.model.HeartRateStats;
import pl.net.vallato.hrzones.util.ZoneSettings;

public class HRZonesApp extends Application {

    private static final String TAG = "HRZones";

    private ZoneSettings zoneHelper;
    private HeartRateStats stats;
    private SharedPreferences prefs;
    private boolean screenAlwaysOn;
    private boolean active;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ZoneSettings getZoneHelper() {
        return zoneHelper;
    }

    public HeartRateStats getStats() {
        return stats;
    }

    public void setScreenAlwaysOn(boolean screenAlwaysOn) {
        this.screenAlwaysOn = screenAlwaysOn;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "HRZonesApp onCreate()");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setScreenAlwaysOn(prefs.getBoolean(SettingKey.SMARTWATCH_SCREEN_ALWAYS_ON.toString(), false));
        stats = new HeartRateStats();
        zoneHelper = new ZoneSettings(this);
    }

    /**
     * Splits whole seconds into hours, minutes and seconds with no day rollover: 3725 gives
     * 01:02:05 and 90000 gives 25:00:00.
     */
    public String formatDuration(int seconds) {
        // formatuj czas 00:00:00
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

}
