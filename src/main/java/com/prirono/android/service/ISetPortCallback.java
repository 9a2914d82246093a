/*
 * Binder IPC contract for a one-way setPort(int) notification, which StreamService uses to tell
 * each registered client the port its Prirono client reports. StreamService sends the value at
 * once when a callback is added while the port is positive, and to every listener each time
 * onOsaPort reports a port. The layout mirrors IErrorCallback: Stub on the receiving side, Proxy
 * on the sending side, joined by the DESCRIPTOR token.
 */
package com.prirono.android.service;

import android.os.IInterface;

public interface ISetPortCallback extends android.os.IInterface {

    public void setPort(int port) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISetPortCallback {
        private static final String DESCRIPTOR = "com.prirono.android.service.ISetPortCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.prirono.android.service.ISetPortCallback
         * interface, generating a proxy if needed.
         */
        public static ISetPortCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISetPortCallback))) {
                return ((ISetPortCallback) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setPort: {
                    // The token check keeps a parcel meant for another interface, which also uses
                    // the code FIRST_CALL_TRANSACTION, from being read as a port.
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read from the position where Proxy wrote it, right after the
                    // token. No reply is written because the call is one-way.
                    int port = data.readInt();
                    this.setPort(port);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * ISetPortCallback implementation proxy.
         */
        private static class Proxy implements ISetPortCallback {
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
            public void setPort(int port)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(port);
                    // One-way: the caller does not wait for the client's setPort to finish, and
                    // the client cannot send back a value or an exception.
                    mRemote.transact(Stub.TRANSACTION_setPort, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_setPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
