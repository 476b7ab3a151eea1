/*
 * Removes one package from the service's installed list off the receiver thread. For a real
 * uninstall, it then logs and reports the removal using the label that the removal call returned.
 */
package com.netease.nemu_android_launcher.service;

import android.text.TextUtils;
import com.netease.nemu_android_launcher.utils.AppScanner;
import com.netease.nemu_android_launcher.network.AppInstallReporter;

class PackageRemovedTask implements Runnable {
    final PackageChangeReceiver receiver;
    final String pkgName;
    final boolean replacing;
    
    PackageRemovedTask(PackageChangeReceiver receiver, String pkgName, boolean replacing) {
        this.receiver = receiver;
        this.pkgName = pkgName;
        this.replacing = replacing;
    }
    
    @Override
    public void run() {
        String label = AppScanner.removeAppByPackage(receiver.appService, receiver.appService.installedApps, pkgName);
        // An empty label skips both steps, and so does the removal half of an update, marked by
        // replacing.
        if (!TextUtils.isEmpty(label) && !replacing) {
            receiver.appService.logEvent(pkgName, label);
            AppInstallReporter.reportUninstall(receiver.appService, pkgName, label);
        }
    }
}
