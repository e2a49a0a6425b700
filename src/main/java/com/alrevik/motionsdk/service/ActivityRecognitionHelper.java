/*
 * Stops activity recognition updates for a PendingIntent through a short-lived Play services
 * client. connect stores the intent and connects, and the work happens in onConnected. After that
 * the client is dropped, so the next connect builds a new one.
 */
package com.alrevik.motionsdk.service;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;

final class ActivityRecognitionHelper implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private Context context;
    private PendingIntent pendingIntent;
    private ActivityRecognitionClient client;

    public ActivityRecognitionHelper(Context context) {
        this.context = context;
        this.client = null;
    }

    // Once connected, the activity updates bound to this intent are removed
    public final void connect(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        getClient().connect();
    }

    private ActivityRecognitionClient getClient() {
        if (client == null) {
            client = new ActivityRecognitionClient(context, this, this);
        }
        return client;
    }

    /**
     * A failed connection is ignored, so the updates stay registered and the intent stays live.
     */
    public final void onConnectionFailed(ConnectionResult connectionResult) {}

    public final void onConnected(Bundle connectionHint) {
        client.removeActivityUpdates(pendingIntent);
        // Once cancelled, the intent can no longer be used by anything that still holds it.
        pendingIntent.cancel();
        getClient().disconnect();
        client = null;
    }

    public final void onDisconnected() {
        client = null;
    }
}
