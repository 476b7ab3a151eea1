/*
 * Runnable that rewrites one app's icon PNG with force set, so a file that already exists is
 * replaced.
 */
package com.netease.nemu_android_launcher.utils;

import com.netease.nemu_android_launcher.model.AppInfo;

/**
 * Force icon replacement.
 */
final class ForcedIconCacher implements Runnable {

    final AppInfo appInfo;

    ForcedIconCacher(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public void run() {
        IconCache.saveIconIfNeeded(appInfo, true);
    }

}
