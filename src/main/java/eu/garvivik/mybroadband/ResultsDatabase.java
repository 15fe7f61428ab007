/*
 * Stores speed-test results in a local SQLite table called results, one row per test, through a
 * SQLiteOpenHelper subclass. open must be called before the other methods. It creates the helper,
 * closes any earlier handle, and falls back to a read-only handle if a writable one cannot be had.
 * insert and delete then do nothing on a closed or read-only database, while queryOrdered and
 * count use the handle directly. Rows come back as a cursor from queryOrdered, and readResult
 * turns one cursor position into a SpeedResult.
 */
package eu.garvivik.mybroadband;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResultsDatabase {

    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public ResultsDatabase(Context c) {
        context = c;
    }

    /**
     * Stores all eight values as text in one new row. It returns the new row id, or -1 when the
     * database is closed or read-only or the insert fails, for example when a null value breaks a
     * NOT NULL column.
     */
    public long insert(String download, String upload, String latency, String date, String networkUsed, String fetchResult, String lat, String lon) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("download", download);
        initialValues.put("upload", upload);
        initialValues.put("latency", latency);
        initialValues.put("date", date);
        initialValues.put("network", networkUsed);
        // The value passed as fetchResult is stored in the "type" column.
        initialValues.put("type", fetchResult);
        initialValues.put("lat", lat);
        initialValues.put("lon", lon);

        if (this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
            return this.database.insert("results", null, initialValues);
        }

        return -1;
    }

    /**
     * orderBy and order are joined into the ORDER BY clause, so ("date", "DESC") gives "date
     * DESC". The column order here fixes the indexes that readResult reads.
     */
    public Cursor queryOrdered(String orderBy, String order) {

        String[] columns = new String[]{
                DatabaseHelper.RESULTS_ITEM_ID, DatabaseHelper.RESULTS_ITEM_DL,
                DatabaseHelper.RESULTS_ITEM_UL, DatabaseHelper.RESULTS_ITEM_LATENCY,
                DatabaseHelper.RESULTS_ITEM_DATE, DatabaseHelper.RESULTS_ITEM_NETWORK,
                DatabaseHelper.RESULTS_ITEM_TYPE, DatabaseHelper.RESULTS_ITEM_LAT,
                DatabaseHelper.RESULTS_ITEM_LON
        };

        return this.database.query("results", columns, null, null, null, null, (orderBy + " " + order), null);
    }


    public ResultsDatabase open() {

        // Version 1; an older stored version makes the helper run onUpgrade, which drops all
        // results.
        this.helper = new DatabaseHelper(this.context, "results.db", null, 1);

        // A handle from an earlier open is closed first so that it is not left open when replaced.
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }

        try {
            this.database = this.helper.getWritableDatabase();
        } catch (SQLException e) {
            // Falls back to a read-only handle, on which insert returns -1 and delete returns
            // false.
            this.database = this.helper.getReadableDatabase();
        }

        return this;
    }

    /**
     * moveToFirst and then a relative move, so pos is a 0-based offset from the first row: pos 0
     * is the first row, pos 2 the third. A null or closed cursor, an empty result or an offset
     * past the end gives null.
     */
    public SpeedResult readResult(Cursor cursor, int pos) {

        SpeedResult item = null;

        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst() && cursor.move(pos)) {

            int id = cursor.getInt(0);
            double dl = cursor.getDouble(1);
            double ul = cursor.getDouble(2);
            long l = cursor.getLong(3);
            String d = cursor.getString(4);
            String n = cursor.getString(5);
            int t = cursor.getInt(6);
            double lat = cursor.getDouble(7);
            double lon = cursor.getDouble(8);
            item = new SpeedResult(id, dl, ul, l, d, n, t, lat, lon);
        }

        return item;
    }

    // a row index of -2 deletes all rows
    public boolean delete(long rowIndex) {

        // rowIndex is a long, so the clause is plain digits, such as "id=7".
        String where = DatabaseHelper.RESULTS_ITEM_ID + "=" + rowIndex;

        if (this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
            // Returns true only when at least one row was removed; negative values other than -2
            // delete nothing.
            if (rowIndex >= 0) {
                return (this.database.delete("results", where, null) > 0);
            } else if (rowIndex == -2) {
                return (this.database.delete("results", null, null) > 0);
            }
        }

        return false;
    }

    public void close() {

        if (this.helper != null) {
            this.helper.close();
        }
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }
    }

    public int count() {

        int i = 0;

        // Counts all rows; the cursor is closed before the method returns.
        Cursor cursor = this.database.rawQuery("SELECT Count(*) FROM " + "results", (String[])null);
        if(cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            i = cursor.getInt(0);
            cursor.close();
        }

        return i;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Column names used by queryOrdered; their order there matches the indexes in readResult.
         */
        public static final String RESULTS_ITEM_ID = "id";
        public static final String RESULTS_ITEM_DL = "download";
        public static final String RESULTS_ITEM_UL = "upload";
        public static final String RESULTS_ITEM_LATENCY = "latency";
        public static final String RESULTS_ITEM_DATE = "date";
        public static final String RESULTS_ITEM_NETWORK = "network";
        public static final String RESULTS_ITEM_TYPE = "type";
        public static final String RESULTS_ITEM_LAT = "lat";
        public static final String RESULTS_ITEM_LON = "lon";


        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            if(db != null && db.isOpen()) {
                // Runs on the first open: an auto-increment id plus eight NOT NULL columns.
                db.execSQL("CREATE TABLE " + "results" + "( " + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "download" + " STRING NOT NULL, " + "upload" + " STRING NOT NULL, " + "latency" + " STRING NOT NULL, " + "date" + " STRING NOT NULL, " + "network" + " STRING NOT NULL, " + "type" + " STRING NOT NULL, " + "lat" + " STRING NOT NULL, " + "lon" + " STRING NOT NULL" + ");");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(db != null && db.isOpen()) {
                // Every stored result is lost here, and the table is then created anew.
                db.execSQL("DROP TABLE IF EXISTS " + "results");
                this.onCreate(db);
            }
        }
    }
}
