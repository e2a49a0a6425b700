/*
 * Dispatches incoming binder transactions to the accelerometer service methods. Each numbered case
 * checks the descriptor token, unpacks any argument from the data parcel and calls the abstract
 * method. It then writes a no-exception marker, followed by any result, to the reply. Subclasses
 * such as AccelerometerServiceImpl supply the behaviour, and codes 1 to 15 follow the declaration
 * order in AccelerometerServiceInterface.
 */
package com.alrevik.motionsdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AccelerometerServiceStub extends Binder implements AccelerometerServiceInterface {
    public AccelerometerServiceStub() {
        // Registering this object under the descriptor lets queryLocalInterface hand it back
        // directly to callers in the same process, so they skip parceling.
        attachInterface(this, "com.alrevik.motionsdk.service.IGeroAccelerometerService");
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            default:
                // Unknown codes go to Binder.onTransact, which handles the framework's standard
                // codes and returns false for the rest.
                return super.onTransact(code, data, reply, flags);
            // The reply to IBinder.INTERFACE_TRANSACTION carries the descriptor.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                return true;
            case 1:
                // enforceInterface throws SecurityException when the token written by the caller
                // differs from this descriptor, so the method is never reached with a foreign
                // parcel.
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int state = getState();
                // The no-exception marker must come before the value, because the caller reads the
                // exception status first and the result after it.
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            case 2:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int stepWindow = getStepWindow();
                reply.writeNoException();
                reply.writeInt(stepWindow);
                return true;
            case 3:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                // The elapsed time is a long, so it goes out with writeLong; the other getters
                // write ints or a float.
                long elapsedTime = getElapsedTime();
                reply.writeNoException();
                reply.writeLong(elapsedTime);
                return true;
            case 4:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                // A null binder becomes a null listener, and a remote binder becomes a new proxy
                // object on each call.
                addListener(AccelerometerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                removeListener(AccelerometerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                float sensitivity = getSensitivity();
                reply.writeNoException();
                reply.writeFloat(sensitivity);
                return true;
            case 7:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                // The float is read in the order the caller wrote it; setSensitivity may then
                // ignore it if it is out of range.
                setSensitivity(data.readFloat());
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int sleepNotificationTime = getSleepNotificationTime();
                reply.writeNoException();
                reply.writeInt(sleepNotificationTime);
                return true;
            case 9:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                setSleepNotificationTime(data.readInt());
                reply.writeNoException();
                return true;
            case 10:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int captureMode = getCaptureMode();
                reply.writeNoException();
                reply.writeInt(captureMode);
                return true;
            case 11:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                // setCaptureMode may start or pause capture, and that runs before the reply is
                // written.
                setCaptureMode(data.readInt());
                reply.writeNoException();
                return true;
            case 12:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int maxRecordingTime = getMaxRecordingTime();
                reply.writeNoException();
                reply.writeInt(maxRecordingTime);
                return true;
            case 13:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                setMaxRecordingTime(data.readInt());
                reply.writeNoException();
                return true;
            case 14:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                int desiredHz = getDesiredHz();
                reply.writeNoException();
                reply.writeInt(desiredHz);
                return true;
            case 15:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerService");
                setDesiredHz(data.readInt());
                reply.writeNoException();
                return true;
        }
    }
}
