/*
 * Serves the service's binder calls by reading and writing fields of the GeroAccelerometerService
 * it wraps. Getters return those fields directly. Setters also store the value in
 * SharedPreferences with apply(), which updates memory at once and writes to disk in the
 * background. Some setters push the new value on to the step detector, or start or pause capture,
 * so a call through this class can change recording at once.
 */
package com.alrevik.motionsdk.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Binder implementation. Each setter updates the service field and writes it to the
 * "com.alrevik.motionsdk" preferences, so the value persists.
 */
final class AccelerometerServiceImpl extends AccelerometerServiceStub {
    final GeroAccelerometerService service;

    AccelerometerServiceImpl(GeroAccelerometerService service) {
        this.service = service;
    }

    @Override
    public final int getState() {
        return service.state;
    }

    @Override
    public final int getStepWindow() {
        return service.activityType;
    }

    @Override
    public final long getElapsedTime() {
        long currentTime = System.currentTimeMillis();
        long startTime = service.hzStartTime;
        // Integer division drops partial seconds: a start 90,500 ms ago adds 90 to the stored
        // recorded time.
        long elapsedTime = (currentTime - startTime) / 1000L;
        return PrefsStore.getRecordedTime(service.getApplicationContext())
                + elapsedTime;
    }

    @Override
    public final void addListener(AccelerometerCallback listener) {
        // Only one listener is held. A second addListener replaces the first, and a null binder
        // unpacked by the stub clears it.
        service.callback = listener;
    }

    @Override
    public final void removeListener(AccelerometerCallback listener) {
        // Clears only when the given listener stands for the current one's binder; a remote
        // caller's listener arrives as a new proxy on every call.
        if (service.callback != null && listener != null && service.callback.asBinder() == listener.asBinder()) {
            service.callback = null;
        }
    }

    @Override
    public final float getSensitivity() {
        return service.stepSensitivity;
    }

    @Override
    public final void setSensitivity(float sensitivity) {
        // Bounds are inclusive. A value such as 1.5 or 60 is dropped silently: nothing is stored
        // and no error reaches the caller.
        if ((sensitivity < 1.97F) || (sensitivity > 50.62F)) {
            return;
        }
        service.stepSensitivity = sensitivity;
        // Kept in step so the step detector uses the same sensitivity.
        service.stepDetector.peakThreshold = sensitivity;
        SharedPreferences.Editor edit = service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        edit.putFloat("com.alrevik.motionsdk.preferences.PREF_STEP_SENSITIVITY", sensitivity);
        edit.apply();
    }

    @Override
    public final int getSleepNotificationTime() {
        return service.sleepNotificationMin;
    }

    @Override
    public final void setSleepNotificationTime(int time) {
        // No range check here, unlike setSensitivity; after saving, the value is also copied to
        // the step detector's sleepThreshold.
        service.sleepNotificationMin = time;
        SharedPreferences.Editor edit = service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        edit.putInt("com.alrevik.motionsdk.preferences.PREF_SLEEP_NOTIFICATION_TIME", time);
        edit.apply();
        service.stepDetector.sleepThreshold = service.sleepNotificationMin;
    }

    @Override
    public final int getCaptureMode() {
        return service.captureMode;
    }

    @Override
    public final void setCaptureMode(int mode) {
        service.captureMode = mode;
        SharedPreferences.Editor edit = service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        edit.putInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_CAPTURE_MODE", mode);
        edit.apply();
        // Constant mode starts capture at once. In any other mode, capture is paused only if the
        // state is STARTED and the user is not walking; otherwise the state is left alone.
        if (service.captureMode == GeroAccelerometerService.MODE_ACCELEROMETER_CONSTANT) {
            service.startCapture();
        } else if ((service.state == GeroAccelerometerService.STATE_SERVICE_STARTED)
                && (!service.walking)) {
            service.pauseCapture();
        }
    }

    @Override
    public final int getMaxRecordingTime() {
        return service.maxRecordingMin;
    }

    @Override
    public final void setMaxRecordingTime(int time) {
        service.maxRecordingMin = time;
        SharedPreferences.Editor edit = service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        edit.putInt("com.alrevik.motionsdk.preferences.PREF_MAX_RECORDING_TIME", time);
        edit.apply();
        // startCapture is called on every change, whatever the new limit.
        service.startCapture();
    }

    @Override
    public final int getDesiredHz() {
        return service.desiredHz;
    }

    @Override
    public final void setDesiredHz(int hz) {
        // Only stored and saved; unlike the other setters, this one does not start, pause or
        // update anything else.
        service.desiredHz = hz;
        SharedPreferences.Editor edit = service.getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        edit.putInt("com.alrevik.motionsdk.preferences.PREF_DESIRED_HZ", hz);
        edit.apply();
    }
}
