/*
 * Checks how the service reacts to broadcasts and dropbox entries, mostly through the messages it
 * posts to the player. Tests install fake packages and create the service, then send broadcasts
 * with send(action, data, extra pairs). They wait with await or awaitMessage, which match
 * substrings of the message bodies, and read app state back through call. One test calls
 * AppScanner.detectGameEngine directly, without a service. Icons are written under ICONS as
 * package.png, so tests that expect one delete it first.
 */
package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DropBoxManager;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.netease.nemu_android_launcher.utils.AppScanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BroadcastJobsTest extends ServiceTestBase {
    /**
     * Activation broadcasts carry the package as their data and the task id as the int extra id.
     */
    static final String ACTIVATED = "com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED";
    static final File NOTES_ICON = new File(ICONS + "com.example.notes.png");

    @Test
    public void activationPostsTheCurrentAppWithItsGameEngine() throws Exception {
        install("com.example.unitygame", "UnityGame", false, true, apk("com.unity3d.player.UnityPlayer"));
        create();
        // The engine found in the APK's classes is sent as extra, next to the app's label and the
        // task id.
        send(ACTIVATED, "com.example.unitygame", "id", 3);
        awaitMessage("/channel", "\"type\":\"cur_app_name\"", "\"body\":\"com.example.unitygame\"",
                "\"extra\":\"unity3d\"", "\"extra_name\":\"UnityGame\"", "\"extra_taskId\":3");
    }

    @Test
    public void gameEngineComesFromNameRulesBeforeTheClassScan() throws Exception {
        // Each case checks one rule. A package matched by its name is identified with no APK at
        // all, and lib/libclient.so in the data directory wins over the classes found. After that
        // come gdx and cocos2d classes, and anything else is not_game. A package that is not
        // installed gives not_game with an empty label.
        install("com.x.supercell", "Clash", false, false, null);
        File data = Files.createTempDirectory("data").toFile();
        new File(data, "lib").mkdir();
        new File(data, "lib/libclient.so").createNewFile();
        install("com.netease.neox", "Neox", false, false, apk("org.cocos2d.Game"));
        // The lib file is found through dataDir, so the installed package info is pointed at the
        // temp folder afterwards.
        packages.getInternalMutablePackageInfo("com.netease.neox").applicationInfo.dataDir = data.getPath();
        install("com.netease.gdx", "Gdx", false, false, apk("com.badlogic.gdx.Game"));
        install("com.example.cocos", "Cocos", false, false, apk("org.cocos2d.lib.Cocos2dxActivity"));
        install("com.example.tool", "Tool", false, false, apk("com.example.tool.Main"));

        assertArrayEquals(new String[] {"supercell", "Clash"}, AppScanner.detectGameEngine(app, "com.x.supercell"));
        assertEquals("neox", AppScanner.detectGameEngine(app, "com.netease.neox")[0]);
        assertEquals("gdx", AppScanner.detectGameEngine(app, "com.netease.gdx")[0]);
        assertEquals("cocos2d", AppScanner.detectGameEngine(app, "com.example.cocos")[0]);
        assertEquals("not_game", AppScanner.detectGameEngine(app, "com.example.tool")[0]);
        assertArrayEquals(new String[] {"not_game", ""}, AppScanner.detectGameEngine(app, "com.not.installed"));
        new File(data, "lib/libclient.so").delete();
    }

    @Test
    public void activationWithIdMinusOneIsIgnored() throws Exception {
        install("com.example.tool", "Tool", false, false, apk("com.example.tool.Main"));
        create();
        // Id -1 leaves the foreground app empty, as the answer to call 3 shows.
        send(ACTIVATED, "com.example.tool", "id", -1);
        assertEquals("", call(3, null).readString());
    }

    @Test
    public void watcherSendsTheProcessInTheForegroundNotTheFirstListed() throws Exception {
        // This package's own process is listed first at service importance and another at
        // foreground importance; the watcher must report the foreground one.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.processName = app.getPackageName();
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo();
        top.processName = "com.example.notes";
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(own, top));
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ACTIVATED);
        // The activation broadcast carries package: data, and a filter without that scheme would
        // not match an intent with data.
        filter.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getDataString());
            }
        }, filter);
        create();
        await(() -> sent.contains("package:com.example.notes"));
        // The list holds exactly that one entry, so this package's own process was never reported.
        assertEquals(Collections.singletonList("package:com.example.notes"), sent);
    }

    @Test
    public void addedUserAppJoinsTheListWithItsIconAndIsReported() throws Exception {
        create();
        // Installed after create, so the app appears only through PACKAGE_ADDED. The icon is
        // deleted so that its reappearance shows the handler wrote it.
        install("com.example.notes", "Notes", false, true, null);
        NOTES_ICON.delete();
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        awaitMessage("/statusOfInstallApp", "\"package\":\"com.example.notes\"", "\"name\":\"Notes\"", "\"code\":0");
        await(NOTES_ICON::exists);
        assertEquals(Arrays.asList("com.example.notes", "Notes", "1.0"), call(1, null).createStringArrayList());
        NOTES_ICON.delete();
    }

    @Test
    public void addedSystemAppIsLeftOutAndSgameGetsItsPrefsCopiedOnce() throws Exception {
        // For this one package name, a prefs file from /etc/mumu-configs is copied into its
        // shared_prefs on install. The system app added alongside must neither join the list nor
        // produce any message.
        File src = new File("/etc/mumu-configs/com.tencent.tmgp.sgame.xml");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "<map />".getBytes());
        File prefs = new File("/data/data/com.tencent.tmgp.sgame/shared_prefs/com.tencent.tmgp.sgame.xml");
        create();
        install("com.android.browser", "Browser", true, true, null);
        send(Intent.ACTION_PACKAGE_ADDED, "com.android.browser");
        install("com.tencent.tmgp.sgame", "Sgame", false, true, null);
        send(Intent.ACTION_PACKAGE_ADDED, "com.tencent.tmgp.sgame");
        try {
            await(prefs::exists);
            assertEquals("<map />", new String(Files.readAllBytes(prefs.toPath())));
            assertEquals(Arrays.asList("com.tencent.tmgp.sgame", "Sgame", "1.0"), call(1, null).createStringArrayList());
            // messages(text) matches text inside the bodies, so an empty result means no message
            // named the system app.
            assertTrue(messages("com.android.browser").isEmpty());
        } finally {
            src.delete();
            src.getParentFile().delete();
            prefs.delete();
            prefs.getParentFile().delete();
            prefs.getParentFile().getParentFile().delete();
            new File(ICONS + "com.tencent.tmgp.sgame.png").delete();
        }
    }

    @Test
    public void removedAppLeavesTheListAndIsReported() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        awaitMessage("/uninstallApp", "\"name\":\"Notes\"", "\"package\":\"com.example.notes\"");
        awaitMessage("/channel", "\"type\":\"uninstall\"", "\"package\":\"com.example.notes\"");
        assertEquals(Collections.emptyList(), call(1, null).createStringArrayList());
    }

    @Test
    public void updateRenewsTheListedAppButReportsNoUninstallOrInstall() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        // The version name is changed in place before the replacing broadcasts, so 2.0 in the list
        // shows the app was read again. With EXTRA_REPLACING true, neither removal nor addition
        // may produce an uninstall or install report.
        packages.getInternalMutablePackageInfo("com.example.notes").versionName = "2.0";
        send(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", Intent.EXTRA_REPLACING, true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", Intent.EXTRA_REPLACING, true);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes", Intent.EXTRA_REPLACING, true);
        // A plain addition afterwards gives a point to wait for before the notes messages are
        // checked.
        install("com.example.tool", "Tool", false, true, null);
        icons.add(new File(ICONS + "com.example.tool.png"));
        send(Intent.ACTION_PACKAGE_ADDED, "com.example.tool");
        awaitMessage("/statusOfInstallApp", "\"package\":\"com.example.tool\"");
        assertEquals(Arrays.asList("com.example.notes", "Notes", "2.0", "com.example.tool", "Tool", "1.0"),
                call(1, null).createStringArrayList());
        assertEquals(Collections.emptyList(), messages("com.example.notes"));
    }

    @Test
    public void replacedAppGetsItsIconRewritten() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        NOTES_ICON.delete();
        create();
        await(NOTES_ICON::exists);
        byte[] before = Files.readAllBytes(NOTES_ICON.toPath());
        // A new ARGB colour makes the rewritten icon's bytes differ from those saved before.
        setIcon("com.example.notes", 0xffc02020);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
        await(() -> {
            try {
                // A read error counts as not yet changed, and the wait goes on.
                return !Arrays.equals(before, Files.readAllBytes(NOTES_ICON.toPath()));
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void newTaskLogsTheLaunchOfAListedOrASystemApp() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        install("com.android.browser", "Browser", true, true, null);
        create();
        // NEW_TASK for a listed user app and for a system app both lead to an app_launch message
        // carrying the label.
        send("nemu.intent.action.NEW_TASK", "com.example.notes");
        send("nemu.intent.action.NEW_TASK", "com.android.browser");
        awaitMessage("/channel", "\"type\":\"app_launch\"", "\"package\":\"com.example.notes\"", "\"name\":\"Notes\"");
        awaitMessage("/channel", "\"type\":\"app_launch\"", "\"package\":\"com.android.browser\"", "\"name\":\"Browser\"");
    }

    @Test
    public void stopAccelerateReportsTheTimeSinceLastUse() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        send("nemu.intent.action.NEW_TASK", "com.example.notes");
        // Advancing the main looper's clock by 60 s between launch and stop gives a duration of
        // exactly 60000, so the duration is measured on the clock that idleFor moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        send("uu.intent.action.STOP_ACCELERATE", null, "package_name", "com.example.notes");
        awaitMessage("/channel", "\"type\":\"app_exit\"", "\"package\":\"com.example.notes\"", "\"duration\":60000");
    }

    @Test
    public void flurryInitSetsTheVersionAndStartsASessionThatActivationsToggle() throws Exception {
        install("com.example.tool", "Tool", false, false, apk("com.example.tool.Main"));
        create();
        // Extras come in key-value pairs; type mac and version 2.1 combine into the version string
        // mac-2.1.
        send("com.netease.nemu_vapi_android.action.FLURRY_INIT", null, "type", "mac", "version", "2.1");
        assertTrue(flurryLogged("Set version: mac-2.1"));
        assertTrue(FlurryAgent.isSessionActive());
        // An activation while a session is active ends it, and the next activation starts a new
        // one.
        send(ACTIVATED, "com.example.tool", "id", 2);
        assertTrue(flurryLogged("End session because: com.example.tool"));
        // The agent keeps an ended session for 10 s, in case it goes on.
        await(() -> !FlurryAgent.isSessionActive());
        send(ACTIVATED, "com.example.tool", "id", 2);
        assertTrue(flurryLogged("Start session because: com.example.tool"));
        await(FlurryAgent::isSessionActive);
    }

    /** The agent writes its own lines under the same tag. */
    static boolean flurryLogged(String message) {
        // Only whole messages match, so the text must equal the agent's line exactly.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void packageInstallIsReportedAsAnEvent() throws Exception {
        create();
        send("nemu.intent.action.PACKAGE_INSTALL", null, "packageName", "com.example.notes",
                "appName", "Notes", "apkPath", "/sdcard/notes.apk");
        // The APK path is sent as detail, with its slashes escaped as \/ in the JSON.
        awaitMessage("/channel", "\"type\":\"event\"", "\"package\":\"com.example.notes\"", "\"name\":\"Notes\"",
                "\"detail\":\"\\/sdcard\\/notes.apk\"");
    }

    private static File crash(String tag, long time, String text) throws Exception {
        File file = new File("/data/system/dropbox/" + tag + "@" + time + ".txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void sendCrash(String tag, long time) {
        send(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED, null, "tag", tag, "time", time);
    }

    @Test
    public void appCrashInTheDropboxIsUploaded() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        // The crash text names the process on its first line, followed by the exception.
        File log = crash("data_app_crash", 1000, "Process: com.example.notes\nFATAL EXCEPTION: main\n");
        create();
        sendCrash("data_app_crash", 1000);
        awaitMessage("/channel", "\"type\":\"crash_log\"", "\"package\":\"com.example.notes\"", "FATAL EXCEPTION");
        log.delete();
    }

    @Test
    public void onlyTheFirstThreeCrashesOfAnAppNamedOnTheFirstLineAreUploaded() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        install("com.example.tool", "Tool", false, true, null);
        // Only ok counts: late names its process on the second line, and other has the
        // system_app_crash tag. Sending ok four times checks that uploads stop at three.
        File ok = crash("data_app_crash", 1000, "Process: com.example.notes\n");
        File late = crash("data_app_crash", 2000, "Build: x\nProcess: com.example.tool\n");
        File other = crash("system_app_crash", 1000, "Process: com.example.tool\n");
        create();
        sendCrash("system_app_crash", 1000);
        sendCrash("data_app_crash", 2000);
        for (int i = 0; i < 4; i++) {
            sendCrash("data_app_crash", 1000);
        }
        await(() -> messages("crash_log").size() == 3);
        // After the third upload the test sleeps and idles again, so a fourth upload, if one were
        // sent, would arrive before the counts are checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages("crash_log", "com.example.notes").size());
        assertEquals(3, messages("crash_log").size());
        ok.delete();
        late.delete();
        other.delete();
    }
}
