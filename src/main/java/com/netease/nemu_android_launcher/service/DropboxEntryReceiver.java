/*
 * Filters dropbox entry broadcasts by their tag and queues the matching ones on the service's
 * background executor, handing the tag and time to a DropboxTrackTask.
 */
package com.netease.nemu_android_launcher.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DropboxEntryReceiver extends BroadcastReceiver {
    final AppService appService;
    
    DropboxEntryReceiver(AppService service) {
        appService = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = intent.getStringExtra("tag");
        long time = intent.getLongExtra("time", 0);
        Log.d(AppService.TAG, "dropbox tag: " + tag);
        Log.d(AppService.TAG, "dropbox time: " + time);

        // Only tags that begin with data_app and end with crash are queued; all others are just
        // logged.
        if (tag.startsWith("data_app") && tag.endsWith("crash")) {
            appService.backgroundExecutor.execute(new DropboxTrackTask(this, tag, time));
        } else {
            Log.d(AppService.TAG, "dropbox file is not to be trackd");
        }
    }
}
