/*
 * Records accelerometer samples in a background Android service that is driven by start intents.
 * onStartCommand dispatches start, stop, logout and activity-recognition intents, and treats any
 * other intent as a restart that resumes or ends capture according to the persisted run state.
 * While capture runs, onSensorChanged first spends about a minute measuring the real sample rate.
 * After that it encodes each sample and appends it to dataQueue for a RecordingThread. The running
 * flag, the state value and dataQueue are shared between the sensor callback, the intent handlers
 * and that thread. Every stop or pause notifies on dataQueue so that a waiting thread wakes.
 */
package com.alrevik.motionsdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alrevik.common.serverapi.data.ProfileInfo;
import com.alrevik.motionsdk.storage.StepsDbManager;
import com.alrevik.motionsdk.storage.StepsProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * GeroAccelerometerService - implementation of background service,
 * that records accelerometer data.
 */
public class GeroAccelerometerService extends Service implements SensorEventListener {

    public final static String ACTION_SIGNIFICANT_MOVEMENT_AFTER_SLEEP = "com.alrevik.motionsdk.service.ACTION_SIGNIFICANT_MOVEMENT_AFTER_SLEEP";
    public static final String EXTRA_SLEEP_START_TIME = "com.alrevik.motionsdk.service.EXTRA_SLEEP_START_TIME";
    public static final String EXTRA_SLEEP_END_TIME = "com.alrevik.motionsdk.service.EXTRA_SLEEP_END_TIME";

    /**
     * Handled by onStartCommand. ACTION_STOP_SERVICE and ACTION_LOGOUT both call stopCapture, and
     * only the logout action sets sleepPending.
     */
    public final static String ACTION_START_SERVICE = "com.alrevik.motionsdk.service.ACTION_START_SERVICE";
    public final static String ACTION_STOP_SERVICE = "com.alrevik.motionsdk.service.ACTION_STOP_SERVICE";
    public final static String ACTION_ACTIVITY_CHANGED = "com.alrevik.motionsdk.service.ACTION_ACTIVITY_CHANGED";
    public final static String ACTION_LOGOUT = "com.alrevik.motionsdk.service.ACTION_LOGOUT";

    /**
     * Values for state, reported through callback.onStateChanged. The low-battery and not-walking
     * pauses also stop an intent-less restart from resuming capture.
     */
    public static final int STATE_SERVICE_STOPPED = 0;
    public static final int STATE_SERVICE_STARTED = 1;
    public static final int STATE_SERVICE_PAUSED_LOW_BATTERY = 2;
    public static final int STATE_SERVICE_PAUSED_AUTH_ERROR = 3;
    public static final int STATE_SERVICE_PAUSED_NOT_WALKING = 4;

    /**
     * Copied into stepDetector.sleepThreshold when no preference is stored.
     */
    public static final int DEFAULT_SLEEP_NOTIFICATION_TIME_MIN = 30;

    /**
     * Walking-only mode lets activity results pause and resume capture, and it enables the daily
     * limit in stopIfRecordingLimitReached.
     */
    public static final int MODE_ACCELEROMETER_CONSTANT = 0;
    public static final int MODE_ACCELEROMETER_WALKING_ONLY = 1;

    /**
     * startCapture turns this into a sampling period in microseconds, so 30 Hz gives 1e6 / 30 =
     * 33333 µs.
     */
    public static final int DEFAULT_HZ = 30;

    /**
     * keep the service running
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Sensor manager used to set/start/stop listening to the sensor
     */
    SensorManager sensorManager;

    /**
     * Current state of the service.
     *
     * @see #STATE_SERVICE_STOPPED
     * @see #STATE_SERVICE_STARTED
     * @see #STATE_SERVICE_PAUSED_LOW_BATTERY
     */
    int state = STATE_SERVICE_STOPPED;

    /**
     * Whether the service is capturing data.
     */
    boolean running;

    /**
     * Queue to hold latest events. Allows async IO.
     */
    final LinkedList<Object> dataQueue = new LinkedList<Object>();

    /**
     * The data capturing thread.
     */
    RecordingThread captureThread;

