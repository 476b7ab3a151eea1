/*
 * Runs the file update job against a config that PlayerStub serves and checks the files it
 * rewrites under /system/etc/mumu-configs. Each config line maps a local path to a URL. The test
 * covers spaces around =, a comment, a line with no =, and lines with one side empty. It then runs
 * FileUpdater a second time to see that files with nothing newer to fetch are left alone.
 */
package com.netease.nemu_android_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.nemu_android_launcher.monitor.core.FileUpdater;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;

public class FileUpdaterTest extends ServiceTestBase {
    static final File DIR = new File("/system/etc/mumu-configs");

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void serve(String name, String text) throws Exception {
        // Puts a file in served under the name the config's URLs ask for.
        Files.write(new File(served, name).toPath(), text.getBytes());
    }

    @Test
    public void listedFilesAreUpdatedKeepingOwnerModeAndABackupAndNotAgainWhenNothingIsNewer() throws Exception {
        DIR.mkdirs();
        File a = new File(DIR, "test-a.conf");
        File b = new File(DIR, "test-b.conf");
        File config = new File(DIR, "file-update.config");
        Files.write(a.toPath(), "old a".getBytes());
        Path path = a.toPath();
        UserPrincipalLookupService users = path.getFileSystem().getUserPrincipalLookupService();
        // Owner, group and mode get values that differ from the defaults, so the test can tell
        // whether the rewritten file kept them.
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        view.setOwner(users.lookupPrincipalByName("nobody"));
        view.setGroup(users.lookupPrincipalByGroupName("nogroup"));
        view.setPermissions(PosixFilePermissions.fromString("rw-r-----"));
        // An old modification time lets the served copy count as newer.
        a.setLastModified(1577836800000L);
        String url = player.url();
        // Only a and b have both a path and a URL. The comment, the line with no equals sign and
        // the two lines with one empty side must be skipped, so test-c.conf never appears.
        String lines = "# the files kept current\n" + a + "=" + url + "/a.conf\n" + b + " = " + url + "/b.conf\n"
                + "no equals sign\n" + DIR + "/test-c.conf=\n=" + url + "/c.conf\n";
        serve("file-update.config", lines);
        serve("a.conf", "new a");
        serve("b.conf", "new b");
        serve("c.conf", "new c");
        try {
            create();
            // b existing while /data/updater/tmp is gone marks a finished run. The config itself
            // is saved verbatim next to the files.
            await(() -> b.exists() && !new File("/data/updater/tmp").exists());
            assertEquals(lines, read(config));
            assertEquals("new a", read(a));
            assertEquals("new b", read(b));
            assertEquals("old a", read(new File(DIR, "test-a.conf.bak")));
            PosixFileAttributes kept = view.readAttributes();
            assertEquals("nobody", kept.owner().getName());
            assertEquals("nogroup", kept.group().getName());
            assertEquals("rw-r-----", PosixFilePermissions.toString(kept.permissions()));
            assertFalse(new File(DIR, "test-c.conf").exists());

            // A second run on this thread must leave both the file and its backup unchanged.
            new FileUpdater(app).run();
            assertEquals("new a", read(a));
            assertEquals("old a", read(new File(DIR, "test-a.conf.bak")));
        } finally {
            for (String name : new String[] {"test-a.conf", "test-a.conf.bak", "test-b.conf", "file-update.config"}) {
                new File(DIR, name).delete();
            }
            DIR.delete();
            new File("/system/etc").delete();
            new File("/system").delete();
            new File("/data/updater").delete();
        }
    }
}
