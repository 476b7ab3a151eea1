package com.netease.nemu_android_launcher.appservice;

import android.os.IInterface;

import java.util.List;

/**
 * List results are sent with writeStringList, so their elements must be Strings.
 */
public interface AppService extends IInterface {
    String getForegroundApp();

    boolean isAppRunning(String packageName);

    List getRunningAppList();

    boolean isAppInstalled(String packageName);

    String getAppVersion();

    boolean isAppSystem(String packageName);

    String getAppLabel(String packageName);

    List getAppList();
}
