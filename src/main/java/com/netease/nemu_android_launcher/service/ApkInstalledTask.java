/*
 * Runnable that passes the owning AppService, the APK path and status code 1001 to
 * AppInstallReporter.reportInstallStatus when it runs on an executor.
 */
package com.netease.nemu_android_launcher.service;

/**
 * Queued by installApk when its result is not empty.
 */
class ApkInstalledTask implements Runnable {

    ApkInstalledTask(AppService service, String path) {
        this.service = service;
        this.apkPath = path;
    }

    final AppService service;
    final String apkPath;

    @Override
    public void run() {
        com.netease.nemu_android_launcher.network.AppInstallReporter.reportInstallStatus(service, apkPath, 1001);
    }
}
