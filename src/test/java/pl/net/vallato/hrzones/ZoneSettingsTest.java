/*
 * Checks the zone maths of ZoneSettings by writing preferences directly. The ZoneSettings instance
 * is fetched once in setUp and never told about edits, so each assertion relies on it reading the
 * current preferences on every call. Robolectric gives each test a fresh application, so every
 * test starts from the defaults.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.net.vallato.hrzones.model.data.Athlete;
import pl.net.vallato.hrzones.util.ZoneSettings;

/** Age 30, 80 kg, resting 70 and maximum 191 are the defaults. */
@RunWith(RobolectricTestRunner.class)
public class ZoneSettingsTest {

    private SharedPreferences prefs;
    private ZoneSettings zones;

    @Before
    public void setUp() {
        HRZonesApp app = (HRZonesApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        zones = app.getZoneHelper();
    }

    private void set(String method, String gender) {
        // commit() writes synchronously, so the new method and gender are in place before the next
        // read.
        prefs.edit().putString("zone_calculation", method).putString("gender", gender).commit();
    }

    private void assertZone(String method, String gender, int targetMax, int hr, int percent) {
        set(method, gender);
        // The message names the method and gender, so a failure shows which case broke.
        assertEquals(method + " " + gender, targetMax, zones.getTargetMaxHr());
        // A delta of 0 requires the exact value, so any rounding must already have happened inside
        // percentOfZone.
        assertEquals(method + " " + gender, percent, zones.percentOfZone(hr), 0);
    }

    @Test
    public void percentageAndTargetMaximumForEachMethod() {
        assertZone("MHR", "male", 191, 143, 75);
        // The expected numbers fit a heart-rate reserve above the default resting 70: (130 − 70) /
        // (190 − 70) is 50%, and for female (133 − 70) / (196 − 70) is also 50%.
        assertZone("Karvonen", "male", 190, 130, 50);
        assertZone("Karvonen", "female", 196, 133, 50);
        // For Sally the numbers fit a plain share of the target maximum: 152 of 190 is 80%, and 93
        // of 186 is 50%.
        assertZone("Sally", "male", 190, 152, 80);
        assertZone("Sally", "female", 186, 93, 50);
        assertZone("KarvonenSally", "male", 190, 130, 50);
        assertZone("Spinning", "male", 187, 150, 80);
        // An unrecognised method is expected to give 0 for both values, not an error.
        assertZone("unknown", "male", 0, 150, 0);
    }

    @Test
    public void zoneBandsNamesAndColours() {
        set("Sally", "male");
        // The pairs 49.9/50 and 79.9/80 fix the lower edges of bands 1 and 4 as inclusive.
        assertBand(49.9, 0, "Neutral", Color.BLACK, Color.GRAY);
        assertBand(50, 1, "Regeneration", Color.LTGRAY, Color.BLACK);
        assertBand(62, 2, "Fat burning", Color.BLUE, Color.WHITE);
        assertBand(79.9, 3, "Aerobic", Color.GREEN, Color.BLACK);
        assertBand(80, 4, "Anaerobic", Color.YELLOW, Color.BLACK);
        assertBand(90, 5, "Maximum", Color.RED, Color.WHITE);
        set("Spinning", "male");
        // Spinning uses its own names and skips index 3: 82% already falls in band 4.
        assertBand(62, 1, "Recovery", Color.BLUE, Color.WHITE);
        assertBand(70, 2, "Endurance", Color.GREEN, Color.BLACK);
        assertBand(82, 4, "Strength/Race", Color.YELLOW, Color.BLACK);
        assertBand(85, 5, "Race", Color.YELLOW, Color.BLACK);
    }

    private void assertBand(double percent, int index, String name, int background, int text) {
        // zoneFor returns an Athlete that carries the band's name, index and both colours.
        Athlete zone = zones.zoneFor(percent);
        assertEquals(name, zone.getName());
        assertEquals(index, zone.getIndex());
        assertEquals(background, zone.getColor());
        assertEquals(text, zone.getTextColor());
    }

    @Test
    public void caloriesForBothGenders() {
        set("Sally", "male");
        assertEquals(15, zones.caloriesForHr(150));
        // A heart rate of 0 is expected to burn nothing; at the same rate of 150, female gives 9
        // against 15 for male.
        assertEquals(0, zones.caloriesForHr(0));
        set("Sally", "female");
        assertEquals(9, zones.caloriesForHr(150));
    }

    @Test
    public void eachSideOfTheRangePlaysItsOwnRingtone() {
        prefs.edit().putString("ringtone", "content://above").putString("ringtone_below", "content://below").commit();
        // The preference "ringtone" is for rates above the range and "ringtone_below" for rates
        // below it; 91 and 59 are expected to fall on either side of the range under the defaults.
        assertEquals(Uri.parse("content://above"), zones.ringtoneFor(91));
        assertEquals(Uri.parse("content://below"), zones.ringtoneFor(59));
        // An empty ringtone string is expected to give null, meaning no sound.
        prefs.edit().putString("ringtone", "").commit();
        assertEquals(null, zones.ringtoneFor(91));
    }
}
