/*
 * Holds an in-memory copy of the heart-rate settings from the default SharedPreferences and turns
 * a heart rate into a percentage, a zone, a warning ringtone and a calorie figure. The constructor
 * loads every value and then registers itself as a listener, and each change reloads every field.
 * zoneCalculation selects the formula: percentOfZone and getTargetMaxHr dispatch on it
 * case-insensitively, and zoneFor maps the resulting percentage to a named, indexed and coloured
 * Athlete. Wherever gender is tested, any value other than "male", in any letter case, takes the
 * other branch.
 */
package pl.net.vallato.hrzones.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.SettingKey;
import pl.net.vallato.hrzones.model.data.Athlete;

public class ZoneSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "HRZones";

    private final SharedPreferences prefs;
    private int maxHr;
    private int weight;
    private int age;
    private String gender;
    private int restingHr;
    private int warnAbove;
    private int warnBelow;
    private String zoneCalculation;
    private String ringtoneBelow;
    private String ringtone;

    /**
     * Used only to look up zone names from string resources in zoneFor.
     */
    private Context context;

    public ZoneSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        // Loading before registering ensures the fields are filled before any change callback can
        // arrive.
        loadSettings();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }


    private Uri getWarnAboveRingtone() {
        // An unset preference defaults to the empty string, which, like null, yields no ringtone.
        if (ringtone == null || ringtone.isEmpty()) {
            return null;
        } else {
            return Uri.parse(ringtone);
        }
    }

    private Uri getWarnBelowRingtone() {
        if (ringtoneBelow == null || ringtoneBelow.isEmpty()) {
            return null;
        } else {
            return Uri.parse(ringtoneBelow);
        }
    }

    public Uri ringtoneFor(double hr) {
        // Only a rate strictly above warnAbove selects the upper ringtone; every other rate,
        // including one between the two limits, gets the lower one, so the caller decides whether
        // anything plays. With the defaults, hr 90 gets the lower ringtone.
        if (hr > getWarnAbove()) {
            return getWarnAboveRingtone();
        } else {
            return getWarnBelowRingtone();
        }
    }

    public int getWarnBelow() {
        return warnBelow;
    }

    public int getWarnAbove() {
        return warnAbove;
    }

    public String getZoneCalculation() {
        return zoneCalculation;
    }

    public void loadSettings() {
        // Numbers are stored as strings and parsed here; a stored value that is not a decimal
        // integer makes Integer.valueOf throw NumberFormatException. Defaults apply only to absent
        // keys.
        maxHr = Integer.valueOf(prefs.getString(SettingKey.MHR.toString(), "191"));
        weight = Integer.valueOf(prefs.getString(SettingKey.WEIGHT.toString(), "80"));
        age = Integer.valueOf(prefs.getString(SettingKey.AGE.toString(), "30"));
        gender = prefs.getString(SettingKey.GENDER.toString(), "male");
        restingHr = Integer.valueOf(prefs.getString(SettingKey.RHR.toString(), "70"));
        warnAbove = Integer.valueOf(prefs.getString(SettingKey.WARN_ABOVE.toString(), "90"));
        warnBelow = Integer.valueOf(prefs.getString(SettingKey.WARN_BELOW.toString(), "60"));
        zoneCalculation = prefs.getString(SettingKey.ZONE_CALCULATION.toString(), "Sally");
        ringtone = prefs.getString(SettingKey.RINGTONE.toString(), "");
        ringtoneBelow = prefs.getString(SettingKey.RINGTONE_BELOW.toString(), "");
    }

    private double toPounds(double kilogram) {
        return kilogram * 2.20462262D;
    }

    /**
     * Weight in kilograms, converted to pounds. Defaults age 30, 80 kg (176.37 lb): male 210 − 15
     * − 8.82 + 4 = 190.18 → 190; female 210 − 15 − 8.82 = 186.18 → 186.
     */
    private int estimateMaxHr() {
        if (gender.equalsIgnoreCase("male")) {
            return (int) Math.round(210 - (age / 2D) - (0.05 * toPounds(weight)) + 4);
        } else {
            return (int) Math.round(210 - (age / 2D) - (0.05 * toPounds(weight)) + 0);
        }
    }

    public int caloriesForHr(int hr) {
        // A zero rate returns 0 directly; with the default weight and age, the male formula would
        // give about −8 for hr 0.
        if (hr == 0)
            return 0;

        if (gender.equalsIgnoreCase("male")) {
            // Weight enters in kilograms here, unlike in estimateMaxHr. Male, hr 150, 80 kg, age
            // 30: −55.0969 + 94.635 + 15.904 + 6.051 = 61.4931, divided by 4.184 gives 14.70,
            // rounded to 15.
            return (int) Math.round((-55.0969 + (0.6309 * hr) + (0.1988 * weight) + (0.2017 * age)) / 4.184);
        } else {
            // Women
            return (int) Math.round((-20.4022 + (0.4472 * hr) - (0.1263 * weight) + (0.074 * age)) / 4.184);
        }
    }


    private double percentKarvonen(final int hr) {
        final int mHr;
        if (gender.equalsIgnoreCase("male")) {
            // Heart-rate reserve, which is the age-based ceiling minus the resting rate: a male
            // aged 30 with resting rate 70 gets 120, so hr 130 gives (130 − 70) / 120 = 50%.
            mHr = 220 - age - restingHr;
        } else {
            mHr = 226 - age - restingHr;
        }
        return (((double) (hr - restingHr) / mHr) * 100D);
    }

    private double percentKarvonenSally(final int hr) {
        int mHr;
        // Uses the rounded estimate: with the male defaults, 190 − 70 = 120, so hr 130 gives 50%.
        mHr = estimateMaxHr() - restingHr;
        return (((double) (hr - restingHr) / mHr) * 100D);
    }

    private double percentSally(final int hr) {
        // Male defaults: hr 150 / 190 = 78.9%.
        return (((double) hr / estimateMaxHr()) * 100D);
    }

    private double percentMhr(final int hr) {
        return (((double) hr / maxHr) * 100D);
    }

    private double percentSpinning(final int hr) {
        // 208 - 0.7 x age
        double spinningMaxHr = (208D - (0.7 * age));
        // Age 30 gives 208 − 21 = 187, left unrounded here, so hr 150 gives 80.2%.
        return ((hr / spinningMaxHr) * 100D);
    }


    /**
     * Returns the maximum each method measures against. Karvonen returns the age-based ceiling
     * without subtracting the resting rate, and an unrecognised method returns 0.
     */
    public int getTargetMaxHr() {
        if (zoneCalculation.equalsIgnoreCase("Karvonen")) {
            if (gender.equalsIgnoreCase("male")) {
                return 220 - age;
            } else {
                return 226 - age;
            }
        } else if (zoneCalculation.equalsIgnoreCase("Sally")) {
            return estimateMaxHr();
        } else if (zoneCalculation.equalsIgnoreCase("KarvonenSally")) {
            return estimateMaxHr();
        } else if (zoneCalculation.equalsIgnoreCase("spinning")) {
            return (int) Math.round(208D - (0.7 * age));
        } else if (zoneCalculation.equalsIgnoreCase("MHR")) {
            return maxHr;
        }
        return 0;
    }

    public double percentOfZone(final int hr) {
        // Math.round returns a long, so the result is a whole number held as a double, e.g. 78.9
        // becomes 79.0; an unrecognised method gives 0, which zoneFor treats as below 50.
        if (zoneCalculation.equalsIgnoreCase("MHR")) {
            return Math.round(percentMhr(hr));
        } else if (zoneCalculation.equalsIgnoreCase("karvonen")) {
            return Math.round(percentKarvonen(hr));
        } else if (zoneCalculation.equalsIgnoreCase("sally")) {
            return Math.round(percentSally(hr));
        } else if (zoneCalculation.equalsIgnoreCase("Spinning")) {
            return Math.round(percentSpinning(hr));
        } else if (zoneCalculation.equalsIgnoreCase("KarvonenSally")) {
            return Math.round(percentKarvonenSally(hr));
        }

        return 0;
    }

    public Athlete zoneFor(final double d) {
        // Later checks overwrite fields through independent range tests. Below 50, only the
        // neutral name and index 0 are set, and the constructor's colours remain.
        final Athlete athlete = new Athlete(Color.BLACK, Color.GRAY);
        athlete.setPercentage(d);
        if (d < 50) {
            athlete.setName(context.getResources().getString(R.string.neutral));
            athlete.setIndex(0);
        }
        // Spinning uses one set of bands for name and index and a different set for colour: d = 62
        // is named recovery with index 1 but coloured blue, and d = 77 is strength with index 3,
        // coloured green.
        if (zoneCalculation.equalsIgnoreCase("Spinning")) {
            if (d >= 50 && d < 65) {
                athlete.setName(context.getResources().getString(R.string.recovery));
                athlete.setIndex(1);
            }
            if (d >= 65 && d < 75) {
                athlete.setName(context.getResources().getString(R.string.endurance));
                athlete.setIndex(2);
            }
            if (d >= 75 && d < 80) {
                athlete.setName(context.getResources().getString(R.string.strength));
                athlete.setIndex(3);
            }
            if (d >= 80 && d < 85) {
                athlete.setIndex(4);
                athlete.setName(context.getResources().getString(R.string.strength) + "/"
                        + context.getResources().getString(R.string.race));
            }
            if (d >= 85) {
                athlete.setIndex(5);
                athlete.setName(context.getResources().getString(R.string.race));
            }
            if (d >= 50 && d < 60) {
                athlete.setColor(Color.LTGRAY);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 60 && d < 70) {
                athlete.setColor(Color.BLUE);
                athlete.setTextColor(Color.WHITE);
            }
            if (d >= 70 && d < 80) {
                athlete.setColor(Color.GREEN);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 80 && d < 90) {
                athlete.setColor(Color.YELLOW);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 90) {
                athlete.setColor(Color.RED);
                athlete.setTextColor(Color.WHITE);
            }
        } else {
            // The other methods share one set of 10-point bands for name, index and colour: d = 62
            // gives fat_burning, index 2, blue; 90 and above gives max, index 5, red.
            if (d >= 50 && d < 60) {
                athlete.setName(context.getResources().getString(R.string.regeneration));
                athlete.setIndex(1);
                athlete.setColor(Color.LTGRAY);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 60 && d < 70) {
                athlete.setIndex(2);
                athlete.setName(context.getResources().getString(R.string.fat_burning));
                athlete.setColor(Color.BLUE);
                athlete.setTextColor(Color.WHITE);
            }
            if (d >= 70 && d < 80) {
                athlete.setName(context.getResources().getString(R.string.aerobic));
                athlete.setIndex(3);
                athlete.setColor(Color.GREEN);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 80 && d < 90) {
                athlete.setIndex(4);
                athlete.setName(context.getResources().getString(R.string.anaerobic));
                athlete.setColor(Color.YELLOW);
                athlete.setTextColor(Color.BLACK);
            }
            if (d >= 90) {
                athlete.setIndex(5);
                athlete.setName(context.getResources().getString(R.string.max));
                athlete.setColor(Color.RED);
                athlete.setTextColor(Color.WHITE);
            }
        }
        return athlete;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads every field whatever the key, so a change to any preference, related or not,
        // refreshes all of them.
        Log.d(TAG, "onSharedPreferenceChanged");
        loadSettings();
    }
}