    /**
     * The callback to be notified of state and activity changes.
     */
    AccelerometerCallback callback;

    /**
     * Whether the user is currently detected as walking.
     */
    boolean walking = true;
    /**
     * These defaults stay in place when there is no profile. onStartCommand converts the profile
     * weight from grams by integer division, so 72500 becomes 72 kg.
     */
    int weightKg = 60;
    int heightCm = 180;

    /**
     * Motion detector; also tracks the sleep notification time.
     */
    StepDetector stepDetector = new StepDetector();

    private Sensor accelerometer;
    private long sampleCount;
    /**
     * A value of 0 means no calibration window is open. It is reset whenever a sample arrives
     * while capture is not running.
     */
    long hzStartTime;
    long lastSummaryTime;
    /**
     * Holds 0 until the first calibration ends. The result is persisted and read back in onCreate.
     * Logout clears the preference file, so a later onCreate reads 0 and calibrates again.
     */
    int measuredHz;
    AlarmManager alarmManager;
    /**
     * Fires the service with an action-less intent every minute while capture runs, which reaches
     * the restart branch of onStartCommand.
     */
    private PendingIntent pollIntent;
    PendingIntent sleepIntent;
    int sleepNotificationMin;
    int captureMode;
    float stepSensitivity;
    /**
     * Measured in minutes and compared with today's row count divided by 60.
     */
    int maxRecordingMin;
    int activityType = DetectedActivity.UNKNOWN;
    boolean male;
    long lastWriteTime;
    /**
     * Samples are queued only while this is true.
     */
    boolean recording;
    int currentMinute;
    int desiredHz;
    private ActivityUpdateRequester activityUpdates;
    private ActivityRecognitionHelper activityRemover;

    /**
     * Set when capture was stopped because of a logout.
     */
    boolean sleepPending;

    /**
     * Registered in startCapture. onDestroy catches IllegalArgumentException on unregister because
     * capture may never have started.
     */
    private BroadcastReceiver batteryReceiver = new PowerReceiver(this);

