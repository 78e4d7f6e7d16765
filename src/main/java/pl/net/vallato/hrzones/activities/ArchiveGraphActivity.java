/*
 * Shows the heart rate recorded between two times as a graph. onCreate takes dateFrom and dateTo
 * from the launching intent and opens the HrDatabase, which stays open until onDestroy. Each
 * onResume queries that range into samples, picks an averaging window from the sample count,
 * shrinks the data with averageSamples and rebuilds the GraphView; with fewer than three rows it
 * shows a toast and finishes instead. The min and max HR found while building the line set the Y
 * range, and zone lines from ZoneSettings span the whole width.
 */
package pl.net.vallato.hrzones.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.net.vallato.hrzones.HRZonesApp;
import pl.net.vallato.hrzones.R;
import pl.net.vallato.hrzones.model.data.HeartRateSample;
import pl.net.vallato.hrzones.util.HrDatabase;
import pl.net.vallato.hrzones.util.ZoneSettings;

/**
 * Wykres pulsu w wybranym zakresie czasowym pobrany z archiwum
 */
public class ArchiveGraphActivity extends Activity {

    private static final String TAG = "HRZones";

    private HRZonesApp app;

    private LinearLayout graphContainer;
    private ProgressBar loadingBar;
    private View snackbarAnchor;

    /**
     * Static, so these lists belong to the class and outlive any one activity; onResume clears and
     * refills both before drawing.
     */
    private static final List<HeartRateSample> samples = Lists.newArrayList();
    private static final List<HeartRateSample> averagedSamples = Lists.newArrayList();

    /**
     * Shared formatters: HH:mm for axis labels, and full date and time for the tap snackbar; both
     * read sample timestamps as epoch milliseconds.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    /**
     * Lowest and highest averaged HR. They are reset to 0 in onResume and filled by
     * createHrSeries; 0 means no value yet and makes drawGraph fall back to fixed Y bounds.
     */
    private int minHr;
    private int maxHr;

    /**
     * Averaging window size for averageSamples, between 1 and 80, chosen from the sample count in
     * onResume.
     */
    private int divider = 1;

    private HrDatabase archiveDb;
    private long dateFrom;
    private long dateTo;
    private ZoneSettings zoneHelper;

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.setIndeterminate(true);
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    private void showGraph() {
        graphContainer.setVisibility(View.VISIBLE);
    }

