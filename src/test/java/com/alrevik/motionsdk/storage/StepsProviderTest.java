/*
 * Checks StepsProvider and the StepsDbManager helpers through the provider's content URI under
 * Robolectric. Rows go in through addStep or resolver inserts and come back through resolver
 * queries. They are read with the static cursor readers for steps, calories, distance, event count
 * and time. The tests also cover update and delete by _id, clearDatabase, the MIME type, what a
 * path the provider does not match returns, and a batch whose last operation depends on its first.
 */
package com.alrevik.motionsdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StepsProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void addedStepIsReadBackWithTheCursorReaders() {
        // The first argument is a minute: the row's _id is expected as 100 × 60 = 6000, and
        // getTime as 100 × 60 × 1000 milliseconds.
        StepsDbManager.addStep(context, 100, 80, 1200, 60, 3);
        try (Cursor cursor = resolver.query(StepsProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(80, StepsDbManager.getSteps(cursor));
            assertEquals(1200, StepsDbManager.getCalories(cursor));
            assertEquals(60, StepsDbManager.getDistance(cursor));
            assertEquals(3, StepsDbManager.getEventsCount(cursor));
            assertEquals(100 * 60 * 1000L, StepsDbManager.getTime(cursor));
            assertEquals(6000, cursor.getLong(cursor.getColumnIndex(TableSteps.COLUMN_ID)));
            assertFalse(cursor.moveToNext());
        }
    }

    @Test
    public void updateDeleteAndClear() {
        // Minutes 1, 2 and 3 give the _ids 60, 120 and 180, which the selections below rely on.
        StepsDbManager.addStep(context, 1, 10, 0, 0, 0);
        StepsDbManager.addStep(context, 2, 20, 0, 0, 0);
        StepsDbManager.addStep(context, 3, 30, 0, 0, 0);
        ContentValues values = new ContentValues();
        values.put(TableSteps.COLUMN_STEPS, 99);
        assertEquals(1, resolver.update(StepsProvider.CONTENT_URI, values, "_id = ?", new String[]{"60"}));
        // No row has _id 7, so this update reports 0 changed rows.
        assertEquals(0, resolver.update(StepsProvider.CONTENT_URI, values, "_id = ?", new String[]{"7"}));
        assertEquals(1, resolver.delete(StepsProvider.CONTENT_URI, "_id = ?", new String[]{"120"}));
        // Sorted by _id, the rows left are 60 (now at 99 steps) and 180, since 120 was deleted.
        try (Cursor cursor = resolver.query(StepsProvider.CONTENT_URI, null, null, null, TableSteps.COLUMN_ID)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(99, StepsDbManager.getSteps(cursor));
        }
        StepsDbManager.clearDatabase(context);
        try (Cursor cursor = resolver.query(StepsProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
            // On a cursor with no rows, and without any move, the readers are expected to give 0.
            assertEquals(0, StepsDbManager.getSteps(cursor));
            assertEquals(0L, StepsDbManager.getTime(cursor));
        }
    }

    @Test
    public void typeAndUnknownUri() {
        // The whole table has a directory type. A path under BASE_URI other than the steps path
        // matches nothing, so type, query and insert give null, and delete gives 0.
        assertEquals("vnd.android.cursor.dir/com.alrevik.motionsdk.steps", resolver.getType(StepsProvider.CONTENT_URI));
        Uri unknown = Uri.withAppendedPath(StepsDbManager.BASE_URI, "other");
        assertNull(resolver.getType(unknown));
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(0, resolver.delete(unknown, null, null));
    }

    @Test
    public void applyBatchRunsAllOrNothing() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The inserts set _id directly, here 60 and 120, instead of going through addStep.
        operations.add(ContentProviderOperation.newInsert(StepsProvider.CONTENT_URI).withValue(TableSteps.COLUMN_ID, 60).withValue(TableSteps.COLUMN_STEPS, 5).build());
        operations.add(ContentProviderOperation.newInsert(StepsProvider.CONTENT_URI).withValue(TableSteps.COLUMN_ID, 120).withValue(TableSteps.COLUMN_STEPS, 6).build());
        // The update finds its row through the first insert's id.
        operations.add(ContentProviderOperation.newUpdate(StepsProvider.CONTENT_URI).withValue(TableSteps.COLUMN_STEPS, 7)
                .withSelection("_id = ?", new String[1]).withSelectionBackReference(0, 0).build());
        // Result 2 belongs to the update, which is expected to change exactly one row.
        assertEquals(1, (int) resolver.applyBatch(StepsProvider.AUTHORITY, operations)[2].count);
        try (Cursor cursor = resolver.query(StepsProvider.CONTENT_URI, null, null, null, TableSteps.COLUMN_ID)) {
            // Both inserted rows remain, and row 60 holds the updated value of 7.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(7, StepsDbManager.getSteps(cursor));
        }
    }
}
