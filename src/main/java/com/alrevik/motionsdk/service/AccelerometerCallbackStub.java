/*
 * Receives callback transactions on the listener side and turns them back into calls on the
 * abstract callback methods. It also converts a raw binder into a callback object. Codes 1, 2 and
 * 3 map to state, progress and session end, matching AccelerometerCallbackProxy.
 */
package com.alrevik.motionsdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AccelerometerCallbackStub extends Binder implements AccelerometerCallback {
    /**
     * Returns null for a null binder, and the local object when queryLocalInterface finds one that
     * implements the callback interface. Otherwise it returns a proxy that sends calls across the
     * binder.
     */
    public static AccelerometerCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
        if ((localInterface != null) && ((localInterface instanceof AccelerometerCallback))) {
            return (AccelerometerCallback) localInterface;
        }
        return new AccelerometerCallbackProxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            default:
                // Codes not listed here go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            case INTERFACE_TRANSACTION:
                reply.writeString("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
                return true;
            case 1:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
                onStateChanged(data.readInt());
                return true;
            case 2:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
                onProgressChanged(data.readInt());
                return true;
            case 3:
                data.enforceInterface("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
                onSessionEnded();
                return true;
        }
    }
}
