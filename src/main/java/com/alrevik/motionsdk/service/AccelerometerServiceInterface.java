/*
 * Binder interface of the accelerometer service: it reads state and timing, registers a callback
 * listener, and gets or sets the stored settings. Declaration order matches transaction codes 1 to
 * 15 in AccelerometerServiceStub.
 */
package com.alrevik.motionsdk.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface AccelerometerServiceInterface extends IInterface {
    int getState() throws RemoteException;

    int getStepWindow() throws RemoteException;

    /**
     * AccelerometerServiceImpl returns this in whole seconds.
     */
    long getElapsedTime() throws RemoteException;

    /**
     * AccelerometerServiceImpl keeps a single listener.
     */
    void addListener(AccelerometerCallback callback) throws RemoteException;

    void removeListener(AccelerometerCallback callback) throws RemoteException;

    float getSensitivity() throws RemoteException;

    void setSensitivity(float sensitivity) throws RemoteException;

    int getSleepNotificationTime() throws RemoteException;

    void setSleepNotificationTime(int time) throws RemoteException;

    int getCaptureMode() throws RemoteException;

    void setCaptureMode(int mode) throws RemoteException;

    int getMaxRecordingTime() throws RemoteException;

    void setMaxRecordingTime(int time) throws RemoteException;

    int getDesiredHz() throws RemoteException;

    void setDesiredHz(int hz) throws RemoteException;
}
