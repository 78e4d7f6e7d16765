/*
 * Builds a statistics dialog for stored heart-rate samples between two timestamps: total time,
 * minimum, maximum and average heart rate, an estimated calorie count, and the time and share
 * spent in each of six heart-rate zones. onCreate does all the work in one pass: it labels the
 * zone rows according to the configured zone calculation, opens an HrDatabase, counts samples
 * overall and per zone range, closes the database, and then fills progress bars and text views.
 * Each sample counts as one second of time. The static totalSamples must be written before
 * toPercent runs, which is why the total count is queried first.
 */
package pl.net.vallato.hrzones.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.net.vallato.hrzones.HRZonesApp;
import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.util.HrDatabase;
import pl.net.vallato.hrzones.util.ZoneSettings;

public class StatisticsDialog extends Dialog {

    private final HRZonesApp app;
    private final Context context;
    private final long from;
    private final long to;

    /**
     * Shared by every instance because toPercent is static; it holds the sample count of the most
     * recently built dialog.
     */
    private static int totalSamples;

    public StatisticsDialog(Context context, long from, long to) {
        super(context);
        // The application context must be an HRZonesApp, or the cast throws ClassCastException.
        this.app = (HRZonesApp) context.getApplicationContext();
        this.context = context;
        this.from = from;
        this.to = to;
    }


