package com.netease.nemu_android_launcher.service;

import android.text.TextUtils;
import com.netease.nemu_android_launcher.utils.AppScanner;
import com.netease.nemu_android_launcher.network.AppInstallReporter;

class PackageRemovedTask implements Runnable {
    final PackageChangeReceiver receiver;
    final String pkgName;
    
    PackageRemovedTask(PackageChangeReceiver receiver, String pkgName) {
        this.receiver = receiver;
        this.pkgName = pkgName;
    }
    
    @Override
    public void run() {
        String label = AppScanner.removeAppByPackage(receiver.appService, receiver.appService.installedApps, pkgName);
        if (!TextUtils.isEmpty(label)) {
            receiver.appService.logEvent(pkgName, label);
            AppInstallReporter.reportUninstall(receiver.appService, pkgName, label);
        }
    }
}
