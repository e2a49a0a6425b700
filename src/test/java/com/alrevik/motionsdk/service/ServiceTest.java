/*
 * Drives GeroAccelerometerService through Robolectric's service controller. SDK calls queue
 * intents that the handle helpers pass in, a shadow sensor plays the accelerometer, and time moves
 * on the shadow clock. The controller and service fields are created by the first handle and
 * shared by later ones, and sampleIndex keeps the walking phase continuous across walk calls. Work
 * on the service's recording thread is waited for in real time with await or join. tearDown ends
 * that thread before destroying the service.
 */
package com.alrevik.motionsdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.alrevik.motionsdk.storage.StepsDbManager;
import com.alrevik.motionsdk.storage.StepsProvider;
import com.alrevik.motionsdk.utils.StepUtils;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The service as the host runs it: intents from the SDK's calls handed to it, the device's
 * accelerometer played by the sensor shadow, time moved on the host's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alrevik")
public class ServiceTest {
    /**
     * Prefix of every key the SDK writes to its preferences file.
     */
    private static final String PREF = "com.alrevik.motionsdk.preferences.";
    /**
     * Interface token written at the head of every binder transaction the tests send.
     */
    private static final String DESCRIPTOR = "com.alrevik.motionsdk.service.IGeroAccelerometerService";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = context.getSystemService(SensorManager.class);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<GeroAccelerometerService> controller;
    private GeroAccelerometerService service;
    /**
     * Never reset within a test, so each walk call continues the swing where the last one stopped.
     */
    private int sampleIndex;

    @Before
    public void setUp() {
        // The SDK's clock starts near the epoch; move it to today.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        // Registers the shadow accelerometer so the service finds one when it starts listening.
        shadowOf(sensorManager).addSensor(sensor);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            // Read before running is cleared, because the service may set captureThread to null as
            // the thread ends.
            RecordingThread thread = service.captureThread;
            service.running = false;
            // Clearing running and notifying the queue wakes a thread waiting on dataQueue, so it
            // sees the flag and returns. notify must be called while holding the queue's monitor.
            synchronized (service.dataQueue) {
                service.dataQueue.notify();
            }
            if (thread != null) {
                // Bounded so a thread that does not end cannot hang the suite.
                thread.join(10000);
            }
            controller.destroy();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
    }

    private void login() {
        // Only a stored token is needed for the service to treat the user as logged in; no server
        // is involved.
        prefs().edit().putString(PREF + "PREF_TOKEN", "token").commit();
    }

    private GeroAccelerometerService create() {
        // Only onCreate runs here; start commands come through handle.
        controller = Robolectric.buildService(GeroAccelerometerService.class).create();
        return service = controller.get();
    }

