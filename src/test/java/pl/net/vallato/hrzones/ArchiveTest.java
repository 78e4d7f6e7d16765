/*
 * Checks the archive features end to end on Robolectric. Rows are written straight into the app
 * database, and a time range is chosen through the scan screen's date and time dialogs. The test
 * then inspects the graph activity, the statistics dialog, or the exported and reimported CSV
 * file. Every test starts from a fixed timestamp held in start, and store places samples one
 * second apart, beginning a minute after it, so ranges built from start decide which rows fall
 * inside. setUp must open the database and the scan screen before any store or pickRange call.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import pl.net.vallato.hrzones.activities.ArchiveGraphActivity;
import pl.net.vallato.hrzones.activities.DeviceScanActivity;
import pl.net.vallato.hrzones.dialog.DateDialogFragment;
import pl.net.vallato.hrzones.dialog.StatisticsDialog;
import pl.net.vallato.hrzones.dialog.TimeDialogFragment;
import pl.net.vallato.hrzones.model.data.HeartRateSample;
import pl.net.vallato.hrzones.util.HrDatabase;

/** Archive graph, statistics, export and import over stored rows. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    private DeviceScanActivity scan;
    private HrDatabase db;
    private long start;
    private ActivityController<ArchiveGraphActivity> graphScreen;

    @Before
    public void setUp() {
        // Seconds and milliseconds are zeroed so that start lines up with the minute precision of
        // the time dialogs.
        Calendar at = Calendar.getInstance();
        at.set(2026, Calendar.MARCH, 10, 8, 30, 0);
        at.set(Calendar.MILLISECOND, 0);
        start = at.getTimeInMillis();
        db = new HrDatabase(TestHost.device());
        db.open();
        scan = TestHost.startScanScreen().get();
    }

    private void store(int... rates) {
        for (int i = 0; i < rates.length; i++) {
            // Sample i lands at start + 60 s + i s; the third rate, for example, is stored at
            // start + 62 000 ms.
            db.insertSample(new HeartRateSample(start + 60_000 + i * 1000L, rates[i]));
        }
    }

    /** Picks the date and time "from" and "to" in the dialogs that the menu item opens. */
    private void pickRange(int menuItem, long from, long to) {
        shadowOf(scan).clickMenuItem(menuItem);
        // The first pass sets the start of the range and the second its end; each pass answers a
        // date dialog and then a time dialog.
        for (long time : new long[] {from, to}) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(time);
            // Idling runs pending main-looper work so the dialog fragment exists before it is
            // looked up by tag.
            TestHost.idle();
            ((DateDialogFragment) scan.getFragmentManager().findFragmentByTag("datePicker"))
                    .onDateSet(null, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            TestHost.idle();
            ((TimeDialogFragment) scan.getFragmentManager().findFragmentByTag("timePicker"))
                    .onTimeSet(null, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        }
        TestHost.idle();
    }

    private ArchiveGraphActivity openGraph(long from, long to) {
        pickRange(R.id.menu_graph, from, to);
        // When no activity was started, the range was refused, and callers get null.
        Intent graph = shadowOf(scan).getNextStartedActivity();
        if (graph == null) {
            return null;
        }
        // The controller is kept so that a test can drive the graph's lifecycle later.
        graphScreen = Robolectric.buildActivity(ArchiveGraphActivity.class, graph).setup();
        return graphScreen.get();
    }

    private static GraphView graphView(ArchiveGraphActivity graph) {
        return (GraphView) ((LinearLayout) graph.findViewById(R.id.graph)).getChildAt(0);
    }

    private static List<DataPointInterface> points(Series<?> series) {
        List<DataPointInterface> points = new ArrayList<>();
        // Asking for the full x range returns every point of the series in order.
        Iterator<? extends DataPointInterface> values = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (values.hasNext()) {
            points.add(values.next());
        }
        return points;
    }

    @Test
    public void graphOpensOnTrainingStartAndDrawsRatesAndZones() {
        PreferenceManager.getDefaultSharedPreferences(scan).edit()
                .putLong(SettingKey.TRAINING_START_TIME.toString(), start).commit();
        shadowOf(scan).clickMenuItem(R.id.menu_graph);
        TestHost.idle();
        DatePicker from = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(2026, from.getYear());
        assertEquals(Calendar.MARCH, from.getMonth());
        assertEquals(10, from.getDayOfMonth());

        store(100, 120, 140, 160);
        ArchiveGraphActivity graph = openGraph(start, start + 600_000);
        // Series 0 holds the four stored rates and peaks at 160; of the five other series, series
        // 1 and series 5 must top out at the asserted 95 and 171.
        List<Series> series = graphView(graph).getSeries();
        assertEquals(6, series.size());
        assertEquals(4, points(series.get(0)).size());
        assertEquals(160, series.get(0).getHighestValueY(), 0);
        assertEquals(95, series.get(1).getHighestValueY(), 0);
        assertEquals(171, series.get(5).getHighestValueY(), 0);

        // A pause and resume must not add a second graph to the container.
        graphScreen.pause().resume();
        assertEquals(1, ((LinearLayout) graph.findViewById(R.id.graph)).getChildCount());
    }

    @Test
    public void graphRefusesLongRangesAndRangesWithoutRows() {
        store(100, 120, 140);
        // A four-day range is refused before any graph activity starts, so openGraph returns null.
        assertNull(openGraph(start, start + 4 * 86_400_000L));
        assertEquals("Wybierz mniejszy zakres", ShadowToast.getTextOfLatestToast());

        // The ten minutes before start hold no rows, because the first sample comes a minute after
        // start. The graph activity starts but finishes itself.
        ArchiveGraphActivity empty = openGraph(start - 600_000, start);
        assertEquals("Brak danych dla wybranego zakresu", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void graphAveragesLongRangesInWindows() {
        // 700 samples alternating between 110 and 100 over an hour-long range make the graph
        // average them.
        int[] rates = new int[700];
        for (int i = 0; i < rates.length; i++) {
            rates[i] = i % 2 == 0 ? 110 : 100;
        }
        store(rates);
        ArchiveGraphActivity graph = openGraph(start, start + 3_600_000);
        Series<?> hr = graphView(graph).getSeries().get(0);
        List<DataPointInterface> points = points(hr);
        // 700 samples become 350 points. The asserted values fit a first point that holds only the
        // first sample, 110 at start + 60 s, and a second that averages 100 at 61 s and 110 at 62
        // s into 105 at 61.5 s.
        assertEquals(350, points.size());
        assertEquals(110, points.get(0).getY(), 0);
        assertEquals(start + 60_000, points.get(0).getX(), 0);
        assertEquals(105, points.get(1).getY(), 0);
        assertEquals(start + 61_500, points.get(1).getX(), 0);
    }

    /** This test's open connections to the app's database. */
    private int openDatabases() {
        int open = 0;
        // Robolectric's private list of active databases is read by reflection and narrowed to
        // open connections on the app's database file.
        for (SQLiteDatabase database : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
            open += database.isOpen() && database.getPath().equals(scan.getDatabasePath("hrzones.db").getPath()) ? 1 : 0;
        }
        return open;
    }

    private String text(StatisticsDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsCountTimeAndSharePerZone() {
        // Six one-second samples. 0 and 94 count in zone 0 for 2 s, which is 2 of 6, or 33%. 95
        // counts in zone 1, 152 in zone 4 and both 171s in zone 5. The minimum skips the 0 and is
        // 94, while the average includes it: 683 / 6 = 113.8, shown as 113.
        store(0, 94, 95, 152, 171, 171);
        int open = openDatabases();
        pickRange(R.id.menu_statistics, start, start + 600_000);
        // Computing the statistics must leave no extra database connection open.
        assertEquals(open, openDatabases());
        StatisticsDialog stats = (StatisticsDialog) ShadowDialog.getLatestDialog();
        assertEquals("00:00:02", text(stats, R.id.tvTimeZone0));
        assertEquals("33%", text(stats, R.id.tvPercentageZone0));
        assertEquals("00:00:01", text(stats, R.id.tvTimeZone1));
        assertEquals("00:00:00", text(stats, R.id.tvTimeZone3));
        assertEquals("00:00:01", text(stats, R.id.tvTimeZone4));
        assertEquals("00:00:02", text(stats, R.id.tvTimeZone5));
        assertEquals("00:00:06", text(stats, R.id.tvTimeTotal));
        assertEquals("171", text(stats, R.id.tvMaxHeartRate));
        assertEquals("94", text(stats, R.id.tvMinHeartRate));
        assertEquals("113", text(stats, R.id.tvAvgHeartRate));
        assertEquals("Fat burning", text(stats, R.id.textView2));
        assertEquals(View.VISIBLE, stats.findViewById(R.id.llCalories).getVisibility());

        // An empty range hides the max, average and calorie rows instead of showing values.
        pickRange(R.id.menu_statistics, start - 600_000, start);
        StatisticsDialog empty = (StatisticsDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, empty.findViewById(R.id.llMaxHeartRate).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.llAvgHeartRate).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.llCalories).getVisibility());
    }

    private boolean snackbar(int text) {
        TestHost.idle();
        return TestHost.shows(scan.findViewById(R.id.snackbarPosition), scan.getString(text));
    }

    @Test
    public void exportWritesCsvAndImportBringsRowsBack() throws Exception {
        // Running AsyncTasks inline makes export and import finish before the snackbar is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store(0, 150);
        shadowOf(scan).clickMenuItem(R.id.menu_export_to_csv);
        assertTrue(snackbar(R.string.export_successful));
        File file = new File(Environment.getExternalStorageDirectory(), "hrzones-export.csv");
        List<String> lines = Files.readAllLines(file.toPath());
        // The file holds a header plus one line per stored row, here the 0 and the 150.
        assertEquals(3, lines.size());
        assertEquals("timestamp;date;hr;percentage;zone;zonename", lines.get(0));
        // The 150 row is stamped start + 61 s and carries percentage 79 and zone 3 with its name.
        assertEquals((start + 61_000) + ";20260310 08:31:01;150;79;3;Aerobic", lines.get(2));

        // Emptying the table lets the import prove that it restores both rows.
        db.execSql("DELETE FROM pomiary");
        shadowOf(scan).clickMenuItem(R.id.menu_import_from_csv);
        assertTrue(snackbar(R.string.import_successful));
        Cursor rows = db.queryAll();
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        // Column 1 holds the rate.
        assertEquals(150, rows.getInt(1));

        // The second data line lacks the hr field, so this import must fail.
        Files.write(file.toPath(), "timestamp;date;hr\n5000;x;90\n6000;x\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(scan).clickMenuItem(R.id.menu_import_from_csv);
        assertTrue(snackbar(R.string.import_failed));
        // Three rows after one more insert show that the failed import added nothing, not even its
        // valid first line, and left the database writable.
        db.insertSample(new HeartRateSample(7000, 80));
        assertEquals(3, db.queryAll().getCount());
    }
}
