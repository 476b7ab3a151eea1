/*
 * Loads key=value pairs from a per-product config file on a shared mount into a map. forProduct
 * stores the context and product name in static fields and then reads ConfigHolder.config. Class
 * initialization of ConfigHolder builds the instance on that first read, so only the first call's
 * product name is used. Later calls return that same instance.
 */
package com.netease.nemu_android_launcher.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ConfigReader {
    private String configDir;
    private Map config = new HashMap();

    ConfigReader(Context context, String productName) {
        configDir = "/mnt/shared/products/" + productName + "/";
        loadConfig();
    }

    /**
     * When the file is missing, the map stays empty. Lines without '=' are skipped. All spaces and
     * double quotes are removed before the line is split at the first '='. For example, package =
     * "a.b" becomes key package and value a.b. A repeated key overwrites the earlier value.
     */
    private void loadConfig() {
        File configFile = new File(configDir + "config");

        if (configFile.exists()) {
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(configFile)))) {

                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    if (line.contains("=")) {
                        line = line.replace(" ", "");
                        line = line.replace("\"", "");
                        int idx = line.indexOf("=");
                        config.put(line.substring(0, idx), line.substring(idx + 1));
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static Context appContext;
    static String productName;

    /**
     * 获取产品的配置信息
     */
    public static ConfigReader forProduct(Context context, String productName) {
        // Both statics must be set before the next line first touches ConfigHolder, because its
        // initializer reads them.
        ConfigReader.appContext = context.getApplicationContext();
        ConfigReader.productName = productName;
        return ConfigHolder.config;
    }

    /**
     * 获得产品的包名
     */
    public String getPackageName() {
        // Null when the config file or the key is absent.
        return (String) config.get("package");
    }
}
