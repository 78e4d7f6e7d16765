/*
 * Opens the settings screen through the scan screen's menu and checks that a changed preference
 * takes effect at once, with no restart. The scan activity from TestHost stays alive throughout,
 * so its window flags can still be read after each checkbox change.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.net.vallato.hrzones.activities.DeviceScanActivity;
import pl.net.vallato.hrzones.activities.Preferences;
import pl.net.vallato.hrzones.util.ZoneSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedSettingsTakeEffectAtOnce() {
        DeviceScanActivity scan = TestHost.startScanScreen().get();
        shadowOf(scan).clickMenuItem(R.id.menu_settings);
        // The settings screen is built from the intent that the menu click actually fired, so a
        // wrong target fails the class-name check before anything else runs.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        Preferences settings = Robolectric.buildActivity(Preferences.class, next).setup().get();
        // The same ZoneSettings is fetched once and never refreshed, so the following assertions
        // only pass if it sees preference edits as they happen.
        ZoneSettings zones = ((HRZonesApp) settings.getApplication()).getZoneHelper();

        ((ListPreference) settings.findPreference("zone_calculation")).setValue("Spinning");
        ((EditTextPreference) settings.findPreference("age")).setText("40");
        assertEquals("Spinning", zones.getZoneCalculation());
        // Under the defaults ZoneSettingsTest expects 187 for Spinning, so 180 shows that the new
        // age reached the calculation.
        assertEquals(180, zones.getTargetMaxHr());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        ((CheckBoxPreference) settings.findPreference("always_on")).setChecked(false);
        // Masking with the flag isolates the one bit: 0 means it is cleared, keepOn means it is
        // set, whatever the other flags are.
        assertEquals(0, scan.getWindow().getAttributes().flags & keepOn);
        ((CheckBoxPreference) settings.findPreference("always_on")).setChecked(true);
        assertEquals(keepOn, scan.getWindow().getAttributes().flags & keepOn);
    }
}