    private void hideGraph() {
        graphContainer.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        this.app = (HRZonesApp) getApplication();

        setContentView(R.layout.graph);

        this.graphContainer = (LinearLayout) findViewById(R.id.graph);
        this.loadingBar = (ProgressBar) findViewById(R.id.loading);
        this.snackbarAnchor = findViewById(R.id.snackbarPosition);

        Bundle bundle = getIntent().getExtras();

        // getLong gives 0 for a missing extra, and that 0 then becomes an end of the queried
        // range.
        this.dateFrom = bundle.getLong("dateFrom");
        this.dateTo = bundle.getLong("dateTo");

        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, e.toString());
        }

        // Opened once per activity and closed in onDestroy, so every resume reuses the same
        // connection.
        this.archiveDb = new HrDatabase(this);
        this.archiveDb.open();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.archiveDb.close();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        this.zoneHelper = app.getZoneHelper();

        showLoading();
        // pobierz wartości z bazy danych
        samples.clear();
        // createHrSeries only widens these starting from 0, so they must be reset before each
        // redraw.
        this.minHr = 0;
        this.maxHr = 0;
        if (this.archiveDb != null) {
            Cursor cursor = this.archiveDb.queryRange(this.dateFrom, this.dateTo);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    int hr = cursor.getInt(cursor.getColumnIndex("hr"));
                    samples.add(new HeartRateSample(timestamp, hr));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // With fewer than three rows nothing is drawn: a toast appears and the activity finishes.
        if (samples.size() < 3) {
            Toast.makeText(this, "Brak danych dla wybranego zakresu", Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // ustal empiryczny divider na czas trwania próbek
            divider = 80;
            // The checks run from the largest limit down, so the smallest limit that still exceeds
            // the count wins. 5000 samples is under 28800, 14400 and 7200 but not 3600, which
            // gives 10; under 600 gives 1 (no averaging), and 28800 or more keeps 80.
            if (samples.size() < 8*3600) {
                divider = 40;
            }
            if (samples.size() < 4*3600) {
                divider = 20;
            }
            if (samples.size() < 2*3600) {
                divider = 10;
            }
            if (samples.size() < 1*3600) {
                divider = 5;
            }
            if (samples.size() < 1800) { // 1/2h
                divider = 2;
            }
            if (samples.size() < 600) { // 10min
                divider = 1;
            }

            Log.d(TAG, "divider:"+divider);

            // Refilled from scratch, because the static list would otherwise still hold the
            // previous resume's points.
            averagedSamples.clear();
            averagedSamples.addAll(averageSamples());

            // The container stays hidden while the new graph replaces the old one, and is shown
            // once the spinner is gone.
            hideGraph();
            drawGraph();
            hideLoading();
            showGraph();
        }
    }



    /**
     * Grupuj dane uśredniając z okienkiem o wielkości divider
     */
    private List<HeartRateSample> averageSamples() {
        // Keeps running sums. At every index that is a multiple of divider it emits one point with
        // the sums divided by divider, then starts new sums; index 0 emits the first sample alone.
        // With divider 2 and HR 100, 110, 120, 130, 140 the result is 100, 115, 135. Samples after
        // the last multiple are not emitted, HR is truncated by integer division, and with divider
        // 1 the output equals the input.
        List<HeartRateSample> processedSamples = Lists.newArrayList();
        int sFrom = 0;
        int sTo = samples.size();

        long sum_timestamp = 0;
        int sum_hr = 0;

        for (int i=sFrom ; i<sTo ; i++) {
            int hr = samples.get(i).getHr();

            sum_hr += hr;
            sum_timestamp += samples.get(i).getTimestamp();

            if (i % divider == 0) {
                if (i > 0) {
                    processedSamples.add(new HeartRateSample(sum_timestamp/divider, sum_hr/divider));
                } else {
                    processedSamples.add(new HeartRateSample(sum_timestamp, sum_hr));
                }
                sum_hr = 0;
                sum_timestamp = 0;
            }
        }
        return processedSamples;
    }

    /**
     * Wykreśl dane na wykresie.
     */
    private void drawGraph() {

        // policz próbki po uśrednieniu
        int count = averagedSamples.size();

        // renderuj wykres
        GraphView graph;

        graph = new GraphView(this);
        graph.setTitle("HR");

        // dodaj hr
        LineGraphSeries<DataPoint> hrSeries = createHrSeries(count);
        // createHrSeries on the line above sets minHr and maxHr, which the Y bounds further down
        // read, so it has to run first.
        graph.addSeries(hrSeries);

        // dodaj strefy
        if (zoneHelper.getZoneCalculation().equalsIgnoreCase("Spinning")) {
            // Spinning draws four flat lines at 50, 65, 75 and 85% of the target max HR, truncated
            // to int; for 190 they sit at 95, 123, 142 and 161.
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.5), count, Color.BLUE, getResources().getString(R.string.recovery)));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.65), count, Color.GREEN, getResources().getString(R.string.endurance)));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.75), count, Color.YELLOW, getResources().getString(R.string.strength)));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.85), count, Color.RED, getResources().getString(R.string.race)));
        } else {
            // Any other calculation mode draws five lines from 50 to 90% in steps of 10, for
            // example 100, 120, 140, 160 and 180 for a target of 200.
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.5), count, Color.LTGRAY, getResources().getString(R.string.regeneration) + " [50%]"));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.6), count, Color.BLUE, getResources().getString(R.string.fat_burning) + " [60%]"));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.7), count, Color.GREEN, getResources().getString(R.string.aerobic) + " [70%]"));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.8), count, Color.YELLOW, getResources().getString(R.string.anaerobic) + " [80%]"));
            graph.addSeries(createZoneSeries((int)(zoneHelper.getTargetMaxHr() * 0.9), count, Color.RED, getResources().getString(R.string.max) + " [90%]"));
        }

        // X values are sample timestamps shown as HH:mm; Y values are cut to whole numbers.
        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                int i = (int) value;

                if (isValueX) {
                    return timeFormat.format(new Date((long)value));
                } else {
                    return Integer.toString(i);
                }
            }
        });

        // Tapping the HR line shows the point's full date, time and averaged HR in a snackbar.
        hrSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int i = (int) dataPoint.getY();
                String date = dateTimeFormat.format(new Date((long)dataPoint.getX()));
                Snackbar.make(snackbarAnchor, date + ": " + i, Snackbar.LENGTH_LONG).show();
            }
        });

        graph.getViewport().setYAxisBoundsManual(true);

        // ustal maksimum wykresu

        if (maxHr > 0) {
            // With a target max of 190 the cut-off is 171: a peak of 165 puts the top at 190 and a
            // peak of 180 at 198. With no positive HR the top is fixed at 230.
            if (maxHr <= zoneHelper.getTargetMaxHr() * 0.9) { // 90% max.HR
                graph.getViewport().setMaxY(zoneHelper.getTargetMaxHr());
            } else {
                graph.getViewport().setMaxY(maxHr * 1.1);
            }
        } else {
            graph.getViewport().setMaxY(230.0);
        }

        // ustal minimum wykresu
        if (minHr > 0) {
            // Leaves 10% of room below the lowest averaged HR, so 60 gives 54; with no value it
            // starts at 30.
            graph.getViewport().setMinY(minHr * 0.9);
        } else {
            graph.getViewport().setMinY(30.0);
        }


        graph.getViewport().setXAxisBoundsManual(true);
        // Runs from the first to the last averaged timestamp; count is at least 3 here, since
        // three or more rows always average to three or more points.
        graph.getViewport().setMinX(averagedSamples.get(0).getTimestamp());
        graph.getViewport().setMaxX(averagedSamples.get(count-1).getTimestamp());

        graph.onDataChanged(false, false);
        graph.getViewport().setScalable(true);

        // Label size is 12 dp converted to pixels for this screen's density.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        graph.getGridLabelRenderer().setTextSize(textSize);

        graph.getGridLabelRenderer().setNumHorizontalLabels(5);

        graph.getGridLabelRenderer().setNumVerticalLabels(10);

        graph.getLegendRenderer().setVisible(true);
        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);

        graph.getLegendRenderer().setMargin(-15);

        graph.getLegendRenderer().setSpacing(15);

        // A resume draws the graph again, in place of the one drawn before.
        this.graphContainer.removeAllViews();
        this.graphContainer.addView(graph);
    }

    /**
     * Each zone is a flat two-point line starting at x=0, left of every timestamp, so with the
     * manual X bounds it runs across the whole visible width.
     */
    private LineGraphSeries<DataPoint> createZoneSeries(int value, int count, int color, String title) {
        DataPoint series[] = new DataPoint[] {
                new DataPoint(0, value),
                new DataPoint(averagedSamples.get(count-1).getTimestamp(), value)
        };
        LineGraphSeries<DataPoint> ds = new LineGraphSeries<>(series);
        ds.setTitle(title);
        ds.setColor(color);
        return ds;
    }

    /**
     * Builds the HR line point by point while tracking min and max; minHr 0 counts as unset, so
     * the first sample seeds it.
     */
    private LineGraphSeries<DataPoint> createHrSeries(int count) {

        DataPoint series[] = new DataPoint[count];

        for (int i=0 ; i<count ; i++) {
            int hr = averagedSamples.get(i).getHr();

            if (this.minHr == 0)
                this.minHr = hr;
            if (hr > this.maxHr)
                this.maxHr = hr;
            if (hr < this.minHr)
                this.minHr = hr;

            series[i] = new DataPoint(averagedSamples.get(i).getTimestamp(), hr);
        }

        LineGraphSeries<DataPoint> ds = new LineGraphSeries<>(series);
        ds.setTitle("HR");
        ds.setColor(Color.WHITE);

        ds.setThickness(4);

        return ds;
    }
}
