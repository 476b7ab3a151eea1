/*
 * Holds one installed app's display data: a package name fixed at construction, plus label, icon,
 * version, type and usage counters. The constructor sets priority, click count and both timestamps
 * to zero.
 */
package com.netease.nemu_android_launcher.model;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private final String packageName;
    private String label;
    private int priority;
    private int clickCount;
    private long createdTime;
    private long lastUsedTime;
    private Drawable icon;
    /**
     * AppScanner passes 1 for launchable non-system apps and 2 for launchable system apps.
     */
    private int type;    // user app or sys app
    private String versionName;

    public AppInfo(String _packageName, String _label, Drawable _icon, int _type, String _versionName) {
        packageName = _packageName;
        label = _label;
        icon = _icon;
        type = _type;
        priority = 0;
        versionName = _versionName;
        lastUsedTime = 0;
        createdTime = 0;
        clickCount = 0;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLastUsedTime(long _lastUsedTime) {
        this.lastUsedTime = _lastUsedTime;
    }

    public void setIcon(Drawable icon){
        this.icon = icon;
    }

    /**
     * Pre-increments and returns the new value, so the first call returns 1.
     */
    public int incrementClickCount() {
        return ++clickCount;
    }

}
