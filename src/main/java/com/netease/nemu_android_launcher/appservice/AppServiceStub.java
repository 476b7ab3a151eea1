/*
 * Decodes incoming Binder transactions by numeric code and hands each one to the matching abstract
 * AppService method, which a concrete subclass implements. Each numbered case first checks the
 * interface token, then reads a string argument if the call takes one, then writes a no-exception
 * header followed by the result. Booleans are sent as the ints 1 or 0. Any other code goes to
 * Binder's default handling.
 */
package com.netease.nemu_android_launcher.appservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class AppServiceStub extends Binder implements AppService {
    private static final String DESCRIPTOR = "com.netease.nemu_android_launcher.aidl.IAppService";

    public AppServiceStub() {
        // Registering this object under DESCRIPTOR lets same-process callers get it back through
        // queryLocalInterface instead of going through parcels.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // enforceInterface throws a SecurityException when the caller's token differs from
                // DESCRIPTOR, so a mismatched client never reaches getAppList.
                data.enforceInterface(DESCRIPTOR);
                List appList = getAppList();
                // The header is written before the payload so the reply is laid out as status
                // first, then value; every case keeps this order.
                reply.writeNoException();
                reply.writeStringList(appList);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                List runningAppList = getRunningAppList();
                reply.writeNoException();
                reply.writeStringList(runningAppList);
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                String foregroundApp = getForegroundApp();
                reply.writeNoException();
                reply.writeString(foregroundApp);
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                // The APK path is the single argument read from the parcel; a null string written
                // by the caller arrives here as null.
                String installResult = installApk(data.readString());
                reply.writeNoException();
                reply.writeString(installResult);
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                boolean uninstalled = uninstallApp(data.readString());
                reply.writeNoException();
                // For example, a successful uninstall writes 1 and a failed one writes 0.
                reply.writeInt(uninstalled ? 1 : 0);
                return true;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                boolean launched = launchApp(data.readString());
                reply.writeNoException();
                reply.writeInt(launched ? 1 : 0);
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                boolean cleared = clearAppData(data.readString());
                reply.writeNoException();
                reply.writeInt(cleared ? 1 : 0);
                return true;
            case 8:
                data.enforceInterface(DESCRIPTOR);
                String appVersion = getAppVersion();
                reply.writeNoException();
                reply.writeString(appVersion);
                return true;
            // INTERFACE_TRANSACTION asks for the descriptor and carries no token to enforce.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Codes outside 1 to 8, apart from the descriptor query, get Binder's default
                // handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
