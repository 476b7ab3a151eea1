/*
 * Calls each numbered transaction of the bound service and checks both its reply and its side
 * effects. Each test installs fake packages with install(), creates the service with create() and
 * gets the reply parcel from call(code, argument). Root commands are read back with rootCommands()
 * and messages to the player are waited for with awaitMessage(). As exercised here, the codes are:
 * 1 installed user apps, 2 running apps, 3 foreground app, 4 install, 5 uninstall, 6 launch, 7
 * clear data and 8 API version.
 */
package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BinderCallsTest extends ServiceTestBase {

    @Test
    public void appListHoldsPackageLabelAndVersionOfEachUserApp() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        // The app list is flat, with three strings per app in the order package, label, version
        // name.
        assertEquals(Arrays.asList("com.example.notes", "Notes", "1.0"), call(1, null).createStringArrayList());
    }

    @Test
    public void runningAppListIsEmpty() throws Exception {
        create();
        assertEquals(Collections.emptyList(), call(2, null).createStringArrayList());
    }

    @Test
    public void foregroundAppIsTheLastActivatedPackage() throws Exception {
        install("com.example.notes", "Notes", false, true, apk());
        create();
        // The foreground answer follows the last activation broadcast, whose task id comes in the
        // int extra id.
        send("com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED", "com.example.notes", "id", 4);
        assertEquals("com.example.notes", call(3, null).readString());
    }

    @Test
    public void installRunsPmInstallWithTheQuotedPath() throws Exception {
        create();
        File dir = Files.createTempDirectory("apks").toFile();
        // A name holding a space and an apostrophe checks shell quoting: the path is wrapped in
        // single quotes and each ' becomes '\''.
        File apk = new File(dir, "it's game.apk");
        new File(apk()).renameTo(apk);
        // An empty string answers a successful install.
        assertEquals("", call(4, apk.getPath()).readString());
        assertTrue(rootCommands().contains("pm install -r '" + dir + "/it'\\''s game.apk'"));
        apk.delete();
        dir.delete();
    }

    @Test
    public void installAnswersAndReportsAMissingFileAndPmsFailure() throws Exception {
        create();
        // A missing file is answered in brackets at once and also reported to the player with code
        // 1000.
        assertEquals("[APK_FILE_NOT_EXIST]", call(4, "/no/such.apk").readString());
        awaitMessage("/statusOfInstallApp", "\"package\":\"\\/no\\/such.apk\"", "\"code\":1000");
        // An empty temp file ending in .apk exists but cannot be installed; it gets the
        // invalid-APK answer and code 1001.
        File notApk = File.createTempFile("broken", ".apk");
        assertEquals("[INSTALL_FAILED_INVALID_APK]", call(4, notApk.getPath()).readString());
        awaitMessage("/statusOfInstallApp", "\"code\":1001");
        notApk.delete();
    }

    @Test
    public void uninstallRunsPmAndAnswersWhetherALaunchIntentRemains() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        install("com.example.plugin", "Plugin", false, false, null);
        create();
        // The two answers differ by whether the package was installed with a launch intent: the
        // launchable app answers false and the other true. pm uninstall is checked only for the
        // latter.
        assertFalse(call(5, "com.example.notes").readInt() != 0);
        assertTrue(call(5, "com.example.plugin").readInt() != 0);
        assertTrue(rootCommands().contains("pm uninstall 'com.example.plugin'"));
        // Removing the package also sends a symbolic_link message with command delete that names
        // it and its label.
        awaitMessage("/channel", "symbolic_link", "\"name\":\"Plugin\"", "\"command\":\"delete\"",
                "\"packageName\":\"com.example.plugin\"");
    }

    @Test
    public void launchStartsTheAppAndAsksForAnUpdateCheck() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        assertTrue(call(6, "com.example.notes").readInt() != 0);
        // A successful launch starts an activity of that package and sends exactly one
        // update-check broadcast carrying its name in pkgName.
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        List<String> checked = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.mumu.store.action.CHECK_FOR_UPDATE".equals(intent.getAction())) {
                checked.add(intent.getStringExtra("pkgName"));
            }
        }
        assertEquals(Collections.singletonList("com.example.notes"), checked);
    }

    @Test
    public void launchOfAnAppWithNoLaunchIntentFollowsItsProductConfig() throws Exception {
        // A package with no launch intent is looked up by a product config under
        // /mnt/shared/products; the parent folders are created here and removed in the finally
        // block.
        File config = new File("/mnt/shared/products/com.pc.game/config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "name = \"PC Game\"\npackage = \"com.pc.game\"\n".getBytes());
        List<String> inits = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inits.add(intent.getStringExtra("packageName"));
            }
        }, new IntentFilter("com.netease.nemu_android_launcher.action.LAUNCH_PC_INIT"));
        create();
        try {
            // A configured product answers true, an unknown name false and an empty name true.
            // Only the configured product reaches the local receiver, and only after the main
            // looper idles to deliver it.
            assertTrue(call(6, "com.pc.game").readInt() != 0);
            assertFalse(call(6, "com.unknown.game").readInt() != 0);
            assertTrue(call(6, "").readInt() != 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("com.pc.game"), inits);
        } finally {
            config.delete();
            config.getParentFile().delete();
        }
    }

    @Test
    public void clearDataRunsPmClear() throws Exception {
        create();
        assertTrue(call(7, "com.example.notes").readInt() != 0);
        assertTrue(rootCommands().contains("pm clear 'com.example.notes'"));
    }

    @Test
    public void apiVersionIs144() throws Exception {
        create();
        assertEquals("1.4.4", call(8, null).readString());
    }

    @Test
    public void interfaceTransactionAnswersTheDescriptorAndAnotherTokenIsRefused() throws Exception {
        create();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION needs no token and answers the descriptor. Any other code sent
        // with a foreign token must end in SecurityException, thrown either by transact or by
        // readException.
        binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        assertEquals(DESCRIPTOR, reply.readString());
        Parcel other = Parcel.obtain();
        other.writeInterfaceToken("some.other.IService");
        Parcel answer = Parcel.obtain();
        try {
            binder.transact(8, other, answer, 0);
            answer.readException();
            fail("a parcel with another token was answered");
        } catch (SecurityException expected) {
        }
    }
}