    /**
     * Every client gets this binder from onBind.
     */
    private final AccelerometerServiceStub binder = new AccelerometerServiceImpl(this);


    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // With reference counting off, a single release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE);
        // The default of 0 forces a one-minute rate calibration before any sample is queued.
        measuredHz = settings.getInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_SERVICE_HZ", 0);
        Intent intent = new Intent(getApplicationContext(), GeroAccelerometerService.class);
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        pollIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        sleepIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        sleepNotificationMin = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).getInt("com.alrevik.motionsdk.preferences.PREF_SLEEP_NOTIFICATION_TIME", DEFAULT_SLEEP_NOTIFICATION_TIME_MIN);
        captureMode = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).getInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_CAPTURE_MODE", MODE_ACCELEROMETER_WALKING_ONLY);
        maxRecordingMin = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).getInt("com.alrevik.motionsdk.preferences.PREF_MAX_RECORDING_TIME", 1);
        // The detector receives the tuning values here, so later preference changes take effect
        // only in a new service instance.
        stepDetector.sleepThreshold = sleepNotificationMin;
        stepSensitivity = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).getFloat("com.alrevik.motionsdk.preferences.PREF_STEP_SENSITIVITY", 10);
        stepDetector.peakThreshold = stepSensitivity;
        desiredHz = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).getInt("com.alrevik.motionsdk.preferences.PREF_DESIRED_HZ", DEFAULT_HZ);

        // Without Play services, walking keeps its initial true value, so every sample goes to
        // detectStep and activity results never pause capture.
        if (activityUpdates == null) {
            activityUpdates = new ActivityUpdateRequester(this);
            if (!isPlayServicesAvailable()) {
                walking = true;
            } else {
                activityUpdates.connectClient();
            }
        }
    }

    /**
     * Counts StepsProvider rows whose _id falls in [local midnight, next local midnight), with
     * both bounds in epoch seconds. A null cursor leaves the count at 0.
     */
    final int getTodayStepCount() {
        int count = 0;
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis() / 1000;
        // Adding DAY_OF_MONTH rolls over month ends, so 31 January becomes 1 February. The length
        // of the day follows the local calendar.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long end = calendar.getTimeInMillis() / 1000;
        Cursor c = null;
        try {
            c = getContentResolver().query(StepsProvider.CONTENT_URI, new String[]{"_id"},
                    "_id >= ? AND _id < ?",
                    new String[]{String.valueOf(start), String.valueOf(end)}, null);
            if (c != null) {
                count = c.getCount();
            }
        } finally {
            // Errors from close are swallowed so they cannot replace the count or an exception
            // from the query.
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } catch (Exception e) {
            }
        }
        return count;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // An unbind while capture is stopped or paused ends the service. While running, the
        // service keeps recording with no clients.
        if (!running)
            stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null)
            wakeLock.release();
        // Unregisters the listener and clears the capture fields so that no sensor callback runs
        // against a destroyed service.
        sensorManager.unregisterListener(this);
        running = false;
        state = STATE_SERVICE_STOPPED;
        captureThread = null;
        try {
            unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Set to true on the first activity result and cleared here.
        stepDetector.rateLimitDisabled = false;

        if (isPlayServicesAvailable() && activityUpdates != null) {
            if (activityRemover == null) {
                activityRemover = new ActivityRecognitionHelper(this);
            }

            // The helper receives the pending intent before it is cancelled. Both references are
            // dropped only when a pending intent existed.
            PendingIntent pendingIntent = activityUpdates.getPendingIntent();
            if (pendingIntent != null) {
                activityRemover.connect(pendingIntent);
                pendingIntent.cancel();
                activityUpdates = null;
                activityRemover = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart without a pending start delivers a null intent. That path does nothing
        // and only returns START_STICKY again.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START_SERVICE.equals(action)) {
                // Without a saved token, capture never starts and clients see
                // STATE_SERVICE_PAUSED_AUTH_ERROR.
                if (PrefsStore.getToken(getApplicationContext()) == null) {
                    state = STATE_SERVICE_PAUSED_AUTH_ERROR;
                    notifyStateChanged(STATE_SERVICE_PAUSED_AUTH_ERROR);
                } else {
                    // A repeated start while running is ignored, so profile values and the upload
                    // are refreshed only on a start from idle.
                    if (!running) {
                        ProfileInfo pi = PrefsStore.getProfileInfo(getApplicationContext());
                        if (pi != null) {
                            weightKg = pi.getWeight() > 0 ? (pi.getWeight() / 1000) : 60;
                            heightCm = pi.getHeight() > 0 ? pi.getHeight() : 180;
                            male = TextUtils.equals(pi.getGender(), "Male");
                        }
                        startCapture();
                        // Persisting 1 lets later action-less starts, such as the poll alarm,
                        // resume capture.
                        PrefsStore.setAccelerometerServiceRunState(getApplicationContext(), 1);
                        startUpload();
                    }
                }
            } else if (ACTION_STOP_SERVICE.equals(action) || ACTION_LOGOUT.equals(action)) {
                stopCapture(ACTION_LOGOUT.equals(action));
            } else if (ACTION_ACTIVITY_CHANGED.equals(action)) {
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                    int confidence = mostProbableActivity.getConfidence();
                    int activityType = mostProbableActivity.getType();

                    // Walking requires ON_FOOT at confidence 50 or more. ON_FOOT at 49 counts as
                    // not walking and can pause capture.
                    walking = activityType == DetectedActivity.ON_FOOT && confidence >= 50;
                    this.activityType = activityType;

                    // Any activity other than UNKNOWN or STILL counts as an event only at
                    // confidence 75 or more. A result at 60 still updates walking and the
                    // callback.
                    if (activityType != DetectedActivity.UNKNOWN && activityType != DetectedActivity.STILL && confidence >= 75)
                        stepDetector.incrementEventCount();
                    stepDetector.rateLimitDisabled = true;

                    // Results below 50 update the fields but are not reported to the callback.
                    if (confidence >= 50) {
                        try {
                            if (callback != null)
                                callback.onProgressChanged(activityType);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    // Capture resumes only from the not-walking pause. pauseCapture itself acts
                    // only when capture is running and started.
                    if (walking) {
                        if (captureMode == MODE_ACCELEROMETER_WALKING_ONLY && state == STATE_SERVICE_PAUSED_NOT_WALKING)
                            startCapture();
                    } else {
                        if ((state == STATE_SERVICE_STARTED || state == STATE_SERVICE_STOPPED) && captureMode == MODE_ACCELEROMETER_WALKING_ONLY) {
                            pauseCapture();
                        }
                    }
                }
            } else if (!running) {
                if (PrefsStore.getAccelerometerServiceRunState(getApplicationContext()) == 1) {
                    if (state != STATE_SERVICE_PAUSED_LOW_BATTERY && state != STATE_SERVICE_PAUSED_NOT_WALKING) {
                        startCapture();
                    }
                } else if (PrefsStore.getAccelerometerServiceRunState(getApplicationContext()) == 0) {
                    stopSelf();
                }
            }
        }
        return START_STICKY;
    }

    final void startCapture() {
        // A capture resumed during calibration starts a new window; no samples arrive while paused.
        if (measuredHz == 0) {
            hzStartTime = 0;
        }
        running = true;
        state = STATE_SERVICE_STARTED;
        notifyStateChanged(STATE_SERVICE_STARTED);
        // The period is given in microseconds. Registering again after a pause restarts sample
        // delivery.
        sensorManager.registerListener(this, accelerometer, (int) (1e6f / desiredHz));
        // The alarm is first cancelled, then set to fire one minute after start and every 60 s
        // after that.
        alarmManager.cancel(pollIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 60000, pollIntent);
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    private void stopCapture(boolean logout) {
        // Records whether this stop came from a logout.
        sleepPending = logout;
        running = false;
        state = STATE_SERVICE_STOPPED;
        notifyStateChanged(STATE_SERVICE_STOPPED);
        sensorManager.unregisterListener(this);
        // Persisting 0 makes the next action-less start call stopSelf instead of resuming capture.
        PrefsStore.setAccelerometerServiceRunState(getApplicationContext(), 0);
        // Wakes a thread waiting on dataQueue so that it can see that capture has stopped.
        synchronized (dataQueue) {
            dataQueue.notify();
        }
        alarmManager.cancel(pollIntent);
    }

    /**
     * Unlike stopCapture, this leaves the persisted run state unchanged. Only an activity result
     * showing walking resumes capture from this state.
     */
    final void pauseCapture() {
        if (running && state == STATE_SERVICE_STARTED) {
            running = false;
            state = STATE_SERVICE_PAUSED_NOT_WALKING;
            notifyStateChanged(STATE_SERVICE_PAUSED_NOT_WALKING);
            synchronized (dataQueue) {
                dataQueue.notify();
            }
            sensorManager.unregisterListener(this);
            alarmManager.cancel(pollIntent);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The detector sees every delivered sample, including ones that arrive before the
            // running check below. A detected step triggers callback.onSessionEnded.
            if (walking) {
                boolean stepDetected = stepDetector.detectStep(event);
                if (stepDetected) {
                    try {
                        if (callback != null)
                            callback.onSessionEnded();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else
                stepDetector.recordMotion(event);

            // Clearing hzStartTime makes a later calibration open a fresh window instead of
            // counting paused time.
            if (!running) {
                hzStartTime = 0;
                return;
            }

            // During calibration, samples are only counted and never queued. The rate is samples
            // divided by whole seconds. For example, 1830 samples over 61 s gives 30, which is
            // within 2 of the desired 30 Hz and snaps to it. 1500 samples over 60 s gives 25,
            // which is stored as is.
            if (measuredHz == 0) {
                if (hzStartTime == 0) {
                    hzStartTime = System.currentTimeMillis();
                    lastSummaryTime = System.currentTimeMillis();
                    sampleCount = 0;
                }
                sampleCount++;
                long delta = (System.currentTimeMillis() - hzStartTime) / 1000;
                if (delta >= 60) {
                    int measuredHz = (int) ((float) sampleCount / (float) delta);
                    if (Math.abs(desiredHz - measuredHz) <= 2) {
                        this.measuredHz = desiredHz;
                    } else {
                        this.measuredHz = measuredHz;
                    }

                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.alrevik.motionsdk", MODE_PRIVATE).edit();
                    editor.putInt("com.alrevik.motionsdk.preferences.PREF_ACCELEROMETER_SERVICE_HZ", this.measuredHz);
                    editor.apply();

                    // Adds the window length in whole seconds, for example 60 or 61.
                    PrefsStore.addRecordedTime(getApplicationContext(), delta);
                }
                // The sample that completes calibration is also dropped. Queuing starts with the
                // next sample.
                return;
            }

            // The thread is created lazily on the first calibrated sample and recreated after
            // onRecordingThreadEnded clears it.
            if (captureThread == null) {
                captureThread = new RecordingThread(this);
                captureThread.start();
            }
            if (recording) {
                // The three axis values are encoded into a byte array.
                byte[] data = PacketEncoder.encodeSample(event.values[0], event.values[1], event.values[2]);

                // The queue is unbounded. notify wakes one waiter each time a sample is appended.
                synchronized (dataQueue) {
                    dataQueue.addLast(data);
                    dataQueue.notify();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Callback failures are printed and ignored, so a state change never depends on the client.
     */
    void notifyStateChanged(int state) {
        try {
            if (callback != null)
                callback.onStateChanged(state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private boolean isPlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return ConnectionResult.SUCCESS == resultCode;
    }

    /**
     * A new upload task is executed each time ACTION_START_SERVICE starts capture from idle.
     */
    final void startUpload() {
        FileUploadTask ut = new FileUploadTask(this);
        ut.execute();
    }

    /**
     * Battery charge fraction taken from a battery-changed broadcast.
     */
    static float getBatteryLevel(Intent intent) {
        // Divides the level by the scale as a float, so a level of 45 on a scale of 100 gives
        // 0.45.
        return (float) intent.getIntExtra("level", -1) / intent.getIntExtra("scale", -1);
    }

    /**
     * Unlike pauseCapture, this keeps the poll alarm. onStartCommand's restart branch skips this
     * state, so alarm ticks do not resume capture.
     */
    final void pauseForLowBattery() {
        if (running && state == STATE_SERVICE_STARTED) {
            running = false;
            state = STATE_SERVICE_PAUSED_LOW_BATTERY;
            notifyStateChanged(STATE_SERVICE_PAUSED_LOW_BATTERY);
            synchronized (dataQueue) {
                dataQueue.notify();
            }
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Stops capture once today's recording limit is reached and schedules a restart at midnight.
     */
    final void stopIfRecordingLimitReached() {
        // Applies only in walking-only mode with a positive limit. With a limit of 1, 60 rows
        // today stop capture and 59 do not. The RTC alarm at next local midnight does not wake the
        // device; it starts the service when the device next wakes, and run state 1 lets that
        // start resume capture.
        if (captureMode == MODE_ACCELEROMETER_WALKING_ONLY && maxRecordingMin > 0 && getTodayStepCount() / 60 >= maxRecordingMin) {
            // stopCapture persists run state 0. The next line must come after it to restore 1, or
            // the midnight start would end the service.
            stopCapture(false);
            PrefsStore.setAccelerometerServiceRunState(getApplicationContext(), 1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), sleepIntent);
            stopSelf();
        }
    }

    /**
     * On logout, the recorded step rows go with the recording files.
     */
    final void clearRecordingData() {
        StepsDbManager.clearDatabase(getApplicationContext());
    }

    /**
     * Lets the next calibrated sample start a new recording thread.
     */
    final void onRecordingThreadEnded() {
        captureThread = null;
    }

    /**
     * Sets lastWriteTime, then writes an empty packet followed by a time packet that carries
     * measuredHz. The caller owns the stream, and IOException propagates to it.
     */
    final void writeFileHeader(FileOutputStream stream) throws IOException {
        lastWriteTime = System.currentTimeMillis();
        stream.write(PacketEncoder.createEmptyPacket());
        stream.write(PacketEncoder.createTimePacket(measuredHz));
    }

}
