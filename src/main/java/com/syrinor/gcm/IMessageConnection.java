/*
 * A Binder interface with a single call, setReceiver, which hands an IReceiver from one process to
 * another. Stub is the base class for the implementing side: onTransact reads incoming parcels and
 * dispatches them to setReceiver. asInterface returns the local object when the binder lives in
 * the same process; otherwise it wraps the binder in Proxy. Proxy writes the descriptor token and
 * the receiver's binder into a Parcel and transacts. Both sides must use the same DESCRIPTOR and
 * transaction code, because onTransact checks the token before it reads the parcel.
 */
package com.syrinor.gcm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageConnection extends IInterface {
    public abstract void setReceiver(IReceiver receiver) throws RemoteException;

    public abstract static class Stub extends Binder implements IMessageConnection {
        private static final String DESCRIPTOR = "com.syrinor.gcm.IMessageConnection";

        /**
         * Proxy sends this code and onTransact switches on it, so the two must stay equal.
         */
        static final int TRANSACTION_setReceiver = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so they skip Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMessageConnection interface, generating a
         * proxy if needed.
         */
        public static IMessageConnection asInterface(IBinder obj) {
            // A null binder maps to a null interface rather than to a Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMessageConnection))) {
                return ((IMessageConnection) iin);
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
                // Answers the standard descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setReceiver: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    IReceiver _arg0;
                    _arg0 = IReceiver.Stub.asInterface(data.readStrongBinder());
                    this.setReceiver(_arg0);
                    // Pairs with readException in Proxy, which checks this header after transact
                    // returns.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this interface does not handle fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMessageConnection {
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
            public void setReceiver(IReceiver receiver) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null receiver is sent as a null binder.
                    _data.writeStrongBinder((((receiver != null)) ? (receiver.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setReceiver, _data, _reply, 0);
                    // Rethrows on the calling side any exception that the remote side wrote into
                    // the reply.
                    _reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
