/*
 * Builds and maintains lists of AppInfo from the PackageManager. scanInstalledApps walks every
 * installed package. Launchable non-system apps go into the list it returns with type 1, and
 * launchable system apps go into the static cachedApps list with type 2. After that it disables
 * the boot, unlock, connectivity and mount broadcast receivers of non-system apps, with one named
 * package exempt. The find, touch, refresh and remove helpers compare package names without regard
 * to case and act only on the first match in the list they are given. findCachedApp and
 * touchCachedApp always search cachedApps. detectGameEngine classifies one package by its package
 * name, a native library file and the class names in its dex.
 */
package com.netease.nemu_android_launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.netease.nemu_android_launcher.model.AppInfo;
import com.netease.nemu_android_launcher.crashreport.DebugLog;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AppScanner {

    private static final String TAG = AppScanner.class.getName();

    /**
     * Shared static state that only scanPackages adds to. It is never cleared here, so each scan
     * appends to the entries left by earlier scans.
     */
    private static final List cachedApps = new ArrayList();

    /**
     * Reloads only the icon of the first entry whose package name matches, ignoring case. That
     * entry is returned even when the package lookup fails, and it then keeps its old icon.
     * Returns null when no entry matches, including for an empty list.
     */
    public static AppInfo refreshAppInfo(Context context, List appInfos, String pkgNameToRefresh) {
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            if (appInfo.getPackageName().equalsIgnoreCase(pkgNameToRefresh)) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(pkgNameToRefresh, 0);
                    Drawable icon = loadAppIcon(context, pi);
                    appInfo.setIcon(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return appInfo;
            }
        }
        return null;
    }

    /**
     * Builds an Intent that carries only the action and no data, then disables the non-system
     * receivers it resolves to.
     */
    private static void disableReceiversForAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        disableReceivers(context,intent);
    }

    public static AppInfo findCachedApp(String packageName) {
        return findAppInList(cachedApps, packageName);
    }

    /**
     * Linear search ignoring case that returns the first match. Returns null when nothing matches
     * or the list is empty.
     */
    public static AppInfo findAppInList(List appInfos, String packageName) {
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            if (appInfo.getPackageName().equalsIgnoreCase(packageName)) {
                return appInfo;
            }
        }

        return null;
    }

    /**
     * Removes only the first entry that matches ignoring case and returns its label. When nothing
     * matches it returns the empty string, not null, so a caller cannot tell that case apart from
     * an app whose label is empty.
     */
    public static String removeAppByPackage(Context context, List appInfos, String packageName) {
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            if (appInfo.getPackageName().equalsIgnoreCase(packageName)) {
                String removeAppName = appInfo.getLabel();
                appInfos.remove(i);
                return removeAppName;
            }
        }
        return "";
    }

    private static void disableAutoStartReceivers(Context context) {
        disableReceiversForAction(context,"android.intent.action.BOOT_COMPLETED");
        disableReceiversForAction(context,"android.intent.action.USER_PRESENT");
        disableReceiversForAction(context,"android.net.conn.CONNECTIVITY_CHANGE");
        // Mount broadcasts carry a file URI, so receivers that filter on the data scheme only
        // resolve when the intent has data. The system root directory serves as that data.
        Intent mountIntent = new Intent("android.intent.action.MEDIA_MOUNTED");
        mountIntent.setData(Uri.fromFile(Environment.getRootDirectory()));
        disableReceivers(context,mountIntent);
    }

    /**
     * True only when the package lacks FLAG_SYSTEM and also has a launch intent. An unknown
     * package logs the exception and gives false.
     */
    public static boolean isUserApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            boolean isSystemApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystemApp) {
                if (pm.getLaunchIntentForPackage(packageName) != null) {
                    result = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The mirror of isUserApp. It is true only for FLAG_SYSTEM packages that have a launch intent,
     * so system packages with no launcher entry go into neither list during a scan.
     */
    private static boolean isSystemApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            boolean isSystemApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (isSystemApp) {
                if (pm.getLaunchIntentForPackage(packageName) != null) {
                    result = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts from the default icon given by loadIcon. When the app declares an icon resource id,
     * it reloads that resource from the app's own Resources at xxxhdpi density. If either lookup
     * throws, the default icon is kept.
     */
    private static Drawable loadAppIcon(Context context, PackageInfo pi) {
        PackageManager pm = context.getPackageManager();
        Drawable fullResIcon = pi.applicationInfo.loadIcon(pm);
        if (pi.applicationInfo.icon != 0) {
            try {
                Resources res = pm.getResourcesForApplication(pi.applicationInfo);
                fullResIcon = ResourcesCompat.getDrawableForDensity(res, pi.applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }
        return fullResIcon;
    }

    /**
     * Adds the new entry to the given list as a side effect and also returns it. Type and list are
     * chosen by the caller: for example, scanPackages passes cachedApps with type 2 for system
     * apps.
     */
    private static AppInfo createAppInfo(Context context, List appInfos, PackageInfo pi, int type) {
        Drawable drawable = loadAppIcon(context, pi);
        DebugLog.logDebug(TAG, pi.packageName + " get icon size " + drawable.getIntrinsicWidth() + "*" + drawable.getIntrinsicHeight());
        AppInfo appInfo = new AppInfo(
                pi.packageName,
                pi.applicationInfo.loadLabel(context.getPackageManager()).toString(),
                drawable,
                type,
                pi.versionName);
        appInfos.add(appInfo);
        return appInfo;
    }

    /**
     * Adds an entry with type 1 without checking whether the package is launchable, is a system
     * app, or is already in the list. When the package is not installed it returns null and leaves
     * the list unchanged.
     */
    public static AppInfo addAppInfo(Context context, List appInfos, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            AppInfo appInfo = new AppInfo(
                    pi.packageName,
                    pi.applicationInfo.loadLabel(context.getPackageManager()).toString(),
                    loadAppIcon(context, pi),
                    1,
                    pi.versionName);
            appInfos.add(appInfo);
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AppInfo touchCachedApp(String packageName) {
        return touchAppInList(cachedApps, packageName);
    }

    /**
     * Stamps the first match with SystemClock.elapsedRealtime(), which counts milliseconds since
     * boot. The value therefore restarts after a reboot and is not wall-clock time.
     */
    public static AppInfo touchAppInList(List appInfos, String packageName) {
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo appInfo = (AppInfo) appInfos.get(i);
            if (appInfo.getPackageName().equalsIgnoreCase(packageName)) {
                appInfo.setLastUsedTime(SystemClock.elapsedRealtime());
                return appInfo;
            }
        }
        return null;
    }

    /**
     * Each call returns a new list for user apps. The same call also adds system apps to the
     * shared cachedApps and disables receivers.
     */
    public static List scanInstalledApps(Context context) {
        List appInfos = new ArrayList();
        scanPackages(context, appInfos);
        return  appInfos;
    }

    private static void disableReceivers(Context context, Intent intent) {
        Log.d(TAG, "disable broadcast receiver: intent: " + intent);
        PackageManager packageManager = context.getPackageManager();
        List receivers = packageManager.queryBroadcastReceivers(intent, 0);
        disableComponents(packageManager, receivers);
    }

    /**
     * isUserApp and isSystemApp each look the package up again, so a package can be queried up to
     * three times. User apps are tested first, so no package lands in both lists.
     */
    private static void scanPackages(Context context, List appInfos) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo pi = packages.get(i);

            if (isUserApp(context, pi.packageName)) {
                createAppInfo(context, appInfos, pi, 1);
            } else if (isSystemApp(context, pi.packageName)) {
                createAppInfo(context, cachedApps, pi, 2);
            }
        }

        // Runs once per scan, after every package has been sorted.
        disableAutoStartReceivers(context);
    }

    /**
     * Takes the component from activityInfo, which broadcast receivers fill, and falls back to
     * serviceInfo. Entries with neither are skipped without logging.
     */
    private static void disableComponents(PackageManager packageManager, List list) {
        int size = list.size();
        for (int j = 0; j < size; j++) {
            ResolveInfo info = (ResolveInfo) list.get(j);
            ComponentInfo componentInfo = null;

            if (info.activityInfo != null) {
                componentInfo = info.activityInfo;
            } else if (info.serviceInfo != null) {
                componentInfo = info.serviceInfo;
            }

            if (componentInfo != null) {
                // Disables only components of apps without FLAG_SYSTEM, and one named package is
                // always exempt. Flag 0 means the change is applied without DONT_KILL_APP.
                if ((componentInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && !"com.tencent.mm".equalsIgnoreCase(componentInfo.packageName)) {
                    String packageName = componentInfo.packageName;
                    String name = componentInfo.name;
                    ComponentName componentName = new ComponentName(packageName, name);
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    Log.d(TAG, "disable component: packageName: " + packageName + ", name: " + name);
                } else {
                    Log.d(TAG, "don't disable system component: " + info.toString());
                }
            }
        }
    }

    /**
     * Returns a two-element array of tag and label. They start as "not_game" and "", and that is
     * what an unknown package gets back. The rules run in order. A package name containing
     * ".netease" together with a libclient.so in the app's data lib folder gives "neox". Then a
     * name containing ".supercell" sets "supercell", overriding any earlier tag.
     */
    public static String[] detectGameEngine(Context context, String packageName) {
        String tag = "not_game";
        String appName = "";

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            appName = pi.applicationInfo.loadLabel(pm).toString();
            String apkPath = pi.applicationInfo.sourceDir;
            String dataPath = pi.applicationInfo.dataDir;
            File engineNetease = new File(dataPath + "/lib/libclient.so");
            if ((pi.packageName.contains(".netease")) && engineNetease.exists()) {
                tag = "neox";
            }
            if (pi.packageName.contains(".supercell")) {
                tag = "supercell";
            }
            // Dex class names are scanned only when neither name rule matched. The first class
            // name that contains one of three prefixes decides the tag. For example, if the first
            // hit is a class under com.unity3d, the tag is "unity3d", even if a cocos2d class
            // appears later.
            if ("not_game".equalsIgnoreCase(tag)) {
                try {
                    DexFile df = new DexFile(apkPath);
                    for (Enumeration iter = df.entries(); iter.hasMoreElements(); ) {
                        String className = (String) iter.nextElement();
                        if (className.contains("org.cocos2d")) {
                            tag = "cocos2d";
                            break;
                        }
                        if (className.contains("com.unity3d")) {
                            tag = "unity3d";
                            break;
                        }
                        if (className.contains("com.badlogic.gdx")) {
                            tag = "gdx";
                            break;
                        }
                    }
                    df.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, packageName + " is tag of " + tag + " and it's name is " + appName);

        return new String[] {tag, appName};
    }

}
