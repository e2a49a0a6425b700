/*
 * Callbacks the service sends to one listener: a new state, a progress value, and the end of a
 * session.
 */
package com.alrevik.motionsdk.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface AccelerometerCallback extends IInterface {
    void onStateChanged(int state) throws RemoteException;

    void onProgressChanged(int progress) throws RemoteException;

    void onSessionEnded() throws RemoteException;
}
