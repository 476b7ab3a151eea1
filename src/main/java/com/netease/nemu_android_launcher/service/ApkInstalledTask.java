package com.netease.nemu_android_launcher.service;

/**
 * The packageName field holds the APK path passed to installApk.
 */
class ApkInstalledTask implements Runnable {

    ApkInstalledTask(AppService service, String path) {
        this.service = service;
        this.packageName = path;
    }

    final AppService service;
    final String packageName;

    @Override
    public void run() {
        // Reports the path with status code 1001.
        com.netease.nemu_android_launcher.network.AppInstallReporter.reportInstallStatus(service, packageName, 1001);
    }
}
