package com.netease.nemu_android_launcher.appservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder-side dispatcher for AppService. Subclasses supply the eight methods, and this class
 * unpacks each call by its transaction code.
 */
public abstract class AppServiceStub extends Binder implements AppService {
    private static final String DESCRIPTOR = "com.netease.nemu_android_launcher.aidl.IAppService";

    public AppServiceStub() {
        // Lets queryLocalInterface with DESCRIPTOR return this object, so in-process callers skip
        // parceling.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes 1 to 8 are the wire contract with clients, so renumbering breaks callers.
        switch (i) {
            case 1:
                // Rejects parcels whose interface token differs from DESCRIPTOR.
                parcel.enforceInterface(DESCRIPTOR);
                List appList = getAppList();
                // Clients read the exception header before the result, so this must come first.
                parcel2.writeNoException();
                parcel2.writeStringList(appList);
                return true;
            case 2:
                parcel.enforceInterface(DESCRIPTOR);
                List runningAppList = getRunningAppList();
                parcel2.writeNoException();
                parcel2.writeStringList(runningAppList);
                return true;
            case 3:
                parcel.enforceInterface(DESCRIPTOR);
                String foregroundApp = getForegroundApp();
                parcel2.writeNoException();
                parcel2.writeString(foregroundApp);
                return true;
            case 4:
                parcel.enforceInterface(DESCRIPTOR);
                String appLabel = getAppLabel(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeString(appLabel);
                return true;
            case 5:
                parcel.enforceInterface(DESCRIPTOR);
                boolean isAppInstalled = isAppInstalled(parcel.readString());
                parcel2.writeNoException();
                // Booleans travel as int, 1 for true and 0 for false.
                parcel2.writeInt(isAppInstalled ? 1 : 0);
                return true;
            case 6:
                parcel.enforceInterface(DESCRIPTOR);
                boolean isAppRunning = isAppRunning(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeInt(isAppRunning ? 1 : 0);
                return true;
            case 7:
                parcel.enforceInterface(DESCRIPTOR);
                boolean isAppSystem = isAppSystem(parcel.readString());
                parcel2.writeNoException();
                parcel2.writeInt(isAppSystem ? 1 : 0);
                return true;
            case 8:
                parcel.enforceInterface(DESCRIPTOR);
                String appVersion = getAppVersion();
                parcel2.writeNoException();
                parcel2.writeString(appVersion);
                return true;
            // IBinder.INTERFACE_TRANSACTION asks for the descriptor and carries no token to
            // enforce.
            case 1598968902:
                parcel2.writeString(DESCRIPTOR);
                return true;
            default:
                // Other codes fall to Binder's default handling.
                return super.onTransact(i, parcel, parcel2, i2);
        }
    }
}
