/*
 * Runs the SDK end to end in one Robolectric test and prints what it sees instead of asserting it.
 * A local CloudServer with a temporary upload folder answers the account calls, which register and
 * log in a user. The service is then built from the intent that startDataCapture queued. It is fed
 * 30 Hz accelerometer events on the shadow clock and read back through its binder, the
 * StepsProvider rows and the files folder. Finally the logout intent is handed to the same running
 * service.
 */
package com.alrevik.motionsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alrevik.common.AppEnvironment;
import com.alrevik.motionsdk.service.AccelerometerServiceInterface;
import com.alrevik.motionsdk.service.GeroAccelerometerService;
import com.alrevik.motionsdk.service.GeroAccelerometerServiceUtils;
import com.alrevik.motionsdk.storage.StepsDbManager;
import com.alrevik.motionsdk.storage.StepsProvider;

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

import cloudserver.CloudServer;

/**
 * The SDK at work: an app registers, logs in, records a short walk and reads its minute rows.
 * Robolectric plays the Android host and the device's accelerometer; the cloud server is the
 * local replacement from stubs/. Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alrevik")
public class MotionExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer server = new CloudServer(0, Files.createTempDirectory("uploads").toFile());
        // Called before the urls are set, in the same order as AccountTest's setup, whose comment
        // says this first call loads the SDK's environment.
        System.out.println("has credentials: " + GeroAccelerometerServiceUtils.hasCredentials(app));
        AppEnvironment.setCloudUrl(server.getUrl());
        AppEnvironment.setUploadUrl(server.getUrl());
        System.out.println("cloud server: " + server.getUrl());

        // false asks for a female profile and true for a male one, as AccountTest checks. 61000 is
        // the weight, printed below in grams, and 168 the height in cm, which register requires to
        // lie between 50 and 250.
        int code = GeroAccelerometerServiceUtils.register(app, "ann@example.com", "secret1", "Ann", false, "1990-05-17", 61000, 168);
        System.out.println("register: " + code + " (RESPONSE_OK is " + GeroAccelerometerServiceUtils.RESPONSE_OK + ")");
        System.out.println("login: " + GeroAccelerometerServiceUtils.login(app, "ann@example.com", "secret1"));
        System.out.println("profile: " + GeroAccelerometerServiceUtils.getProfileInfo(app).getFirstName() + ", "
                + GeroAccelerometerServiceUtils.getProfileInfo(app).getWeight() + " g, "
                + GeroAccelerometerServiceUtils.getProfileInfo(app).getHeight() + " cm");

        // The host: a device clock at today, an accelerometer, and the service the app starts.
        ShadowSystemClock.advanceBy(Duration.ofMillis(new java.util.Date().getTime()));
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        GeroAccelerometerServiceUtils.startDataCapture(app);
        // Robolectric only records started services, so the intent startDataCapture queued is
        // taken here and handed to a service built from it, with startCommand run as the host
        // would.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<GeroAccelerometerService> host = Robolectric.buildService(GeroAccelerometerService.class, start)
                .create().startCommand(0, 1);

        // queryLocalInterface with the service's descriptor returns the in-process implementation
        // behind the binder, so the calls below reach it directly without parceling.
        AccelerometerServiceInterface service = (AccelerometerServiceInterface) host.get().onBind(start)
                .queryLocalInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
        System.out.println("state after start: " + service.getState());

        // Walking, a step a second, sampled at 30 Hz: a minute of rate calibration, then recording.
        for (int second = 0; second < 4 * 60 + 30; second++) {
            // Each outer pass is one simulated second of 30 samples, so the run covers 270 s and
            // 8100 events: the minute of calibration and three and a half minutes of recording.
            for (int i = 0; i < 30; i++) {
                // A triangle wave over 30 samples: i = 0 gives -2.5, i = 15 gives 2.5 and i = 29
                // about -2.17. So z runs from 4.8 to 14.8 m/s² and peaks once a second.
                float swing = (i < 15 ? i - 7.5f : 22.5f - i) / 3;
                ShadowSystemClock.advanceBy(Duration.ofMillis(33));
                shadowOf(sensorManager).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{0.3f, 0.1f, 9.8f + swing * 2}).build());
            }
            // 30 × 33 ms is 990 ms; these 10 ms bring each pass to exactly 1000 ms of device time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // The shadow clock moves without real time passing; this short real sleep lets the
            // service's capture thread catch up with the queued samples.
            Thread.sleep(5);
        }
        System.out.println("state while recording: " + service.getState() + ", elapsed time: " + service.getElapsedTime() + " s");

        try (Cursor cursor = app.getContentResolver().query(StepsProvider.CONTENT_URI, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                System.out.println("minute row: steps " + StepsDbManager.getSteps(cursor) + ", calories "
                        + StepsDbManager.getCalories(cursor) + ", distance " + StepsDbManager.getDistance(cursor) + " m, events "
                        + StepsDbManager.getEventsCount(cursor));
            }
        }
        File[] files = app.getFilesDir().listFiles();
        // ServiceTest expects a single .bin file during a recording, named after its start second,
        // so the first entry is the one being written.
        System.out.println("recording files: " + files.length + ", " + files[0].getName() + " holds " + files[0].length() + " bytes");

        GeroAccelerometerServiceUtils.logout(app);
        // logout only queues an intent for the service; passing it in with startId 2 lets the
        // running instance end capture and delete its data.
        host.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Gives the capture thread real time to stop before the state and the files folder are
        // read again.
        Thread.sleep(500);
        System.out.println("after logout: has credentials " + GeroAccelerometerServiceUtils.hasCredentials(app) + ", state "
                + service.getState() + ", recording files " + app.getFilesDir().list().length);
        host.destroy();
        server.stop();
    }
}
