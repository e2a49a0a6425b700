/*
 * Stand-in for the device's Google Play services (a device service, not served): connects at
 * once, keeps the PendingIntents that updates are requested for, and delivers a result to each of
 * them as the device would.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static final List<PendingIntent> updateIntents = new ArrayList<>();

    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        callbacks.onConnected(null);
    }

    public void disconnect() {
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (updateIntents) {
            updateIntents.remove(callbackIntent);
            updateIntents.add(callbackIntent);
        }
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (updateIntents) {
            updateIntents.remove(callbackIntent);
        }
    }

    /**
     * Sends the result to every PendingIntent that updates are requested for; returns how many.
     */
    public static int deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        synchronized (updateIntents) {
            for (PendingIntent intent : updateIntents) {
                intent.send(context, 0, result.toIntent());
            }
            return updateIntents.size();
        }
    }
}
