/*
 * Counts steps and motion events from accelerometer samples and hands the totals out per polling
 * interval. detectStep averages the three axes into one signal, finds the points where it turns
 * between rising and falling, and counts a step when the gap between the latest up and down
 * turning points is large enough and fits the previous gap. At each turn it may also call
 * recordMotion, which counts at most one event per second. takeStepsAndEvents drains both counters
 * under the same lock, and the first drain with activity after sleepThreshold empty drains
 * broadcasts a sleep window to the app's own package.
 */
package com.alrevik.motionsdk.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.util.Pair;

final class StepDetector {

    /**
     * Number of idle ticks needed before movement is reported as the end of a sleep.
     */
    int sleepThreshold;

    /**
     * The change in acceleration we must see before registering a step.
     */
    float peakThreshold = 10;
    /**
     * 0 -> up, 1 -> down.
     */
    private float[] peaks = new float[2];

    private float offset = 240;
    private float scale = -4;
    private float lastDelta;
    private float lastSign;
    private float lastAverage;
    private int lastDirection = -1;
    private int stepCount;
    private int eventCount;
    boolean rateLimitDisabled = false;


    private int idleTicks;

    private long lastEventTime;

    /**
     * Increment event count
     */
    public synchronized void incrementEventCount() {
        eventCount++;
    }

    /**
     * Get amount of steps and motion events and reset counters.
     */
    public synchronized Pair<Integer, Integer> takeStepsAndEvents(Context context) {
        final int steps = stepCount;
        final int events = eventCount;
        if (steps == 0 && eventCount == 0) {
            idleTicks++;
        } else {
            if (idleTicks >= sleepThreshold) {
                final Intent intent = new Intent("com.alrevik.motionsdk.service.ACTION_SIGNIFICANT_MOVEMENT_AFTER_SLEEP");
                final long endTime = System.currentTimeMillis() / 1000;
                // Each empty drain counts as one minute, so with idleTicks 30 the reported sleep
                // began 1800 seconds before now.
                final long beginTime = endTime - idleTicks * 60;
                intent.putExtra("com.alrevik.motionsdk.service.EXTRA_SLEEP_START_TIME", beginTime);
                intent.putExtra("com.alrevik.motionsdk.service.EXTRA_SLEEP_END_TIME", endTime);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }

            idleTicks = 0;
        }

        stepCount = 0;
        eventCount = 0;

        // The reported step count is double the counted one, so 7 counted steps return 14; events
        // are returned unchanged.
        return Pair.create((int) (steps * 2.0f), events);
    }

    /**
     * Record motion event.
     */
    public synchronized void recordMotion(SensorEvent event) {
        if (System.currentTimeMillis() - lastEventTime < 1000L) {
            return;
        }
        lastEventTime = System.currentTimeMillis();
        final int dx = (int) event.values[0];
        final int dy = (int) event.values[1];
        final int dz = (int) event.values[2];
        // Axis values are truncated to ints before summing, so readings 3.9, -4.9 and 7.2 give 3 +
        // 4 + 7 = 14, which is not above 15 and counts no event.
        final int sm = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);

        if (sm > 15) {
            // here event got noticed
            eventCount++;
        }
    }

    /**
     * Checks if step has occurred.
     */
    public synchronized boolean detectStep(SensorEvent event) {
        boolean isStep = false;
        float vSum = 0;
        for (int i = 0; i < 3; i++) {
            // With offset 240 and scale -4, a reading of 9.8 maps to 240 - 39.2 = 200.8; larger
            // readings give smaller values.
            final float v = offset + event.values[i] * scale;
            vSum += v;
        }
        int k = 0;
        final float v = vSum / 3;

        final float direction = v > lastAverage ? 1 : (v < lastAverage ? -1 : 0);
        // A direction opposite the last one marks a turning point, and the previous average, which
        // was the extreme, is stored as the peak of that kind.
        if (direction == -lastSign) {

            if (!rateLimitDisabled) {
                recordMotion(event);
            }
            k = direction > 0 ? 0 : 1;
            peaks[k] = lastAverage;
            final float diff = Math.abs(peaks[k] - peaks[1 - k]);

            if (diff > peakThreshold) {
                // A step needs a big enough gap that also lies between two thirds and three times
                // the previous gap: with lastDelta 30, diff must fall between 20 and 90. Any
                // rejected turn clears lastDirection to -1, so the next qualifying turn is not
                // blocked by the alternation test.
                boolean isAlternating = lastDirection != (1 - k);
                boolean isNewPeak = diff > lastDelta * 2 / 3;
                boolean isNotContra = (lastDelta > diff / 3);

                if (isAlternating && isNewPeak && isNotContra) {
                    stepCount++;
                    isStep = true;
                    lastDirection = k;
                } else {
                    lastDirection = -1;
                }
            }
            lastDelta = diff;
        }

        lastSign = direction;
        lastAverage = v;
        return isStep;
    }

}
