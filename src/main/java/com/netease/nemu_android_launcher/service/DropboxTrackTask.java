/*
 * Runnable that locates the dropbox text file for one entry and reads the crashed process name
 * from it. If that process matches an app in the service's installed list, it counts the crash and
 * posts a CrashReportTask to the service's handler while the returned count is 3 or less.
 */
package com.netease.nemu_android_launcher.service;

import android.util.Log;

import com.netease.nemu_android_launcher.model.AppInfo;

import java.io.File;

class DropboxTrackTask implements Runnable {

    DropboxTrackTask(DropboxEntryReceiver receiver,
                     String tag, long timeMillis) {
        this.owner = receiver;
        this.fileName = tag;
        this.timestamp = timeMillis;
    }

    final String fileName;
    final long timestamp;
    final DropboxEntryReceiver owner;

    @Override
    public void run() {
        String path = "/data/system/dropbox/" + fileName + "@" +
                timestamp + ".txt";
        File upFile = new File(path);
        if (upFile.exists() && upFile.canRead()) {
            Log.d(AppService.TAG, "dropbox file: " + path + " is to be tracked");
            String proc = com.netease.nemu_android_launcher.crashreport.ProcessNameReader.readProcessName(upFile);
            // The process name is matched against the installed list, and a process with no match
            // is not reported.
            final AppInfo crashApp = com.netease.nemu_android_launcher.utils.AppScanner.findAppInList(
                    owner.appService.installedApps, proc);
            if (crashApp != null) {
                int crashCount = crashApp.incrementClickCount();
                // Caps reports per app: counts 1 to 3 post a report, and later counts do nothing.
                if (crashCount <= 3) {
                    owner.appService.handler.post(new CrashReportTask(this,
                            crashApp, proc, upFile));
                }
            }
        } else {
            Log.d(AppService.TAG, "dropbox file " + path + " not exist or readable");
        }
    }
}
