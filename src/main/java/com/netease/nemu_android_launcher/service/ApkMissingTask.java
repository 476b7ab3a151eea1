/*
 * Runnable that passes the owning AppService, the APK path and status code 1000 to
 * AppInstallReporter.reportInstallStatus; installApk queues it when the APK file is absent.
 */
package com.netease.nemu_android_launcher.service;

class ApkMissingTask implements Runnable {

    ApkMissingTask(AppService service, String path) {
        this.service = service;
        this.apkPath = path;
    }

    final AppService service;
    final String apkPath;

    @Override
    public void run() {
        com.netease.nemu_android_launcher.network.AppInstallReporter.reportInstallStatus(service, apkPath, 1000);
    }
}
