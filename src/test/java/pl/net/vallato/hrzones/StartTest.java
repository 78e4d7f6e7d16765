/*
 * Start-up tests: the scan screen's title, list, menu and the default preferences present after
 * the first launch, and the upgrade of an older database whose table still has an id column.
 */
package pl.net.vallato.hrzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import pl.net.vallato.hrzones.activities.DeviceScanActivity;
import pl.net.vallato.hrzones.util.HrDatabase;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensScanScreenWithDefaults() {
        DeviceScanActivity activity = TestHost.startScanScreen().get();

        assertEquals("Heart rate sensors", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.listView) instanceof ListView);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The count includes hidden items, because onCreateOptionsMenu fills the whole menu.
        assertEquals(9, menu.size());
        assertTrue(menu.findItem(R.id.menu_filter_devices).isChecked());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A null default makes a missing key fail the comparison, instead of passing because the
        // fallback happens to match.
        assertEquals("Sally", prefs.getString("zone_calculation", null));
        assertEquals("120", prefs.getString("tts_interval", null));
        assertTrue(prefs.getBoolean("always_on", false));
    }

    @Test
    public void oldTableWithIdColumnIsRebuiltKeepingRows() {
        Application app = TestHost.device();
        // The old database is written by hand before the app ever opens it, so the upgrade path is
        // the only thing that can change it.
        SQLiteDatabase old = app.openOrCreateDatabase("hrzones.db", 0, null);
        old.execSQL("CREATE TABLE pomiary (id INTEGER PRIMARY KEY, timestamp INTEGER, hr INTEGER)");
        // The id is left for SQLite to assign; the one row to survive is timestamp 1000, hr 72.
        old.execSQL("INSERT INTO pomiary (timestamp, hr) VALUES (1000, 72)");
        old.setVersion(2);
        old.close();

        // Launching the scan screen is what must rebuild the table; nothing else touches the
        // database before it is checked.
        TestHost.startScanScreen();

        HrDatabase db = new HrDatabase(app);
        db.open();
        assertFalse(db.hasColumn("pomiary", "id"));
        Cursor rows = db.queryAll();
        assertTrue(rows.moveToFirst());
        // After the rebuild, timestamp is column 0 and hr is column 1; a count of 1 shows that no
        // row was lost or copied.
        assertEquals(1000, rows.getLong(0));
        assertEquals(72, rows.getInt(1));
        assertEquals(1, rows.getCount());
    }
}