    /** Hands an intent the SDK started to the service, as the host does. */
    private void handle(Intent intent) {
        if (service == null) {
            create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void handleNextStarted() {
        // Takes the oldest intent the SDK started that has not been taken yet; it is null when
        // there is none.
        handle(shadowOf(context).getNextStartedService());
    }

    /** Walking at 30 Hz: z swings 5 m/s² about gravity, a turn every 5 samples, the peaks strong enough for motion events. */
    private void walk(int samples) {
        for (int i = 0; i < samples; i++, sampleIndex++) {
            // A 10-sample triangle: phase 0 gives z = 9.8 - 5 = 4.8, phase 5 gives 9.8 + 5 = 14.8
            // and phase 9 gives 6.8. One swing lasts 10 × 33 = 330 ms.
            int phase = sampleIndex % 10;
            sample(9.8f + (phase < 5 ? phase - 2.5f : 7.5f - phase) * 2);
        }
    }

    private void sample(float z) {
        // The clock moves before each event, so 30 samples span 990 ms; x stays at 5 and y at 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(33));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5, 0, z}).build());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 s of real time, then asserts once so
        // a timeout fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int rowCount() {
        try (Cursor cursor = context.getContentResolver().query(StepsProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void startRecording() throws InterruptedException {
        // With a stored rate of 30 Hz calibration is skipped, so one sample is enough for
        // recording to begin.
        prefs().edit().putInt(PREF + "PREF_ACCELEROMETER_SERVICE_HZ", 30).commit();
        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        walk(1);
        await(() -> service.recording);
    }

    private static void deliver(int activity, int confidence) throws Exception {
        // Pushes an activity result into the SDK, which answers by starting the service with
        // ACTION_ACTIVITY_CHANGED; the test then hands that intent over.
        ActivityRecognitionClient.deliver(RuntimeEnvironment.getApplication(),
                new ActivityRecognitionResult(new DetectedActivity(activity, confidence)));
    }

    @Test
    public void startNeedsATokenAndStopEndsCapture() {
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        // Without a token the service pauses with an auth error and never registers as a sensor
        // listener.
        assertEquals(GeroAccelerometerService.STATE_SERVICE_PAUSED_AUTH_ERROR, service.state);
        assertFalse(shadowOf(sensorManager).hasListener(service));

        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        assertTrue(shadowOf(sensorManager).hasListener(service));
        // Run state 1 is persisted, so a later poll knows capture should be running.
        assertEquals(1, PrefsStore.getAccelerometerServiceRunState(context));

        GeroAccelerometerServiceUtils.stopDataCapture(context);
        handleNextStarted();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STOPPED, service.state);
        assertFalse(shadowOf(sensorManager).hasListener(service));
        assertEquals(0, PrefsStore.getAccelerometerServiceRunState(context));
    }

    @Test
    public void pollAlarmResumesOnRunStateOneAndStopsOnZero() {
        login();
        // The poll is a start intent with no action; with run state 1 and a token it starts
        // capture and schedules the next alarm.
        PrefsStore.setAccelerometerServiceRunState(context, 1);
        Intent poll = new Intent(context, GeroAccelerometerService.class);
        handle(poll);
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        assertTrue(shadowOf(sensorManager).hasListener(service));
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        GeroAccelerometerServiceUtils.stopDataCapture(context);
        handleNextStarted();
        // The stop command itself keeps the service alive; only the next poll, now seeing run
        // state 0, stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        handle(poll);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void calibratesThenRecordsFilesAndAMinuteRow() throws Exception {
        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        // 1820 samples at 33 ms take 60.06 s, one full minute of rate measurement. After it, the
        // rate 30 and 60 s of recorded time are stored, and no recording thread exists yet.
        walk(1820);
        assertEquals(30, prefs().getInt(PREF + "PREF_ACCELEROMETER_SERVICE_HZ", 0));
        assertEquals(60, PrefsStore.getRecordedTime(context));
        assertNull(service.captureThread);

        // The first sample after calibration starts the recording thread.
        walk(1);
        await(() -> service.recording);
        walk(300);
        // The thread must have consumed every queued sample before the clock jumps.
        await(() -> service.dataQueue.isEmpty());
        // Jumping 60 s moves the clock into a later minute, so the next sample makes the thread
        // close the minute and write its row.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        sample(9.8f);
        await(() -> rowCount() == 1);

        try (Cursor cursor = context.getContentResolver().query(StepsProvider.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            // 2122 samples were sent in all (1820 + 1 + 300 + 1), which is 212 whole swings;
            // counted twice, that gives 424.
            int steps = StepsDbManager.getSteps(cursor);
            // One step a 10-sample swing since capture began, counted twice.
            assertEquals(424, steps);
            // Calories and distance are the StepUtils results for the same step count and
            // arguments.
            assertEquals(StepUtils.getCaloriesPerMinute(steps, false, 60, 180), StepsDbManager.getCalories(cursor));
            assertEquals(StepUtils.getDistanceMeters(steps, false, 180), StepsDbManager.getDistance(cursor));
            assertTrue(StepsDbManager.getEventsCount(cursor) > 0);
            // The first column holds the row's minute in seconds: an hzStartTime of 1700000012345
            // ms gives 28333333 minutes, or 1699999980 s.
            assertEquals(service.hzStartTime / 60000 * 60, cursor.getLong(0));
        }
        // 60 s from calibration plus at least 60 s more from the recording and the jump.
        assertTrue(PrefsStore.getRecordedTime(context) >= 120);
        assertTrue(new AccelerometerServiceImpl(service).getElapsedTime() >= 120);

        File[] files = context.getFilesDir().listFiles();
        assertEquals(1, files.length);
        // The file is named after the recording's start in seconds.
        assertEquals(service.hzStartTime / 1000 + ".bin", files[0].getName());
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        byte[] header = PacketEncoder.createEmptyPacket();
        // The file opens with the 14 bytes of an empty packet; byte 19 equals the 30 Hz rate in
        // use.
        assertArrayEquals(header, Arrays.copyOf(bytes, 14));
        assertEquals(2, bytes[14]);
        assertEquals(30, bytes[19]);
        // 21 bytes come before the samples, then 7 bytes for each of 301 samples; the last 7 are
        // the flat 9.8 sample sent after the jump.
        assertEquals(21 + 301 * 7, bytes.length);
        assertArrayEquals(PacketEncoder.encodeSample(5, 0, 9.8f), Arrays.copyOfRange(bytes, bytes.length - 7, bytes.length));

        // A stop right after a minute row still ends the recording thread.
        RecordingThread thread = service.captureThread;
        // The stop is handled on the test thread while the recording thread may still be finishing
        // the row; join waits up to 5 s for it.
        GeroAccelerometerServiceUtils.stopDataCapture(context);
        handleNextStarted();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(service.captureThread);
    }

    @Test
    public void dailyLimitStopsCaptureUntilMidnight() throws Exception {
        // Today's local midnight in minutes since the epoch, the unit addStep takes as its first
        // argument here.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() / 60;
        for (int i = 0; i < 60; i++) {
            // Sixty rows, one for each of today's first 60 minutes, are already stored when
            // capture starts.
            StepsDbManager.addStep(context, (int) today + i, 10, 0, 0, 0);
        }
        prefs().edit().putInt(PREF + "PREF_ACCELEROMETER_SERVICE_HZ", 30).commit();
        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        walk(1);
        // Read after the first sample starts the thread, which ends on its own once the limit is
        // reached.
        RecordingThread thread = service.captureThread;
        thread.join(10000);
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STOPPED, service.state);
        assertFalse(shadowOf(sensorManager).hasListener(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The wake-up alarm is set for the next local midnight, in epoch milliseconds.
        assertEquals(midnight, shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        // The midnight alarm's start resumes capture.
        handle(new Intent(context, GeroAccelerometerService.class));
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
    }

    @Test
    public void logoutEndsCaptureAndDeletesFilesAndRows() throws Exception {
        startRecording();
        walk(30);
        // A row at minute 1 alongside the recording file, so logout has both kinds of data to
        // delete.
        StepsDbManager.addStep(context, 1, 10, 0, 0, 0);
        assertEquals(1, context.getFilesDir().list().length);
        RecordingThread thread = service.captureThread;

        GeroAccelerometerServiceUtils.logout(context);
        handleNextStarted();
        // Logout ends the recording thread; then the files, the rows and the service itself go.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals(0, context.getFilesDir().list().length);
        assertEquals(0, rowCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.captureThread);
    }

    @Test
    public void lowBatteryPausesAndUnpluggingResumes() {
        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        // At 30% and discharging, capture continues.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Broadcasts reach the registered receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        // 15% while charging does not pause either; only the low level while discharging does.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_PAUSED_LOW_BATTERY, service.state);
        assertFalse(shadowOf(sensorManager).hasListener(service));
        // The poll alarm does not resume a low-battery pause.
        handle(new Intent(context, GeroAccelerometerService.class));
        assertEquals(GeroAccelerometerService.STATE_SERVICE_PAUSED_LOW_BATTERY, service.state);

        // Unplugging resumes capture even though no new level was sent.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        assertTrue(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    public void activityUpdatesPauseAndResumeWalkingOnlyCapture() throws Exception {
        login();
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        // 900 samples, about 30 s, leave calibration half done before the pause.
        walk(900);
        // The callback is registered after the walk, so only changes from here on are recorded.
        List<String> calls = listen(service.onBind(new Intent()));

        deliver(DetectedActivity.STILL, 90);
        Intent update = shadowOf(context).getNextStartedService();
        assertEquals(GeroAccelerometerService.ACTION_ACTIVITY_CHANGED, update.getAction());
        handle(update);
        assertEquals(GeroAccelerometerService.STATE_SERVICE_PAUSED_NOT_WALKING, service.state);
        assertFalse(service.walking);
        assertFalse(shadowOf(sensorManager).hasListener(service));
        // Ten minutes pass while paused.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        deliver(DetectedActivity.ON_FOOT, 40);
        handleNextStarted();
        // Confidence 40 is too low to resume; the 80 below is enough.
        assertEquals(GeroAccelerometerService.STATE_SERVICE_PAUSED_NOT_WALKING, service.state);
        deliver(DetectedActivity.ON_FOOT, 80);
        handleNextStarted();
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        assertEquals(DetectedActivity.ON_FOOT, service.activityType);
        // Each activity change reports a progress value first, then the new state.
        assertEquals(List.of("progress 3", "state 4", "progress 2", "state 1"), calls);
        // Calibration paused after 30 s starts a new window on resume.
        walk(1820);
        // Although 30 s were walked before the pause, a full 1820 samples after resuming are
        // needed for the 30 Hz rate to be stored.
        assertEquals(30, prefs().getInt(PREF + "PREF_ACCELEROMETER_SERVICE_HZ", 0));

        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        deliver(DetectedActivity.STILL, 90);
        // Once the service is destroyed, an activity result no longer starts it.
        assertNull(shadowOf(context).getNextStartedService());
    }

    private static Parcel transact(IBinder binder, int code, Consumer<Parcel> arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes first, before any arguments.
        data.writeInterfaceToken(DESCRIPTOR);
        if (arguments != null) {
            arguments.accept(data);
        }
        // transact returns false for a code the binder does not handle.
        assertTrue(binder.transact(code, data, reply, 0));
        // readException rethrows any exception the service wrote into the reply, so failed calls
        // surface in the test.
        reply.readException();
        return reply;
    }

    private static List<String> listen(IBinder binder) throws RemoteException {
        // A copy-on-write list, so callbacks can be appended from another thread while the test
        // reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        AccelerometerCallbackStub listener = new AccelerometerCallbackStub() {
            public void onStateChanged(int state) {
                calls.add("state " + state);
            }

            public void onProgressChanged(int progress) {
                calls.add("progress " + progress);
            }

            public void onSessionEnded() {
                calls.add("session");
            }

            // The stub is its own binder, so the service receives this object in process.
            public IBinder asBinder() {
                return this;
            }
        };
        // Code 4 registers the listener's binder with the service.
        transact(binder, 4, data -> data.writeStrongBinder(listener));
        return calls;
    }

    @Test
    public void binderAnswersAndPersistsEachSetting() throws Exception {
        login();
        IBinder binder = create().onBind(new Intent());
        List<String> calls = listen(binder);
        GeroAccelerometerServiceUtils.startDataCapture(context);
        handleNextStarted();
        walk(40);
        // Codes 1, 2 and 3 return the state, the activity type (UNKNOWN before any result) and a
        // non-negative elapsed time.
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, transact(binder, 1, null).readInt());
        assertEquals(DetectedActivity.UNKNOWN, transact(binder, 2, null).readInt());
        assertTrue(transact(binder, 3, null).readLong() >= 0);
        assertEquals(List.of("state 1", "session", "session", "session"), calls);

        transact(binder, 7, data -> data.writeFloat(22.5f));
        // The second value, 60, is refused, so both the getter and the running detector keep 22.5.
        transact(binder, 7, data -> data.writeFloat(60f));
        assertEquals(22.5f, transact(binder, 6, null).readFloat(), 0f);
        assertEquals(22.5f, service.stepDetector.peakThreshold, 0f);
        // Each setter updates the running detector at once; the values set with codes 9, 13 and 15
        // are read back with 8, 12 and 14 below.
        transact(binder, 9, data -> data.writeInt(45));
        assertEquals(45, service.stepDetector.sleepThreshold);
        transact(binder, 13, data -> data.writeInt(90));
        transact(binder, 15, data -> data.writeInt(50));

        // Removed through a new proxy of the same binder: nothing more reaches it.
        transact(binder, 5, data -> data.writeStrongBinder(null));
        // A null binder removes nothing; the callback is still set.
        assertNotNull(service.callback);
        // The binder of the stored callback matches the registered one, so it is removed.
        transact(binder, 5, data -> data.writeStrongBinder(service.callback.asBinder()));
        assertNull(service.callback);
        int heard = calls.size();
        GeroAccelerometerServiceUtils.stopDataCapture(context);
        handleNextStarted();
        // No callback reaches the listener after removal, although the stop changes the state.
        assertEquals(heard, calls.size());
        // Setting the constant mode starts capture again, even after the stop.
        transact(binder, 11, data -> data.writeInt(GeroAccelerometerService.MODE_ACCELEROMETER_CONSTANT));
        assertEquals(GeroAccelerometerService.STATE_SERVICE_STARTED, service.state);
        assertTrue(shadowOf(sensorManager).hasListener(service));

        // A later instance finds every setting.
        controller.destroy();
        // A new instance reads back every setting the earlier one persisted and applies the
        // threshold to its detector.
        IBinder later = create().onBind(new Intent());
        assertEquals(22.5f, transact(later, 6, null).readFloat(), 0f);
        assertEquals(22.5f, service.stepDetector.peakThreshold, 0f);
        assertEquals(45, transact(later, 8, null).readInt());
        assertEquals(GeroAccelerometerService.MODE_ACCELEROMETER_CONSTANT, transact(later, 10, null).readInt());
        assertEquals(90, transact(later, 12, null).readInt());
        assertEquals(50, transact(later, 14, null).readInt());
    }
}
