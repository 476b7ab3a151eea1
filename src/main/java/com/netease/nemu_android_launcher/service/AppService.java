/*
 * Runs as both a started and a bound Android service. It manages apps on the device through root
 * shell sessions (pm install, clear and uninstall, and ime), and it reports app launches, exits
 * and crashes through MumuReporter and Flurry. onCreate scans the installed apps into a list,
 * registers five broadcast receivers and starts the monitors; onDestroy unregisters the same
 * receivers and shuts down the three single-thread executors. Package-private hooks and the fields
 * installedApps and handler are open to the receivers and tasks built with this service; for
 * example, DropboxTrackTask reads installedApps and posts to handler. onBind returns one of two
 * binders, depending on whether the intent carries an action.
 */
package com.netease.nemu_android_launcher.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.DropBoxManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nemu_android_launcher.appservice.AppServiceStub;
import com.netease.nemu_android_launcher.crashreport.DebugLog;
import com.netease.nemu_android_launcher.model.AppInfo;
import com.netease.nemu_android_launcher.network.LauncherMessages;
import com.netease.nemu_android_launcher.network.RequestManager;
import com.netease.nemu_android_launcher.utils.IconCache;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This service provide APIs to manage android apps and interact with remote
 * side.
 *
 */
public class AppService extends Service {

    /**
     * Read once when the class loads, so a later change to either headless property has no effect
     * until the process restarts.
     */
    public static final boolean headless = isHeadlessMode();
    static final String TAG = AppService.class.getName();
    /**
     * Volatile so that a package name written by onActivityChanged is seen by other threads; it
     * stays empty until an activity change arrives with a task id other than -1.
     */
    volatile String currentPackage = "";
    private boolean sessionStarted = false;
    /**
     * Scanned once in onCreate and read both by lookups here and by DropboxTrackTask on an
     * executor thread; it is null until onCreate runs.
     */
    List installedApps;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the install status report tasks one at a time, in the order installApk queues them.
     */
    private final ExecutorService serialExecutor = Executors
            .newSingleThreadExecutor();
    final ExecutorService backgroundExecutor = Executors
            .newSingleThreadExecutor();
    final Intent updateCheckIntent = new Intent(
            "com.mumu.store.action.CHECK_FOR_UPDATE");
    /**
     * Created on the thread that constructs the service, so tasks posted here, such as crash
     * reports from DropboxTrackTask, run on that thread's looper.
     */
    final Handler handler = new Handler();

    private com.netease.nemu_android_launcher.monitor.ForegroundAppWatcher activityWatcher;
    private com.netease.nemu_android_launcher.monitor.core.FileUpdater monitor;

    /**
     * Skips the launcher's own package. It looks the app up first in the installed list and then
     * in the cache, and logs the launch with whichever label it finds; if neither has the app,
     * nothing is logged.
     */
    final void onAppLaunched(String packageName) {
        if (!"com.mumu.launcher".equals(packageName)) {
            AppInfo installedApp = com.netease.nemu_android_launcher.utils.AppScanner
                    .touchAppInList(installedApps, packageName);
            if (installedApp != null) {
                logAppEvent(packageName, installedApp.getLabel());
            } else {
                AppInfo app = com.netease.nemu_android_launcher.utils.AppScanner
                        .touchCachedApp(packageName);
                if (app != null) {
                    logAppEvent(packageName, app.getLabel());
                }
            }
        }
    }

    /**
     * Forwards the package and label to MumuReporter.reportUninstall, passing this service.
     */
    final void logEvent(String packageName, String appLabel) {
        com.netease.upload.MumuReporter.reportUninstall(this, packageName, appLabel);
    }

    /**
     * Nulls the field after stopping, so a second call does nothing.
     */
    private void stopActivityWatcher() {
        if (activityWatcher != null) {
            activityWatcher.stopWatching();
            activityWatcher = null;
        }
    }

    /**
     * Mirrors onAppLaunched but uses the find lookups, whose results carry the time the app was
     * last used.
     */
    final void onAppStopped(String packageName) {
        if (!"com.mumu.launcher".equals(packageName)) {
            AppInfo installedApp = com.netease.nemu_android_launcher.utils.AppScanner
                    .findAppInList(installedApps, packageName);
            if (installedApp != null) {
                // Duration in milliseconds on the elapsedRealtime clock; for example, last used at
                // 10000 and now at 70000 gives 60000. lastUsedTime must therefore be stored on
                // that same clock.
                long elapse = SystemClock.elapsedRealtime()
                        - installedApp.getLastUsedTime();
                logTimedEvent(packageName, installedApp.getLabel(), elapse);
            } else {
                AppInfo app = com.netease.nemu_android_launcher.utils.AppScanner
                        .findCachedApp(packageName);
                if (app != null) {
                    long elapse = SystemClock.elapsedRealtime()
                            - app.getLastUsedTime();
                    logTimedEvent(packageName, app.getLabel(), elapse);
                }
            }
        }
    }

