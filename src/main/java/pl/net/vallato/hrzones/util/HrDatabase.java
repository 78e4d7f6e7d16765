/*
 * Stores heart-rate samples in one SQLite table keyed by timestamp and returns cursors over time
 * ranges, along with the range's maximum, minimum and average. open() must run before any other
 * method, because it creates the helper and the handle that every other method uses; close()
 * releases them. The transaction methods pass straight through to that handle. A caller brackets
 * its work with beginTransaction, markTransactionSuccessful and endTransaction, and can use
 * execSql, hasColumn and rebuildTable inside that bracket to inspect and reshape the table.
 */
package pl.net.vallato.hrzones.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.net.vallato.hrzones.model.data.HeartRateSample;

public class HrDatabase {

    /**
     * Schema version 2; because onUpgrade drops and recreates the table, every stored sample is
     * lost whenever the version number rises.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, "hrzones.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS pomiary (  `timestamp` INTEGER PRIMARY KEY,  `hr` INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS pomiary");
            onCreate(db);
        }
    }

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);

    private final Context context;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    public HrDatabase(Context context) {
        this.context = context;
    }

    public void open() {
        dbHelper = new DbHelper(context);
        try {
            // If opening for writing throws SQLException, the handle comes from
            // getReadableDatabase instead.
            database = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            database = dbHelper.getReadableDatabase();
        }
    }

    public void close() {
        // Closing the helper also closes the handle from open(), so open() must run again before
        // any further call.
        dbHelper.close();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public void rebuildTable() {
        // Copies every row to a temporary table, drops the table, recreates it with the current
        // schema and copies the rows back, so any column other than timestamp and hr is discarded.
        // Each step depends on the one before it: dropping before the copy would lose all rows. No
        // transaction is opened here, so a caller that wants all-or-nothing wraps the call in one.
        database.execSQL("CREATE TEMPORARY TABLE pomiary_backup(timestamp,hr);");
        database.execSQL("INSERT INTO pomiary_backup SELECT timestamp,hr FROM pomiary;");
        database.execSQL("DROP TABLE pomiary;");
        database
                .execSQL("CREATE TABLE pomiary (  `timestamp` INTEGER PRIMARY KEY,  `hr` INTEGER NOT NULL);");
        database.execSQL("INSERT INTO pomiary SELECT timestamp,hr FROM pomiary_backup;");
        database.execSQL("DROP TABLE pomiary_backup;");
    }

    public boolean hasColumn(String tableName, String columnName) {
        // The cursor's column names come from the statement rather than from the data, so the
        // check also works on an empty table; getColumnIndex gives -1 for an absent name.
        final Cursor cur = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
        final int index = cur.getColumnIndex(columnName);
        cur.close();
        return index != -1;
    }

    /**
     * SQLite commits the work started by beginTransaction only if this is called before
     * endTransaction; otherwise endTransaction rolls it back.
     */
    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public void insertSample(HeartRateSample sample) {
        final ContentValues values = new ContentValues();
        // timestamp is the primary key, so a sample whose timestamp already exists is rejected;
        // SQLiteDatabase.insert reports this by returning -1 instead of throwing.
        values.put("timestamp", sample.getTimestamp());
        values.put("hr", sample.getHr());
        database.insert("pomiary", null, values);
    }

    public Cursor queryRange(long start, long end) {
        final String[] columns = new String[] {"timestamp", "hr"};
        // BETWEEN includes both ends. No ordering is requested, and the caller owns and must close
        // the returned cursor.
        final String selection = "timestamp BETWEEN " + start + " AND " + end;
        return database.query("pomiary", columns, selection, null, null, null, null);
    }

    public Cursor queryMaxHr(long start, long end) {
        // Aggregate query returning one row with one column, which is NULL when no sample falls
        // inside the range.
        final String[] columns = new String[] {"MAX(hr)"};
        final String selection = "timestamp BETWEEN " + start + " AND " + end;
        return database.query("pomiary", columns, selection, null, null, null, null);
    }

    public Cursor queryMinHr(long start, long end) {
        final String[] columns = new String[] {"MIN(hr)"};
        // hr>0 keeps zero readings out of the minimum, so readings of 110, 0 and 120 give 110; the
        // max and average queries still include zeros.
        final String selection = "timestamp BETWEEN " + start + " AND " + end + " AND hr>0";
        return database.query("pomiary", columns, selection, null, null, null, null);
    }

    public Cursor queryAvgHr(long start, long end) {
        final String[] columns = new String[] {"AVG(hr)"};
        final String selection = "timestamp BETWEEN " + start + " AND " + end;
        return database.query("pomiary", columns, selection, null, null, null, null);
    }

    public Cursor queryRangeByHr(long start, long end, int minHr, int maxHr) {
        final String[] columns = new String[] {"timestamp", "hr"};
        // The lower bound is inclusive and the upper exclusive, so with bands 120–140 and 140–160
        // a reading of 140 is counted only once, in the second band.
        final String selection = "(timestamp BETWEEN " + start + " AND " + end + ") AND (hr >= "
                + minHr + ") AND ( hr < " + maxHr + ")";
        return database.query("pomiary", columns, selection, null, null, null, null);
    }

    public Cursor queryAll() {
        final String[] columns = new String[] {"timestamp", "hr"};
        // Returns every row, unfiltered and unordered.
        return database.query("pomiary", columns, null, null, null, null, null);
    }

}
