/*
 * Sends each callback across a binder as a one-way transaction, so the calling side never waits
 * for the listener. Each method fills a pooled parcel with the descriptor token and any int
 * argument. It then transacts with a code that must match the case numbers in
 * AccelerometerCallbackStub.onTransact: 1 for state, 2 for progress, 3 for session end.
 */
package com.alrevik.motionsdk.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AccelerometerCallbackProxy implements AccelerometerCallback {
    private IBinder remote;

    AccelerometerCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final void onStateChanged(int state) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token lets the receiving stub's enforceInterface reject parcels meant for
            // another interface.
            data.writeInterfaceToken("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
            data.writeInt(state);
            // transact returns without waiting, so no reply parcel is needed.
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }

    @Override
    public final void onProgressChanged(int progress) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
            data.writeInt(progress);
            remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final void onSessionEnded() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.alrevik.motionsdk.service.IGeroAccelerometerServiceCallback");
            remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
