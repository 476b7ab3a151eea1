/*
 * Checks what the service does across create, start command, bind and destroy, and that the empty
 * activity opens. Each test installs packages through the base class and creates the service with
 * create(). It then inspects the package manager, the root commands, the app list from call 1 or
 * the player's messages.
 */
package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.netease.nemu_android_launcher.activity.EmptyActivity;
import com.netease.nemu_android_launcher.service.ServiceBinder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LifecycleTest extends ServiceTestBase {

    private void addBootReceiver(String pkg) {
        // A receiver named pkg.Boot with a BOOT_COMPLETED filter, so the package has an auto-start
        // receiver for create to act on.
        ComponentName receiver = new ComponentName(pkg, pkg + ".Boot");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void createScansAppsDisablesAutoStartReceiversAndReportsDiskUsage() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        install("com.tencent.mm", "WeChat", false, true, null);
        install("com.android.browser", "Browser", true, true, null);
        install("com.example.plugin", "Plugin", false, false, null);
        // Three packages get boot receivers, but after create only the first user app's is
        // disabled; the other user app's and the system app's stay enabled.
        for (String pkg : Arrays.asList("com.example.notes", "com.tencent.mm", "com.android.browser")) {
            addBootReceiver(pkg);
        }
        File icon = new File(ICONS + "com.example.notes.png");
        icon.delete();

        create();

        // The list holds launchable user apps only: the system app and the plugin installed
        // without a launch intent are left out.
        List<String> apps = call(1, null).createStringArrayList();
        assertTrue(apps.containsAll(Arrays.asList("com.example.notes", "com.tencent.mm")));
        assertFalse(apps.contains("com.android.browser"));
        assertFalse(apps.contains("com.example.plugin"));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName("com.example.notes", "com.example.notes.Boot")));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName("com.tencent.mm", "com.tencent.mm.Boot")));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName("com.android.browser", "com.android.browser.Boot")));
        // The icon and the disk_usage report come after create returns, so both are awaited.
        await(icon::exists);
        awaitMessage("/channel", "\"type\":\"disk_usage\"");
    }

    @Test
    public void startCommandEnablesAndSetsTheInputMethodAsRoot() throws Exception {
        create();
        // The compared list holds only these three commands, so create alone sends no root
        // command; enable comes before set, and exit comes last.
        controller.startCommand(0, 1);
        String ime = "com.netease.nemu_vinput.nemu/com.android.inputmethodcommon.SoftKeyboard";
        assertEquals(Arrays.asList("ime enable " + ime, "ime set " + ime, "exit"), rootCommands());
    }

    @Test
    public void bindWithAnActionGivesTheRemoteStubAndWithoutOneTheLocalBinder() {
        create();
        // A bind intent with the action gives a binder that answers the descriptor locally; an
        // intent without one gives the in-process ServiceBinder.
        assertNotNull(binder.queryLocalInterface(DESCRIPTOR));
        assertTrue(controller.get().onBind(new Intent()) instanceof ServiceBinder);
    }

    @Test
    public void destroyUnregistersThePackageReceiver() throws Exception {
        install("com.example.notes", "Notes", false, true, null);
        create();
        controller.destroy();
        // After destroy, an activation with id 7 must leave the answer to call 3 empty, because no
        // package receiver is left to record it.
        controller = null;
        send("com.netease.nemu_android_launcher.action.PACKAGE_ACTIVATED", "com.example.notes", "id", 7);
        assertEquals("", call(3, null).readString());
    }

    @Test
    public void emptyActivityOpensWithNoLayout() {
        // setup() takes the activity to resumed; since no layout is set, the content frame has no
        // children.
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
