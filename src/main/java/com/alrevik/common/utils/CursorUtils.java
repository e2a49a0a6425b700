/*
 * Reads a column of the cursor's current row as int or long by column name. It returns 0 when the
 * cursor is null, closed or empty, the column is absent, or the read throws, logging any thrown
 * exception to the database domain first.
 */
package com.alrevik.common.utils;

import android.database.Cursor;

public final class CursorUtils {

    /**
     * The cursor must already sit on a row. getCount only shows the result is non-empty, so a
     * cursor still before its first row throws on the read and yields 0 through the catch.
     */
    public static int getInt(Cursor cursor, String columnName) {
        try {
            int result = 0;
            if ((cursor != null) && (columnName != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) {
                int nameColumnIndex = cursor.getColumnIndex(columnName);
                if ((nameColumnIndex >= 0) && (nameColumnIndex < cursor.getColumnCount())) {
                    result = cursor.getInt(nameColumnIndex);
                }
            }
            return result;
        } catch (Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            return 0;
        }
    }

    public static long getLong(Cursor cursor, String columnName) {
        try {
            long result = 0L;
            if ((cursor != null) && (columnName != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) {
                int nameColumnIndex = cursor.getColumnIndex(columnName);
                if ((nameColumnIndex >= 0) && (nameColumnIndex < cursor.getColumnCount())) {
                    result = cursor.getLong(nameColumnIndex);
                }
            }
            return result;
        } catch (Exception e) {
            AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            return 0L;
        }
    }

}
