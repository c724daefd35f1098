/*
 * Keeps one SQLite table, Ads1, whose single row holds a window start time, a count of loaded ads
 * and a limit flag. The constructor opens a writable database and, when a probe query on Ads1
 * fails, creates the table and seeds the row with _id 0. isLimitReached reads the flag,
 * incrementHits raises the count and sets the flag once it passes 2, and resetIfExpired zeroes
 * both once more than 300000 ms have passed since the stored time. Each method reopens the handle
 * first if it has been closed.
 */
package com.vallevio.athanasios.CryptoChat.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AdCounterDatabase extends SQLiteOpenHelper {


    /**
     * Passed to SQLiteOpenHelper as the database file name; both statics are non-final, so a
     * change applies to helpers built afterwards.
     */
    public static String databaseName = "Advertise";
    /**
     * onUpgrade runs only when this number is higher than the version stored in an existing
     * database file.
     */
    private static int databaseVersion = 1;
    /**
     * Opened in the constructor. close() on the helper, as AdManager.destroy does, leaves it
     * closed, so every method checks isOpen and reopens it before use.
     */
    private SQLiteDatabase database;

    public AdCounterDatabase(Context context) {
        super(context, databaseName, null,
                databaseVersion);
        // The handle must be open before createAdsTable, because tableMissing queries through it.
        // onCreate does nothing, so the table is made in the next call instead.
        database = getWritableDatabase();
        createAdsTable();

    }


    // Returns true when the table cannot be queried
    private boolean tableMissing(String tableName) {
        // Any exception from the probe counts as missing, not only an absent table. With LIMIT 1
        // an empty but existing table still passes.
        boolean missing = false;

        if (!database.isOpen()) {
            database = this.getWritableDatabase();
        }

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
            cursor.close();
        } catch (Exception e) {
            missing = true;
        }

        return missing;
    }

    protected void createAdsTable() {

        // Runs only when the probe failed, so an existing row keeps its count and flag each time
        // the helper is built.
        if (tableMissing("Ads1") == true) {

            if (!database.isOpen()) {
                // Opening new database
                database = this.getWritableDatabase();
            }

            try {
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS " + "Ads1"
                                + " ( _id INTEGER PRIMARY KEY"
                                + ",time INTEGER"
                                + ", hits INTEGER"
                                + ", limit_reached INTEGER)"

                );

                // Inserting time and reset hits
                ContentValues cv = new ContentValues();

                // _id 0 is the key that the update calls in resetIfExpired and incrementHits
                // match. time starts the first 5-minute window at creation.
                cv.put("_id", 0);
                cv.put("time", System.currentTimeMillis());
                cv.put("hits", 0);
                cv.put("limit_reached", 0);

                database.insert("Ads1", null, cv);

            } catch (SQLException sqle) {
                // The error is logged and not rethrown, so the constructor still returns normally.
                Log.v("SQL", sqle.getMessage());
            }
        }
    }

    /**
     * Returns true when limit_reached reads 1, false when it reads anything else or the column is
     * absent, and true when an SQLException is thrown.
     */
    public boolean isLimitReached() {

        try {
            if (!database.isOpen()) {
                database = this.getWritableDatabase();
            }

            Cursor cursor = database.rawQuery("SELECT * FROM " + "Ads1" + " WHERE _id=" + " + " + "'" + 0 + "'", null);
            // Positions the cursor on the seeded row before the column is read; the boolean result
            // is not checked.
            cursor.moveToFirst();

            int index = cursor.getColumnIndex("limit_reached");
            if (index != -1) {
                int limitReached = cursor.getInt(index);
                cursor.close();

                if (limitReached == 1) {
                    return true;
                }
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * Expects time in the same unit as System.currentTimeMillis, which seeded the row. When the
     * window has run out, the passed time becomes the new window start.
     */
    public void resetIfExpired(long time) {
        try {
            if (!database.isOpen()) {
                database = this.getWritableDatabase();
            }

            long timeDiff;

            boolean shouldUpdate = false;

            Cursor cursor = database.rawQuery("SELECT * FROM " + "Ads1" + " WHERE _id=" + " + " + "'" + 0 + "'", null);
            cursor.moveToFirst();

            // Checking for time difference

            int index = cursor.getColumnIndex("time");
            if (index != -1) {
                long timePrevious = cursor.getLong(index);

                ContentValues cv = new ContentValues();
                Log.v("PAPI3", "Time previous: " + String.valueOf(timePrevious));
                Log.v("PAPI3", "Time now: " + String.valueOf(time));

                timeDiff = time - timePrevious;

                Log.v("PAPI3", "Difference: " + String.valueOf(timeDiff));

                // The gap must exceed 300000 ms. For example, a stored 1000000 with time 1300001
                // gives 300001 and resets, while time 1300000 gives exactly 300000 and does not.
                if (timeDiff > 300000) { // 5'
                    shouldUpdate = true;
                }

                if (shouldUpdate) {

                    cv.put("time", time);
                    cv.put("hits", 0);
                    cv.put("limit_reached", 0);

                    // Rewrites the time, count and flag together, so the next window starts with
                    // no hits and no limit.
                    database.update("Ads1", cv, "_id = ?", new String[]{String.valueOf(0)});
                }
            }
            cursor.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
            Log.v("PAPI3", "Error");
        }

    }

    /**
     * Reads hits, adds one and writes it back in two separate steps. The flag is set here but
     * never cleared here.
     */
    public void incrementHits() {

        try {
            if (!database.isOpen()) {
                database = this.getWritableDatabase();
            }

            Cursor cursor = database.rawQuery("SELECT * FROM " + "Ads1" + " WHERE _id=" + " + " + "'" + 0 + "'", null);
            cursor.moveToFirst();

            int hits;

            int index = cursor.getColumnIndex("hits");
            if (index != -1) {
                hits = cursor.getInt(index);

                hits++;

                ContentValues cv = new ContentValues();
                cv.put("hits", hits);

                // The third hit takes the count from 2 to 3 and sets the limit flag; the flag is
                // cleared only by resetIfExpired.
                if (hits > 2) {
                    cv.put("limit_reached", 1);
                }

                database.update("Ads1", cv, "_id = ?", new String[]{String.valueOf(0)});
            }
            cursor.close();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

    }

    /**
     * Left empty; Ads1 is created by createAdsTable from the constructor, so a fresh file has no
     * table until that runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The dropped table comes back within the same constructor: getWritableDatabase triggers
        // the upgrade, and createAdsTable then finds Ads1 missing and recreates and reseeds it.
        db.execSQL("DROP TABLE IF EXISTS Ads1");
        onCreate(db);
    }
}
