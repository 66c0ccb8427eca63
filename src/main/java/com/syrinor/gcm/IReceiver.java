/*
 * On the Stub side, a transaction's interface token is checked, the Intent is rebuilt, and the
 * boolean result is written back. The Proxy writes the same layout and blocks in transact until
 * the reply arrives. Both sides must agree on that layout: token, a 0/1 null flag, the Intent,
 * then a reply holding an exception header followed by an int.
 */
package com.syrinor.gcm;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with the single call receiveMessage, split into a local Stub and a remote
 * Proxy. A screen hands one to the push service through IMessageConnection.setReceiver and
 * answers true when it has handled the push itself.
 */
public interface IReceiver extends IInterface {
    public abstract boolean receiveMessage(Intent intent) throws RemoteException;

    public abstract static class Stub extends Binder implements IReceiver {
        /**
         * This is the interface token that the Proxy writes and enforceInterface checks, so both
         * ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.syrinor.gcm.IReceiver";

        static final int TRANSACTION_receiveMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IReceiver interface, generating a proxy if needed.
         */
        public static IReceiver asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the Stub's own process this yields the Stub itself, so calls skip parceling;
            // across processes a Proxy wraps the binder instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IReceiver))) {
                return ((IReceiver) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_receiveMessage: {
                    // Throws SecurityException when the token written by the caller is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Intent _arg0;
                    // A leading 0 stands for a null intent.
                    if ((0 != data.readInt())) {
                        _arg0 = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean _result = this.receiveMessage(_arg0);
                    // The exception header must come before the result, because the Proxy reads it
                    // first with readException.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes other than the two above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IReceiver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean receiveMessage(Intent intent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((intent != null)) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous, so _reply is filled when transact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_receiveMessage, _data, _reply, 0);
                    // Rethrows any exception the remote side reported, before the result int is
                    // read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
