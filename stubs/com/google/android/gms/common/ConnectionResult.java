/*
 * Stand-in for the device's Google Play services (a device service, not served): the result of a
 * connection attempt.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
