/*
 * Runs once as a thread that refreshes files on /system from HTTP URLs, changing files through su
 * shell commands. run waits 5 s, remounts /system writable and updates the update config file
 * itself. It then reads that file into target-path to URL pairs, updates each target, and removes
 * the temp directory in a finally block. A target is fetched only when the server's Last-Modified
 * is later than its mtime. The download keeps that time, takes the target's owner and mode, and is
 * copied over the target after the old file is saved as .bak.
 */
package com.netease.nemu_android_launcher.monitor.core;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

public class FileUpdater extends ContextThread {

  private static final String TAG = FileUpdater.class.getName();

  private File tmpDir = new File("/data/updater/tmp/");
  /**
   * Set at the start of run; openConnectionIfNewer stops retrying unknown hosts once more than 300
   * s have passed since this time.
   */
  private long lastCheckTime;

  public FileUpdater(Context ctx) {
    super(ctx);
  }

  /**
   * Each line is split at its last '=' and both sides are trimmed, so " /system/lib/a.so = U "
   * maps "/system/lib/a.so" to "U". Lines starting with '#', lines without '=' (blank ones
   * included) and lines with an empty side are skipped, and a repeated path keeps its last URL.
   * Returns null when the file is missing, which run handles like an empty map.
   */
  private HashMap readConfig() {
    final String path = "/system/etc/mumu-configs/file-update.config";

    File config = new File(path);
    HashMap configs = new HashMap();
    Scanner scanner = null;
    try {
      scanner = new Scanner(config);
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        Log.d(TAG, "line:" + line);
        line = line.trim();

        if (line.startsWith("#")) {
          Log.i(TAG, "Ignore line:" + line);
          continue;
        }

        int pos = line.lastIndexOf("=");
        if (pos == -1) {
          Log.e(TAG, "Invalid config:" + line);
          continue;
        }

        String url = line.substring(pos + 1);
        String filepath = line.substring(0, pos);
        url = url.trim();
        filepath = filepath.trim();

        if (url.isEmpty() || filepath.isEmpty()) {
          Log.e(TAG, "Invalid config, url or path is empty! config:" + line);
          continue;
        }

        configs.put(filepath, url);
      }

      Log.d(TAG, "configs:" + configs);
      return configs;
    } catch (FileNotFoundException e) {
      Log.e(TAG, path + ",config file not found!");
      return null;
    } finally {
      if (scanner != null) {
        scanner.close();
      }
    }
  }

  /**
   * Entries directly inside tmpDir are deleted first, because File.delete removes only an empty
   * directory.
   */
  private void cleanTmpDir() {
    String[] files = tmpDir.list();
    for (String file : files) {
      File f = new File(tmpDir, file);
      f.delete();
    }

    tmpDir.delete();
  }

  /**
   * The three steps run in order and stop at the first failure through &&. First the target's
   * owner and mode are copied onto the download, then an existing target is saved as <target>.bak,
   * then the download is copied over the target. cp -p keeps the download's mode, owner and mtime,
   * and that mtime is what the next Last-Modified check compares against.
   */
  private boolean replaceFile(File targetFile, File replaceFile) {
    String cmdBak = "cp -fp \"" + targetFile.getPath() + "\" \"" + targetFile.getPath() + ".bak\"";
    String cmdCp = "cp -fp \"" + replaceFile.getPath() + "\" \"" + targetFile.getPath() + "\"";

    return applyPermissions(targetFile, replaceFile) &&
      (!targetFile.exists() || runCommand(cmdBak)) &&
      runCommand(cmdCp);
  }

  /**
   * Returns true only when a newer file was downloaded and installed at dst; false covers both
   * "already current" and every failure. The temp name is the URL's last path segment, so
   * ".../dir/a.so" gives "a.so". The temp file is deleted whether or not the replace succeeds.
   */
  private boolean updateFileIfNeeded(File dst, String srcUrl) {
    HttpURLConnection connection;
    try {
      connection = openConnectionIfNewer(dst, srcUrl);
      if (connection == null) {
        return false;
      }
    } catch (IOException e) {
      Log.e(TAG, "needUpdate fail. e:" + e);
      return false;
    }

    String filename = srcUrl.substring(srcUrl.lastIndexOf("/") + 1);
    File tmpFile = downloadFile(connection, filename);
    if (tmpFile == null) {
      Log.e(TAG, "downloadFile failed.");
      return false;
    }

    boolean replaced = replaceFile(dst, tmpFile);
    if (!replaced) {
      Log.e(TAG, "doUpdate failed. src:" + dst.getPath() + " dst:" + tmpFile.getPath());
      tmpFile.delete();
      return false;
    }

    tmpFile.delete();
    return true;
  }

  /**
   * Copies the response body into the temp directory in 1 KB chunks, after deleting any older temp
   * file of the same name. Returns null when that delete fails, the copy throws, or the mtime
   * cannot be set. Once the inner try is entered, the finally disconnects the connection on every
   * path.
   */
  private File downloadFile(HttpURLConnection connection, String filename) {
    Log.d(TAG, "call downloadFile");
    File file = new File("/data/updater/tmp/", filename);
    if (file.exists()) {
      Log.i(TAG, "The temp file:" + file + " exist, will delete it");
      boolean ret = file.delete();
      if (!ret) {
        Log.e(TAG, "remove temp file" + file.getParent() + " fail.");
        return null;
      }
    }

    try {
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[1024];
        int count = -1;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        out.flush();
      }

      // Stamping the server's time here stops later runs from seeing the installed file as older
      // and downloading it again.
      if (!file.setLastModified(connection.getLastModified())) {
        Log.e(TAG, "set mtime fail");
        file.delete();
        return null;
      }
      return file;

    } catch (IOException e) {
      Log.e(TAG, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return null;
  }

  /**
   * Returns the still-open connection only for a 200 reply whose Last-Modified is later than
   * file's mtime; otherwise it closes the connection and returns null. A missing local file has
   * mtime 0, so any positive server time triggers an update. A reply without Last-Modified gives 0
   * and never does. On UnknownHostException it sleeps 10 s and tries again, returning null once
   * more than 300 s have passed since lastCheckTime. Other IOExceptions reach the caller.
   */
  private HttpURLConnection openConnectionIfNewer(File file, String url) throws IOException {
    while (true) {
      try {
        URL urlObj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
        con.connect();
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.e(TAG, "Server returned HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
          con.disconnect();
          return null;
        }

        int length = con.getContentLength();
        long lastModifiedOnServer = con.getLastModified();
        Log.i(TAG, "file length:" + length);
        Log.i(TAG, "file on server lastModified:" + new Date(lastModifiedOnServer));

        long fileModTime = file.lastModified();
        Log.i(TAG, "file on local lastModified:" + new Date(fileModTime));

        if (fileModTime < lastModifiedOnServer) {
          Log.i(TAG, "need to update " + file.getPath());
          return con;
        } else {
          Log.i(TAG, "Not need to update " + file.getPath());
          con.disconnect();
          return null;
        }
      } catch (MalformedURLException e) {
        Log.e(TAG, "url invalid " + url + " ex:" + e);
        return null;
      } catch (UnknownHostException he) {
        Log.e(TAG, "UnknownHostException:" + he);
        if (System.currentTimeMillis() - lastCheckTime > 300*1000) {
          Log.e(TAG, "wait for dns time out!");
          return null;
        }

        try {
          sleep(10*1000);
        } catch (InterruptedException e) {
          Log.e(TAG, "sleep interrupted!.");
          continue;
        }
      }
    }
  }

  private void updateAll(HashMap configs) {
    for (Object keyObj : configs.keySet()) {
      String target = (String)keyObj;
      String url = (String)configs.get(target);
      if (updateFileIfNeeded(new File(target), url)) {
        Log.i(TAG, target + " update success.");
        continue;
      }
      Log.i(TAG, target + " not need update or fail.");
    }
  }

  /**
   * Creates tmpDir for downloads, but the result reports only the remount, and run stops if that
   * fails.
   */
  private boolean remountSystem() {
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }
    return runCommand("mount -t ext4 -o rw,remount /system");
  }

  /**
   * Gives dst the owner, group and mode of src in one su command of the form "chown uid:gid dst &&
   * chmod NNN dst". When src exists, the mode digits come from the first field of "ls -al":
   * "-rwxr-xr--" gives 7, 5 and 4, so "chmod 754". Owner and group are taken from the second and
   * third fields. When src is absent, root:root and 644 are used. Fails when ls fails or prints
   * fewer than four fields.
   */
  private boolean applyPermissions(File src, File dst) {

    String uid, gid, cmdChown, cmdChmod;
    int owner = 6, group = 4, other = 4;
    if (src.exists()) {
      String cmdLs = "ls -al \"" + src.getPath() + "\"";
      StringBuilder outMsg = new StringBuilder();
      if (!runShell(cmdLs, outMsg, null)) {
        Log.e(TAG, "get file permission fail.");
        return false;
      }

      String fileInfo = outMsg.toString().trim();
      String[] fileArray = fileInfo.split("\\s+");
      if (fileArray.length <= 3) {
        Log.e(TAG, "File permission is invalid:" + fileInfo);
        return false;
      }

      String permission = fileArray[0].trim();
      owner = 0;
      group = 0;
      other = 0;
      if (permission.charAt(1) == 'r') {
        owner += 4;
      }

      if (permission.charAt(2) == 'w') {
        owner += 2;
      }

      if (permission.charAt(3) == 'x') {
        owner += 1;
      }

      if (permission.charAt(4) == 'r') {
        group += 4;
      }

      if (permission.charAt(5) == 'w') {
        group += 2;
      }

      if (permission.charAt(6) == 'x') {
        group += 1;
      }

      if (permission.charAt(7) == 'r') {
        other += 4;
      }

      if (permission.charAt(8) == 'w') {
        other += 2;
      }

      if (permission.charAt(9) == 'x') {
        other += 1;
      }

      uid = fileArray[1].trim();
      gid = fileArray[2].trim();
    } else {
      uid = "root";
      gid = "root";
    }

    cmdChown = "chown " + uid + ":" + gid + " \"" + dst.getPath() + "\" && ";
    cmdChmod = "chmod " + owner + group + other + " \"" + dst.getPath() + "\"";

    return runCommand(cmdChown + cmdChmod);
  }

  private boolean runCommand(String command) {
    return runShell(command, null, null);
  }

  /**
   * Starts su and writes the command to its stdin followed by "; exit", so the shell ends and
   * waitFor returns. Stdout is read into outMsg only when one is given, with lines joined without
   * separators; this suits the single ls line that applyPermissions parses. Success depends on
   * stderr alone: true when it has no first line, false when it has one or when starting, writing
   * or waiting throws. The exit status is never read.
   */
  private boolean runShell(String command, StringBuilder outMsg, StringBuilder errMsg) {
    int exit_code = -1;
    Process process = null;
    DataOutputStream os = null;

    try {
      // creates a new process
      process = Runtime.getRuntime().exec("su");
      os = new DataOutputStream(process.getOutputStream());
      String cmdStr = command + " ; exit\n";
      Log.i(TAG, "cmd to run:" + cmdStr);
      os.write(cmdStr.getBytes());

      os.flush();

      // waits for that process to complete
      process.waitFor();

      if (outMsg != null) {
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;

        while ((line = br.readLine()) != null) {
          outMsg.append(line);
        }

        br.close();
      }

      final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      String errorString = errorReader.readLine();
      if (errMsg != null) {
        while (errMsg != null) {
          errMsg.append(errMsg);
          errorString = errorReader.readLine();
        }
      }

      errorReader.close();

      if (errorString != null) {
        Log.e(TAG, "run command failed:" + cmdStr + "\n" + "error message:" + errorString + "\n");
        exit_code = 1;
      } else {
        exit_code = 0;
      }
    }
    catch(IOException ex){
      ex.printStackTrace();
      exit_code = 1;
    }
    catch (InterruptedException e) {
      e.printStackTrace();
      exit_code = 1;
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
    return (exit_code == 0);
  }

  @Override
  public void run() {
    try {
      sleep(5*1000);
    } catch (InterruptedException e) {
      Log.e(TAG, "sleep wait for dns fail." + e);
    }

    lastCheckTime = System.currentTimeMillis();

    // preUpdate
    if (!remountSystem()) {
      Log.e(TAG, "preUpdate failed!");
      return;
    }

    final String CONFIG_PATH = "/system/etc/mumu-configs/file-update.config";
    final String URL = SystemProperties.get("nemu.update.config_url",
        "https://updates.example/api/config/file-update.config");
    try {
      File configFile = new File(CONFIG_PATH);
      // The config is refreshed before readConfig so the newest target list is parsed; if this
      // fails, the local copy is still used.
      if (!updateFileIfNeeded(configFile, URL)) {
        Log.e(TAG, URL + " not update or fail.");
      }

      HashMap configs = readConfig();
      if (configs == null || configs.isEmpty()) {
        Log.e(TAG, "parse config failed or config file is empty!");
        return;
      }

      updateAll(configs);
    } finally {
      cleanTmpDir();
      Log.i(TAG, "FileUpdater done.");
    }
  }
}
