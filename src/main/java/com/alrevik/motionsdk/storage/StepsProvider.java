/*
 * Content provider under the authority "com.alrevik.motionsdk.provider.Steps" that serves the
 * steps table at CONTENT_URI. onCreate registers one StepsDbManager under the path "steps" with
 * the match code STEPS and prepares "steps.db" through StepsDbHelper. Each call matches the uri,
 * looks up a manager for the code and hands the work to StepsDbManager only when one exists;
 * otherwise it logs the miss and returns null or 0. Insert, update and delete notify observers of
 * the request uri when rows changed, and query cursors are registered on that uri so they hear
 * those notices.
 */
package com.alrevik.motionsdk.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alrevik.common.utils.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class StepsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.alrevik.motionsdk.provider.Steps";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(StepsDbManager.BASE_URI, "steps");

    private SQLiteOpenHelper dbHelper;

    /**
     * Package-visible so that StepsDbHelper can loop over it in its schema callbacks.
     */
    ArrayList<StepsDbManager> managerList;
    /**
     * Maps match codes to managers; a code with no entry, such as UriMatcher.NO_MATCH (-1) for an
     * unknown uri, makes every operation take its "no matcher found" branch.
     */
    private HashMap<Integer, StepsDbManager> managers;

    protected static final int STEPS = 1;

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        managers = new HashMap<>();
        managerList = new ArrayList<>();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        final StepsDbManager steps = new StepsDbManager();
        managerList.add(steps);
        uriMatcher.addURI(AUTHORITY, "steps", STEPS);
        managers.put(STEPS, steps);

        // The helper is built after managerList is filled because its create and upgrade callbacks
        // loop over that list; the file itself opens on the first getWritableDatabase or
        // getReadableDatabase call.
        dbHelper = new StepsDbHelper(this, getContext(), "steps.db");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "uri=" + uri);

        int match = uriMatcher.match(uri);
        StepsDbManager manager = managers.get(match);

        if (manager != null) {
            return StepsDbManager.getMimeType(match);
        }
        AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "no matcher found");

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "uri=" + uri);

        Uri result = null;
        // The database is opened before the uri is matched, so the first access runs the helper's
        // create or upgrade callbacks even for an unknown uri.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int match = uriMatcher.match(uri);
        StepsDbManager manager = managers.get(match);

        if (manager != null) {

            // insertRow is called on the manager taken from the map because that instance keeps
            // its insert helper between calls.
            result = manager.insertRow(db, uri, match, initialValues);

            // insertRow returns null for a failed insert, so listeners on the uri are notified
            // only after a stored row.
            if (result != null) {
                AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "NOTIFY CHANGE INSERT uri=" + result);
                ContentResolver contentResolver = getContext().getContentResolver();
                // Observers hear the request uri and not the row uri in result: .../steps, not
                // .../steps/600.
                contentResolver.notifyChange(uri, null);
            }
            AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "NOTIFY CHANGE INSERT uri=" + uri);

        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "no matcher found");
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "Q.uri=" + uri);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "Q.selection = " + selection);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "Q.selectionArgs = " + AppLog.arrayToString(selectionArgs));
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "Q.sortOrder = " + sortOrder);
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "Q.projection = " + AppLog.arrayToString(projection));

        int match = uriMatcher.match(uri);
        StepsDbManager manager = managers.get(match);

        if (manager != null) {

            cursor = StepsDbManager.queryTable(db, match, projection, selection, selectionArgs,
                    sortOrder);
            // Registering the request uri lets the cursor hear the notifyChange calls that insert,
            // update and delete make on the same uri.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "no matcher found");
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        int rowsCount = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "uri=" + uri + " sel=" + selection + " selarg="
                + AppLog.arrayToString(selectionArgs));

        int match = uriMatcher.match(uri);
        StepsDbManager manager = managers.get(match);

        if (manager != null) {

            rowsCount = StepsDbManager.updateTable(db, match, values, selection, selectionArgs);
            // Only a positive count notifies, since updateTable returns 0 both when no row matches
            // and when the code is unknown.
            if (rowsCount > 0) {
                AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "NOTIFY CHANGE UPDATE uri=" + uri);
                ContentResolver contentResolver = getContext().getContentResolver();
                contentResolver.notifyChange(uri, null);
            }
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "no matcher found");
        }

        return rowsCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AppLog.verbose(AppLog.LOG_DOMAIN_DATABASE);

        int rowsCount = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "delete uri=" + uri + " sel=" + selection + " selarg="
                + AppLog.arrayToString(selectionArgs));

        int match = uriMatcher.match(uri);
        StepsDbManager manager = managers.get(match);

        if (manager != null) {
            // A null selection, as clearDatabase passes, deletes every row of the table.
            rowsCount = StepsDbManager.deleteRows(db, match, selection, selectionArgs);
            if (rowsCount > 0) {
                AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "NOTIFY CHANGE DELETE uri=" + uri);
                ContentResolver contentResolver = getContext().getContentResolver();
                contentResolver.notifyChange(uri, null);
            }
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "no matcher found");
        }

        return rowsCount;
    }


    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // All operations run in one transaction. They call back into this provider, which takes
        // the same cached database from the helper, so they join it. Each one gets the results
        // before it for its back references. An exception skips setTransactionSuccessful and
        // endTransaction rolls everything back.
        db.beginTransaction();
        try {

            final int count = operations.size();
            ContentProviderResult[] ret = new ContentProviderResult[count];
            for (int i = 0; i < count; i++) {
                ret[i] = operations.get(i).apply(this, ret, i);
            }
            db.setTransactionSuccessful();
            return ret;

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Hands callers the helper's readable database directly, without uri matching or change
     * notification.
     */
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

}
