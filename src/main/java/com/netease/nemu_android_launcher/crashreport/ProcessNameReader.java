/*
 * Reads only the first line of a file and returns it without its first nine characters when it
 * contains the "Process: " label. An empty line, a line without the label, a missing file or a
 * read error all return an empty string. Try-with-resources closes the reader on every path.
 */
package com.netease.nemu_android_launcher.crashreport;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessNameReader {
    /**
     * This is the label's length, nine, and it is computed once when the class loads.
     */
    private static final int PREFIX_LENGTH = "Process: ".length();

    // Returns the text after "Process: " on the file's first line, or "" if absent or unreadable.
    public static String readProcessName(File file) {
        String processName;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String firstLine = bufferedReader.readLine();
            if (TextUtils.isEmpty(firstLine) || !firstLine.contains("Process: ")) {
                processName = "";
            } else {
                // For example, "Process: com.example" yields "com.example", because the cut
                // removes the first nine characters of the line.
                processName = firstLine.substring(PREFIX_LENGTH);
            }
            return processName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
