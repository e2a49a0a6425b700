package com.alrevik.motionsdk.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.alrevik.common.utils.CursorUtils;
import com.alrevik.common.utils.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StepsDbManager {

    /**
     * Formats in the device's default time zone.
     */
    private static SimpleDateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Creates needed tables.
     *
     * @param db Underwriting database
     * @return Always true
     */
    protected static boolean createTable(SQLiteDatabase db) {


        // Runs the CREATE statement. An SQLiteException is logged and swallowed, so callers get
        // true even if the table was not created.
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        try {
            db.execSQL(
                    TableSteps.createSql()
            );
        } catch (SQLiteException error) {
            AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, error);
        }

        return true;
    }

    /**
     * Callback for implementing data upgrading process.
     *
     * @param db Underwriting database
     */
    protected static void upgradeTable(SQLiteDatabase db) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        // Upgrade and downgrade both drop the table and recreate it, so all stored rows are lost
        // on any version change.
        dropTable(db);
        createTable(db);
    }

    /**
     * Callback for implementing data downgrading process.
     *
     * @param db Underwriting database
     */
    protected static void downgradeTable(SQLiteDatabase db) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        dropTable(db);
        createTable(db);
    }

    /**
     * Getter for generating answer to the external {@see ContentProvider} users on appropriate
     * {@see Uri} requests
     *
     * @param match Appropriate match identifier
     * @return The types for the corresponding content URI
     */
    protected static String getMimeType(int match) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "match=" + match);

        // Returns null for any match other than STEPS.
        String result = null;

        switch (match) {
            case StepsProvider.STEPS:
                result = "vnd.android.cursor.dir/com.alrevik.motionsdk.steps";
                break;

            default:
                AppLog.warning(AppLog.LOG_DOMAIN_DATABASE, "null");
                break;
        }

        return result;
    }


    /**
     * Method wrapper for type & data manipulations.
     *
     * @param db    Underwriting database
     * @param match Appropriate match identifier
     * @param uri   Uri pointers to the database record
     * @param data  Actual data for the appropriate types representation
     * @return The given uri with the new row id appended, or null if nothing was inserted
     */
    protected final Uri insertRow(SQLiteDatabase db, Uri uri, int match, ContentValues data) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "match=" + match);

        if (data == null) {
            // Null values are rejected before any database work.
            throw new IllegalArgumentException();
        }


        long rowid = -1;
        switch (match) {

            case StepsProvider.STEPS:

                // The InsertHelper is created lazily once per manager and stays bound to the
                // database passed on the first insert.
                if (insertHelper == null) {
                    insertHelper = new DatabaseUtils.InsertHelper(db, TableSteps.TABLE_NAME);
                    insertHelper.prepareForInsert();
                }

                // A failed insert returns -1, which is logged and answered with null, as is an
                // unknown match, which inserts nothing.
                rowid = insertHelper.insert(data);
                if (rowid == -1) {
                    AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "insert failed");
                }


                break;

            default:
                break;
        }

        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "no data changed");

        return rowid == -1 ? null : ContentUris.withAppendedId(uri, rowid);
    }

    /**
     * Getter of rows.
     *
     * @param db                Underwriting database
     * @param match             Appropriate match identifier
     * @param projection        Selection columns
     * @param selection         Selection query like "limit"
     * @param selectionArgs     Selection arguments
     * @param sortOrder         Order by clause
     */
    protected static Cursor queryTable(SQLiteDatabase db, int match, String projection[],
                                       String selection, String selectionArgs[], String sortOrder) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "match=" + match);

        // Stays null for an unknown match, so callers get no cursor.
        Cursor c = null;
        switch (match) {
            case StepsProvider.STEPS:
                c = db.query(TableSteps.TABLE_NAME, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            default:
                break;
        }

        return c;
    }

    /**
     * Method wrapper for values updating.
     *
     * @param db            Underwriting database
     * @param match         Appropriate match identifier
     * @param values        Appropriate values for the update
     * @param selection     Selected query params
     * @param selectionArgs Selection arguments
     * @return              Number of updated rows
     */
    protected static int updateTable(SQLiteDatabase db, int match, ContentValues values,
                                     String selection, String selectionArgs[]) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "match=" + match);

        int rowsCount = 0;

        switch (match) {

            case StepsProvider.STEPS:
                // Returns 0 both for an unknown match and when nothing matched.
                rowsCount = db.update(TableSteps.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                break;
        }

        if (rowsCount > 0) {
            return rowsCount;
        }
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "no data changed");

        return 0;
    }

    /**
     * Method for deleting records.
     *
     * @param db            Underwriting database
     * @param match         Appropriate match identifier
     * @param selection     Selected query params
     * @param selectionArgs Selection arguments
     * @return              Number of deleted rows
     */
    protected static int deleteRows(SQLiteDatabase db, int match, String selection,
                                    String selectionArgs[]) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "match=" + match);

        int rowsCount = 0;

        switch (match) {
            case StepsProvider.STEPS:
                rowsCount = db.delete(TableSteps.TABLE_NAME, selection, selectionArgs);
                break;


            default:
                break;
        }

        if (rowsCount > 0) {
            return rowsCount;
        }
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "no data changed");

        return 0;
    }

    /**
     * Helper method for tables deleting.
     *
     * @param db Underwriting database
     */
    private static void dropTable(SQLiteDatabase db) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableSteps.TABLE_NAME);
        } catch (SQLiteException error) {
            AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, error);
        }
    }

    /**
     * @param cursor Given cursor
     * @return calories created for the steps
     */
    public static int getCalories(Cursor cursor) {
        return CursorUtils.getInt(cursor, TableSteps.COLUMN_CALORIES);
    }

    /**
     * @param cursor given cursor
     * @return gathered steps value for the id in the table
     */
    public static int getSteps(Cursor cursor) {
        return CursorUtils.getInt(cursor, TableSteps.COLUMN_STEPS);
    }

    /**
     * @param cursor given cursor
     * @return events count value
     */
    public static int getEventsCount(Cursor cursor) {
        return CursorUtils.getInt(cursor, TableSteps.COLUMN_EVENTS_COUNT);
    }

    /**
     * @param cursor given cursor
     * @return timestamp for the appropriate rows in the table, in milliseconds; 0 if it can't be read
     */
    public static long getTime(Cursor cursor) {
        try {
            return TIMESTAMP_FORMAT.parse(cursor.getString(cursor.getColumnIndexOrThrow(TableSteps.COLUMN_TIMESTAMP))).getTime();
        } catch (Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            return 0L;
        }
    }

    /**
     * @param cursor given cursor
     * @return gathered distance from the rows
     */
    public static int getDistance(Cursor cursor) {
        return CursorUtils.getInt(cursor, TableSteps.COLUMN_DISTANCE);
    }

    /**
     * Adds step to the database
     * @param context           Given app's context.
     * @param time              Time in minutes; stored in seconds as the row id.
     * @param steps             Counted steps value
     * @param calories          Counted calories
     * @param distance          Estimated distance
     * @param motionEventCount  Counted motion events.
     */
    public static void addStep(final Context context, final int time, final int steps, final int calories, final int distance, final int motionEventCount) {
        final ContentResolver contentResolver = context.getContentResolver();

        final Uri uri = StepsProvider.CONTENT_URI;
        final ContentValues values = new ContentValues();

        // The id is the time in seconds, and the table replaces rows on id conflict, so one row is
        // kept per minute. time*60 is int arithmetic and stays in range only while time is below
        // 35,791,394.
        values.put(TableSteps.COLUMN_ID, time * 60);
        values.put(TableSteps.COLUMN_STEPS, steps);
        values.put(TableSteps.COLUMN_CALORIES, calories);
        values.put(TableSteps.COLUMN_DISTANCE, distance);
        values.put(TableSteps.COLUMN_EVENTS_COUNT, motionEventCount);
        // The long literal keeps the millisecond value from overflowing int.
        values.put(TableSteps.COLUMN_TIMESTAMP, TIMESTAMP_FORMAT.format(new Date(time * 60 * 1000L)));

        contentResolver.insert(uri, values);
    }

    public static void clearDatabase(final Context context) {
        // A null selection deletes every row.
        context.getContentResolver().delete(StepsProvider.CONTENT_URI, null, null);
    }

    /**
     * AUTHORITY is a compile-time constant, so reading it here does not depend on StepsProvider's
     * initialisation order.
     */
    protected static final Uri BASE_URI = Uri.parse("content://" + StepsProvider.AUTHORITY);

    private DatabaseUtils.InsertHelper insertHelper;

}
