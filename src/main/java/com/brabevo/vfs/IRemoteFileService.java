/*
 * Declares a Binder interface for managing file systems by integer id, with a Stub that unmarshals
 * incoming transactions and dispatches them to the abstract methods. A caller writes the interface
 * token and the arguments into a Parcel under one of the transaction codes. onTransact checks the
 * token, reads the arguments in the same order and invokes the matching method on the implementing
 * service. It then writes a no-exception header followed by any result.
 */
package com.brabevo.vfs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteFileService extends IInterface {
    int addFileSystem(int id, String scheme);

    FileSystemInfo getFileSystem(int id);

    int getFileSystemId(String scheme);

    FileSystemInfo[] listFiles(int id);

    void release(int id);

    void removeFileSystem(int id);

    void setAuthority(int id, String authority);

    void setFlags(int id, int flags);

    void setName(int id, String name);

    int updateSize(int id, long size);

    int getStatus(int id);

    /**
     * Subclasses supply the eleven service methods; the stub itself holds no state.
     */
    public static abstract class Stub extends Binder implements IRemoteFileService {

        /**
         * Codes 1 to 11 are the wire contract: callers must send exactly these numbers, so
         * renumbering breaks clients built against the old values.
         */
        static final int TRANSACTION_getFileSystemId = 1;
        static final int TRANSACTION_getFileSystem = 2;
        static final int TRANSACTION_release = 3;
        static final int TRANSACTION_listFiles = 4;
        static final int TRANSACTION_setAuthority = 5;
        static final int TRANSACTION_setName = 6;
        static final int TRANSACTION_updateSize = 7;
        static final int TRANSACTION_getStatus = 8;
        static final int TRANSACTION_addFileSystem = 9;
        static final int TRANSACTION_setFlags = 10;
        static final int TRANSACTION_removeFileSystem = 11;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface hand it
            // directly to callers in the same process.
            this.attachInterface(this, "com.brabevo.vfs.IRemoteFileService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_addFileSystem: {
                    // enforceInterface throws SecurityException if the Parcel's token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    // Arguments are read in declaration order, id and then scheme, so the sender
                    // must write them in that order.
                    int _result = addFileSystem(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFileSystem: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    FileSystemInfo _result = getFileSystem(data.readInt());
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the parcelled object, or 0 alone
                    // for null. The reader must check this flag before unparcelling.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getFileSystemId: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    int _result = getFileSystemId(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_listFiles: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    FileSystemInfo[] _result = listFiles(data.readInt());
                    reply.writeNoException();
                    // writeTypedArray writes the length and then each element behind its own null
                    // marker; a null array is written as length -1.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    release(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeFileSystem: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    removeFileSystem(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAuthority: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    setAuthority(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFlags: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    setFlags(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setName: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    setName(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateSize: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    // The size is read as a long to match the long parameter of updateSize, so the
                    // sender must write a long there.
                    int _result = updateSize(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface("com.brabevo.vfs.IRemoteFileService");
                    int _result = getStatus(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answers the framework's descriptor query with the same string that
                // attachInterface registered.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.brabevo.vfs.IRemoteFileService");
                    return true;
                }
            }
            // Unrecognised codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }}
