/*
 * Reacts to power broadcasts for GeroAccelerometerService. Unplugging restarts capture that was
 * paused for low battery, and a battery update while discharging below 20% pauses it.
 */
package com.alrevik.motionsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class PowerReceiver extends BroadcastReceiver {
    final GeroAccelerometerService service;

    PowerReceiver(GeroAccelerometerService service) {
        this.service = service;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        float batteryLevel = GeroAccelerometerService.getBatteryLevel(intent);
        // A missing status extra reads as -1, which counts as not charging.
        int status = intent.getIntExtra("status", -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING)
                || (status == BatteryManager.BATTERY_STATUS_FULL);
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // Restart capture after unplugging unless the battery is low
            if ((batteryLevel == -1.0F)
                    || (batteryLevel >= 0.2F)) {
                // Reached when the level is -1, which counts as unknown, or at least 0.2; only a
                // low-battery pause is undone.
                if (service.state == GeroAccelerometerService.STATE_SERVICE_PAUSED_LOW_BATTERY) {
                    service.startCapture();
                }
            }
        } else if ((Intent.ACTION_BATTERY_CHANGED.equals(action)) && (!isCharging) && (batteryLevel < 0.2F)) {
            // A level of -1 is below 0.2, so an unknown level while not charging also pauses here.
            service.pauseForLowBattery();
        }
    }
}
