/*
 * Writes app icons as PNG files, named after the package, into a fixed shared directory. Both
 * public methods hand their work to one single-thread executor. Writes therefore run in the order
 * they were submitted, off the caller's thread, and never overlap. cacheIconAsync always rewrites
 * one icon, while cacheIconsAsync writes only icons that are not yet on disk.
 */
package com.netease.nemu_android_launcher.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.netease.nemu_android_launcher.model.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IconCache {

    /**
     * The single worker makes sure a list pass and a forced single write never touch the same file
     * at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Writes the app icon as PNG unless it is already stored, or when forced.
     */
    static void saveIconIfNeeded(AppInfo appInfo, boolean force) {
        // For example, package a.b maps to the file a.b.png in that directory.
        String iconPath = "/mnt/shared/keymap_config/AppIcon/" + appInfo.getPackageName() + ".png";
        File iconFile = new File(iconPath);
        boolean shouldWrite = ! iconFile.exists() || force;
        if (shouldWrite) {
            writeIcon(iconPath, appInfo.getIcon());
        }
    }
    private static void ensureIconDir() {
        File dir = new File("/mnt/shared/keymap_config/AppIcon/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void cacheIconAsync(AppInfo appInfo) {
        executor.execute(new ForcedIconCacher(appInfo));
    }


    /**
     * Compresses the bitmap to PNG in memory and then writes it to the file in a single write. PNG
     * is lossless, so the quality value 100 has no effect. I/O failures are only logged.
     */
    private static void writeIcon(String iconPath, Drawable iconDrawable) {
        // Runs before the stream opens, because FileOutputStream throws FileNotFoundException when
        // the parent directory is missing.
        ensureIconDir();

        Bitmap bitmap = ((BitmapDrawable)iconDrawable).getBitmap();
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            try (FileOutputStream fos = new FileOutputStream(iconPath)) {
                fos.write(bos.toByteArray());
            }
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The task reads the list later, on the worker thread, so it sees any changes the caller makes
     * to the list in the meantime.
     */
    public static void cacheIconsAsync(List appInfos) {
        executor.execute(new IconListCacher(appInfos));
    }
}
