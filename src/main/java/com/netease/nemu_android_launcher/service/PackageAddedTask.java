/*
 * Handles one newly added package off the receiver thread. Non-user apps are skipped. Otherwise
 * the app is added to the service's installed list, its icon is cached and a root config copy is
 * started. A fresh install is also reported, but an update, marked by replacing, is not.
 */
package com.netease.nemu_android_launcher.service;

import com.netease.nemu_android_launcher.model.AppInfo;
import com.netease.nemu_android_launcher.utils.AppScanner;
import com.netease.nemu_android_launcher.utils.IconCache;
import com.netease.nemu_android_launcher.utils.RootConfigCopier;
import com.netease.nemu_android_launcher.network.AppInstallReporter;

class PackageAddedTask implements Runnable {
    final PackageChangeReceiver receiver;
    final String pkgName;
    final boolean replacing;
    
    PackageAddedTask(PackageChangeReceiver receiver, String pkgName, boolean replacing) {
        this.receiver = receiver;
        this.pkgName = pkgName;
        this.replacing = replacing;
    }
    
    @Override
    public void run() {
        if (!AppScanner.isUserApp(receiver.appService, pkgName)) {
            return;
        }
        AppInfo app = AppScanner.addAppInfo(receiver.appService, receiver.appService.installedApps, pkgName);
        // When addAppInfo returns null, no icon caching, install report or config copy follows.
        if (app != null) {
			IconCache.cacheIconAsync(app);
			if (!replacing) {
				AppInstallReporter.reportInstalledApp(receiver.appService, pkgName, app.getLabel(), app.getVersionName());
			}
			RootConfigCopier.startCopyForPackage(pkgName);
        }
    }
}
