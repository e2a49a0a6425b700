package com.alrevik.motionsdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrevik.common.serverapi.data.ProfileInfo;

final class PrefsStore {

    public static String getToken(final Context context) {
        // Every accessor here uses the same private preferences file, so all keys share one
        // namespace. Returns null when no token has been stored.
        final SharedPreferences prefs = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
        return prefs.getString("com.alrevik.motionsdk.preferences.PREF_TOKEN", null);
    }

    public static ProfileInfo getProfileInfo(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
        // When the key is absent, null is passed to fromString.
        return ProfileInfo.fromString(prefs.getString("com.alrevik.motionsdk.preferences.PREF_PROFILE_INFO", null));
    }

    public static void setProfileInfo(final Context context, final ProfileInfo profileInfo) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putString("com.alrevik.motionsdk.preferences.PREF_PROFILE_INFO", ProfileInfo.toString(profileInfo));
        // Unlike the other setters, this uses commit, so the write is finished before the method
        // returns; its boolean result is ignored.
        editor.commit();
    }

    public static long getRecordedTime(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
        // Reads 0 until anything has been added.
        return prefs.getLong("com.alrevik.motionsdk.preferences.PREF_RECORDED_TIME", 0L);
    }

    public static void addRecordedTime(final Context context, final long time) {
        // The new total is the stored total (0 if none) plus time, written back with apply.
        final long recordedTime = getRecordedTime(context) + time;
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putLong("com.alrevik.motionsdk.preferences.PREF_RECORDED_TIME", recordedTime);
        editor.apply();
    }

    public static int getAccelerometerServiceRunState(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
        // Reads 0 when no state has been stored.
        return prefs.getInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_SERVICE_NEED_RUN_STATE", 0);
    }

    public static void setAccelerometerServiceRunState(final Context context, final int state) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_SERVICE_NEED_RUN_STATE", state);
        editor.apply();
    }

    public static void setNeedUpload(final Context context, final boolean needUpload) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.alrevik.motionsdk.preferences.PREF_NEED_UPLOAD", needUpload);
        editor.apply();
    }
}
