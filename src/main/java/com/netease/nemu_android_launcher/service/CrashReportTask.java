/*
 * Reports one crash file in the background. Usage time is elapsed realtime minus the app's
 * last-used time, and that value goes with the process name, label and file to the service's
 * trackFile through the owner chain.
 */
package com.netease.nemu_android_launcher.service;

import android.os.SystemClock;
import com.netease.nemu_android_launcher.model.AppInfo;

import java.io.File;

class CrashReportTask implements Runnable {
    final DropboxTrackTask owner;
    final AppInfo appInfo;
    final String processName;
    final File file;
    
    CrashReportTask(DropboxTrackTask owner, AppInfo appInfo, String processName, File file) {
        this.owner = owner;
        this.appInfo = appInfo;
        this.processName = processName;
        this.file = file;
    }
    
    @Override
    public void run() {
        long duration = SystemClock.elapsedRealtime() - appInfo.getLastUsedTime();
        owner.owner.appService.trackFile(processName, appInfo.getLabel(), duration, file);
    }
}