    @Override
    public void onCreate(Bundle bundle) {
        // The layout must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.statistics_dialog);
        ZoneSettings zoneHelper = app.getZoneHelper();
        HrDatabase dbHelper = new HrDatabase(context);
        dbHelper.open();

        TextView neutral = (TextView) findViewById(R.id.textView0);
        TextView recovery = (TextView) findViewById(R.id.textView1);
        TextView fatburning = (TextView) findViewById(R.id.textView2);
        TextView aerobic = (TextView) findViewById(R.id.textView3);
        TextView anaerobic = (TextView) findViewById(R.id.textView4);
        TextView max = (TextView) findViewById(R.id.textView5);

        neutral.setTextColor(Color.WHITE);
        recovery.setTextColor(Color.LTGRAY);
        fatburning.setTextColor(Color.BLUE);
        aerobic.setTextColor(Color.GREEN);
        anaerobic.setTextColor(Color.YELLOW);
        max.setTextColor(Color.RED);

        // Zone labels follow the zone calculation setting, compared case-insensitively; only
        // "Spinning" switches to the recovery, endurance, strength and race names, and its fifth
        // row combines two labels.
        if (!zoneHelper.getZoneCalculation().equalsIgnoreCase("Spinning")) {
            neutral.setText(context.getResources().getString(R.string.neutral));
            recovery.setText(context.getResources().getString(R.string.regeneration));
            fatburning.setText(context.getResources().getString(R.string.fat_burning));
            aerobic.setText(context.getResources().getString(R.string.aerobic));
            anaerobic.setText(context.getResources().getString(R.string.anaerobic));
            max.setText(context.getResources().getString(R.string.max));
        } else {
            neutral.setText(context.getResources().getString(R.string.neutral));
            recovery.setText(context.getResources().getString(R.string.recovery));
            fatburning.setText(context.getResources().getString(R.string.endurance));
            aerobic.setText(context.getResources().getString(R.string.strength));
            anaerobic.setText(context.getResources().getString(R.string.strength) + "/" + context.getResources().getString(R.string.race));
            max.setText(context.getResources().getString(R.string.race));
        }

        TextView tvTimeZone0 = (TextView) findViewById(R.id.tvTimeZone0);
        TextView tvTimeZone1 = (TextView) findViewById(R.id.tvTimeZone1);
        TextView tvTimeZone2 = (TextView) findViewById(R.id.tvTimeZone2);
        TextView tvTimeZone3 = (TextView) findViewById(R.id.tvTimeZone3);
        TextView tvTimeZone4 = (TextView) findViewById(R.id.tvTimeZone4);
        TextView tvTimeZone5 = (TextView) findViewById(R.id.tvTimeZone5);
        TextView tvTimeZoneTotal = (TextView) findViewById(R.id.tvTimeTotal);

        TextView tvMaxHeartRate = (TextView) findViewById(R.id.tvMaxHeartRate);
        TextView tvMinHeartRate = (TextView) findViewById(R.id.tvMinHeartRate);
        TextView tvAvgHeartRate = (TextView) findViewById(R.id.tvAvgHeartRate);
        LinearLayout llMaxHeartRate = (LinearLayout) findViewById(R.id.llMaxHeartRate);
        LinearLayout llMinHeartRate = (LinearLayout) findViewById(R.id.llMinHeartRate);
        LinearLayout llAvgHeartRate = (LinearLayout) findViewById(R.id.llAvgHeartRate);
        LinearLayout llCalories = (LinearLayout) findViewById(R.id.llCalories);
        TextView tvCalories = (TextView) findViewById(R.id.tvCalories);

        TextView tvPercentageZone0 = (TextView) findViewById(R.id.tvPercentageZone0);
        TextView tvPercentageZone1 = (TextView) findViewById(R.id.tvPercentageZone1);
        TextView tvPercentageZone2 = (TextView) findViewById(R.id.tvPercentageZone2);
        TextView tvPercentageZone3 = (TextView) findViewById(R.id.tvPercentageZone3);
        TextView tvPercentageZone4 = (TextView) findViewById(R.id.tvPercentageZone4);
        TextView tvPercentageZone5 = (TextView) findViewById(R.id.tvPercentageZone5);

        ProgressBar pb0 = (ProgressBar) findViewById(R.id.pb0);
        ProgressBar pb1 = (ProgressBar) findViewById(R.id.pb1);
        ProgressBar pb2 = (ProgressBar) findViewById(R.id.pb2);
        ProgressBar pb3 = (ProgressBar) findViewById(R.id.pb3);
        ProgressBar pb4 = (ProgressBar) findViewById(R.id.pb4);
        ProgressBar pb5 = (ProgressBar) findViewById(R.id.pb5);

        // Only the row count of the range query is used, so the cursor is closed right away; this
        // count becomes both the displayed total time and the divisor for every percentage.
        Cursor rangeCursor = dbHelper.queryRange(from, to);
        int totalCount = rangeCursor.getCount();
        totalSamples = totalCount;
        rangeCursor.close();

        Cursor maxCursor = dbHelper.queryMaxHr(from, to);
        int maxHr = 0;
        // The value stays 0 unless the cursor has a first row, and a 0 later hides the matching
        // row.
        if (maxCursor.moveToFirst()) {
            maxHr = maxCursor.getInt(0);
        }
        maxCursor.close();

        Cursor minCursor = dbHelper.queryMinHr(from, to);
        int minHr = 0;
        if (minCursor.moveToFirst()) {
            minHr = minCursor.getInt(0);
        }
        minCursor.close();

        Cursor avgCursor = dbHelper.queryAvgHr(from, to);
        int avgHr = 0;
        if (avgCursor.moveToFirst()) {
            avgHr = avgCursor.getInt(0);
        }
        avgCursor.close();

        // Zone boundaries are fractions of the target max heart rate; spinning uses its own split
        int zone0, zone1, zone2, zone3, zone4, zone5;
        // Each zone counts samples whose heart rate falls between two cut-offs passed to
        // queryRangeByHr; the cut-offs are truncated to int, so with a target max of 185 the
        // spinning 0.65 cut-off is 120 (from 120.25). The lowest zone starts at 0 and the highest
        // ends at 300, and adjacent zones share a cut-off value, so where a boundary sample lands
        // depends on queryRangeByHr.
        if (zoneHelper.getZoneCalculation().equalsIgnoreCase("Spinning")) {
            zone0 = countRows(dbHelper.queryRangeByHr(from, to, 0, (int) (zoneHelper.getTargetMaxHr() * 0.5)));
            zone1 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.5), (int) (zoneHelper.getTargetMaxHr() * 0.65)));
            zone2 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.65), (int) (zoneHelper.getTargetMaxHr() * 0.75)));
            zone3 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.75), (int) (zoneHelper.getTargetMaxHr() * 0.8)));
            zone4 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.8), (int) (zoneHelper.getTargetMaxHr() * 0.85)));
            zone5 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.85), 300));
        } else {
            zone0 = countRows(dbHelper.queryRangeByHr(from, to, 0, (int) (zoneHelper.getTargetMaxHr() * 0.5)));
            zone1 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.5), (int) (zoneHelper.getTargetMaxHr() * 0.6)));
            zone2 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.6), (int) (zoneHelper.getTargetMaxHr() * 0.7)));
            zone3 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.7), (int) (zoneHelper.getTargetMaxHr() * 0.8)));
            zone4 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.8), (int) (zoneHelper.getTargetMaxHr() * 0.9)));
            zone5 = countRows(dbHelper.queryRangeByHr(from, to, (int) (zoneHelper.getTargetMaxHr() * 0.9), 300));
        }
        // All per-zone cursors are already closed by countRows, so the database can close before
        // the views are filled.
        dbHelper.close();

        // Each bar gets the zone's share as an integer percent; for example, 450 of 1800 samples
        // gives 25.
        pb0.setProgress(toPercent(zone0));
        pb1.setProgress(toPercent(zone1));
        pb2.setProgress(toPercent(zone2));
        pb3.setProgress(toPercent(zone3));
        pb4.setProgress(toPercent(zone4));
        pb5.setProgress(toPercent(zone5));

        tvTimeZone0.setText(formatDuration(zone0));
        tvTimeZone1.setText(formatDuration(zone1));
        tvTimeZone2.setText(formatDuration(zone2));
        tvTimeZone3.setText(formatDuration(zone3));
        tvTimeZone4.setText(formatDuration(zone4));
        tvTimeZone5.setText(formatDuration(zone5));

        tvPercentageZone0.setText(toPercent(zone0) + "%");
        tvPercentageZone1.setText(toPercent(zone1) + "%");
        tvPercentageZone2.setText(toPercent(zone2) + "%");
        tvPercentageZone3.setText(toPercent(zone3) + "%");
        tvPercentageZone4.setText(toPercent(zone4) + "%");
        tvPercentageZone5.setText(toPercent(zone5) + "%");

        // The total is the full range count rather than a sum of the six zone counts.
        tvTimeZoneTotal.setText(formatDuration(totalCount));

        // Each heart-rate row is shown only for a positive value and hidden with GONE otherwise,
        // so an empty range shows just the zone and total rows.
        if (maxHr > 0) {
            tvMaxHeartRate.setText("" + maxHr);
            llMaxHeartRate.setVisibility(View.VISIBLE);
        } else {
            llMaxHeartRate.setVisibility(View.GONE);
        }
        if (minHr > 0) {
            tvMinHeartRate.setText("" + minHr);
            llMinHeartRate.setVisibility(View.VISIBLE);
        } else {
            llMinHeartRate.setVisibility(View.GONE);
        }
        tvMinHeartRate.setText("" + minHr);
        // Calories appear only with a positive average: the figure from caloriesForHr for the
        // average rate is multiplied by the sample count and divided by 60, so a result of 10 for
        // 1800 samples gives 300.
        if (avgHr > 0) {
            tvAvgHeartRate.setText("" + avgHr);
            llAvgHeartRate.setVisibility(View.VISIBLE);
            llCalories.setVisibility(View.VISIBLE);
            tvCalories.setText("" + (zoneHelper.caloriesForHr(avgHr) * totalCount / 60));
        } else {
            llAvgHeartRate.setVisibility(View.GONE);
            llCalories.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the row count and closes the cursor, so callers can pass a fresh query result inline
     * without keeping a reference.
     */
    private static int countRows(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Integer percent of val against totalSamples, truncated toward zero: 1 of 3 gives 33. With
     * totalSamples and val both 0 the division gives NaN, which the int cast turns into 0.
     */
    private static int toPercent(int val) {
        return (int) ((double) val / totalSamples * 100);
    }

    // Formats a count of seconds as HH:MM:SS
    private static String formatDuration(int seconds) {
        // Hours are not wrapped at 24, so 90000 seconds prints 25:00:00, and 3725 prints 01:02:05.
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = (seconds % 60);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

}
