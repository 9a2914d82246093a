/*
 * Binder IPC contract for a single one-way notification, didShutdown, which StreamService sends to
 * each bound client's error callback. A client implements Stub and passes its binder inside
 * IPrironoService.startPrironoClient. The receiving side wraps that binder with asInterface, which
 * gives back the object itself within one process and a Proxy that marshals the call otherwise.
 * Proxy and onTransact must use the same DESCRIPTOR token.
 */
package com.prirono.android.service;

import android.os.IInterface;

public interface IErrorCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IErrorCallback {
        private static final String DESCRIPTOR = "com.prirono.android.service.IErrorCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface in asInterface return
            // this object directly for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.prirono.android.service.IErrorCallback
         * interface, generating a proxy if needed.
         */
        public static IErrorCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IErrorCallback))) {
                return ((IErrorCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
                int code,
                android.os.Parcel data,
                android.os.Parcel reply,
                int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; no interface token is read for this
                // code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_didShutdown: {
                    // enforceInterface rejects a parcel whose token is not DESCRIPTOR, so the code
                    // FIRST_CALL_TRANSACTION, shared with other interfaces, is not taken for
                    // another interface's call. Nothing is written to reply because the call is
                    // one-way.
                    data.enforceInterface(DESCRIPTOR);
                    this.didShutdown();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * IErrorCallback implementation proxy.
         */
        private static class Proxy implements IErrorCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void didShutdown()
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for
                    // didShutdown to run. StreamService treats a RemoteException from this call as
                    // a dead client and drops the callback.
                    mRemote.transact(Stub.TRANSACTION_didShutdown, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_didShutdown = (android.os.IBinder
                .FIRST_CALL_TRANSACTION + 0);
    }

    public void didShutdown()
            throws android.os.RemoteException;
}
