/*
 * Names the steps table and its columns and builds the CREATE TABLE statement that
 * StepsDbManager.createTable runs. Every count column defaults to 0 and the timestamp to the time
 * of the insert.
 */
package com.alrevik.motionsdk.storage;

public class TableSteps {

    public static final String TABLE_NAME = "table_steps";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_STEPS = "column_steps";

    public static final String COLUMN_CALORIES = "column_calories";

    public static final String COLUMN_DISTANCE = "column_distance";

    public static final String COLUMN_EVENTS_COUNT = "column_events_count";

    public static final String COLUMN_TIMESTAMP = "column_timestamp";

    static String createSql() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        sb.append(COLUMN_ID + " INTEGER PRIMARY KEY").append(",");
        sb.append(COLUMN_STEPS + " INTEGER NOT NULL DEFAULT 0").append(",");
        sb.append(COLUMN_CALORIES + " INTEGER NOT NULL DEFAULT 0").append(",");
        sb.append(COLUMN_DISTANCE + " INTEGER NOT NULL DEFAULT 0").append(",");
        sb.append(COLUMN_EVENTS_COUNT + " INTEGER NOT NULL DEFAULT 0").append(",");
        sb.append(COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP").append(",");
        // ON CONFLICT REPLACE on the unique _id makes an insert with an existing id replace that
        // row, so when addStep writes the same minute twice, only the later values stay.
        sb.append(" UNIQUE (" + COLUMN_ID + ")").append(" ON CONFLICT REPLACE");
        sb.append(");");
        return sb.toString();
    }
}
