/*
 * Defines a Binder interface with two calls, notificationFromOSM and responseFromOSM. Stub is the
 * receiving side: it decodes incoming transactions and dispatches them to the abstract methods.
 * Proxy is the sending side: it writes arguments into a Parcel and calls transact on the remote
 * binder. asInterface picks between them and returns the local object when the binder lives in the
 * same process. Both sides must use the same token, transaction codes and argument order.
 */
package com.zenvovo.onesignmobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallFromOSMService extends IInterface {
    void notificationFromOSM(int notification_id, String params) throws RemoteException;
    void responseFromOSM(long request_id, int result, String params) throws RemoteException;

    abstract class Stub extends Binder implements ICallFromOSMService {
        /**
         * Interface token written by Proxy and checked by enforceInterface in onTransact; both
         * processes must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.zenvovo.onesignmobile.aidl.ICallFromOSMService";

        /**
         * Codes must match between Proxy and onTransact: notificationFromOSM is
         * FIRST_CALL_TRANSACTION and responseFromOSM is the next one.
         */
        static final int TRANSACTION_notificationFromOSM = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_responseFromOSM = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it to
            // same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallFromOSMService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder belongs to this process, so calls go straight to
            // it without marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallFromOSMService) {
                return (ICallFromOSMService) iin;
            } else {
                return new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_notificationFromOSM:
                    // Throws SecurityException if the parcel's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: int, then string.
                    notificationFromOSM(data.readInt(), data.readString());
                    // Lets readException on the calling side see that the call completed without
                    // an exception.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_responseFromOSM:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads long, int, string, matching the writes in Proxy.responseFromOSM.
                    responseFromOSM(data.readLong(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ICallFromOSMService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notificationFromOSM(int notification_id, String params) throws RemoteException {
                // Parcels come from a pool and are returned in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(notification_id);
                    data.writeString(params);
                    // Flag 0 makes the call synchronous: this thread blocks until the remote side
                    // replies.
                    mRemote.transact(TRANSACTION_notificationFromOSM, data, reply, 0);
                    // Rethrows on this side any exception the remote side reported in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void responseFromOSM(long request_id, int result, String params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(request_id);
                    data.writeInt(result);
                    data.writeString(params);
                    mRemote.transact(TRANSACTION_responseFromOSM, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
