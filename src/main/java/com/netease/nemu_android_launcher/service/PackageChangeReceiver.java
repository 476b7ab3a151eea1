/*
 * Receives package and task broadcasts, takes the package name from the intent data and routes
 * each action. Add and remove go to tasks on the service's executor, and replace refreshes the app
 * entry and icon inline. Activation and new-task events go straight to the service's tracking
 * methods.
 */
package com.netease.nemu_android_launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.netease.nemu_android_launcher.model.AppInfo;
import com.netease.nemu_android_launcher.utils.AppScanner;
import com.netease.nemu_android_launcher.utils.IconCache;

class PackageChangeReceiver extends BroadcastReceiver{
    final AppService appService;
    
    PackageChangeReceiver(AppService service){
        this.appService = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        String scheme = intent.getScheme();
        // The data string has the form scheme:package, so the prefix to cut is the scheme plus its
        // colon. For package:com.example the scheme has 7 characters, prefixLen is 8, and
        // com.example remains; with no scheme nothing is cut.
        int prefixLen = 0;
        if (scheme != null) {
            prefixLen = scheme.length() + 1;
        }
        final String pkgName = intent.getDataString().substring(prefixLen);
        // An update sends removed and added with EXTRA_REPLACING before replaced;
        // the list is renewed, but no uninstall or install is reported for them.
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        
        // Add and remove work runs on the executor rather than inside onReceive.
        if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
            // 安装应用
            appService.executor.execute(new PackageAddedTask(this, pkgName, replacing));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
            // 删除应用
            appService.executor.execute(new PackageRemovedTask(this, pkgName, replacing));
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // 应用被覆盖
            AppInfo app = AppScanner.refreshAppInfo(appService, appService.installedApps, pkgName);
            if (app != null) {
                IconCache.cacheIconAsync(app);
            }
        } else if ("com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED".equalsIgnoreCase(action)) {
            // 应用被激活
            int taskId = intent.getIntExtra("id", -1);
            appService.onActivityChanged(pkgName, taskId);
        } else if ("nemu.intent.action.NEW_TASK".equalsIgnoreCase(action)) {
            // 新任务
            appService.onAppLaunched(pkgName);
        }
    }
}
