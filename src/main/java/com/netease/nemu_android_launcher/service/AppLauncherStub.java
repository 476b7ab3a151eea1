/*
 * Implements the stub calls that local apps make, mostly by delegating to the shared AppService
 * and reading its currentPackage and installedApps state. launchApp first tries a normal launch
 * and, on success, broadcasts the service's update-check intent. If that fails but the package
 * matches the product's configured package, it sends a PC init request over a local broadcast
 * instead.
 */
package com.netease.nemu_android_launcher.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import com.netease.nemu_android_launcher.model.AppInfo;
import com.netease.nemu_android_launcher.utils.ConfigReader;
import com.netease.nemu_android_launcher.appservice.AppServiceStub;
import com.netease.nemu_android_launcher.crashreport.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 供本地应用调用的方法实现
 */
class AppLauncherStub extends AppServiceStub{
    final AppService appService;

    AppLauncherStub(AppService service) {
        appService = service;
    }

    @Override
    public String getForegroundApp() {
        return appService.currentPackage;
    }

    @Override
    public boolean launchApp(String pkg) {
        // An empty or null package is logged and still reported as success, because control falls
        // through to the final return true.
        if (TextUtils.isEmpty(pkg)) {
            DebugLog.logDebug(AppService.TAG, "launch app with no app");
        } else if (appService.launchApp(pkg)) {
            DebugLog.logDebug(AppService.TAG, "launch app: " + pkg);
            // The service's updateCheckIntent object is reused, so its pkgName extra is
            // overwritten on each successful launch before the broadcast.
            appService.updateCheckIntent.putExtra("pkgName", pkg);
            appService.sendBroadcast(appService.updateCheckIntent);
            Log.d(AppService.TAG, "send broadcast for check update: " + appService.updateCheckIntent);
        } else {
            // Reached only when the service could not launch the package; ConfigReader gives this
            // product's package name, which is compared ignoring case.
            String pcPackageName = ConfigReader.forProduct(appService, pkg).getPackageName();
            if (pkg.equalsIgnoreCase(pcPackageName)) {
                Intent intent = new Intent("com.netease.nemu_android_launcher.action.LAUNCH_PC_INIT");
                intent.putExtra("packageName", pkg);
                LocalBroadcastManager.getInstance(appService).sendBroadcast(intent);
                DebugLog.logDebug(AppService.TAG, "launch app and init app: " + pkg);
            } else {
                DebugLog.logDebug(AppService.TAG, "launch app with unknown app:  " + pkg);
                return false;
            }
        }
        return true;
    }

    @Override
    public List getRunningAppList(){
        return new ArrayList();
    }

    @Override
    public boolean uninstallApp(String pkg) {
        return appService.uninstallApp(pkg);
    }

    @Override
    public String getAppVersion() {
        return "1.4.4";
    }

    @Override
    public boolean clearAppData(String pkg) {
        return appService.clearAppData(pkg);
    }

    @Override
    public String installApk(String path){
        return appService.installApk(path);
    }

    @Override
    public List getAppList() {
        // Results are flattened into three entries per app, in the order package name, label,
        // version name; two installed apps give a list of six strings.
        int count = appService.installedApps.size();
        List array = new ArrayList();
        for (int i = 0; i < count; i++){
            AppInfo app = (AppInfo) appService.installedApps.get(i);
            array.add(app.getPackageName());
            array.add(app.getLabel());
            array.add(app.getVersionName());
        }
        return array;
    }
}