    /**
     * Installs an APK as root and returns a status string: the file-missing marker, the default
     * marker, the trimmed failure text taken from the installer's stderr, or empty. An empty
     * result means stderr held a "pkg:" line and its last line had no "Failure". For an existing
     * file, any non-empty result also queues an ApkInstalledTask.
     */
    final String installApk(String path) {
        // Kept as the result when the file exists but no stderr line contained "pkg:", whatever
        // the exit code.
        String message = "[INSTALL_SERVICE_NOT_ON_WORK]";
        if (!new File(path).exists()) {
            message = "[APK_FILE_NOT_EXIST]";
            // Only a missing file queues ApkMissingTask, and no shell is started in that case.
            serialExecutor.execute(new ApkMissingTask(this, path));
        } else {
            Process process = null;
            DataOutputStream os = null;
            boolean gotInstaller = false;
            String failureReason = "";
            try {
                process = Runtime.getRuntime().exec("su");
                Log.d(TAG, "process created");
                os = new DataOutputStream(process.getOutputStream());
                // The path is wrapped in single quotes with any inner quotes escaped, so spaces or
                // shell characters stay part of one argument; -r lets pm replace a package that is
                // already installed.
                String command = "pm install -r '" + escapeSingleQuotes(path) + "'";
                os.write(command.getBytes());
                os.writeBytes("\n");
                // Ends the su shell, so its output streams reach end of file and the read loops
                // and waitFor below can return.
                os.writeBytes("exit\n");
                os.flush();
                BufferedReader inStream = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                // Standard output is only logged; the result is derived from stderr alone.
                while ((line = inStream.readLine()) != null) {
                    Log.d(TAG, "output line: " + line);
                }
                inStream.close();
                BufferedReader errStream = new BufferedReader(
                        new InputStreamReader(process.getErrorStream()));
                while ((line = errStream.readLine()) != null) {
                    Log.d(TAG, "error line: " + line);
                    // Sticky flag: once any stderr line contains "pkg:" it stays true, while
                    // failureReason always ends up as the last stderr line.
                    gotInstaller = gotInstaller || line.contains("pkg:");
                    failureReason = line;
                }
                if (!TextUtils.isEmpty(failureReason)
                        && failureReason.contains("Failure")) {
                    // Drops the first seven characters, the length of "Failure". A last line
                    // "Failure [reason]" becomes " [reason]", which the trim below turns into
                    // "[reason]"; a last line without "Failure" clears the reason.
                    failureReason = failureReason.substring("Failure".length());
                } else {
                    failureReason = "";
                }
                errStream.close();
                int exitCode = process.waitFor();
                Log.d(TAG, "install: " + path + ", exit code: " + exitCode);
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O or interrupt error, the exception message becomes the reason, but it
                // is used only if a "pkg:" line had already been read.
                failureReason = e.getMessage();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                failureReason = ex.getMessage();
            } finally {
                // Closing stdin and destroying the process happen on every path, including errors,
                // so the su child is not left behind.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
            // The stderr-derived reason replaces the default marker only when the installer
            // answered with a "pkg:" line.
            if (gotInstaller) {
                message = failureReason;
            }
            message = message.trim();
            Log.d(TAG, "result: " + message);
            if (!message.isEmpty()) {
                serialExecutor.execute(new ApkInstalledTask(this, path));
            }
        }
        return message;
    }

    /**
     * Escapes single quotes so the value stays a single argument inside a
     * single-quoted shell word.
     */
    private static String escapeSingleQuotes(String value) {
        // For example, a'b becomes a'\''b, which the shell reads back as a'b inside the
        // surrounding quotes; a null value becomes the text null.
        return String.valueOf(value).replace("'", "'\\''");
    }

    private void initStats() {
        com.netease.upload.MumuReporter.reportDiskUsage(this);
    }

    /**
     * Builds the Flurry version name as type-version, so type "mac" and version "2.0" give
     * "mac-2.0" and a missing extra appears as "null". It picks the mac key when the type matches
     * "mac" case-insensitively, then starts a session.
     */
    final void setFlurryVersion(Intent intent) {
        String version = intent.getStringExtra("version");
        String type = intent.getStringExtra("type");
        version = type + "-" + version;

        com.flurry.android.FlurryAgent.setVersionName(version);
        Log.w("FlurryAgent", "Set version: " + version);
        if ("mac".equalsIgnoreCase(type)) {
            new com.flurry.android.FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY_MAC");
        } else {
            new com.flurry.android.FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
        }
        // Lets onActivityChanged start a new session after it has ended one.
        sessionStarted = true;
        com.flurry.android.FlurryAgent.onStartSession(this);
    }

    /**
     * Forwards the launched package and its label to MumuReporter.dumpLogcat.
     */
    private void logAppEvent(String packageName, String appLabel) {
        com.netease.upload.MumuReporter.dumpLogcat(this, packageName, appLabel);
    }

    /**
     * Forwards the exit and its duration in milliseconds to MumuReporter.reportExit.
     */
    private void logTimedEvent(String packageName, String appLabel, long duration) {
        com.netease.upload.MumuReporter.reportExit(this, packageName, appLabel, duration);
    }

    final void trackFile(String packageName, String appLabel, long duration, File file) {
        com.netease.upload.MumuReporter.uploadCrashLog(this, packageName, appLabel, duration, file);
    }

    final void logEventWithParam(String name, String label, String detail) {
        com.netease.upload.MumuReporter.reportEvent(this, name, label, detail);
    }

    /**
     * Each receiver is built with this service. All are registered in onCreate and unregistered in
     * onDestroy, and the two lists must stay in step, because unregistering a receiver that was
     * never registered throws.
     */
    private final BroadcastReceiver packageReceiver = new PackageChangeReceiver(
            this);

    private final BroadcastReceiver stopAccelerateReceiver = new StopAccelerateReceiver(
            this);

    private final BroadcastReceiver flurryInitReceiver = new FlurryInitReceiver(
            this);

    private final BroadcastReceiver installReceiver = new AppInstallReceiver(this);

    private final BroadcastReceiver dropboxReceiver = new DropboxEntryReceiver(
            this);

    /**
     * The foreground watcher starts only outside headless mode, while the file updater and network
     * checker start in both modes. Icon caching reads installedApps, so onCreate must have scanned
     * the list first.
     */
    private void startMonitoring() {
        if (!headless) {
            DebugLog.logDebug(TAG, "In normal mode, will start ActivityWatcher");
            activityWatcher = new com.netease.nemu_android_launcher.monitor.ForegroundAppWatcher(this);
            activityWatcher.start();
        } else {
            DebugLog.logDebug(TAG,
                    "In headless mode, not start ActivityWatcher");
        }
        monitor = new com.netease.nemu_android_launcher.monitor.core.FileUpdater(this);
        monitor.start();
        com.netease.nemu_android_launcher.utils.NetworkChecker checker = new com.netease.nemu_android_launcher.utils.NetworkChecker(this);
        checker.start();
        IconCache.cacheIconsAsync(installedApps);
        initStats();
    }

    public static boolean isHeadlessMode() {
        // True when either property is "1"; the non-short-circuit | reads both properties, and a
        // missing property counts as "0".
        return ("1".equals(SystemProperties.get("ro.config.headless", "0")) | ("1"
                .equals(SystemProperties.get("sys.config.headless", "0"))));
    }

    /**
     * Enables the input method before the ime set command selects it, all in one su session that
     * exits before waitFor; errors are only printed.
     */
    private void enableInputMethod() {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("ime enable com.netease.nemu_vinput.nemu/com.android.inputmethodcommon.SoftKeyboard\n");
            os.writeBytes("ime set com.netease.nemu_vinput.nemu/com.android.inputmethodcommon.SoftKeyboard\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns true as soon as the su shell exits, whatever pm clear printed or its exit code. It
     * returns false only when starting or writing to the shell throws, or when the wait is
     * interrupted.
     */
    final boolean clearAppData(String packageName) {
        boolean ret = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            String command = "pm clear '" + escapeSingleQuotes(packageName) + "'";
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return ret;
    }

    private PackageManager packageManager;
    private final IBinder nativeBinder = new ServiceBinder(this);
    private final AppServiceStub remoteBinder = new AppLauncherStub(this);

    /**
     * Uninstall a package with the given package name.
     *
     * @param packageName
     *            name of the package to uninstall
     * @return Whether application is uninstalled successfully
     */
    public boolean uninstallApp(String packageName) {
        // Falls back to the package name as the label when the package is unknown.
        String appName = packageName;
        try {
            // The label is read before uninstalling, while the package info still exists, and is
            // passed to removeSymbolicLink afterwards.
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            appName = info.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            String command = "pm uninstall '" + escapeSingleQuotes(packageName) + "'";
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Runs whether or not the uninstall command succeeded.
        LauncherMessages.removeSymbolicLink(this, appName, packageName);
        // Success means no launch intent remains for the package, so a package that never had a
        // launcher activity also yields true.
        return getPackageManager().getLaunchIntentForPackage(packageName) == null;
    }

    public void onActivityChanged(String packageName, int taskId) {
        // A task id of -1 is ignored entirely.
        if (taskId != -1) {
            // Alternates sessions: an active Flurry session is ended; otherwise a new one is
            // started, but only once setFlurryVersion has run.
            if (com.flurry.android.FlurryAgent.isSessionActive()) {
                Log.w("FlurryAgent", "End session because: " + packageName);
                com.flurry.android.FlurryAgent.onEndSession(this);
            } else if (sessionStarted) {
                Log.w("FlurryAgent", "Start session because: " + packageName);
                com.flurry.android.FlurryAgent.onStartSession(this);
            }
            currentPackage = packageName;
            // The result holds two elements, the engine and the app's label.
            String[] engineAndLabel = com.netease.nemu_android_launcher.utils.AppScanner.detectGameEngine(this, packageName);
            LauncherMessages.reportCurrentApp(this, packageName,
                    engineAndLabel[0], engineAndLabel[1], taskId);
        }
    }

    public boolean launchApp(String packageName) {
        boolean ret = false;
        // Null when the package is not installed or has no launcher activity; in that case nothing
        // starts and false is returned.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // A service is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ret = true;
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // Intents with any action get the remote AppServiceStub, and intents without one get the
        // native binder.
        if (intent.getAction() != null) {
            DebugLog.logDebug(TAG, "remote service binded");
            binder = remoteBinder;
        } else {
            DebugLog.logDebug(TAG, "native service binded");
            binder = nativeBinder;
        }
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logDebug(TAG, "config changed");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(TAG, "on create");
        // Set before anything that may call uninstallApp or launchApp, both of which use this
        // field.
        packageManager = this.getPackageManager();
        // Scanned before startMonitoring, which caches icons from this list.
        installedApps = com.netease.nemu_android_launcher.utils.AppScanner.scanInstalledApps(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction("com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED");
        filter.addAction("nemu.intent.action.NEW_TASK");
        // Because the filter has a data scheme, only intents whose data uses the package scheme
        // match, and this includes the two custom actions.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        IntentFilter initFilter = new IntentFilter();
        initFilter.addAction("com.netease.nemu_vapi_android.action.FLURRY_INIT");
        registerReceiver(flurryInitReceiver, initFilter);

        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction("nemu.intent.action.PACKAGE_INSTALL");
        registerReceiver(installReceiver, installFilter);

        IntentFilter dropboxFilter = new IntentFilter();
        dropboxFilter.addAction(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
        registerReceiver(dropboxReceiver, dropboxFilter);

        IntentFilter accelFilter = new IntentFilter();
        accelFilter.addAction("uu.intent.action.STOP_ACCELERATE");
        registerReceiver(stopAccelerateReceiver, accelFilter);
        // Runs last, after installedApps has been filled.
        startMonitoring();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters exactly the five receivers that onCreate registered.
        unregisterReceiver(packageReceiver);
        unregisterReceiver(flurryInitReceiver);
        unregisterReceiver(installReceiver);
        unregisterReceiver(dropboxReceiver);
        unregisterReceiver(stopAccelerateReceiver);
        RequestManager manager = RequestManager.getInstance(this);
        // Cancels pending network requests on the shared RequestManager.
        manager.cancelAll();
        stopActivityWatcher();
        // shutdown lets tasks already queued finish but rejects new ones, so any later execute
        // call on these executors throws.
        executor.shutdown();
        serialExecutor.shutdown();
        backgroundExecutor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(TAG, "on start command");
        // Runs on every start command, including each restart under START_STICKY, which asks the
        // system to recreate the service after it is killed.
        enableInputMethod();
        return Service.START_STICKY;
    }
}
