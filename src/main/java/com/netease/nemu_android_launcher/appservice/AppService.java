/*
 * Declares the app-management calls a Binder service exposes: listing apps, launching, installing,
 * uninstalling, clearing data and reporting a version.
 */
package com.netease.nemu_android_launcher.appservice;

import android.os.IInterface;

import java.util.List;

public interface AppService extends IInterface {
    String getForegroundApp();

    boolean launchApp(String packageName);

    List getRunningAppList();

    boolean uninstallApp(String packageName);

    String getAppVersion();

    boolean clearAppData(String packageName);

    String installApk(String path);

    List getAppList();
}
