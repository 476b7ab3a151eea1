/*
 * Drives AppService for a fixed wall-clock time under Robolectric, so its behaviour can be watched
 * from the printed output rather than asserted. start() first brings up a PlayerStub on loopback
 * and sets the service's system properties to its address. It then installs APKs from start.apps
 * through install(), fakes the top process and the disk figures, and creates, starts and binds the
 * service. Script lines are split into words and handed to run(), with a second of idle() after
 * each, and the remaining time passes in 100 ms idle steps. At the end the service is destroyed,
 * the stub stopped, and the su log printed.
 */
package com.netease.nemu_android_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemProperties;

import com.netease.nemu_android_launcher.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import stubs.PlayerStub;

/**
 * The start: runs AppService as Android does, under Robolectric, with the player stand-in
 * listening. System properties:
 * start.seconds, how long it runs (30);
 * start.port, the stand-in's port on loopback (16361, the player's);
 * start.apps, a folder of APKs installed before the service starts (system apps in its system/);
 * start.updates, a folder the stand-in serves as the update server;
 * start.script, a file of lines run in order once the service is bound:
 * "am broadcast -a ACTION [-d DATA] [--es|--ei|--el|--ez KEY VALUE]...", "am start -n COMPONENT",
 * "call CODE [ARGUMENT]", "install APK" and "sleep SECONDS".
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceStart {
    /**
     * Serves both as the action of the intents given to the service and as the interface token
     * written at the head of every call parcel.
     */
    static final String ACTION = "com.netease.nemu_android_launcher.aidl.IAppService";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // One stream for the log, the player's messages and Robolectric's notes, so lines stay whole.
        System.setErr(System.out);
        // When start.updates is unset, the stub gets a null folder and the update config URL
        // property is never set.
        String updates = System.getProperty("start.updates");
        PlayerStub player = new PlayerStub(updates == null ? null : new File(updates),
                Integer.getInteger("start.port", 16361));
        // Set before the service is built below, so the value is already in place from the
        // service's first moment.
        SystemProperties.set("nemu.player.url", player.url());
        if (updates != null) {
            SystemProperties.set("nemu.update.config_url", player.url() + "/file-update.config");
        }
        // Plain APKs are installed first, then those in the system/ subfolder with FLAG_SYSTEM; a
        // missing folder is handled in installAll.
        String apps = System.getProperty("start.apps");
        if (apps != null) {
            installAll(new File(apps), false);
            installAll(new File(apps, "system"), true);
        }
        // The device's top process, which ForegroundAppWatcher reads: this package's own.
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = app.getPackageName();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(top));
        // Robolectric's StatFs knows no disk: the data directory gets the figures of this machine's.
        File data = Environment.getDataDirectory();
        File disk = new File("/");
        // Each figure is the byte count divided by the shadow's block size, truncated, then
        // narrowed to int.
        ShadowStatFs.registerStats(data, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // SU_LOG must be set in the environment, or new File(null) throws a NullPointerException.
        // Deleting the file first makes the final report hold only this run's root commands.
        File suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
        // The deadline is fixed before the service starts, so creation and the whole script count
        // against start.seconds. A script that takes longer still runs to its end, and the idle
        // loop is then skipped.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);

        ServiceController<AppService> controller = Robolectric.buildService(AppService.class, new Intent(ACTION));
        // Flags 0 and start id 1 match a first startService call.
        controller.create().startCommand(0, 1);
        // onBind is called directly instead of through a connection; the binder it returns is the
        // one every call line transacts on.
        IBinder binder = controller.get().onBind(new Intent(ACTION));
        String script = System.getProperty("start.script");
        if (script != null) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                if (!line.trim().isEmpty()) {
                    // Lines are trimmed and split on runs of whitespace, so blank lines are
                    // skipped and no argument can hold a space. The one-second idle after each
                    // line lets the service react before the next one.
                    run(line.trim().split("\\s+"), binder);
                    idle(1000);
                }
            }
        }
        // Idles in 100 ms steps until the deadline, so posted work keeps running on the main
        // looper.
        while (System.currentTimeMillis() < end) {
            idle(100);
        }
        // The service is destroyed before the stub stops, so anything it sends while shutting down
        // can still reach the stub.
        controller.destroy();
        player.stop();
        System.out.println("root commands sent through su:");
        if (suLog.exists()) {
            Files.readAllLines(suLog.toPath()).forEach(line -> System.out.println("  " + line));
        }
    }

    /**
     * Installs each .apk lying directly in the folder, without entering subfolders, which is why
     * system/ is listed on its own. listFiles returns null for a missing folder, and the loop
     * condition then stops at once.
     */
    private void installAll(File folder, boolean system) {
        File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
        for (int i = 0; apks != null && i < apks.length; i++) {
            install(apks[i], system);
        }
    }

    private void install(File apk, boolean system) {
        // The APK is parsed with the platform parser through Robolectric. Its path becomes
        // sourceDir and, for system installs, FLAG_SYSTEM is set before the package manager sees
        // the package.
        PackageParser.Package pkg = ShadowPackageParser.callParsePackage(apk.toPath());
        pkg.applicationInfo.sourceDir = apk.getPath();
        if (system) {
            pkg.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addPackageInternal(pkg);
        // Robolectric reads no other package's resources, so each app gets a plain icon.
        packages.getInternalMutablePackageInfo(pkg.packageName).applicationInfo.icon = 0;
        // A 48x48 bitmap filled gray for system apps and blue for the rest lets the two kinds be
        // told apart wherever icons are shown.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(system ? Color.GRAY : Color.BLUE);
        packages.setUnbadgedApplicationIcon(pkg.packageName, new BitmapDrawable(app.getResources(), icon));
        System.out.println("installed " + pkg.packageName + " from " + apk);
    }

    /** Lets the given time pass, on the wall clock and on Android's, running what falls due. */
    private static void idle(long millis) throws InterruptedException {
        // The real sleep lets other threads work; idleFor then moves the main looper's clock by
        // the same amount and runs the messages that fall due.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void run(String[] words, IBinder binder) throws Exception {
        // Echoes the line, then dispatches on its first word; a first word that matches nothing is
        // only echoed.
        System.out.println("> " + String.join(" ", words));
        if (words[0].equals("sleep")) {
            idle(1000L * Integer.parseInt(words[1]));
        } else if (words[0].equals("install")) {
            install(new File(words[1]), false);
        } else if (words[0].equals("am")) {
            Intent intent = new Intent();
            // Options start at the third word, after "am broadcast" or "am start", and are read in
            // pairs. The typed-extra options take three words, so each of them steps i once more.
            for (int i = 2; i + 1 < words.length; i += 2) {
                String option = words[i];
                if (option.equals("-a")) {
                    intent.setAction(words[i + 1]);
                } else if (option.equals("-d")) {
                    intent.setData(Uri.parse(words[i + 1]));
                } else if (option.equals("-n")) {
                    intent.setComponent(ComponentName.unflattenFromString(words[i + 1]));
                } else if (option.equals("--es")) {
                    intent.putExtra(words[i + 1], words[i + 2]);
                    i++;
                } else if (option.equals("--ei")) {
                    intent.putExtra(words[i + 1], Integer.parseInt(words[i + 2]));
                    i++;
                } else if (option.equals("--el")) {
                    intent.putExtra(words[i + 1], Long.parseLong(words[i + 2]));
                    i++;
                } else if (option.equals("--ez")) {
                    intent.putExtra(words[i + 1], Boolean.parseBoolean(words[i + 2]));
                    i++;
                }
            }
            // Any am subcommand other than start is sent as a broadcast.
            if (words[1].equals("start")) {
                // start needs -n, because the activity class is loaded by the component's class
                // name. Robolectric builds the activity and setup() takes it to resumed.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println(activity + " resumed, finishing: " + activity.isFinishing());
            } else {
                app.sendBroadcast(intent);
            }
        } else if (words[0].equals("call")) {
            int code = Integer.parseInt(words[1]);
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The token comes first and is followed, when given, by a single string argument.
            data.writeInterfaceToken(ACTION);
            if (words.length > 2) {
                data.writeString(words[2]);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply before any result is read.
            reply.readException();
            // The reply type follows the code: 1 and 2 give a string list, 5 to 7 an int read as a
            // boolean, and any other code a string. For example, "call 6 com.example.notes" prints
            // true when the launch answer is nonzero.
            Object answer = code <= 2 ? reply.createStringArrayList()
                    : code >= 5 && code <= 7 ? (Object) (reply.readInt() != 0) : reply.readString();
            System.out.println("call " + code + " answered: " + answer);
            data.recycle();
            reply.recycle();
        }
    }
}
