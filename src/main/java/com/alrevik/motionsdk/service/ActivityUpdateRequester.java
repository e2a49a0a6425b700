/*
 * Registers for activity recognition updates that Play services delivers to
 * GeroAccelerometerService. connectClient starts a connection. onConnected creates or reuses the
 * PendingIntent, asks for updates every 5,000 ms and disconnects at once. onDisconnected drops the
 * client, so the next connect builds a fresh one.
 */
package com.alrevik.motionsdk.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

final class ActivityUpdateRequester implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private Context context;
    private ActivityRecognitionClient client;
    private PendingIntent pendingIntent;

    public ActivityUpdateRequester(Context context) {
        this.context = context;
        this.pendingIntent = null;
        this.client = null;
    }

    public final void connectClient() {
        getClient().connect();
    }

    /**
     * Null until onConnected has run once, since the intent is only built there.
     */
    public final PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    private ActivityRecognitionClient getClient() {
        if (client == null) {
            client = new ActivityRecognitionClient(context, this, this);
        }
        return client;
    }

    public final void onConnected(Bundle connectionHint) {
        PendingIntent updateIntent = obtainPendingIntent();
        getClient().requestActivityUpdates(5000L, updateIntent);
        getClient().disconnect();
    }

    public final void onDisconnected() {
        client = null;
    }

    /**
     * A failed connection is ignored, so no updates are requested, and getPendingIntent stays null
     * if this was the first attempt.
     */
    public final void onConnectionFailed(ConnectionResult connectionResult) {}

    // Reuses the stored intent or creates one that delivers activity changes to the service
    private PendingIntent obtainPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context,
                GeroAccelerometerService.class);
        intent.setAction("com.alrevik.motionsdk.service.ACTION_ACTIVITY_CHANGED");
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras
        // with this intent's.
        pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}
