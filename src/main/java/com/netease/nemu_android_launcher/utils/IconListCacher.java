/*
 * Runnable that walks a list of AppInfo at run time and writes each icon only when its PNG file is
 * not already on disk, so existing files are kept.
 */
package com.netease.nemu_android_launcher.utils;

import com.netease.nemu_android_launcher.model.AppInfo;

import java.util.List;

/**
 * Store icons of whole app list.
 */
final class IconListCacher implements Runnable {
    final List appInfos;

    IconListCacher(List appInfos) {
        this.appInfos = appInfos;
    }

    @Override
    public void run() {
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            IconCache.saveIconIfNeeded(appInfo, false);
        }
    }
}
