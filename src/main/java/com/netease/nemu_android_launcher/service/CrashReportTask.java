package com.netease.nemu_android_launcher.service;

import android.os.SystemClock;
import com.netease.nemu_android_launcher.model.AppInfo;

import java.io.File;

class CrashReportTask implements Runnable {
    final DropboxTrackTask owner;
    final AppInfo appInfo;
    final String tag;
    final File file;
    
    CrashReportTask(DropboxTrackTask owner, AppInfo appInfo, String tag, File file) {
        this.owner = owner;
        this.appInfo = appInfo;
        this.tag = tag;
        this.file = file;
    }
    
    @Override
    public void run() {
        long seconds = SystemClock.elapsedRealtime() - appInfo.getLastUsedTime();
        owner.owner.appService.trackFile(tag, appInfo.getLabel(), seconds, file);
    }
}
