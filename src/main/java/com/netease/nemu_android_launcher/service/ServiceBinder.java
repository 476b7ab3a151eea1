/*
 * A binder that only holds a reference to the AppService it was created with.
 */
package com.netease.nemu_android_launcher.service;

import android.os.Binder;

public class ServiceBinder extends Binder {
    final AppService appService;
    
    public ServiceBinder(AppService service) {
        appService = service;
    }
    
}
