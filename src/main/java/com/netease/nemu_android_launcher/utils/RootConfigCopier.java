/*
 * Copies a preset XML preferences file for one hard-coded game package from a system config folder
 * into that app's shared_prefs directory, using a root shell. startCopyForPackage is the entry
 * point. For that package only, it starts a CopyThread, which calls copyConfigAsRoot off the
 * caller's thread.
 */
package com.netease.nemu_android_launcher.utils;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 拷贝游戏的配置文件到app的目录下
 */
public class RootConfigCopier {
    private static final String TAG = RootConfigCopier.class.getName();

    /**
     * start a shell cmd use calling the su.
     */
    static void copyConfigAsRoot() {
        Process process = null;
        DataOutputStream os = null;
        String pkg = "com.tencent.tmgp.sgame";
        String src = "/etc/mumu-configs/" + pkg + ".xml";
        String dst = "/data/data/" + pkg + "/shared_prefs" + "/" + pkg + ".xml";
        File srcFile = new File(src);
        File dstFile = new File(dst);
        // Runs only when the preset exists and the target does not, so an existing preferences
        // file is never overwritten.
        if (!srcFile.exists() || dstFile.exists())
            return;

        Log.d(TAG, "start cp " + src + " to " + dst);

        try {
            // mkdir -p also succeeds when the directory already exists. cp keeps the source file
            // name, which matches dst.
            String cmd = "mkdir -p /data/data/" + pkg + "/shared_prefs" + " && cp " + src + " /data/data/" + pkg + "/shared_prefs";
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.write(cmd.getBytes());
            // The newline ends the command, and exit makes su terminate so that waitFor returns.
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            Log.d(TAG, "finish cp " + src + " to " + dst);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including interruption, and always closes the stream and
            // destroys the process.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }
    }

    public static void startCopyForPackage(String packageName) {
        if ("com.tencent.tmgp.sgame".equals(packageName)) {
            new CopyThread().start();
        }
    }
}
