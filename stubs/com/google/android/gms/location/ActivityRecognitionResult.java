/*
 * Stand-in for the device's Google Play services (a device service, not served): a recognition
 * result, carried in the extras of the intent that delivers it.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    private static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
    private static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    /**
     * The extras that deliver this result.
     */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_TYPE, mostProbableActivity.getType())
                .putExtra(EXTRA_CONFIDENCE, mostProbableActivity.getConfidence());
    }
}
