/*
 * Static helpers for device identity and birthdays. getMacAddress asks the Wi-Fi service for the
 * current connection's hardware address, also trying to switch Wi-Fi on. When no address is
 * available, it returns a random colon-separated address instead. getAge parses a yyyy-MM-dd
 * string with the shared BIRTHDAY_FORMAT and counts whole years up to now.
 */
package com.alrevik.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class AppUtils {

    public static final int UNDEFINED = -1;
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static MessageDigest digest = null;

    private static volatile Typeface typefaceRegular = null;
    private static volatile Typeface typefaceBold = null;
    private static volatile Typeface typefaceItalic = null;
    private static volatile Typeface typefaceBoldItalic = null;
    private static volatile Typeface typefaceLight = null;
    private static volatile Typeface typefaceMedium = null;

    public static String getMacAddress(Context context) {
        String result = null;
        WifiManager wifiMan = null;
        WifiInfo wifiInf = null;
        try {
            // A SecurityException here leaves wifiInf null, which sends the method to the random
            // fallback below.
            wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null)
                wifiInf = wifiMan.getConnectionInfo();
        } catch (SecurityException e) {
        }
        try {
            if (wifiMan != null)
                wifiMan.setWifiEnabled(true);
        } catch (SecurityException e) {
        }

        if (wifiInf != null)
            result = wifiInf.getMacAddress();
        // The fallback builds six values from 0 to 255, each printed as two uppercase hex digits
        // and joined by colons, e.g. 3F:A0:07:1C:C2:9E. A new Random is made on each call, so
        // fallback results differ from call to call.
        if (TextUtils.isEmpty(result)) {
            // generate mac
            final StringBuilder macBuilder = new StringBuilder();
            Random rand = new Random();
            for (int i = 0; i < 6; i++) {
                if (i > 0)
                    macBuilder.append(':');
                macBuilder.append(String.format("%02X", rand.nextInt(256)));
            }
            result = macBuilder.toString();
        }
        return result;
    }

    public final static SimpleDateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns the age as a decimal string, or null if the text fails to parse.
     */
    public static String getAge(String birthday) {
        try {

            Date bd = AppUtils.BIRTHDAY_FORMAT.parse(birthday);

            Calendar dob = Calendar.getInstance();
            dob.setTime(bd);
            int year = dob.get(Calendar.YEAR);
            int month = dob.get(Calendar.MONTH);
            int day = dob.get(Calendar.DATE);

            // now keeps the current time of day while taking the birth year, month and day. So on
            // the birthday itself the moved date is not after cur, and that year is counted.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.YEAR, year);
            now.set(Calendar.MONTH, month);
            now.set(Calendar.DATE, day);

            Date cur = new Date();

            // Whole calendar years: the years between, less one while this year's birthday is
            // still ahead.
            long deltaInYears = Calendar.getInstance().get(Calendar.YEAR) - year;
            now.add(Calendar.YEAR, (int) deltaInYears);
            // For example, someone born in June and asked in March, 34 calendar years later, gets
            // delta 34. The moved date lies in June, ahead of cur, so the result is 33.
            if (now.getTime().after(cur)) {
                deltaInYears--;
            }

            return String.valueOf(deltaInYears);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

}
