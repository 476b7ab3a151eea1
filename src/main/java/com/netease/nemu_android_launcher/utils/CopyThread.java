/*
 * Thread whose only job is to run the root config copy off the caller's thread.
 */
package com.netease.nemu_android_launcher.utils;

final class CopyThread extends Thread {
    @Override
    public void run() {
        RootConfigCopier.copyConfigAsRoot();
    }
}
