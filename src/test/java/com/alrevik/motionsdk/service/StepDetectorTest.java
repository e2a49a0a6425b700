/*
 * Drives StepDetector with made-up accelerometer readings under Robolectric: a triangle wave on z
 * stands for a walk, and gravity with slight noise stands for a phone lying still. Each test feeds
 * readings through detectStep or recordMotion, then reads the totals with takeStepsAndEvents,
 * whose pair holds steps in first and events in second. The sleep test also checks the broadcast
 * the detector sends when movement follows enough idle takes.
 */
package com.alrevik.motionsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final StepDetector detector = new StepDetector();

    /**
     * Only z varies while x and y stay 0, so any change the detector sees comes from z alone.
     */
    private static SensorEvent event(float z) {
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, z}).build();
    }

    /** Sample i of a walk: z swings 2.5 times scale about gravity, a turn every 5 samples. */
    private static SensorEvent swing(int i, float scale) {
        // Each cycle has ten samples: phases 0 to 4 give -2.5 to 1.5, and phases 5 to 9 give 2.5
        // down to -1.5. With scale 2, z runs from 4.8 at phase 0 to 14.8 at phase 5.
        int phase = i % 10;
        return event(9.8f + (phase < 5 ? phase - 2.5f : 7.5f - phase) * scale);
    }

    @Test
    public void countsTheStepsOfAWalkAndNoneStandingStill() {
        int steps = 0;
        // The 100 samples make ten full cycles. The test expects 9 detections, and a taken step
        // count of 18, which is twice the detections.
        for (int i = 0; i < 100; i++) {
            if (detector.detectStep(swing(i, 2))) {
                steps++;
            }
        }
        assertEquals(9, steps);
        assertEquals(18, (int) detector.takeStepsAndEvents(context).first);
        // A phone lying still reads gravity and a little noise.
        StepDetector still = new StepDetector();
        for (int i = 0; i < 100; i++) {
            // i * 7 % 5 cycles through 0, 2, 4, 1, 3, so z stays within 9.8 ± 0.04.
            assertFalse(still.detectStep(event(9.8f + 0.02f * (i * 7 % 5 - 2))));
        }
        assertEquals(0, (int) still.takeStepsAndEvents(context).first);
    }

    @Test
    public void smallSwingsAreNoStepsUntilTheThresholdIsLowered() {
        // With scale 1, z only spans 7.3 to 12.3, which the default threshold counts as no steps.
        for (int i = 0; i < 100; i++) {
            detector.detectStep(swing(i, 1));
        }
        assertEquals(0, (int) detector.takeStepsAndEvents(context).first);
        // Lowering peakThreshold to 4.44 on the same detector makes the same small walk register
        // steps.
        detector.peakThreshold = 4.44f;
        for (int i = 0; i < 100; i++) {
            detector.detectStep(swing(i, 1));
        }
        assertTrue(detector.takeStepsAndEvents(context).first > 0);
    }

    @Test
    public void movementAfterEnoughIdleMinutesEndsASleep() {
        detector.sleepThreshold = 3;
        detector.takeStepsAndEvents(context);
        detector.takeStepsAndEvents(context);
        // With sleepThreshold 3, two idle takes plus one event counted by hand give an events
        // count of 1, and no broadcast yet.
        detector.incrementEventCount();
        assertEquals(1, (int) detector.takeStepsAndEvents(context).second);
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());

        for (int i = 0; i < 3; i++) {
            detector.takeStepsAndEvents(context);
        }
        // After three more idle takes, one strong reading (z of 20) counts as motion. The next
        // take then broadcasts the end of the sleep, addressed only to this app's package.
        detector.recordMotion(event(20f));
        detector.takeStepsAndEvents(context);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(GeroAccelerometerService.ACTION_SIGNIFICANT_MOVEMENT_AFTER_SLEEP, intent.getAction());
        assertEquals(context.getPackageName(), intent.getPackage());
        long end = intent.getLongExtra(GeroAccelerometerService.EXTRA_SLEEP_END_TIME, 0);
        // The sleep is expected to begin sleepThreshold minutes before it ends: 3 × 60 = 180
        // apart.
        assertEquals(end - 180, intent.getLongExtra(GeroAccelerometerService.EXTRA_SLEEP_START_TIME, 0));
    }
}
