/*
 * Binder IPC contract through which a client bound to StreamService hands over two callback
 * binders, one for the port and one for shutdown notice. Unlike the two callback interfaces, this
 * call is synchronous: Proxy blocks in transact until the stub has run the method and written a
 * reply. Proxy must write the two binders in the same order that onTransact reads them back.
 */
package com.prirono.android.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPrironoService extends android.os.IInterface {

    /**
     * StreamService's implementation only queues the two callbacks for registration on its handler
     * thread and returns at once.
     */
    public void startPrironoClient(ISetPortCallback osaPortCb, IErrorCallback errorCb) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IPrironoService {
        private static final String DESCRIPTOR = "com.prirono.android.service.IPrironoService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPrironoService interface,
         * generating a proxy if needed.
         */
        public static IPrironoService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPrironoService))) {
                return ((IPrironoService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startPrironoClient: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder written by Proxy reads back as null, and asInterface passes
                    // null through, so either callback may arrive here as null.
                    ISetPortCallback osaPortCb = ISetPortCallback.Stub.asInterface(data.readStrongBinder());
                    IErrorCallback errorCb = IErrorCallback.Stub.asInterface(data.readStrongBinder());
                    this.startPrironoClient(osaPortCb, errorCb);
                    // Marks the reply as carrying no exception; Proxy's readException checks this
                    // marker.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * IPrironoService implementation proxy.
         */
        private static class Proxy implements IPrironoService {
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
            public void startPrironoClient(ISetPortCallback osaPortCb, IErrorCallback errorCb) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of failing here.
                    _data.writeStrongBinder((osaPortCb != null) ? osaPortCb.asBinder() : null);
                    _data.writeStrongBinder((errorCb != null) ? errorCb.asBinder() : null);
                    // Flags of 0 make this a blocking two-way call that fills _reply.
                    mRemote.transact(Stub.TRANSACTION_startPrironoClient, _data, _reply, 0);
                    // Rethrows on this side any exception that the remote stub recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from Parcel's pool and go back to it in finally, even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_startPrironoClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
