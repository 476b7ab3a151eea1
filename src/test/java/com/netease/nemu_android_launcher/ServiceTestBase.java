/*
 * Builds the device every service test runs on. setUpDevice starts one loopback player shared by
 * all tests and points the nemu.player.url and update-config properties at it. It also empties the
 * su log and notes which device folders are missing. A test installs packages, calls create(),
 * then drives the service through binder calls (call) or broadcasts (send). It reads results from
 * player messages (awaitMessage) and su commands (rootCommands). The @After step destroys the
 * service, waits for and deletes the expected icons, and removes the folders that the test run
 * made.
 */
package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemProperties;

import com.netease.nemu_android_launcher.service.AppService;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.PlayerStub;

/**
 * The emulator as the jobs see it: Robolectric's Android with the player stand-in listening, the
 * device's apps installed by the test, and AppService built from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Used as the action of the create and bind intents and as the interface token that call()
     * writes first.
     */
    static final String DESCRIPTOR = "com.netease.nemu_android_launcher.aidl.IAppService";
    /**
     * install() expects each scanned icon here as <package>.png.
     */
    static final String ICONS = "/mnt/shared/keymap_config/AppIcon/";
    /** The device folders the tests and the service may make, each before its parent. */
    static final String[] DEVICE_DIRS = {ICONS, "/mnt/shared/keymap_config", "/mnt/shared/products", "/mnt/shared",
            "/data/system/dropbox", "/data/system", "/data/data", "/data/updater", "/data", "/etc/mumu-configs"};
    /**
     * Static, so it is made once and kept for all later tests in the JVM. Its address therefore
     * stays the same from test to test.
     */
    static PlayerStub player;
    /**
     * The folder the player serves to GET requests. A test places update files here.
     */
    static File served;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Stays null until create(). install() checks it to tell whether the scan at creation will see
     * a package.
     */
    ServiceController<AppService> controller;
    IBinder binder;
    /** The icons that the scan at creation writes, and the device folders this test made. */
    final List<File> icons = new ArrayList<>();
    /**
     * Filled in DEVICE_DIRS order, children before parents, because File.delete removes only an
     * empty folder.
     */
    final List<File> madeDirs = new ArrayList<>();

    @Before
    public void setUpDevice() throws IOException {
        // The first test in the JVM starts the player on a free port, since port 0 is passed.
        if (player == null) {
            served = Files.createTempDirectory("served").toFile();
            player = new PlayerStub(served, 0);
        }
        // Drops messages from earlier tests so that awaitMessage cannot match them.
        player.received.clear();
        SystemProperties.set("nemu.player.url", player.url());
        SystemProperties.set("nemu.update.config_url", player.url() + "/file-update.config");
        // Opening without append truncates the su log to empty, so rootCommands shows only this
        // test's commands. This throws if SU_LOG is unset.
        new FileOutputStream(System.getenv("SU_LOG")).close();
        // Only folders absent now are recorded, so folders that existed before the test are never
        // deleted.
        for (String dir : DEVICE_DIRS) {
            if (!new File(dir).exists()) {
                madeDirs.add(new File(dir));
            }
        }
        // The shadow ActivityManager will list this app's process, named after its package, as the
        // only running one.
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = app.getPackageName();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(top));
    }

    @After
    public void destroyServiceAndCleanUp() {
        // Null when the test never created the service.
        if (controller != null) {
            controller.destroy();
        }
        for (File icon : icons) {
            // The icon is written asynchronously, so this waits up to 30 s for it and fails the
            // test if it never appears.
            await(icon::exists);
            icon.delete();
        }
        madeDirs.forEach(File::delete);
    }

    AppService create() {
        // onBind is called directly with the same intent to get the binder that call() transacts
        // on.
        controller = Robolectric.buildService(AppService.class, new Intent(DESCRIPTOR)).create();
        binder = controller.get().onBind(new Intent(DESCRIPTOR));
        return controller.get();
    }

    /** Installs a package whose icon is a bitmap of the given colour. */
    void install(String pkg, String label, boolean system, boolean launchable, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks the package as a system app, which decides whether an icon is expected
        // below.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk;
        packages.installPackage(info);
        // A launchable package gets an activity <pkg>.Main with a MAIN/LAUNCHER filter, so
        // launcher-intent queries find it.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
        setIcon(pkg, 0xff2060c0);
        // Only launchable, non-system packages installed before create() are expected to get a
        // written icon. Packages installed afterwards are not tracked.
        if (launchable && !system && controller == null) {
            icons.add(new File(ICONS + pkg + ".png"));
        }
    }

    void setIcon(String pkg, int color) {
        // An 8×8 bitmap filled with one ARGB colour. Calling this again swaps the package's icon.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        packages.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
    }

    /** An APK whose classes.dex holds empty classes of the given names. */
    static String apk(String... classNames) throws IOException {
        List<ImmutableClassDef> classes = new ArrayList<>();
        for (String name : classNames) {
            // A dotted name becomes a dex type descriptor, for example com.a.B becomes Lcom/a/B;.
            // Each class is public (flag 1), extends Object and has no members.
            classes.add(new ImmutableClassDef("L" + name.replace('.', '/') + ";", 1,
                    "Ljava/lang/Object;", null, null, null, null, null));
        }
        File dex = File.createTempFile("classes", ".dex");
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), classes));
        File apk = File.createTempFile("app", ".apk");
        // The dex goes into a zip as its only entry, classes.dex. The temporary dex is then
        // deleted, and the APK stays as a temp file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
        }
        dex.delete();
        return apk.getPath();
    }

    /** A binder call as a remote client makes it; the reply is read from its start. */
    Parcel call(int code, String argument) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token comes first, then the optional string argument. Flags 0 make the transaction
        // synchronous.
        data.writeInterfaceToken(DESCRIPTOR);
        if (argument != null) {
            data.writeString(argument);
        }
        binder.transact(code, data, reply, 0);
        // Rethrows any exception the service wrote into the reply. Otherwise it leaves the reply
        // positioned at the result.
        reply.readException();
        return reply;
    }

    void send(String action, String pkg, Object... extras) {
        Intent intent = new Intent(action);
        if (pkg != null) {
            // Package broadcasts carry the package as a package: URI, for example package:com.a.b.
            intent.setData(Uri.parse("package:" + pkg));
        }
        // Extras come as key/value pairs. An odd count throws at extras[i + 1], and any value that
        // is not an Integer, Long or Boolean is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // Every 20 ms the main looper is idled so that posted work can run and change the
        // condition.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition that only becomes true
        // at the deadline still passes.
        assertTrue(condition.getAsBoolean());
    }

    /** The messages at the player stand-in that hold every part given. */
    static List<String> messages(String... parts) {
        List<String> found = new ArrayList<>();
        for (String message : player.received) {
            boolean all = true;
            for (String part : parts) {
                // Each part may match anywhere in "path body", so "/channel" matches the path.
                // With no parts, every message matches.
                all &= message.contains(part);
            }
            if (all) {
                found.add(message);
            }
        }
        return found;
    }

    /** Waits for the first message at the player stand-in that holds every part given. */
    static String awaitMessage(String... parts) {
        await(() -> !messages(parts).isEmpty());
        // The received list only grows during a test, so this second lookup finds at least one
        // message and returns the earliest match.
        return messages(parts).get(0);
    }

    /** The commands that the service sent through su. */
    static List<String> rootCommands() throws IOException {
        // One command per line, holding only this test's commands because setUpDevice truncated
        // the file.
        return Files.readAllLines(new File(System.getenv("SU_LOG")).toPath());
    }
}
