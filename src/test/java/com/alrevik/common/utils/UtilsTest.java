/*
 * Exercises the small helpers: age from a birth date, the MAC address format, debug-only logging,
 * AppException's text, cursor readers and string streams.
 */
package com.alrevik.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.alrevik.common.AppEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Debug mode lives in a static field of AppEnvironment, so it is reset after each test to keep
     * the next one quiet.
     */
    @After
    public void debugOff() {
        AppEnvironment.setDebugMode(false);
    }

    @Test
    public void ageInWholeYearsOrNullForABadDate() {
        // Ten days past the thirtieth birthday gives 30, and ten days before it still 29: the age
        // counts whole years.
        assertEquals("30", AppUtils.getAge(LocalDate.now().minusYears(30).minusDays(10).toString()));
        assertEquals("29", AppUtils.getAge(LocalDate.now().minusYears(30).plusDays(10).toString()));
        // On the first birthday, 365 days after birth unless a leap day came between.
        assertEquals("1", AppUtils.getAge(LocalDate.now().minusYears(1).toString()));
        // Text that is not a yyyy-MM-dd date yields null instead of an exception.
        assertNull(AppUtils.getAge("born 1990"));
    }

    @Test
    public void macAddressHasSixHexBytes() {
        assertTrue(AppUtils.getMacAddress(RuntimeEnvironment.getApplication()).matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"));
    }

    @Test
    public void logPrintsOnlyInDebugMode() {
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "quiet");
        assertTrue(ShadowLog.getLogsForTag("Kestrel.DATABASE").isEmpty());
        AppEnvironment.setDebugMode(true);
        // Array arguments are appended after the message with a comma after each element, so {1,
        // 2} prints as [1,2,].
        AppLog.debug(AppLog.LOG_DOMAIN_DATABASE, "rows", new Object[]{1, 2});
        assertEquals(1, ShadowLog.getLogsForTag("Kestrel.DATABASE").size());
        assertTrue(ShadowLog.getLogsForTag("Kestrel.DATABASE").get(0).msg.endsWith(" rows [1,2,]"));
    }

    @Test
    public void exceptionTextNamesDomainCodeAndDescription() {
        AppException e = new AppException(new IOException()).setDomain(AppException.ERROR_DOMAIN_NETWORK).setCode(404).setDescription("gone");
        assertTrue(e.toString().startsWith("AppException (domain:1[network], code:404, descr:gone)"));
        // Domain 16 prints as application. With no code set, -1 shows, and the descr part appears
        // only when a description was given.
        assertTrue(new AppException().setDomain(16).toString().startsWith("AppException (domain:16[application], code:-1)"));
        assertTrue(e.getWrappedThrowable() instanceof IOException);
    }

    @Test
    public void cursorReadersAnswerZeroForWhatIsNotThere() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"steps", "time"});
        // No row is selected yet, so the reader answers 0 rather than throwing.
        assertEquals(0, CursorUtils.getInt(cursor, "steps"));
        cursor.addRow(new Object[]{12, 1700000000123L});
        cursor.moveToFirst();
        assertEquals(12, CursorUtils.getInt(cursor, "steps"));
        assertEquals(1700000000123L, CursorUtils.getLong(cursor, "time"));
        assertEquals(0, CursorUtils.getInt(cursor, "other"));
        assertEquals(0L, CursorUtils.getLong(null, "time"));
    }

    @Test
    public void streamOfAStringReadsBackInUtf8() throws IOException {
        assertEquals("schritt ü", new String(StreamUtils.stringToStream("schritt ü").readAllBytes(), "UTF-8"));
        // closeQuietly accepts null without throwing.
        StreamUtils.closeQuietly(null);
    }
}
