/*
 * Lazily builds one shared ConfigReader from ConfigReader's static fields.
 */
package com.netease.nemu_android_launcher.utils;

class ConfigHolder {
    static final ConfigReader config = new ConfigReader(ConfigReader.appContext, ConfigReader.productName);
}
